package com.dalrevan.ChiKuneDoLite;

import android.opengl.GLSurfaceView;
import app.engine.BitmapImage;
import app.engine.FpsCounter;
import engine.InputState;
import app.engine.SpriteRenderer;
import engine.TouchZone;
import javax.microedition.khronos.opengles.GL10;
import media.BgmManager;

/**
 * Draws each frame by phase, then the pause dialog, the play clock, the touch pad overlay and the
 * banner scroll.
 */
public final class GameRenderer implements GLSurfaceView.Renderer {
    public int frameCount;
    public int screenWidth;
    public int screenHeight;
    private AdEngine engine;
    int auxState;
    int auxCounter;
    int scaledOffset;
    androidx.core.content.b_2 bitmapCache = new androidx.core.content.b_2(3);
    public int phase2 = 1;
    int fadeTimer2 = 0;
    int cursorIndex = 0;
    int difficulty = 1;
    public boolean gameOver = false;
    public boolean busy = false;
    InputState inputState = new InputState();
    SpriteRenderer canvas = new SpriteRenderer();
    FpsCounter clock = new FpsCounter();
    AssetCache spriteBank = new AssetCache();
    GameData gameData = new GameData();
    Fader fader = new Fader();
    Animator animator = new Animator();
    private int phase = 0;
    byte[] settings = {1, 0, 0, 3, 1, 2, 0, 0};
    boolean dirty = false;
    boolean enabled = true;
    boolean active = false;
    Board board = new Board();
    int[] cellPos = new int[2];
    int menuRow = 0;
    int menuColumn = 0;
    // Touch-zone types of the eight pad directions
    final int[] padDirections = {8, 2, 4, 6, 1, 5, 7, 3};
    // Drawing flags passed with each direction's arrow image
    final int[] padArrowFlags = {0, 2097152, 4194304, 8388608, 0, 4194304, 8388608, 2097152};
    /**
     * These four arrays are indexed in step with padDirections and must keep its eight entries.
     * padDx and padDy are unit steps that are scaled by 38 px.
     */
    final int[] padArrowImages = {9, 9, 9, 9, 10, 10, 10, 10};
    final int[] padDx = {-1, 1, 1, -1, 0, 0, -1, 1};
    final int[] padDy = {-1, -1, 1, 1, -1, 1, 0, 0};
    // True while the on-screen touch pad is shown
    boolean actionDone = false;
    int[] extraData = null;
    int elapsedTicks = 0;
    int bonusTimer = 0;
    int countdown2 = 0;
    int recordTimer = 0;
    int countdown4 = 0;
    int titleFrame = 0;
    final int[] titleFrames = {84, 85, 86, 85};
    int fadeTimer = 0;
    float scale = 1.0F;
    Position cursorA = new Position();
    Position cursorB = new Position();
    int selectedItem = 0;
    int itemCount = 9;
    int baseImageId = 2148;
    boolean animating = false;
    int animState = 0;
    int comboCount = 0;
    int flashCount = 0;
    // 0 = not set yet, 1 = pending, 2 = configured
    int glState = 0;
    boolean drawEnabled = true;
    public long connectStartMillis = 0L;
    int networkState = 0;
    int adPhase = 0;
    int fadeLevel = 48;
    boolean adDone = false;
    boolean adReady = false;
    int counterK = 0;

    final void setScaledOffset(int value) {
        // The float product is truncated toward zero: 3 gives 6, -1.6 would give -3, and results
        // beyond the int range saturate.
        scaledOffset = (int) (value * 2.0F);
    }

    public final void onDrawFrame2(GL10 gl) {
        // These early returns skip the whole frame, so the play clock and frameCount do not
        // advance either.
        if (gameOver) {
            return;
        }
        if (!drawEnabled) {
            return;
        }
        SpriteRenderer renderer = canvas;
        renderer.gl = gl;
        // The static ready flag is held for the frame and cleared in the finishing block below.
        SpriteRenderer.ready = true;
        renderer.flags = 0;
        gl.glLoadIdentity();
        gl.glClear(16384); // GL_COLOR_BUFFER_BIT

        // Enable vertex and texture coordinate arrays
        gl.glEnableClientState(32884); // GL_VERTEX_ARRAY
        gl.glEnableClientState(32888); // GL_TEXTURE_COORD_ARRAY

        // Enable blending
        gl.glEnable(3042); // GL_BLEND

        if (glState == 2) {
            canvas.getClass();
        }

        if (dirty) {
            int currentPhase = phase;
            if (currentPhase == 400) {
                canvas.fillRectWithAlpha(0, 0, SpriteRenderer.physicalWidth, SpriteRenderer.physicalHeight, 0);
                if (!busy) {
                    // The title animates on four consecutive frames out of every eight, while bit
                    // 2 of frameCount is clear.
                    if ((frameCount & 4) == 0) {
                        titleFrame++;
                    }
                    // Wrapping at 4 keeps titleFrame inside titleFrames.
                    if (titleFrame > 3) {
                        titleFrame = 0;
                    }
                }
                // Tile the background strip across the screen width
                BitmapImage tile = AssetCache.loadImage(2131);
                if (tile != null) {
                    int tileWidth = tile.getWidth();
                    // The fallback width avoids a division by zero below.
                    if (tileWidth <= 0) {
                        tileWidth = 64;
                    }
                    // One extra tile covers the remainder: width 480 with 64 px tiles draws 7 + 1
                    // = 8 tiles, 512 px wide.
                    int count = SpriteRenderer.physicalWidth / tileWidth + 1;
                    for (int n = 0; n < count; n++) {
                        canvas.drawImage(tile, n * tileWidth, 0);
                    }
                }
                BitmapImage title = BgmManager.loadImage(titleFrames[titleFrame], 2048, spriteBank);
                if (title != null) {
                    canvas.drawImage(title, (SpriteRenderer.physicalWidth - title.getWidth()) / 2, 26);
                }
                if (busy) {
                    fader.highlighted = true;
                } else {
                    fader.highlighted = false;
                }
                fader.drawText();
                animator.flush();
            } else if (currentPhase == 500) {
                int top = (SpriteRenderer.physicalHeight - 84) / 2;
                fader.drawBox((SpriteRenderer.physicalWidth - 168) / 2, top, 14, 7, 0);
                canvas.drawString("\u6b63\u5728\u9023\u7dda...",
                        (SpriteRenderer.physicalWidth - canvas.stringWidth("\u6b63\u5728\u9023\u7dda...")) / 2, top + 12,
                        SpriteRenderer.packColor(250, 250, 250), SpriteRenderer.packColor(0, 0, 0));
            } else if (currentPhase == 1000) {
                if (countdown2 >= 200) {
                    drawMenu();
                    animator.flush();
                } else {
                    BitmapImage menuImage = AssetCache.loadImage(134);
                    if (menuImage != null) {
                        // The shift applies to the whole difference and centres an image drawn at
                        // half scale: width 480 and image 200 give (480 - 100) >> 1 = 190.
                        int cx = SpriteRenderer.physicalWidth - menuImage.getWidth() / 2 >> 1;
                        int cy = SpriteRenderer.physicalHeight - menuImage.getHeight() / 2 >> 1;
                        canvas.drawImageAt(0.5F, 0.5F, cx, cy, menuImage);
                        animator.flush();
                    }
                }
            } else if (currentPhase == 2000) {
                canvas.fillRectWithAlpha(0, 0, SpriteRenderer.physicalWidth, SpriteRenderer.physicalHeight, 0);
                BitmapImage score = AssetCache.loadImage(2122);
                // This is the width on each side of a central 300 px column: 480 gives 90.
                int sideWidth = (SpriteRenderer.physicalWidth - 300) / 2;
                int cx;
                if (score != null) {
                    cx = (sideWidth - score.getWidth()) / 2 + 40;
                } else {
                    cx = 0;
                }
                canvas.drawWithPivot(0.8F, 0.8F, cx, SpriteRenderer.physicalHeight - 30 - 49, score);
                BitmapImage header = AssetCache.loadImage(135);
                canvas.drawImageAt(0.25F, 0.25F, cx, 12, header);
                int value = countdown4;
                if (value < 10) {
                    int numX = sideWidth / 2 - 10;
                    int tens = value / 10;
                    BitmapImage ones = BgmManager.loadImage(value % 10, 2068, spriteBank);
                    canvas.drawImageAt(0.25F, 0.25F, numX + 20, 71, ones);
                    if (tens > 0) {
                        BitmapImage tensImage = BgmManager.loadImage(tens, 2068, spriteBank);
                        canvas.drawImageAt(0.25F, 0.25F, numX, 71, tensImage);
                    }
                }
                drawSprite(cursorA, 40 + sideWidth / 2, SpriteRenderer.physicalHeight - 20 - 35, 5,
                        GameData.enemyStats[cellPos[0]][13]);
                // The full-screen flash lasts only the one frame where recordTimer is 24.
                if (recordTimer == 24) {
                    canvas.fillRectWithAlpha(0, 0, SpriteRenderer.physicalWidth, SpriteRenderer.physicalHeight,
                            SpriteRenderer.packColor(250, 250, 250));
                }
                animator.flush();
            } else if (currentPhase == 9999) {
                drawScreen();
            } else if (currentPhase == 30) {
                drawHud2();
            } else if (currentPhase == 40) {
                drawIntro();
            } else if (currentPhase >= 18) {
                renderFrame();
                fader.drawText();
            }

            // Phase is read again because this second chain draws over the first. Phases 18 and
            // 200 have already gone through renderFrame via the ">= 18" branch; phase 5 is drawn
            // only here.
            int phaseNow = phase;
            if (phaseNow == 18) {
                int ticks = elapsedTicks;
                // Ticks 0–4 fill the screen; 5–15 and 80 or more only flush. The images below are
                // drawn only on the single frame where ticks is exactly 16 or 21.
                if (ticks < 5) {
                    canvas.fillRectWithAlpha(0, 0, SpriteRenderer.physicalWidth, SpriteRenderer.physicalHeight, 0);
                } else if (ticks >= 16 && ticks < 80) {
                    if (ticks == 16) {
                        BitmapImage bg = AssetCache.loadImage(14);
                        if (androidx.core.content.b_2.b == 0) {
                            // Horizontal layout
                            int cx;
                            int cy;
                            if (bg != null) {
                                cx = (screenWidth - bg.getWidth() / 2) / 2;
                                cy = (SpriteRenderer.physicalHeight - bg.getHeight() / 2) / 2;
                            } else {
                                cx = 0;
                                cy = 0;
                            }
                            // A two-digit count shifts the image 40 px left and puts the number
                            // 198 px right, instead of 30 and 148 for one digit.
                            if (bonusTimer + 1 >= 10) {
                                cx -= 40;
                                cy -= 3;
                                canvas.drawImageAt(0.5F, 0.5F, cx, cy, bg);
                                drawNumber(bonusTimer + 1, cx + 198, cy);
                            } else {
                                cx -= 30;
                                cy -= 3;
                                canvas.drawImageAt(0.5F, 0.5F, cx, cy, bg);
                                drawNumber(bonusTimer + 1, cx + 148, cy);
                            }
                        } else {
                            int cy;
                            if (bg != null) {
                                int bgX = (screenWidth - bg.getWidth() / 2) / 2;
                                cy = (SpriteRenderer.physicalHeight - bg.getHeight() / 2) / 2;
                                canvas.drawImageAt(0.5F, 0.5F, bgX, cy - 3, bg);
                            } else {
                                cy = 0;
                            }
                            int cx = screenWidth / 2 - 40;
                            int number = bonusTimer + 1;
                            // With screen width 480, one digit starts at 240-40-30-22 = 148 and
                            // two digits at 240-40-6-22 = 172.
                            if (number < 10) {
                                cx -= 30;
                            } else {
                                cx -= 6;
                            }
                            cx -= 22;
                            cy -= 3;
                            drawNumber(number, cx, cy);
                            animator.flush();
                        }
                    } else {
                        if (ticks == 21) {
                            BitmapImage bmp = AssetCache.loadImage(8);
                            if (bmp != null) {
                                canvas.drawImageAt(0.5F, 0.5F, (SpriteRenderer.physicalWidth - bmp.getWidth() / 2) / 2,
                                        (SpriteRenderer.physicalHeight - bmp.getHeight() / 2) / 2, bmp);
                            }
                        }
                        animator.flush();
                    }
                } else {
                    animator.flush();
                }
            } else if (phaseNow == 5) {
                if (flashCount <= 0) {
                    canvas.fillRectWithAlpha(0, 0, SpriteRenderer.designWidth, SpriteRenderer.designHeight, 16777215);
                } else {
                    SpriteRenderer screen = canvas;
                    screen.fillRectWithAlpha(0, 0, SpriteRenderer.designWidth, SpriteRenderer.designHeight, 16777215);
                    // Fade state machine: fade in, hold, fade out, hold, done
                    switch (DeviceInfo.state) {
                        // Alpha falls by 30 per frame from 255 and reaches 15 after eight frames,
                        // which ends the fade at 10. It then rises from 10 and clamps at 255 on
                        // the ninth step. State 100 has no case, so the machine stops there.
                        case 0:
                            DeviceInfo.state = 10;
                            DeviceInfo.alpha = 255;
                            break;
                        case 10:
                            DeviceInfo.alpha -= 30;
                            if (DeviceInfo.alpha <= 20) {
                                DeviceInfo.alpha = 10;
                                DeviceInfo.state = 20;
                                DeviceInfo.holdTimer = 30;
                            }
                            break;
                        case 20:
                            --DeviceInfo.holdTimer;
                            if (DeviceInfo.holdTimer <= 0) {
                                DeviceInfo.state = 30;
                            }
                            break;
                        case 30:
                            DeviceInfo.alpha += 30;
                            if (DeviceInfo.alpha >= 255) {
                                DeviceInfo.alpha = 255;
                                DeviceInfo.holdTimer = 30;
                                // Bit 1 is set once the cover is fully opaque again.
                                DeviceInfo.flags |= 1;
                                DeviceInfo.state = 35;
                            }
                            break;
                        case 35:
                            --DeviceInfo.holdTimer;
                            if (DeviceInfo.holdTimer <= 0) {
                                DeviceInfo.state = 100;
                            }
                            break;
                    }
                    screen.setZoom(0.25F, 0.25F);
                    BitmapImage logo = AssetCache.loadImage(DeviceInfo.imageId);
                    if (logo != null) {
                        screen.drawImage(logo, SpriteRenderer.designWidth / 2 - logo.getWidth() / 2,
                                SpriteRenderer.designHeight / 2 - logo.getHeight() / 2);
                        screen.flags = 0;
                        screen.setAlpha(DeviceInfo.alpha);
                        // Alpha is placed in the top byte with colour 0, so a high alpha hides the
                        // logo. It starts at 255, fully covered.
                        screen.fillRectIfVisible(0, 0, SpriteRenderer.designWidth, SpriteRenderer.designHeight,
                                DeviceInfo.alpha << 24);
                        screen.setAlpha(255);
                    }
                    // Walk the code sequence; a zero entry advances it, others reset it after a timeout
                    int flags = DeviceInfo.flags;
                    if ((flags & 2) == 0) {
                        int[] sequence = DeviceInfo.codeSequence;
                        int index = DeviceInfo.codeIndex;
                        // The index advances one entry per frame while entries are zero. A nonzero
                        // entry counts codeTimer down from 30 and then returns the index to 0.
                        if (sequence[index] == 0) {
                            int next = DeviceInfo.codeIndex = index + 1;
                            DeviceInfo.codeTimer = 30;
                            // Reaching the end sets bit 2 and rewinds the index, so the walk runs
                            // once.
                            if (next == sequence.length) {
                                DeviceInfo.flags = flags | 2;
                                DeviceInfo.codeIndex = 0;
                            }
                        } else {
                            if (DeviceInfo.codeTimer > 0) {
                                DeviceInfo.codeTimer--;
                            }
                            if (DeviceInfo.codeTimer == 0) {
                                DeviceInfo.codeIndex = 0;
                            }
                        }
                    }
                    int flagsAfter = DeviceInfo.flags;
                    // Bit 4 is set on the first frame after bit 2, and then stays set.
                    if ((flagsAfter & 2) != 0 && (flagsAfter & 4) == 0) {
                        DeviceInfo.flags = flagsAfter | 4;
                    }
                }
            } else if (phaseNow == 200) {
                drawOverlay();
            }

            if (active) {
                drawScene();
            }

            // Phase 5 draws straight to the renderer and skips this flush.
            if (phase != 5) {
                animator.flush();
            }
        }

        if (fadeTimer >= 10) {
            canvas.setAlpha(230);
            canvas.fillRectWithAlpha(0, 0, screenWidth, screenHeight, 0);
            canvas.setAlpha(255);
            int[] buttonIds = {72, 71};
            BitmapImage dialog = AssetCache.loadImage(136);
            // The dialog is centred within a 200 px span starting at x 10; without the image, x is
            // 0.
            int dialogX = dialog != null ? (200 - (int) (dialog.getWidth() * 0.25F)) / 2 + 10 : 0;
            canvas.drawImageAt(0.25F, 0.25F, dialogX, 60, dialog);
            for (int i = 0; i < 2; i++) {
                BitmapImage button = BgmManager.loadImage(buttonIds[i], 128, spriteBank);
                if (button != null) {
                    int bmpW = (int) (button.getWidth() * 0.5F);
                    int bmpH = (int) (button.getHeight() * 0.5F);
                    int sx = i * 105 + 10;
                    // The two buttons map to keys 29 and 30, in the order of buttonIds.
                    if (inputState.isDown(i + 29)) {
                        // Pressed buttons are drawn enlarged around the same centre
                        scale = 1.1F;
                        BitmapImage pressed = BgmManager.loadImage(buttonIds[i], 128, spriteBank);
                        float currentScale = scale;
                        // The extra size is split on both sides: a 80 px button scaled 1.1 becomes
                        // 88 px, so it moves 4 px left.
                        int px = sx - ((int) (bmpW * currentScale) - bmpW) / 2;
                        int py = 195 - ((int) (bmpH * currentScale) - bmpH) / 2;
                        float zoom = currentScale * 0.5F;
                        canvas.drawImageAt(zoom, zoom, px, py, pressed);
                    } else {
                        canvas.drawImageAt(0.5F, 0.5F, sx, 195, button);
                    }
                }
            }
        }

        // Advance the play-time clock: frames, seconds, minutes, hours
        byte[] timeArr = board.header;
        // A second passes every 31 frames, because index 3 resets only after it exceeds 30; hours
        // stop at 99 instead of wrapping.
        if (++timeArr[3] > 30) {
            timeArr[3] = 0;
            timeArr[0]++;
        }
        if (timeArr[0] > 59) {
            timeArr[0] = 0;
            timeArr[1]++;
        }
        if (timeArr[1] > 59) {
            timeArr[1] = 0;
            timeArr[2]++;
        }
        if (timeArr[2] > 99) {
            timeArr[2] = 99;
        }

        // The switch from 1 to 2 happens after drawing, so the glState == 2 branch above first
        // runs on the following frame.
        if (glState == 1) {
            canvas.getClass();
            glState = 2;
        }
        canvas.getClass();

        // Draw touch input overlays (d-pad + action buttons)
        if (actionDone) {
            SpriteRenderer overlay = canvas;
            // This centre and the button positions below must match the zones registered in
            // showTouchPad, or touches land away from the drawn pad and buttons.
            int centerY = SpriteRenderer.designHeight - 100 + 27;
            // The overlay is drawn in design coordinates with no horizontal offset; both statics
            // are restored at the end of this block, so any new exit inside it must restore them
            // too.
            int savedOffsetX = SpriteRenderer.offsetX;
            int savedWidth = SpriteRenderer.physicalWidth;
            SpriteRenderer.offsetX = 0;
            SpriteRenderer.physicalWidth = SpriteRenderer.designWidth;
            overlay.setZoom(0.9F, 0.9F);
            BitmapImage padBase = AssetCache.loadImage(2059);
            if (padBase != null) {
                canvas.drawImage(padBase, 74 - padBase.getWidth() / 2, centerY - padBase.getHeight() / 2);
            }
            int[] directions = inputState.directions;
            int dirIndex;
            int knobDx;
            int knobDy;
            search: {
                // The hit zone is matched only while some direction is held; dirIndex then picks
                // the arrow image, its flags and the offset.
                if (directions[0] > 0 || directions[1] > 0 || directions[2] > 0 || directions[3] > 0) {
                    for (dirIndex = 0; dirIndex < padDirections.length; dirIndex++) {
                        int hitIndex = inputState.hitIndex;
                        TouchZone[] sprites = inputState.sprites;
                        if (hitIndex >= 0 && hitIndex < sprites.length
                                && sprites[hitIndex].type == padDirections[dirIndex]) {
                            BitmapImage arrow = BgmManager.loadImage(padArrowImages[dirIndex], 2048, spriteBank);
                            if (arrow != null) {
                                canvas.drawFrame(arrow, 0, arrow.getWidth(), arrow.getHeight(),
                                        74 - arrow.getWidth() / 2, centerY - arrow.getHeight() / 2,
                                        padArrowFlags[dirIndex]);
                            }
                            knobDx = padDx[dirIndex] * 38;
                            knobDy = padDy[dirIndex] * 38;
                            break search;
                        }
                    }
                }
                dirIndex = -1;
                knobDx = 0;
                knobDy = 0;
            }
            if (dirIndex == -1) {
                BitmapImage knob = AssetCache.loadImage(2088);
                if (knob != null) {
                    canvas.drawImage(knob, 74 + knobDx - knob.getWidth() / 2, centerY + knobDy - knob.getHeight() / 2);
                }
            } else {
                BitmapImage knob = AssetCache.loadImage(2089);
                if (knob != null) {
                    // Follow the touch point, clamped to 45 pixels from the pad centre
                    float dx = inputState.touchX - 74;
                    float dy = inputState.touchY - centerY;
                    double lengthSquared = dy * dy + dx * dx;
                    float dist = (float) Math.sqrt(lengthSquared);
                    float inverse = 1.0F / (float) Math.sqrt(lengthSquared);
                    float normX = dx * inverse;
                    float normY = dy * inverse;
                    // Distance is capped at 45 px along the touch direction: a touch 90 px right
                    // of the centre puts the knob at 74 + 45.
                    if (dist >= 45.0F) {
                        dist = 45.0F;
                    }
                    canvas.drawImage(knob, 74 + (int) (normX * dist) - knob.getWidth() / 2,
                            centerY + (int) (normY * dist) - knob.getHeight() / 2);
                }
            }

            int designWidth = SpriteRenderer.designWidth;
            int rightColumn = designWidth - 88;
            int jumpX = rightColumn + 28;
            int designHeight = SpriteRenderer.designHeight;
            int jumpY = designHeight - 143 + 27;
            int specialX = designWidth - 150;
            int specialY = designHeight - 68 + 27;
            int menuX = rightColumn + 32;
            // Pressed buttons are drawn at zoom 1.0, larger than the overlay's 0.9, and 0.9 is
            // restored so later buttons keep it.
            if (inputState.isDown(12)) {
                BitmapImage bitmap = AssetCache.loadImage(2091);
                canvas.setZoom(1.0F, 1.0F);
                if (bitmap != null) {
                    canvas.drawImage(bitmap, jumpX - bitmap.getWidth() / 2, jumpY - bitmap.getHeight() / 2);
                }
                canvas.setZoom(0.9F, 0.9F);
            } else {
                BitmapImage bitmap = AssetCache.loadImage(2090);
                if (bitmap != null) {
                    canvas.drawImage(bitmap, jumpX - bitmap.getWidth() / 2, jumpY - bitmap.getHeight() / 2);
                }
            }
            BoardNode node = board.headNode;
            // The special button is drawn only while the head node is at least as wide as it is
            // tall.
            if (node.hitWidth >= node.hitHeight) {
                if (inputState.isDown(7)) {
                    BitmapImage bitmap = AssetCache.loadImage(2095);
                    canvas.setZoom(1.0F, 1.0F);
                    if (bitmap != null) {
                        canvas.drawImage(bitmap, specialX - bitmap.getWidth() / 2, specialY - bitmap.getHeight() / 2);
                    }
                    canvas.setZoom(0.9F, 0.9F);
                } else {
                    // Blink between two images every four frames
                    int imageId = frameCount % 8 / 4 % 2 + 2094;
                    // Frame 5 gives 5 % 8 = 5, 5 / 4 = 1, so image 2095; frames 0–3 of each eight
                    // use 2094.
                    BitmapImage bitmap = AssetCache.loadImage(imageId);
                    if (bitmap != null) {
                        canvas.drawImage(bitmap, specialX - bitmap.getWidth() / 2, specialY - bitmap.getHeight() / 2);
                    }
                }
            }
            if (inputState.isDown(17)) {
                BitmapImage bitmap = AssetCache.loadImage(2093);
                canvas.setZoom(1.0F, 1.0F);
                if (bitmap != null) {
                    canvas.drawImage(bitmap, menuX - bitmap.getWidth() / 2, 80 - bitmap.getHeight() / 2);
                }
                canvas.setZoom(0.9F, 0.9F);
            } else {
                BitmapImage bitmap = AssetCache.loadImage(2092);
                if (bitmap != null) {
                    canvas.drawImage(bitmap, menuX - bitmap.getWidth() / 2, 80 - bitmap.getHeight() / 2);
                }
            }

            // Restore previous render state
            canvas.flags = 0;
            SpriteRenderer.offsetX = savedOffsetX;
            SpriteRenderer.physicalWidth = savedWidth;
        }

        SpriteRenderer finisher = canvas;
        GL10 currentGl = finisher.gl;
        if (currentGl != null) {
            currentGl.glDisableClientState(32884);
            finisher.gl.glDisableClientState(32888);
            finisher.gl.glDisable(3042);
            SpriteRenderer.ready = false;
        }
        // Counted after drawing; this drives the title animation and the blinking button.
        frameCount++;

        if (networkState != 0) {
            fadeLevel = engine.bannerHeight;
            // Triggers when the seconds since connectStartMillis, taken within each minute, exceed
            // 10: 12 s after the start passes, 65 s gives 5 and does not.
            if ((System.currentTimeMillis() - connectStartMillis) / 1000L % 60L > 10L) {
                AdEngine ads = engine;
                boolean initialized = ads.initialized;
                if (!(initialized && ads.rectangleVisible)) {
                    if (ads.bannerState < 3 && !adDone) {
                        if (adPhase == 1) {
                            if (initialized && ads.bannerEnabled) {
                                new BannerShowThread(ads).start();
                            }
                            canvas.setScroll(fadeLevel);
                        }
                    } else {
                        ads.hideBannerAsync();
                        canvas.setScroll(0);
                    }
                    // Restarting the timer makes the next banner attempt wait again.
                    connectStartMillis = System.currentTimeMillis();
                }
            }
            AdEngine banner = engine;
            if (banner.initialized && banner.bannerEnabled && banner.bannerState != 0 && banner.bannerVisible) {
                // A low frame rate accumulates until the banner is turned off
                int fps = clock.getFps();
                if (fps < 15) {
                    // Lower frame rates weigh more: 14 fps adds 1 per frame, so nine slow frames
                    // pass 8; 6 fps adds 4; 0 fps adds 6.
                    counterK += (15 - fps) / 3 + 1;
                }
                if (counterK > 8) {
                    adReady = true;
                    counterK = 0;
                }
                // adDone is latched here and is not cleared anywhere in this class, so the banner
                // stays hidden once set.
                if (adReady) {
                    adDone = true;
                }
                AdEngine current = engine;
                if (current.bannerState < 3 && !adDone) {
                    canvas.setScroll(fadeLevel);
                } else {
                    current.hideBannerAsync();
                    canvas.setScroll(0);
                }
            } else {
                canvas.setScroll(0);
            }
        }
    }

    // Registers the touch zones of the on-screen pad and its buttons
    final void showTouchPad() {
        actionDone = true;
        TouchZone zone = new TouchZone();
        inputState.clearZones();
        InputState input = inputState;
        input.touchCount = 0;
        input.resetKeys();
        zone.reset();
        // The same zone object is refilled before each addZone call.
        zone.flags = -2129657856;
        zone.id = 0;
        zone.centerX = 74;
        zone.centerY = SpriteRenderer.designHeight - 100 + 27;
        zone.width = 140;
        zone.height = 140;
        inputState.addZone(zone);
        zone.flags = -2146435072;
        zone.id = 12;
        zone.centerX = SpriteRenderer.designWidth - 88 + 28;
        zone.centerY = SpriteRenderer.designHeight - 143 + 27;
        zone.width = 40;
        zone.height = 40;
        inputState.addZone(zone);
        zone.flags = -2146435072;
        zone.id = 7;
        zone.centerX = SpriteRenderer.designWidth - 150;
        zone.centerY = SpriteRenderer.designHeight - 68 + 27;
        zone.width = 40;
        zone.height = 40;
        inputState.addZone(zone);
        zone.flags = -2146435072;
        zone.id = 17;
        zone.centerX = SpriteRenderer.designWidth - 88 + 32;
        zone.centerY = 80;
        zone.width = 50;
        zone.height = 50;
        inputState.addZone(zone);
        zone.flags = -2146435072;
        zone.id = 16;
        int width = SpriteRenderer.designWidth;
        zone.centerX = width / 2;
        int height = SpriteRenderer.designHeight;
        zone.centerY = height / 2;
        zone.width = width;
        zone.height = height;
        inputState.addZone(zone);
        zone.flags = -2146435072;
        zone.id = 52;
        int fullWidth = SpriteRenderer.designWidth;
        zone.centerX = fullWidth / 2;
        int fullHeight = SpriteRenderer.designHeight;
        zone.centerY = fullHeight / 2;
        zone.width = fullWidth;
        zone.height = fullHeight;
        inputState.addZone(zone);
    }
}
