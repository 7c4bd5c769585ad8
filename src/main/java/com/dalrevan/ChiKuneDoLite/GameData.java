/*
 * Holds the static tables that DataLoadThread parses from the asset files, plus a shared Random.
 * pickRandomSlots fills pickedIndices with each value 0..count-1 once in random order, then moves
 * 7 and then 4 to the end.
 */
package com.dalrevan.ChiKuneDoLite;

import java.util.Random;

public final class GameData {
   public static int entryCount;
   static Random random = new Random();
   static boolean loaded = false;
   public static short[][] enemyStats;
   public static byte[][] patterns;
   public static short[][] levelTable;
   public static byte[][] keyTable;
   public static short[][] comboTable;
   public static short[][] itemTable;
   public static short[][] mapData;
   public static byte[] script;
   public static String label;
   public static byte[] unlocks = new byte[28];
   /**
    * Holds the result of pickRandomSlots; slots from count onward stay -1.
    */
   static int[] pickedIndices = new int[64];
   public static short[][] spawnTable;
   StageRenderer textTable;

   static void pickRandomSlots(int count) {
      int found = -1;

      for(int i = 0; i < pickedIndices.length; ++i) {
         pickedIndices[i] = -1;
      }

      int filled = 0;
      int collisions = 0;

      while(filled < count) {
         // Draws in 0..count-1; a value already picked counts as a collision.
         int candidate = random.nextInt(count) & Integer.MAX_VALUE;
         boolean unique = true;

         for(int i = 0; i < filled; ++i) {
            if(candidate == pickedIndices[i]) {
               ++collisions;
               unique = false;
               break;
            }
         }

         // after five repeated values take the lowest one not picked yet
         if(collisions >= 5) {
            unique = false;

            // Scans upward for the lowest value not yet picked; since filled is below count, one
            // always exists.
            for(candidate = 0; candidate < count; ++candidate) {
               boolean used = false;

               for(int i = 0; i < filled; ++i) {
                  if(pickedIndices[i] == candidate) {
                     used = true;
                  }
               }

               if(!used) {
                  unique = true;
                  break;
               }
            }

            collisions = 0;
         }

         if(unique) {
            pickedIndices[filled] = candidate;
            ++filled;
            collisions = 0;
         }
      }

      for(int i = 0; i < count; ++i) {
         if(pickedIndices[i] == 7) {
            found = i;
            break;
         }
      }

      // move 7 to the last slot
      if(found >= 0) {
         // Shifts the entries after 7 one place left; this reads pickedIndices[count], so count
         // must stay below 64.
         for(int i = found; i < count; ++i) {
            pickedIndices[i] = pickedIndices[i + 1];
         }

         pickedIndices[count - 1] = 7;
      }

      // Runs after the 7 move, so with both present 4 ends last and 7 next to last; count 8 ends
      // as ..., 7, 4.
      for(int i = 0; i < count; ++i) {
         if(pickedIndices[i] == 4) {
            found = i;
            break;
         }
      }

      // move 4 to the last slot
      if(found >= 0) {
         for(; found < count; ++found) {
            pickedIndices[found] = pickedIndices[found + 1];
         }

         pickedIndices[count - 1] = 4;
      }
   }
}
