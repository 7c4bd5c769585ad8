/*
 * Holds a bitmap sheet, frame part offsets, rectangles, tint components and a level; fields only,
 * no methods.
 */
package com.dalrevan.ChiKuneDoLite;

import app.engine.BitmapImage;

final class StageData {
   BitmapImage sheet;
   int frameCount;
   short[][] partOffsetsX;
   short[][] partOffsetsY;
   short[] rects;
   short[][] frameParts;
   int rectCount;
   int tintRed;
   int tintGreen;
   int tintBlue;
   int level;
}
