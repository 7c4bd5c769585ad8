/*
 * Reads the 128-byte "ranking_save" record into rankingBuffer, zeroing the buffer when the read
 * fails, and copies six ints from offsets 4 to 24 into board. rankingOpen is cleared when done or
 * on failure.
 */
package com.dalrevan.ChiKuneDoLite;

import app.engine.AssetFileStore;

final class RankingLoadThread extends Thread {
   final GameRenderer owner;

   RankingLoadThread(GameRenderer owner) {
      this.owner = owner;
   }

   @Override
   public final void run() {
      super.run();

      try {
         if(!this.owner.inputState.readFile("ranking_save", this.owner.rankingBuffer, 128)) {
            for(int i = 0; i < this.owner.rankingBuffer.length; ++i) {
               this.owner.rankingBuffer[i] = 0;
            }
         }

         StageState board = this.owner.board;
         // The int at offset 0 is read but not used; RankingSaveThread writes 100 there.
         AssetFileStore.readInt(0, this.owner.rankingBuffer);
         board.getClass();
         this.owner.board.enemyCount = AssetFileStore.readInt(4, this.owner.rankingBuffer);
         this.owner.board.playerX = AssetFileStore.readInt(8, this.owner.rankingBuffer);
         this.owner.board.playerY = AssetFileStore.readInt(12, this.owner.rankingBuffer);
         this.owner.board.timer = AssetFileStore.readInt(16, this.owner.rankingBuffer);
         this.owner.board.score = AssetFileStore.readInt(20, this.owner.rankingBuffer);
         this.owner.board.lives = AssetFileStore.readInt(24, this.owner.rankingBuffer);
         this.owner.rankingOpen = false;
      } catch (Exception e) {
         // Cleared on failure too, so rankingOpen does not stay true once this thread ends.
         this.owner.rankingOpen = false;
      }

   }
}
