package com.dalrevan.ChiKuneDoLite;

import android.opengl.GLSurfaceView;
import assets.Assets;
import app.engine.AssetFileStore;
import app.engine.BitmapImage;
import app.engine.SoundManager;
import app.engine.SpriteRenderer;
import java.util.Random;

/**
 * The game's {@link GLSurfaceView.Renderer}: holds the game and menu state and draws the menu screens.
 */
public final class GameRenderer implements GLSurfaceView.Renderer {
    public int frameCount;
    public int screenWidth;
    public int screenHeight;

    androidx.core.content.b_2 bitmapCache = new androidx.core.content.b_2(3);

    private GameController engine;
    LeaderboardManager leaderboard;
    int auxState;

    // ---- screen flow ----
    int menuState2 = 0;
    boolean paused = false;
    int fadeTimer2 = 0;

    int difficulty = 1;
    boolean debugOn = false;
    SoundManager soundPlayer = new SoundManager();
    AssetFileStore inputState = new AssetFileStore();
    SpriteRenderer canvas = new SpriteRenderer();
    SpriteCache spriteBank = new SpriteCache();
    ActionRunner actorQueue = new ActionRunner();

    Counter animator = new Counter();
    Random random = new Random();

    byte soundId = 18;
    boolean started = false;

    byte[] clockDigits = new byte[]{0x01, 0x00, 0x00, 0x03, 0x01, 0x02, 0x00, 0x00};
    byte[] buffer = new byte[16];
    int counter = 0;
    boolean dirty = false;
    boolean enabled = true;
    GameState board = new GameState();

    int effectCount = 0;
    Block[] effects = new Block[64];
    int connectedCount = 0;
    final int[] transformMasks = {0, 2097152, 4194304, 8388608, 0, 4194304, 8388608, 2097152};
    boolean toggleFlag = false;
    boolean inGame = true;

    /** Current menu screen id. */
    int menuState = 0;
    int speed = 0;
    // button ids for the four overlay entries
    final int[] buttonIds = {0x07, 0x08, 0x09, 0x0A, 0x0B, 0x0C, 0x0D, 0x0E, 0x0F, 0x10, 0x11, 0x12};
    Position spriteA = new Position();
    float scale = 1.0f;
    int nextPhase = 0;
    boolean rankingOpen = false;
    Position cursorA = new Position();
    int baseDelay = 0x864;
    int historyCount = 0;
    int[][] levelGrid = null;

    /**
     * Returns the index of the last effect whose box overlaps the entity, or -1.
     */
    final int findCollision(Entity sprite) {
        // Entities with flag bit 0x10000 set never collide, so this returns -1 without scanning
        // any effect.
        if ((sprite.flags & 0x10000) != 0) {
            return -1;
        }
        Block[] effectList = this.effects;
        // Scanning from the top index down means that when several effects overlap, the one at the
        // highest index wins. With effectCount 0 the loop body never runs.
        for (int j2 = this.effectCount - 1; j2 >= 0; j2--) {
            Block effect = effectList[j2];
            // Effect edges are offsets from the effect's x/y, so the position is added to each
            // edge before the test. An effect whose left, right and bottom are all zero is
            // skipped.
            if ((effect.left != 0 || effect.bottom != 0 || effect.right != 0 || effect.bottom != 0) && intersects(effect.left + effect.x,  effect.top + effect.y, effect.right + effect.x, effect.bottom + effect.y, sprite))
            {
                return j2;
            }
        }
        return -1;
    }

    final void drawScene() {
        // Screen 100 draws nothing at all.
        if (menuState == 100) {
            return;
        }
        int index;
        // ---- screen 50: title art, or the selected entry's preview, with arrow icons ----
        if (menuState == 50) {
            canvas.drawImageAt(0.5f, 0.5f, 0, 0, SpriteCache.loadImage(2100));
            if (speed == 0) {
                canvas.drawImageAt(0.5f, 0.5f, 10, 7, SpriteCache.loadImage(39));
                canvas.drawImageAt(0.6f, 0.6f, 50, 80, SpriteCache.loadImage(40));
            } else {
                canvas.drawImageAt(0.5f, 0.5f, 10, 7, SpriteCache.loadImage(53));
                // Preview ids start at 0x6F for speed 1, so speed 3 loads 0x71. The draw is
                // skipped when loadImage returns null.
                BitmapImage menuMap = SpriteCache.loadImage((speed - 1) + 0x6F);
                if (menuMap != null) {
                    // The image is centred by half its height within 320 px, then shifted down 20.
                    // A 200 px image gives (320 - 100) / 2 + 20 = 130.
                    canvas.drawImageAt(0.5f, 0.5f, 20, (320 - menuMap.getHeight() / 2) / 2 + 20, menuMap);
                }
                this.spriteA.index = 0x0D;
                // The value repeats every 11 speeds in steps of two: speed 5 gives 8, and speed 12
                // gives 0 again.
                this.spriteA.value = (speed - 1) % 11 * 2;
                actorQueue.interpretAct(this.spriteA, null);
                // Bit 0 is set after interpretAct has run, so it is on when the sprite is drawn.
                this.spriteA.paletteIndex |= 1;
                // enemyStats is indexed by speed itself, not speed - 1.
                drawSprite(spriteA, 0x140, 0xFA, 5, GameConstants.enemyStats[speed][13]);
            }
            // soft-key icons (+ their pressed scales)
            int flash = ((frameCount & 2) >> 1);
            BitmapImage icon_ck = SpriteCache.loadImage(2098);
            if (inputState.isDown(7)) {
                canvas.drawWithPivot(1.2f, 1.2f, SpriteRenderer.physicalWidth - 0x41, 0x34 + (flash << 1), icon_ck);
            } else {
                canvas.drawImage(icon_ck, SpriteRenderer.physicalWidth - 0x41, 0x34 + (flash << 1));
            }
            // Inverting makes the two arrows bob in opposite phase.
            flash = (flash ^ 1);
            BitmapImage icon_cl = SpriteCache.loadImage(2099);
            if (inputState.isDown(8)) {
                canvas.drawWithPivot(1.2f, 1.2f, SpriteRenderer.physicalWidth - 0x41, 0xA8 + (flash << 1), icon_cl);
            } else {
                canvas.drawImage(icon_cl, SpriteRenderer.physicalWidth - 0x41, 0xA8 + (flash << 1));
            }
            float iconscale;
            if (inputState.isDown(10)) {
                iconscale = 1.2f;
                canvas.drawScaledImage(iconscale, iconscale, SpriteRenderer.physicalWidth - 55, SpriteRenderer.physicalHeight - 45,
                     SpriteCache.loadImage(0xE3));
            } else {
                iconscale = 1.0f;
                canvas.drawScaledImage(iconscale, iconscale, SpriteRenderer.physicalWidth - 55, SpriteRenderer.physicalHeight - 45,
                     SpriteCache.loadImage(0xE2));
            }
        } else if ((menuState < 60 || menuState > 62) && (menuState < 80 || menuState >= 90)) {
            // ---- settings screen (75) ----
            if (menuState == 75) {
                // The settings screen is drawn only while menuState2 is nonzero.
                if (menuState2 != 0) {
                    // Any exception stops drawing for this frame and is swallowed, leaving the
                    // screen partly drawn.
                    try {
                        canvas.drawImageAt(0.5f, 0.5f, 0, 0, SpriteCache.loadImage(2100));
                        canvas.drawImageAt(0.5f, 0.5f, 0, 0, SpriteCache.loadImage(0xE4));
                        BitmapImage sound;
                        BitmapImage music;
                        if (this.enabled) {
                            sound = SpriteCache.loadImage(0xEA);
                            music = SpriteCache.loadImage(0xEB);
                        } else {
                            sound = SpriteCache.loadImage(0xE9);
                            music = SpriteCache.loadImage(0xEC);
                        }
                        canvas.drawScaledImage(1.0f, 1.0f, 0xF7, 98, sound);
                        canvas.drawScaledImage(1.0f, 1.0f, 0x14C, 98, music);
                        if (this.inGame) {
                            for (int i2 = 0; i2 < 3; i2++) {
                                BitmapImage imgDiff;
                                // The selected difficulty uses the id one above the unselected
                                // one. Difficulty 1 selected loads 0xB5; unselected 0 loads 0xB2.
                                // Entries sit 0x55 px apart starting at 0xF7.
                                if (i2 == this.difficulty) {
                                    imgDiff = SpriteCache.loadImage(0xB3 + (i2 << 1));
                                } else {
                                    imgDiff = SpriteCache.loadImage(0xB2 + (i2 << 1));
                                }
                                canvas.drawScaledImage(1.0f, 1.0f, 0xF7 + (i2 * 0x55), 0x9d, imgDiff);
                            }
                        } else {
                            // Outside a game, only the current difficulty is shown, in its
                            // selected form.
                            canvas.drawScaledImage(1.0f, 1.0f, 0xF7, 0x9d, SpriteCache.loadImage(0xB3 + (this.difficulty << 1)));
                        }
                        // row depending on the current language
                        BitmapImage icon_cj;
                        BitmapImage icon_ca;
                        if (androidx.core.content.b_2.b == 1) {
                            icon_cj = SpriteCache.loadImage(0xEE);
                            icon_ca = SpriteCache.loadImage(0xEF);
                        } else {
                            icon_cj = SpriteCache.loadImage(0xED);
                            icon_ca = SpriteCache.loadImage(0xF0);
                        }
                        canvas.drawScaledImage(1.0f, 1.0f, 0xF7, 0xD4, icon_cj);
                        canvas.drawScaledImage(1.0f, 1.0f, 0x14C, 0xD4, icon_ca);
                        BitmapImage img;
                        float scale;
                        if (inputState.isDown(11)) {
                            img = SpriteCache.loadImage(230);
                            scale = 1.2f;
                        } else {
                            scale = 1.0f;
                            img = SpriteCache.loadImage(229);
                        }
                        canvas.drawScaledImage(scale, scale, 0x41, 0x118, img);
                        if (inputState.isDown(12)) {
                            img = SpriteCache.loadImage(0xE3);
                            scale = 1.2f;
                        } else {
                            scale = 1.0f;
                            img = SpriteCache.loadImage(0xE2);
                        }
                        canvas.drawScaledImage(scale, scale, 415, 0x118, img);
                    } catch (Exception e2) {
                    }
                }
            } else if (menuState == 90) {
                drawMenu();
            } else if (menuState >= 20) {
                if (inGame) {
                    drawHud();
                    // update notice
                    if (menuState == 1000) {
                        canvas.setAlpha(220);
                        canvas.fillRectWithAlpha(0, 80, this.screenWidth, this.screenHeight - 80, SpriteRenderer.packColor(0, 0, 0));
                        canvas.setAlpha(255);
                        canvas.drawRectFrame(-2, 80, this.screenWidth + 2, this.screenHeight - 80, SpriteRenderer.packColor(255, 255, 255));
                        if (androidx.core.content.b_2.b == 0) {
                            // The hint is centred in the band from y=80 to screenHeight-80, then
                            // raised 48. For screenHeight 480: 160 - 48 + 80 = 192.
                            int updateHintY = ((this.screenHeight - 160) / 2) - 48 + 80;
                            int updateHintX = (this.screenWidth - canvas.measureText("Please go to update the new version")) / 2;
                            canvas.drawPlainText("Please go to update the new version", updateHintX, updateHintY);
                        } else {
                            int updateHintY = ((this.screenHeight - 160) / 2) - 48 + 80;
                            int updateHintX = (this.screenWidth - canvas.measureText("請前往更新遊戲版本")) / 2;
                            canvas.drawPlainText("請前往更新遊戲版本", updateHintX, updateHintY);
                        }
                        // The button centre is half of a 95 px width past the centred left edge.
                        // Its y is screenHeight - 123, e.g. 357 for 480.
                        int updateButtonX = (((this.screenWidth - 95) / 2) + 47);
                        int updateButtonY = (((this.screenHeight - 80) - 70) + 27);
                        BitmapImage img;
                        float scale;
                        // Both branches load image 199; pressing changes only the scale.
                        if (inputState.isDown(29)) {
                            img = SpriteCache.loadImage(199);
                            scale = 1.1f;
                        } else {
                            img = SpriteCache.loadImage(199);
                            scale = 1.0f;
                        }
                        canvas.drawScaledImage(scale * 0.5f, scale * 0.5f, updateButtonX, updateButtonY, img);
                    }
                } else {
                    // dimmed overlay with 4 entries at x=10
                    canvas.setAlpha(200);
                    canvas.fillRectWithAlpha(0, 0, this.screenWidth, this.screenHeight, 0);
                    canvas.setAlpha(255);
                    int[] marqueeIcons = {17, 16, 13, 18};
                    for (int j = 0; j < 4; j++) {
                        BitmapImage it = Assets.loadIcon(marqueeIcons[j], 0x80, this.spriteBank);
                        if (it != null) {
                            // ow/oh are the drawn icon sizes (0.375 wide, 0.5 high). They let the
                            // pressed icon stay centred when scaled.
                            int ow = (int) ((it.getWidth() * 0.75f) * 0.5f);
                            int oh = (int) ((it.getHeight() * 0.75f) * 0.5f);
                            int ey = (j * 0x3c) + 0x2d;
                            // Only the first four buttonIds (7–10) are read here.
                            if (this.inputState.isDown(this.buttonIds[j])) {
                                // This writes the scale field, so the value remains after drawing.
                                this.scale = 1.1f;
                                // The icon shifts by half its growth: a 60 px drawn width at 1.1
                                // becomes 66, so x moves left by 3.
                                int ox = 10 - ((((int) (((float) ow) * this.scale)) - ow) / 2);
                                int oy = ey - ((((int) (((float) oh) * this.scale)) - oh) / 2);
                                canvas.drawImageAt(0.75f * this.scale * 0.5f, this.scale * 0.5f, ox, oy,
                                        SpriteCache.loadImage(0x80 + marqueeIcons[j] + 10));
                            } else {
                                canvas.drawImageAt(0.75f * 0.5f, 0.5f, 10, ey, it);
                            }
                        }
                    }
                }
            } else if (menuState == 10) {
                drawHud();
                // Here speed acts as a step counter. Step 0 goes to 1 when unlocks[9] is 1;
                // otherwise it jumps to 2 and sets animator.value to 10. Step 1 starts music 0 and
                // advances. Step 2 switches to screen 20 and resets speed to 1.
                index = this.speed;
                if (index != 0) {
                    if (index != 1) {
                        if (index == 2) {
                            this.menuState = 20;
                            this.speed = 1;
                        }
                    } else {
                        this.soundId = 0;
                        this.soundPlayer.playMusic(0, true, false);
                        this.speed++;
                    }
                } else if (GameConstants.unlocks[9] == 1) {
                    this.speed = index + 1;
                } else {
                    this.speed = 2;
                    this.animator.value = 10;
                }
            }
        }
    }

    public final void ensureConnected() {
        // no update while the controller reports its interstitial as showing
        if (this.engine != null && GameController.isInterstitialShowing()) {
        } else {
            update2();
        }
    }

    final int nextRandom(int bound) {
        // nextInt throws IllegalArgumentException when bound is zero or negative.
        return this.random.nextInt(bound) & 2147483647;
    }

    /**
     * Handles the input of the leaderboard menu; returns true once it has been left.
     */
    final boolean updateMenu() {
        // Phase 0 moves to 10 without reading input. Phase 10 handles buttons, and phase 100
        // reports that the menu has been left.
        switch (this.nextPhase) {
            case 0:
                this.nextPhase = 10;
                break;
            case 10:
                // All input is ignored while rankingOpen is set and connectedCount is at least 2.
                if (this.rankingOpen && connectedCount >= 2) {
                    break;
                }
                if (inputState.hasReleaseFlag(7)) {
                    this.soundPlayer.playSound(26);

                    // Releasing button 7 does not return at once. Other releases in the same call
                    // are still handled, and true comes on the next call.
                    this.nextPhase = 100;
                }
                
                // sign out when connected, else sign in
                if (inputState.hasReleaseFlag(16)) {
                    soundPlayer.playSound(26);
                    if (leaderboard.isConnected()) {
                        // Returning right after starting a dialog thread stops the remaining
                        // buttons from being handled in this call.
                        new LogoutDialogThread(this).start();
                        return false;
                    } else {
                        leaderboard.signIn();
                    }
                }
                if (inputState.hasReleaseFlag(8)) {
                    soundPlayer.playSound(26);
                    if (!leaderboard.isConnected()) {
                        new LoginDialogThread(this).start();
                        return false;
                    } else {
                        leaderboard.showLeaderboard(R.string.leaderboard_tournament_score);
                    }
                }
                if (inputState.hasReleaseFlag(9)) {
                    soundPlayer.playSound(26);
                    if (!leaderboard.isConnected()) {
                        new LoginDialogThread(this).start();
                    } else {
                        leaderboard.showLeaderboard(R.string.leaderboard_survival_score);
                    }
                }
                break;
            case 100:
                return true;
        }
        return false;
    }

    final void drawMenu() {
        BitmapImage img = SpriteCache.loadImage(0x805);
        canvas.drawImage(img, 0x0, 0x0);
        canvas.drawImageAt(0.5f, 0.5f, 10, 7, SpriteCache.loadImage(0x3C));
        canvas.drawScaledImage(0.5f, 0.5f, 350, 110, SpriteCache.loadImage(0x3D));
        // All four board values are drawn as 3-digit numbers.
        drawNumber(330, 102, this.board.playerX, 3, 0);
        drawNumber(330, 130, this.board.playerY, 3, 0);
        canvas.drawScaledImage(0.5f, 0.5f, 350, 200, SpriteCache.loadImage(0x3E));
        drawNumber(330, 192, this.board.score, 3, 0);
        drawNumber(330, 220, this.board.lives, 3, 0);
        
        float scale;
        BitmapImage img_start = SpriteCache.loadImage(0x46);
        if (inputState.isDown(8)) {
        img_start = SpriteCache.loadImage(0x47);
        scale = 1.1f;
        } else {
        scale = 1.0f;
        }
        canvas.drawScaledImage(scale * 0.5f, scale * 0.5f, 0x78, 0x7d, img_start);
        float scale_1;
        BitmapImage img_start_1 = SpriteCache.loadImage(0x48);
        if (inputState.isDown(9)) {
        img_start_1 = SpriteCache.loadImage(0x49);
        scale_1 = 1.1f;
        } else {
        scale_1 = 1.0f;
        }
        canvas.drawScaledImage(scale_1 * 0.5f, scale_1 * 0.5f, 0x78, 0xd7, img_start_1);
        // leaderboard sign-in state icon
        BitmapImage img_start_2 = SpriteCache.loadImage(0xCC);
        // Image 0xCC is shown when connected, 0xCB otherwise.
        if(!leaderboard.isConnected())
        img_start_2 = SpriteCache.loadImage(0xCB);
        // scale_1 is reused here, so it no longer holds the previous button's scale.
        if(inputState.isDown(16))
        scale_1=1.1f;
        else
        scale_1 = 1.0f;
        canvas.drawScaledImage(scale_1 * 0.35f, scale_1 * 0.35f, 420, 36, img_start_2);
        float scale_2;
        BitmapImage img_start_3 = SpriteCache.loadImage(0xE2);
        if (inputState.isDown(7)) {
        img_start_3 = SpriteCache.loadImage(0xE3);
        scale_2 = 1.1f;
        } else {
        scale_2 = 1.0f;
        }
        // Only this last image is null-checked before drawing.
        if (img_start_3 != null)
        canvas.drawScaledImage(scale_2, scale_2, SpriteRenderer.physicalWidth - 85, SpriteRenderer.physicalHeight - 35, img_start_3);
    }

}
