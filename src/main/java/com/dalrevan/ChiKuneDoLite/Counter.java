/*
 * Runs full-screen transition effects: 32-pixel cells that grow or shrink, bar and two-band wipes,
 * ragged horizontal sweeps, frame-animated tiles, and four framed panels that slide open or shut.
 * start or setMode picks a mode and builds its state. tick then advances it one step and returns
 * true once the effect has ended or is resting, and draw paints the current state through the
 * static renderer. The two methods share count, slots, grid, offsets, progress, phase, flags and
 * the panel coordinates, and draw changes state too: it moves the phase of modes 5 to 8 and the
 * sweep of 14 and 15, and it ends modes 1 to 4. Modes 10 and 11 rest after a clear or a filled
 * screen, and 20 and 21 rest after the panels open or close.
 */
package com.dalrevan.ChiKuneDoLite;

import app.engine.AssetFileStore;
import app.engine.BitmapImage;
import app.engine.SpriteRenderer;

import java.util.Random;

final class Counter {
    public int alpha;
    public int baseX;
    public int baseY;
    public int cellSize;
    int color;
    int cols;
    /**
     * count means different things by mode: rows in play for modes 1 and 2, frame index for 12 and
     * 13, and sweep x position for 14 and 15.
     */
    int count;
    public int drawX;
    public int drawY;
    /**
     * Target x (endA) and y (endB) for each of the four panels in modes 16 to 19; tick moves curA
     * and curB toward these and clamps on arrival.
     */
    int endA[] = new int[4];
    int endB[] = new int[4];
    int extent;
    int flags;
    int gfxId = 0;
    /**
     * offsets holds each cell's pixel start (i*32) and grid holds each cell's grown size in
     * pixels; both are sized to max(cols, rows), so either index order fits.
     */
    int offsets[];
    int grid[][];
    public int limit;
    int mode;
    /**
     * Step of the band and bar machine for modes 5 to 8; draw both reads and advances it.
     */
    public int phase;
    public int progress;
    public int rate;
    int rows;
    /**
     * Pixels moved per tick; start sets 32 and modes 14 and 15 set 24, otherwise it keeps its last
     * value.
     */
    int speed = 8;
    public int spacing;
    /**
     * Per-row active cell counts in modes 1 and 2, or per-scanline jitter in 14 and 15; clearGrid
     * sets it to null.
     */
    int slots[];
    static SpriteCache spriteCache;
    static SpriteRenderer renderer;
    // Panel positions (x and y of the four panels) for the open and closed states.
    final int narrowOpenX1[] = { -16, 336, -16, 336 };
    final int narrowOpenY1[] = { -96, -64, 256, 256 };
    final int narrowClosedX1[] = { 80, 240, 80, 240 };
    final int narrowClosedY1[] = { 0, 0, 160, 160 };
    final int wideOpenX1[] = { -400, 496, -400, 496 };
    final int wideOpenY1[] = { -352, -480, 416, 416 };
    final int wideClosedX1[] = { -144, 240, -144, 240 };
    final int wideClosedY1[] = { -224, -224, 160, 160 };
    /**
     * The arrays ending in 2 feed modes 16 and 17, and those ending in 1 feed modes 18 and 19.
     */
    final int narrowOpenX2[] = { -164, 410, -84, 490 };
    final int narrowOpenY2[] = { -60, -161, 320, 100 };
    final int narrowClosedX2[] = { -86, 314, -116, 252 };
    final int narrowClosedY2[] = { -92, -92, 100, 100 };
    final int wideOpenX2[] = { -390, 270, -196, 480 };
    final int wideOpenY2[] = { -224, -424, 320, 160 };
    final int wideClosedX2[] = { -113, 250, -52, 188 };
    final int wideClosedY2[] = { -224, -224, 160, 160 };
    /**
     * Current panel x (curA) and y (curB), which draw uses as each panel's top-left corner.
     */
    int curA[] = new int[4];
    int curB[] = new int[4];

    static Random random = new Random();

    /**
     * Resets the shared fields, then prepares state for the chosen mode. Modes 5 to 8, 14 and 15
     * return early; every other mode breaks out of the switch and builds the 32-pixel cell grid
     * below. The grid, sweep and panel paths of tick and draw read what this sets up, so it has to
     * run before them.
     */
    final void setMode(int newMode) {
        int width = SpriteRenderer.physicalWidth;
        this.mode = newMode;
        this.count = 1;
        this.baseX = 0;
        this.baseY = 0;
        this.cellSize = 22;
        this.spacing = 2;
        this.rate = 2;
        this.phase = 0;
        // Screens wider than 176 physical pixels use the wide panel positions; draw makes the same
        // test to build 6-tile panels instead of 5.
        boolean isWide = width > 176;
        int[] narrowOpenX2 = this.narrowOpenX2;
        int[] wideOpenX2 = this.wideOpenX2;
        int[] narrowClosedX2 = this.narrowClosedX2;
        switch(this.mode) {
        case 5:
            // Mode 5 starts the bar machine at phase 3 (bars shrinking away) and mode 6 at phase 1
            // (bars growing in).
            this.setupBlocks(width, SpriteRenderer.physicalHeight, 3);
            return;
        case 6:
            this.setupBlocks(width, SpriteRenderer.physicalHeight, 1);
            return;
        case 7:
            // Both bands start at half the height plus 3; phase 7 loads that into progress and
            // phase 8 shrinks it by 24 per draw. With height 320 it goes 163, 139, 115 down to 19,
            // then drops below zero, clamps to 0 and sets flag 2.
            this.setDrawParams(width, (SpriteRenderer.physicalHeight >> 1) + 3, 7, 24, 0, 0, 1, 16777215, SpriteRenderer.physicalHeight);
            return;
        case 8:
            // Mode 8 grows the bands by 24 a tick from 0 up to half the height plus 3.
            this.progress = 0;
            this.setDrawParams(width, SpriteRenderer.physicalHeight, 6, 24, 0, (SpriteRenderer.physicalHeight >> 1) + 3, 1, 16777215, SpriteRenderer.physicalHeight);
            return;
        // Mode 12 counts its frame down from 4 and falls through, where the mode check keeps that
        // 4; mode 13 starts at 0. Both then build the grid below for the cell positions draw uses.
        case 12:
            this.count = 4;
        case 13:
            if(this.mode == 13) {
                this.count = 0;
            }
            break;
        // Modes 14 and 15 sweep an edge across the screen from x 0 with per-row jitter and skip
        // the grid setup.
        case 14:
            this.count = 0;
            this.slots = new int[SpriteRenderer.physicalHeight];

            // newMode is already stored in mode, so it is reused as the loop index here and below.
            for(newMode = 0; newMode < SpriteRenderer.physicalHeight; ++newMode) {
                // Masking off the sign bit keeps the remainder non-negative, so each jitter value
                // is 0 to 19.
                this.slots[newMode] = (random.nextInt() & 2147483647) % 20;
            }

            this.speed = 24;
            return;
        case 15:
            this.count = 0;
            this.slots = new int[SpriteRenderer.physicalHeight];

            for(newMode = 0; newMode < SpriteRenderer.physicalHeight; ++newMode) {
                this.slots[newMode] = (random.nextInt() & 2147483647) % 20;
            }

            this.speed = 24;
            return;
        // Modes 16 and 18 copy closed positions into cur and open ones into end, so the panels
        // open; 17 and 19 swap the two, so they close.
        case 16:
            if(isWide) {
                for(newMode = 0; newMode < narrowOpenX2.length; ++newMode) {
                    this.curA[newMode] = this.wideClosedX2[newMode];
                    this.curB[newMode] = this.wideClosedY2[newMode];
                    this.endA[newMode] = wideOpenX2[newMode];
                    this.endB[newMode] = this.wideOpenY2[newMode];
                }
            } else {
                for(newMode = 0; newMode < narrowOpenX2.length; ++newMode) {
                    this.curA[newMode] = narrowClosedX2[newMode];
                    this.curB[newMode] = this.narrowClosedY2[newMode];
                    this.endA[newMode] = narrowOpenX2[newMode];
                    this.endB[newMode] = this.narrowOpenY2[newMode];
                }
            }
            break;
        case 17:
            if(isWide) {
                for(newMode = 0; newMode < narrowOpenX2.length; ++newMode) {
                    this.curA[newMode] = wideOpenX2[newMode];
                    this.curB[newMode] = this.wideOpenY2[newMode];
                    this.endA[newMode] = this.wideClosedX2[newMode];
                    this.endB[newMode] = this.wideClosedY2[newMode];
                }
            } else {
                for(newMode = 0; newMode < narrowOpenX2.length; ++newMode) {
                    this.curA[newMode] = narrowOpenX2[newMode];
                    this.curB[newMode] = this.narrowOpenY2[newMode];
                    this.endA[newMode] = narrowClosedX2[newMode];
                    this.endB[newMode] = this.narrowClosedY2[newMode];
                }
            }
            break;
        case 18:
            if(isWide) {
                for(newMode = 0; newMode < narrowOpenX2.length; ++newMode) {
                    this.curA[newMode] = this.wideClosedX1[newMode];
                    this.curB[newMode] = this.wideClosedY1[newMode];
                    this.endA[newMode] = this.wideOpenX1[newMode];
                    this.endB[newMode] = this.wideOpenY1[newMode];
                }
            } else {
                for(newMode = 0; newMode < narrowOpenX2.length; ++newMode) {
                    this.curA[newMode] = this.narrowClosedX1[newMode];
                    this.curB[newMode] = this.narrowClosedY1[newMode];
                    this.endA[newMode] = this.narrowOpenX1[newMode];
                    this.endB[newMode] = this.narrowOpenY1[newMode];
                }
            }
            break;
        case 19:
            if(isWide) {
                for(newMode = 0; newMode < narrowOpenX2.length; ++newMode) {
                    this.curA[newMode] = this.wideOpenX1[newMode];
                    this.curB[newMode] = this.wideOpenY1[newMode];
                    this.endA[newMode] = this.wideClosedX1[newMode];
                    this.endB[newMode] = this.wideClosedY1[newMode];
                }
            } else {
                for(newMode = 0; newMode < narrowOpenX2.length; ++newMode) {
                    this.curA[newMode] = this.narrowOpenX1[newMode];
                    this.curB[newMode] = this.narrowOpenY1[newMode];
                    this.endA[newMode] = this.narrowClosedX1[newMode];
                    this.endB[newMode] = this.narrowClosedY1[newMode];
                }
            }
            break;
        default:
            break;
        }

        // Number of 32px cells needed to cover the screen, rounded up.
        this.cols = SpriteRenderer.physicalWidth / 32;
        if(SpriteRenderer.physicalWidth % 32 > 0) {
            ++this.cols;
        }

        this.rows = SpriteRenderer.physicalHeight / 32;
        if(SpriteRenderer.physicalHeight % 32 > 0) {
            ++this.rows;
        }

        // With 240 by 320 pixels, cols is 8 (7 plus a remainder of 16) and rows is 10, so the
        // square grid has side 10.
        int size = this.cols;
        if(size <= this.rows) {
            size = this.rows;
        }

        this.slots = new int[size];
        this.grid = new int[size][size];
        this.offsets = new int[size];

        // Each row starts with one active cell for modes 1 and 2, every cell starts at size 0, and
        // offsets[i] is the pixel start of cell i on either axis.
        for(newMode = 0; newMode < size; ++newMode) {
            this.slots[newMode] = 1;
            this.offsets[newMode] = newMode * 32;
            for(int i = 0; i < size; ++i) {
                this.grid[newMode][i] = 0;
            }
        }
    }

    /**
     * Stores the tile image base and sets a speed of 32 pixels per tick before setMode, which
     * keeps it except in modes 14 and 15.
     */
    final void start(int newMode, int gfxId) {
        this.gfxId = gfxId;
        this.speed = (int)(64 / 2.0F);
        this.setMode(newMode);
    }

    /**
     * Copies the band and bar parameters and zeroes alpha and the base offsets. It leaves progress
     * alone, so mode 8 zeroes it first, and phases 1, 3, 7, 10 and 12 load it on their first draw.
     */
    final void setDrawParams(int drawX, int drawY, int phase, int rate, int spacing, int limit, int flags, int color, int extent) {
        this.alpha = 0;
        this.phase = phase;
        this.limit = limit;
        this.drawX = drawX;
        this.drawY = drawY;
        this.rate = rate;
        this.baseX = 0;
        this.baseY = 0;
        this.spacing = spacing;
        this.flags = flags;
        this.color = color;
        this.extent = extent;
    }

    /**
     * Returns true when an effect has just ended or is resting (modes 10, 11, 20, 21, or flag 2 in
     * modes 5 to 8). Modes 1 to 4 always return false here because draw ends them. Modes 16 to 19
     * return false on the tick that switches to 20 or 21, so their end shows one tick later.
     */
    final boolean tick() {
        switch(this.mode) {
        case 1:
        case 2:
            // Row i grows its first slots[i] cells by speed, capped at 32, and adds the next cell
            // once the newest is at least 16. A row gaining its second cell brings one more row
            // into play, up to rows. With speed 8, row 0's first cell reaches 16 on tick 2, and
            // because the loop rereads count, row 1 gets its first 8 in that same tick.
            for(int i = 0; i < this.count; ++i) {
                int filled;
                for(int j = 0; j < (filled = this.slots[i]); ++j) {
                    this.grid[i][j] += this.speed;
                    if(this.grid[i][j] > 32) {
                        this.grid[i][j] = 32;
                    }
                }

                // filled is at least 1 because setMode fills slots with 1, and filled < cols stops
                // adding cells at the row's end.
                if(this.grid[i][filled - 1] >= 16 && filled < this.cols) {
                    if(filled == 1) {
                        ++this.count;
                        if(this.count >= this.rows) {
                            this.count = this.rows;
                        }
                    }

                    this.slots[i] = ++filled;
                }
            }
            break;

        case 3:
        case 4:
            // Modes 3 and 4 grow every cell together with no cap; draw turns that into shrinking
            // (3) or growing (4) squares.
            for(int i = 0; i < this.rows; ++i) {
                for(int j = 0; j < this.cols; ++j) {
                    this.grid[i][j] += this.speed;
                }
            }
            break;

        // These modes advance in draw; tick only reports flag 2, set when the phase machine
        // finishes, and then drops the arrays while mode stays 5 to 8.
        case 5:
        case 6:
        case 7:
        case 8:
            if((this.flags & 2) != 0) {
                this.clearGrid();
                return true;
            }
            return false;

        // The default label's place in the switch does not matter; modes with no case, such as 0
        // and 9, return false.
        default:
            break;

        case 10:
        case 11:
        case 20:
        case 21:
            return true;

        // The frame index goes 4, 3, 2, 1, 0 over five ticks; the sixth tick makes it -1, which
        // ends the effect in mode 10.
        case 12:
            --this.count;
            if(this.count < 0) {
                this.clearGrid();
                this.mode = 10;
                return true;
            }
            return false;

        // Counts 0 up to 4; reaching 5 ends the effect in the filled mode 11.
        case 13:
            ++this.count;
            if(this.count > 4) {
                this.clearGrid();
                this.mode = 11;
                return true;
            }
            return false;

        // draw adds 3 more per call. Once the sweep passes 30 beyond the width, even a jitter of
        // 19 keeps each scanline's edge off screen.
        case 14:
            this.count += this.speed;
            if(this.count > SpriteRenderer.physicalWidth + 30) {
                this.clearGrid();
                this.mode = 10;
                return true;
            }
            break;

        case 15:
            this.count += this.speed;
            if(this.count > SpriteRenderer.physicalWidth + 30) {
                this.clearGrid();
                this.mode = 11;
                return true;
            }
            break;

        // Moves only panel 0 left, panel 3 right, panel 1 up and panel 2 down, each clamped at its
        // target. done counts the axes at their targets this tick. A clamped axis overshoots and
        // is clamped again on every later tick, so it keeps counting, and the mode changes once
        // all four have arrived.
        case 16: {
            int done = 0;
            this.curA[0] -= this.speed;
            if(this.curA[0] <= this.endA[0]) {
                this.curA[0] = this.endA[0];
                ++done;
            }

            this.curA[3] += this.speed;
            if(this.curA[3] >= this.endA[3]) {
                this.curA[3] = this.endA[3];
                ++done;
            }

            this.curB[1] -= this.speed;
            if(this.curB[1] <= this.endB[1]) {
                this.curB[1] = this.endB[1];
                ++done;
            }

            this.curB[2] += this.speed;
            if(this.curB[2] >= this.endB[2]) {
                this.curB[2] = this.endB[2];
                ++done;
            }

            if(done >= 4) {
                this.mode = 20;
            }
            break;
        }

        // Mirror of mode 16 with each direction reversed, closing the panels and ending in mode
        // 21.
        case 17: {
            int done = 0;
            this.curA[0] += this.speed;
            if(this.curA[0] >= this.endA[0]) {
                this.curA[0] = this.endA[0];
                ++done;
            }

            this.curA[3] -= this.speed;
            if(this.curA[3] <= this.endA[3]) {
                this.curA[3] = this.endA[3];
                ++done;
            }

            this.curB[1] += this.speed;
            if(this.curB[1] >= this.endB[1]) {
                this.curB[1] = this.endB[1];
                ++done;
            }

            this.curB[2] -= this.speed;
            if(this.curB[2] <= this.endB[2]) {
                this.curB[2] = this.endB[2];
                ++done;
            }

            if(done >= 4) {
                this.mode = 21;
            }
            break;
        }

        // Moves panels in pairs: 0 and 2 left, 1 and 3 right, 0 and 1 up, 2 and 3 down. When the
        // leading panel of a pair clamps, its partner is set to its own target too. On a narrow
        // screen at speed 32, panel 0 goes from x 80 to 48, 16, then -16, and from y 0 to -32,
        // -64, then -96, so all four axes arrive on tick 3 and the mode becomes 20.
        case 18: {
            int done = 0;
            this.curA[0] -= this.speed;
            this.curA[2] -= this.speed;
            if(this.curA[0] <= this.endA[0]) {
                this.curA[0] = this.endA[0];
                this.curA[2] = this.endA[2];
                ++done;
            }

            this.curA[1] += this.speed;
            this.curA[3] += this.speed;
            if(this.curA[1] >= this.endA[1]) {
                this.curA[1] = this.endA[1];
                this.curA[3] = this.endA[3];
                ++done;
            }

            this.curB[0] -= this.speed;
            this.curB[1] -= this.speed;
            if(this.curB[0] <= this.endB[0]) {
                this.curB[0] = this.endB[0];
                this.curB[1] = this.endB[1];
                ++done;
            }

            this.curB[2] += this.speed;
            this.curB[3] += this.speed;
            if(this.curB[2] >= this.endB[2]) {
                this.curB[2] = this.endB[2];
                this.curB[3] = this.endB[3];
                ++done;
            }

            if(done >= 4) {
                this.mode = 20;
            }
            break;
        }

        // Reverse of mode 18, closing the panels and ending in mode 21.
        case 19: {
            int done = 0;
            this.curA[0] += this.speed;
            this.curA[2] += this.speed;
            if(this.curA[0] >= this.endA[0]) {
                this.curA[0] = this.endA[0];
                this.curA[2] = this.endA[2];
                ++done;
            }

            this.curA[1] -= this.speed;
            this.curA[3] -= this.speed;
            if(this.curA[1] <= this.endA[1]) {
                this.curA[1] = this.endA[1];
                this.curA[3] = this.endA[3];
                ++done;
            }

            this.curB[0] += this.speed;
            this.curB[1] += this.speed;
            if(this.curB[0] >= this.endB[0]) {
                this.curB[0] = this.endB[0];
                this.curB[1] = this.endB[1];
                ++done;
            }

            this.curB[2] -= this.speed;
            this.curB[3] -= this.speed;
            if(this.curB[2] <= this.endB[2]) {
                this.curB[2] = this.endB[2];
                this.curB[3] = this.endB[3];
                ++done;
            }

            if(done >= 4) {
                this.mode = 21;
            }
            break;
        }
        }

        return false;
    }

    /**
     * Only the grid, tile-frame and sweep paths of draw read these arrays. Each caller in tick
     * either moves to mode 10 or 11 or stays in 5 to 8, and none of those paths reads them; the
     * grid path also tests slots for null.
     */
    final void clearGrid() {
        this.slots = null;
        this.grid = null;
        this.offsets = null;
    }

    /**
     * Besides painting, this advances the phase in modes 5 to 8 and the sweep in 14 and 15, and it
     * ends modes 1 to 4. How often it is called therefore sets the pace of those effects.
     */
    final void draw() {
        int tiles = 5;
        // The resting modes 20 and 21 keep drawing the panels where they stopped.
        if(this.mode == 16 || this.mode == 17 || this.mode == 18 || this.mode == 19 || this.mode == 20 || this.mode == 21) {
            if(SpriteRenderer.physicalWidth > 176) {
                tiles = 6;
            }

            // Each panel is a tiles x tiles frame built from 64x64 pieces of one strip image.
            for(int i = 0; i < 4; ++i) {
                int left = this.curA[i];
                int top = this.curB[i];
                AssetFileStore byteReader = SpriteCache.byteReader;
                // The strip image is looked up for each panel, and a null image skips that panel.
                BitmapImage image = SpriteCache.loadImage(this.gfxId + 2123);
                if(image != null) {
                    // The strip holds nine 64-pixel pieces at x 0 to 512: top-left, top,
                    // top-right, left, centre, right, bottom-left, bottom, bottom-right. With 5
                    // tiles, span is 256, so a panel is 320 pixels square, with corners at +0 and
                    // +256, three edge pieces between them and a 3 by 3 centre.
                    int last = tiles - 1;
                    int span = last * 64;
                    int right = left + span;
                    int bottom = top + span;
                    renderer.drawRegionAt(image, 0, 0, 64, 64, left, top);
                    renderer.drawRegionAt(image, 128, 0, 64, 64, right, top);
                    renderer.drawRegionAt(image, 384, 0, 64, 64, left, bottom);
                    renderer.drawRegionAt(image, 512, 0, 64, 64, right, bottom);

                    int innerLeft = left + 64;
                    int x = innerLeft;
                    for(int n = 1; n < last; ++n) {
                        renderer.drawRegionAt(image, 64, 0, 64, 64, x, top);
                        renderer.drawRegionAt(image, 448, 0, 64, 64, x, bottom);
                        x += 64;
                    }

                    int innerTop = top + 64;
                    int y = innerTop;
                    for(int n = 1; n < last; ++n) {
                        renderer.drawRegionAt(image, 192, 0, 64, 64, left, y);
                        renderer.drawRegionAt(image, 320, 0, 64, 64, right, y);
                        y += 64;
                    }

                    y = innerTop;
                    for(int row = 1; row < last; ++row) {
                        x = innerLeft;
                        for(int col = 1; col < last; ++col) {
                            renderer.drawRegionAt(image, 256, 0, 64, 64, x, y);
                            x += 64;
                        }
                        y += 64;
                    }
                }
            }
            return;
        }

        // Blanks from the sweep x to the right edge, then each scanline from up to 19 pixels
        // further left, giving a ragged edge. Nothing left of the sweep is painted, so the screen
        // uncovers from left to right, with the jitter rerolled on every draw.
        if(this.mode == 14) {
            this.count += 3;
            renderer.fillRectWithAlpha(this.count, 0, SpriteRenderer.physicalWidth, SpriteRenderer.physicalHeight, 0);

            for(int line = 0; line < SpriteRenderer.physicalHeight; ++line) {
                this.slots[line] = (random.nextInt() & 2147483647) % 20;
                renderer.fillRectWithAlpha(this.count - this.slots[line], line, SpriteRenderer.physicalWidth, line + 1, 0);
            }
            return;
        }

        // Blanks from x 0 to the sweep x and each scanline up to 19 pixels beyond it, covering the
        // screen from left to right.
        if(this.mode == 15) {
            this.count += 3;
            renderer.fillRectWithAlpha(0, 0, this.count, SpriteRenderer.physicalHeight, 0);

            for(int line = 0; line < SpriteRenderer.physicalHeight; ++line) {
                this.slots[line] = (random.nextInt() & 2147483647) % 20;
                renderer.fillRectWithAlpha(this.count, line, this.count + this.slots[line], line + 1, 0);
            }
            return;
        }

        // Draws frame count of a 32 by 32 strip at every cell; tick keeps count in 0 to 4 while
        // these modes last.
        if(this.mode == 12 || this.mode == 13) {
            BitmapImage frames = SpriteCache.loadImage(18);

            for(int col = this.cols - 1; col >= 0; --col) {
                for(int row = this.rows - 1; row >= 0; --row) {
                    renderer.drawFrameAt(frames, this.count, 32, 32, this.offsets[col], this.offsets[row]);
                }
            }
            return;
        }

        if(this.mode >= 5 && this.mode <= 8) {
            int current = this.phase;
            int bars;
            // The bar count matters only for phases 1 to 4 and 15. It tests the phase before this
            // call's advance because phases 1 and 3 become 2 and 4 and are drawn in the same call.
            // Phase 0 means finished, and a zero cellSize would divide by zero.
            if(current < 5 || current == 15) {
                if(current == 0) {
                    return;
                }

                if(this.cellSize == 0) {
                    return;
                }

                // There is one bar per cellSize of width, plus one for a partial bar. drawX 240
                // with cellSize 32 gives 8 bars. Phases 5 to 14 draw whole bands instead.
                bars = this.drawX / this.cellSize + 1;
            } else {
                bars = 0;
            }

            // Advance the phase; bit 4 of flags holds the animation, bit 2 marks it finished.
            switch(current) {
            // Phases 1 and 3 restart progress at 0 for growing or shrinking bars.
            case 1:
            case 3:
                this.progress = 0;
                this.phase = current + 1;
                break;

            // progress rises by rate to limit, then phase 15 holds the bars full. With width 240,
            // limit is 132 and rate is 6, so this takes 23 draws.
            case 2:
                if((this.flags & 4) == 0) {
                    this.progress += this.rate;
                    if(this.progress > this.limit) {
                        this.progress = this.limit;
                        this.phase = 15;
                        this.flags |= 2;
                    }
                }
                break;

            case 4:
                if((this.flags & 4) == 0) {
                    this.progress += this.rate;
                    if(this.progress > this.limit) {
                        this.progress = this.limit;
                        this.phase = 0;
                        this.flags |= 2;
                    }
                }
                break;

            // After reaching the limit, phase 9 keeps drawing the bands at full size.
            case 6:
                if((this.flags & 4) == 0) {
                    this.progress += this.rate;
                    if(this.progress > this.limit) {
                        this.progress = this.limit;
                        this.phase = 9;
                        this.flags |= 2;
                    }
                }
                break;

            // These phases load progress with drawY, the full band size, before shrinking (8, 13)
            // or growing (11) it.
            case 7:
            case 10:
            case 12:
                this.progress = this.drawY;
                this.phase = current + 1;
                break;

            case 8:
            case 13:
                if((this.flags & 4) == 0) {
                    this.progress -= this.rate;
                    if(this.progress < 0) {
                        this.progress = 0;
                        this.phase = 0;
                        this.flags |= 2;
                    }
                }
                break;

            case 11:
                if((this.flags & 4) == 0) {
                    this.progress += this.rate;
                    if(this.progress > this.limit) {
                        this.progress = this.limit;
                        this.phase = 14;
                        this.flags |= 2;
                    }
                }
                break;

            default:
                break;
            }

            // This switch reads the phase after the advance above.
            switch(this.phase) {
            case 2:
            case 15:
                // Bar i starts at cellSize*i, and its width is cellSize/3 minus spacing*i plus
                // progress, capped at cellSize, so later bars appear later. In mode 6 (cellSize
                // 32, spacing 10) bar 3 is progress-20 wide. At the limit 132 for width 240, even
                // bar 7 gets 10-70+132=72, capped to 32, so every bar is full.
                for(int bar = 0; bar < bars; ++bar) {
                    int offset = this.cellSize * bar;
                    int barWidth = this.cellSize / 3 - this.spacing * bar + this.progress;
                    barWidth = barWidth < this.cellSize ? barWidth : this.cellSize;
                    renderer.fillRectIfVisible(this.baseX + offset, this.baseY, barWidth, this.drawY, this.alpha);
                }
                break;

            case 4:
                // Offset plus width cancels both progress and shift, so each bar's right edge
                // stays at cellSize*(i+1) while its left edge moves right. Width is clamped at 0:
                // bar 0 vanishes at progress 32, and bar i at 32 plus spacing*i.
                for(int bar = 0; bar < bars; ++bar) {
                    int shift = this.spacing * bar;
                    int offset = this.cellSize * bar - shift + this.progress;
                    int barWidth = shift + this.cellSize - this.progress;
                    barWidth = barWidth > 0 ? barWidth : 0;
                    renderer.fillRectIfVisible(this.baseX + offset, this.baseY, barWidth, this.drawY, this.alpha);
                }
                break;

            // Two bands progress tall, one from the top and one ending at extent. With flag 1, a
            // line in color is drawn 3 pixels inside each band's inner edge.
            case 6:
            case 8:
            case 9:
                renderer.fillRectIfVisible(this.baseX, this.baseY, this.drawX, this.progress, this.alpha);
                if((this.flags & 1) != 0) {
                    int lineY = this.baseY + this.progress - 3;
                    renderer.drawRectFrame(this.baseX, lineY, this.drawX + this.baseX, lineY, this.color);
                }

                renderer.fillRectIfVisible(this.baseX, this.extent - this.progress, this.drawX, this.progress, this.alpha);
                if((this.flags & 1) != 0) {
                    int lineY = this.extent - this.progress + 3;
                    renderer.drawRectFrame(this.baseX, lineY, this.drawX, lineY, this.color);
                }
                break;

            case 11:
            case 13:
            case 14:
                // Shift binds looser than minus, so the band starts at (extent - progress) / 2 and
                // stays centred on extent/2 as it grows.
                renderer.fillRectIfVisible(this.baseX, this.extent - this.progress >> 1, this.drawX, this.progress, this.alpha);
                break;

            default:
                break;
            }
            return;
        }

        // The resting filled state paints the whole screen with 0; mode 10 paints nothing.
        if(this.mode == 11) {
            renderer.fillRectWithAlpha(0, 0, SpriteRenderer.physicalWidth, SpriteRenderer.physicalHeight, 0);
            return;
        }

        if(this.slots != null && this.mode != 10) {
            for(int row = 0; row < this.rows; ++row) {
                int top = this.offsets[row];

                for(int col = 0; col < this.cols; ++col) {
                    int left = this.offsets[col];
                    int size;
                    // Modes 1 and 3 draw 32 minus the grid value, so their squares shrink as grid
                    // grows; modes 2 and 4 draw the grid value directly.
                    if(this.mode != 2 && this.mode != 4) {
                        if(this.mode != 1 && this.mode != 3) {
                            size = 0;
                        } else {
                            size = 32 - this.grid[row][col];
                        }
                    } else {
                        size = this.grid[row][col];
                    }

                    // inset centres the square in its 32-pixel cell because the shift binds after
                    // the minus. A cell of size 16 gets inset 8 and spans left+8 to left+24.
                    int inset = 32 - size >> 1;
                    renderer.fillRectWithAlpha(left + inset, top + inset, left + inset + size, top + inset + size, 0);
                }
            }

            // The bottom-right cell is the last to start in modes 1 and 2 and grows with the rest
            // in 3 and 4, so its reaching 32 ends the effect. Shrinking modes rest in 10 and
            // growing ones in 11.
            if(this.grid[this.rows - 1][this.cols - 1] >= 32) {
                if(this.mode != 2 && this.mode != 4) {
                    this.mode = 10;
                } else {
                    this.mode = 11;
                }

                this.clearGrid();
            }
        }
    }

    /**
     * Configures the bar wipes of modes 5 and 6: 32-pixel cells, rate 6, spacing 10, no flags and
     * zero extent. limit is (width/32 - 1)*22; for width 240 that is 6*22 = 132.
     */
    final void setupBlocks(final int width, final int height, final int startPhase) {
        this.flags = 0;
        this.limit = (width / 32 - 1) * 22;
        this.cellSize = 32;
        this.setDrawParams(width, height, startPhase, 6, 10, this.limit, 0, 0, 0);
    }
}
