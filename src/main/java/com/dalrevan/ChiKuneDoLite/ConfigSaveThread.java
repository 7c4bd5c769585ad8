/*
 * Copies the owner's sound flag, language, difficulty and difficulty count into config, then
 * writes it to "cfg" on its own thread, skipping everything until loading has finished.
 */
package com.dalrevan.ChiKuneDoLite;

import androidx.core.content.LanguageSetting;

final class ConfigSaveThread extends Thread {
   final GameRenderer owner;

   ConfigSaveThread(GameRenderer owner) {
      this.owner = owner;
   }

   @Override
   public final void run() {
      super.run();

      try {
         // started is set only at the end of ConfigLoadThread, so a save before that cannot
         // overwrite the stored file with defaults.
         if(!this.owner.started) {
            return;
         }

         if(this.owner.soundEnabled) {
            this.owner.config[0] = 1;
         } else {
            this.owner.config[0] = 0;
         }

         byte[] config = this.owner.config;
         // Throws if languageSetting is null, so the catch skips the write.
         this.owner.languageSetting.getClass();
         config[2] = (byte)LanguageSetting.language;
         this.owner.config[4] = (byte)this.owner.difficulty;
         // The stored difficultyCount only ever grows: [5] is replaced only when the current one is at
         // least as high.
         if(this.owner.difficultyCount >= this.owner.config[5]) {
            this.owner.config[5] = (byte)this.owner.difficultyCount;
         }

         this.owner.inputState.writeFile("cfg", this.owner.config, this.owner.config.length);
      } catch (Exception e) {
         e.printStackTrace();
      }

   }
}
