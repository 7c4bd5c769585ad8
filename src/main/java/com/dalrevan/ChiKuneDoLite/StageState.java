/*
 * Data record for one stage: player position, score, timer, lives, scroll, head and tail Entity
 * references, and small tile and animation arrays whose sizes are fixed by the constructor.
 */
package com.dalrevan.ChiKuneDoLite;

final class StageState {
    int playerX;
    int playerY;
    byte[] header;
    byte[][] tileData;
    int[] tileOffsets;
    byte[] animFrames;
    byte[] animTimers;
    Sprite cursorSprite;

    int enemyCount;
    Entity headNode;

    Entity tailNode;
    int scrollX;
    int scrollY;
    short stageIndex;

    StageState() {
        header = new byte[4];
        tileData = new byte[99][3];
        tileOffsets = new int[2];
        animFrames = new byte[2];
        animTimers = new byte[2];
        animPositions = new short[2];
        cursorSprite = new Sprite();
    }

    int score;
    int timer;
    short[] animPositions;
    int lives;
}
