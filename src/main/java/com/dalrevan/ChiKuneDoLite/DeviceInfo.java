package com.dalrevan.ChiKuneDoLite;

/**
 * Splash logo fade and secret-code state. flags bit 0: the fade has finished; bit 1: the code was
 * entered (debug); bit 2: set the frame after bit 1. The code walk only advances over zero entries
 * of codeSequence, which nothing clears, so it stays at its start.
 */
final class DeviceInfo {
    static int flags;
    static int alpha;
    static int state;
    static int holdTimer;
    static int imageId;
    static int codeIndex;
    static int codeTimer;
    static int[] codeSequence = { 19, 20, 21, 22 };
}
