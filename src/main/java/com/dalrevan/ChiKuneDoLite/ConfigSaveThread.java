package com.dalrevan.ChiKuneDoLite;

import androidx.core.content.b_2;

/**
 * Writes the settings back to "cfg", but does nothing until a config load has set started.
 */
final class ConfigSaveThread extends Thread {
   final GameRenderer owner;

   ConfigSaveThread(GameRenderer owner) {
      this.owner = owner;
   }

   @Override
   public final void run() {
      super.run();

      try {
         if(!this.owner.started && !this.owner.started) {
            return;
         }

         if(this.owner.enabled) {
            this.owner.clockDigits[0] = 1;
         } else {
            this.owner.clockDigits[0] = 0;
         }

         byte[] config = this.owner.clockDigits;
         this.owner.languageSetting.getClass();
         config[2] = (byte)b_2.b;
         this.owner.clockDigits[4] = (byte)this.owner.difficulty;
         // The stored lives only ever grow: [5] is replaced only when the current lives are at
         // least as high.
         if(this.owner.lives >= this.owner.clockDigits[5]) {
            this.owner.clockDigits[5] = (byte)this.owner.lives;
         }

         this.owner.inputState.writeFile("cfg", this.owner.clockDigits, this.owner.clockDigits.length);
      } catch (Exception e) {
         // Failures are printed and the file is left as it was.
         e.printStackTrace();
      }

   }
}
