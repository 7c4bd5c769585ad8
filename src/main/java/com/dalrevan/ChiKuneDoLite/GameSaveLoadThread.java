package com.dalrevan.ChiKuneDoLite;

/**
 * Reads the 16-byte "game_save" record. Byte 15 holds difficultyCount, which can raise the current value but
 * never lower it.
 */
final class GameSaveLoadThread extends Thread {
   final GameRenderer owner;

   GameSaveLoadThread(GameRenderer owner) {
      this.owner = owner;
   }

   @Override
   public final void run() {
      super.run();

      try {
         // If there is no readable save, gameSave is zeroed and difficultyCount stays untouched.
         if(!this.owner.inputState.readFile("game_save", this.owner.gameSave, 16)) {
            for(int i = 0; i < this.owner.gameSave.length; ++i) {
               this.owner.gameSave[i] = 0;
            }

            return;
         }

         int lives = this.owner.difficultyCount;
         byte savedLives = this.owner.gameSave[15];
         if(lives < savedLives) {
            this.owner.difficultyCount = savedLives;
         }
      } catch (Exception e) {
      }

   }
}
