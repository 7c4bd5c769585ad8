package com.dalrevan.ChiKuneDoLite;

import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.opengl.GLSurfaceView;
import java.lang.reflect.Array;
import java.util.Random;
import platform.FrameClock;
import platform.GameImage;
import platform.InputState;
import platform.SoundPlayer;
import platform.SpriteDrawer;
import platform.Viewport;
import app.texture.GlTexture;
import view.Camera;

public final class GameRenderer implements GLSurfaceView.Renderer {
    public static final int[] LINE_COLORS = {0xFF0000, 0xFFFF00, 0xFF00, 0xFF};
    static final int[][] TINTS = {
            {200, 200, 200}, {200, -100, -100},
            {-100, -100, -50}, {-100, -100, 100}
    };
    static int globalTimer = 0;
    static int globalCounter = 0;
    public int frameCount;
    public int screenWidth;
    public int screenHeight;

    int clipLeft;
    int clipTop;
    int cameraTarget;
    int clipBottom;

    private GameEngine engine;
    LeaderboardManager leaderboard;

    int roundTimer;
    int roundLimit;
    int resultCode;
    int menuOffset;

    androidx.core.content.b_2 bitmapCache = new androidx.core.content.b_2(3);

    public int phase2 = 1;

    boolean renderStarted = false;
    int cursorX = 0;
    boolean paused = false;
    int cursorY = 0;
    int fadeTimer2 = 0;
    int difficulty = 1;
    int lives = 3;
    boolean debugOn = false;
    public boolean paused2 = false;
    public boolean gameOver = false;
    public boolean busy = false;

    SoundPlayer sound = new SoundPlayer();
    InputState inputState = new InputState();
    Viewport canvas = new Viewport();
    FrameClock clock = new FrameClock();
    SpriteCache spriteBank = new SpriteCache();
    GameData gameData = new GameData();
    ActionRunner actorQueue = new ActionRunner();
    SpriteDrawer drawer = new SpriteDrawer(canvas);

    Fader fader = new Fader();
    Counter animator = new Counter();

    Random random = new Random();

    byte levelCode = 18;
    private int counter = 0;
    boolean resumed = false;

    byte[] clockDigits = {1, 0, 0, 3, 1, 2, 0, 0};
    byte[] saveBuffer = new byte[16];

    int phase = 0;
    boolean started = false;
    boolean enabled = true;
    boolean syncPending = false;

    Camera camera = new Camera();
    Camera background = new Camera();

    int actorCount = 0;
    /**
     * Fixed capacity of 128; the first actorCount entries are live.
     */
    Entity[] actors = new Entity[128];

    StageState board = new StageState();

    int effectCount = 0;
    /**
     * Fixed capacity of 64; the first effectCount entries are live.
     */
    Block[] effects = new Block[64];

    int[] cellPos = new int[2];

    int animStep = 0;
    int animTimer = 0;

    int columnIndex = 0;
    int connectedCount = 0;

    final int[] attackOrder = { 8, 2, 4, 6, 1, 5, 7, 3 };
    final int[] bitMasks = { 0, 0x200000, 0x400000, 0x800000, 0, 0x400000, 0x800000, 0x200000 };
    final int[] buttonTypes = { 9, 9, 9, 9, 10, 10, 10, 10 };
    final int[] buttonDirs = { -1, 1, 1, -1, 0, 0, -1, 1 };
    final int[] dirDy = { -1, -1, 1, 1, -1, 1, 0, 0 };

    boolean countdownActive = false;
    int[] digitOffsets = null;
    int[] countdown = new int[2];
    int elapsedTicks = 0;
    int bonusTimer = 0;
    int phase3 = 0;
    int pendingCount = 0;
    int bonus = 0;
    int countdown2 = 0;

    int countdown3 = 0;

    int frameCounter = 0;

    int[] roundScores = new int[3];
    int flashTimer2 = 0;
    int lastIndex = 0;
    int countdown4 = 0;
    int phaseTicks = 0;
    int dropTimer = 0;
    int waitTimer = 0;
    int blinkIndex = 0;
    final int[] blinkFrames = { 84, 85, 86, 85 };

    boolean menuVisible = true;
    int menuState = 0;
    int speed = 0;
    int cursor = 0;
    final int[] buttonIds = { 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18 };
    Sprite spriteA = new Sprite();
    int fadeTimer = 0;
    float scale = 1.0F;
    int[] spawnX = new int[3];
    int[] spawnY = new int[3];

    int shareState = 0;

    int nextPhase = 0;

    byte[] inputBytes = new byte[128];
    boolean inputReady = false;
    int selectedIndex = 0;
    int selectionTimer = 0;
    /**
     * Twelve buttons in three rows of four at y 60, 130 and 200; the middle row sits 20 pixels
     * further left.
     */
    final int[] buttonX = {
            180, 248, 316, 384, 160, 228, 296, 364, 180, 248, 316, 384
    };
    final int[] buttonY = {
            60, 60, 60, 60, 130, 130, 130, 130, 200, 200, 200, 200
    };
    final int[] iconIds = {
            201, 202, 203, 204, 205, 206, 207, 208, 209, 210, 220, 0
    };

    int pauseTimer = 0;

    int[] levelByPlayer = { 0, 0 };
    int[] keyIndex = { 0, 0 };
    int activePlayer = 0;
    final int[] keyTable = { 1,  2, 3, 4, 5, 6, 7, 8, 9, 10, -1, 0 };

    Sprite cursorA = new Sprite();
    Sprite cursorB = new Sprite();

    int menuIndex = 0;
    int levelLimit = 9;
    int scoreValue = 2148;
    int scoreTicks = 0;

    int[] digitSpriteIds = { 100, 101, 102, 103, 104, 105, 106, 107, 108, 109 };

    boolean flashing = false;
    int flashMode = 0;
    int flashTimer = 0;

    final int[] walkFrames = { 24, 23, 24, 24, 23, 24, 23, 24 };
    final int[] frameDelays = { 24, 23, 24, 24, 23, 24, 24, 24 };
    int inputMode = 0;
    int animState = 0;
    int moveIndex = 0;

    int historyCount = 0;
    int[] moveHistory = new int[3];
    final int[][][] hitboxTable = {
        {{1, 15, 8, 1}, {1, 20, 8, 32}}, {{1, 15, 8, 2}, {1, 20, 8, 32}},
        {{1, 15, 8, 1}, {1, 20, 8, 32}}, {{1, 15, 8, 8}, {1, 20, 8, 32}},
        {{1, 15, 8, 2}, {1, 20, 8, 32}}, {{1, 15, 8, 4}, {1, 20, 8, 32}},
        {{1, 15, 8, 4}, {1, 20, 8, 32}}, {{1, 15, 8, 1}, {1, 20, 8, 32}},
        {{1, 15, 8, 2}, {1, 20, 8, 32}}, {{1, 15, 8, 1}, {1, 20, 8, 32}}
    };

    int tableIndex = 0;
    final int[] digitSpacings = { 7, 7, 5 };
    int[][] levelGrid = null;

    int finishState = 0;
    int resultTimer = 0;
    int resultIndex = 0;

    boolean drawEnabled = true;
    public long connectStartMillis = 0L;
    int networkState = 0;
    int adPhase = 0;
    int rowHeight = 48;

    boolean adDone = false;
    boolean adReady = false;

    int counterK = 0;

    ChiKuneDo game;
    public ChiKuneDo activity;

    public GameRenderer(ChiKuneDo activity) {
        this.game = activity;
        this.activity = activity;
        init();
    }

    private void init() {
        busy = false;
        inputState.clearAll();
        if (!paused2) {
            paused2 = true;
        }
        game = game.activity;
        // Seeded from the clock so each launch differs.
        random.setSeed(System.currentTimeMillis());
        started = false;
        setState(1);
        inputState.init(activity);
        sound.init(activity);
        bitmapCache.a(activity);
        screenWidth = Viewport.physicalWidth;
        screenHeight = Viewport.physicalHeight;
        // Identity mapping for all 128 input indices.
        for (int i = 0; i < 128; i++) {
            InputState.indexMap[i] = i;
        }
        FrameClock.init();
        FrameClock.start();
        SpriteCache.input = inputState;
        SpriteCache.viewport = canvas;
        SpriteCache.bitmapCache = bitmapCache;
        // SpriteCache fields are static, so every slot is cleared here.
        for (int i = 0; i < 4096; i++) {
            SpriteCache.imageCache[i] = null;
            SpriteCache.slotCache[i] = null;
        }
        SpriteCache.clearSpriteSets();
        for (int i = 0; i < 6; i++) {
            SpriteCache.loadedFiles[i] = null;
        }
        for (int i = 0; i < 8; i++) {
            SpriteCache.fileData[i] = null;
        }
        SpriteCache.grayTables = null;
        // per-channel luminance weight tables (11%, 59%, 30%)
        SpriteCache.grayTables = (int[][]) Array.newInstance(int.class, 3, 256);
        for (int i = 0; i < 256; i++) {
            int[][] tables = SpriteCache.grayTables;
            tables[0][i] = i * 11 / 100;
            tables[1][i] = i * 59 / 100;
            tables[2][i] = i * 30 / 100;
        }
        Fader text = fader;
        text.activity = game;
        text.viewport = canvas;
        text.drawer = drawer;
        text.spriteCache = spriteBank;
        text.actionRunner = actorQueue;
        text.bitmapCache = bitmapCache;
        text.marginX = 6;
        text.marginY = 6;
        text.color = 0x1000000;
        text.current = null;
        camera.reset();
        background.reset();
        counter = 0;
        engine = game.engine;
        leaderboard = game.leaderboard;
        new PorterDuffColorFilter(0x7F000000, PorterDuff.Mode.SRC_ATOP);
    }

    /**
     * Boxes are half-open, so touching edges do not overlap. The box spans groundY+bonus to
     * groundY+extentX across and airTime+penalty to airTime+extentY down; groundY 100, bonus -20
     * and extentX 20 give 80 to 120.
     */
    static boolean overlaps(int left, int top, int right, int bottom, Entity entity) {
        int x = entity.groundY;
        int boxLeft = entity.bonus + x;
        int y = entity.airTime;
        int boxTop = entity.penalty + y;
        int boxRight = x + entity.extentX;
        int boxBottom = y + entity.extentY;
        if (boxRight <= left) {
            return false;
        }
        if (boxBottom <= top) {
            return false;
        }
        if (boxLeft >= right) {
            return false;
        }
        return boxTop < bottom;
    }

    /**
     * 648 is the floor for airTime. Only downward moves are clamped: airTime 640 with dy 12 snaps
     * to 648 and returns 0; upward moves pass unchanged.
     */
    static int clampToGround(Entity entity, int dy) {
        if (dy > 0 && entity.airTime + dy > 648) {
            dy = 0;
            entity.airTime = 648;
        }
        return dy;
    }

    static void applyMoveStep(Entity entity, int code) {
        int[] codes = {14, 12, 16, 20};
        int column;
        // An unmatched code leaves column at 4, so the powerGains row is read at its fifth entry.
        for (column = 0; column < 4 && (code & 0xfe) != codes[column]; column++) {}
        short gain = GameData.powerGains[entity.characterId][column];
        // The compound addition narrows to short; the result is capped at maxHitWidth from above
        // only.
        short power = entity.hitWidth += gain;
        short maxPower = entity.maxHitWidth;
        if (power > maxPower) {
            entity.hitWidth = maxPower;
        }
    }

    final void clearSprites() {
        // Clears every slot, not only the first effectCount, dropping sprite and owner references.
        for (int j = 63; j >= 0; j--) {
            Block block = effects[j];
            if (block != null) {
                block.sprite = null;
                block.owner = null;
            }
            effects[j] = null;
        }
        effectCount = 0;
    }

    final void updateSprites() {
        int count = effectCount;
        if (count <= 0) {
            return;
        }
        Block[] blocks = effects;
        // Walks backwards from the count taken at entry, so blocks appended by spawnSprite during
        // this pass wait until the next frame to be updated.
        for (int index = count - 1; index >= 0; index--) {
            Block node = blocks[index];
            // While flashing, only blocks carrying 0x200000 advance; all others are skipped whole,
            // lifetime included. The flag is dropped once flashTimer reaches zero, so such a block
            // still updates this frame and freezes like the rest on the next.
            if (flashing) {
                int flags = node.flags;
                if ((0x200000 & flags) == 0) {
                    continue;
                }
                if (flashTimer <= 0) {
                    node.flags = flags & ~0x200000;
                }
            }
            node.lifetime--;
            int mode = node.flags & 0x1f;
            short boxLeft = node.boxLeft;
            if (boxLeft != 0 || node.boxTop != 0 || node.boxRight != 0 || node.boxBottom != 0) {
                int blockX = node.posX;
                int probeLeft = boxLeft + blockX;
                int blockY = node.posY;
                int probeTop = node.boxTop + blockY;
                int probeRight = blockX + node.boxRight;
                int probeBottom = blockY + node.boxBottom;
                // Actors are searched from last to first, and the first one that qualifies takes
                // the hit; -1 means none did.
                int entityIndex = actorCount - 1;
                while (true) {
                    if (entityIndex < 0) {
                        entityIndex = -1;
                        break;
                    }
                    Entity entity = actors[entityIndex];
                    int side = node.flags & 0x200;
                    // only actors of the other side that can currently be hit
                    if ((side == 0 || (entity.frameIndex & 1) == 0) && (side != 0 || (entity.frameIndex & 2) == 0)
                            && (entity.frameTick & 0x90000) == 0 && (entity.frameIndex & 0x900010) == 0
                            && overlaps(probeLeft, probeTop, probeRight, probeBottom, entity)) {
                        break;
                    }
                    entityIndex--;
                }
                if (entityIndex >= 0) {
                    Entity entity = actors[entityIndex];
                    int facing = entity.velX & 1;
                    int damage = node.damage;
                    // Only the tail node's blocks scale with difficulty, truncated: a damage of 25
                    // becomes 30 at level 2, 32 at level 3 and 35 at level 4 or above.
                    if (board.tailNode == node.owner) {
                        int level = difficulty;
                        if (level == 2) {
                            damage = (int) (damage * 1.2F);
                        } else if (level == 3) {
                            damage = (int) (damage * 1.3F);
                        } else if (level >= 4) {
                            damage = (int) (damage * 1.4F);
                        }
                    }
                    // Bit 0x8000000 on the target divides damage by unlocks[14] with integer
                    // division and picks sound 28 over 29; it also withholds the power gain below.
                    if ((entity.frameIndex & 0x8000000) != 0) {
                        damage /= GameData.unlocks[14];
                        sound.playSound(28);
                    } else {
                        sound.playSound(29);
                    }
                    int state = entity.frameIndex;
                    if ((state & 0x4000000) != 0) {
                        damage = 0;
                    }
                    if ((state & 0x8000000) == 0) {
                        addPower(node.owner, node.attackCode);
                    }
                    int delta = -damage;
                    // Health changes only while animStep is zero or less, and is kept within 0 to
                    // hitY.
                    if (animStep <= 0) {
                        if ((entity.hitX += delta) < 0) {
                            entity.hitX = 0;
                        }
                        short health = entity.hitX;
                        short maxHealth = entity.hitY;
                        if (health >= maxHealth) {
                            entity.hitX = maxHealth;
                        }
                    }
                    int attackCode = node.attackCode;
                    // Masking with 0xfe treats codes 20 and 21 alike; neither adds move power to
                    // the attacker.
                    if ((attackCode & 0xfe) != 20) {
                        applyMoveStep(node.owner, attackCode);
                    }
                    // A hit that empties health while animTimer is below 2 marks the block's
                    // sprite with 0x80, drops the target's 0x8000000 bit and starts flash mode 1.
                    if (entity.hitX <= 0 && animTimer < 2) {
                        node.sprite.typeFlags |= 0x80;
                        entity.frameIndex &= 0xf7ffffff;
                        flashMode = 1;
                        flashTimer = GameData.unlocks[22];
                    }
                    int hitState = entity.frameIndex;
                    // The reaction plays only when neither 0x4000000 nor 0x8000000 is set. Act 32
                    // plus facing is used for a target above the 648 floor or a sprite marked
                    // 0x80; act 28 plus facing for a target at the floor.
                    if ((0xc000000 & hitState) == 0) {
                        if ((node.sprite.typeFlags & 0x80) == 0) {
                            if (entity.airTime < 648) {
                                entity.data.value = facing + 32;
                                entity.frameIndex = (hitState | 0x80000000) & ~0x60000;
                            } else {
                                entity.data.value = facing + 28;
                            }
                        } else {
                            entity.data.value = facing + 32;
                            entity.frameIndex = (hitState | 0x80000000) & ~0x60000;
                        }
                        entity.frameIndex &= ~0x60000;
                        actorQueue.interpretAct(entity.data, entity);
                        entity.frameIndex |= 0x800000;
                        Entity attacker = node.owner;
                        // attackByte counts consecutive hits and is cast to byte, so it wraps
                        // negative after 127; guardByte keeps its peak. losses is refilled from
                        // unlocks[23] on each counted hit.
                        if (attacker.losses > 0 || attacker.attackByte == 0) {
                            attacker.losses = GameData.unlocks[23];
                            byte combo = (byte) (attacker.attackByte + 1);
                            attacker.attackByte = combo;
                            if (combo > attacker.guardByte) {
                                attacker.guardByte = combo;
                            }
                        }
                    }
                    // The spark sits on the block edge facing the target, halfway down the box:
                    // with posY 100, boxTop 10 and boxBottom 50 it lands at y 130.
                    short edge = node.boxRight;
                    int nodeX = node.posX;
                    if (nodeX > entity.groundY) {
                        edge = node.boxLeft;
                    }
                    int sparkY = Math.abs(node.boxBottom - node.boxTop) / 2 + (node.posY + node.boxTop);
                    if ((entity.frameIndex & 0x8000000) == 0) {
                        if ((node.attackCode & 0xfe) != 20) {
                            spawnSprite(node.owner, 12, 0, 10, nodeX + edge, sparkY);
                        } else {
                            spawnSprite(node.owner, 12, 6, 10, nodeX + edge, sparkY);
                        }
                    } else {
                        spawnSprite(node.owner, 12, 4, 10, nodeX + edge, sparkY);
                    }
                    // The 0x800 flag goes on whatever block now ends the list; it feeds the early
                    // expiry check below.
                    effects[effectCount - 1].flags |= 0x800;
                    Entity owner = node.owner;
                    byte[] pattern = GameData.patterns[owner.data.hitRight];
                    byte effectId = pattern[6];
                    if (effectId >= 0) {
                        spawnSprite(owner, pattern[0], effectId, 10, node.posX, node.posY);
                        effects[effectCount - 1].flags |= 0x800;
                    }
                    int afterState = entity.frameIndex;
                    if ((afterState & 0x4000000) == 0) {
                        entity.target = null;
                        entity.frameIndex = afterState & ~0x10000;
                        entity.holdTimer = 0;
                        entity.holdCount = 0;
                    }
                    // A 28 or 29 reaction, or the 0x8000000 state, pushes the target by
                    // unlocks[20], direction chosen by whether velX is zero, limited by limitPush.
                    if ((entity.data.value & 0xfe) == 28 || (entity.frameIndex & 0x8000000) != 0) {
                        int push = limitPush(entity, entity.velX == 0 ? (int) GameData.unlocks[20] : -GameData.unlocks[20]);
                        entity.groundY += push;
                    }
                    // Zeroing lifetime makes a block hit at most one actor and gets it removed in
                    // the sweep below.
                    node.lifetime = 0;
                } else {
                    // With no actor struck, the block checks live blocks of the opposite side; the
                    // first overlapping one cancels both, and each owner's pattern effect spawns
                    // where its block stood.
                    for (int k = effectCount - 1; k >= 0; k--) {
                        Block other = effects[k];
                        if (node != other && other.lifetime > 0) {
                            short otherLeft = other.boxLeft;
                            // Blocks with zero left, right and bottom offsets are skipped; boxTop
                            // is not checked here.
                            if (otherLeft == 0 && other.boxBottom == 0 && other.boxRight == 0) {
                                continue;
                            }
                            int otherSide = other.flags & 0x200;
                            // only blocks of opposite sides cancel each other
                            if ((otherSide == 0 || (node.flags & 0x200) == 0)
                                    && (otherSide != 0 || (node.flags & 0x200) != 0)) {
                                int otherX = other.posX;
                                int otherY = other.posY;
                                int otherTop = other.boxTop + otherY;
                                int otherRight = otherX + other.boxRight;
                                int otherBottom = otherY + other.boxBottom;
                                int nodeX = node.posX;
                                int nodeLeft = node.boxLeft + nodeX;
                                int nodeY = node.posY;
                                int nodeTop = node.boxTop + nodeY;
                                int nodeRight = node.boxRight + nodeX;
                                int nodeBottom = node.boxBottom + nodeY;
                                if (nodeRight > otherLeft + otherX && nodeBottom > otherTop
                                        && nodeLeft < otherRight && nodeTop < otherBottom) {
                                    node.lifetime = 0;
                                    other.lifetime = 0;
                                    Entity owner = node.owner;
                                    byte[] pattern = GameData.patterns[owner.data.hitRight];
                                    byte effectId = pattern[6];
                                    if (effectId >= 0) {
                                        spawnSprite(owner, pattern[0], effectId, 10, nodeX, nodeY);
                                        effects[effectCount - 1].flags |= 0x800;
                                    }
                                    Entity otherOwner = other.owner;
                                    byte[] otherPattern = GameData.patterns[otherOwner.data.hitRight];
                                    byte otherEffectId = otherPattern[6];
                                    if (otherEffectId >= 0) {
                                        spawnSprite(otherOwner, otherPattern[0], otherEffectId, 10, other.posX, other.posY);
                                        effects[effectCount - 1].flags |= 0x800;
                                    }
                                    break;
                                }
                            }
                        }
                    }
                }
            }
            // A block flagged 0x800 whose sprite has typeFlags bit 1 expires at once.
            if ((node.flags & 0x800) != 0 && (node.sprite.typeFlags & 1) != 0) {
                node.lifetime = -1;
            }
            int lifetime = node.lifetime;
            if (lifetime > 0) {
                // Mode 1 tracks its owner's groundY and airTime; modes 2 and 11 move by stepX each
                // frame; mode 3 alternates posY between 0 and 1 and lives until scrollX bit 0 is
                // clear, then clears scrollX's low two bits.
                if (mode == 1) {
                    Entity owner = node.owner;
                    node.posX = owner.groundY;
                    node.posY = owner.airTime;
                } else if (mode == 2) {
                    node.posX += node.stepX;
                    node.posY += 0;
                } else if (mode == 3) {
                    node.posY = (frameCount & 1) + 0;
                    lifetime++;
                    node.lifetime = lifetime;
                    StageState stage = board;
                    int scroll = stage.scrollX;
                    if ((scroll & 1) == 0) {
                        stage.scrollX = scroll & ~3;
                        node.lifetime = -1;
                    }
                } else if (mode == 11) {
                    int x = node.posX + node.stepX;
                    node.posX = x;
                    node.posY += 0;
                    short height = node.sprite.srcHeight;
                    // Mode 11 expires once it is srcHeight beyond either end of the 0 to 960
                    // range.
                    if (x + height < 0 || x - height > 960) {
                        node.lifetime = -1;
                    }
                }
            }
        }
        // remove expired blocks by moving the last one into their slot
        for (int k = 0; k < effectCount; k++) {
            Block block = effects[k];
            if (block.lifetime <= 0) {
                block.sprite = null;
                block.owner = null;
                effects[k] = null;
                int last = effectCount - 1;
                effects[k] = effects[last];
                // The k-- re-examines the block moved into this slot; the order of effects is not
                // kept.
                k--;
                effectCount = last;
            }
        }
    }

    /**
     * Walks every slot from 4095 down, releasing each texture before dropping its image.
     */
    final void releaseTextures() {
        int j = 4095;
        try {
            while (j >= 0) {
                GameImage image = SpriteCache.imageCache[j];
                if (image != null) {
                    GlTexture texture = image.texture;
                    if (texture != null) {
                        texture.release();
                    }
                    image.texture = null;
                }
                SpriteCache.imageCache[j] = null;
                if (SpriteCache.slotCache[j] != null) {
                    // Bounded by both count and the frames length, so a count larger than the
                    // array cannot overrun it.
                    for (int frame = 0; frame < SpriteCache.slotCache[j].count
                            && frame < SpriteCache.slotCache[j].frames.length; ++frame) {
                        GameImage frameImage = SpriteCache.slotCache[j].frames[frame];
                        if (frameImage != null) {
                            GlTexture texture = frameImage.texture;
                            if (texture != null) {
                                texture.release();
                            }
                            frameImage.texture = null;
                        }

                        SpriteCache.slotCache[j].frames[frame] = null;
                    }
                }

                SpriteCache.slotCache[j] = null;
                --j;
            }
        } catch (Exception e) {
            // After an exception the slots are only nulled; textures not yet reached are not
            // released.
            for (int k = 0; k < 4096; k++) {
                SpriteCache.imageCache[k] = null;
                SpriteCache.slotCache[k] = null;
            }
        }

        SpriteCache.clearSpriteSets();
        this.drawer.clear();
        this.levelGrid = null;
    }

    final void loadLevel(int round) {
        // Textures and the level grid are dropped before any unit is spawned.
        this.releaseTextures();
        this.busy = false;
        this.clearActors();
        this.camera.resetPosition();
        this.camera.resetTarget();
        this.camera.resetLimits();
        int offsetX = Viewport.offsetX;
        // Clip bounds reach 32 pixels past each side of the visible area.
        this.clipLeft = offsetX - 32;
        int offsetY = Viewport.offsetY;
        this.clipTop = offsetY - 32;
        this.cameraTarget = offsetX + Viewport.physicalWidth + 32;
        this.clipBottom = offsetY + Viewport.physicalHeight + 32;
        this.clearActors();
        this.spawnUnit(this.cellPos[0], 1, 0);
        // When both units share the value in column 15 of enemyStats, the second unit is spawned
        // with 1 as its last argument instead of 0.
        if (GameData.enemyStats[this.cellPos[0]][15] == GameData.enemyStats[this.cellPos[1]][15]) {
            this.spawnUnit(this.cellPos[1], 2, 1);
        } else {
            this.spawnUnit(this.cellPos[1], 2, 0);
        }

        if (this.animTimer == 1 && this.columnIndex > 1) {
            this.board.headNode.hitX = this.board.stageIndex;
        }

        StageState stage = this.board;
        Entity head = stage.headNode;
        head.health = stage.tileOffsets[0];
        // Round 0 sets only the head's health; later rounds also restore the tail's health and
        // both units' bytes and hitWidth from the stage.
        if (round > 0) {
            Entity tail = stage.tailNode;
            tail.health = stage.tileOffsets[1];
            head.moveByte = stage.animFrames[0];
            tail.moveByte = stage.animFrames[1];
            head.attackByte = stage.animTimers[0];
            tail.attackByte = stage.animTimers[1];
            head.hitWidth = stage.animPositions[0];
            tail.hitWidth = stage.animPositions[1];
        }

        this.clearSprites();
        this.updateSprites2();
        this.prepareEntity(this.board.headNode);
        Entity player = this.board.headNode;
        if (player != null) {
            player.blockStun = 0;
        }
    }

    /**
     * True on the frame key 12, 23 or 1 is first pressed.
     */
    final boolean hasInput() {
        return inputState.isJustPressed(12) || inputState.isJustPressed(23)
                || inputState.isJustPressed(1) || inputState.isJustPressed(23);
    }

}
