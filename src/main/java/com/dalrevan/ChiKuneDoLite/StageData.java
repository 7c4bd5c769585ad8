package com.dalrevan.ChiKuneDoLite;

import app.engine.BitmapImage;

/**
 * Plain field holder with no behaviour; its fields start at zero or null.
 */
final class StageData {
   BitmapImage owner;
   int count;
   short[][] tableB;
   short[][] tableC;
   short[] values;
   short[][] tableA;
   int index;
   int hp;
   int power;
   int speed;
   int level;
}
