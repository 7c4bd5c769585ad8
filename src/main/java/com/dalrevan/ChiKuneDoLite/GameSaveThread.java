package com.dalrevan.ChiKuneDoLite;

/**
 * Stores the current difficultyCount in byte 15, then writes the 16-byte "game_save" record.
 */
final class GameSaveThread extends Thread {
   final GameRenderer owner;

   GameSaveThread(GameRenderer owner) {
      this.owner = owner;
   }

   @Override
   public final void run() {
      super.run();

      try {
         // The cast keeps only the low 8 bits of difficultyCount.
         this.owner.gameSave[15] = (byte)this.owner.difficultyCount;
         this.owner.inputState.writeFile("game_save", this.owner.gameSave, 16);
      } catch (Exception e) {
      }

   }
}
