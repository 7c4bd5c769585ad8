package com.dalrevan.ChiKuneDoLite;

import android.opengl.GLSurfaceView;
import app.engine.AssetFileStore;
import app.engine.BitmapImage;
import app.engine.FpsCounter;
import app.engine.Rect;
import app.engine.SoundManager;
import app.engine.SpriteRenderer;
import util.Assets;

public final class GameRenderer implements GLSurfaceView.Renderer {

    public int screenWidth;
    public int screenHeight;
    private AdManager engine;
    int frameTick;
    int offsetValue;
    androidx.core.content.b_2 bitmapCache = new androidx.core.content.b_2(3);

    int menuState2 = 0;
    int fadeTimer2 = 0;
    int cursorIndex = 0;
    int difficulty = 1;

    boolean debugOn = false;
    public boolean paused2 = false;
    public boolean gameOver = false;
    public boolean busy = false;

    SoundManager soundPlayer = new SoundManager();
    AssetFileStore inputState = new AssetFileStore();
    SpriteRenderer canvas = new SpriteRenderer();
    FpsCounter clock = new FpsCounter();
    SpriteCache spriteBank = new SpriteCache();
    ActionRunner actorQueue = new ActionRunner();
    StageRenderer fader = new StageRenderer();
    Counter animator = new Counter();
    byte soundId = 18;
    private int phase = 0;
    byte[] buffer = new byte[16];
    boolean dirty = false;
    boolean active = false;
    StageState board = new StageState();
    int animStep = 0;
    int animTimer = 0;

    final int[] attackOrder = { 8, 2, 4, 6, 1, 5, 7, 3 };
    final int[] bitMasks = { 0, 0x200000, 0x400000, 0x800000,
                             0, 0x400000, 0x800000, 0x200000 };

    boolean actionDone = false;
    int bonusTimer = 0;
    int winnerFlag = 0;
    int parryFlag = 0;
    int gameTimer = 0;
    int waitTimer = 0;
    boolean inGame = true;

    int menuState = 0;
    int speed = 0;
    int cursor = 0;
    int fadeTimer = 0;
    float scale = 1.0f;
    int[] spawnX = new int[3];
    int[] spawnY = new int[3];

    int selectedIndex = 0;
    final int[] buttonX = { 180, 248, 316, 384, 160, 228, 296, 364, 180, 248, 316, 384 };
    final int[] buttonY = {  60,  60,  60,  60, 130, 130, 130, 130, 200, 200, 200, 200 };
    final int[] iconIds = {
        201, 202, 203, 204,
        205, 206, 207, 208,
        209, 210, 220, 0
    };

    int pauseTimer = 0;

    int[] levelByPlayer = { 0, 0 };
    int[] keyIndex = { 0, 0 };
    int activePlayer = 0;
    Sprite cursorA = new Sprite();

    int baseDelay = 2148;

    int comboCount = 0;
    int historyCount = 0;
    int[][] levelGrid = null;

    int flashCount = 0;

    ChiKuneDo game;

    /**
     * Checks run in order and the first match wins. Menu states 50 and 75 return to the main menu
     * only outside a game, and states 80 and 81 do nothing during one.
     */
    final void update2() {
        if (menuState == 50 && !inGame) {
            engine.showAndHideRectangle();
            menuState = 20;
            scale = 1.0f;
            buildMainMenu();
            return;
        }
        if (menuState == 75 && !inGame) {
            engine.showAndHideRectangle();
            menuState = 20;
            scale = 1.0f;
            buildMainMenu();
            return;
        }
        if (menuState >= 80 && menuState <= 81 && inGame) {
            return;
        }
        // The item panel is closed before the generic phase 30 case below, which would otherwise
        // send the scene straight to the main menu with the panel still open.
        if (phase == 30 && pauseTimer == 50) {
            engine.hideOverlay();
            closeItemPanel();
            pauseTimer = 10;
            return;
        }
        // Phases 18, 20, 30, 40 and 200 all leave through setScene(1, false), which rebuilds the
        // main menu, and then clear fadeTimer.
        if (phase == 18) {
            setScene(1, false);
            fadeTimer = 0;
            return;
        }
        if (phase == 20) {
            setScene(1, false);
            fadeTimer = 0;
            return;
        }
        if (phase == 30) {
            setScene(1, false);
            fadeTimer = 0;
            return;
        }
        if (phase == 40) {
            setScene(1, false);
            fadeTimer = 0;
            return;
        }
        if (phase == 200) {
            setScene(1, false);
            fadeTimer = 0;
            return;
        }
        if (phase == 400) {
            return;
        }
        // When game.adsEnabled is false, fadeTimer becomes 20 and the input regions are left as
        // they are.
        if (!game.adsEnabled) {
            fadeTimer = 20;
            return;
        }
        // The current touch counts, position and regions are copied into the pad fields and fresh
        // Rects ahead of the reset below.
        AssetFileStore js = inputState;
        js.ready = true;
        js.pad1 = js.touchTotal;
        js.pad2 = js.savedCount;
        js.pad3 = js.touchX;
        js.pad4 = js.touchY;
        for (int i = 0; i < js.touchTotal; i++) {
            js.spriteSlots[i] = null;
            Rect slot = new Rect();
            js.spriteSlots[i] = slot;
            Rect src = js.sprites[i];
            slot.x = src.x;
            slot.y = src.y;
            slot.width = src.width;
            slot.height = src.height;
            slot.flags = src.flags;
            slot.id = src.id;
            slot.x = src.x;
            slot.y = src.y;
            slot.width = src.width;
            slot.height = src.height;
            slot.state = src.state;
        }
        actionDone = false;
        Rect r = new Rect();
        inputState.reset();
        inputState.touchCount = 0;
        inputState.clearAll();
        r.clear();
        // Two regions of 47 by 27 are registered here: id 29 at (57, 222) and id 30 at (162, 222).
        // drawHud2 reads the same ids through isDown.
        r.flags = -2146435072;
        r.id = 29;
        r.x = 57;
        r.y = 222;
        r.width = 47;
        r.height = 27;
        inputState.addSprite(r);
        r.flags = -2146435072;
        r.id = 30;
        r.x = 162;
        r.y = 222;
        r.width = 47;
        r.height = 27;
        inputState.addSprite(r);
        engine.hideBannerAsync();
        canvas.setScroll(0);
        engine.showAndHideRectangle();
        fadeTimer = 10;
    }

    final void drawHud2() {
        BitmapImage bg;
        // Difficulty 2 and above use background 2080; difficulty 1 and below use 2079.
        if (difficulty >= 2) {
            bg = spriteBank.loadImage(2080);
        } else {
            bg = spriteBank.loadImage(2079);
        }
        canvas.drawImageAt(0.5f, 0.5f, 0, 0, bg);

        BitmapImage title = spriteBank.loadImage(209);
        if (title != null) {
            // The title is drawn at half scale, so h is its drawn height. Centring it on y = 25
            // gives, for a 40 px image, h = 20 and y = 25 - 10 = 15.
            int h = title.getHeight() / 2;
            canvas.drawImageAt(0.5f, 0.5f, 15, 25 - h / 2, title);
        }

        // Levels are used as rows of GameData.enemyStats. The portrait and icon are skipped while
        // the active player's level is 0.
        if (levelByPlayer[activePlayer] > 0) {
            actorQueue.interpretAct(cursorA, null);
            cursorA.paletteIndex |= 1;
            int palX = 98;
            int palY = 275;
            int palIdx = GameData.enemyStats[levelByPlayer[activePlayer]][13];
            drawSprite(cursorA, palX, palY, 5, palIdx);
            int fr = GameData.enemyStats[levelByPlayer[activePlayer]][15];
            BitmapImage icon = Assets.getFrame(fr, 40, spriteBank);
            if (icon != null) {
                canvas.drawImage(icon, 98 - icon.getWidth() / 2, screenHeight - 28);
            }
        }

        // Only the first 11 of the 12 button positions are drawn.
        for (int k = 0; k < 11; k++) {
            int iconId = iconIds[k];
            // Slot 10 (icon 220) shows the icon of the active player's level while it is selected.
            // iconIds[level - 1] then needs a level of at least 1.
            if (keyIndex[activePlayer] == k && iconId == 220) {
                iconId = iconIds[levelByPlayer[activePlayer] - 1];
            }
            BitmapImage ico = Assets.getFrame(2048, iconId, spriteBank);
            canvas.drawImage(ico, buttonX[k], buttonY[k]);
            // A positive buffer entry draws lock image 2269 over that button.
            if (buffer[k] > 0) {
                BitmapImage lock = spriteBank.loadImage(2269);
                canvas.drawImage(lock, buttonX[k], buttonY[k]);
            }
        }

        int ki1 = keyIndex[0];
        if (animTimer == 2 && activePlayer == 1 && ki1 >= 0 && ki1 <= 4) {
            BitmapImage ico = Assets.getFrame(iconIds[levelByPlayer[0] - 1], 2048, spriteBank);
            canvas.drawImage(ico, buttonX[ki1] - 4, buttonY[ki1] - 4);
        }

        if (pauseTimer < 20) {
            // Marker 2109 follows player one's key. Marker 2110 follows player two's key only when
            // activePlayer is 1. Both sit 7 px right of the button.
            BitmapImage marker1 = spriteBank.loadImage(2109);
            canvas.drawImage(marker1, buttonX[keyIndex[0]] + 7, buttonY[keyIndex[0]]);
            if (activePlayer == 1) {
                BitmapImage marker2 = spriteBank.loadImage(2110);
                canvas.drawImage(marker2, buttonX[keyIndex[1]] + 7, buttonY[keyIndex[1]]);
            }
        } else if (scale > 1.0f || pauseTimer >= 20) {
            BitmapImage marker1 = spriteBank.loadImage(2109);
            canvas.drawImage(marker1, buttonX[keyIndex[0]] + 7, buttonY[keyIndex[0]]);
            if (activePlayer == 1) {
                BitmapImage marker2 = spriteBank.loadImage(2110);
                canvas.drawImage(marker2, buttonX[keyIndex[1]] + 7, buttonY[keyIndex[1]]);
            }
        }

        // The video prompt dims the area below y = 50. The frame starts at x = -2 and is 2 px
        // wider than the screen, so its side edges fall off screen.
        if (pauseTimer == 40) {
            canvas.setAlpha(180);
            canvas.fillRectWithAlpha(0, 50, screenWidth, screenHeight - 50,
                    SpriteRenderer.packColor(0, 0, 0));
            canvas.setAlpha(255);
            canvas.drawRectFrame(-2, 50, screenWidth + 2, screenHeight - 50,
                    SpriteRenderer.packColor(255, 255, 255));
            if (androidx.core.content.b_2.b == 0) {
                int y = (screenHeight - 100) / 2 - 64 + 40;
                int x = (screenWidth - canvas.measureText("You can use this role only")) / 2;
                canvas.drawOutlinedText("You can use this role only", x, y,
                        SpriteRenderer.packColor(75, 75, 75));
                x = (screenWidth - canvas.measureText("after watching the video")) / 2;
                canvas.drawOutlinedText("after watching the video", x, y + 32,
                        SpriteRenderer.packColor(75, 75, 75));
            } else {
                int y = (screenHeight - 100) / 2 - 32 + 40;
                int x = (screenWidth - canvas.measureText("觀看影片後,才能使用此角色")) / 2;
                canvas.drawOutlinedText("觀看影片後,才能使用此角色", x, y,
                        SpriteRenderer.packColor(75, 75, 75));
            }
            int vx = screenWidth - 140;
            int vy = screenHeight - 100 - 20;
            BitmapImage vimg;
            if (androidx.core.content.b_2.b == 0) {
                vimg = spriteBank.loadImage(2084);
            } else {
                vimg = spriteBank.loadImage(2083);
            }
            float vsx, vsy;
            // Buttons 29 and 30 are drawn at 1.1 scale while held, which gives press feedback.
            if (inputState.isDown(29)) {
                vsx = 1.1f;
                vsy = 1.1f;
            } else {
                vsx = 1.0f;
                vsy = 1.0f;
            }
            canvas.drawWithPivot(vsx, vsy, vx, vy, vimg);
            int ny = screenHeight - 100 - 20;
            BitmapImage nimg;
            if (androidx.core.content.b_2.b == 0) {
                nimg = spriteBank.loadImage(2200);
            } else {
                nimg = spriteBank.loadImage(2199);
            }
            float nsx, nsy;
            if (inputState.isDown(30)) {
                nsx = 1.1f;
                nsy = 1.1f;
            } else {
                nsx = 1.0f;
                nsy = 1.0f;
            }
            canvas.drawWithPivot(nsx, nsy, 40, ny, nimg);
            // The dialog returns early, so the HUD below and animator.advance() are skipped while
            // it is shown.
            return;
        } else if (pauseTimer == 45) {
            canvas.setAlpha(180);
            canvas.fillRectWithAlpha(0, 50, screenWidth, screenHeight - 50,
                    SpriteRenderer.packColor(0, 0, 0));
            canvas.setAlpha(255);
            canvas.drawRectFrame(-2, 50, screenWidth + 2, screenHeight - 50,
                    SpriteRenderer.packColor(255, 255, 255));
            if (androidx.core.content.b_2.b == 0) {
                int y = (screenHeight - 100) / 2 - 32 + 40;
                int x = (screenWidth - canvas.measureText("Playback failed.")) / 2;
                canvas.drawTextWithShadow("Playback failed.", x, y, 16777215,
                        SpriteRenderer.packColor(255, 0, 0));
                x = (screenWidth - canvas.measureText("Please try again later!!")) / 2;
                canvas.drawTextWithShadow("Please try again later!!", x, y + 32,
                        16777215, SpriteRenderer.packColor(255, 0, 0));
            } else {
                int y = (screenHeight - 100) / 2 + 40;
                int x = (screenWidth - canvas.measureText("播放失敗,請稍後再試!!")) / 2;
                canvas.drawTextWithShadow("播放失敗,請稍後再試!!", x, y, 16777215,
                        SpriteRenderer.packColor(255, 0, 0));
            }
            return;
        }
        {
            int cx = SpriteRenderer.physicalWidth - 115;
            int cy = SpriteRenderer.physicalHeight - 55;
            BitmapImage confirmImg = spriteBank.loadImage(199);
            float s1 = 1.0f;
            float s2 = 1.0f;
            if (inputState.isDown(29)) {
                s1 = 1.1f;
                s2 = 1.1f;
            }
            // hw and hh are the half-scale drawn size. The offset moves the image by half its
            // growth when pressed. For a width of 100: hw = 50, (55 - 50) = 5, then 5 / 2 = 2 px
            // left.
            int hw = (int) (confirmImg.getWidth() * 0.5f);
            int hh = (int) (confirmImg.getHeight() * 0.5f);
            int ox = (int) (hw * s1 - hw) / 2;
            int oy = (int) (hh * s2 - hh) / 2;
            canvas.drawImageAt(s1 * 0.5f, s2 * 0.5f, cx - ox, cy - oy, confirmImg);
        }
        {
            int bx = SpriteRenderer.physicalWidth - 230;
            int by = SpriteRenderer.physicalHeight - 55;
            BitmapImage backImg = spriteBank.loadImage(202);
            float s1 = 1.0f;
            float s2 = 1.0f;
            if (inputState.isDown(30)) {
                s1 = 1.1f;
                s2 = 1.1f;
            }
            int hw = (int) (backImg.getWidth() * 0.5f);
            int hh = (int) (backImg.getHeight() * 0.5f);
            int ox = (int) (hw * s1 - hw) / 2;
            int oy = (int) (hh * s2 - hh) / 2;
            canvas.drawImageAt(s1 * 0.5f, s2 * 0.5f, bx - ox, by - oy, backImg);
        }
        {
            float s1 = 1.0f;
            float s2 = 1.0f;
            // Each difficulty owns a pair of images: 178 + 2d normal and 179 + 2d pressed.
            // Difficulty 1 uses 180 and 181, and difficulty 4 uses 186 and 187.
            BitmapImage diffImg = spriteBank.loadImage(178 + difficulty * 2);
            if (inputState.isDown(31)) {
                diffImg = spriteBank.loadImage(179 + difficulty * 2);
                s1 = 1.1f;
                s2 = 1.1f;
            }
            canvas.drawWithPivot(s1, s2, 392, 6, diffImg);
        }
        {
            int x, y;
            String label;
            String suffix = " X 1";
            if (androidx.core.content.b_2.b == 0) {
                x = 270; y = 12; label = "SCORE";
            } else {
                x = 280; y = 6; label = "得分";
            }
            // Any difficulty other than 2, 3 or 4 shows the " X 1" multiplier.
            if (difficulty == 2) suffix = " X 1.5";
            else if (difficulty == 3) suffix = " X 2";
            else if (difficulty == 4) suffix = " X 3";
            label = Assets.concat(label, suffix);
            canvas.drawOutlinedText(label, x, y,
                    SpriteRenderer.packColor(75, 75, 75));
        }
        if (pauseTimer == 50) {
            BitmapImage bg2 = spriteBank.loadImage(2168);
            if (bg2 != null) {
                canvas.setAlpha(220);
                canvas.drawImage(bg2, 0, 0);
                canvas.setAlpha(255);
            }
            BitmapImage panel = spriteBank.loadImage(53);
            canvas.drawImageAt(0.4f, 0.4f, 0, 0, panel);
            // There are 11 entries, so selectedIndex must stay within 0..10. Index 10 gives frame
            // 0.
            int[] itemFrames = { 111, 112, 113, 114, 115, 116, 117, 118, 119, 120, 0 };
            BitmapImage itemImg = Assets.getFrame(itemFrames[selectedIndex], 0, spriteBank);
            canvas.drawImageAt(0.5f, 0.5f, 10, 80, itemImg);
            int gx = 10;
            int gy = SpriteRenderer.physicalHeight - 55;
            BitmapImage back = spriteBank.loadImage(201);
            if (back != null) {
                float s1 = 1.0f, s2 = 1.0f;
                if (inputState.isDown(47)) { s1 = 1.1f; s2 = 1.1f; }
                int hw = (int) (back.getWidth() * 0.5f);
                int hh = (int) (back.getHeight() * 0.5f);
                int ox = (int) (hw * s1 - hw) / 2;
                int oy = (int) (hh * s2 - hh) / 2;
                canvas.drawImageAt(s1 * 0.5f, s2 * 0.5f, gx - ox, gy - oy, back);
            }
        }
        animator.advance();
    }

    final void spawnSprite(Actor entity, int spriteId, int palette, int kind, int px, int py) {
        // Only the low five bits select the spawn. For example, kind 42 gives 10. Only 0, 10 and
        // 26 create a block; other values spawn nothing.
        int spawnKind = kind & 31;
        Block block = new Block();
        Sprite spr = new Sprite();
        block.sprite = spr;
        if (spawnKind != 0) {
            if (spawnKind != 10) {
                // Kind 26 copies the entity's current sprite frame and places it at the entity's
                // groundY and airTime.
                if (spawnKind == 26) {
                    block.owner = entity;
                    spr.index = entity.data.index;
                    spr.value = entity.data.value;
                    spr.frameId = entity.data.frameId;
                    spr.srcX = entity.data.srcX;
                    spr.paletteIndex = entity.data.paletteIndex;
                    block.x = entity.groundY;
                    block.y = entity.airTime;
                    block.mode = 0;
                    block.ttl = 99;
                    block.kind = 135187;
                    block.state = 0;
                    addEntity(block);
                }
            } else {
                block.owner = entity;
                spr.index = spriteId;
                // The low bit of velX picks between palette and palette + 1, so an odd velX uses
                // palette + 1.
                spr.value = palette + (entity.velX & 1);
                actorQueue.executeWithRect(spr, block);
                block.x = px;
                block.y = py;
                block.ttl = 99;
                block.kind = 267;
                block.state = 0;
                addEntity(block);
            }
        } else {
            block.owner = entity;
            spr.index = spriteId;
            spr.value = palette;
            actorQueue.interpretAct(spr, null);
            block.x = px;
            // Kind 0 drops the block by half the entity's source height. A srcHeight of 48 puts it
            // at py + 24.
            block.y = py + (entity.data.srcHeight >> 1);
            block.mode = 0;
            block.ttl = 99;
            block.kind = 4114;
            block.state = 0;
            addEntity(block);
        }
    }

    final void updateStateMachine() {
        switch (gameTimer) {
            case 0:
                gameTimer = 1;
                StageRenderer st1 = fader;
                int h = screenHeight / 2;
                int w = screenWidth;
                st1.text = null;
                st1.text = st1.loadMessage(1);
                st1.flags = 512;
                st1.style = 1;
                st1.lineSpacing = 21;
                st1.width = (short) w;
                st1.height = (short) h;
                // visibleCount and rowCount are ceilings in 24 px cells. A width of 480 gives 20
                // and a width of 500 gives 21. The rows cover the lower half, which starts at y =
                // h.
                st1.visibleCount = w / 24;
                if (w % 24 != 0) st1.visibleCount++;
                st1.rowCount = h / 24;
                if (h % 24 != 0) st1.rowCount++;
                st1.maxCount = st1.visibleCount;
                st1.startX = 0;
                st1.startY = h;
                // The default colour and padding are applied only when both fields of a pair are
                // zero, so values set earlier are kept.
                if (st1.fgColor == 0 && st1.fgFlags == 0) {
                    st1.fgColor = st1.colorTable[0];
                    st1.fgFlags = StageRenderer.colorMasks[0];
                }
                if (st1.paddingX == 0 && st1.paddingY == 0) {
                    st1.paddingX = 20;
                    st1.paddingY = 20;
                }
                st1.resumeIndex = 0;
                st1.pauseIndex = 0;
                break;
            case 1:
                gameTimer = 2;
                animator.start(16, 1);
                break;
            case 2:
                // Music starts only after animation 16 finishes. waitTimer is cleared so the
                // countdown in state 20 starts fresh.
                if (animator.isDone()) {
                    soundId = 0;
                    soundPlayer.playMusic(0, true, false);
                    gameTimer = 20;
                    waitTimer = 0;
                }
                break;
            case 20:
                // A press or the fader's flag skips ahead to state 80. The countdown below still
                // runs during the tick in which the skip happens.
                if (inputState.anyJustPressed() || (fader.flags & 0x10000000) != 0) {
                    setScale(10);
                    gameTimer = 80;
                }
                StageRenderer st = fader;
                int f = st.flags;
                // The 0x4000000 flag starts a 10-tick countdown once. When the countdown reaches
                // zero, 0x8000000 is set on the fader.
                if ((f & 0x4000000) != 0 && waitTimer == 0) waitTimer = 10;
                if (waitTimer > 0) {
                    waitTimer--;
                    if (waitTimer == 0) st.flags = f | 0x8000000;
                }
                break;
            case 80:
                // State 80 stays put while tickDelay() returns true. It then starts animation 17
                // and steps to 81.
                if (!tickDelay()) {
                    animator.start(17, 1);
                    gameTimer++;
                }
                break;
            case 81:
                if (animator.isDone()) {
                    gameTimer = 100;
                    fader.reset();
                }
                break;
            case 100:
                // State 100 is terminal, and releaseTextures() runs on every call while it holds.
                inGame = false;
                releaseTextures();
                break;
        }
    }

    /**
     * Scene 8 only clears busy and active and leaves every other field untouched. For any other
     * scene only the reset flag matters: true enters a round, false returns to the main menu.
     */
    final void setScene(int scene, boolean reset) {
        if (scene == 8) {
            busy = false;
            active = false;
            return;
        }
        scale = 1.0f;
        int p = (reset ? 1 : 0);
        inGame = p != 0;
        active = true;
        if (p != 0) {
            initRound(0);
            clearSprites();
            StageState bb = board;
            bb.tileOffsets[0] = 0;
            bb.tileOffsets[1] = 0;
            bb.scrollY = 0;

            resetFlags();
            menuState = 10;
            speed = 0;
            cursor = 0;

            // dirty is set on both paths. A flashCount of 2 is also cleared back to 0.
            if (flashCount == 2) { dirty = true; flashCount = 0; }
            else { dirty = true; }
            actionDone = false;
            Rect r = new Rect();
            inputState.reset();
            inputState.touchCount = 0;
            inputState.clearAll();
            r.clear();
            // Five 100 by 30 regions, ids 7 to 11, sit on the right edge at y = 71, 131, 191, 251
            // and 311.
            for (int i = 0; i < 5; i++) {
                r.flags = -2146435072;
                r.id = 7 + i;
                r.x = SpriteRenderer.physicalWidth - 100;
                r.y = 41 + i * 60 + 30;
                r.width = 100;
                r.height = 30;
                inputState.addSprite(r);
            }
            r.flags = -2146435072;
            r.id = 29;
            r.x = 43; r.y = 43; r.width = 43; r.height = 43;
            inputState.addSprite(r);
            r.flags = -2146435072;
            r.id = 54;
            r.x = 43; r.y = SpriteRenderer.physicalHeight - 43; r.width = 43; r.height = 43;
            inputState.addSprite(r);
        } else {
            menuState = 20;
            busy = true;
            dirty = true;
            cursor = 0;
            buildMainMenu();
            engine.showAndHideRectangle();
        }
        // The spawn points are reset on both paths. Point 0 is 95 px beyond the right edge and
        // point 1 is 160 px left of the screen.
        spawnX[0] = SpriteRenderer.physicalWidth + 95;
        spawnY[0] = 13;
        spawnX[1] = -160;
        spawnY[1] = 80;
        animator.delay = 10;
    }

}
