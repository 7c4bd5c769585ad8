/*
 * Writes 100 at offset 0 and board's six fields as ints at offsets 4 to 24 of rankingBuffer, the
 * layout RankingLoadThread reads, then saves 128 bytes to "ranking_save".
 */
package com.dalrevan.ChiKuneDoLite;

import app.engine.AssetFileStore;

final class RankingSaveThread extends Thread {
   final GameRenderer owner;

   RankingSaveThread(GameRenderer owner) {
      this.owner = owner;
   }

   @Override
   public final void run() {
      super.run();

      try {
         this.owner.board.getClass();
         // writeInt takes the value first, then the offset; bytes 28 to 127 are saved as they
         // stand in the buffer.
         AssetFileStore.writeInt(100, 0, this.owner.rankingBuffer);
         AssetFileStore.writeInt(this.owner.board.enemyCount, 4, this.owner.rankingBuffer);
         AssetFileStore.writeInt(this.owner.board.playerX, 8, this.owner.rankingBuffer);
         AssetFileStore.writeInt(this.owner.board.playerY, 12, this.owner.rankingBuffer);
         AssetFileStore.writeInt(this.owner.board.timer, 16, this.owner.rankingBuffer);
         AssetFileStore.writeInt(this.owner.board.score, 20, this.owner.rankingBuffer);
         AssetFileStore.writeInt(this.owner.board.lives, 24, this.owner.rankingBuffer);
         this.owner.inputState.writeFile("ranking_save", this.owner.rankingBuffer, 128);
      } catch (Exception e) {
      }

   }
}
