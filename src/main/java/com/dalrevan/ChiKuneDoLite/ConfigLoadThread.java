package com.dalrevan.ChiKuneDoLite;

import androidx.core.content.LanguageSetting;

/**
 * Loads the "cfg" bytes into config: [0] is the enabled flag, [2] the language, [4] the
 * difficulty and [5] the difficulty count.
 */
final class ConfigLoadThread extends Thread {
   final GameRenderer owner;

   ConfigLoadThread(GameRenderer owner) {
      this.owner = owner;
   }

   @Override
   public final void run() {
      super.run();

      try {
         // These defaults are used only when no saved config can be read.
         if(!this.owner.inputState.readFile("cfg", this.owner.config, this.owner.config.length)) {
            this.owner.config[0] = 1;
            this.owner.config[1] = 0;
            this.owner.config[3] = 3;
            this.owner.config[4] = 1;
            this.owner.config[5] = 3;
            this.owner.languageSetting.detectLanguage();
            this.owner.config[2] = (byte)LanguageSetting.language;
         }

         if(this.owner.config[0] == 1) {
            this.owner.soundEnabled = true;
         } else {
            this.owner.soundEnabled = false;
         }
         // The saved music setting reaches the sound player too, as the options screen's does.
         this.owner.soundPlayer.setEnabled(this.owner.soundEnabled);

         this.owner.languageSetting.setLanguage(this.owner.config[2]);
         byte savedDifficultyCount = this.owner.config[5];
         this.owner.difficultyCount = savedDifficultyCount;
         // The count is clamped to 3..6, so a stored 1 becomes 3 and a stored 9 becomes 6.
         if(this.owner.difficultyCount >= 6) {
            this.owner.difficultyCount = 6;
         }

         if(this.owner.difficultyCount <= 2) {
            this.owner.difficultyCount = 3;
         }

         // Difficulty is kept below the raw stored byte, not the clamped difficulty count. With [5]=3, a
         // stored 5 becomes 2. It is then floored at 0.
         if(this.owner.config[4] >= savedDifficultyCount) {
            this.owner.config[4] = (byte)(savedDifficultyCount - 1);
         }

         if(this.owner.config[4] <= 0) {
            this.owner.config[4] = 0;
         }

         this.owner.difficulty = this.owner.config[4];
         // This is set only when loading completes without an exception, and ConfigSaveThread
         // writes nothing until it is set.
         this.owner.started = true;
      } catch (Exception e) {
      }

   }
}
