package com.dalrevan.ChiKuneDoLite;

/**
 * Reads the 16-byte "game_save" record. Byte 15 holds lives, which can raise the current value but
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
         // If there is no readable save, the buffer is zeroed and lives stay untouched.
         if(!this.owner.inputState.readFile("game_save", this.owner.buffer, 16)) {
            for(int i = 0; i < this.owner.buffer.length; ++i) {
               this.owner.buffer[i] = 0;
            }

            return;
         }

         int lives = this.owner.lives;
         byte savedLives = this.owner.buffer[15];
         if(lives < savedLives) {
            this.owner.lives = savedLives;
         }
      } catch (Exception e) {
      }

   }
}
