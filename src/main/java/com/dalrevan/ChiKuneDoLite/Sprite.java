/*
 * Plain data record for one drawable frame; StageRenderer.drawSprite reads its frameId, typeFlags,
 * source region, offsets and paletteIndex to choose how to draw it.
 */
package com.dalrevan.ChiKuneDoLite;

final class Sprite {
    short typeFlags;
    int paletteIndex;
    byte moveX, moveY, hitPatternIndex, frameCopyTimer;
    short offsetX, offsetY;
    short srcX, srcY, srcWidth, srcHeight, frameHeight;
    int value;
    Sprite next;
    short pivotX, pivotY;
    byte animSpeed;
    short minX, maxY;
    int lastActId, lastActValue;
    short frameId;
    int index;
    byte animFrames;
}
