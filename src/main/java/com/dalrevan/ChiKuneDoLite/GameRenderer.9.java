package com.dalrevan.ChiKuneDoLite;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.opengl.GLSurfaceView;
import assets.Assets;
import app.engine.AssetFileStore;
import app.engine.BitmapImage;
import app.engine.SoundManager;
import app.engine.SpriteRenderer;
import java.util.Random;
import view.Camera;

public final class GameRenderer implements GLSurfaceView.Renderer {
    public static final int[] LINE_COLORS = new int[] { 0xff0000, 0xffff00, 0x00ff00, 0xff };
    /**
     * Static, so a shake requested anywhere reaches every renderer instance.
     */
    static int shakeFrames = 0;
    static int shakeLevel = 0;
    public int frameCount;
    public int screenWidth;
    public int screenHeight;
    int clipLeft;
    int clipTop;
    int clipRight;
    int clipBottom;
    private GameHost engine;
    int leftDigitX;
    int cursorX;
    boolean paused = false;
    int cursorIndex = 0;
    int difficulty = 1;
    int lives = 3;
    SoundManager soundPlayer = new SoundManager();
    AssetFileStore inputState = new AssetFileStore();
    SpriteRenderer canvas = new SpriteRenderer();
    SpriteCache spriteBank = new SpriteCache();
    ActionRunner actorQueue = new ActionRunner();
    Animator animator = new Animator();
    Random random = new Random();
    byte soundId = 18;  //sound id index
    private int messageTimer = 0;
    Camera camera = new Camera();
    int actorCount = 0;
    Entity[] actors = new Entity[128];
    GameState board = new GameState();
    int[] cellPos = new int[2];
    final int[] bitMasks = new int[] { 0, 2097152, 4194304, 8388608, 0, 4194304, 8388608, 2097152 };
    final int[] buttonDirs = new int[] { -1, 1, 1, -1, 0, 0, -1, 1 };
    final int[] dirDy = new int[] { -1, -1, 1, 1, -1, 1, 0, 0 };
    boolean actionDone = false;
    int[] digitOffsets = null;
    int[] roundClock = new int[2];
    int countdown3 = 0;
    int[] roundScores = new int[3];
    final int[] keyTable = new int[] { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, -1, 0 };
    Position cursorA = new Position();
    Position cursorB = new Position();
    int hitTimer = 0;
    int baseDelay = 2148;
    int cursor2 = 0;
    int[] digitSpriteIds = new int[] {100, 101, 102, 103, 104, 105, 106, 107, 108, 109};
    boolean flashing = false;
    int flashMode = 0;
    int flashTimer = 0;
    int historyCount = 0;    // 历史计数
    final int[] digitSpacingTable = new int[] { 7, 7, 5 };
    int[][] numberOffsets = null;
    public long connectStartMillis = 0L;
    int adState = 0;
    int networkState = 0;
    int adHeight = 48;

    final void renderFrame() {
        int shakeX;
        int shakeY;
        if (shakeFrames > 0) {
            shakeY = 0;
            shakeX = 0;

            // 隨機震動偏移
            if (shakeLevel > 0) {
                // nextInt() % shakeLevel may be negative, so x moves within ±(shakeLevel - 1).
                // Negative y is clamped to 0 below, so the scene only shakes downward.
                shakeX = random.nextInt() % shakeLevel;
                shakeY = random.nextInt() % shakeLevel;
            }
            // Amplitude grows by one on even frames until it reaches 3, while shakeFrames counts
            // down each frame.
            if (shakeLevel < 3 && (frameCount & 1) == 0) {
                shakeLevel++;
            }
            shakeFrames--;

            shakeX += 0;
            shakeY += 0;
            if (shakeY <= 0) {
                shakeY = 0;
            }
        } else {
            shakeY = 0;
            shakeX = 0;
        }

        // The screen is cleared before the board check, so a missing board or head node still
        // yields a blank frame instead of a stale one.
        canvas.fillRectWithAlpha(0, 0, screenWidth, screenHeight, 0);

        if (board == null || board.headNode == null) {
            return;
        }

        // 繪製背景
        BitmapImage bg = SpriteCache.loadImage(baseDelay);
        Entity head = board.headNode;

        // Bit 0x40 on the head body pins the camera at 352. Otherwise the camera rises by
        // blockStun / 3; blockStun 30 gives cameraY 342 and draws the background 10 px lower.
        if ((head.frameIndex & 0x40) != 0) {
            camera.cameraY = 352;
            canvas.drawRegionAt(bg, shakeX + camera.cameraX,

                    shakeY, SpriteRenderer.physicalWidth, 480, 0,

                    screenHeight + 0 - 480);
        } else {
            int shakeOffset = head.blockStun / 3;
            int targetY = 352 - shakeOffset;
            camera.cameraY = targetY;

            canvas.drawRegionAt(bg, shakeX + camera.cameraX,

                    shakeY, SpriteRenderer.physicalWidth, 480, 0,

                    screenHeight + 0 - 480 + (352 - targetY));
        }

        // 閃光效果
        if (flashTimer > 0) {
            flashTimer--;
            if (flashMode == 1) {
                if ((flashTimer & 1) != 0) {
                    canvas.fillRectWithAlpha(0, 0, screenWidth, screenHeight,
                            SpriteRenderer.packColor(250, 0, 0));
                } else {
                    canvas.fillRectWithAlpha(0, 0, screenWidth, screenHeight,
                            SpriteRenderer.packColor(250, 250, 250));
                }
            } else {
                canvas.fillRectWithAlpha(0, 0, screenWidth, screenHeight, 0);
            }
            if (flashTimer == 0) {
                flashing = false;
            }
        }

        int frameStartY = shakeY + 0;
        // Pass 1 runs before shadows and fighters, and pass 0 after them, which sets the layering.
        drawEntities(shakeX, frameStartY, 1);

        Entity[] bodies = actors;

        int screenDx = shakeX - camera.cameraX;
        int screenDy = frameStartY - camera.cameraY;

        // 角色腳下的影子
        BitmapImage hitLeft = SpriteCache.loadImage(2135);
        BitmapImage hitRight = SpriteCache.loadImage(2136);

        Entity p1 = board.headNode;
        // The ground line is at world y 648. Within 20 px of it, image 2135 is drawn at offset
        // (-34, -5); higher up, 2136 is drawn at (-24, -4).
        boolean nearGround = 648 - p1.airTime < 20;
        final int p1X = screenDx + p1.groundY + (nearGround ? -18 - 16
                : -12 - 12);
        final int p1Y = screenDy + 648 + (nearGround ? -5 : -4);

        if (nearGround) {
            canvas.drawImage(hitLeft, p1X, p1Y);
        } else {
            canvas.drawImage(hitRight, p1X, p1Y);
        }

        Entity p2 = board.tailNode;
        nearGround = 648 - p2.airTime < 20;
        final int p2X = screenDx + p2.groundY + (nearGround ? -18 - 16
                : -12 - 12);
        final int p2Y = screenDy + 648 + (nearGround ? -5 : -4);

        if (nearGround) {
            canvas.drawImage(hitLeft, p2X, p2Y);
        } else {
            canvas.drawImage(hitRight, p2X, p2Y);
        }

        // 決定繪製順序
        int workingCopy = 0;
        int checkCount = 0;
        // The last actor in the list with bit 0x10000 picks the start slot (k + 1) % 2, so that
        // actor is drawn second and lands on top; with none flagged, slot 0 is drawn first.
        while (checkCount < actorCount) {
            int flags2 = bodies[checkCount].frameIndex;

            if ((flags2 & 0x10000) != 0) {
                workingCopy = (checkCount + 1) % 2;
            }
            checkCount++;
        }

        int flags3 = 0;
        while (flags3 < actorCount) {
            // Only slots 0 and 1 are visited, alternating from the start slot chosen above.
            Entity ent = bodies[(flags3 + workingCopy) % 2];
            if (ent != null) {
                int entFlags = ent.frameIndex;
                if ((entFlags & 0x10) == 0
                        && ((entFlags & 8) == 0 || (entFlags & 0x100000) == 0)) {
                    int baseX = screenDx + ent.groundY;
                    int baseY = screenDy + ent.airTime;
                    Position baseRegion = ent.data;
                    int leftX = baseX - baseRegion.srcHeight;
                    int rightX = baseX + baseRegion.srcHeight;
                    int topY = baseY - baseRegion.frameHeight;
                    int bottomY = baseY + baseRegion.frameHeight;
                    // Bit 0x1000000 of frameTick is cleared every frame and set again below only
                    // when the body passes the view test, so it reflects visibility in the latest
                    // frame.
                    ent.frameTick = ent.frameTick & 0xfeffffff;
                    // 是否在可視範圍內
                    boolean inView = baseX >= clipLeft && baseX <= clipRight
                            || baseY >= clipTop && baseY <= clipBottom
                            || (leftX >= clipLeft && leftX <= clipRight || rightX >= clipLeft
                                    && rightX <= clipRight)
                            && (topY >= clipTop && topY <= clipBottom || bottomY >= clipTop
                                    && bottomY <= clipBottom);

                    if (inView) {
                        ent.frameTick = 0x1000000 | ent.frameTick;

                        if (ent.jumpByte > 0) {
                            drawSprite(baseRegion, baseX, baseY, 5,
                                    ent.jumpByte);
                        } else {
                            drawSprite(baseRegion, baseX, baseY, 5,
                                    0);
                        }
                        // 顯示判定框
                        byte[] workCopy = GameData.unlocks;
                        // Hit boxes are drawn only when unlocks[1] is 1. unlocks[5] and unlocks[6]
                        // index LINE_COLORS, so they must be 0 to 3.
                        if (workCopy[1] == 1) {
                            int boxLeft = screenDx + ent.groundY + ent.bonus;
                            int boxTop = screenDy + ent.airTime + ent.penalty;
                            int boxRight = screenDx + ent.groundY + ent.posX;
                            int boxBottom = screenDy + ent.airTime + ent.posY;
                            canvas.drawRectFrame(boxLeft, boxTop, boxRight,
                                    boxBottom, LINE_COLORS[workCopy[5]]);

                            boxLeft = screenDx + ent.groundY + ent.deaths;
                            boxTop = screenDy + ent.airTime + ent.comboCount;
                            boxRight = screenDx + ent.groundY + ent.comboTimer;
                            boxBottom = screenDy + ent.airTime + ent.stageIndex;
                            canvas.drawRectFrame(boxLeft, boxTop, boxRight,
                                    boxBottom, LINE_COLORS[workCopy[6]]);
                        }
                    }
                }
            }
            flags3++;
        }
        drawEntities(shakeX, frameStartY, 0);

        BitmapImage[] gaugeFrames = new BitmapImage[3];
        int digitIdx = 0;
        while (digitIdx < 3) {
            gaugeFrames[digitIdx] = Assets.getSprite(digitIdx, 2289, spriteBank);
            digitIdx++;
        }

        BitmapImage bossBar = SpriteCache.loadImage(2278);

        if (bossBar != null) {
            SpriteRenderer rend = SpriteCache.renderer;
            float anchor = 0;
            rend.setZoomPivot(0.5f, 0.5f, anchor, anchor);
            SpriteCache.renderer.drawImage(bossBar, 0, 0);
            SpriteCache.renderer.flags = 0;
        }
        Entity e0 = actors[0];

        // 1P 血條
        BitmapImage hbar1 = SpriteCache.loadImage(2280);

        if (hbar1 != null) {
            // The fill is hitX / hitY of the bar width, taken from the right end of the image.
            // With width 100 and ratio 0.6, the source runs 40..100 and x becomes 20 + 43 = 63. A
            // zero hitY yields NaN or Infinity in float division.
            float pro0 = e0.hitX / (float) e0.hitY;

            int w = hbar1.getWidth();
            int fillW = (int) (w * pro0);
            int originH = hbar1.getHeight();
            canvas.drawCentered(hbar1, hbar1.getWidth() - fillW, hbar1.getWidth(), originH,
                    (hbar1.getWidth() - fillW) / 2 + 43, 19);
        }

        BitmapImage hbar1_1 = SpriteCache.loadImage(2282);

        if (hbar1_1 != null) {
            float pro0 = e0.hitWidth / (float) e0.hitHeight;

            int w = hbar1_1.getWidth();
            int fillW = (int) (w * pro0);
            int originH = hbar1_1.getHeight();

            canvas.drawCentered(hbar1_1, 0, fillW, originH, 82, 35);
        }

        // One pip per full third of hitHeight. For example, 300 lights pips at 100, 200 and 300.
        // Below 3, _hlen is 0 and all three pips always show.
        int _hlen = e0.hitHeight / 3;
        // frameCount % 9 / 3 steps through frames 0, 1, 2, changing every 3 frames.
        BitmapImage nn1 = gaugeFrames[frameCount % 9 / 3];

        if (nn1 != null) {
            for (int i = 0; i < 3; i++) {
                if (e0.hitWidth >= (i + 1) * _hlen) {
                    canvas.drawCentered(nn1, 0, nn1.getWidth(),
                            nn1.getHeight(), i * 43 + 75,
                            25);
                }
            }
        }

        // 2P 血條
        Entity e1 = actors[1];
        BitmapImage hbar2 = SpriteCache.loadImage(2281);

        if (hbar2 != null) {
            float pro1 = e1.hitX / (float) e1.hitY;

            int fillW = (int) (hbar2.getWidth() * pro1);
            int originH = hbar2.getHeight();

            canvas.drawCentered(hbar2, 0, fillW, originH, 265, 19);
        }

        BitmapImage hbar2_1 = SpriteCache.loadImage(2283);

        if (hbar2_1 != null) {
            // The second 2P gauge shows the same hitWidth / hitHeight ratio mirrored, keeping the
            // right part of the image.
            float pro1 = 1.0f - e1.hitWidth / (float) e1.hitHeight;

            int fillW = (int) (hbar2_1.getWidth() * pro1);
            int originH = hbar2_1.getHeight();
            canvas.drawCentered(hbar2_1, fillW, hbar2_1.getWidth(),
                    originH, fillW / 2 + 264, 35);
        }

        _hlen = e1.hitHeight / 3;
        BitmapImage d6 = gaugeFrames[frameCount % 9 / 3];
        if (d6 != null) {
            d6.getWidth();
            d6.getHeight();
            for (int i = 0; i < 3; i++) {
                if (e1.hitWidth >= (i + 1) * _hlen) {
                    SpriteRenderer t1 = canvas;
                    // 2P pips run right to left at 343, 300 and 257, mirroring 1P at 75, 118 and
                    // 161.
                    int tx = 343 - i * 43;
                    int ty = 25;
                    t1.setZoomPivot(0.5f, 0.5f, tx, ty);
                    canvas.drawRegion(d6, 0, 0, d6.getWidth(),
                            d6.getHeight(), tx, ty, 1);
                }
            }
            // flags is returned to 0 after the pivoted draws, as after the bar overlays, so later
            // draws start from flags 0.
            canvas.flags = 0;
        }

        BitmapImage barUp = SpriteCache.loadImage(2279);

        if (barUp != null) {
            SpriteRenderer rend = SpriteCache.renderer;
            float anchor = 0;
            rend.setZoomPivot(0.5f, 0.5f, anchor, anchor);
            SpriteCache.renderer.drawImage(barUp, 0, 0);
            SpriteCache.renderer.flags = 0;
        }

        // 角色頭像
        p1 = board.headNode;
        int iResId = 2178;
        int resId = p1.portraitId;
        // Portraits use 2178 + portraitId, or 2188 + portraitId while jumpByte > 0. A portraitId
        // of 0..9 keeps the two ranges apart.
        if (p1.jumpByte > 0) {
            iResId = 2188;
        }

        BitmapImage fighter1_1 = SpriteCache
                .loadImage(resId + iResId);

        if (fighter1_1 != null) {
            canvas.drawRegion(fighter1_1, 0, 0, fighter1_1.getWidth(),
                    fighter1_1.getHeight(), 3, 17, 1);
        }
        p2 = board.tailNode;
        iResId = 2178;
        int round = p2.portraitId;
        if (p2.jumpByte > 0) {
            iResId = 2188;
        }

        BitmapImage sprite = SpriteCache.loadImage(round + iResId);
        if (sprite != null) {
            canvas.drawRegion(sprite, 0, 0, sprite.getWidth(),
                    sprite.getHeight(), 434, 17, 0);
        }

        BitmapImage[] iconArray = new BitmapImage[3];
        for (int i = 0; i < 3; i++) {
            iconArray[i] = Assets.getSprite(i, 2293,
                    spriteBank);
        }
        BitmapImage iconR = iconArray[frameCount % 9 / 3];

        if (iconR != null) {
            // moveByte 1 shows one icon and 2 shows two; the icons cycle like the gauge pips.
            if (board.headNode.moveByte >= 1) {
                canvas.drawImageAt(0.5f, 0.5f, 168, 42, iconR);
            }

            if (board.headNode.moveByte == 2) {
                canvas.drawImageAt(0.5f, 0.5f, 190, 42, iconR);
            }

            if (board.tailNode.moveByte >= 1) {
                canvas.drawImageAt(0.5f, 0.5f, 256, 42, iconR);
            }
            if (board.tailNode.moveByte == 2) {
                canvas.drawImageAt(0.5f, 0.5f, 278, 42, iconR);
            }
        }
        // Style 20 draws the clock in font 4 with exactly two digits.
        drawNumber(221, 19, roundClock[1],
                20, 2);

        drawNumber(116, 1, board.headNode.health, 19, 7);
        drawNumber(264, 1, board.tailNode.health, 19,
                7);

        BitmapImage sprite2 = Assets.getSprite(board.headNode.portraitId,
                40, spriteBank);
        if (sprite2 != null) {
            float scale = 0.6f;
            canvas.drawImageAt(
                    scale,
                    scale,
                    (120 - (int) (sprite2.getWidth() * scale)) / 2 + 0,
                    (19 - (int) (sprite2.getHeight() * scale)) / 2 + 0,
                    sprite2);
        }

        sprite2 = Assets.getSprite(board.tailNode.portraitId, 40,
                spriteBank);
        if (sprite2 != null) {
            float scale = 0.6f;
            int left = screenWidth + 0 - 120;
            canvas.drawImageAt(
                    scale,
                    scale,
                    (120 - (int) (sprite2.getWidth() * scale)) / 2 + left,
                    (19 - (int) (sprite2.getHeight() * scale)) / 2 + 0,
                    sprite2);
        }

        // losses counts down once per rendered frame. When it runs out, attackByte is cleared, so
        // the combo count below shows only while the timer runs and the count exceeds 1.
        board.headNode.losses--;
        if (board.headNode.losses <= 0) {
            board.headNode.attackByte = 0;
        }
        board.tailNode.losses--;
        if (board.tailNode.losses <= 0) {
            board.tailNode.attackByte = 0;
        }

        BitmapImage sprite3 = SpriteCache.loadImage(31);
        if (board.headNode.attackByte > 1 && board.headNode.losses > 0) {
            canvas.drawImage(sprite3, 3, 60);
            drawNumber(72, 60, board.headNode.attackByte, 16, 2);
        }

        if (board.tailNode.attackByte > 1 && board.tailNode.losses > 0) {
            // The 2P combo label and number are placed from the physical right edge.
            canvas.drawImage(sprite3, SpriteRenderer.physicalWidth - 40 - 84, 60);
            drawNumber(SpriteRenderer.physicalWidth - 40, 60,
                    board.tailNode.attackByte, 16, 2);
        }
    }

    // 低4位為字型, 0x10 表示固定位數
    final void drawNumber(int paramX, int paramY, int number, int align, int paramInt6) {

        int[] digits;
        int digitCount;
        int drawIndex = 0;

        // Slots left at 0 supply the leading zeros in fixed-width mode.
        digits = new int[10];
        digits[0] = 0;
        digits[1] = 0;
        digits[2] = 0;
        digits[3] = 0;
        digits[4] = 0;
        digits[5] = 0;
        digits[6] = 0;
        digits[7] = 0;
        digits[8] = 0;
        digits[9] = 0;

        if (digitOffsets == null) {
            digitOffsets = new int[10];
            for (int i = 0; i < 10; i++) {
                digitOffsets[i] = i * 7;
            }
        }

        // The low 4 bits pick the font; 0x10 marks fixed width. For example, 20 is 0x14: font 4,
        // fixed width. 19 is 0x13: font 3, fixed. 16 is font 0, fixed.
        int verticalAlign = align & 0xf0;
        align = align & 15;

        if (number < 0) {
            number = -number;
        }
        digitCount = 0;
        // Digits are stored least significant first and drawn in reverse, so the most significant
        // digit sits at paramX. Zero still yields one digit. The sign is dropped.
        for (int i = 0; i < 10; i++) {
            digits[digitCount] = number % 10;
            number = number / 10;
            digitCount++;
            if (number == 0) {
                break;
            }
        }
        // Bit 0x10 forces exactly paramInt6 digits: 5 with width 2 draws "05", and 123 with width
        // 2 draws "23". paramInt6 must not exceed 10, the size of digits.
        if ((verticalAlign & 16) != 0) {
            digitCount = paramInt6;
        }

        BitmapImage digitSprite;
        // Fonts 0 and 1 use image 97 with 14x16 cells at a 16 px step. Font 2 uses 101 with 10x10
        // cells at 12 px. Font 3 uses 2298 with 32 px cells at 14 px. Font 4 uses 2299 with 40x45
        // cells at 16 px. Any other value draws nothing.
        if (align < 2) {
            digitSprite = SpriteCache.loadImage(97);
        } else if (align == 2) {
            digitSprite = SpriteCache.loadImage(101);
        } else if (align == 3) {
            digitSprite = SpriteCache.loadImage(2298);
        } else if (align == 4) {
            digitSprite = SpriteCache.loadImage(2299);
        } else {
            digitSprite = null;
        }
        if (digitSprite == null) {
            return;
        }

        if (align == 2) {
            digitCount--;
            while (digitCount >= 0) {
                canvas.drawRegionAt(digitSprite,
                        digits[digitCount] * 10, 0, 10,
                        10, drawIndex * 12 + paramX,
                        paramY);

                digitCount--;
                drawIndex++;
            }
        } else if (align == 3) {
            digitCount--;
            while (digitCount >= 0) {
                canvas.drawCentered(
                        digitSprite,
                        digits[digitCount] * 32,
                        32,
                        32,
                        drawIndex * 14 + paramX,
                        paramY);

                digitCount--;
                drawIndex++;
            }
        } else if (align == 4) {
            digitCount--;
            while (digitCount >= 0) {
                canvas.drawCentered(digitSprite, digits[digitCount] * 40,
                        40, 45, drawIndex * 16 + paramX, paramY);

                digitCount--;
                drawIndex++;
            }
        } else {
            digitCount--;
            while (digitCount >= 0) {
                canvas.drawRegionAt(digitSprite, digits[digitCount] * 14, 0, 14,
                        16, drawIndex * 16 + paramX, paramY);

                digitCount--;
                drawIndex++;
            }
        }
    }

    final void updateConnection(int state)
    {
        networkState = state;
        // The banner height is read before branching, so the scroll offset uses the current value.
        adHeight = engine.bannerHeight;

        boolean bHasNet = false;
        // State 0 counts as offline without querying the system. Otherwise the active network must
        // exist, be connected and be available.
        if (state != 0)
        {
            ConnectivityManager cm =
                    (ConnectivityManager) engine.activity.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = cm.getActiveNetworkInfo();
            if (netInfo != null && netInfo.isConnected() && netInfo.isAvailable())
            {
                bHasNet = true;   // 网络可用
            }
        }

        if (bHasNet)
        {
            resetFlags();
            adState = 1;
            // The start time is taken when the connection is seen.
            connectStartMillis = System.currentTimeMillis();   // 当前时间ms
            canvas.setScroll(adHeight);
            GameHost gc = engine;
            if (gc.initialized && gc.bannerEnabled)
            {
                // The banner thread starts only once the host is initialized and banners are
                // enabled; the scroll offset is applied either way.
                new BannerShowThread(gc).start();
            }
        }
        else
        {
            // Offline removes the scroll offset and hides the banner.
            canvas.setScroll(0);
            engine.hideBannerAsync();
            adState = 0;
        }
    }

    /**
     * 繪製Intro画面
     */
    final void drawIntro() {
        actorQueue.start(cursorA, null);
        actorQueue.start(cursorB, null);

        // 清空画布
        canvas.fillRectWithAlpha(0, 0, SpriteRenderer.physicalWidth, SpriteRenderer.physicalHeight, 0);

        BitmapImage bRed = SpriteCache.loadImage(2131);
        int bw = 64, bh = 256;
        if (bRed != null) {
            bw = bRed.getWidth();
            bh = bRed.getHeight();
        }
        // 橫向平鋪背景
        int cnt = SpriteRenderer.physicalWidth / 64 + 1;
        for (int i = 0; i < cnt; i++)
            canvas.drawImage(bRed, i * bw, (SpriteRenderer.physicalHeight - bh) / 2);
        BitmapImage frame = SpriteCache.loadImage(2122);
        if (frame != null) {
            canvas.drawImage(frame, -1, 227);
            canvas.drawImage(frame, screenWidth - frame.getWidth() + 1, 227);
        }

        // The intro runs on hitTimer. From 20 the two fighters appear. At 25 a white centre line
        // is drawn, at 26 it is grey, and at 27 the whole screen flashes white. From 30 the logo
        // and numbers show.
        if (hitTimer >= 20) {
            drawSprite(cursorA, leftDigitX, SpriteRenderer.physicalHeight - 77, 5, 0);
            // The right fighter gets the 1 variant when both picks share enemyStats column 15.
            if (GameData.enemyStats[cellPos[0]][15] == GameData.enemyStats[cellPos[1]][15]) {
                drawSprite(cursorB, cursorX, SpriteRenderer.physicalHeight - 77, 5, 1);
            } else {
                drawSprite(cursorB, cursorX, SpriteRenderer.physicalHeight - 77, 5, 0);
            }
        }

        if (hitTimer == 25) {
            canvas.fillRectIfVisible(screenWidth / 2, 0, 2, screenHeight,
                    SpriteRenderer.packColor(250, 250, 250));
        }
        if (hitTimer == 26) {
            canvas.fillRectIfVisible(screenWidth / 2, 0, 2, screenHeight,
                    SpriteRenderer.packColor(128, 128, 128));
        }
        // 觸發閃光
        if (hitTimer == 27) {
            canvas.fillRectWithAlpha(0, 0, screenWidth, screenHeight,
                    SpriteRenderer.packColor(250, 250, 250));
        }

        if (hitTimer >= 30) {
            BitmapImage logo = SpriteCache.loadImage(174);
            if (logo != null) {
                // The logo is drawn at half scale, so half its size is centred. With width 480 and
                // a 200 px logo, x is (480 - 100) / 2 = 190.
                canvas.drawImageAt(0.5f, 0.5f,
                        (SpriteRenderer.physicalWidth - logo.getWidth() / 2) / 2,
                        (SpriteRenderer.physicalHeight - logo.getHeight() / 2) / 2, logo);
            }
            // 左側號碼
            BitmapImage leftImage = Assets.getSprite(
                    (cellPos[0] - 1) % 10, 41, spriteBank);
            if (leftImage != null) {
                canvas.drawImage(leftImage, (62 - leftImage.getWidth()) / 2 - 30
                        + leftDigitX, screenHeight - 36);
            }

            // 右側號碼
            BitmapImage rightImage = Assets.getSprite(
                    (cellPos[1] - 1) % 10, 41, spriteBank);
            if (rightImage != null) {
                canvas.drawImage(rightImage, (62 - rightImage.getWidth()) / 2
                        - 30 + cursorX, screenHeight - 36);
            }
        }
        animator.draw();
    }

    final void showMessage()// 秀訊息
    {
        roundScores[1] = roundScores[0] = 0;

        soundId = 12;
        soundPlayer.playMusic(soundId, true, false);

        animator.speed = 10;

        resetScene();

        SpriteRenderer renderer = canvas;
        String text = GameData.label;
        int w = SpriteRenderer.physicalWidth - 20;
        if (text != null) {
            int partStart = 0;
            int endPos;
            do {
                // "%Q" forces a line break. A segment at least w wide is cut at the first
                // character whose running width reaches w.
                endPos = text.indexOf("%Q", partStart);
                int partLen = (endPos != -1 ? endPos : text.length()) - partStart;
                int wrapLen;
                if (partLen > 0) {
                    int partEnd = partLen + partStart;
                    // 當一行超過行長時按字寬斷行
                    if (renderer.measureText(text.substring(partStart, partEnd)) >= w) {
                        int pos = partStart;
                        int tmpW = 0;
                        for (; pos < partEnd; pos++) {
                            char c = text.charAt(pos);
                            if (c == '%' && text.charAt(pos + 1) == 'Q') { // 强制换行
                                pos += 2;
                                break;
                            }
                            tmpW += renderer.measureChar(c);
                            if (tmpW >= w) {
                                break;
                            }
                        }
                        wrapLen = pos - partStart;
                    } else {
                        wrapLen = -1;
                    }
                } else {
                    wrapLen = -1;
                }
                if (wrapLen >= 0) {
                    // Subtracting 2 here makes the endPos + 2 below resume right after the cut, as
                    // it would after a "%Q".
                    endPos = partStart + wrapLen - 2;
                    partLen = wrapLen;
                }
                if (partLen >= 0) {
                    partStart = endPos + 2;
                }
            } while (endPos != -1);
        }

        // The timers are set last, after the scene reset above.
        countdown3 = 20;
        messageTimer = 9999;
    }

    // 以160為中心繪製數字
    final void drawCenteredNumber(int y, int score) {
        // w counts decimal digits, at least 1. For example, 345 gives 3, 0 gives 1, and -7 gives
        // 1.
        int w = 1;
        int score2 = score;

        while (true) {
            score2 /= 10;
            if (score2 == 0) {
                break;
            }
            w++;
        }

        if (numberOffsets == null) {
            numberOffsets = new int[3][12];
            for (int i = 0; i < 3; i++) {
                int w2 = digitSpacingTable[i];
                for (int c = 0; c < 10; c++) {
                    numberOffsets[i][c] = c * w2;
                }
            }
        }

        if (w < 0) {
            w = 0;
        }
        if (w > 10) {
            w = 9;
        }
        if (numberOffsets != null) {
            // Row 0 spaces digits 7 px apart, so 345 starts at 160 - 21 = 139. Font 0 has no 0x10
            // bit, so the 6 has no effect.
            drawNumber(160 - numberOffsets[0][w], y, score, 0, 6);
        }
    }
}
