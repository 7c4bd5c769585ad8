package com.dalrevan.ChiKuneDoLite;

import android.opengl.GLSurfaceView;
import app.engine.AssetFileStore;
import app.engine.BitmapImage;
import app.engine.FpsCounter;
import app.engine.Rect;
import app.engine.SpriteRenderer;
import media.Assets;
import scene.Camera;

public final class GameRenderer implements GLSurfaceView.Renderer {
    private static final int DIFF_NORMAL = 2;
    private static final int DIFF_HARD = 3;
    private static final int DIFF_VERY_HARD = 4;

    /**
     * Bits tested in Block.flags. ENT_CAN_DAMAGE is the 2097152 value also used in bitMasks.
     */
    private static final int ENT_IS_PLAYER = 0x00020000;
    private static final int ENT_NOT_VISIBLE = 0x00002000;
    private static final int ENT_CAN_DAMAGE = 0x00200000;

    public static final int[] LINE_COLORS = {0xff0000, 0xffff00, 0x00ff00, 0x0000ff};

    static final int[][] TINTS = {
        {200, 200, 200},
        {200, -100, -100},
        {-100, -100, -50},
        {-100, -100, 100}
    };

    private AdManager engine;
    GameSurface surface;
    int state;
    int menuState = 0;
    boolean paused = false;
    int fadeTimer = 0;
    int subState = 0;
    int difficulty = 1;
    int lives = 3;

    AssetFileStore inputState = new AssetFileStore();
    SpriteRenderer canvas = new SpriteRenderer();
    FpsCounter clock = new FpsCounter();
    SpriteCache spriteBank = new SpriteCache();
    ActionRunner actorQueue = new ActionRunner();
    Camera camera = new Camera();

    int actorCount = 0;
    GameState[] actors = new GameState[128];
    StageState board = new StageState();

    int effectCount = 0;
    Block[] effects = new Block[64];

    int columnIndex = 0;
    final int[] attackOrder = {8, 2, 4, 6, 1, 5, 7, 3};

    final int[] bitMasks = {0, 2097152, 4194304, 8388608,
        0, 4194304, 8388608, 2097152
    };

    final int[] buttonTypes = {9, 9, 9, 9, 10, 10, 10, 10};
    final int[] buttonDirs = {-1, 1, 1, -1, 0, 0, -1, 1};
    boolean actionDone = false;
    int bonusTimer = 0;

    final int[] buttonIds = {7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18};
    float scale = 1.0F;

    final int[] buttonX = {180, 248, 316, 384, 160, 228, 296, 364, 180, 248, 316, 384};
    final int[] buttonY = {60, 60, 60, 60, 130, 130, 130, 130, 200, 200, 200, 200};
    final int[] keyTable = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, -1, 0};
    Sprite cursorB = new Sprite();

    int hitTimer = 0;
    int maxLevel = 9;
    int baseDelay = 2148;
    int cursor2 = 0;
    int[] digitSpriteIds = {100, 101, 102, 103, 104, 105, 106, 107, 108, 109};

    boolean flashing = false;
    int historyCount = 0;

    boolean adDone = false;
    boolean adReady = false;
    int counterK = 0;

    final void drawHud() {
        int[] id = {10, 12, 13, 14};

        BitmapImage i = SpriteCache.loadImage(2054);
        canvas.drawImageAt(0.5f, 0.5f, 0, 0, i);

        i = SpriteCache.loadImage(249);
        canvas.drawImageAt(0.5f, 0.5f, 9, 157, i);

        i = SpriteCache.loadImage(2055);
        canvas.drawImageAt(0.5f, 0.5f, 4, 292, i);

        for (int k = 0; k < 4; k++) {
            BitmapImage iPlus128 = Assets.loadImage(id[k], 128, spriteBank);

            if (iPlus128 == null)
                continue;

            float scalein;
            int wn = (int) ((iPlus128.getWidth()) * 0.95f * 0.5f);
            int hn = (int) ((iPlus128.getHeight()) * 0.95f * 0.5f);
            // Rows land at y 53, 111, 169 and 227.
            int y = k * 58 + 48 + 5;

            if (inputState.isPressed(buttonIds[k])) {
                // a pressed button uses its highlighted image, enlarged around its centre
                scale = 1.1f;
                scalein = scale;

                BitmapImage img_once = SpriteCache.loadImage((id[k] + 128) + 10);

                // Half the growth on each side keeps the enlarged image centred. E.g. wn = 100 at
                // 1.1 gives (110 - 100) / 2 = 5, so it is drawn at x 290 instead of 295.
                int x = ((int) (wn * scalein) - wn) / 2;
                int x1 = ((int) (hn * scalein) - hn) / 2;

                int x0 = 320 - 25;

                int y2 = y - x1;
                int x2 = x0 - x;

                canvas.drawImageAt(scalein * 0.5f * 0.95f, scalein * 0.5f * 0.95f, x2, y2, img_once);
                continue;
            }

            canvas.drawImageAt(0.475f, 0.475f, 295, y, iPlus128);
        }
    }

    final void selectFrame(int i) {
        if (i < 0) {
            i = 0;
        }
        // Reset on every call so index 9 of digitSpriteIds is reachable only while one of the
        // seasonal events is active.
        maxLevel = 9;
        if (clock.isSpringEvent()) {
            maxLevel = 10;
            digitSpriteIds[9] = 109;
        } else if (clock.isAutumnEvent()) {
            maxLevel = 10;
            digitSpriteIds[9] = 110;
        } else if (clock.isWinterEvent()) {
            maxLevel = 10;
            digitSpriteIds[9] = 111;
            digitSpriteIds[0] = 104;
            digitSpriteIds[4] = 100;
        }
        clock.isNewYearEvent();
        cursor2 = i % maxLevel;
        if (cursor2 < 0) {
            cursor2 = 0;
        }
        // Example: i = 23 outside events gives cursor2 = 23 % 9 = 5 and baseDelay = 105 + 2048 =
        // 2153.
        baseDelay = (digitSpriteIds[cursor2]) + 2048;
    }

    final void buildMainMenu() {
        actionDone = false;
        Rect v = new Rect();

        inputState.reset();
        inputState.touchCount = 0;
        inputState.clearAll();
        v.clear();

        // Buttons sit at x 100 when left aligned, otherwise at 251.
        int xBtn = !engine.menuLeftAligned ? 151 : 0;

        // Five buttons with ids 7..11, 60 pixels apart from y 73 down to 313. The same Rect is
        // refilled for each one.
        for (int i = 0; i < 5; i++) {
            v.flags = 0x80100000;
            v.id = i + 7;
            v.x = xBtn + 100;
            v.y = (i * 60) + 73;
            v.width = 100;
            v.height = 30;
            inputState.addSprite(v);
        }

        v.flags = 0x80100000;
        v.id = 13;
        v.x = SpriteRenderer.physicalWidth - 40;
        v.y = 23;
        v.width = 40;
        v.height = 40;
        inputState.addSprite(v);
    }

    final void buildButtons() {
        actionDone = false;

        Rect v = new Rect();

        inputState.reset();
        inputState.touchCount = 0;
        inputState.clearAll();
        v.clear();

        // Registers buttonIds 7..17 only. The second row is shifted 20 pixels left, and every box
        // is moved 8 pixels down.
        for (int i = 0; i < 11; i++) {
            int num = buttonIds[i];
            v.flags = Integer.MIN_VALUE;
            v.id = num;
            v.width = 64;
            v.height = 56;
            v.x = buttonX[i];
            v.y = buttonY[i] + 8;
            inputState.addSprite(v);
        }

        v.flags = Integer.MIN_VALUE;
        v.id = 29;
        v.width = 115;
        v.height = 80;
        // Two 115x80 buttons side by side in the bottom-right corner.
        v.x = (SpriteRenderer.physicalWidth - 115);
        v.y = (SpriteRenderer.physicalHeight - 80);
        inputState.addSprite(v);

        v.flags = Integer.MIN_VALUE;
        v.id = 30;
        v.width = 115;
        v.height = 80;
        v.x = (SpriteRenderer.physicalWidth - 230);
        v.y = (SpriteRenderer.physicalHeight - 80);
        inputState.addSprite(v);

        v.flags = Integer.MIN_VALUE;
        v.id = 31;
        v.width = 80;
        v.height = 40;
        v.x = 394;
        v.y = 6;
        inputState.addSprite(v);
    }

    final void resetFlags() {
        adDone = false;
        adReady = false;
        counterK = 0;
    }

    final void drawSprite(Sprite c, int x, int y, int type, int newTrick) {
        if (c == null)
            return;

        int tinted;

        // Only types 1..4 select a TINTS row. Other types draw untinted but leave the static tint
        // values as they were.
        if (type > 0 && type < 5) {
            int[] tint = TINTS[type - 1];
            int r = tint[0];
            int g = tint[1];
            int b = tint[2];
            SpriteCache.tintRed = r;
            SpriteCache.tintGreen = g;
            SpriteCache.tintBlue = b;
            tinted = 1;
        } else {
            tinted = 0;
        }

        int imageId = c.imageId;
        // ids above 1000 refer to sprite sets
        if (imageId > 1000) {
            // A positive newTrick selects the set 20 ids further on.
            int flags = newTrick > 0 ? imageId + 20 : imageId;
            SpriteCache.drawSpriteSet(flags - 1000, c.frame, x + c.offsetX, y + c.offsetY, c.color, tinted, 0);
        } else {
            short spriteFlags = c.flags;
            // Flag 8 draws a sub-rectangle from srcX/srcY and returns at once, so a sprite with
            // this flag never draws its child.
            if ((spriteFlags & 8) != 0) {
                SpriteCache.drawImage(imageId, c.srcX, c.srcY, c.width, c.height,
                                      x + c.offsetX, y + c.offsetY, tinted);
                return;
            }
            if ((spriteFlags & 2) == 0) {
                SpriteCache.drawImage(imageId, c.frame, c.width, c.height,
                                      x + c.offsetX, y + c.offsetY, c.color, tinted);
            } else {
                SpriteCache.drawImageTransformed(imageId, 0, c.frame * c.height, c.width,
                                                 c.height, x + c.offsetX, y + c.offsetY, c.color, tinted);
            }
        }

        Sprite ct = c.child;
        if (ct != null) {
            // Type 5 is outside the tint range, so children are always drawn untinted. Recursion
            // follows the child chain.
            drawSprite(ct, x + ct.attachX, y + ct.attachY, 5, 0);
        }
    }

    final void addEntity(Block c) {
        // Effects beyond 64 are dropped silently.
        if (effectCount >= 64)
            return;
        effects[effectCount++] = c;
    }

    final void drawNumber(int k, int x, int y) {

        int units2 = 10;
        // Two digits only: k = 37 draws 7 at x + 53 and 3 at x + 10. The tens digit is skipped
        // below 10.
        int decimals = k / units2;
        int units = k % units2;
        int margin1 = 10;

        BitmapImage cljava = Assets.loadImage(units, 2068, spriteBank);

        canvas.drawImageAt(0.5f, 0.5f, x + margin1 + 43, y, cljava);

        if (decimals <= 0) {
            return;
        }
        BitmapImage cljava1 = Assets.loadImage(decimals, 2068, spriteBank);
        canvas.drawImageAt(0.5f, 0.5f, x + margin1, y, cljava1);
    }

    /**
     * The caller must keep actorCount below 128. There is no bound check here, unlike addEntity.
     */
    final void spawnUnit(int enemy, int direction, int dependency) {
        actors[actorCount] = new GameState();
        Sprite l = actors[actorCount].data;
        ActionRunner.resetAct(l);

        actors[actorCount].spriteX = 1;
        actors[actorCount].comboByte = (byte) (enemy - 1);

        actors[actorCount].frameIndex = direction;

        // Odd directions face one way: velX 1, groundY near 340, and the unit becomes
        // board.headNode. Even directions use 620 and board.tailNode.
        int fc = direction & 1;
        if (fc != 0) {
            actors[actorCount].velX = 1;
        } else {
            actors[actorCount].velX = 0;
        }

        int index = difficulty;
        // Difficulty 1 gives 10, 2 gives 6, 3 gives 2, 4 and above give 1, and 0 or below gives
        // 12.
        int speedBoost = index == 1 ? 10 : index == 2 ? 6 : index == DIFF_HARD ? 2 : (index >= DIFF_VERY_HARD) ? 1 : 12;

        actors[actorCount].maxHealth = 0;

        Sprite c0 = actors[actorCount].data;
        c0.animSet = GameData.enemyStats[enemy][11];
        c0.animIndex = 0;
        actors[actorCount].jumpByte = (byte) dependency;
        actors[actorCount].height = actors[actorCount].baseHeight =
            (byte) ((GameData.enemyStats[enemy][14] + speedBoost) / 1);
        actors[actorCount].velY = (byte) (GameData.enemyStats[enemy][10] * 2);
        actors[actorCount].spriteY = (byte) GameData.enemyStats[enemy][12];
        // With no bonus running, the item table shifts the start position, airTime and animation,
        // and bit 64 is set below. Otherwise the fixed positions are used.
        int i = bonusTimer;
        if (i == 0) {
            if (fc != 0) {
                actors[actorCount].groundY = 340 - GameData.itemTable[GameData.enemyStats[enemy][16]][1];
            } else {
                actors[actorCount].groundY = 620 + GameData.itemTable[GameData.enemyStats[enemy][16]][1];
            }
            actors[actorCount].airTime =
                (short) ((camera.scale * 81) + GameData.itemTable[GameData.enemyStats[enemy][16]][2]);
        } else {
            if (fc != 0) {
                actors[actorCount].groundY = 340;
            } else {
                actors[actorCount].groundY = 620;
            }
            actors[actorCount].airTime = (short) (camera.scale * 81);
        }

        short[] rules = GameData.enemyStats[enemy];
        actors[actorCount].hitX = actors[actorCount].hitY = rules[0];
        actors[actorCount].category = (byte) rules[15];

        actors[actorCount].hitStun = (rules[7] * camera.scale) * 2;
        actors[actorCount].blockStun = 0;
        actors[actorCount].cooldown = (rules[8]) * 2;
        actors[actorCount].pushBack = (rules[9]) * 2;
        actors[actorCount].hitWidth = 0;
        actors[actorCount].hitHeight = (rules[24]);

        short b = rules[26];
        if (i == 0) {
            c0.animIndex = GameData.itemTable[GameData.enemyStats[enemy][16]][0];
        }
        // Applied after the item-table animation is chosen, so odd directions use the next
        // animation index.
        c0.animIndex += actors[actorCount].velX;
        // Without flag 4 the sprite is anchored at its bottom centre, e.g. width 40 and height 60
        // give bonus -20 and penalty -60.
        if ((c0.flags & 4) == 0) {
            int tmpx = c0.width >> 1;
            actors[actorCount].bonus = -tmpx;
            actors[actorCount].penalty = -c0.height;
            actors[actorCount].posX = tmpx;
            actors[actorCount].posY = 0;
        }
        if (fc != 0) {
            board.headNode = actors[actorCount];
        } else {
            board.tailNode = actors[actorCount];
        }
        actorQueue.interpretAct(c0, actors[actorCount]);
        if (bonusTimer == 0) {
            actors[actorCount].frameIndex |= 64;
            actors[actorCount].data.flags |= 64;
        }

        actorCount++;
    }

    final void drawEntities(int x, int y, int num) {
        Block[] entitys = effects;

        int x2 = (x) - camera.offsetX;
        int y2 = (y) - camera.offsetY;
        // Walks backwards, so later effects are drawn before earlier ones.
        for (int i = effectCount - 1; i >= 0; i--) {
            if (entitys[i] == null) {
                continue;
            }

            // Pass 1 draws only player entities and permanently sets their tintIndex to 4. Any
            // other pass draws only non-player entities.
            if (num == 1) {
                if ((entitys[i].flags & ENT_IS_PLAYER) == 0) {
                    continue;
                }
                Block cl = entitys[i];
                cl.tintIndex = 4;
            } else if ((entitys[i].flags & ENT_IS_PLAYER) != 0) {
                continue;
            }
            if ((entitys[i].flags & ENT_NOT_VISIBLE) != 0) {
                continue;
            }
            int x3 = x2 + entitys[i].x;
            int y3 = y2 + entitys[i].y;

            if ((entitys[i].flags & ENT_IS_PLAYER) == 0) {
                // While flashing, only entities that can damage keep running their actions. The
                // rest are still drawn but frozen.
                if (flashing) {
                    if ((entitys[i].flags & ENT_CAN_DAMAGE) != 0) {
                        actorQueue.executeWithRect(entitys[i].sprite, entitys[i]);
                    }
                } else {
                    actorQueue.executeWithRect(entitys[i].sprite, entitys[i]);
                }
            }
            if (entitys[i].tintIndex > 0) {
                drawSprite(entitys[i].sprite, x3, y3, entitys[i].tintIndex, 0);
            } else if (entitys[i].variant > 0) {
                drawSprite(entitys[i].sprite, x3, y3, 5, entitys[i].variant);
            } else {
                drawSprite(entitys[i].sprite, x3, y3, 5, 0);
            }
            // Debug hit boxes. unlocks[5] must stay in 0..3 to index LINE_COLORS.
            if (GameData.unlocks[1] == 1) {
                int px1 = x3 + entitys[i].boxLeft;
                int py1 = y3 + entitys[i].boxTop;
                int px2 = (x3) + entitys[i].boxRight;
                int py2 = (y3) + entitys[i].boxBottom;
                canvas.drawRectFrame(px1, py1, px2, py2, LINE_COLORS[GameData.unlocks[5]]);
            }
        }
    }

    final void addPower(GameState b, int type) {
        int i = 0;
        if (b == null) {
            return;
        }
        int[] value = {14, 12, 16, 20};
        // The low bit of type is ignored, so 14 and 15 both pick column 0. If nothing matches, i
        // ends at 4, so each spawnTable row needs a fifth column.
        for (i = 0; i < 4; i++) {
            if ((type & 0xfe) == value[i]) {
                break;
            }
        }
        int health = GameData.spawnTable[b.comboByte][i];
        if (difficulty == DIFF_NORMAL) {
            // Truncates toward zero, e.g. 7 * 1.5 = 10.5 becomes 10.
            health = (int) (health * 1.5f);
        } else if (difficulty == DIFF_HARD) {
            health *= 2;
        } else if (difficulty == DIFF_VERY_HARD) {
            health *= 3;
        }
        // The added amount goes into the unit's health, and the new total is also copied into
        // board.scrollY.
        board.scrollY = b.health += health;
    }

}
