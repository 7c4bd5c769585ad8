/*
 * Prepares the game's shared data on its own thread. It loads "/act.bin" into ActionRunner.script
 * and hands the renderer and sprite cache to Counter's statics. Then, only while GameData.loaded
 * is false, it parses "/misc.dat" into GameData's static tables and "/ai.dat" into
 * GameData.mapData. Finally it sets rankingOpen, starts a RankingLoadThread that clears that flag
 * when done, prepares text with the drawer and sets connectedCount to 2 as its last step.
 */
package com.dalrevan.ChiKuneDoLite;

import app.engine.AssetFileStore;
import app.engine.SpriteRenderer;

final class DataLoadThread extends Thread {
   final GameRenderer owner;

   DataLoadThread(GameRenderer owner) {
      this.owner = owner;
   }

   @Override
   public final void run() {
      ActionRunner actorQueue = this.owner.actorQueue;
      ChiKuneDo game = this.owner.game;
      AssetFileStore store = this.owner.inputState;
      actorQueue.game = game;
      ActionRunner.script = null;
      ActionRunner.script = store.loadAsset("/act.bin");
      this.owner.clearEffects();

      Counter animator = this.owner.animator;
      SpriteRenderer canvas = this.owner.canvas;
      SpriteCache spriteBank = this.owner.spriteBank;
      Counter.renderer = canvas;
      Counter.spriteCache = spriteBank;
      animator.mode = 10;

      GameData gameData = this.owner.gameData;
      StageRenderer textTable = this.owner.messageWindow;
      // GameData's tables are static, so once loaded they are reused by later runs instead of
      // being parsed again.
      if(!GameData.loaded) {
         gameData.textTable = textTable;
         byte[] misc = store.loadAsset("/misc.dat");
         if(misc != null) {
            GameData.loaded = true;

            // each table is located through an offset in the file header;
            // its entry count is an unsigned byte, and every entry starts with a record tag
            short base = AssetFileStore.readShort(4, misc);
            // Adding 256 and masking with 0xff turns the signed byte into 0..255: a stored -1
            // gives 255, a stored 5 gives 5.
            int count = misc[base + 2] + 256 & 0xff;
            GameData.enemyStats = new short[count][];
            // Positions are relative to base; entries start after the 4-byte table head, whose
            // byte at base+2 is the count.
            int pos = 4;

            for(int n = 0; n < count; ++n) {
               short tag = AssetFileStore.readShort(base + pos, misc);
               pos += 2;
               // A wrong tag ends the table early; later enemyStats rows then stay null, while the
               // other tables keep zero-filled rows.
               if(tag != 10) {
                  break;
               }

               // Each record takes 32 bytes with its tag: one short at index 0, 23 signed bytes at
               // 1..23, two shorts at 24..25 and one byte at 26; indexes 27..29 stay zero.
               GameData.enemyStats[n] = new short[30];
               GameData.enemyStats[n][0] = AssetFileStore.readShort(base + pos, misc);
               pos += 2;

               int k;
               for(k = 1; k < 24; ++k) {
                  GameData.enemyStats[n][k] = (short)misc[base + pos];
                  ++pos;
               }

               for(k = 24; k < 26; ++k) {
                  GameData.enemyStats[n][k] = AssetFileStore.readShort(base + pos, misc);
                  pos += 2;
               }

               short[] stats = GameData.enemyStats[n];
               // positive values are scaled down, but never below 1
               if(stats[8] > 0 && (stats[8] = (short)(int)(stats[8] / 1.6F)) <= 0) {
                  stats[8] = 1;
               }

               if(stats[9] > 0 && (stats[9] = (short)(int)(stats[9] / 1.6F)) <= 0) {
                  stats[9] = 1;
               }

               if(stats[10] > 0 && (stats[10] = (short)(int)(stats[10] / 1.8F)) <= 0) {
                  stats[10] = 1;
               }

               // k is 26 after the second loop, so this last byte fills index 26.
               stats[k] = (short)misc[base + pos];
               ++pos;
            }

            base = AssetFileStore.readShort(6, misc);
            count = misc[base + 2] + 256 & 0xff;
            // Pattern records are a tag followed by 8 raw bytes, 10 bytes each.
            GameData.patterns = new byte[count][8];
            pos = 4;

            for(int n = 0; n < count; ++n) {
               short tag = AssetFileStore.readShort(base + pos, misc);
               pos += 2;
               if(tag != 20) {
                  break;
               }

               for(int k = 0; k < 8; ++k) {
                  GameData.patterns[n][k] = misc[base + pos + k];
               }

               pos += 8;
            }

            // The unlock block has no count or tags: 28 bytes are copied from base+2.
            base = AssetFileStore.readShort(8, misc);

            for(int k = 0; k < 28; ++k) {
               GameData.unlocks[k] = misc[base + 2 + k];
            }

            base = AssetFileStore.readShort(10, misc);
            count = misc[base + 2] + 256 & 0xff;
            // Level, spawn and combo records share tag 30 and hold four shorts each; item records
            // use tag 40 with three shorts.
            GameData.levelTable = new short[count][4];
            pos = 4;

            for(int n = 0; n < count; ++n) {
               short tag = AssetFileStore.readShort(base + pos, misc);
               pos += 2;
               if(tag != 30) {
                  break;
               }

               for(int k = 0; k < 4; ++k) {
                  GameData.levelTable[n][k] = AssetFileStore.readShort(base + pos, misc);
                  pos += 2;
               }
            }

            // The key table's offset sits at header position 0; its row count is kept in
            // entryCount, each row a tag and 16 bytes.
            base = AssetFileStore.readShort(0, misc);
            GameData.entryCount = misc[base + 2] + 256 & 0xff;
            GameData.keyTable = new byte[GameData.entryCount][16];
            pos = 4;

            for(int n = 0; n < GameData.entryCount; ++n) {
               short tag = AssetFileStore.readShort(base + pos, misc);
               pos += 2;
               if(tag != 70) {
                  break;
               }

               for(int k = 0; k < 16; ++k) {
                  GameData.keyTable[n][k] = misc[base + pos];
                  ++pos;
               }
            }

            // The script block is copied without a count or tag check: 70 bytes from base+2 into a
            // 1000-byte array.
            base = AssetFileStore.readShort(2, misc);
            GameData.script = new byte[1000];
            AssetFileStore.readShort(base + 0, misc);
            int n = 0;
            pos = 2;

            for(; n < 70; ++n) {
               GameData.script[n] = misc[base + pos];
               ++pos;
            }

            // end marker
            GameData.script[n] = -1;

            base = AssetFileStore.readShort(12, misc);
            count = misc[base + 2] + 256 & 0xff;
            GameData.spawnTable = new short[count][4];
            pos = 4;

            for(n = 0; n < count; ++n) {
               short tag = AssetFileStore.readShort(base + pos, misc);
               pos += 2;
               if(tag != 30) {
                  break;
               }

               for(int k = 0; k < 4; ++k) {
                  GameData.spawnTable[n][k] = AssetFileStore.readShort(base + pos, misc);
                  pos += 2;
               }
            }

            base = AssetFileStore.readShort(14, misc);
            count = misc[base + 2] + 256 & 0xff;
            GameData.comboTable = new short[count][4];
            pos = 4;

            for(n = 0; n < count; ++n) {
               short tag = AssetFileStore.readShort(base + pos, misc);
               pos += 2;
               if(tag != 30) {
                  break;
               }

               for(int k = 0; k < 4; ++k) {
                  GameData.comboTable[n][k] = AssetFileStore.readShort(base + pos, misc);
                  pos += 2;
               }
            }

            base = AssetFileStore.readShort(16, misc);
            count = misc[base + 2] + 256 & 0xff;
            GameData.itemTable = new short[count][3];
            pos = 4;

            for(n = 0; n < count; ++n) {
               short tag = AssetFileStore.readShort(base + pos, misc);
               pos += 2;
               if(tag != 40) {
                  break;
               }

               for(int k = 0; k < 3; ++k) {
                  GameData.itemTable[n][k] = AssetFileStore.readShort(base + pos, misc);
                  pos += 2;
               }
            }

            byte[] ai = store.loadAsset("/ai.dat");
            if(ai != null) {
               // The file starts with 90 row offsets, one short each at row*2; each row is read as
               // shorts from its offset.
               GameData.mapData = new short[90][200];

               for(int row = 0; row < 90; ++row) {
                  int offset = AssetFileStore.readShort(row * 2, ai);

                  // rows end with 32767
                  for(int col = 0; col < GameData.mapData[row].length && offset < ai.length; offset += 2, ++col) {
                     short value = AssetFileStore.readShort(offset, ai);
                     // The 32767 end value is stored too, marking the row end; a row also stops at
                     // 200 columns or the end of the file, leaving later cells 0.
                     if(value == 32767) {
                        GameData.mapData[row][col] = 32767;
                        break;
                     }

                     GameData.mapData[row][col] = value;
                  }
               }
            }

            // Message 2 from the text table becomes GameData.label.
            GameData.label = gameData.textTable.loadMessage(2);
            gameData.textTable.loadMessage(7);
         }
      }

      // Sets debugOn when unlock byte 24 is positive or bit value 2 is set in DeviceInfo.flags;
      // nothing here clears it.
      if(GameData.unlocks[24] > 0 || (DeviceInfo.flags & 2) != 0) {
         this.owner.debugOn = true;
      }

      // rankingOpen is raised before the thread starts, so it reads true until RankingLoadThread
      // finishes or fails.
      this.owner.rankingOpen = true;
      (new RankingLoadThread(this.owner)).start();
      this.owner.drawer.prepare("SCORE \u5f97\u5206 X 1.5 X 2 X 3");
      String message = this.owner.messageWindow.loadMessage(1);
      this.owner.drawer.prepare(message);
      this.owner.connectedCount = 2;
   }
}
