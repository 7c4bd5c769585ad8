package com.dalrevan.ChiKuneDoLite;

import app.engine.BitmapImage;

/**
 * The tinted copies of one image id that SpriteCache.getImage keeps: up to count entries, each
 * with the tint it was made with. getImage writes the entry at count before capping count at 2,
 * so there are three entries.
 */
final class ImageSlot {
    byte count;
    BitmapImage[] images = new BitmapImage[3];
    int[] reds = new int[3];
    int[] greens = new int[3];
    int[] blues = new int[3];
    int[] flags = new int[3];
}
