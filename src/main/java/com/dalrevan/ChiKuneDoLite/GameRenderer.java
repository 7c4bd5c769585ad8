package com.dalrevan.ChiKuneDoLite;

import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.opengl.GLSurfaceView;

import androidx.core.content.LanguageSetting;

import app.engine.AssetFileStore;
import app.engine.BitmapImage;
import app.engine.FontTextRenderer;
import app.engine.FpsCounter;
import app.engine.Rect;
import app.engine.SoundManager;
import app.engine.SpriteRenderer;
import app.texture.GlTexture;

import java.io.PrintStream;
import java.lang.reflect.Array;
import java.util.Random;
import java.util.Timer;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The game's {@link GLSurfaceView.Renderer}: holds the game and menu state and draws the menu screens.
 */
public final class GameRenderer implements GLSurfaceView.Renderer {
    static final int STATE_ATTACK_1 = 20;
    static final int STATE_ATTACK_2 = 10;
    static final int STATE_ATTACK_3 = 15;
    static final int STATE_BLOCK_HIT = 30;
    public static final int MAX_ACTORS = 128;
    public static final int MAX_EFFECTS = 64;
    public static final int FRAME_STAND_RIGHT = 0;
    private static final int DIFF_NORMAL = 2;
    private static final int DIFF_HARD = 3;
    private static final int DIFF_VERY_HARD = 4;
    private static final int ENT_IS_PLAYER = 0x00020000;
    private static final int ENT_NOT_VISIBLE = 0x00002000;
    private static final int ENT_CAN_DAMAGE = 0x00200000;
    public static final int[] LINE_COLORS = {0xFF0000, 0xFFFF00, 0xFF00, 0xFF};
    static final int[][] TINTS = {
            {200, 200, 200}, {200, -100, -100},
            {-100, -100, -50}, {-100, -100, 100}
    };
    static int shakeFrames = 0;
    static int shakeLevel = 0;
    public int frameCount;
    public int screenWidth;
    public int screenHeight;
    int clipLeft;
    int clipTop;
    int clipRight;
    int clipBottom;
    private AdManager adManager;
    LeaderboardManager leaderboard;
    int leftFighterX;
    int rightFighterX;
    int lifeTarget;
    int delayTicks;
    androidx.core.content.LanguageSetting languageSetting = new androidx.core.content.LanguageSetting(3);
    public int runState = 1;
    boolean renderStarted = false;
    int optionsStep = 0;
    boolean savedSoundEnabled = false;
    int savedLanguage = 0;
    int cursorIndex = 0;
    int difficulty = 1;
    int difficultyCount = 3;
    boolean debugOn = false;
    public boolean alive = false;
    public boolean gameOver = false;
    public boolean busy = false;
    SoundManager soundPlayer = new SoundManager();
    AssetFileStore inputState = new AssetFileStore();
    SpriteRenderer canvas = new SpriteRenderer();
    FpsCounter clock = new FpsCounter();
    SpriteCache spriteBank = new SpriteCache();
    GameData gameData = new GameData();
    ActionRunner actorQueue = new ActionRunner();
    FontTextRenderer drawer = new FontTextRenderer(canvas);
    StageRenderer messageWindow = new StageRenderer();
    Counter animator = new Counter();
    Random random = new Random();
    byte musicId = 18;
    private int phase = 0;
    boolean started = false;
    byte[] config = {1, 0, 0, 3, 1, 2, 0, 0};
    byte[] gameSave = new byte[16];
    int pendingSoundId = 0;
    boolean dirty = false;
    boolean soundEnabled = true;
    boolean active = false;
    Camera camera = new Camera();
    Camera background = new Camera();
    int actorCount = 0;
    Entity[] actors = new Entity[MAX_ACTORS];
    StageState board = new StageState();
    int effectCount = 0;
    int roundCount = 0;
    Block[] effects = new Block[MAX_EFFECTS];
    int[] cellPos = new int[2];
    int animStep = 0;
    int gameMode = 0;
    int columnIndex = 0;
    int connectedCount = 0;
    final int[] attackOrder = { 8, 2, 4, 6, 1, 5, 7, 3 };
    final int[] bitMasks = { 0, 0x200000, 0x400000, 0x800000, 0, 0x400000, 0x800000, 0x200000 };
    final int[] buttonTypes = { 9, 9, 9, 9, 10, 10, 10, 10 };
    final int[] buttonDirs = { -1, 1, 1, -1, 0, 0, -1, 1 };
    final int[] dirDy = { -1, -1, 1, 1, -1, 1, 0, 0 };
    boolean actionDone = false;
    int[] digitOffsets = null;
    int[] countdown = new int[2];
    int roundIntroStep = 0;
    int bonusTimer = 0;
    int roundEndStep = 0;
    int pendingCount = 0;
    int levelBonus = 0;
    int gameOverStep = 0;
    int endingStep = 0;
    int fireworksTick = 0;
    int[] roundScores = new int[3];
    int recordTimer = 0;
    int lastIndex = 0;
    int introCountdown = 0;
    int phaseTicks = 0;
    int gameTimer = 0;
    int waitTimer = 0;
    int titleFrame = 0;
    final int[] titleFrames = { 84, 85, 86, 85 };
    boolean titleMode = true;
    int menuState = 0;
    int speed = 0;
    int cursor = 0;
    final int[] buttonIds = { 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18 };
    Sprite previewSprite = new Sprite();
    int exitDialogState = 0;
    float scale = 1.0F;
    int[] spawnX = new int[3];
    int[] spawnY = new int[3];
    int menuSelection = 0;
    int nextPhase = 0;
    byte[] rankingBuffer = new byte[128];
    boolean rankingOpen = false;
    int selectedIndex = 0;
    int upgradeStep = 0;
    final int[] buttonX = {
            180, 248, 316, 384, 160, 228, 296, 364, 180, 248, 316, 384
    };
    final int[] buttonY = {
            60, 60, 60, 60, 130, 130, 130, 130, 200, 200, 200, 200
    };
    final int[] iconIds = {
            201, 202, 203, 204, 205, 206, 207, 208, 209, 210, 220, 0
    };
    int characterSelectStep = 0;
    int[] levelByPlayer = { 0, 0 };
    int[] keyIndex = { 0, 0 };
    int activePlayer = 0;
    final int[] keyTable = { 1,  2, 3, 4, 5, 6, 7, 8, 9, 10, -1, 0 };
    Sprite playerSprite = new Sprite();
    Sprite opponentSprite = new Sprite();
    int introStep = 0;
    int backgroundCount = 9;
    int backgroundImageId = 2148;
    int backgroundIndex = 0;
    int[] backgroundIds = { 100, 101, 102, 103, 104, 105, 106, 107, 108, 109 };
    boolean flashing = false;
    int flashMode = 0;
    int flashTimer = 0;
    final int[] hitSounds = { 24, 23, 24, 24, 23, 24, 23, 24 };
    final int[] blockSounds = { 24, 23, 24, 24, 23, 24, 24, 24 };
    int inputMode = 0;
    int animState = 0;
    int patternTimer = 0;
    int inputCount = 0;
    int[] inputBuffer = new int[3];
    final int[][][] comboPatterns = {
        {{1, 15, 8, 1}, {1, 20, 8, 32}}, {{1, 15, 8, 2}, {1, 20, 8, 32}},
        {{1, 15, 8, 1}, {1, 20, 8, 32}}, {{1, 15, 8, 8}, {1, 20, 8, 32}},
        {{1, 15, 8, 2}, {1, 20, 8, 32}}, {{1, 15, 8, 4}, {1, 20, 8, 32}},
        {{1, 15, 8, 4}, {1, 20, 8, 32}}, {{1, 15, 8, 1}, {1, 20, 8, 32}},
        {{1, 15, 8, 2}, {1, 20, 8, 32}}, {{1, 15, 8, 1}, {1, 20, 8, 32}}
    };
    int quitDelay = 0;
    final int[] digitSpacingTable = { 7, 7, 5 };
    int[][] numberOffsets = null;
    int splashStep = 0;
    int finishState = 0;
    int glState = 0;
    int resultIndex = 0;
    boolean drawEnabled = true;
    public long connectStartMillis = 0L;
    int networkState = 0;
    int adPhase = 0;
    int bannerHeight = 48;
    boolean adDone = false;
    boolean adReady = false;
    int slowFrameCount = 0;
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
        if (!alive) {
            alive = true;
        }
        game = game.activity;
        // Seeded from the clock so each launch differs.
        random.setSeed(System.currentTimeMillis());
        dirty = false;
        setState(1);
        inputState.init(activity);
        soundPlayer.init(activity);
        languageSetting.setContext(activity);
        screenWidth = SpriteRenderer.physicalWidth;
        screenHeight = SpriteRenderer.physicalHeight;
        // Identity mapping for all 128 input indices.
        for (int i = 0; i < 128; i++) {
            AssetFileStore.indexMap[i] = i;
        }
        FpsCounter.reset();
        FpsCounter.setCoarseInterval();
        SpriteCache.byteReader = inputState;
        SpriteCache.renderer = canvas;
        SpriteCache.context = languageSetting;
        // SpriteCache fields are static, so every slot is cleared here.
        for (int i = 0; i < 4096; i++) {
            SpriteCache.imageCache[i] = null;
            SpriteCache.slotCache[i] = null;
        }
        SpriteCache.clearSpriteSets();
        for (int i = 0; i < 6; i++) {
            SpriteCache.imageFiles[i] = null;
        }
        for (int i = 0; i < 8; i++) {
            SpriteCache.pakImageFiles[i] = null;
        }
        SpriteCache.colorLut = null;
        // per-channel luminance weight tables (11%, 59%, 30%)
        SpriteCache.colorLut = (int[][]) Array.newInstance(int.class, 3, 256);
        for (int i = 0; i < 256; i++) {
            int[][] tables = SpriteCache.colorLut;
            tables[0][i] = i * 11 / 100;
            tables[1][i] = i * 59 / 100;
            tables[2][i] = i * 30 / 100;
        }
        StageRenderer window = messageWindow;
        window.activity = game;
        window.screen = canvas;
        window.font = drawer;
        window.spriteCache = spriteBank;
        window.actionRunner = actorQueue;
        window.contentDir = languageSetting;
        window.paddingX = 6;
        window.paddingY = 6;
        window.flags = 0x1000000;
        window.text = null;
        camera.reset();
        background.reset();
        phase = 0;
        adManager = game.adManager;
        leaderboard = game.leaderboardManager;
        new PorterDuffColorFilter(0x7F000000, PorterDuff.Mode.SRC_ATOP);
    }

    /**
     * Boxes are half-open, so touching edges do not overlap. The box spans x+boxLeft to
     * x+boxRight across and y+boxTop to y+boxBottom down; x 100, boxLeft -20
     * and boxRight 20 give 80 to 120.
     */
    static boolean overlaps(int left, int top, int right, int bottom, Entity entity) {
        int x = entity.x;
        int boxLeft = entity.boxLeft + x;
        int y = entity.y;
        int boxTop = entity.boxTop + y;
        int boxRight = x + entity.boxRight;
        int boxBottom = y + entity.boxBottom;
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
     * 648 is the floor for y. Only downward moves are clamped: y 640 with dy 12 snaps
     * to 648 and returns 0; upward moves pass unchanged.
     */
    static int clampToGround(Entity entity, int dy) {
        if (dy > 0 && entity.y + dy > 648) {
            dy = 0;
            entity.y = 648;
        }
        return dy;
    }

    static void applyMoveStep(Entity entity, int code) {
        int[] codes = {14, 12, 16, 20};
        int column;
        // An unmatched code leaves column at 4, so the comboTable row is read at its fifth entry.
        for (column = 0; column < 4 && (code & 0xfe) != codes[column]; column++) {}
        short gain = GameData.comboTable[entity.comboByte][column];
        // The compound addition narrows to short; the result is capped at maxPower from above
        // only.
        short power = entity.power += gain;
        short maxPower = entity.maxPower;
        if (power > maxPower) {
            entity.power = maxPower;
        }
    }

    final void clearEffects() {
        // Clears every slot, not only the first effectCount, dropping sprite and owner references.
        for (int j = MAX_EFFECTS - 1; j >= 0; j--) {
            Block block = effects[j];
            if (block != null) {
                block.position = null;
                block.entity = null;
            }
            effects[j] = null;
        }
        effectCount = 0;
    }

    final void updateEffects() {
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
            node.timer--;
            int mode = node.flags & 0x1f;
            short boxLeft = node.boxLeft;
            if (boxLeft != 0 || node.boxTop != 0 || node.boxRight != 0 || node.boxBottom != 0) {
                int blockX = node.x;
                int probeLeft = boxLeft + blockX;
                int blockY = node.y;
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
                    int damage = node.cost;
                    // Only the tail node's blocks scale with difficulty, truncated: a damage of 25
                    // becomes 30 at level 2, 32 at level 3 and 35 at level 4 or above.
                    if (board.tailNode == node.entity) {
                        int level = difficulty;
                        if (level == DIFF_NORMAL) {
                            damage = (int) (damage * 1.2F);
                        } else if (level == DIFF_HARD) {
                            damage = (int) (damage * 1.3F);
                        } else if (level >= DIFF_VERY_HARD) {
                            damage = (int) (damage * 1.4F);
                        }
                    }
                    // Bit 0x8000000 on the target divides damage by unlocks[14] with integer
                    // division and picks sound 28 over 29; it also withholds the power gain below.
                    if ((entity.frameIndex & 0x8000000) != 0) {
                        damage /= GameData.unlocks[14];
                        soundPlayer.playSound(28);
                    } else {
                        soundPlayer.playSound(29);
                    }
                    int state = entity.frameIndex;
                    if ((state & 0x4000000) != 0) {
                        damage = 0;
                    }
                    if ((state & 0x8000000) == 0) {
                        addPower(node.entity, node.value);
                    }
                    int delta = -damage;
                    // Health changes only while animStep is zero or less, and is kept within 0 to
                    // maxLife.
                    if (animStep <= 0) {
                        if ((entity.life += delta) < 0) {
                            entity.life = 0;
                        }
                        short health = entity.life;
                        short maxHealth = entity.maxLife;
                        if (health >= maxHealth) {
                            entity.life = maxHealth;
                        }
                    }
                    int attackCode = node.value;
                    // Masking with 0xfe treats codes 20 and 21 alike; neither adds move power to
                    // the attacker.
                    if ((attackCode & 0xfe) != 20) {
                        applyMoveStep(node.entity, attackCode);
                    }
                    // A hit that empties health while gameMode is below 2 marks the block's
                    // sprite with 0x80, drops the target's 0x8000000 bit and starts flash mode 1.
                    if (entity.life <= 0 && gameMode < 2) {
                        node.position.typeFlags |= 0x80;
                        entity.frameIndex &= 0xf7ffffff;
                        flashMode = 1;
                        flashTimer = GameData.unlocks[22];
                    }
                    int hitState = entity.frameIndex;
                    // The reaction plays only when neither 0x4000000 nor 0x8000000 is set. Act 32
                    // plus facing is used for a target above the 648 floor or a sprite marked
                    // 0x80; act 28 plus facing for a target at the floor.
                    if ((0xc000000 & hitState) == 0) {
                        if ((node.position.typeFlags & 0x80) == 0) {
                            if (entity.y < 648) {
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
                        Entity attacker = node.entity;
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
                    // with y 100, boxTop 10 and boxBottom 50 it lands at y 130.
                    short edge = node.boxRight;
                    int nodeX = node.x;
                    if (nodeX > entity.x) {
                        edge = node.boxLeft;
                    }
                    int sparkY = Math.abs(node.boxBottom - node.boxTop) / 2 + (node.y + node.boxTop);
                    if ((entity.frameIndex & 0x8000000) == 0) {
                        if ((node.value & 0xfe) != 20) {
                            spawnSprite(node.entity, 12, 0, 10, nodeX + edge, sparkY);
                        } else {
                            spawnSprite(node.entity, 12, 6, 10, nodeX + edge, sparkY);
                        }
                    } else {
                        spawnSprite(node.entity, 12, 4, 10, nodeX + edge, sparkY);
                    }
                    // The 0x800 flag goes on whatever block now ends the list; it feeds the early
                    // expiry check below.
                    effects[effectCount - 1].flags |= 0x800;
                    Entity owner = node.entity;
                    byte[] pattern = GameData.patterns[owner.data.hitPatternIndex];
                    byte effectId = pattern[6];
                    if (effectId >= 0) {
                        spawnSprite(owner, pattern[0], effectId, 10, node.x, node.y);
                        effects[effectCount - 1].flags |= 0x800;
                    }
                    int afterState = entity.frameIndex;
                    if ((afterState & 0x4000000) == 0) {
                        entity.target = null;
                        entity.frameIndex = afterState & ~0x10000;
                        entity.timer = 0;
                        entity.holdCount = 0;
                    }
                    // A 28 or 29 reaction, or the 0x8000000 state, pushes the target by
                    // unlocks[20], direction chosen by whether velX is zero, limited by clampMove.
                    if ((entity.data.value & 0xfe) == 28 || (entity.frameIndex & 0x8000000) != 0) {
                        int push = clampMove(entity, entity.velX == 0 ? GameData.unlocks[20] : -GameData.unlocks[20]);
                        entity.x += push;
                    }
                    // Zeroing lifetime makes a block hit at most one actor and gets it removed in
                    // the sweep below.
                    node.timer = 0;
                } else {
                    // With no actor struck, the block checks live blocks of the opposite side; the
                    // first overlapping one cancels both, and each owner's pattern effect spawns
                    // where its block stood.
                    for (int k = effectCount - 1; k >= 0; k--) {
                        Block other = effects[k];
                        if (node != other && other.timer > 0) {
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
                                int otherX = other.x;
                                int otherY = other.y;
                                int otherTop = other.boxTop + otherY;
                                int otherRight = otherX + other.boxRight;
                                int otherBottom = otherY + other.boxBottom;
                                int nodeX = node.x;
                                int nodeLeft = node.boxLeft + nodeX;
                                int nodeY = node.y;
                                int nodeTop = node.boxTop + nodeY;
                                int nodeRight = node.boxRight + nodeX;
                                int nodeBottom = node.boxBottom + nodeY;
                                if (nodeRight > otherLeft + otherX && nodeBottom > otherTop
                                        && nodeLeft < otherRight && nodeTop < otherBottom) {
                                    node.timer = 0;
                                    other.timer = 0;
                                    Entity owner = node.entity;
                                    byte[] pattern = GameData.patterns[owner.data.hitPatternIndex];
                                    byte effectId = pattern[6];
                                    if (effectId >= 0) {
                                        spawnSprite(owner, pattern[0], effectId, 10, nodeX, nodeY);
                                        effects[effectCount - 1].flags |= 0x800;
                                    }
                                    Entity otherOwner = other.entity;
                                    byte[] otherPattern = GameData.patterns[otherOwner.data.hitPatternIndex];
                                    byte otherEffectId = otherPattern[6];
                                    if (otherEffectId >= 0) {
                                        spawnSprite(otherOwner, otherPattern[0], otherEffectId, 10, other.x, other.y);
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
            if ((node.flags & 0x800) != 0 && (node.position.typeFlags & 1) != 0) {
                node.timer = -1;
            }
            int lifetime = node.timer;
            if (lifetime > 0) {
                // Mode 1 tracks its owner's x and y; modes 2 and 11 move by offsetX each
                // frame; mode 3 alternates y between 0 and 1 and lives until scrollX bit 0 is
                // clear, then clears scrollX's low two bits.
                if (mode == 1) {
                    Entity owner = node.entity;
                    node.x = owner.x;
                    node.y = owner.y;
                } else if (mode == 2) {
                    node.x += node.offsetX;
                    node.y += 0;
                } else if (mode == 3) {
                    node.y = (frameCount & 1) + 0;
                    lifetime++;
                    node.timer = lifetime;
                    StageState stage = board;
                    int scroll = stage.scrollX;
                    if ((scroll & 1) == 0) {
                        stage.scrollX = scroll & ~3;
                        node.timer = -1;
                    }
                } else if (mode == 11) {
                    int x = node.x + node.offsetX;
                    node.x = x;
                    node.y += 0;
                    short height = node.position.srcHeight;
                    // Mode 11 expires once it is srcHeight beyond either end of the 0 to 960
                    // range.
                    if (x + height < 0 || x - height > 960) {
                        node.timer = -1;
                    }
                }
            }
        }
        // remove expired blocks by moving the last one into their slot
        for (int k = 0; k < effectCount; k++) {
            Block block = effects[k];
            if (block.timer <= 0) {
                block.position = null;
                block.entity = null;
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
                BitmapImage image = SpriteCache.imageCache[j];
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
                            && frame < SpriteCache.slotCache[j].images.length; ++frame) {
                        BitmapImage frameImage = SpriteCache.slotCache[j].images[frame];
                        if (frameImage != null) {
                            GlTexture texture = frameImage.texture;
                            if (texture != null) {
                                texture.release();
                            }
                            frameImage.texture = null;
                        }

                        SpriteCache.slotCache[j].images[frame] = null;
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
        this.drawer.clearGlyphs();
        this.numberOffsets = null;
    }

    final void loadLevel(int round) {
        // Textures and the level grid are dropped before any unit is spawned.
        this.releaseTextures();
        this.busy = false;
        this.clearActors();
        this.camera.resetPosition();
        this.camera.resetTarget();
        this.camera.resetLimits();
        int offsetX = SpriteRenderer.offsetX;
        // Clip bounds reach 32 pixels past each side of the visible area.
        this.clipLeft = offsetX - 32;
        int offsetY = SpriteRenderer.offsetY;
        this.clipTop = offsetY - 32;
        this.clipRight = offsetX + SpriteRenderer.physicalWidth + 32;
        this.clipBottom = offsetY + SpriteRenderer.physicalHeight + 32;
        this.clearActors();
        this.spawnUnit(this.cellPos[0], 1, 0);
        // When both units share the value in column 15 of enemyStats, the second unit is spawned
        // with 1 as its last argument instead of 0.
        if (GameData.enemyStats[this.cellPos[0]][15] == GameData.enemyStats[this.cellPos[1]][15]) {
            this.spawnUnit(this.cellPos[1], 2, 1);
        } else {
            this.spawnUnit(this.cellPos[1], 2, 0);
        }

        if (this.gameMode == 1 && this.columnIndex > 1) {
            this.board.headNode.life = this.board.stageIndex;
        }

        StageState stage = this.board;
        Entity head = stage.headNode;
        head.health = stage.tileOffsets[0];
        // Round 0 sets only the head's health; later rounds also restore the tail's health and
        // both units' bytes and power from the stage.
        if (round > 0) {
            Entity tail = stage.tailNode;
            tail.health = stage.tileOffsets[1];
            head.moveByte = stage.animFrames[0];
            tail.moveByte = stage.animFrames[1];
            head.attackByte = stage.animTimers[0];
            tail.attackByte = stage.animTimers[1];
            head.power = stage.animPositions[0];
            tail.power = stage.animPositions[1];
        }

        this.clearEffects();
        this.updateActors();
        this.reset(this.board.headNode);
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

    /**
     * Returns the index of the last effect whose box overlaps the entity, or -1.
     */
    final int findCollision(Entity sprite) {
        // Entities with flag bit 0x10000 set never collide, so this returns -1 without scanning
        // any effect.
        if ((sprite.frameIndex & 0x10000) != 0) {
            return -1;
        }
        Block[] effectList = this.effects;
        // Scanning from the top index down means that when several effects overlap, the one at the
        // highest index wins. With effectCount 0 the loop body never runs.
        for (int j2 = this.effectCount - 1; j2 >= 0; j2--) {
            Block effect = effectList[j2];
            // Effect edges are offsets from the effect's x/y, so the position is added to each
            // edge before the test. An effect whose four edges are all zero is skipped.
            if ((effect.boxLeft != 0 || effect.boxTop != 0 || effect.boxRight != 0 || effect.boxBottom != 0) && overlaps(effect.boxLeft + effect.x,  effect.boxTop + effect.y, effect.boxRight + effect.x, effect.boxBottom + effect.y, sprite))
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
                this.previewSprite.index = 0x0D;
                // The value repeats every 11 speeds in steps of two: speed 5 gives 8, and speed 12
                // gives 0 again.
                this.previewSprite.value = (speed - 1) % 11 * 2;
                actorQueue.interpretAct(this.previewSprite, null);
                // Bit 0 is set after interpretAct has run, so it is on when the sprite is drawn.
                this.previewSprite.paletteIndex |= 1;
                // enemyStats is indexed by speed itself, not speed - 1.
                drawSprite(previewSprite, 0x140, 0xFA, 5, GameData.enemyStats[speed][13]);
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
                // The settings screen is drawn only while optionsStep is nonzero.
                if (optionsStep != 0) {
                    // Any exception stops drawing for this frame and is swallowed, leaving the
                    // screen partly drawn.
                    try {
                        canvas.drawImageAt(0.5f, 0.5f, 0, 0, SpriteCache.loadImage(2100));
                        canvas.drawImageAt(0.5f, 0.5f, 0, 0, SpriteCache.loadImage(0xE4));
                        BitmapImage sound;
                        BitmapImage music;
                        if (this.soundEnabled) {
                            sound = SpriteCache.loadImage(0xEA);
                            music = SpriteCache.loadImage(0xEB);
                        } else {
                            sound = SpriteCache.loadImage(0xE9);
                            music = SpriteCache.loadImage(0xEC);
                        }
                        canvas.drawScaledImage(1.0f, 1.0f, 0xF7, 98, sound);
                        canvas.drawScaledImage(1.0f, 1.0f, 0x14C, 98, music);
                        if (this.titleMode) {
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
                        if (androidx.core.content.LanguageSetting.language == 1) {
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
                if (titleMode) {
                    drawTitleMenu();
                    // update notice
                    if (menuState == 1000) {
                        canvas.setAlpha(220);
                        canvas.fillRectWithAlpha(0, 80, this.screenWidth, this.screenHeight - 80, SpriteRenderer.packColor(0, 0, 0));
                        canvas.setAlpha(255);
                        canvas.drawRectFrame(-2, 80, this.screenWidth + 2, this.screenHeight - 80, SpriteRenderer.packColor(255, 255, 255));
                        if (androidx.core.content.LanguageSetting.language == 0) {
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
                        BitmapImage it = SpriteCache.loadImage(marqueeIcons[j] + 0x80);
                        if (it != null) {
                            // ow/oh are the drawn icon sizes (0.375 wide, 0.5 high). They let the
                            // pressed icon stay centred when scaled.
                            int ow = (int) ((it.getWidth() * 0.75f) * 0.5f);
                            int oh = (int) (it.getHeight() * 0.5f);
                            int ey = (j * 0x3c) + 0x2d;
                            // Only the first four buttonIds (7–10) are read here.
                            if (this.inputState.isDown(this.buttonIds[j])) {
                                // This writes the scale field, so the value remains after drawing.
                                this.scale = 1.1f;
                                // The icon shifts by half its growth: a 60 px drawn width at 1.1
                                // becomes 66, so x moves left by 3.
                                int ox = 10 - ((((int) (ow * this.scale)) - ow) / 2);
                                int oy = ey - ((((int) (oh * this.scale)) - oh) / 2);
                                canvas.drawImageAt(0.75f * this.scale * 0.5f, this.scale * 0.5f, ox, oy,
                                        SpriteCache.loadImage(0x80 + marqueeIcons[j] + 10));
                            } else {
                                canvas.drawImageAt(0.75f * 0.5f, 0.5f, 10, ey, it);
                            }
                        }
                    }
                }
            } else if (menuState == 10) {
                drawTitleMenu();
                // Here speed acts as a step counter. Step 0 goes to 1 when unlocks[9] is 1;
                // otherwise it jumps to 2 and sets animator.mode to 10. Step 1 starts music 0 and
                // advances. Step 2 switches to screen 20 and resets speed to 1.
                index = this.speed;
                if (index != 0) {
                    if (index != 1) {
                        if (index == 2) {
                            this.menuState = 20;
                            this.speed = 1;
                        }
                    } else {
                        this.musicId = 0;
                        this.soundPlayer.playMusic(0, true, false);
                        this.speed++;
                    }
                } else if (GameData.unlocks[9] == 1) {
                    this.speed = index + 1;
                } else {
                    this.speed = 2;
                    this.animator.mode = 10;
                }
            }
        }
    }

    public final void onBackPressed() {
        // no update while the controller reports its interstitial as showing
        if (this.adManager != null && AdManager.isInterstitialShowing()) {
        } else {
            handleBack();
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

    final void updateSprite(Entity actor) {
        int flags = actor.frameIndex;
        int found = 0;
        // Mask 0x810000 covers bits 16 and 23. When either is set, this branch handles the tick
        // and returns. Only bit 23, with the top two bits clear, can roll, and the damage counter
        // limits that to once until it is reset at the next line past this block.
        if ((flags & 8454144) != 0) {
            if ((8388608 & flags) != 0 && (flags & -1073741824) == 0) {
                int damage = actor.damage;
                if (damage <= 0) {
                    actor.damage = damage + 1;
                    // higher difficulty gives a higher chance to act at once
                    int level = this.difficulty;
                    // Levels 4, 3, 2 and 1 act at once with 25%, 20%, 15% and 10% chance.
                    if (level >= 4) {
                        if (nextRandom(1000) < 250) {
                            // A height of 0 means the next decrement goes below zero, so the
                            // script runs on the next pass.
                            actor.height = 0;
                        }
                    } else if (level >= 3) {
                        if (nextRandom(1000) < 200) {
                            actor.height = 0;
                        }
                    } else if (level >= 2) {
                        if (nextRandom(1000) < 150) {
                            actor.height = 0;
                        }
                    } else if (level >= 1 && nextRandom(1000) < 100) {
                        actor.height = 0;
                    }
                }
            }
            return;
        }
        actor.damage = 0;
        // AI decisions run only on even frameTick values. On odd ones animState is cleared.
        if ((actor.frameTick & 1) != 0) {
            this.animState = 0;
            return;
        }
        if (this.animStep > 0) {
            return;
        }
        if (actor.stateByte > 0) {
            return;
        }
        if ((134217728 & flags) != 0) {
            // This holds animState 2 while wins counts down. From 5 it gives five more passes at 2,
            // then drops to 0 once wins goes below zero.
            int wins = --actor.wins;
            this.animState = 2;
            if (wins < 0) {
                this.animState = 0;
            }
            return;
        }

        // The mask 254 ignores bit 0 of the value when comparing states.
        int playerState = actor.data.value & 254;
        if (playerState == 34 && (flags & 1) == 0) {
            if (nextRandom(100) < actor.roundTime && (this.board.headNode.frameIndex & 65536) != 0) {
                actor.wins = 5;
                this.animState = 2;
                chooseIdleAnim(actor);
                return;
            }
            // Once the hold from wins has run out, the action is rebuilt from velX and re-run.
            if (actor.wins <= 0) {
                actor.data.value = 0 + actor.velX;
                this.actorQueue.interpretAct(actor.data, actor);
            }
        }
        // Bit 19 forces the delay to expire this pass.
        if ((actor.frameIndex & 524288) != 0) {
            actor.height = 0;
        }
        int bossId = GameData.unlocks[13];
        // height is a delay counter reloaded from width. Bosses skip the countdown and always
        // reload.
        if (bossId == 0 && --actor.height >= 0) {
            return;
        }
        actor.height = actor.width;

        // The opponent is tailNode when the actor's bit 0 is set, else headNode.
        Entity opponent = (actor.frameIndex & 1) != 0 ? this.board.tailNode : this.board.headNode;

        if (bossId > 0) {
            switch (bossId) {
                case 1:
                    for (int n = 0; n < this.effectCount; n++) {
                        if ((this.effects[n].flags & 512) != 0) {
                            found = 1;
                            break;
                        }
                    }
                    if (found > 0) {
                        this.animState = 2;
                    }
                    chooseIdleAnim(actor);
                    break;
                case 2:
                    // Boss branches act only every 8th frame where they test frameCount & 7.
                    if ((actor.data.value & 254) == 0 && (this.frameCount & 7) == 0) {
                        startHit(actor, actor.hitStun, 0);
                    }
                    break;
                case 3:
                    if ((this.frameCount & 7) == 0) {
                        setActorState(actor, STATE_ATTACK_2);
                    }
                    break;
                case 4:
                    if ((actor.data.value & 254) == 0) {
                        startHit(actor, actor.hitStun, 0);
                    }
                    if ((actor.frameIndex & 4194304) != 0 && actor.landingSpeed >= 6) {
                        setActorState(actor, STATE_ATTACK_2);
                    }
                    break;
                case 5:
                    if ((this.frameCount & 7) == 0) {
                        setActorState(actor, STATE_ATTACK_3);
                    }
                    break;
                case 6:
                    if ((this.frameCount & 7) == 0) {
                        setActorState(actor, STATE_ATTACK_1);
                    }
                    break;
                default:
                    break;
            }
            return;
        }

        // The script loads lazily from the sprite id. Ids 90 and above get no script, and the
        // actor idles this tick.
        if (actor.frameOffsets == null) {
            short spriteId = actor.spriteY;
            if (spriteId >= 90) {
                return;
            }
            actor.frameOffsets = GameData.mapData[actor.spriteY];
            actor.animIndex = 0;
        }
        int startIndex = actor.animIndex;
        short[] script = actor.frameOffsets;
        // An index past the end wraps to 0 and skips the tick instead of reading out of bounds.
        if (startIndex >= script.length) {
            actor.animIndex = 0;
            return;
        }
        // runs the AI script until an op yields or the end marker is reached
        boolean running = true;
        // Op sizes in shorts are 23 = 3; 24 to 28 = 4; 41, 43, 44 and 46 = 5; 45 = 2; 60 and 63 = 3.
        // Changing a size shifts every later op in the same script.
        while (running) {
            int pos = actor.animIndex;
            switch (script[pos]) {
                case 23: {
                    if ((opponent.frameIndex & 65536) == 0) {
                        actor.animIndex = pos + 3;
                        break;
                    }
                    // Chances are percentages compared against nextRandom(100).
                    short chance = script[pos + 2];
                    int roll = nextRandom(100);
                    int distance = Math.abs(this.board.headNode.x - actor.x);
                    // The range is the first argument times 16, so 4 gives 64. animIndex still
                    // equals pos here.
                    int range = (script[actor.animIndex + 1] << 3) * 2;
                    if (distance < range) {
                        if (roll < chance) {
                            this.animState = 2;
                            actor.wins = 5;
                            chooseIdleAnim(actor);
                            running = false;
                        }
                    } else {
                        // The probe copies the actor and is shifted by the range toward the side
                        // given by velX, with 0 meaning the negative side. It only counts when the
                        // effect found there has flag 512.
                        Entity probe = new Entity();
                        probe.x = actor.x;
                        probe.y = actor.y;
                        probe.frameIndex = actor.frameIndex;
                        probe.boxTop = -actor.data.frameHeight;
                        probe.boxBottom = actor.y;
                        if (actor.velX == 0) {
                            probe.boxLeft = actor.boxLeft - range;
                            probe.boxRight = actor.boxRight - range;
                        } else {
                            probe.boxLeft = actor.boxLeft + range;
                            probe.boxRight = actor.boxRight + range;
                        }
                        int hit = -1;
                        if (this.effectCount > 0) {
                            hit = findCollision(probe);
                        }
                        if (hit >= 0 && (this.effects[hit].flags & 512) != 0 && roll < chance) {
                            this.animState = 2;
                            actor.wins = 15;
                            chooseIdleAnim(actor);
                            running = false;
                        }
                    }
                    actor.animIndex += 3;
                    break;
                }
                case 24:
                case 25: {
                    int timer = actor.timer;
                    if (timer > 0) {
                        this.animState = 1;
                        timer--;
                        actor.timer = timer;
                        updateMovement(actor);
                        if (actor.timer <= 0) {
                            int current = actor.animIndex;
                            // This writes into the script array itself, which is the
                            // GameData.mapData entry and not a copy, so every actor sharing that
                            // entry sees op 24 again. While the timer runs the op reads 25, and
                            // the timer branch above handles it before any new roll.
                            script[current] = 24;
                            actor.animIndex = current + 4;
                            this.animState = 0;
                            actor.data.value = 0 + actor.velX;
                            actor.frameIndex &= -524289;
                        }
                        running = false;
                        break;
                    }
                    // Here the chance sits in the fourth short and the timer in the third.
                    short chance = script[pos + 3];
                    int roll = nextRandom(100);
                    int distance = Math.abs(opponent.x - actor.x);
                    int range = (script[actor.animIndex + 1] << 3) * 2;
                    if (distance > range && roll < chance) {
                        this.animState = 1;
                        actor.data.value = 0 + actor.velX + 2;
                        // Bit 19 marks the actor as being moved by the script. Every path that
                        // ends movement clears it with -524289.
                        actor.frameIndex |= 524288;
                        int current = actor.animIndex;
                        // Rewriting the op to 25 marks it as busy in the shared table. The timer
                        // comes from the op's third short, so a value of 6 gives six AI ticks with
                        // animState 1.
                        script[current] = 25;
                        actor.timer = script[current + 2];
                        running = false;
                        break;
                    }
                    actor.data.value = 0 + (actor.velX & 1);
                    actor.frameIndex &= -524289;
                    actor.animIndex += 4;
                    break;
                }
                case 26:
                case 27: {
                    int timer = actor.timer;
                    if (timer > 0) {
                        this.animState = 2;
                        timer--;
                        actor.timer = timer;
                        updateMovement(actor);
                        if (actor.timer <= 0) {
                            int current = actor.animIndex;
                            script[current] = 26;
                            actor.animIndex = current + 4;
                            this.animState = 0;
                            actor.data.value = 0 + actor.velX;
                            actor.frameIndex &= -524289;
                        }
                        running = false;
                        break;
                    }
                    short chance = script[pos + 3];
                    int roll = nextRandom(100);
                    int distance = Math.abs(opponent.x - actor.x);
                    int range = (script[actor.animIndex + 1] << 3) * 2;
                    if (distance < range && roll < chance) {
                        this.animState = 2;
                        actor.data.value = 0 + actor.velX + 2;
                        actor.frameIndex |= 524288;
                        int current = actor.animIndex;
                        script[current] = 27;
                        actor.timer = script[current + 2];
                        running = false;
                        break;
                    }
                    actor.data.value = 0 + (actor.velX & 1);
                    actor.frameIndex &= -524289;
                    actor.animIndex += 4;
                    break;
                }
                case 28:
                    if (actor.timer <= 0) {
                        // The far range is doubled and the near range is not, so arguments 4 and 4
                        // give 64 and 32. Inside the near range the op is skipped. Inside the far
                        // range, or on a failed roll, movement is reset. Otherwise the actor moves
                        // for one tick and the script stops.
                        int farRange = (script[pos + 1] << 3) * 2;
                        int nearRange = script[pos + 2] << 3;
                        short chance = script[pos + 3];
                        int roll = nextRandom(100);
                        if (Math.abs(opponent.x - actor.x) <= nearRange) {
                            actor.animIndex += 4;
                        } else if (Math.abs(opponent.x - actor.x) <= farRange || roll >= chance) {
                            actor.data.value = (actor.velX & 1) + 0;
                            actor.frameIndex &= -524289;
                            actor.animIndex += 4;
                        } else {
                            actor.data.value = 0 + actor.velX + 2;
                            this.animState = 1;
                            updateMovement(actor);
                            this.animState = 0;
                            actor.frameIndex &= -524289;
                            running = false;
                        }
                    } else {
                        actor.animIndex += 4;
                    }
                    break;
                case 41: {
                    int nearReach = script[pos + 1] << 3;
                    int farReach = script[pos + 2] << 3;
                    int nearWidth = nearReach * 2;
                    int farWidth = farReach * 2;
                    int x = actor.x;
                    int leftEdge = x - nearWidth;
                    int y = actor.y;
                    int top = y - this.screenHeight;
                    int bottom = y + 60;
                    Entity player = this.board.headNode;
                    int playerX = player.x;
                    int playerY = player.y;
                    // player inside the zone on the left, else on the right
                    boolean inZone = playerX > leftEdge - farWidth && playerY > top && playerX < leftEdge && playerY < bottom;
                    if (!inZone) {
                        int rightEdge = x + nearWidth;
                        inZone = playerX > rightEdge && playerY > top && playerX < farWidth + rightEdge && playerY < bottom;
                    }
                    if (inZone) {
                        short chance = script[pos + 3];
                        if (nextRandom(100) < chance) {
                            short reaction = script[actor.animIndex + 4];
                            if (reaction == 0) {
                                setActorState(actor, STATE_ATTACK_2);
                            } else if (reaction == 1 || reaction == 2) {
                                if ((actor.data.value & 254) == 0) {
                                    if (reaction == 1) {
                                        if (actor.velX == 0) {
                                            startHit(actor, actor.hitStun, 1);
                                        } else {
                                            startHit(actor, actor.hitStun, 2);
                                        }
                                    } else {
                                        startHit(actor, actor.hitStun, 0);
                                    }
                                    setActorState(actor, STATE_BLOCK_HIT);
                                }
                            } else if (reaction == 3) {
                                setActorState(actor, STATE_ATTACK_3);
                            } else if (reaction == 4 && actor.power == actor.maxPower) {
                                setActorState(actor, STATE_ATTACK_1);
                            }
                            running = false;
                        }
                    }
                    actor.animIndex += 5;
                    break;
                }
                case 43: {
                    Entity probe = new Entity();
                    probe.x = actor.x;
                    probe.y = actor.y;
                    probe.frameIndex = actor.frameIndex;
                    probe.boxTop = -actor.data.frameHeight;
                    probe.boxBottom = actor.y;
                    int current = actor.animIndex;
                    int nearReach = script[current + 1] << 3;
                    int farReach = script[current + 2] << 3;
                    int nearWidth = nearReach * 2;
                    int farWidth = farReach * 2;
                    // The probe offsets here are set from the zone widths alone, without adding
                    // the actor's boxLeft or boxRight.
                    if (actor.velX == 0) {
                        int left = -nearWidth;
                        probe.boxLeft = left - farWidth;
                        probe.boxRight = left;
                    } else {
                        probe.boxLeft = nearWidth;
                        probe.boxRight = nearWidth + farWidth;
                    }
                    int hit = -1;
                    if (this.effectCount > 0) {
                        hit = findCollision(probe);
                    }
                    if (hit >= 0 && (this.effects[hit].flags & 512) != 0) {
                        short chance = script[actor.animIndex + 3];
                        if (nextRandom(100) < chance) {
                            short reaction = script[actor.animIndex + 4];
                            if (reaction == 0) {
                                setActorState(actor, STATE_ATTACK_2);
                            } else if (reaction == 1 || reaction == 2) {
                                if ((actor.data.value & 254) == 0) {
                                    if (reaction == 1) {
                                        if (actor.velX == 0) {
                                            startHit(actor, actor.hitStun, 1);
                                        } else {
                                            startHit(actor, actor.hitStun, 3);
                                        }
                                    } else {
                                        startHit(actor, actor.hitStun, 0);
                                    }
                                    setActorState(actor, STATE_BLOCK_HIT);
                                }
                            } else if (reaction == 3) {
                                setActorState(actor, STATE_ATTACK_3);
                            } else if (reaction == 4 && actor.power >= actor.maxPower) {
                                setActorState(actor, STATE_ATTACK_1);
                            }
                            running = false;
                        }
                    }
                    actor.animIndex += 5;
                    break;
                }
                case 44: {
                    int nearReach = script[pos + 1] << 3;
                    int farReach = script[pos + 2] << 3;
                    int halfWidth = nearReach * 2;
                    int halfHeight = farReach * 2;
                    // The box is centred on the actor: arguments 2 and 3 give ±32 horizontally and
                    // ±48 vertically, tested against headNode.
                    if (overlaps(actor.x - halfWidth, actor.y - halfHeight, actor.x + halfWidth, actor.y + halfHeight, this.board.headNode)) {
                        short chance = script[actor.animIndex + 3];
                        if (nextRandom(100) < chance) {
                            short reaction = script[actor.animIndex + 4];
                            if (reaction == 0) {
                                setActorState(actor, STATE_ATTACK_2);
                            } else if (reaction == 1 || reaction == 2) {
                                if ((actor.data.value & 254) == 0) {
                                    if (reaction == 1) {
                                        if (actor.velX == 0) {
                                            startHit(actor, actor.hitStun, 1);
                                        } else {
                                            startHit(actor, actor.hitStun, 2);
                                        }
                                    } else {
                                        startHit(actor, actor.hitStun, 0);
                                    }
                                    setActorState(actor, STATE_BLOCK_HIT);
                                }
                            } else if (reaction == 3) {
                                setActorState(actor, STATE_ATTACK_3);
                            } else if (reaction == 4 && actor.power == actor.maxPower) {
                                setActorState(actor, STATE_ATTACK_1);
                            }
                            running = false;
                        }
                    }
                    actor.animIndex += 5;
                    break;
                }
                case 45:
                    // This stores the percentage used by the state-34 check near the top of this
                    // method.
                    actor.roundTime = script[pos + 1];
                    actor.animIndex = pos + 2;
                    break;
                case 46: {
                    Entity probe = new Entity();
                    probe.x = actor.x;
                    probe.y = actor.y;
                    probe.frameIndex = actor.frameIndex;
                    int bonus = actor.boxLeft;
                    probe.boxTop = actor.boxTop;
                    int posX = actor.boxRight;
                    probe.boxBottom = actor.boxBottom;
                    int current = actor.animIndex;
                    int reach = script[current + 1] << 3;
                    short depth = script[current + 2];
                    int width = reach * 2;
                    probe.boxLeft = bonus - width;
                    probe.boxRight = posX + width;
                    int hit = -1;
                    if (this.effectCount > 0) {
                        hit = findCollision(probe);
                    }
                    if (hit >= 0 && (this.effects[hit].flags & 512) != 0) {
                        short chance = script[actor.animIndex + 3];
                        if (nextRandom(100) < chance) {
                            short reaction = script[actor.animIndex + 4];
                            if (reaction == 0) {
                                setActorState(actor, STATE_ATTACK_2);
                            } else if (reaction == 1 || reaction == 2) {
                                if ((actor.data.value & 254) == 0) {
                                    if (reaction == 1) {
                                        if (actor.velX == 0) {
                                            startHit(actor, actor.hitStun, 1);
                                        } else {
                                            startHit(actor, actor.hitStun, 3);
                                        }
                                    } else {
                                        startHit(actor, actor.hitStun, 0);
                                    }
                                    setActorState(actor, STATE_BLOCK_HIT);
                                }
                            } else if (reaction == 3) {
                                setActorState(actor, STATE_ATTACK_3);
                            } else if (reaction == 4 && actor.power >= actor.maxPower) {
                                setActorState(actor, STATE_ATTACK_1);
                            }
                            running = false;
                        }
                    }
                    actor.animIndex += 5;
                    break;
                }
                case 60:
                    if (actor.scriptLevel >= script[pos + 1]) {
                        actor.animIndex = pos + 3;
                    } else {
                        short nextSprite = script[pos + 2];
                        if (actor.spriteY != nextSprite) {
                            actor.spriteY = nextSprite;
                            // Clearing frameOffsets makes the next tick load the script for the
                            // new sprite from index 0.
                            actor.frameOffsets = null;
                        }
                        running = false;
                    }
                    break;
                case 63:
                    // stays on this op, ending the tick, until the flag bit is set
                    if ((actor.data.typeFlags & 1) != 0) {
                        // After the flag is seen, the op becomes 60 in the shared table, so later
                        // passes test scriptLevel against the threshold instead of waiting on the
                        // flag. Like op 60, it is 3 shorts long.
                        script[pos] = 60;
                        short nextSprite = script[pos + 2];
                        if (actor.spriteY == nextSprite) {
                            actor.animIndex = pos + 3;
                        } else {
                            actor.spriteY = nextSprite;
                            actor.frameOffsets = null;
                            running = false;
                        }
                    } else {
                        running = false;
                    }
                    break;
                default:
                    break;
            }
            // The value 32767 ends a script. The index goes back to 0 and the tick stops, so the
            // script restarts from its first op on the next AI tick.
            if (script[actor.animIndex] == 32767) {
                actor.animIndex = 0;
                running = false;
            }
        }
    }

	final void attack(Entity attacker) {
		final int attackerCount = actorCount;
		final Entity[] actorList = actors;
		int hitTime;
		int hitActorCheck;
		if (attacker.attackLeft != 0 || attacker.attackTop != 0 || attacker.attackRight != 0 || attacker.attackBottom != 0) {
			final int hitLeftB = attacker.x + attacker.attackLeft;
			final int hitTopB = attacker.y + attacker.attackTop;
			final int hitRightB = attacker.x + attacker.attackRight;
			final int hitBottomB = attacker.y + attacker.attackBottom;
			for (int actorIndex = attackerCount; actorIndex > 0; --actorIndex) {
				final Entity candidate = actorList[attackerCount - actorIndex];
				if (candidate == attacker) {
					continue;
				}
				if ((candidate.frameTick & 0x90000) != 0) {
					continue;
				}
				// Actors sharing side bit 1 or 2 with the attacker are skipped, as are those with
				// bit 16 set.
				if (((attacker.frameIndex & 2) == 0 || (candidate.frameIndex & 2) == 0)
						&& ((attacker.frameIndex & 1) == 0 || (candidate.frameIndex & 1) == 0)
						&& (candidate.frameIndex & 16) == 0 && overlaps(hitLeftB,
								hitTopB, hitRightB, hitBottomB, candidate)) {
					final int facingVar = candidate.velX & 1;
					int hitScale = 0;
					if (attacker == candidate) {
                        // no damage against itself
                    } else {
                        final int[] attackFrames = {14, 12, 16, 20};
                        int j4 = 0;
                        // The low bit of a frame number is the facing (see FRAME_STAND_RIGHT +
                        // (velX & 1)), so masking it with 0xFE matches both facings of one attack.
                        while (j4 < 4 && (attacker.data.value & 0xFE) != attackFrames[j4]) {
                            ++j4;
                        }
                        hitScale = GameData.levelTable[attacker.comboByte][j4];
                        if (board.tailNode == attacker) {
                            // Scaling truncates toward zero: 7 at difficulty 2 becomes (int) 8.4 =
                            // 8; 10 at difficulty 4 becomes 14.
                            if (difficulty == DIFF_NORMAL)
                                hitScale = (int) (hitScale * 1.2F);
                            else if (difficulty == DIFF_HARD)
                                hitScale = (int) (hitScale * 1.3F);
                            else if (difficulty >= DIFF_VERY_HARD)
                                hitScale = (int) (hitScale * 1.4F);
                        }
                    }
					if ((candidate.frameIndex & 0x08000000) != 0) {
						// A guarded hit deals integer-divided damage; 9 divided by 2 gives 4.
						hitScale /= GameData.unlocks[14];
						soundPlayer.playSound(28);
					} else {
						// on-hit attack sample for all non-guarded hits.
						soundPlayer.playSound(29);
					}
					if ((candidate.frameIndex & 0x08000000) == 0)
						addPower(attacker, attacker.data.value);
					if ((attacker.data.value & 0xFE) != 20)
						applyMoveStep(attacker, attacker.data.value);
					final int hitScaleNeg = -hitScale;
					// Damage lands only while animStep is not positive; life then stays within [0,
					// maxLife].
					if (animStep <= 0) {
						if ((candidate.life += hitScaleNeg) < 0) {
							candidate.life = 0;
						}
						if (candidate.life >= candidate.maxLife) {
							candidate.life = candidate.maxLife;
						}
					}
					// A finishing blow clears the guard bit here, so the unguarded branch below
					// always runs for it and plays the knockdown pose.
					if (candidate.life <= 0 && gameMode < 2) {
						attacker.data.typeFlags |= 128;
						candidate.frameIndex &= 0xF7FFFFFF;
						flashMode = 1;
						flashTimer = GameData.unlocks[22];
					}
					if ((candidate.frameIndex & 0x08000000) == 0) {
						// Not guarded: knockback pose on the victim
						if ((attacker.data.typeFlags & 128) == 0) {
							if (candidate.y < 648) {
								candidate.data.value = facingVar + 30;
								candidate.frameIndex = (candidate.frameIndex & 0xFFF9FFFF) | 0x00400000;
							} else {
								candidate.data.value = facingVar + 28;
							}
						} else {
							candidate.data.value = facingVar + 32;
							candidate.frameIndex = (candidate.frameIndex & 0xFFF9FFFF)
									| Integer.MIN_VALUE | 0x00400000;
						}
						candidate.frameIndex &= 0xFFF9FFFF;
						actorQueue.interpretAct(candidate.data, candidate);
						candidate.frameIndex |= 0x00800000;
						// attackByte counts consecutive hits while the losses window is open;
						// guardByte keeps the highest count reached.
						if (attacker.losses > 0 || attacker.attackByte == 0) {
							attacker.losses = GameData.unlocks[23];
							attacker.attackByte = (byte) (attacker.attackByte + 1);
							if (attacker.attackByte > attacker.guardByte)
								attacker.guardByte = attacker.attackByte;
						}
					}
					// The spark goes on the hitbox edge facing the victim. Its height is the
					// hitbox top plus half its height: y 100, attackTop 20 and attackBottom
					// 60 give 140.
					hitTime = attacker.x < candidate.x ? attacker.attackRight
							: attacker.attackLeft;
					if ((candidate.frameIndex & 0x08000000) != 0) {
						spawnSprite(attacker, 12, 4, 10, attacker.x + hitTime,
								attacker.y + attacker.attackTop
										+ Math.abs(attacker.attackBottom - attacker.attackTop) / 2);
						hitActorCheck = effectCount;
						// This relies on spawnSprite having appended the spark as the last effect,
						// so effectCount is at least 1.
						effects[hitActorCheck - 1].flags |= 0x800;
					} else if ((attacker.data.value & 0xFE) != 20) {
						spawnSprite(attacker, 12, 0, 10, attacker.x + hitTime,
								attacker.y + attacker.attackTop
										+ Math.abs(attacker.attackBottom - attacker.attackTop) / 2);
						hitActorCheck = effectCount;
						effects[hitActorCheck - 1].flags |= 0x800;
					} else {
						spawnSprite(attacker, 12, 6, 10, attacker.x + hitTime,
								attacker.y + attacker.attackTop
										+ Math.abs(attacker.attackBottom - attacker.attackTop) / 2);
						hitActorCheck = effectCount;
						effects[hitActorCheck - 1].flags |= 0x800;
					}
					candidate.target = null;
					candidate.frameIndex &= 0xFFFEFFFF;
					candidate.timer = 0;
					candidate.holdCount = 0;
					final int horizKb = candidate.velX == 0 ? GameData.unlocks[20]
							: -GameData.unlocks[20];
					final int horizKb2 = clampMove(candidate, horizKb);
					candidate.x += horizKb2;
					// If the victim cannot be pushed, for example at a wall, the attacker is
					// pushed back instead.
					if (horizKb2 == 0) {
						if (attacker.velX == 0)
							attacker.x += GameData.unlocks[21];
						else
							attacker.x -= GameData.unlocks[21];
					}
					// Clearing the hitbox limits a swing to one hit: the break stops the scan and
					// later ticks skip the check.
					attacker.attackBottom = 0;
					attacker.attackRight = 0;
					attacker.attackTop = 0;
					attacker.attackLeft = 0;
					break;
				}
			}
		}
		hitActorCheck = attacker.data.typeFlags;
		// This runs whether or not a hit landed.
		if ((hitActorCheck & 0x0001) != 0) {
			attacker.data.typeFlags = (short) (hitActorCheck & 0xFFFE);
			attacker.animTick = 100;
		}
	}

	// Vertical motion of an actor for this tick; ends the motion through reset()
	// once no further step is possible.
	final void advance(Entity actor) {
		// Frozen actors do not move.
		if ((actor.data.typeFlags & 0x40) != 0)
			return;
		// Without a preset score, the step is velY plus counterByte. counterByte grows by 3 per
		// tick and stops at 18 (0x12), so with velY 4 the steps are 4, 7, 10 and so on.
		final int comboScore = actor.fallStep == 0 ? actor.velY + actor.counterByte : actor.fallStep;
		final int comboVel = actor.velY;
		final int step = clampToGround(actor, comboScore);
		if (step <= 0) {
			// The motion ends only if it was started, which means bit 0x400000 is set.
			if ((actor.frameIndex & 0x400000) != 0) reset(actor);
			return;
		}
		if (actor.counterByte < 0x12) {
			actor.counterByte += 0x03;
			if (actor.counterByte >= 0x12) actor.counterByte = 0x12;
		}
		actor.frameIndex |= 0x00400000;
		if (step == comboVel && (actor.frameIndex & 1) != 0 && (actor.frameIndex & 8) == 0
				&& (actor.frameIndex & 0x10000) == 0) {
			actor.data.value = (actor.velX & 1) + 10;
		}
		actor.y += step;
	}

	final void reset(Entity actor) {
		actor.fallStep = 0;
		actor.counterByte = 0;
		actor.frameIndex &= 0xFFBFFFFF;
		actor.attackBottom = 0;
		actor.attackRight = 0;
		actor.attackTop = 0;
		actor.attackLeft = 0;

		// Airborne: land in a knockdown pose; grounded: back to the standing frame.
		if ((actor.frameIndex & 0x80000000) != 0) {
			actor.frameIndex |= 0x40000000;
			if (actor.life <= 0 && gameMode < 2) {
				actor.data.value = (actor.velX & 0x1) + 36;
				actor.frameTick |= 0x01;
			} else {
				actor.data.value = (actor.velX & 0x1) + 34;
			}
			actor.frameIndex &= 0x7FFFFFFF;
		} else {
			actor.data.value = FRAME_STAND_RIGHT + (actor.velX & 0x1);
			actor.frameIndex &= ~0x800000;
		}

		actor.animTick = 0;
		actor.frameIndex &= ~0x10000;
	}

	final void updateMovement(Entity actor) {
		// While paused the actor stands still.
		if (animStep > 0) {
			actor.data.value = FRAME_STAND_RIGHT + (actor.velX & 0x1);
			actor.frameIndex &= 0xFFF7FFFF;
			actor.energy = 0;
			return;
		}

		final int flags = actor.frameIndex;
		int state;
		if ((flags & 1) != 0)
			state = inputMode;
		else
			state = animState;

		if (state == 1) {
			if (actor.velX == 1)
				actor.energy = (byte) actor.velY;
			else if (actor.velX == 0)
				actor.energy = -(byte) actor.velY;
			actor.data.value = (2 + (actor.velX & 0x1));

			int clamped = actor.energy;

			// Walking into a close opponent pushes it along at half speed.
			if (Math.abs(board.tailNode.x - board.headNode.x) <= 40) {
				if ((actor.frameIndex & 1) != 0) {
					if (board.tailNode.y >= actor.y - actor.data.srcHeight / 2) {
						if (actor.x < board.tailNode.x) {
							actor.energy /= 2;
							// Halving in Java truncates toward zero, so 1 or -1 becomes 0; forcing
							// it back to plus or minus 1 keeps the push from stalling.
							if (actor.energy == 0) actor.energy = 1;
							clamped = clampMove(board.tailNode, actor.energy);
							board.tailNode.x += clamped;
						} else {
							actor.energy /= 2;
							if (actor.energy == 0) actor.energy = -1;
							clamped = clampMove(board.tailNode, actor.energy);
							board.tailNode.x += clamped;
						}
					}
				} else {
					if (board.headNode.y >= actor.y - actor.data.srcHeight / 2) {
						if (actor.x < board.headNode.x) {
							actor.energy /= 2;
							if (actor.energy == 0) actor.energy = 1;
							clamped = clampMove(board.headNode, actor.energy);
							board.headNode.x += clamped;
						} else {
							actor.energy /= 2;
							if (actor.energy == 0) actor.energy = -1;
							clamped = clampMove(board.headNode, actor.energy);
							board.headNode.x += clamped;
						}
					}
				}
			}

			// The walker moves exactly as far as the pushed opponent could, so both stop together
			// at an edge.
			actor.energy = clamped;
			actor.x += actor.energy;
			actor.frameIndex |= 0x80000;
		} else if (state == 2) {
			if (actor.velX == 1) actor.energy = -(byte) actor.velY;
			else if (actor.velX == 0) actor.energy = (byte) actor.velY;
			actor.data.value = (4 + (actor.velX & 0x1));
			actor.energy = clampMove(actor, actor.energy);
			actor.x += actor.energy;
			actor.frameIndex |= 0x80000;
		} else {
			// releasing the stick returns to idle.
			actor.data.value = (FRAME_STAND_RIGHT + (actor.velX & 0x1));
			// Clears the walking bit 0x80000 set by the two walk branches.
			actor.frameIndex = flags & 0xFFF7FFFF;
		}
	}

	final void clearActors() {
		// Clearing every slot, not just the first actorCount, leaves no actor from an earlier
		// round reachable.
		for (int i = MAX_ACTORS - 1; i >= 0; i--)
			actors[i] = null;
		board.tailNode = null;
		board.headNode = null;
		actorCount = 0;
	}

    /**
     * Per-frame actor update, walked from the last actor to the first. Entities with spriteX <= 0
     * are skipped entirely.
     */
    final void updateActors() {
        Entity[] entities = this.actors;
        int i = this.actorCount - 1;
        while (true) {
            int patternIndex = 0;
            if (i < 0) {
                break;
            }
            Entity entity = entities[i];
            update: {
                if (entity.spriteX > 0) {
                    // While super mode runs, only entities marked for it are updated.
                    if (this.flashing) {
                        int markFlags = entity.frameIndex;
                        if ((markFlags & 0x20000000) == 0) {
                            break update;
                        }
                        if (this.flashTimer <= 0) {
                            entity.frameIndex = markFlags & 0xdfffffff;
                        }
                    }
                    int tickFlags = entity.frameTick;
                    // Bit 0x10000 of frameTick stays set for stateByte frames. For example,
                    // stateByte 3 clears it on the third frame. A stateByte of 0 leaves the bit
                    // set.
                    if ((tickFlags & 0x10000) != 0) {
                        int stateCount = entity.stateByte;
                        if (stateCount > 0) {
                            stateCount--;
                            if ((entity.stateByte = (byte) stateCount) <= 0) {
                                entity.frameTick = tickFlags & ~0x10000;
                            }
                        }
                    }
                    int stateFlags = entity.frameIndex;
                    // Bit 0x800000 forces blockStun to 0 each frame. It is dropped once
                    // data.typeFlags bit 0 is set.
                    if ((stateFlags & 0x800000) != 0) {
                        entity.blockStun = 0;
                        if ((entity.data.typeFlags & 1) != 0) {
                            entity.frameIndex = stateFlags & ~0x800000;
                        }
                        // A fighter at zero life picks its opponent by frameIndex bit 0: set means
                        // tail, clear means head. If the opponent is also at zero, animStep
                        // becomes 4. Otherwise bit 0 of the opponent's frameTick is set only once,
                        // so animStep is assigned a single time.
                        if (entity.life <= 0 && this.gameMode < 2) {
                            if ((entity.frameIndex & 1) != 0) {
                                Entity tail = this.board.tailNode;
                                if (tail.life <= 0) {
                                    this.animStep = 4;
                                } else {
                                    int tailTick = tail.frameTick;
                                    if ((tailTick & 1) == 0) {
                                        tail.frameTick = tailTick | 1;
                                        this.animStep = 2;
                                    }
                                }
                            } else {
                                Entity head = this.board.headNode;
                                if (head.life <= 0) {
                                    this.animStep = 4;
                                } else {
                                    int headTick = head.frameTick;
                                    if ((headTick & 1) == 0) {
                                        head.frameTick = headTick | 1;
                                        this.animStep = 1;
                                    }
                                }
                            }
                        }
                    }
                    // The jump lock that startHit sets to 3 runs down here (not
                    // timer, the AI's walk counter, which the AI counts down itself).
                    entity.kills--;
                    int motionFlags = entity.frameIndex;
                    int moveResult;
                    // Rising or falling jump: move vertically and switch phase at the top and on landing.
                    motion: {
                        // Bit 0x40000 means rising and 0x20000 means falling. moveResult is 0 when
                        // grounded, 1 while airborne, 2 at the apex and 3 on landing.
                        if ((motionFlags & 0x60000) == 0) {
                            moveResult = 0;
                        } else {
                            int speedX = entity.cooldown;
                            int speedY = entity.pushBack;
                            if ((motionFlags & 0x40000) != 0) {
                                int rise = -speedY;
                                int moved = clampToGround(entity, rise);
                                // If the rise was clamped, blockStun is forced to the maximum so
                                // the jump turns into a fall this frame.
                                if (moved != rise) {
                                    entity.blockStun = entity.hitStun;
                                }
                                entity.y += moved;
                                int height = entity.blockStun += -moved;
                                int maxHeight = entity.hitStun;
                                if (height >= maxHeight) {
                                    entity.blockStun = maxHeight;
                                    entity.frameIndex = entity.frameIndex & ~0x40000 | 0x20000;
                                    entity.counterByte = 2;
                                    moveResult = 2;
                                    break motion;
                                }
                            } else {
                                // counterByte grows by 3 per frame and is capped at 18. Starting
                                // from 2 it runs 5, 8, 11, 14, 17, then 18.
                                if ((entity.counterByte += 3) >= 18) {
                                    entity.counterByte = 18;
                                }
                                int fall = speedY + entity.counterByte;
                                int moved = clampToGround(entity, fall);
                                if (moved <= 0) {
                                    entity.blockStun = 0;
                                }
                                entity.y += moved;
                                // Landing swaps falling for the 0x400000 landed bit and keeps the
                                // fall distance in landingSpeed. The unclamped fall is subtracted
                                // from blockStun, not the moved amount.
                                if ((entity.blockStun -= fall) <= 0) {
                                    entity.blockStun = 0;
                                    entity.frameIndex = entity.frameIndex & ~0x20000 | 0x400000;
                                    entity.velX &= 1;
                                    entity.landingSpeed = (byte) fall;
                                    moveResult = 3;
                                    break motion;
                                }
                            }
                            int moveDirection = entity.round;
                            if (moveDirection != 0) {
                                // moveDirection 1 moves toward smaller ground. Any other non-zero
                                // value moves toward larger ground.
                                if (moveDirection == 1) {
                                    speedX = -speedX;
                                } else if (moveDirection == 0) {
                                    speedX = 0;
                                }
                                int movedX = clampMove(entity, speedX);
                                entity.x += movedX;
                            }
                            moveResult = 1;
                        }
                    }
                    // advance only runs when not in mid-air and bit 0x40 is clear. The apex and
                    // landing frames also advance.
                    if (moveResult != 1 && (entity.frameIndex & 0x40) == 0) {
                        advance(entity);
                    }
                    if ((entity.frameIndex & 2) != 0 && this.phase == 20) {
                        updateSprite(entity);
                    }
                    int animFlags = entity.frameIndex;
                    // Action state machine, active while 0x10000 is set and 0x1000000 is clear. A
                    // positive flagsByte delays the next state by that many frames.
                    if ((0x10000 & animFlags) != 0 && (0x1000000 & animFlags) == 0) {
                        int animState = entity.animTick;
                        int delay;
                        if (animState > 0 && (delay = entity.flagsByte) > 0) {
                            delay--;
                            entity.flagsByte = (byte) delay;
                        } else if (animState != 0) {
                            if (animState != 10) {
                                if (animState != 15) {
                                    if (animState != 20) {
                                        if (animState != 90 && animState != 100) {
                                            if (animState != 30) {
                                                if (animState == 31) {
                                                    attack(entity);
                                                }
                                            } else if ((animFlags & 0x400000) != 0 && entity.counterByte >= 6) {
                                                Sprite attackData = entity.data;
                                                attackData.value = (entity.velX & 1) + 12;
                                                this.actorQueue.interpretAct(attackData, entity);
                                                entity.animTick = 31;
                                                attack(entity);
                                            }
                                        } else if (animState != 90 || (entity.data.typeFlags & 1) != 0) {
                                            Sprite idleData = entity.data;
                                            idleData.typeFlags &= ~1;
                                            if ((animFlags & 0x800000) != 0) {
                                                entity.frameIndex = animFlags & ~0x800000;
                                            }
                                            entity.animTick = 0;
                                            if (((entity.frameIndex &= ~0x10040) & 0x60000) != 0) {
                                                idleData.value = (entity.velX & 1) + 10;
                                            } else {
                                                idleData.value = (entity.velX & 1) + 0;
                                            }
                                            this.actorQueue.interpretAct(idleData, entity);
                                        }
                                    } else {
                                        attack(entity);
                                    }
                                } else {
                                    attack(entity);
                                }
                            } else {
                                attack(entity);
                            }
                        } else {
                            // animTick 0 starts the action: state 10 with value 14 plus facing.
                            int facing = entity.velX & 1;
                            entity.animTick = 10;
                            Sprite startData = entity.data;
                            startData.value = facing + 14;
                            this.actorQueue.interpretAct(startData, entity);
                        }
                    }
                    int hitFlags = entity.frameIndex;
                    if ((0x40000000 & hitFlags) != 0 && (entity.data.typeFlags & 1) != 0) {
                        entity.frameIndex = hitFlags & 0xbfffffff;
                    }
                    int guardFlags = entity.frameIndex;
                    if ((0x8000000 & guardFlags) != 0) {
                        // Guard is released when the move tracked for this side is no longer 2.
                        // Entities with frameIndex bit 0 use inputMode, the others use
                        // animState.
                        if ((guardFlags & 1) != 0) {
                            if (this.inputMode != 2) {
                                entity.frameIndex = guardFlags & 0xf7ffffff;
                                entity.data.value = (entity.velX & 1) + 0;
                            }
                        } else if (this.animState != 2) {
                            System.out.println("guard");
                            entity.frameIndex &= 0xf7ffffff;
                            entity.data.value = (entity.velX & 1) + 0;
                        }
                    }
                    // This runs after every data.value change above, so this frame's act uses the
                    // final value.
                    this.actorQueue.interpretAct(entity.data, entity);
                    // pendingSoundId is played once and cleared, inside the
                    // loop, right after each entity's act.
                    int sound = this.pendingSoundId;
                    if (sound > 0) {
                        this.soundPlayer.playSound(sound);
                        this.pendingSoundId = 0;
                    }
                    Sprite actData = entity.data;
                    short dataFlags = actData.typeFlags;
                    // typeFlags 0x100 starts super mode with flashTimer from unlocks[18]. It
                    // marks this entity so it keeps updating while others are frozen.
                    if ((dataFlags & 0x100) != 0) {
                        this.flashing = true;
                        this.flashTimer = GameData.unlocks[18];
                        this.flashMode = 0;
                        actData.typeFlags = (short) (dataFlags & ~0x100);
                        entity.frameIndex |= 0x20000000;
                    }
                    if ((actData.typeFlags & 0x400) != 0) {
                        spawnSprite(entity, actData.index, actData.value, 26, entity.x, entity.y);
                        // The last slot of effects is taken as the block spawnSprite just added.
                        this.effects[this.effectCount - 1].timer = entity.data.frameCopyTimer;
                    }
                    Sprite spawnData = entity.data;
                    if ((spawnData.typeFlags & 0x20) != 0) {
                        byte[] pattern = GameData.patterns[spawnData.hitPatternIndex];
                        spawnSprite(entity, pattern[0], pattern[1], 10, entity.x, entity.y + pattern[3]);
                        Block block = this.effects[this.effectCount - 1];
                        block.value = entity.data.value;
                        int ownerFlags = entity.frameIndex;
                        // Block flag 0x200 mirrors the owner's frameIndex bit 0. Flag 0x200000 is
                        // only ever set here, not cleared.
                        if ((ownerFlags & 1) != 0) {
                            block.flags |= 0x200;
                        } else {
                            block.flags &= ~0x200;
                        }
                        if ((ownerFlags & 0x20000000) != 0) {
                            block.flags |= 0x200000;
                        }
                        int[] attackValues = {14, 12, 16, 20};
                        // The facing bit is masked off before matching: 14→0, 12→1, 16→2, 20→3.
                        // For example, value 17 gives 16 and index 2. No match leaves index 4, so
                        // each levelTable row needs five entries.
                        for (; patternIndex < 4 && (entity.data.value & 0xfe) != attackValues[patternIndex]; patternIndex++) {}
                        Block[] blocks = this.effects;
                        int last = this.effectCount - 1;
                        Block effect = blocks[last];
                        effect.cost = GameData.levelTable[entity.comboByte][patternIndex];
                        byte[][] patterns = GameData.patterns;
                        Sprite hitData = entity.data;
                        byte[] hitPattern = patterns[hitData.hitPatternIndex];
                        if (hitPattern[7] > 0) {
                            effect.weight = entity.jumpByte;
                        }
                        if (entity.velX == 0) {
                            // Pattern offsets are divided by 1.8 and the scale is multiplied by
                            // 1.8, truncated toward zero. For example, 18 becomes 10, and a scale
                            // of 10 becomes 18. The offsets are mirrored by facing.
                            effect.x -= (int) (hitPattern[2] / 1.8F);
                            effect.offsetX = -(int) (hitPattern[4] / 1.8F);
                        } else {
                            effect.x += (int) (hitPattern[2] / 1.8F);
                            effect.offsetX = (int) (hitPattern[4] / 1.8F);
                        }
                        blocks[last].timer = (int) (hitPattern[5] * 1.8F);
                        hitData.typeFlags &= ~0x20;
                    }
                    byte shiftX = entity.data.moveX;
                    if (shiftX != 0) {
                        // Net change is zero when the shift fits on screen. Otherwise the entity
                        // stays where it was before the shift.
                        entity.x -= shiftX;
                        int movedX = clampMove(entity, shiftX);
                        entity.x += movedX;
                    }
                    byte shiftY = entity.data.moveY;
                    if (shiftY != 0) {
                        entity.y -= shiftY;
                        int movedY = clampToGround(entity, shiftY);
                        // A vertical shift blocked completely resets the entity.
                        if (movedY == 0) {
                            reset(entity);
                        }
                        entity.y += movedY;
                    }
                }
            }
            i--;
        }
        // Both fighters face each other unless they are locked in an action.
        StageState gameState = this.board;
        Entity head = gameState.headNode;
        if (head != null) {
            if ((head.frameIndex & 0x10000) == 0) {
                if (head.x >= gameState.tailNode.x) {
                    head.velX = 0;
                } else {
                    head.velX = 1;
                }
                Sprite headData = head.data;
                headData.value = (headData.value & 0xfe) + head.velX;
            }
            Entity tail = gameState.tailNode;
            if (tail != null && (tail.frameIndex & 0x10000) == 0) {
                if (head.x >= tail.x) {
                    tail.velX = 1;
                } else {
                    tail.velX = 0;
                }
                Sprite tailData = tail.data;
                tailData.value = (tailData.value & 0xfe) + tail.velX;
            }
        }
        // Keep a minimum distance of 20 between the fighters.
        int abs = Math.abs(head.x - gameState.tailNode.x);
        if (abs < 20) {
            int push = 20 - abs;
            StageState pushState = this.board;
            Entity first = pushState.headNode;
            if ((first.frameIndex & 0x10000) != 0) {
                int moved = clampMove(first, first.x < pushState.tailNode.x ? -push : push);
                this.board.headNode.x += moved;
            } else {
                Entity second = pushState.tailNode;
                if ((0x10000 & second.frameIndex) != 0) {
                    int moved = clampMove(second, second.x < first.x ? -push : push);
                    this.board.tailNode.x += moved;
                }
            }
        }
        // On gameMode 2, life regains 1 up to maxLife, and power gains 8 capped at
        // maxPower. For example, 95 of 100 goes to 103 and is capped to 100.
        if (this.gameMode == 2) {
            StageState regenState = this.board;
            Entity headActor = regenState.headNode;
            short headLife = headActor.life;
            if (headLife < headActor.maxLife) {
                headActor.life = (short) (headLife + 1);
            }
            Entity tailActor = regenState.tailNode;
            short tailLife = tailActor.life;
            if (tailLife < tailActor.maxLife) {
                tailActor.life = (short) (tailLife + 1);
            }
            short headPower = headActor.power += 8;
            short headMax = headActor.maxPower;
            if (headPower >= headMax) {
                headActor.power = headMax;
            }
            short tailPower = tailActor.power += 8;
            short tailMax = tailActor.maxPower;
            if (tailPower >= tailMax) {
                tailActor.power = tailMax;
            }
        }
        // Debug keys: 14 and 16 fill head and tail power, and 12 drops both lives to 1.
        if ((DeviceInfo.flags & 2) != 0 || this.debugOn) {
            if (this.inputState.isDown(14)) {
                Entity headActor = this.board.headNode;
                headActor.power = headActor.maxPower;
            }
            if (this.inputState.isDown(16)) {
                Entity tailActor = this.board.tailNode;
                tailActor.power = tailActor.maxPower;
            }
            if (this.inputState.isDown(12)) {
                StageState debugState = this.board;
                debugState.headNode.life = 1;
                debugState.tailNode.life = 1;
            }
        }
        StageState cameraState = this.board;
        int tailX = cameraState.tailNode.x;
        int headX = cameraState.headNode.x;
        // Integer midpoint of the two fighters. For example, 100 and 301 give 200.
        int centerX = tailX > headX ? Math.abs(tailX - headX) / 2 + headX : tailX + Math.abs(tailX - headX) / 2;
        Entity leader = this.board.headNode;
        // While the head has bit 0x40, the camera targets the fixed x 480 instead of the midpoint.
        int targetX = (leader.frameIndex & 0x40) != 0 ? 480 : centerX;
        this.camera.centerOn(targetX, leader.y);
        // The stage is 960 wide, so offsetX is capped at 960 - physicalWidth. For example, a view
        // width of 800 gives 160. Only the upper bound is applied here.
        int maxScroll = 960 - SpriteRenderer.physicalWidth;
        Camera view = this.camera;
        if (view.offsetX > maxScroll) {
            view.offsetX = maxScroll;
        }
    }

    // Limits a horizontal move so the entity stays inside the visible camera area.
    final int clampMove(Entity entity, int move) {
        int x = entity.x;
        int scroll = this.camera.offsetX;
        int screenX = x - scroll;
        if (move < 0) {
            if (screenX + move >= 0) {
                return move;
            }
            if (screenX < 0) {
                entity.x = scroll;
            }
        } else {
            if (move <= 0) {
                return move;
            }
            int viewWidth = SpriteRenderer.physicalWidth;
            if (screenX + move <= viewWidth) {
                return move;
            }
            if (screenX > viewWidth) {
                entity.x = viewWidth + scroll;
            }
        }
        move = 0;
        return move;
    }

    /**
     * Only positive scores are reported. score keeps the best and lives keeps the latest. Board
     * fields are set before the save thread starts.
     */
    final void reportSurvivalScore(int score) {
        if (score > 0) {
            this.board.timer = this.cellPos[0];
            if (score >= this.board.score) {
                this.board.score = score;
            }
            this.board.lives = score;
            new RankingSaveThread(this).start();
            this.leaderboard.submitScore(R.string.leaderboard_survival_score, score);
        }
    }

    /**
     * Same pattern for tournament: playerX keeps the best and playerY the latest.
     */
    final void reportTournamentScore(int score) {
        if (score > 0) {
            this.board.enemyCount = this.cellPos[0];
            if (score >= this.board.playerX) {
                this.board.playerX = score;
            }
            this.board.playerY = score;
            new RankingSaveThread(this).start();
            this.leaderboard.submitScore(R.string.leaderboard_tournament_score, score);
        }
    }

    /**
     * States 3 and 0 stop music. Entering 2 from another state clears input and flags, and
     * restarts music only when coming from 0. Setting 2 again does nothing more.
     */
    public final void setState(int state) {
        int previousState = this.runState;
        this.runState = state;
        if (state == 3) {
            this.soundPlayer.stopMusic();
        } else if (state != 2 || previousState == 2) {
            if (state == 0) {
                this.soundPlayer.stopMusic();
            }
        } else {
            if (previousState == 0) {
                this.soundPlayer.restartMusic();
            }
            this.inputState.clearAll();
            resetFlags();
        }
    }

    /**
     * Clears input and adds one touch rect centered on the screen and sized to it, with kind 7.
     * When the store already holds 128 rects, none is added.
     */
    final void resetScene() {
        this.actionDone = false;
        this.inputState.reset();
        AssetFileStore input = this.inputState;
        input.touchCount = 0;
        input.clearAll();
        int width = SpriteRenderer.physicalWidth;
        int centerX = width / 2;
        int height = SpriteRenderer.physicalHeight;
        int centerY = height / 2;
        AssetFileStore store = this.inputState;
        int count = store.touchZoneCount;
        if (count < 128) {
            Rect[] rects = store.touchZones;
            rects[count] = null;
            Rect rect = new Rect();
            rects[count] = rect;
            rect.flags = -2146435072;
            if ((0x1000000 & 0x80100000) != 0) {
                centerX -= width;
                centerY -= height;
                width *= 2;
                height *= 2;
            }
            rect.x = centerX;
            rect.y = centerY;
            rect.width = width;
            rect.height = height;
            rect.flags = -2146435072;
            rect.keyCode = 7;
            rect.x = centerX;
            rect.y = centerY;
            rect.width = width;
            rect.height = height;
            rect.direction = 0;
            count++;
            store.touchZoneCount = count;
        }
    }

    // Advances the game by one frame: first the exit dialog, then the state machine of the current phase.
    public final void update() {
        // update does nothing while runState is 0 or 3.
        if (runState != 0 && runState != 3) {
            int processEvent = 0;
            int stepDone = 0;
            // exitDialogState drives the exit dialog. 10 means the dialog is open, 20 restarts and 100
            // quits. Any other value leaves the game running.
            switch (exitDialogState) {
            case 10: {
                // Exit dialog: button 29 restores the saved touch areas, button 30 quits.
                if (inputState.hasReleaseFlag(29)) {
                    soundPlayer.playSound(26);
                    AssetFileStore store = inputState;
                    // Clearing backupValid means the saved touch areas are restored only once per
                    // backup.
                    if (store.backupValid) {
                        store.backupValid = false;
                        store.touchZoneCount = store.backupTouchZoneCount;
                        store.savedCount = store.backupSavedCount;
                        store.touchX = store.backupTouchX;
                        store.touchY = store.backupTouchY;
                        // Fresh Rect objects go into the live array, so later edits to the live
                        // areas cannot change the saved ones.
                        for (int index = 0; index < store.backupTouchZoneCount; index++) {
                            Rect[] rects = store.touchZones;
                            rects[index] = null;
                            Rect copy = new Rect();
                            rects[index] = copy;
                            Rect saved = store.backupTouchZones[index];
                            copy.x = saved.x;
                            copy.y = saved.y;
                            copy.width = saved.width;
                            copy.height = saved.height;
                            copy.flags = saved.flags;
                            copy.keyCode = saved.keyCode;
                            copy.x = saved.x;
                            copy.y = saved.y;
                            copy.width = saved.width;
                            copy.height = saved.height;
                            copy.direction = saved.direction;
                        }
                    }
                    adManager.refreshBanner();
                    exitDialogState = 0;
                } else if (!inputState.hasReleaseFlag(30)) {
                    // While the dialog is open and neither button was released, the game does not
                    // advance.
                    processEvent = 2;
                } else {
                    soundPlayer.playSound(26);
                    exitDialogState = 100;
                }
                break;
            }

            case 20: {
                processEvent = 1;
                setState(0);
                new ExitDialogThread(this).start();
                exitDialogState = 0;
                break;
            }

            case 100: {
                processEvent = 1;
                // Music is stopped before the activity finishes.
                soundPlayer.stopPlayerAsync();
                setState(3);
                game.finish();
                break;
            }}
            // Any dialog state stops the phase machine for this frame. So does a busy renderer.
            if (processEvent > 0) return;
            if (busy) return;
            if (flashing) {
                updateActors();
                updateEffects();
            }
            // Each phase keeps its own step counter: splashStep, roundIntroStep, characterSelectStep,
            // introStep, gameOverStep or finishState. Phases without a case do nothing.
            switch (phase) {
            case 0: {
                phase = 5;
                dirty = true;
                break;
            }

            case 5: {
                switch (splashStep) {
                case 0: {
                    musicId = 15;
                    DeviceInfo.imageId = 5;
                    DeviceInfo.state = 0;
                    DeviceInfo.flags = 0;
                    DeviceInfo.alpha = 255;
                    splashStep++;
                    return;
                }

                case 1: {
                    soundPlayer.playMusic(15, false, false);
                    // connectedCount is set before the thread starts, so the data load starts only
                    // once. Steps 40 and 30 of the pause menu wait until it reaches 2.
                    if (connectedCount <= 0) {
                        connectedCount = 1;
                        new DataLoadThread(this).start();
                    }
                    started = false;
                    new ConfigLoadThread(this).start();
                    new GameSaveLoadThread(this).start();
                    splashStep++;
                    return;
                }

                case 2: {
                    // Waits here until bit 0 of DeviceInfo.flags is set.
                    if ((DeviceInfo.flags & 1) != 0) {
                        adManager.showInterstitial();
                        splashStep++;
                    }
                    return;
                }

                case 3: {
                    AdManager controller = adManager;
                    if (controller.initialized && !AdManager.resetScheduled) {
                        // The static flag lets the ad loader start only once, even across renderer
                        // instances.
                        AdManager.resetScheduled = true;
                        new AdLoaderThread(controller).start();
                    }

                    // Jumping to 40 skips the input-driven steps 10 to 30.
                    splashStep = 40;
                    return;
                }

                case 10: {
                    if (hasInput()) {
                        animator.setMode(8);
                        splashStep = 20;
                    }
                    return;
                }

                case 20: {
                    if (animator.tick()) splashStep = 30;
                    return;
                }

                case 30: {
                    // There is no break, so this falls into step 40 on the same frame.
                    animator.setMode(7);
                }

                case 40: {
                    if (connectedCount < 2) return;
                    adManager.loadBanner();
                    setScene(1, true);
                    phase = 10;
                    break;
                }

                default: return;
                }

                break;
            }

            case 10: {
                if (!active) {
                    roundIntroStep = 0;
                    actionDone = false;
                    phase = 18;
                }

                break;
            }

            case 18: {
                if (!active) {
                    // Sprites are only updated from step 10 onward.
                    if (roundIntroStep >= 10) {
                        updateActors();
                        updateEffects();
                    }

                    switch (roundIntroStep) {
                    case 0: {
                        animStep = 0;
                        // Starting the sub-counter at 30 makes the clock tick on the first frame
                        // of play. A limit in unlocks[19] of 1 to 99 replaces countdown[1]. Any
                        // other value keeps the previous countdown[1], and 100 switches the clock
                        // off in phase 20.
                        countdown[0] = 30;
                        byte limit = GameData.unlocks[19];
                        if (limit > 0 && limit < 100) {
                            countdown[1] = limit;
                        }

                        patternTimer = 0;
                        roundIntroStep = 5;
                        break;
                    }

                    case 5: {
                        animator.start(18, 1);
                        roundIntroStep = 6;
                        break;
                    }

                    case 6: {
                        if (animator.tick()) {
                            if (game.banner02Enabled) {
                                updateConnection(1);
                            } else {
                                updateConnection(0);
                            }

                            resetFlags();
                            roundIntroStep = 10;
                        }
                        break;
                    }

                    case 10: {
                        if (bonusTimer > 0) {
                            roundIntroStep = 15;
                        } else {
                            StageState board = this.board;
                            Entity headNode = board.headNode;
                            Sprite headSprite = headNode.data;
                            // Masking with 0xfe accepts only palette entries 0 and 1 in the low
                            // byte. The round waits until both sprites show one of these before
                            // clearing bit 0x40 on both entities and sprites. A positive
                            // bonusTimer skips this wait.
                            if ((headSprite.paletteIndex & 0xfe) == 0) {
                                Entity tailNode = board.tailNode;
                                Sprite tailSprite = tailNode.data;
                                if ((tailSprite.paletteIndex & 0xfe) == 0) {
                                    roundIntroStep = 15;
                                    headNode.frameIndex &= ~0x40;
                                    headSprite.typeFlags &= ~0x40;
                                    tailNode.frameIndex &= ~0x40;
                                    tailSprite.typeFlags &= ~0x40;
                                }
                            }
                        }
                        break;
                    }

                    case 15: {
                        if (animator.tick()) {
                            musicId = 1;
                            soundPlayer.playMusic(1, true, false);
                            setDelay(30);
                            roundIntroStep = 16;
                        }
                        break;
                    }

                    case 16: {
                        // Each setDelay call is followed by a tickDelay step, and the step moves
                        // on once tickDelay returns false.
                        if (!tickDelay()) {
                            roundIntroStep = 20;
                        }
                        break;
                    }

                    case 20: {
                        setDelay(15);
                        roundIntroStep = 21;
                        soundPlayer.playSound(17);
                        break;
                    }

                    case 21: {
                        if (!tickDelay()) {
                            roundIntroStep = 80;
                        }
                        break;
                    }

                    // This switch only reaches 80. Step 100 shares the same ending.
                    case 80:
                    case 100: {
                        showTouchPad();
                        stepDone = 1;
                        break;
                    }

                    default: break;
                    }
                }

                // The phase changes only after the HUD has been set up. Every path through this
                // phase returns here.
                if (stepDone == 1) phase = 20;
                return;
            }

            case 20: {
                updateActors();
                updateEffects();
                // When gameMode is 2 this block skips both the health check and the clock, so
                // animStep has to be set some other way.
                if (gameMode != 2) {
                    StageState board = this.board;
                    Entity headNode = board.headNode;
                    short headHealth = headNode.life;
                    if (headHealth > 0) {
                        Entity tailNode = board.tailNode;
                        short tailHealth = tailNode.life;
                        // A limit of 100 in unlocks[19] turns the clock off.
                        if (tailHealth > 0 && GameData.unlocks[19] != 100) {
                            int[] countdown = this.countdown;
                            // countdown[0] starts at 30, so the first frame already pushes it past
                            // 30 and takes one unit off countdown[1]. After that, one unit goes
                            // every 31 frames.
                            if (++countdown[0] > 30) {
                                countdown[0] = 0;
                                countdown[1]--;
                            }

                            // Time is up: the side with more health wins.
                            if (countdown[1] < 0) {
                                countdown[1] = 0;
                                animStep = 8;
                                if (headHealth == tailHealth) {
                                    animStep = 12;
                                } else {
                                    if (headHealth > tailHealth) {
                                        headNode.frameTick |= 1;
                                        animStep = 9;
                                    } else if (headHealth <= tailHealth) {
                                        headNode.frameTick |= 1;
                                        animStep = 10;
                                    }

                                    if (tailHealth > headHealth) {
                                        tailNode.frameTick |= 1;
                                        animStep |= 2;
                                    } else {
                                        tailNode.frameTick |= 1;
                                        animStep |= 1;
                                    }
                                }
                            }
                        }

                    }
                }

                // Zero means the round is still running. Any positive animStep ends it. Only 1, 2
                // and 4 set roundEndStep to 6. The time-out results 8 to 12 fall to the default.
                if (animStep <= 0) return;
                AdManager controller = adManager;
                if (!controller.initialized) {
                    new AdSetupThread(controller).start();
                }

                actionDone = false;
                phase = 200;
                musicId = 7;
                soundPlayer.playMusic(7, false, false);
                switch (animStep) {
                case 1:
                case 2: {
                    roundEndStep = 6;
                    setDelay(5);
                    break;
                }

                case 4: {
                    roundEndStep = 6;
                    setDelay(5);
                    break;
                }

                default: {
                    roundEndStep = 0;
                    pendingCount = 0;
                }}
                return;
            }

            case 30: {
                switch (characterSelectStep) {
                case 0: {
                    if (connectedCount < 2) return;
                    characterSelectStep = 5;
                    animator.start(16, 1);
                    Sprite cursor = playerSprite;
                    opponentSprite.index = 13;
                    cursor.index = 13;
                    // The showcase act holds two values a fighter. For example, level 3 gives
                    // value 4.
                    cursor.value = (levelByPlayer[activePlayer] - 1) % 11 * 2;
                    actorQueue.interpretAct(cursor, null);
                    break;
                }

                case 5: {
                    if (animator.tick()) {
                        characterSelectStep = 10;
                    }
                    break;
                }

                case 6: {
                    if (animator.tick()) characterSelectStep++;
                    break;
                }

                case 7: {
                    if (animator.tick()) {
                        characterSelectStep = 10;
                    }
                    break;
                }

                case 10: {
                    // Only the first 11 button ids are scanned, and the first one released wins.
                    // Index i maps through buttonLevels: 0..9 give levels 1..10, and 10 gives -1,
                    // the random pick.
                    for (int button = 0; button < 11; button++) {
                        if (inputState.hasReleaseFlag(buttonIds[button])) {
                            soundPlayer.playSound(30);
                            keyIndex[activePlayer] = button;
                            break;
                        }
                    }

                    if (inputState.hasReleaseFlag(31)) {
                        soundPlayer.playSound(26);
                        // This cycles counter through 0 to difficultyCount-1. With difficultyCount 3 the sequence is
                        // 1, 2, 0, 1.
                        difficulty = ++difficulty % difficultyCount;
                    }

                    boolean confirmed = false;
                    if (inputState.hasReleaseFlag(29)) {
                        scale = 1.0f;
                        soundPlayer.playSound(26);
                        confirmed = true;
                    }

                    // The choice is re-read every frame from the kept keyIndex. While the random
                    // entry is selected, a new level is drawn each frame until the player
                    // confirms.
                    int choice = keyTable[keyIndex[activePlayer]];
                    int rand;
                    if (choice > 0) {
                        levelByPlayer[activePlayer] = choice;
                        playerSprite.value = (choice - 1) % 11 * 2;
                    }

                    if (choice == 0) {
                        levelByPlayer[activePlayer] = 0;
                    }

                    // A negative choice picks a random level that differs from the current one.
                    if (choice < 0) {
                        if ((config[1] & 0x8) != 0) {
                            rand = nextRandom(10) + 1;
                            if (rand == levelByPlayer[activePlayer]) {
                                // This avoids drawing the current level again. For example, 3
                                // becomes 5, 9 becomes 1 and 10 becomes 2, so the result stays in
                                // 1..10 as long as nextRandom(10) returns 0..9.
                                rand = (rand + 1) % 10 + 1;
                            }

                            levelByPlayer[activePlayer] = rand;
                        } else {
                            rand = nextRandom(10) + 1;
                            if (rand == levelByPlayer[activePlayer]) {
                                rand = (rand + 1) % 10 + 1;
                            }

                            levelByPlayer[activePlayer] = rand;
                        }

                        playerSprite.value = (levelByPlayer[activePlayer] - 1) % 11 * 2;
                    }

                    if (confirmed && levelByPlayer[activePlayer] > 0) {
                        // With gameMode 2, confirming as the first player hands the choice to the
                        // second player. The break keeps characterSelectStep at 10 so the same menu runs
                        // again for that player.
                        if (gameMode == 2 && activePlayer == 0) {
                            roundIntroStep = 10;
                            activePlayer++;
                            break;
                        }
                        cellPos[0] = levelByPlayer[0];
                        cellPos[1] = levelByPlayer[1];
                        musicId = 6;
                        soundPlayer.playMusic(6, false, false);
                        setDelay(5);
                        characterSelectStep = 20;
                        break;
                    }

                    // The touch areas are cleared and replaced by a single area with id 47, 115 by
                    // 80 pixels at the bottom-left corner. Step 50 waits for it. No area is added
                    // once 128 are in use.
                    if (inputState.hasReleaseFlag(30)) {
                        soundPlayer.playSound(26);
                        selectedIndex = levelByPlayer[activePlayer] - 1;
                        actionDone = false;
                        inputState.reset();
                        inputState.touchCount = 0;
                        inputState.clearAll();
                        int rectX = 10;
                        int rectY = SpriteRenderer.physicalHeight - 80;
                        int rectWidth = 115;
                        int rectHeight = 80;
                        AssetFileStore touches = inputState;
                        int slot = touches.touchZoneCount;
                        if (slot < 128) {
                            Rect[] rects = touches.touchZones;
                            rects[slot] = null;
                            Rect rect = new Rect();
                            rects[slot] = rect;
                            rect.flags = Integer.MIN_VALUE;
                            if ((0x1000000 & 0x80000000) != 0) {
                                rectX = 10 - 115;
                                rectY -= 80;
                                rectWidth = 115 * 2;
                                rectHeight = 80 * 2;
                            }

                            rect.x = rectX;
                            rect.y = rectY;
                            rect.width = rectWidth;
                            rect.height = rectHeight;
                            rect.flags = Integer.MIN_VALUE;
                            rect.keyCode = 47;
                            rect.x = rectX;
                            rect.y = rectY;
                            rect.width = rectWidth;
                            rect.height = rectHeight;
                            rect.direction = 0;
                            touches.touchZoneCount = slot + 1;
                        }

                        if (game.surfaceWidth > 800) {
                            adManager.showAndHideRectangle();
                        }

                        menuSelection = 0;
                        characterSelectStep = 50;
                    }
                    break;
                }

                case 20: {
                    if (!tickDelay()) {
                        updateConnection(0);
                        if (game.interstitial01Enabled) {
                            adManager.loadInterstitial();
                        }

                        animator.start(17, 1);
                        characterSelectStep = 21;
                    }
                    break;
                }

                case 21: {
                    if (animator.tick()) characterSelectStep++;
                    break;
                }

                case 22: {
                    if (animator.tick()) {
                        characterSelectStep = 30;
                    }
                    break;
                }

                case 30: {
                    if (animator.tick()) {
                        characterSelectStep = 100;
                    }
                    break;
                }

                default: {
                    break;
                }

                case 40: {
                    if (inputState.hasReleaseFlag(29)) {
                        setDelay(15);
                        characterSelectStep = 41;
                    }

                    if (inputState.hasReleaseFlag(30)) {
                        buildButtons();
                        characterSelectStep = 10;
                    }

                    break;
                }

                case 41: {
                    if (!tickDelay()) {
                        setDelay(20);
                        characterSelectStep = 45;
                    }
                    break;
                }

                case 45: {
                    if (!tickDelay()) {
                        buildButtons();
                        characterSelectStep = 10;
                    }
                    break;
                }

                case 50: {
                    switch (menuSelection) {
                    case 0: {
                        menuSelection = 10;
                        break;
                    }

                    case 10: {
                        // A release on area 47 leads to confirmAction, after which the buttons are
                        // rebuilt and the menu returns to step 10.
                        if (inputState.hasReleaseFlag(47)) {
                            menuSelection = 100;
                        }
                        break;
                    }

                    case 100: {
                        adManager.tickRectangle();
                        stepDone = 1;
                        break;
                    }}

                    if (stepDone != 0) {
                        buildButtons();
                        characterSelectStep = 10;
                    }
                    break;
                }

                case 80: {
                    animator.start(17, 1);
                    characterSelectStep = 81;
                    break;
                }

                case 81: {
                    if (animator.tick()) {
                        dirty = false;
                        setScene(1, true);
                        phase = 10;
                    }
                    break;
                }

                case 100: {
                    cellPos[1] = 10;
                    if (gameMode == 2) {
                        cellPos[1] = 20;
                    }

                    releaseTextures();
                    // unlocks[15] gives the starting column and unlocks[10] can fix the first
                    // level.
                    byte startColumn = GameData.unlocks[15];
                    columnIndex = startColumn;
                    byte firstLevel = GameData.unlocks[10];
                    if (firstLevel > 0) {
                        cellPos[0] = firstLevel;
                    }

                    // Shuffle the level table when starting from the first column.
                    if (startColumn <= 1) {
                        GameData.pickRandomSlots(GameData.entryCount);
                        int row = 0;

                        while (true) {
                            int count = GameData.entryCount;
                            if (row >= count) {
                                break;
                            }

                            // The slots are picked again for every row, so each row gets its own
                            // order.
                            GameData.pickRandomSlots(count);

                            for (int column = 0; column < 16; column++) {
                                byte[] keys = GameData.keyTable[row];
                                int slot = (byte) (column >= GameData.entryCount ? -1 : GameData.pickedIndices[column]);
                                keys[column] = (byte) slot;
                                if (slot >= 0) {
                                    slot++;
                                    // Each used cell encodes its column in the tens and the picked
                                    // slot plus one in the units. For example, column 2 with
                                    // picked slot 4 stores 25. Columns at or past entryCount hold
                                    // -1, which phase 200 reads as the end of the table.
                                    keys[column] = (byte) (column * 10 + slot);
                                }
                            }

                            ++row;
                        }
                    }

                    if (gameMode == 0) {
                        // keyTable and script are indexed by value minus one. That means
                        // cellPos[0] and columnIndex must both be at least 1 here.
                        cellPos[1] = GameData.keyTable[cellPos[0] - 1][columnIndex - 1];
                    } else if (gameMode == 1) {
                        cellPos[1] = GameData.script[columnIndex - 1];
                    }

                    releaseTextures();
                    bonusTimer = 0;
                    releaseTextures();
                    // The board is rebuilt only when dirty is false, which step 81 sets before
                    // going back to the title.
                    if (!dirty) {
                        board = new StageState();
                        board.stageIndex = 0;

                        for (int index = 0; index < 4; index++) {
                            board.header[index] = 0;
                        }

                        for (int row = 0; row < 99; row++) {
                            for (int column = 0; column < 3; column++) {
                                board.tileData[row][column] = 0;
                            }
                        }

                        PrintStream out = System.out;
                        out.println(new StringBuilder("gData.Debug[24]:").append(GameData.unlocks[24]).toString());
                        // Debug drawing turns on through unlocks[24] or through bit 1 of
                        // DeviceInfo.flags.
                        if (GameData.unlocks[24] != 0 || (DeviceInfo.flags & 2) != 0) {
                            debugOn = true;
                        }

                        clearActors();
                        clearEffects();
                        dirty = true;
                    }

                    loadLevel(0);
                    phase = 40;
                    musicId = 5;
                    introStep = 0;
                    break;
                }
                }

                return;
            }

            case 40: {
                if (active) {
                    return;
                }

                switch (introStep) {
                case 0: {
                    introStep = 5;
                    break;
                }

                case 5: {
                    introStep = 6;
                    break;
                }

                case 6: {
                    soundPlayer.playMusic(musicId, false, false);
                    animator.start(16, 1);
                    introStep = 10;
                    leftFighterX = -60;
                    rightFighterX = SpriteRenderer.physicalWidth + 60;
                    break;
                }

                case 10: {
                    if (animator.tick()) {
                        if (game.banner01Enabled) {
                            updateConnection(1);
                        } else {
                            updateConnection(0);
                        }

                        introStep = 20;
                        Sprite s = playerSprite;
                        opponentSprite.index = 13;
                        s.index = 13;
                        // The left digit uses odd palette entries and the right digit uses even
                        // ones, both wrapping every 10 levels.
                        s.paletteIndex = (cellPos[0] - 1) % 10 * 2 + 1;
                        opponentSprite.value = (cellPos[1] - 1) % 10 * 2;
                    }
                    break;
                }

                case 20: {
                    // Slide both digits in from the screen edges.
                    leftFighterX += 20;
                    rightFighterX -= 20;
                    if (leftFighterX >= 72) {
                        leftFighterX = 72;
                    }

                    int rightEdge = SpriteRenderer.physicalWidth - 72;
                    if (rightFighterX <= rightEdge) {
                        rightFighterX = rightEdge;
                    }

                    if (leftFighterX == 72 && rightFighterX == rightEdge) {
                        introStep = 25;
                    }
                    break;
                }

                case 25: {
                    introStep = 26;
                    break;
                }

                case 26: {
                    introStep = 27;
                    break;
                }

                case 27: {
                    setDelay(40);
                    introStep = 30;
                    break;
                }

                case 30: {
                    if (!tickDelay()) {
                        animator.start(19, 1);
                        introStep = 40;
                    }
                    break;
                }

                case 40: {
                    if (animator.tick()) {
                        introStep = 100;
                    }
                    break;
                }

                case 100: {
                    roundIntroStep = 0;
                    actionDone = false;
                    phase = 18;
                    break;
                }

                default: {
                    return;
                }}

                return;
            }

            case 200: {
                if (!updateRoundEnd()) {
                    return;
                }

                if (gameMode == 0) {
                    // In mode 0 the tail needs two wins to send play to phase 2000. In every other
                    // mode a single tail win ends the run in phase 1000.
                    if (board.tailNode.moveByte >= 2) {
                        lastIndex = 0;
                        recordTimer = 0;
                        phase = 2000;
                        resetScene();
                        return;
                    }
                } else if (board.tailNode.moveByte >= 1) {
                    AdManager controller = adManager;
                    if (!controller.initialized) {
                        new AdSetupThread(controller).start();
                    }

                    gameOverStep = 0;
                    phase = 1000;
                    return;
                }

                // The head and tail stats are copied into the board before the next stage or round
                // is loaded.
                StageState gd = board;
                Entity head = gd.headNode;
                gd.stageIndex = head.life;
                gd.tileOffsets[0] = head.health;
                Entity tail = gd.tailNode;
                gd.tileOffsets[1] = tail.health;
                byte headWins = gd.animFrames[0] = head.moveByte;
                gd.animFrames[1] = tail.moveByte;
                gd.animPositions[0] = head.power;
                gd.animPositions[1] = tail.power;

                // The head needs two wins in mode 0 but only one in the other modes before play
                // moves on to the next column.
                if (headWins >= (gameMode == 0 ? 2 : 1)) {
                    if (gameMode == 0) {
                        // A negative cell in the next column marks the end of this level's table,
                        // so the message is shown instead of loading another stage.
                        if (GameData.keyTable[cellPos[0] - 1][columnIndex] < 0) {
                            showMessage();
                            return;
                        }
                    } else {
                        byte[] script = GameData.script;
                        // The script wraps back to its first entry when columnIndex runs past its
                        // end.
                        if (columnIndex >= script.length) {
                            columnIndex = 0;
                        }

                        if (script[columnIndex] <= 0) {
                            showMessage();
                            return;
                        }
                    }

                    long nextColumn = ++columnIndex;
                    // bannerReloadStageInterval must be nonzero for this modulo. With 3, the
                    // interstitial shows after columns 3, 6, 9 and so on, and only when banner02Enabled
                    // is set.
                    if (nextColumn % game.bannerReloadStageInterval == 0L && game.banner02Enabled) {
                        adManager.showInterstitial();
                    }

                    if (gameMode == 0) {
                        cellPos[1] = GameData.keyTable[cellPos[0] - 1][columnIndex - 1];
                    } else {
                        cellPos[1] = GameData.script[columnIndex - 1];
                    }

                    if (gameMode == 0) {
                        bonusTimer = 0;
                    } else {
                        bonusTimer++;
                    }

                    loadLevel(0);
                    phase = 40;
                    musicId = 5;
                    introStep = 0;
                    actionDone = false;
                    nextBackground();
                    return;
                }

                // Neither side has reached the win target yet, so the next round loads with
                // loadLevel(1) in the same stage and returns to the round intro in phase 18.
                bonusTimer++;
                loadLevel(1);
                roundIntroStep = 0;
                actionDone = false;
                phase = 18;
                return;
            }

            case 1000: {
                switch (gameOverStep) {
                case 0: {
                    gameOverStep = 20;
                    animator.setMode(12);
                    break;
                }

                case 20: {
                    if (animator.tick()) {
                        StageState gd = board;
                        int finalScore = gd.headNode.health;
                        // scrollY keeps the final score for step 100. A score of zero or less
                        // returns straight to the title without the menu.
                        gd.scrollY = finalScore;
                        // Mode 0 reports a tournament score and every other mode reports a
                        // survival score.
                        if (gameMode == 0) {
                            reportTournamentScore(finalScore);
                        } else {
                            reportSurvivalScore(finalScore);
                        }

                        musicId = 9;
                        soundPlayer.playMusic(9, false, false);
                        setDelay(40);
                        gameOverStep = 80;
                    }
                    break;
                }

                case 80: {
                    if (!tickDelay()) {
                        gameOverStep = 81;
                        animator.start(17, 1);
                    }
                    break;
                }

                case 81: {
                    if (animator.tick()) {
                        gameOverStep = 100;
                        soundPlayer.stopPlayerAsync();
                    }
                    break;
                }

                case 100: {
                    updateConnection(0);
                    if (board.scrollY <= 0) {
                        setScene(1, true);
                        phase = 10;
                    } else {
                        animator.start(16, 1);
                        resetGame();
                        gameOverStep = 200;
                    }
                    break;
                }

                case 200: {
                    if (animator.tick()) {
                        if (updateMenu()) {
                            adManager.loadInterstitial();
                            animator.start(17, 1);
                            gameOverStep = 1000;
                        }
                    }
                    break;
                }

                case 1000: {
                    if (animator.tick()) {
                        setScene(1, true);
                        phase = 10;
                    }
                    break;
                }

                default: return;
                }

                return;
            }

            case 2000: {
                updateIntro();
                break;
            }

            case 400: {
                updateStateMachine();
                break;
            }

            case 500: {
                switch (finishState) {
                case 0: {
                    finishState = 10;
                    setDelay(15);
                    break;
                }

                case 10: {
                    tickDelay();
                    break;
                }

                default: return;
                }

                return;
            }

            case 9999: {
                updateEnding();
                break;
            }
            }

            return;
        }
    }

    final void setDelay(int value) {
        // The float product is truncated toward zero: 3 gives 6, -1.6 would give -3, and results
        // beyond the int range saturate.
        delayTicks = (int) (value * 2.0F);
    }

    public final void render(GL10 gl) {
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
                BitmapImage tile = SpriteCache.loadImage(2131);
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
                BitmapImage title = SpriteCache.loadImage(titleFrames[titleFrame] + 2048);
                if (title != null) {
                    canvas.drawImage(title, (SpriteRenderer.physicalWidth - title.getWidth()) / 2, 26);
                }
                if (busy) {
                    messageWindow.finished = true;
                } else {
                    messageWindow.finished = false;
                }
                messageWindow.drawText();
                animator.draw();
            } else if (currentPhase == 500) {
                int top = (SpriteRenderer.physicalHeight - 84) / 2;
                messageWindow.drawBox((SpriteRenderer.physicalWidth - 168) / 2, top, 14, 7, 0);
                canvas.drawTextWithShadow("\u6b63\u5728\u9023\u7dda...",
                        (SpriteRenderer.physicalWidth - canvas.measureText("\u6b63\u5728\u9023\u7dda...")) / 2, top + 12,
                        SpriteRenderer.packColor(250, 250, 250), SpriteRenderer.packColor(0, 0, 0));
            } else if (currentPhase == 1000) {
                if (gameOverStep >= 200) {
                    drawMenu();
                    animator.draw();
                } else {
                    BitmapImage menuImage = SpriteCache.loadImage(134);
                    if (menuImage != null) {
                        // The shift applies to the whole difference and centres an image drawn at
                        // half scale: width 480 and image 200 give (480 - 100) >> 1 = 190.
                        int cx = SpriteRenderer.physicalWidth - menuImage.getWidth() / 2 >> 1;
                        int cy = SpriteRenderer.physicalHeight - menuImage.getHeight() / 2 >> 1;
                        canvas.drawImageAt(0.5F, 0.5F, cx, cy, menuImage);
                        animator.draw();
                    }
                }
            } else if (currentPhase == 2000) {
                canvas.fillRectWithAlpha(0, 0, SpriteRenderer.physicalWidth, SpriteRenderer.physicalHeight, 0);
                BitmapImage score = SpriteCache.loadImage(2122);
                // This is the width on each side of a central 300 px column: 480 gives 90.
                int sideWidth = (SpriteRenderer.physicalWidth - 300) / 2;
                int cx;
                if (score != null) {
                    cx = (sideWidth - score.getWidth()) / 2 + 40;
                } else {
                    cx = 0;
                }
                canvas.drawWithPivot(0.8F, 0.8F, cx, SpriteRenderer.physicalHeight - 30 - 49, score);
                BitmapImage header = SpriteCache.loadImage(135);
                canvas.drawImageAt(0.25F, 0.25F, cx, 12, header);
                int value = introCountdown;
                if (value < 100) {
                    int numX = sideWidth / 2 - 10;
                    int tens = value / 10;
                    BitmapImage ones = SpriteCache.loadImage(value % 10 + 2068);
                    canvas.drawImageAt(0.25F, 0.25F, numX + 20, 71, ones);
                    if (tens > 0) {
                        BitmapImage tensImage = SpriteCache.loadImage(tens + 2068);
                        canvas.drawImageAt(0.25F, 0.25F, numX, 71, tensImage);
                    }
                }
                drawSprite(playerSprite, 40 + sideWidth / 2, SpriteRenderer.physicalHeight - 20 - 35, 5,
                        GameData.enemyStats[cellPos[0]][13]);
                // The full-screen flash lasts only the one frame where recordTimer is 24.
                if (recordTimer == 24) {
                    canvas.fillRectWithAlpha(0, 0, SpriteRenderer.physicalWidth, SpriteRenderer.physicalHeight,
                            SpriteRenderer.packColor(250, 250, 250));
                }
                animator.draw();
            } else if (currentPhase == 9999) {
                drawEnding();
            } else if (currentPhase == 30) {
                drawCharacterSelect();
            } else if (currentPhase == 40) {
                drawIntro();
            } else if (currentPhase >= 18) {
                renderFrame();
                messageWindow.drawText();
            }

            // Phase is read again because this second chain draws over the first. Phases 18 and
            // 200 have already gone through renderFrame via the ">= 18" branch; phase 5 is drawn
            // only here.
            int phaseNow = phase;
            if (phaseNow == 18) {
                int ticks = roundIntroStep;
                // Ticks 0–4 fill the screen; 5–15 and 80 or more only flush. The images below are
                // drawn only on the single frame where ticks is exactly 16 or 21.
                if (ticks < 5) {
                    canvas.fillRectWithAlpha(0, 0, SpriteRenderer.physicalWidth, SpriteRenderer.physicalHeight, 0);
                } else if (ticks >= 16 && ticks < 80) {
                    if (ticks == 16) {
                        BitmapImage bg = SpriteCache.loadImage(14);
                        if (androidx.core.content.LanguageSetting.language == 0) {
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
                            animator.draw();
                        }
                    } else {
                        if (ticks == 21) {
                            BitmapImage bmp = SpriteCache.loadImage(8);
                            if (bmp != null) {
                                canvas.drawImageAt(0.5F, 0.5F, (SpriteRenderer.physicalWidth - bmp.getWidth() / 2) / 2,
                                        (SpriteRenderer.physicalHeight - bmp.getHeight() / 2) / 2, bmp);
                            }
                        }
                        animator.draw();
                    }
                } else {
                    animator.draw();
                }
            } else if (phaseNow == 5) {
                if (splashStep <= 0) {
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
                    BitmapImage logo = SpriteCache.loadImage(DeviceInfo.imageId);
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
                drawRoundEnd();
            }

            if (active) {
                drawScene();
            }

            // Phase 5 draws straight to the renderer and skips this flush.
            if (phase != 5) {
                animator.draw();
            }
        }

        if (exitDialogState >= 10) {
            canvas.setAlpha(230);
            canvas.fillRectWithAlpha(0, 0, screenWidth, screenHeight, 0);
            canvas.setAlpha(255);
            int[] buttonIds = {72, 71};
            BitmapImage dialog = SpriteCache.loadImage(136);
            // The dialog is centred within a 200 px span starting at x 10; without the image, x is
            // 0.
            int dialogX = dialog != null ? (200 - (int) (dialog.getWidth() * 0.25F)) / 2 + 10 : 0;
            canvas.drawImageAt(0.25F, 0.25F, dialogX, 60, dialog);
            for (int i = 0; i < 2; i++) {
                BitmapImage button = SpriteCache.loadImage(buttonIds[i] + 128);
                if (button != null) {
                    int bmpW = (int) (button.getWidth() * 0.5F);
                    int bmpH = (int) (button.getHeight() * 0.5F);
                    int sx = i * 105 + 10;
                    // The two buttons map to keys 29 and 30, in the order of buttonIds.
                    if (inputState.isDown(i + 29)) {
                        // Pressed buttons are drawn enlarged around the same centre
                        scale = 1.1F;
                        BitmapImage pressed = SpriteCache.loadImage(buttonIds[i] + 128);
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
            BitmapImage padBase = SpriteCache.loadImage(2059);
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
                    for (dirIndex = 0; dirIndex < attackOrder.length; dirIndex++) {
                        int hitIndex = inputState.stickZoneIndex;
                        Rect[] sprites = inputState.touchZones;
                        if (hitIndex >= 0 && hitIndex < sprites.length
                                && sprites[hitIndex].direction == attackOrder[dirIndex]) {
                            BitmapImage arrow = SpriteCache.loadImage(buttonTypes[dirIndex] + 2048);
                            if (arrow != null) {
                                canvas.drawFrame(arrow, 0, arrow.getWidth(), arrow.getHeight(),
                                        74 - arrow.getWidth() / 2, centerY - arrow.getHeight() / 2,
                                        bitMasks[dirIndex]);
                            }
                            knobDx = buttonDirs[dirIndex] * 38;
                            knobDy = dirDy[dirIndex] * 38;
                            break search;
                        }
                    }
                }
                dirIndex = -1;
                knobDx = 0;
                knobDy = 0;
            }
            if (dirIndex == -1) {
                BitmapImage knob = SpriteCache.loadImage(2088);
                if (knob != null) {
                    canvas.drawImage(knob, 74 + knobDx - knob.getWidth() / 2, centerY + knobDy - knob.getHeight() / 2);
                }
            } else {
                BitmapImage knob = SpriteCache.loadImage(2089);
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
                BitmapImage bitmap = SpriteCache.loadImage(2091);
                canvas.setZoom(1.0F, 1.0F);
                if (bitmap != null) {
                    canvas.drawImage(bitmap, jumpX - bitmap.getWidth() / 2, jumpY - bitmap.getHeight() / 2);
                }
                canvas.setZoom(0.9F, 0.9F);
            } else {
                BitmapImage bitmap = SpriteCache.loadImage(2090);
                if (bitmap != null) {
                    canvas.drawImage(bitmap, jumpX - bitmap.getWidth() / 2, jumpY - bitmap.getHeight() / 2);
                }
            }
            Entity node = board.headNode;
            // The special button is drawn only while the head node is at least as wide as it is
            // tall.
            if (node.power >= node.maxPower) {
                if (inputState.isDown(7)) {
                    BitmapImage bitmap = SpriteCache.loadImage(2095);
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
                    BitmapImage bitmap = SpriteCache.loadImage(imageId);
                    if (bitmap != null) {
                        canvas.drawImage(bitmap, specialX - bitmap.getWidth() / 2, specialY - bitmap.getHeight() / 2);
                    }
                }
            }
            if (inputState.isDown(17)) {
                BitmapImage bitmap = SpriteCache.loadImage(2093);
                canvas.setZoom(1.0F, 1.0F);
                if (bitmap != null) {
                    canvas.drawImage(bitmap, menuX - bitmap.getWidth() / 2, 80 - bitmap.getHeight() / 2);
                }
                canvas.setZoom(0.9F, 0.9F);
            } else {
                BitmapImage bitmap = SpriteCache.loadImage(2092);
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
            bannerHeight = adManager.bannerHeight;
            // Triggers when the seconds since connectStartMillis, taken within each minute, exceed
            // 10: 12 s after the start passes, 65 s gives 5 and does not.
            if ((System.currentTimeMillis() - connectStartMillis) / 1000L % 60L > 10L) {
                AdManager ads = adManager;
                boolean initialized = ads.initialized;
                if (!(initialized && ads.rectangleVisible)) {
                    if (ads.bannerState < 3 && !adDone) {
                        if (adPhase == 1) {
                            if (initialized && ads.bannerEnabled) {
                                new BannerShowThread(ads).start();
                            }
                            canvas.setScroll(bannerHeight);
                        }
                    } else {
                        ads.hideBannerAsync();
                        canvas.setScroll(0);
                    }
                    // Restarting the timer makes the next banner attempt wait again.
                    connectStartMillis = System.currentTimeMillis();
                }
            }
            AdManager banner = adManager;
            if (banner.initialized && banner.bannerEnabled && banner.bannerState != 0 && banner.bannerVisible) {
                // A low frame rate accumulates until the banner is turned off
                int fps = clock.getFps();
                if (fps < 15) {
                    // Lower frame rates weigh more: 14 fps adds 1 per frame, so nine slow frames
                    // pass 8; 6 fps adds 4; 0 fps adds 6.
                    slowFrameCount += (15 - fps) / 3 + 1;
                }
                if (slowFrameCount > 8) {
                    adReady = true;
                    slowFrameCount = 0;
                }
                // adDone is latched here and is not cleared anywhere in this class, so the banner
                // stays hidden once set.
                if (adReady) {
                    adDone = true;
                }
                AdManager current = adManager;
                if (current.bannerState < 3 && !adDone) {
                    canvas.setScroll(bannerHeight);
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
        Rect zone = new Rect();
        inputState.reset();
        AssetFileStore input = inputState;
        input.touchCount = 0;
        input.clearAll();
        zone.clear();
        // The same zone object is refilled before each addZone call.
        zone.flags = -2129657856;
        zone.keyCode = 0;
        zone.x = 74;
        zone.y = SpriteRenderer.designHeight - 100 + 27;
        zone.width = 140;
        zone.height = 140;
        inputState.addTouchZone(zone);
        zone.flags = -2146435072;
        zone.keyCode = 12;
        zone.x = SpriteRenderer.designWidth - 88 + 28;
        zone.y = SpriteRenderer.designHeight - 143 + 27;
        zone.width = 40;
        zone.height = 40;
        inputState.addTouchZone(zone);
        zone.flags = -2146435072;
        zone.keyCode = 7;
        zone.x = SpriteRenderer.designWidth - 150;
        zone.y = SpriteRenderer.designHeight - 68 + 27;
        zone.width = 40;
        zone.height = 40;
        inputState.addTouchZone(zone);
        zone.flags = -2146435072;
        zone.keyCode = 17;
        zone.x = SpriteRenderer.designWidth - 88 + 32;
        zone.y = 80;
        zone.width = 50;
        zone.height = 50;
        inputState.addTouchZone(zone);
        zone.flags = -2146435072;
        zone.keyCode = 16;
        int width = SpriteRenderer.designWidth;
        zone.x = width / 2;
        int height = SpriteRenderer.designHeight;
        zone.y = height / 2;
        zone.width = width;
        zone.height = height;
        inputState.addTouchZone(zone);
        zone.flags = -2146435072;
        zone.keyCode = 52;
        int fullWidth = SpriteRenderer.designWidth;
        zone.x = fullWidth / 2;
        int fullHeight = SpriteRenderer.designHeight;
        zone.y = fullHeight / 2;
        zone.width = fullWidth;
        zone.height = fullHeight;
        inputState.addTouchZone(zone);
    }

    final void drawTitleMenu() {
        int[] id = {10, 12, 13, 14};

        BitmapImage i = SpriteCache.loadImage(2054);
        canvas.drawImageAt(0.5f, 0.5f, 0, 0, i);

        i = SpriteCache.loadImage(249);
        canvas.drawImageAt(0.5f, 0.5f, 9, 157, i);

        i = SpriteCache.loadImage(2055);
        canvas.drawImageAt(0.5f, 0.5f, 4, 292, i);

        for (int k = 0; k < 4; k++) {
            BitmapImage iPlus128 = SpriteCache.loadImage(id[k] + 128);

            if (iPlus128 == null)
                continue;

            float scalein;
            int wn = (int) ((iPlus128.getWidth()) * 0.95f * 0.5f);
            int hn = (int) ((iPlus128.getHeight()) * 0.95f * 0.5f);
            // Rows land at y 53, 111, 169 and 227.
            int y = k * 58 + 48 + 5;

            if (inputState.isDown(buttonIds[k])) {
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

    final void selectBackground(int index) {
        if (index < 0) {
            index = 0;
        }
        // Reset on every call so index 9 of backgroundIds is reachable only while one of the
        // seasonal events is active.
        backgroundCount = 9;
        if (clock.isSpringEvent()) {
            backgroundCount = 10;
            backgroundIds[9] = 109;
        } else if (clock.isAutumnEvent()) {
            backgroundCount = 10;
            backgroundIds[9] = 110;
        } else if (clock.isWinterEvent()) {
            backgroundCount = 10;
            backgroundIds[9] = 111;
            backgroundIds[0] = 104;
            backgroundIds[4] = 100;
        }
        clock.isNewYearEvent();
        backgroundIndex = index % backgroundCount;
        if (backgroundIndex < 0) {
            backgroundIndex = 0;
        }
        // Example: index = 23 outside events gives backgroundIndex = 23 % 9 = 5 and backgroundImageId = 105 + 2048 =
        // 2153.
        backgroundImageId = (backgroundIds[backgroundIndex]) + 2048;
    }

    final void buildMainMenu() {
        actionDone = false;
        Rect v = new Rect();

        inputState.reset();
        inputState.touchCount = 0;
        inputState.clearAll();
        v.clear();

        // Buttons sit at x 100 when left aligned, otherwise at 251.
        int xBtn = !adManager.initialized ? 151 : 0;

        // Five buttons with ids 7..11, 60 pixels apart from y 73 down to 313. The same Rect is
        // refilled for each one.
        for (int i = 0; i < 5; i++) {
            v.flags = 0x80100000;
            v.keyCode = i + 7;
            v.x = xBtn + 100;
            v.y = (i * 60) + 73;
            v.width = 100;
            v.height = 30;
            inputState.addTouchZone(v);
        }

        v.flags = 0x80100000;
        v.keyCode = 13;
        v.x = SpriteRenderer.physicalWidth - 40;
        v.y = 23;
        v.width = 40;
        v.height = 40;
        inputState.addTouchZone(v);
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
            v.keyCode = num;
            v.width = 64;
            v.height = 56;
            v.x = buttonX[i];
            v.y = buttonY[i] + 8;
            inputState.addTouchZone(v);
        }

        v.flags = Integer.MIN_VALUE;
        v.keyCode = 29;
        v.width = 115;
        v.height = 80;
        // Two 115x80 buttons side by side in the bottom-right corner.
        v.x = (SpriteRenderer.physicalWidth - 115);
        v.y = (SpriteRenderer.physicalHeight - 80);
        inputState.addTouchZone(v);

        v.flags = Integer.MIN_VALUE;
        v.keyCode = 30;
        v.width = 115;
        v.height = 80;
        v.x = (SpriteRenderer.physicalWidth - 230);
        v.y = (SpriteRenderer.physicalHeight - 80);
        inputState.addTouchZone(v);

        v.flags = Integer.MIN_VALUE;
        v.keyCode = 31;
        v.width = 80;
        v.height = 40;
        v.x = 394;
        v.y = 6;
        inputState.addTouchZone(v);
    }

    final void resetFlags() {
        adDone = false;
        adReady = false;
        slowFrameCount = 0;
    }

    final void drawSprite(Sprite c, int x, int y, int type, int alternateSet) {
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

        int imageId = c.frameId;
        // ids above 1000 refer to sprite sets
        if (imageId > 1000) {
            // A positive alternateSet selects the set 20 ids further on.
            int setId = alternateSet > 0 ? imageId + 20 : imageId;
            SpriteCache.drawSpriteSet(setId - 1000, c.srcX, x + c.offsetX, y + c.offsetY, c.paletteIndex, tinted, 0);
        } else {
            short spriteFlags = c.typeFlags;
            // Flag 8 draws a sub-rectangle from srcX/srcY and returns at once, so a sprite with
            // this flag never draws its child.
            if ((spriteFlags & 8) != 0) {
                SpriteCache.drawImage(imageId, c.srcY, c.srcWidth, c.srcHeight, c.frameHeight,
                                      x + c.offsetX, y + c.offsetY, tinted);
                return;
            }
            if ((spriteFlags & 2) == 0) {
                SpriteCache.drawImage(imageId, c.srcX, c.srcHeight, c.frameHeight,
                                      x + c.offsetX, y + c.offsetY, c.paletteIndex, tinted);
            } else {
                SpriteCache.drawImageRegion(imageId, 0, c.srcX * c.frameHeight, c.srcHeight,
                                                 c.frameHeight, x + c.offsetX, y + c.offsetY, c.paletteIndex, tinted);
            }
        }

        Sprite ct = c.next;
        if (ct != null) {
            // Type 5 is outside the tint range, so children are always drawn untinted. Recursion
            // follows the child chain.
            drawSprite(ct, x + ct.minX, y + ct.maxY, 5, 0);
        }
    }

    final void addEffect(Block c) {
        // Effects beyond MAX_EFFECTS are dropped silently.
        if (effectCount >= MAX_EFFECTS)
            return;
        effects[effectCount++] = c;
    }

    final void drawNumber(int value, int x, int y) {

        int units2 = 10;
        // Two digits only: value = 37 draws 7 at x + 53 and 3 at x + 10. The tens digit is skipped
        // below 10.
        int decimals = value / units2;
        int units = value % units2;
        int margin1 = 10;

        BitmapImage cljava = SpriteCache.loadImage(units + 2068);

        canvas.drawImageAt(0.5f, 0.5f, x + margin1 + 43, y, cljava);

        if (decimals <= 0) {
            return;
        }
        BitmapImage cljava1 = SpriteCache.loadImage(decimals + 2068);
        canvas.drawImageAt(0.5f, 0.5f, x + margin1, y, cljava1);
    }

    /**
     * The caller must keep actorCount below MAX_ACTORS. There is no bound check here, unlike addEffect.
     */
    final void spawnUnit(int enemy, int direction, int dependency) {
        actors[actorCount] = new Entity();
        Sprite l = actors[actorCount].data;
        ActionRunner.resetAct(l);

        actors[actorCount].spriteX = 1;
        actors[actorCount].comboByte = (byte) (enemy - 1);

        actors[actorCount].frameIndex = direction;

        // Odd directions face one way: velX 1, x near 340, and the unit becomes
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
        int speedBoost = index == 1 ? 10 : index == DIFF_NORMAL ? 6 : index == DIFF_HARD ? 2 : (index >= DIFF_VERY_HARD) ? 1 : 12;

        actors[actorCount].maxHealth = 0;

        Sprite c0 = actors[actorCount].data;
        c0.index = GameData.enemyStats[enemy][11];
        c0.value = 0;
        actors[actorCount].jumpByte = (byte) dependency;
        actors[actorCount].height = actors[actorCount].width =
            (byte) (GameData.enemyStats[enemy][14] + speedBoost);
        actors[actorCount].velY = (byte) (GameData.enemyStats[enemy][10] * 2);
        actors[actorCount].spriteY = (byte) GameData.enemyStats[enemy][12];
        // With no bonus running, the item table shifts the start position, y and animation,
        // and bit 64 is set below. Otherwise the fixed positions are used.
        int i = bonusTimer;
        if (i == 0) {
            if (fc != 0) {
                actors[actorCount].x = 340 - GameData.itemTable[GameData.enemyStats[enemy][16]][1];
            } else {
                actors[actorCount].x = 620 + GameData.itemTable[GameData.enemyStats[enemy][16]][1];
            }
            actors[actorCount].y =
                (short) ((camera.scale * 81) + GameData.itemTable[GameData.enemyStats[enemy][16]][2]);
        } else {
            if (fc != 0) {
                actors[actorCount].x = 340;
            } else {
                actors[actorCount].x = 620;
            }
            actors[actorCount].y = (short) (camera.scale * 81);
        }

        short[] rules = GameData.enemyStats[enemy];
        actors[actorCount].life = actors[actorCount].maxLife = rules[0];
        // baseMaxLife, the base maximum life, is read by the survival life recovery (a share of it)
        // and by the continue screen, but nothing set it: recovery aimed at +0 and never ended.
        actors[actorCount].baseMaxLife = rules[0];
        actors[actorCount].portraitId = (byte) rules[15];

        actors[actorCount].hitStun = (rules[7] * camera.scale) * 2;
        actors[actorCount].blockStun = 0;
        actors[actorCount].cooldown = (rules[8]) * 2;
        actors[actorCount].pushBack = (rules[9]) * 2;
        actors[actorCount].power = 0;
        actors[actorCount].maxPower = (rules[24]);

        short b = rules[26];
        if (i == 0) {
            c0.value = GameData.itemTable[GameData.enemyStats[enemy][16]][0];
        }
        // Applied after the item-table animation is chosen, so odd directions use the next
        // animation index.
        c0.value += actors[actorCount].velX;
        // Without flag 4 the sprite is anchored at its bottom centre, e.g. width 40 and height 60
        // give boxLeft -20 and boxTop -60.
        if ((c0.typeFlags & 4) == 0) {
            int tmpx = c0.srcHeight >> 1;
            actors[actorCount].boxLeft = -tmpx;
            actors[actorCount].boxTop = -c0.frameHeight;
            actors[actorCount].boxRight = tmpx;
            actors[actorCount].boxBottom = 0;
        }
        if (fc != 0) {
            board.headNode = actors[actorCount];
        } else {
            board.tailNode = actors[actorCount];
        }
        actorQueue.interpretAct(c0, actors[actorCount]);
        if (bonusTimer == 0) {
            actors[actorCount].frameIndex |= 64;
            actors[actorCount].data.typeFlags |= 64;
        }

        actorCount++;
    }

    final void drawEffects(int x, int y, int pass) {
        Block[] blocks = effects;

        int x2 = (x) - camera.offsetX;
        int y2 = (y) - camera.offsetY;
        // Walks backwards, so later effects are drawn before earlier ones.
        for (int i = effectCount - 1; i >= 0; i--) {
            if (blocks[i] == null) {
                continue;
            }

            // Pass 1 draws only player entities and permanently sets their tintIndex to 4. Any
            // other pass draws only non-player entities.
            if (pass == 1) {
                if ((blocks[i].flags & ENT_IS_PLAYER) == 0) {
                    continue;
                }
                Block cl = blocks[i];
                cl.index = 4;
            } else if ((blocks[i].flags & ENT_IS_PLAYER) != 0) {
                continue;
            }
            if ((blocks[i].flags & ENT_NOT_VISIBLE) != 0) {
                continue;
            }
            int x3 = x2 + blocks[i].x;
            int y3 = y2 + blocks[i].y;

            if ((blocks[i].flags & ENT_IS_PLAYER) == 0) {
                // While flashing, only entities that can damage keep running their actions. The
                // rest are still drawn but frozen.
                if (flashing) {
                    if ((blocks[i].flags & ENT_CAN_DAMAGE) != 0) {
                        actorQueue.executeWithRect(blocks[i].position, blocks[i]);
                    }
                } else {
                    actorQueue.executeWithRect(blocks[i].position, blocks[i]);
                }
            }
            if (blocks[i].index > 0) {
                drawSprite(blocks[i].position, x3, y3, blocks[i].index, 0);
            } else if (blocks[i].weight > 0) {
                drawSprite(blocks[i].position, x3, y3, 5, blocks[i].weight);
            } else {
                drawSprite(blocks[i].position, x3, y3, 5, 0);
            }
            // Debug hit boxes. unlocks[5] must stay in 0..3 to index LINE_COLORS.
            if (GameData.unlocks[1] == 1) {
                int px1 = x3 + blocks[i].boxLeft;
                int py1 = y3 + blocks[i].boxTop;
                int px2 = (x3) + blocks[i].boxRight;
                int py2 = (y3) + blocks[i].boxBottom;
                canvas.drawRectFrame(px1, py1, px2, py2, LINE_COLORS[GameData.unlocks[5]]);
            }
        }
    }

    final void addPower(Entity b, int type) {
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
        BitmapImage bg = SpriteCache.loadImage(backgroundImageId);
        Entity head = board.headNode;

        // Bit 0x40 on the head body pins the camera at 352. Otherwise the camera rises by
        // blockStun / 3; blockStun 30 gives offsetY 342 and draws the background 10 px lower.
        if ((head.frameIndex & 0x40) != 0) {
            camera.offsetY = 352;
            canvas.drawRegionAt(bg, shakeX + camera.offsetX,

                    shakeY, SpriteRenderer.physicalWidth, 480, 0,

                    screenHeight + 0 - 480);
        } else {
            int shakeOffset = head.blockStun / 3;
            int targetY = 352 - shakeOffset;
            camera.offsetY = targetY;

            canvas.drawRegionAt(bg, shakeX + camera.offsetX,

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
        drawEffects(shakeX, frameStartY, 1);

        Entity[] bodies = actors;

        int screenDx = shakeX - camera.offsetX;
        int screenDy = frameStartY - camera.offsetY;

        // 角色腳下的影子
        BitmapImage hitLeft = SpriteCache.loadImage(2135);
        BitmapImage hitRight = SpriteCache.loadImage(2136);

        Entity p1 = board.headNode;
        // The ground line is at world y 648. Within 20 px of it, image 2135 is drawn at offset
        // (-34, -5); higher up, 2136 is drawn at (-24, -4).
        boolean nearGround = 648 - p1.y < 20;
        final int p1X = screenDx + p1.x + (nearGround ? -18 - 16
                : -12 - 12);
        final int p1Y = screenDy + 648 + (nearGround ? -5 : -4);

        if (nearGround) {
            canvas.drawImage(hitLeft, p1X, p1Y);
        } else {
            canvas.drawImage(hitRight, p1X, p1Y);
        }

        Entity p2 = board.tailNode;
        nearGround = 648 - p2.y < 20;
        final int p2X = screenDx + p2.x + (nearGround ? -18 - 16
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
                    int baseX = screenDx + ent.x;
                    int baseY = screenDy + ent.y;
                    Sprite baseRegion = ent.data;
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
                            && baseY >= clipTop && baseY <= clipBottom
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
                            int boxLeft = screenDx + ent.x + ent.boxLeft;
                            int boxTop = screenDy + ent.y + ent.boxTop;
                            int boxRight = screenDx + ent.x + ent.boxRight;
                            int boxBottom = screenDy + ent.y + ent.boxBottom;
                            canvas.drawRectFrame(boxLeft, boxTop, boxRight,
                                    boxBottom, LINE_COLORS[workCopy[5]]);

                            boxLeft = screenDx + ent.x + ent.attackLeft;
                            boxTop = screenDy + ent.y + ent.attackTop;
                            boxRight = screenDx + ent.x + ent.attackRight;
                            boxBottom = screenDy + ent.y + ent.attackBottom;
                            canvas.drawRectFrame(boxLeft, boxTop, boxRight,
                                    boxBottom, LINE_COLORS[workCopy[6]]);
                        }
                    }
                }
            }
            flags3++;
        }
        drawEffects(shakeX, frameStartY, 0);

        BitmapImage[] gaugeFrames = new BitmapImage[3];
        int digitIdx = 0;
        while (digitIdx < 3) {
            gaugeFrames[digitIdx] = SpriteCache.loadImage(digitIdx + 2289);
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
            // The fill is life / maxLife of the bar width, taken from the right end of the image.
            // With width 100 and ratio 0.6, the source runs 40..100 and x becomes 20 + 43 = 63. A
            // zero maxLife yields NaN or Infinity in float division.
            float pro0 = e0.life / (float) e0.maxLife;

            int w = hbar1.getWidth();
            int fillW = (int) (w * pro0);
            int originH = hbar1.getHeight();
            canvas.drawCentered(hbar1, hbar1.getWidth() - fillW, hbar1.getWidth(), originH,
                    (hbar1.getWidth() - fillW) / 2 + 43, 19);
        }

        BitmapImage hbar1_1 = SpriteCache.loadImage(2282);

        if (hbar1_1 != null) {
            float pro0 = e0.power / (float) e0.maxPower;

            int w = hbar1_1.getWidth();
            int fillW = (int) (w * pro0);
            int originH = hbar1_1.getHeight();

            canvas.drawCentered(hbar1_1, 0, fillW, originH, 82, 35);
        }

        // One pip per full third of maxPower. For example, 300 lights pips at 100, 200 and 300.
        // Below 3, _hlen is 0 and all three pips always show.
        int _hlen = e0.maxPower / 3;
        // frameCount % 9 / 3 steps through frames 0, 1, 2, changing every 3 frames.
        BitmapImage nn1 = gaugeFrames[frameCount % 9 / 3];

        if (nn1 != null) {
            for (int i = 0; i < 3; i++) {
                if (e0.power >= (i + 1) * _hlen) {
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
            float pro1 = e1.life / (float) e1.maxLife;

            int fillW = (int) (hbar2.getWidth() * pro1);
            int originH = hbar2.getHeight();

            canvas.drawCentered(hbar2, 0, fillW, originH, 265, 19);
        }

        BitmapImage hbar2_1 = SpriteCache.loadImage(2283);

        if (hbar2_1 != null) {
            // The second 2P gauge shows the same power / maxPower ratio mirrored, keeping the
            // right part of the image.
            float pro1 = 1.0f - e1.power / (float) e1.maxPower;

            int fillW = (int) (hbar2_1.getWidth() * pro1);
            int originH = hbar2_1.getHeight();
            canvas.drawCentered(hbar2_1, fillW, hbar2_1.getWidth(),
                    originH, fillW / 2 + 264, 35);
        }

        _hlen = e1.maxPower / 3;
        BitmapImage d6 = gaugeFrames[frameCount % 9 / 3];
        if (d6 != null) {
            d6.getWidth();
            d6.getHeight();
            for (int i = 0; i < 3; i++) {
                if (e1.power >= (i + 1) * _hlen) {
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
            iconArray[i] = SpriteCache.loadImage(i + 2293);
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
        drawNumber(221, 19, countdown[1],
                20, 2);

        drawNumber(116, 1, board.headNode.health, 19, 7);
        drawNumber(264, 1, board.tailNode.health, 19,
                7);

        BitmapImage sprite2 = SpriteCache.loadImage(board.headNode.portraitId + 40);
        if (sprite2 != null) {
            float scale = 0.6f;
            canvas.drawImageAt(
                    scale,
                    scale,
                    (120 - (int) (sprite2.getWidth() * scale)) / 2 + 0,
                    (19 - (int) (sprite2.getHeight() * scale)) / 2 + 0,
                    sprite2);
        }

        sprite2 = SpriteCache.loadImage(board.tailNode.portraitId + 40);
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
    final void drawNumber(int x, int y, int number, int align, int fixedDigits) {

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
        // digit sits at x. Zero still yields one digit. The sign is dropped.
        for (int i = 0; i < 10; i++) {
            digits[digitCount] = number % 10;
            number = number / 10;
            digitCount++;
            if (number == 0) {
                break;
            }
        }
        // Bit 0x10 forces exactly fixedDigits digits: 5 with width 2 draws "05", and 123 with width
        // 2 draws "23". fixedDigits must not exceed 10, the size of digits.
        if ((verticalAlign & 16) != 0) {
            digitCount = fixedDigits;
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
                        10, drawIndex * 12 + x,
                        y);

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
                        drawIndex * 14 + x,
                        y);

                digitCount--;
                drawIndex++;
            }
        } else if (align == 4) {
            digitCount--;
            while (digitCount >= 0) {
                canvas.drawCentered(digitSprite, digits[digitCount] * 40,
                        40, 45, drawIndex * 16 + x, y);

                digitCount--;
                drawIndex++;
            }
        } else {
            digitCount--;
            while (digitCount >= 0) {
                canvas.drawRegionAt(digitSprite, digits[digitCount] * 14, 0, 14,
                        16, drawIndex * 16 + x, y);

                digitCount--;
                drawIndex++;
            }
        }
    }

    final void updateConnection(int state)
    {
        networkState = state;
        // The banner height is read before branching, so the scroll offset uses the current value.
        bannerHeight = adManager.bannerHeight;

        boolean bHasNet = false;
        // State 0 counts as offline without querying the system. Otherwise the active network must
        // exist, be connected and be available.
        if (state != 0)
        {
            ConnectivityManager cm =
                    (ConnectivityManager) adManager.activity.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = cm.getActiveNetworkInfo();
            if (netInfo != null && netInfo.isConnected() && netInfo.isAvailable())
            {
                bHasNet = true;   // 网络可用
            }
        }

        if (bHasNet)
        {
            resetFlags();
            adPhase = 1;
            // The start time is taken when the connection is seen.
            connectStartMillis = System.currentTimeMillis();   // 当前时间ms
            canvas.setScroll(bannerHeight);
            AdManager gc = adManager;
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
            adManager.hideBannerAsync();
            adPhase = 0;
        }
    }

    /**
     * 繪製Intro画面
     */
    final void drawIntro() {
        actorQueue.interpretAct(playerSprite, null);
        actorQueue.interpretAct(opponentSprite, null);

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

        // The intro runs on introStep. From 20 the two fighters appear. At 25 a white centre line
        // is drawn, at 26 it is grey, and at 27 the whole screen flashes white. From 30 the logo
        // and numbers show.
        if (introStep >= 20) {
            drawSprite(playerSprite, leftFighterX, SpriteRenderer.physicalHeight - 77, 5, 0);
            // The right fighter gets the 1 variant when both picks share enemyStats column 15.
            if (GameData.enemyStats[cellPos[0]][15] == GameData.enemyStats[cellPos[1]][15]) {
                drawSprite(opponentSprite, rightFighterX, SpriteRenderer.physicalHeight - 77, 5, 1);
            } else {
                drawSprite(opponentSprite, rightFighterX, SpriteRenderer.physicalHeight - 77, 5, 0);
            }
        }

        if (introStep == 25) {
            canvas.fillRectIfVisible(screenWidth / 2, 0, 2, screenHeight,
                    SpriteRenderer.packColor(250, 250, 250));
        }
        if (introStep == 26) {
            canvas.fillRectIfVisible(screenWidth / 2, 0, 2, screenHeight,
                    SpriteRenderer.packColor(128, 128, 128));
        }
        // 觸發閃光
        if (introStep == 27) {
            canvas.fillRectWithAlpha(0, 0, screenWidth, screenHeight,
                    SpriteRenderer.packColor(250, 250, 250));
        }

        if (introStep >= 30) {
            BitmapImage logo = SpriteCache.loadImage(174);
            if (logo != null) {
                // The logo is drawn at half scale, so half its size is centred. With width 480 and
                // a 200 px logo, x is (480 - 100) / 2 = 190.
                canvas.drawImageAt(0.5f, 0.5f,
                        (SpriteRenderer.physicalWidth - logo.getWidth() / 2) / 2,
                        (SpriteRenderer.physicalHeight - logo.getHeight() / 2) / 2, logo);
            }
            // 左側號碼
            BitmapImage leftImage = SpriteCache.loadImage(
                    (cellPos[0] - 1) % 10 + 41);
            if (leftImage != null) {
                canvas.drawImage(leftImage, (62 - leftImage.getWidth()) / 2 - 30
                        + leftFighterX, screenHeight - 36);
            }

            // 右側號碼
            BitmapImage rightImage = SpriteCache.loadImage(
                    (cellPos[1] - 1) % 10 + 41);
            if (rightImage != null) {
                canvas.drawImage(rightImage, (62 - rightImage.getWidth()) / 2
                        - 30 + rightFighterX, screenHeight - 36);
            }
        }
        animator.draw();
    }

    final void showMessage()// 秀訊息
    {
        roundScores[1] = roundScores[0] = 0;

        musicId = 12;
        soundPlayer.playMusic(musicId, true, false);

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
        endingStep = 20;
        phase = 9999;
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

    /**
     * Checks run in order and the first match wins. Menu states 50 and 75 return to the main menu
     * only outside a game, and states 80 and 81 do nothing during one.
     */
    final void handleBack() {
        if (menuState == 50 && !titleMode) {
            adManager.showAndHideRectangle();
            menuState = 20;
            scale = 1.0f;
            buildMainMenu();
            return;
        }
        if (menuState == 75 && !titleMode) {
            adManager.showAndHideRectangle();
            menuState = 20;
            scale = 1.0f;
            buildMainMenu();
            return;
        }
        if (menuState >= 80 && menuState <= 81 && titleMode) {
            return;
        }
        // The item panel is closed before the generic phase 30 case below, which would otherwise
        // send the scene straight to the main menu with the panel still open.
        if (phase == 30 && characterSelectStep == 50) {
            adManager.tickRectangle();
            buildButtons();
            characterSelectStep = 10;
            return;
        }
        // Phases 18, 20, 30, 40 and 200 all leave through setScene(1, false), which rebuilds the
        // main menu, and then clear exitDialogState.
        if (phase == 18) {
            setScene(1, false);
            exitDialogState = 0;
            return;
        }
        if (phase == 20) {
            setScene(1, false);
            exitDialogState = 0;
            return;
        }
        if (phase == 30) {
            setScene(1, false);
            exitDialogState = 0;
            return;
        }
        if (phase == 40) {
            setScene(1, false);
            exitDialogState = 0;
            return;
        }
        if (phase == 200) {
            setScene(1, false);
            exitDialogState = 0;
            return;
        }
        if (phase == 400) {
            return;
        }
        // When game.exitMediumEnabled is false, exitDialogState becomes 20 and the input regions are left as
        // they are.
        if (!game.exitMediumEnabled) {
            exitDialogState = 20;
            return;
        }
        // The current touch counts, position and regions are copied into the backup fields and fresh
        // Rects ahead of the reset below.
        AssetFileStore js = inputState;
        js.backupValid = true;
        js.backupTouchZoneCount = js.touchZoneCount;
        js.backupSavedCount = js.savedCount;
        js.backupTouchX = js.touchX;
        js.backupTouchY = js.touchY;
        for (int i = 0; i < js.touchZoneCount; i++) {
            js.backupTouchZones[i] = null;
            Rect slot = new Rect();
            js.backupTouchZones[i] = slot;
            Rect src = js.touchZones[i];
            slot.x = src.x;
            slot.y = src.y;
            slot.width = src.width;
            slot.height = src.height;
            slot.flags = src.flags;
            slot.keyCode = src.keyCode;
            slot.x = src.x;
            slot.y = src.y;
            slot.width = src.width;
            slot.height = src.height;
            slot.direction = src.direction;
        }
        actionDone = false;
        Rect r = new Rect();
        inputState.reset();
        inputState.touchCount = 0;
        inputState.clearAll();
        r.clear();
        // Two regions of 47 by 27 are registered here: id 29 at (57, 222) and id 30 at (162, 222).
        // drawCharacterSelect reads the same ids through isDown.
        r.flags = -2146435072;
        r.keyCode = 29;
        r.x = 57;
        r.y = 222;
        r.width = 47;
        r.height = 27;
        inputState.addTouchZone(r);
        r.flags = -2146435072;
        r.keyCode = 30;
        r.x = 162;
        r.y = 222;
        r.width = 47;
        r.height = 27;
        inputState.addTouchZone(r);
        adManager.hideBannerAsync();
        canvas.setScroll(0);
        adManager.showAndHideRectangle();
        exitDialogState = 10;
    }

    final void drawCharacterSelect() {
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
            actorQueue.interpretAct(playerSprite, null);
            playerSprite.paletteIndex |= 1;
            int palX = 98;
            int palY = 275;
            int palIdx = GameData.enemyStats[levelByPlayer[activePlayer]][13];
            drawSprite(playerSprite, palX, palY, 5, palIdx);
            int fr = GameData.enemyStats[levelByPlayer[activePlayer]][15];
            BitmapImage icon = SpriteCache.loadImage(fr + 40);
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
            BitmapImage ico = SpriteCache.loadImage(2048 + iconId);
            canvas.drawImage(ico, buttonX[k], buttonY[k]);
            // A positive gameSave entry draws lock image 2269 over that button.
            if (gameSave[k] > 0) {
                BitmapImage lock = spriteBank.loadImage(2269);
                canvas.drawImage(lock, buttonX[k], buttonY[k]);
            }
        }

        int ki1 = keyIndex[0];
        if (gameMode == 2 && activePlayer == 1 && ki1 >= 0 && ki1 <= 4) {
            BitmapImage ico = SpriteCache.loadImage(iconIds[levelByPlayer[0] - 1] + 2048);
            canvas.drawImage(ico, buttonX[ki1] - 4, buttonY[ki1] - 4);
        }

        if (characterSelectStep < 20) {
            // Marker 2109 follows player one's key. Marker 2110 follows player two's key only when
            // activePlayer is 1. Both sit 7 px right of the button.
            BitmapImage marker1 = spriteBank.loadImage(2109);
            canvas.drawImage(marker1, buttonX[keyIndex[0]] + 7, buttonY[keyIndex[0]]);
            if (activePlayer == 1) {
                BitmapImage marker2 = spriteBank.loadImage(2110);
                canvas.drawImage(marker2, buttonX[keyIndex[1]] + 7, buttonY[keyIndex[1]]);
            }
        } else if (scale > 1.0f || characterSelectStep >= 20) {
            BitmapImage marker1 = spriteBank.loadImage(2109);
            canvas.drawImage(marker1, buttonX[keyIndex[0]] + 7, buttonY[keyIndex[0]]);
            if (activePlayer == 1) {
                BitmapImage marker2 = spriteBank.loadImage(2110);
                canvas.drawImage(marker2, buttonX[keyIndex[1]] + 7, buttonY[keyIndex[1]]);
            }
        }

        // The video prompt dims the area below y = 50. The frame starts at x = -2 and is 2 px
        // wider than the screen, so its side edges fall off screen.
        if (characterSelectStep == 40) {
            canvas.setAlpha(180);
            canvas.fillRectWithAlpha(0, 50, screenWidth, screenHeight - 50,
                    SpriteRenderer.packColor(0, 0, 0));
            canvas.setAlpha(255);
            canvas.drawRectFrame(-2, 50, screenWidth + 2, screenHeight - 50,
                    SpriteRenderer.packColor(255, 255, 255));
            if (androidx.core.content.LanguageSetting.language == 0) {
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
            if (androidx.core.content.LanguageSetting.language == 0) {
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
            if (androidx.core.content.LanguageSetting.language == 0) {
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
            // The dialog returns early, so the HUD below and animator.draw() are skipped while
            // it is shown.
            return;
        } else if (characterSelectStep == 45) {
            canvas.setAlpha(180);
            canvas.fillRectWithAlpha(0, 50, screenWidth, screenHeight - 50,
                    SpriteRenderer.packColor(0, 0, 0));
            canvas.setAlpha(255);
            canvas.drawRectFrame(-2, 50, screenWidth + 2, screenHeight - 50,
                    SpriteRenderer.packColor(255, 255, 255));
            if (androidx.core.content.LanguageSetting.language == 0) {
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
            if (androidx.core.content.LanguageSetting.language == 0) {
                x = 270; y = 12; label = "SCORE";
            } else {
                x = 280; y = 6; label = "得分";
            }
            // Any difficulty other than 2, 3 or 4 shows the " X 1" multiplier.
            if (difficulty == DIFF_NORMAL) suffix = " X 1.5";
            else if (difficulty == DIFF_HARD) suffix = " X 2";
            else if (difficulty == DIFF_VERY_HARD) suffix = " X 3";
            label = label + suffix;
            canvas.drawOutlinedText(label, x, y,
                    SpriteRenderer.packColor(75, 75, 75));
        }
        if (characterSelectStep == 50) {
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
            BitmapImage itemImg = SpriteCache.loadImage(itemFrames[selectedIndex] + 0);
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
        animator.draw();
    }

    final void spawnSprite(Entity entity, int spriteId, int palette, int kind, int px, int py) {
        // Only the low five bits select the spawn. For example, kind 42 gives 10. Only 0, 10 and
        // 26 create a block; other values spawn nothing.
        int spawnKind = kind & 31;
        Block block = new Block();
        Sprite spr = new Sprite();
        block.position = spr;
        if (spawnKind != 0) {
            if (spawnKind != 10) {
                // Kind 26 copies the entity's current sprite frame and places it at the entity's
                // x and y.
                if (spawnKind == 26) {
                    block.entity = entity;
                    spr.index = entity.data.index;
                    spr.value = entity.data.value;
                    spr.frameId = entity.data.frameId;
                    spr.srcX = entity.data.srcX;
                    spr.paletteIndex = entity.data.paletteIndex;
                    block.x = entity.x;
                    block.y = entity.y;
                    block.index = 0;
                    block.timer = 99;
                    block.flags = 135187;
                    block.weight = 0;
                    addEffect(block);
                }
            } else {
                block.entity = entity;
                spr.index = spriteId;
                // The low bit of velX picks between palette and palette + 1, so an odd velX uses
                // palette + 1.
                spr.value = palette + (entity.velX & 1);
                actorQueue.executeWithRect(spr, block);
                block.x = px;
                block.y = py;
                block.timer = 99;
                block.flags = 267;
                block.weight = 0;
                addEffect(block);
            }
        } else {
            block.entity = entity;
            spr.index = spriteId;
            spr.value = palette;
            actorQueue.interpretAct(spr, null);
            block.x = px;
            // Kind 0 drops the block by half the entity's source height. A srcHeight of 48 puts it
            // at py + 24.
            block.y = py + (entity.data.srcHeight >> 1);
            block.index = 0;
            block.timer = 99;
            block.flags = 4114;
            block.weight = 0;
            addEffect(block);
        }
    }

    final void updateStateMachine() {
        switch (gameTimer) {
            case 0:
                gameTimer = 1;
                StageRenderer st1 = messageWindow;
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
                st1.startCursor = 0;
                st1.index = 0;
                break;
            case 1:
                gameTimer = 2;
                animator.start(16, 1);
                break;
            case 2:
                // Music starts only after animation 16 finishes. waitTimer is cleared so the
                // countdown in state 20 starts fresh.
                if (animator.tick()) {
                    musicId = 0;
                    soundPlayer.playMusic(0, true, false);
                    gameTimer = 20;
                    waitTimer = 0;
                }
                break;
            case 20:
                // A press or the message window's flag skips ahead to state 80. The countdown below still
                // runs during the tick in which the skip happens.
                if (inputState.anyJustPressed() || (messageWindow.flags & 0x10000000) != 0) {
                    setDelay(10);
                    gameTimer = 80;
                }
                StageRenderer st = messageWindow;
                int f = st.flags;
                // The 0x4000000 flag starts a 10-tick countdown once. When the countdown reaches
                // zero, 0x8000000 is set on the message window.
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
                if (animator.tick()) {
                    gameTimer = 100;
                    messageWindow.reset();
                }
                break;
            case 100:
                // The story is over: on to the character select.
                titleMode = false;
                startCharacterSelect();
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
        titleMode = p != 0;
        active = true;
        if (p != 0) {
            updateConnection(0);
            clearEffects();
            StageState bb = board;
            bb.tileOffsets[0] = 0;
            bb.tileOffsets[1] = 0;
            bb.scrollY = 0;

            resetFlags();
            menuState = 10;
            speed = 0;
            cursor = 0;

            // dirty is set on both paths. A splashStep of 2 is also cleared back to 0.
            if (splashStep == 2) { dirty = true; splashStep = 0; }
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
                r.keyCode = 7 + i;
                r.x = SpriteRenderer.physicalWidth - 100;
                r.y = 41 + i * 60 + 30;
                r.width = 100;
                r.height = 30;
                inputState.addTouchZone(r);
            }
            r.flags = -2146435072;
            r.keyCode = 29;
            r.x = 43; r.y = 43; r.width = 43; r.height = 43;
            inputState.addTouchZone(r);
            r.flags = -2146435072;
            r.keyCode = 54;
            r.x = 43; r.y = SpriteRenderer.physicalHeight - 43; r.width = 43; r.height = 43;
            inputState.addTouchZone(r);
        } else {
            menuState = 20;
            busy = true;
            dirty = true;
            cursor = 0;
            buildMainMenu();
            adManager.showAndHideRectangle();
        }
        // The spawn points are reset on both paths. Point 0 is 95 px beyond the right edge and
        // point 1 is 160 px left of the screen.
        spawnX[0] = SpriteRenderer.physicalWidth + 95;
        spawnY[0] = 13;
        spawnX[1] = -160;
        spawnY[1] = 80;
        animator.mode = 10;
    }

    // Advances the round sequence by one step; returns true once it has finished.
    final boolean updateRoundEnd() {
        // Both sprite updates run on every call, even while a phase is held by tickDelay.
        updateActors();
        updateEffects();

        switch (roundEndStep) {

            case 0:
                // Masking off bit 0 matches animFrame 0x22 and 0x23 alike, so either parity of the
                // frame is caught.
                if ((board.headNode.data.value & 0xFE) == 0x22 && (board.headNode.data.typeFlags & 0x01) != 0) {
                    board.headNode.data.value = board.headNode.velX + 0;
                    actorQueue.interpretAct(board.headNode.data, board.headNode);
                }
                if ((board.tailNode.data.value & 0xFE) == 0x22 && (board.tailNode.data.typeFlags & 0x01) != 0) {
                    board.tailNode.data.value = board.tailNode.velX + 0;
                    actorQueue.interpretAct(board.tailNode.data, board.tailNode);
                }
                int readyCount = 0;
                // The frame resets to 0 or 1 depending on entityCount's parity.
                if (board.headNode.data.value < 10) {  // node 0 = head
                    board.headNode.data.value = 0 + (board.headNode.velX & 1);
                    readyCount++;
                }
                if (board.tailNode.data.value < 10) {  // node 1 = tail
                    board.tailNode.data.value = 0 + (board.tailNode.velX & 1);
                    readyCount++;
                }
                // Both nodes must drop below frame 10 in the same call before the sequence moves
                // on.
                if (readyCount == 2) {
                    roundEndStep = 5;
                    if ((animStep & 0x8) != 0) {
                        setDelay(15);
                    } else
                    {
                        setDelay(5);
                    }
                }
                break;

            case 3:
                // Only nodes with life above zero are reset here.
                if (board.headNode.life > 0 && (board.headNode.data.value & 0xFE) == 0x22 && (board.headNode.data.typeFlags & 0x01) != 0) {
                    board.headNode.data.value = board.headNode.velX + 0;
                    actorQueue.interpretAct(board.headNode.data, board.headNode);
                }
                if (board.tailNode.life > 0 && (board.tailNode.data.value & 0xFE) == 0x22 && (board.tailNode.data.typeFlags & 0x01) != 0) {
                    board.tailNode.data.value = board.tailNode.velX + 0;
                    actorQueue.interpretAct(board.tailNode.data, board.tailNode);
                }
                // Only an animStep of exactly 1 or 2 ends this phase. Any other value keeps it in
                // phase 3.
                if (animStep == 1) {
                    if (board.headNode.data.value < 10) {
                        board.headNode.data.value = 0 + (board.headNode.velX & 1);
                        setDelay(20);
                        roundEndStep = 5;
                    }
                }
                if (animStep == 2) {
                    if (board.tailNode.data.value < 10) {
                        board.tailNode.data.value = 0 + (board.tailNode.velX & 1);
                        setDelay(20);
                        roundEndStep = 5;
                    }
                }
                break;

            case 6:
                // While tickDelay returns true, the phase is held and rechecked on the next call.
                if (tickDelay()) {
                    break;
                }
                if ((animStep & 4) != 0) {
                    roundEndStep = 8;
                    setDelay(20);
                    break;
                }
                roundEndStep = 3;
                break;

            case 8:
                if (tickDelay()) {
                    break;
                }
                roundEndStep = 15;
                setDelay(20);
                break;
            case 15:
                if (tickDelay()) {
                    break;
                }
                if (board.headNode.life > 0) {
                    board.headNode.data.value = 24 + (board.headNode.velX & 1);
                }
                if (board.tailNode.life > 0) {
                    board.tailNode.data.value = 24 + (board.tailNode.velX & 1);
                }
                setDelay(30);
                roundEndStep = 30;
                break;
            case 5:
                if (tickDelay()) {
                    break;
                } else if ((animStep & 0x4) != 0) {
                    roundEndStep = 15;
                    setDelay(20);
                } else {
                    // Bits 0x1 and 0x2 may both be set. The tail block then runs second, so the
                    // head ends on 24/25 if its life is positive, both sounds play, and musicId is
                    // left at 14.
                    if ((animStep & 1) != 0) {
                        board.headNode.data.value = 22 + (board.headNode.velX & 1);
                        board.headNode.moveByte++;
                        if (board.tailNode.life > 0)
                            board.tailNode.data.value = 24 + (board.tailNode.velX & 1);
                        musicId = 13;
                        soundPlayer.playMusic(musicId, false, false);
                    }
                    if ((animStep & 2) != 0) {
                        board.tailNode.data.value = 22 + (board.tailNode.velX & 1);
                        board.tailNode.moveByte++;
                        if (board.headNode.life > 0)
                            board.headNode.data.value = 24 + (board.headNode.velX & 1);
                        musicId = 14;
                        soundPlayer.playMusic(musicId, false, false);
                    }
                    roundEndStep = 10;
                    setDelay(20);
                }
                break;
            case 10:
                if (tickDelay()) {
                    break;
                }

                // Bit 0x10 is recomputed here on every pass, so an earlier value never carries
                // over.
                if (board.headNode.life == board.headNode.maxLife) {
                    animStep |= 0x10;
                } else  {
                    animStep &= ~0x10;
                }

                roundEndStep = 11;
                setDelay(20);
                break;
            case 11:
                if (tickDelay()) {
                    break;
                } else if ((animStep & 0x1) != 0) {
                    roundEndStep = 18;
                    setDelay(60);
                    break;
                }
                updateConnection(0);
                setDelay(20);
                roundEndStep = 30;
                soundPlayer.playSound(19);
                break;
            case 18:
                adManager.showAndHideRectangle();
                // This case runs for a single call, then moves straight on to case 20.
                roundScores[0] = 0;  roundScores[1] = 0;  roundScores[2] = board.headNode.health;
                board.stageIndex = board.headNode.life;

                roundEndStep = 20;
                break;
            case 20:
                // Input raises the step count to 5, so only one more 21-call step is left before
                // the exit.
                if (hasInput() && roundScores[1] < 5)
                    roundScores[1] = 5;
                if (roundScores[0] == 0) soundPlayer.playSound(0x1B);
                // The int is promoted to float, so this is the same as > 20. Each step lasts 21
                // calls, so with no input the count reaches 6 after 126 calls.
                if (++roundScores[0] > 20f) {
                    roundScores[1]++;
                    roundScores[0] = 0;
                }
                if (roundScores[1] >= 5 + 1) {
                    board.headNode.health = pendingCount;
                    setDelay(30);
                    // The sign of gameMode decides which score report receives pendingCount.
                    if (gameMode == 0)
                        reportTournamentScore(pendingCount);
                    else
                        reportSurvivalScore(pendingCount);
                    roundEndStep = 25;
                }
                break;
            case 25:
                if (tickDelay()) {
                    break;
                }
                if (gameMode == 0) {
                    setDelay(3);
                    roundEndStep = 30;
                } else {
                    if (board.headNode.life == board.headNode.maxLife) {
                        roundEndStep = 36;
                    } else {
                        roundEndStep = 35;
                        // lifeTarget is capped at maxLife. For example, with life 10, bonus 7 and
                        // maxLife 15 the target is 15. Case 35 then goes 10 → 14 → 18, and 18 is
                        // clamped to 15.
                        if ((lifeTarget = board.headNode.life + levelBonus) > board.headNode.maxLife) {
                            lifeTarget = board.headNode.maxLife;
                        }
                    }
                }
                adManager.tickRectangle();
                updateConnection(0);
                break;
            case 30:
                if (!tickDelay())
                    roundEndStep = 36;
                break;
            case 35:
                if (board.headNode.life >= lifeTarget || (board.headNode.life += 4) >= lifeTarget) {
                    board.headNode.life = (short) lifeTarget;
                    roundEndStep = 36;
                }
                break;
            case 36:
                roundEndStep = 40;
                if (gameMode == 0) {
                    // When gameMode is 0 the tail needs a moveByte of 2, otherwise 1, to start
                    // the animator with 0 instead of 1.
                    if (board.tailNode.moveByte >= 2) {
                        animator.start(19, 0);
                        break;
                    }
                } else if (board.tailNode.moveByte >= 1) {
                    animator.start(19, 0);
                    break;
                }
                animator.start(19, 1);
                break;
            case 40:
                if (animator.tick()) {
                    roundEndStep = 80;
                }
                break;
            case 80:
                adManager.tickRectangle();
                updateConnection(0);
                resetFlags();
                if (gameMode == 0) {
                    if (board.headNode.moveByte >= 2) {
                        // This index requires cellPos[0] to be at least 1. A negative table entry
                        // skips the interstitial.
                        if (GameData.keyTable[cellPos[0] - 1][columnIndex] < 0) {
                            roundEndStep = 100;
                            break;
                        } else if (game.interstitial01Enabled) {
                            adManager.showInterstitial();
                        }
                    } else if (board.tailNode.moveByte < 2
                            && ((game.firstInterstitialEnabled && adManager.interstitialShownCount == 0)
                            || (game.interstitial02Enabled && countdown[1] < game.interstitialCancelTime))) {
                        adManager.showInterstitial();
                        roundEndStep = 100;
                        break;
                    }
                } else if (board.headNode.moveByte >= 1
                        && game.interstitial01Enabled) {
                    adManager.showInterstitial();
                }
                roundEndStep = 100;
                break;

            case 100:
                // Resetting to 0 lets the next call start a new sequence from the beginning.
                roundEndStep = 0;
                return true;

        }
        return false;
    }

  @Override
  public final void onDrawFrame(GL10 gl10)
  {
    // When paused or runState is not 2, nothing runs, not even endFrame, so input edges wait for the
    // next processed frame.
    if (!this.gameOver && this.runState == 2)
    {
      this.clock.tick();
      // While SpriteRenderer.ready is set, the frame does no input, update or render.
      if (!SpriteRenderer.ready && this.runState == 2)
      {
        // This is set to 1 only at options step 100. It returns the player to the title or the
        // menu in the same frame.
        int optionsClosed = 0;
        // Breaking out of this block skips the remaining input handling only. update, render,
        // frameCount and endFrame below still run.
        frame:
        {
          if (this.active)
          {
            // menu screens
            int state = this.menuState;
            if (state == 0)
            {
              if (this.inputState.anyJustPressed())
                this.menuState = 20;
            }
            else if (state != 60 && state != 80 && state != 90 && state != 95 && state != 1000 && state != 100 && state != 75
                && state != 40)
            {
              if (state == 50)
              {
                if (this.inputState.isJustPressed(7))
                {
                  // listIndex is kept within 0 to 10.
                  if (--this.speed < 0)
                    this.speed = 0;
                  this.soundPlayer.playSound(27);
                }
                if (this.inputState.isJustPressed(8))
                {
                  if (++this.speed > 10)
                    this.speed = 10;
                  this.soundPlayer.playSound(27);
                }
                if (this.inputState.hasReleaseFlag(10))
                {
                  this.adManager.showAndHideRectangle();
                  this.soundPlayer.playSound(26);
                  this.menuState = 20;
                  buildMainMenu();
                  this.cursor = 0;
                }
              }
              else if (state == 20)
              {
                // -1 means no button was released this frame. Only the first four menuButtonIds
                // are checked, and the first released one in array order wins.
                this.cursor = -1;
                if (this.titleMode)
                {
                  for (int k = 0; k < 4; k++)
                  {
                    if (this.inputState.hasReleaseFlag(this.buttonIds[k]))
                    {
                      this.cursor = k;
                      this.soundPlayer.playSound(26);
                      break;
                    }
                  }
                }
                else
                {
                  for (int k = 0; k < 4; k++)
                  {
                    if (this.inputState.hasReleaseFlag(this.buttonIds[k]))
                    {
                      this.cursor = k;
                      this.soundPlayer.playSound(26);
                      break;
                    }
                  }
                }
                int item = this.cursor;
                if (item >= 0)
                {
                  if (this.titleMode)
                  {
                    // In title mode, while the installed version code is below the remote game_ver,
                    // any of the four choices opens the update notice instead of its own action.
                    if (this.game.appVersionCode < this.game.latestGameVersion)
                    {
                      // single button leading to the store page
                      this.actionDone = false;
                      this.inputState.reset();
                      AssetFileStore input = this.inputState;
                      input.touchCount = 0;
                      input.clearAll();
                      // With screenWidth 480 and screenHeight 320, this gives x = 385 / 2 + 47 =
                      // 239 (integer division) and y = 320 - 80 - 70 + 27 = 197.
                      int buttonX = (this.screenWidth - 95) / 2 + 47;
                      int buttonY = this.screenHeight - 80 - 70 + 27;
                      AssetFileStore store = this.inputState;
                      int count = store.touchZoneCount;
                      // The store holds at most 128 buttons. When it is full, no button is added,
                      // but menuState still becomes 1000.
                      if (count < 128)
                      {
                        Rect[] buttons = store.touchZones;
                        buttons[count] = null;
                        Rect button = new Rect();
                        buttons[count] = button;
                        button.flags = -2146435072;
                        int width;
                        int height;
                        if ((0x1000000 & 0x80100000) != 0)
                        {
                          buttonX -= 47;
                          buttonY -= 27;
                          width = 47 * 2;
                          height = 27 * 2;
                        }
                        else
                        {
                          width = 47;
                          height = 27;
                        }
                        button.x = buttonX;
                        button.y = buttonY;
                        button.width = width;
                        button.height = height;
                        button.flags = -2146435072;
                        button.keyCode = 29;
                        button.x = buttonX;
                        button.y = buttonY;
                        button.width = width;
                        button.height = height;
                        button.direction = 0;
                        store.touchZoneCount = count + 1;
                      }
                      this.upgradeStep = 0;
                      this.menuState = 1000;
                    }
                    else if (item == 0)
                    {
                      this.gameMode = 0;
                      this.menuState = 80;
                    }
                    else if (item == 1)
                    {
                      updateConnection(1);
                      this.gameMode = 1;
                      this.menuState = 80;
                    }
                    else if (item == 2)
                    {
                      updateConnection(1);
                      reset();
                      this.menuState = 75;
                    }
                    else if (item == 3)
                    {
                      updateConnection(0);
                      resetGame();
                      this.menuState = 90;
                    }
                  }
                  else if (item == 0)
                  {
                    this.adManager.tickRectangle();
                    this.finishState = 0;
                    setScene(8, false);
                    int mode = this.phase;
                    // Modes 18, 40, 200 and 400 resume without reinitialising. Mode 30 restarts
                    // training with a 10-frame startDelay.
                    if (mode != 18)
                    {
                      if (mode == 30)
                      {
                        buildButtons();
                        this.characterSelectStep = 10;
                      }
                      else if (mode != 40 && mode != 200 && mode != 400)
                      {
                        showTouchPad();
                      }
                    }
                  }
                  else if (item == 1)
                  {
                    this.adManager.tickRectangle();
                    updateConnection(1);
                    this.menuState = 50;
                    this.speed = 0;
                    this.actionDone = false;
                    // One Button instance is reused. id, position and size are reassigned before
                    // each addButton call.
                    Rect button = new Rect();
                    this.inputState.reset();
                    AssetFileStore input = this.inputState;
                    input.touchCount = 0;
                    input.clearAll();
                    button.clear();
                    button.flags = -2146435072;
                    button.keyCode = 7;
                    // The button is 50 wide at viewWidth - 55, leaving a 5-pixel right margin.
                    button.x = SpriteRenderer.physicalWidth - 55;
                    button.y = 52;
                    button.width = 50;
                    button.height = 42;
                    this.inputState.addTouchZone(button);
                    button.flags = -2146435072;
                    button.keyCode = 8;
                    button.x = SpriteRenderer.physicalWidth - 55;
                    button.y = 196;
                    button.width = 50;
                    button.height = 42;
                    this.inputState.addTouchZone(button);
                    button.flags = -2146435072;
                    button.keyCode = 10;
                    button.x = SpriteRenderer.physicalWidth - 55;
                    button.y = SpriteRenderer.physicalHeight - 45;
                    button.width = 50;
                    button.height = 45;
                    this.inputState.addTouchZone(button);
                  }
                  else if (item == 2)
                  {
                    this.adManager.tickRectangle();
                    updateConnection(1);
                    reset();
                    this.menuState = 75;
                  }
                  else if (item == 3)
                  {
                    this.adManager.refreshBanner();
                    updateConnection(0);
                    this.finishState = 0;
                    this.menuState = 83;
                  }
                  else if (item == 5)
                  {
                    this.adManager.refreshBanner();
                    updateConnection(0);
                    this.menuState = 83;
                  }
                }
              }
            }
            int next = this.menuState;
            if (next == 61)
            {
              this.dirty = false;
              this.menuState = 85;
            }
            else if (next == 75)
            {
              // options screen
              int step = this.optionsStep;
              if (step == 0)
              {
                // The options buttons are laid out only after loadProgress reaches 2. Until then,
                // step 0 repeats each frame.
                if (this.connectedCount >= 2)
                {
                  this.optionsStep = 10;
                  this.actionDone = false;
                  Rect button = new Rect();
                  this.inputState.reset();
                  AssetFileStore input = this.inputState;
                  input.touchCount = 0;
                  input.clearAll();
                  button.clear();
                  button.flags = -2146435072;
                  button.keyCode = 9;
                  button.x = 247;
                  button.y = 98;
                  button.width = 42;
                  button.height = 20;
                  this.inputState.addTouchZone(button);
                  button.flags = -2146435072;
                  button.keyCode = 10;
                  button.x = 332;
                  button.y = 98;
                  button.width = 42;
                  button.height = 20;
                  this.inputState.addTouchZone(button);
                  button.flags = -2146435072;
                  button.keyCode = 13;
                  button.x = 247;
                  button.y = 212;
                  button.width = 42;
                  button.height = 20;
                  this.inputState.addTouchZone(button);
                  button.flags = -2146435072;
                  button.keyCode = 14;
                  button.x = 332;
                  button.y = 212;
                  button.width = 42;
                  button.height = 20;
                  this.inputState.addTouchZone(button);
                  button.flags = -2146435072;
                  button.keyCode = 11;
                  button.x = 65;
                  button.y = 280;
                  button.width = 50;
                  button.height = 30;
                  this.inputState.addTouchZone(button);
                  button.flags = -2146435072;
                  button.keyCode = 12;
                  button.x = 415;
                  button.y = 280;
                  button.width = 50;
                  button.height = 30;
                  this.inputState.addTouchZone(button);
                  // Buttons 29 to 31 sit at x = 247, 332 and 417, 85 apart, and map to speedOption
                  // 0 to 2 below.
                  for (int k = 0; k < 3; k++)
                  {
                    button.flags = -2146435072;
                    button.keyCode = k + 29;
                    button.x = k * 85 + 247;
                    button.y = 157;
                    button.width = 42;
                    button.height = 20;
                    this.inputState.addTouchZone(button);
                  }
                }
              }
              else if (step == 10)
              {
                // Button 11 starts OptionsThread and then clears the resource caches at step 90.
                // Button 12 goes to step 80, which restores the values captured in reset().
                if (this.inputState.hasReleaseFlag(11))
                {
                  new ConfigSaveThread(this).start();
                  this.optionsStep = 90;
                  this.soundPlayer.playSound(26);
                }
                else if (this.inputState.hasReleaseFlag(12))
                {
                  this.optionsStep = 80;
                  this.soundPlayer.playSound(26);
                }
                else
                {
                  // The speed option can be changed only from the title.
                  if (this.titleMode)
                  {
                    for (int k = 0; k < 3; k++)
                    {
                      if (this.inputState.isJustPressed(k + 29))
                      {
                        this.difficulty = k;
                        this.soundPlayer.playSound(30);
                        break;
                      }
                    }
                  }
                  // Only one of these buttons acts per frame. 13 wins over 14, which wins over 9,
                  // then 10.
                  if (this.inputState.isJustPressed(13))
                  {
                    this.soundPlayer.playSound(30);
                    this.languageSetting.setLanguage(1);
                  }
                  else if (this.inputState.isJustPressed(14))
                  {
                    this.soundPlayer.playSound(30);
                    this.languageSetting.setLanguage(0);
                  }
                  else if (this.inputState.isJustPressed(9))
                  {
                    this.soundEnabled = true;
                    this.soundPlayer.playSound(30);
                    this.soundPlayer.setEnabled(true);
                    this.soundPlayer.playMusic(this.musicId, true, false);
                  }
                  else if (this.inputState.isJustPressed(10))
                  {
                    this.soundEnabled = false;
                    this.soundPlayer.playSound(30);
                    this.soundPlayer.stopMusic();
                    this.soundPlayer.setEnabled(false);
                  }
                }
              }
              else if (step == 80)
              {
                // cancelled: restore the previous settings
                if (!(this.soundEnabled = this.savedSoundEnabled))
                {
                  this.soundPlayer.stopMusic();
                  this.soundPlayer.setEnabled(false);
                }
                else
                {
                  this.soundPlayer.setEnabled(true);
                }
                // savedLanguage was captured in reset() when the options screen opened.
                this.languageSetting.setLanguage(this.savedLanguage);
                this.optionsStep = 95;
              }
              else if (step == 90)
              {
                releaseTextures();
                for (int k = 0; k < 6; k++)
                  SpriteCache.imageFiles[k] = null;
                for (int k = 0; k < 8; k++)
                  SpriteCache.pakImageFiles[k] = null;
                this.optionsStep = 100;
              }
              else if (step == 95)
              {
                // Cancel reaches step 100 one frame after the restore.
                this.optionsStep = 100;
              }
              else if (step == 100)
              {
                this.adManager.refreshBanner();
                optionsClosed = 1;
              }
              // From the title, closing returns to screen 1 with phase 10. Otherwise it returns
              // to the in-game menu and shows the banner.
              if (optionsClosed == 1)
              {
                if (this.titleMode)
                {
                  setScene(1, true);
                  this.phase = 10;
                }
                else
                {
                  this.adManager.showAndHideRectangle();
                  this.menuState = 20;
                  this.scale = 1.0F;
                  buildMainMenu();
                }
              }
            }
            else if (next == 90)
            {
              if (updateMenu())
                setScene(1, true);
            }
            else if (next == 100)
            {
              setScene(8, false);
            }
            else if (next == 1000)
            {
              int step = this.upgradeStep;
              if (step == 0)
              {
                // Button 29 is only checked for release from the next frame on.
                this.upgradeStep = 10;
              }
              else if (step == 10 && this.inputState.hasReleaseFlag(29))
              {
                Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=com.dalrevan.ChiKuneDoLite");
                Intent intent = new Intent("android.intent.action.VIEW", uri);
                this.game.activity.startActivity(intent);
                // Step 100 stops the store page from being opened again.
                this.upgradeStep = 100;
              }
            }
            else if (next == 80)
            {
              this.animator.start(17, 1);
              this.menuState = 81;
            }
            else if (next == 81)
            {
              // The match starts only once the animation from state 80 has finished and loading
              // has reached 2.
              if (this.animator.tick() && this.connectedCount >= 2)
              {
                // The saved level is stored one higher. For example, 3 becomes startLevel 2, and 0
                // keeps the menu choice. Any startLevel above 0 gets a levelBonus of 100.
                byte saved = GameData.unlocks[11];
                if (saved > 0)
                  this.gameMode = saved - 1;
                this.levelBonus = 0;
                this.phase = 400;
                if (this.gameMode > 0)
                  this.levelBonus = 100;
                resetScene();
                this.dirty = true;
                setScene(8, false);
                this.menuState = 0;
              }
            }
            else if (next == 83)
            {
              this.animator.start(17, 1);
              this.menuState = 84;
            }
            else if (next == 84 && this.animator.tick())
            {
              this.dirty = false;
              setScene(1, true);
              this.phase = 10;
            }
          }
          else if (!this.busy && !this.flashing)
          {
            // fight input
            if (this.phase == 20)
            {
              // quitDelay is set to 20 when button 1 or 17 is pressed. The next handled frame
              // leaves for screen 1, after the sound has been started.
              if (this.quitDelay == 20)
              {
                this.quitDelay = 0;
                setScene(1, false);
              }
              else if (!this.inputState.isJustPressed(1) && !this.inputState.isJustPressed(17))
              {
                Entity player = this.board.headNode;
                // No fight input is read while stateFlags bit 0x10000 or statusFlags bit 1 is set.
                if ((player.frameIndex & 0x10000) == 0 && (player.frameTick & 1) == 0)
                {
                  this.inputMode = 0;
                  // Direction codes depend on the opponent's facing, not the screen. The same key
                  // gives 1 or 2 depending on which way the opponent faces.
                  if (this.inputState.isDown(21) || this.inputState.isDown(11))
                  {
                    if (this.board.tailNode.velX == 1)
                      this.inputMode = 1;
                    else
                      this.inputMode = 2;
                  }
                  else if (this.inputState.isDown(22) || this.inputState.isDown(13))
                  {
                    if (this.board.tailNode.velX == 0)
                      this.inputMode = 1;
                    else
                      this.inputMode = 2;
                  }
                  // Later checks overwrite currentInput, so only one code is kept per frame.
                  // Vertical beats horizontal, and 18, 7 and 14 override in that order, with 64
                  // winning.
                  if (this.inputState.isDown(19) || this.inputState.isDown(9))
                    this.inputMode = 4;
                  else if (this.inputState.isDown(20) || this.inputState.isDown(15))
                    this.inputMode = 8;
                  if (this.inputState.isDown(18))
                    this.inputMode = 16;
                  if (this.inputState.isDown(7))
                    this.inputMode = 32;
                  if (this.inputState.isDown(14))
                    this.inputMode = 64;
                  int flags = player.frameIndex;
                  // Inputs are not buffered while 0x800000 or 0x8000000 is set.
                  if ((0x800000 & flags) == 0 && (0x8000000 & flags) == 0)
                  {
                    int result;
                    comboCheck:
                    {
                      if ((flags & 0x460000) == 0)
                      {
                        // While the buffer is non-empty, patternTimer drops by one each frame. A
                        // new input is accepted once it is at 11 or below, so a held input is
                        // re-added every frame. With no input, the buffer is cleared when the
                        // timer reaches 4, which is 8 frames after the last accepted input.
                        int count = this.inputCount;
                        if (count > 0)
                          this.patternTimer--;
                        int input = this.inputMode;
                        if (input > 0 && (this.patternTimer <= 11 || count == 0))
                        {
                          // The buffer keeps only the last three inputs. Once full, it shifts left
                          // and puts the newest in slot 2.
                          if (count >= 3)
                          {
                            for (int k = 0; k < this.inputBuffer.length - 1; k++)
                              this.inputBuffer[k] = this.inputBuffer[k + 1];
                            this.inputBuffer[2] = this.inputMode;
                          }
                          else
                          {
                            this.inputBuffer[count] = input;
                            this.inputCount = count + 1;
                          }
                          this.patternTimer = 12;
                        }
                        else if (this.patternTimer <= 4)
                        {
                          this.patternTimer = 12;
                          this.inputCount = 0;
                          for (int k = 0; k < 3; k++)
                            this.inputBuffer[k] = 0;
                        }
                        // A combo needs at least two buffered inputs.
                        if (this.inputCount > 1)
                        {
                          // match the buffered inputs against the selected fighter's combos
                          int matched = 0;
                          int length = 0;
                          // Patterns are indexed by selectedFighters[0] - 1, so fighter ids start
                          // at 1. In each pattern row, [0] > 0 lets it fire, [1] is the state to
                          // set, and [2..] is the input sequence. A row matches when matched
                          // reaches length - 2. For example, {1, s, 2, 4} needs two matches, which
                          // happens when the buffer holds 2 then 4 in consecutive slots.
                          for (int pattern = 0; pattern < this.comboPatterns[this.cellPos[0] - 1].length; pattern++)
                          {
                            for (int start = 0; start < 3; start++)
                            {
                              length = this.comboPatterns[this.cellPos[0] - 1][pattern].length;
                              matched = 1;
                              for (int pos = 2; pos < length; pos++)
                              {
                                if (this.inputBuffer[start] == this.comboPatterns[this.cellPos[0] - 1][pattern][pos])
                                {
                                  for (int offset = 1; offset < 5; offset++)
                                  {
                                    int bufferIndex = start + offset;
                                    if (bufferIndex >= 3)
                                      break;
                                    int patternIndex = pos + offset;
                                    if (patternIndex >= length || this.inputBuffer[bufferIndex]
                                        != this.comboPatterns[this.cellPos[0] - 1][pattern][patternIndex])
                                      break;
                                    matched++;
                                  }
                                }
                                if (matched >= length - 2)
                                  break;
                              }
                              if (matched >= length - 2)
                                break;
                            }
                            if (matched != 0 && matched == length - 2)
                            {
                              int[][][] patterns = this.comboPatterns;
                              int fighter = this.cellPos[0];
                              // A matched row with [0] <= 0 still clears the buffer but sets no
                              // state.
                              if (patterns[fighter - 1][pattern][0] > 0)
                                setActorState(player, patterns[fighter - 1][pattern][1]);
                              this.inputCount = 0;
                              this.patternTimer = 12;
                              for (result = 0; result < 3; result++)
                                this.inputBuffer[result] = 0;
                              // Leaving here keeps result at 3, the loop counter's final value, so
                              // the movement and attack handling below is skipped on any frame
                              // where a combo fires.
                              break comboCheck;
                            }
                          }
                        }
                      }
                      // result is -1 when no combo fired, including frames skipped for 0x460000
                      // flags.
                      result = -1;
                    }
                    if (result < 0)
                    {
                      // Movement is applied only when none of the 0x4e0000 bits are set.
                      if (result == -1 && (player.frameIndex & 0x4e0000) == 0)
                        updateMovement(player);
                      int current = player.frameIndex;
                      if ((current & 0x460000) == 0)
                      {
                        // The 0x90000 bits are cleared before the attack inputs are read.
                        player.frameIndex = current & ~0x90000;
                        // With 19 held, 21 gives hit variant 1, 22 gives variant 2, and 19 alone
                        // gives variant 0. Breaking out of frame ends input handling, but update
                        // and render still run.
                        if (this.inputState.isDown(21) && this.inputState.isDown(19))
                        {
                          startHit(player, player.hitStun, 1);
                          break frame;
                        }
                        if (this.inputState.isDown(22) && this.inputState.isDown(19))
                        {
                          startHit(player, player.hitStun, 2);
                          break frame;
                        }
                        if (this.inputState.isDown(19))
                        {
                          startHit(player, player.hitStun, 0);
                          break frame;
                        }
                      }
                      if ((player.frameIndex & 0x460000) == 0)
                        chooseIdleAnim(player);
                      // attackCooldown counts down every frame. In a 0x460000 state it is zeroed
                      // so button 12 acts at once. Otherwise a held 12 fires, sets 5, and fires
                      // again five frames later.
                      int cooldown = --player.attackCooldown;
                      if ((player.frameIndex & 0x460000) != 0)
                      {
                        player.attackCooldown = 0;
                        if (this.inputState.isDown(12))
                        {
                          setActorState(player, STATE_ATTACK_2);
                          break frame;
                        }
                      }
                      else if (cooldown <= 0 && this.inputState.isDown(12))
                      {
                        player.attackCooldown = 5;
                        setActorState(player, STATE_ATTACK_2);
                        break frame;
                      }
                      if ((player.frameIndex & 0x460000) == 0 && this.inputState.hasReleaseFlag(7))
                        setActorState(player, STATE_ATTACK_1);
                    }
                  }
                }
              }
              else
              {
                this.finishState = 1;
                this.soundPlayer.playSound(26);
                this.quitDelay = 20;
              }
            }
          }
        }
        // These run on every processed frame. endFrame comes last so this frame's pressed and
        // released checks see the current edges.
        update();
        render(gl10);
        this.frameCount++;
        this.inputState.update();
      }
    }
  }

  @Override
  public final void onSurfaceChanged(GL10 gl10, int width, int height)
  {
    // The real surface size is recorded, but game logic always uses 480x320. For example, a
    // 1920-wide surface gives scaleX = 480 / 1920 = 0.25.
    this.game.surfaceWidth = width;
    this.game.surfaceHeight = height;
    SpriteRenderer.logicalWidth = width;
    SpriteRenderer.viewportHeight = height;
    SpriteRenderer.logicalHeight = height;
    SpriteRenderer.setViewport(gl10, this.game.surfaceWidth, this.game.surfaceHeight, 480, 320);
    SpriteRenderer.offsetX = 0;
    SpriteRenderer.offsetY = 0;
    SpriteRenderer.physicalWidth = 480;
    SpriteRenderer.physicalHeight = 320;
    SpriteRenderer.scaleX = (float) 480 / SpriteRenderer.logicalWidth;
    SpriteRenderer.scaleY = (float) 320 / SpriteRenderer.viewportHeight;
    this.screenWidth = 480;
    this.screenHeight = 320;
    // Exceptions from the banner checks are ignored so the surface change still completes.
    try
    {
      if (this.adManager != null)
      {
        this.canvas.setScroll(0);
        AdManager ads = this.adManager;
        // When the banner is in state 1 or 2, the canvas scrolls by bannerHeight. At state 3 or
        // above, the banner is hidden and the scroll is reset to 0.
        if (ads.initialized && ads.bannerEnabled && ads.bannerState != 0 && ads.bannerVisible)
        {
          if (ads.bannerState >= 3)
          {
            ads.hideBannerAsync();
            this.canvas.setScroll(0);
          }
          else
          {
            this.canvas.setScroll(this.bannerHeight);
          }
        }
        else
        {
          this.canvas.setScroll(0);
        }
      }
    }
    catch (Exception ignored)
    {
    }
  }

  @Override
  public final void onSurfaceCreated(GL10 gl10, EGLConfig eglConfig)
  {
    this.canvas.init(gl10, this.drawer, this.game.surfaceWidth, this.game.surfaceHeight);
    SpriteRenderer.offsetX = 0;
    SpriteRenderer.offsetY = 0;
    SpriteRenderer.physicalWidth = 480;
    SpriteRenderer.physicalHeight = 320;
    SpriteRenderer.scaleX = (float) 480 / SpriteRenderer.logicalWidth;
    SpriteRenderer.scaleY = (float) 320 / SpriteRenderer.viewportHeight;
    this.screenWidth = 480;
    this.screenHeight = 320;
    // runState moves from 1 to 2 on the first surface creation only. renderStarted ensures a single
    // timer, firing every 34 ms, is scheduled even if the surface is recreated.
    if (this.runState == 1)
    {
      setState(2);
      if (!this.renderStarted)
      {
        this.renderStarted = true;
        new Timer().schedule(new RenderTimerTask(this), 0L, 34L);
      }
    }
  }

  /**
   * Snapshots music and the setting value so that cancelling the options (step 80) can restore
   * them.
   */
  final void reset()
  {
    this.optionsStep = 0;
    this.savedSoundEnabled = this.soundEnabled;
    this.savedLanguage = LanguageSetting.language;
    // cursorIndex is forced to at least 1 before it is used as a divisor.
    if (this.cursorIndex <= 0)
      this.cursorIndex = 1;
    int step = 231 / this.cursorIndex;
  }

    /**
     * Draws the overlays and the result screen
     */
    final void drawRoundEnd() {
        BitmapImage ic;
        // The first overlay blinks with bit 3 of animStep and is drawn at half scale. x = (W -
        // w/2) / 2 centres the halved width: W 480 and w 200 give 190, leaving 190 px on each side
        // of the 100 px image.
        if (roundEndStep <= 5 && (animStep & 8) != 0) {
            spriteBank.getClass();
            ic = SpriteCache.loadImage(22);
            if (ic != null) {
                canvas.drawImageAt(0.5F, 0.5F, (SpriteRenderer.physicalWidth - ic.getWidth() / 2) / 2, (SpriteRenderer.physicalHeight - ic.getHeight() / 2) / 2, ic);
            }
        } else {
            // ic is cleared here so that the phase 10 branch draws nothing on frames where neither
            // bit 0 nor bit 1 of animStep is set.
            ic = null;
        }
        if (roundEndStep == 6) {
            spriteBank.getClass();
            ic = SpriteCache.loadImage(12);
            if (ic != null) {
                canvas.drawImageAt(0.5F, 0.5F, (SpriteRenderer.physicalWidth - ic.getWidth() / 2) / 2, (SpriteRenderer.physicalHeight - ic.getHeight() / 2) / 2, ic);
            }
        }
        if (roundEndStep == 10) {
            if ((animStep & 1) != 0) {
                spriteBank.getClass();
                ic = SpriteCache.loadImage(16);
            } else if ((animStep & 2) != 0) {
                spriteBank.getClass();
                ic = SpriteCache.loadImage(17);
            }
            if (ic != null) {
                canvas.drawImageAt(0.5F, 0.5F, (screenWidth - ic.getWidth() / 2) / 2, (screenHeight - ic.getHeight() / 2) / 2, ic);
            }
        }
        if (roundEndStep == 11 && (animStep & 0x10) != 0) {
            spriteBank.getClass();
            BitmapImage icon = SpriteCache.loadImage(21);
            canvas.drawImageAt(0.5F, 0.5F, (SpriteRenderer.physicalWidth - icon.getWidth() / 2) / 2, (SpriteRenderer.physicalHeight - icon.getHeight() / 2) / 2, icon);
        }
        if (roundEndStep == 15) {
            spriteBank.getClass();
            BitmapImage icon = SpriteCache.loadImage(20);
            canvas.drawImageAt(0.5F, 0.5F, (SpriteRenderer.physicalWidth - icon.getWidth() / 2) / 2, (SpriteRenderer.physicalHeight - icon.getHeight() / 2) / 2, icon);
        }

        // pendingCount is rebuilt from roundScores[2] on every call, so nothing carries over between
        // frames. Each row's value is added whether or not roundScores[1] has revealed that row
        // yet.
        if (roundEndStep >= 20 && roundEndStep < 30) {
            canvas.setAlpha(200);
            canvas.fillRectWithAlpha(0, 20, screenWidth, screenHeight - 20, 0);
            // Restore full alpha
            canvas.setAlpha(255);

            // The first row is worth 100 points per unit of countdown[1], so 35 gives 3500.
            int score1Start = 100 * countdown[1];
            spriteBank.getClass();
            BitmapImage bars = SpriteCache.loadImage(25);
            int score5000 = 0;
            for (int barIndex = 0; barIndex < 6; barIndex++) {
                canvas.drawRegionAt(bars, 0, 0, 220, 28, 17, barIndex * 28 + 70 - 2);
            }

            pendingCount = roundScores[2] + score1Start;
            spriteBank.getClass();
            BitmapImage countdownBg = SpriteCache.loadImage(26);
            canvas.drawImage(countdownBg, 20, 70);
            if (roundScores[1] >= 0) {
                drawCenteredNumber(72, score1Start);
            }

            int score2Start = 100 * board.stageIndex;
            pendingCount += score2Start;
            spriteBank.getClass();
            BitmapImage countdownBg2 = SpriteCache.loadImage(28);
            canvas.drawImage(countdownBg2, 20, 98);
            if (roundScores[1] >= 1) {
                drawCenteredNumber(100, score2Start);
            }

            spriteBank.getClass();
            BitmapImage countdownBg3 = SpriteCache.loadImage(29);
            canvas.drawImage(countdownBg3, 20, 126);
            // The 5000 row counts when bit 4 of animStep is set: roundEndStep 10 sets it when the head
            // ends the round at full life.
            if ((animStep & 0x10) != 0) {
                score5000 = 5000;
            }
            if (roundScores[1] >= 2) {
                drawCenteredNumber(128, score5000);
            }
            pendingCount += score5000;

            byte bonusItems = board.headNode.bonusCount;
            spriteBank.getClass();
            BitmapImage bonusLabel = SpriteCache.loadImage(23);
            canvas.drawImage(bonusLabel, 20, 154);
            if (roundScores[1] >= 3) {
                drawCenteredNumber(156, bonusItems);
            }
            // Each bonus item is worth 100 points, so 7 items add 700.
            pendingCount = bonusItems * 100 + pendingCount;

            // The rank block runs before the total is drawn, so its 3000 or 5000 bonus is part of
            // the shown total. The total appears at step 4 and grows by that bonus once step 5
            // reveals the rank.
            spriteBank.getClass();
            BitmapImage rankLabel = SpriteCache.loadImage(24);
            canvas.drawImage(rankLabel, 20, 212);
            if (roundScores[1] >= 5) {
                spriteBank.getClass();
                BitmapImage rankIcon = SpriteCache.loadImage(27);
                StageState state = board;
                short stageIndex = state.stageIndex;
                // Rank frame 0 (best) to 3, judged from stage value, remaining count and grade points
                if ((stageIndex < 100 || countdown[1] < 40) && (stageIndex < 100 || state.headNode.gradePoints < 5)) {
                    byte grade = state.headNode.gradePoints;
                    if (grade < 5 || countdown[1] < 40) {
                        if (stageIndex >= 80 && countdown[1] >= 30 || stageIndex >= 80 && grade >= 4 || grade >= 4 && countdown[1] >= 30) {
                            canvas.drawFrameAt(rankIcon, 1, 14, 18, 155, 212);
                            pendingCount += 3000;
                            // levelBonus shrinks with the rank: a baseMaxLife of 120 gives 120, 60,
                            // 40 or 30 for frames 0 to 3.
                            levelBonus = board.headNode.baseMaxLife / 2;
                        } else if (stageIndex >= 80 && countdown[1] >= 20 || stageIndex >= 80 && grade >= 4 || grade >= 4 && countdown[1] >= 20) {
                            canvas.drawFrameAt(rankIcon, 2, 14, 18, 155, 212);
                            levelBonus = board.headNode.baseMaxLife / 3;
                        } else {
                            canvas.drawFrameAt(rankIcon, 3, 14, 18, 155, 212);
                            levelBonus = board.headNode.baseMaxLife / 4;
                        }
                    } else {
                        canvas.drawFrameAt(rankIcon, 0, 14, 18, 155, 212);
                        pendingCount += 5000;
                        levelBonus = board.headNode.baseMaxLife;
                    }
                } else {
                    canvas.drawFrameAt(rankIcon, 0, 14, 18, 155, 212);
                    pendingCount += 5000;
                    levelBonus = board.headNode.baseMaxLife;
                }
            }

            spriteBank.getClass();
            BitmapImage totalLabel = SpriteCache.loadImage(30);
            canvas.drawImage(totalLabel, 20, 182);
            if (roundScores[1] >= 4) {
                drawCenteredNumber(184, pendingCount);
            }
        }

        animator.draw();
    }

    final void resetGame() {

        this.updateConnection(0);

        this.actionDone = false;
        Rect rect = new Rect();

        // Clear all touch input
        this.inputState.reset();
        AssetFileStore input = this.inputState;
        input.touchCount = 0;
        input.clearAll();

        // One Rect is cleared once and refilled for each of the four touch regions. Flags, keyCode,
        // position and size are all rewritten before each addTouchZone, so no field carries over
        // from the previous region.
        rect.clear();
        rect.flags = 0x80100000;
        rect.keyCode = 7;
        // This region is anchored to the bottom-right corner. A 480x320 viewport puts it at x
        // 395..440 and y 285..330.
        rect.x = SpriteRenderer.physicalWidth - 85;
        rect.y = SpriteRenderer.physicalHeight - 35;
        rect.width = 45;
        rect.height = 45;
        this.inputState.addTouchZone(rect);
        rect.flags = 0x80100000;
        rect.keyCode = 16;
        rect.x = 420;
        rect.y = 36;
        rect.width = 33;
        rect.height = 19;
        this.inputState.addTouchZone(rect);
        rect.flags = 0x80100000;
        rect.keyCode = 8;
        rect.x = 120;
        rect.y = 125;
        rect.width = 91;
        rect.height = 31;
        this.inputState.addTouchZone(rect);
        rect.flags = 0x80100000;
        rect.keyCode = 9;
        rect.x = 120;
        rect.y = 215;
        rect.width = 91;
        rect.height = 31;
        this.inputState.addTouchZone(rect);

        musicId = 0;
        soundPlayer.playMusic(0, true, false);

        nextPhase = 0;
    }

    /**
     * Decrement animation countdown
     *
     * @return True if counter > 0 before decrement
     */
    final boolean tickDelay() {
        // The countdown never goes below zero; once it is zero, every further call returns false
        // and leaves it unchanged.
        if (delayTicks > 0) {
            delayTicks--;
            return true;
        }
        return false;
    }

    /**
     * Set actor animation state
     *
     * @param entity Target entity
     * @param state  Animation state ID
     */
    final void setActorState(Entity entity, int state) {
        // Bit 0x10000 marks an action in progress, and any new state is ignored while it is set.
        // It is set below before the action runs, and only the state 15 branch clears it again.
        if ((entity.frameIndex & 65536) != 0) {
            return;
        }
        if (state == STATE_ATTACK_1) {
            // State 20 is refused while power is below maxPower. In game modes 0 and 1
            // power is zeroed here, so a second state 20 is refused unless maxPower is 0 or
            // less.
            if (entity.power < entity.maxPower) {
                return;
            }
            if (gameMode < 2) {
                entity.power = 0;
            }

            soundPlayer.playSound(21);
        }
        entity.frameIndex |= 65536;
        entity.animTick = state;

        ActionRunner runner = actorQueue;
        Sprite target = this.board.cursorSprite;
        runner.getClass();

        ActionRunner.resetAct(target);

        if (state == STATE_ATTACK_2) {
            // 4587520 is 0x460000 and includes the 0x40000 bit that startHit sets. An entity
            // holding any of these bits takes the guard branch (value 12 or 13), and only while
            // kills is 0 or less. Otherwise the hit animation, 14 plus velX, is chosen.
            if ((entity.frameIndex & 4587520) != 0) {
                if (entity.kills <= 0) {
                    entity.data.value = 12 + (entity.velX & 1);
                    soundPlayer.playSound(blockSounds[entity.comboByte % 7]);
                }
            } else {
                entity.data.value = 14 + entity.velX;
                soundPlayer.playSound(hitSounds[entity.comboByte % 7]);
            }

        } else {
            if (state == STATE_ATTACK_3) {
                // Look for an effect of the entity's own side still on screen
                boolean hasDanger = false;
                // Bit 0 of frameIndex picks the side. With it set, only effects carrying flag 512
                // count; with it clear, only effects lacking 512 count. Flag 512 mirrors the
                // owner's bit 0. The scan runs from the last slot down and stops at the first match.
                int invertedFlag = 1 - (entity.frameIndex & 1);
                for (int j = effectCount - 1; j >= 0; j--) {
                    Block effect = effects[j];
                    if (invertedFlag == 0) {
                        if ((effect.flags & 512) != 0) {
                            hasDanger = true;
                            break;
                        }
                    } else if ((effect.flags & 512) == 0) {
                        hasDanger = true;
                        break;
                    }
                }

                if (!hasDanger) {
                    entity.data.value = 16 + entity.velX;
                } else {
                    // A matching effect cancels the state. animTick is zeroed and the in-progress
                    // bit is cleared, so the entity can take a new state.
                    entity.animTick = 0;
                    entity.frameIndex &= ~0x10000;
                }
            } else if (state == STATE_ATTACK_1) {
                entity.data.value = 20 + entity.velX;
            }
        }

        // Only states below 30 run the action script; 30 and above just mark the entity busy.
        if (state < 30) {
            actorQueue.interpretAct(entity.data, entity);
        }
    }

    final void chooseIdleAnim(Entity target) {

        int flags = target.frameIndex;

        // Entities with bit 0 clear always get the idle animation. Those with bit 0 set get it
        // only in input mode 2. They get it unconditionally while the tail node is in an action.
        // Otherwise they get it only when some effect with timer > 0 lacks flag 0x200.
        if ((flags & 1) != 0) {
            if (this.inputMode == 2) {
                if ((this.board.tailNode.frameIndex & 65536) == 0) {
                    int danger = 0;
                    for (int i = 0; i < this.effectCount; i++) {
                        Block effect = this.effects[i];
                        if ((effect.flags & 0x200) == 0 && effect.timer > 0) {
                            danger = 1;
                            break;
                        }
                    }
                    if (danger > 0) {
                        // The value is 8 or 9 by the parity of velX, and 0x8000000 is set
                        // alongside it.
                        target.data.value = (target.velX & 1) + 8;
                        target.frameIndex |= 134217728;
                    }
                    return;
                }
                target.data.value = (1 & target.velX) + 8;
                target.frameIndex = flags | 134217728;
            }
        } else {
            target.data.value = (1 & target.velX) + 8;
            target.frameIndex = flags | 134217728;
        }
    }

    /**
     * Starts the hit reaction of an entity
     *
     * @param entity Hit entity
     * @param stun   Value stored as hit stun
     * @param damage Value stored as round
     */
    final void startHit(Entity entity, int stun, int damage) {
        // Any positive kills blocks a new hit, and this method sets kills to 3. A reaction
        // therefore cannot be restarted until kills is back to 0 or less.
        if (entity.kills > 0) {
            return;
        }

        int flags = entity.frameIndex;

        // Entities holding any bit of 0x460000 are also ignored. The reaction then clears 0x400000
        // and 0x80000 and sets 0x40000.
        if ((flags & 4587520) != 0) {
            return;
        }

        entity.kills = 3;
        entity.round = damage;

        flags &= ~0x480000;
        flags |= 262144;

        entity.frameIndex = flags;

        entity.blockStun = 0;
        entity.hitStun = stun;

        entity.data.value = 10 + (1 & entity.velX);

        soundPlayer.playSound(20);
    }

    /**
     * Starts the character select
     */
    final void startCharacterSelect() {

        updateConnection(1);
        this.characterSelectStep = 0;
        this.phase = 30;
        this.musicId = 3;
        soundPlayer.playMusic(3, true, false);
        activePlayer = 0;
        int playerIndex = 0;
        while (playerIndex < 2) {
            levelByPlayer[playerIndex] = 1;
            keyIndex[playerIndex] = 0;
            playerIndex++;
        }
        // Setting bit 8 marks the stage 4 text screen as seen, so updateEnding does not route to it
        // again.
        config[1] = 0x08;
        buildButtons();
        this.scale = 0x01;
        // The event checks run in this order and the first active one wins. Only when none is
        // active is the stage picked by nextRandom with backgroundCount.
        if (clock.isSpringEvent()) {
            selectBackground(9);
        } else {
            if (clock.isAutumnEvent()) {
                selectBackground(9);
            } else {
                if (clock.isWinterEvent()) {
                    selectBackground(9);
                } else {
                    if (clock.isNewYearEvent()) {
                        selectBackground(4);
                    } else {
                        selectBackground(nextRandom(this.backgroundCount));
                    }
                }
            }
        }

    }

    /**
     * 回收精灵
     */
    final void nextBackground() {
        // backgroundIndex is advanced and wrapped by backgroundCount: with backgroundCount 9, 8 becomes 0. The loop then
        // frees slots backgroundIds[i] + 2048 for the first backgroundCount ids, which is 2148 to 2156
        // here.
        selectBackground(backgroundIndex = ++backgroundIndex % backgroundCount);
        for (int index = 0; index < backgroundCount; index++) {
            int slot = this.backgroundIds[index] + 2048;
            this.spriteBank.getClass();
            if (slot >= 0) {
                try {
                    BitmapImage[] images = SpriteCache.imageCache;
                    // Slots outside 0..4095 are skipped.
                    if (slot < 4096) {
                        BitmapImage image = images[slot];
                        if (image != null) {
                            // Each texture is released before its reference is cleared.
                            GlTexture glTexture = image.texture;
                            if (glTexture != null) {
                                glTexture.release();
                            }
                            image.texture = null;
                        }
                        images[slot] = null;
                        if (SpriteCache.slotCache[slot] != null) {
                            int frame = 0;
                            while (true) {
                                ImageSlot[] sets = SpriteCache.slotCache;
                                ImageSlot set = sets[slot];
                                // The loop stops at whichever ends first: the set's count or the
                                // length of its images array.
                                if (frame >= set.count) {
                                    break;
                                }
                                BitmapImage[] frames = set.images;
                                if (frame >= frames.length) {
                                    break;
                                }
                                BitmapImage frameImage = frames[frame];
                                if (frameImage != null) {
                                    GlTexture glTexture = frameImage.texture;
                                    if (glTexture != null) {
                                        glTexture.release();
                                    }
                                    frameImage.texture = null;
                                }
                                sets[slot].images[frame] = null;
                                frame++;
                            }
                        }
                        SpriteCache.slotCache[slot] = null;
                    }
                } catch (Exception e) {
                    // On any failure the slot's entries are cleared anyway, so a half-freed entry
                    // does not stay in the cache.
                    if (slot < 4096) {
                        SpriteCache.imageCache[slot] = null;
                        SpriteCache.slotCache[slot] = null;
                    }
                }
            }
        }
    }

    /**
     * 游戏入场动画
     */
    final void updateIntro() {
        int stage = recordTimer;
        // Stage 0 runs once and moves straight to 10.
        if (stage == 0) {
            introCountdown = 10;
            phaseTicks = 30;
            recordTimer = 10;
            animator.start(18, 0);
            Sprite target = playerSprite;
            target.index = GameData.enemyStats[cellPos[0]][11];
            target.value = 29;
            actorQueue.interpretAct(target, null);
        } else if (stage == 10) {
            if (animator.tick()) {
                adManager.showAndHideRectangle();
                recordTimer = 20;
            }
        } else if (stage == 20) {
            // Count down once every 30 ticks
            if (--phaseTicks <= 0) {
                // Ten steps of 30 ticks means 300 calls without input before the intro moves on by
                // itself to stage 26 with action 37.
                introCountdown--;
                phaseTicks = 30;
                soundPlayer.playSound(16);
                if (introCountdown <= 0) {
                    recordTimer = 26;
                    playerSprite.value = 37;
                }
            }
            if (inputState.anyJustPressed()) {
                adManager.tickRectangle();
                lastIndex = 0;
            }
            // This check comes after anyJustPressed, so key 8 sets choice 1 even when both tests
            // hold.
            if (inputState.isJustPressed(8)) {
                adManager.tickRectangle();
                lastIndex = 1;
            }
            if (inputState.isJustPressed(7) || inputState.isJustPressed(8)) {
                // Key 8 always forces choice 1 first, so only key 7 with choice 0 reaches the else
                // branch.
                if (lastIndex != 0) {
                    recordTimer = 26;
                    playerSprite.value = 37;
                } else {
                    soundPlayer.playMusic(13, false, false);
                    // Head health is copied into scrollY and stored before both are zeroed.
                    // Reversing the order would store 0.
                    this.board.scrollY = this.board.headNode.health;
                    if (gameMode == 0) {
                        reportTournamentScore(this.board.scrollY);
                    }
                    recordTimer = 24;
                    playerSprite.value = 23;

                    this.board.tileOffsets[0] = 0;
                    this.board.scrollY = 0;

                    this.board.headNode.health = 0;
                }
                setDelay(15);
            }
        } else if (stage == 80) {
            if (animator.tick()) {
                adManager.refreshBanner();
                AdManager gameController = adManager;
                if (!gameController.initialized) {
                    new AdSetupThread(gameController).start();
                }

                gameOverStep = 0;
                phase = 1000;
            }
        } else if (stage == 100) {
            return;
        } else if (stage == 29) {
            if (animator.tick()) {
                adManager.hideBannerAsync();
                recordTimer = 30;
            }
        } else if (stage == 30) {
            soundPlayer.stopPlayerAsync();
            loadLevel(0);
            StageState state = board;
            Entity head = state.headNode;
            head.maxLife = head.baseMaxLife;
            Entity tail = state.tailNode;
            tail.maxLife = tail.baseMaxLife;
            if (gameMode == 0) {
                this.bonusTimer = 0;
            }
            this.phase = 40;
            musicId = 5;
            introStep = 0;
        } else if (stage == 24) {
            // Stage 24 waits exactly one call before stage 25.
            this.recordTimer++;
        } else if (stage == 25) {
            actorQueue.interpretAct(playerSprite, null);
            // Stages 25 and 26 run playerSprite's action on every call until the delayTicks countdown is
            // used up.
            if (!tickDelay()) {
                animator.start(17, 1);
                recordTimer = 29;
            }
        } else if (stage == 26) {
            actorQueue.interpretAct(playerSprite, null);
            if (!tickDelay()) {
                recordTimer = 80;
                animator.setMode(13);
            }
        }
    }

    /**
     * Resets the phase, switches the mode, saves the settings and stops the music
     */
    public final void stopGame() {
        phase = 0;
        setState(3);
        gameOver = true;
        new ConfigSaveThread(this).start();
        soundPlayer.stopPlayerAsync();
        alive = false;
        busy = false;
    }

    final void updateEnding() {
        int stage = this.endingStep;

        if (stage == 0) {
            // Step 0 waits for both the animation and the delayTicks countdown.
            if (animator.tick() && !tickDelay()) {
                if (gameMode == 0) {
                    // The per-character counter is raised only at difficulty 4 with difficultyCount 5, and
                    // cellPos[0] - 1 must fall in 0..14.
                    if (this.difficulty == 4 && difficultyCount == 5) {
                        int unlockIndex = cellPos[0] - 1;
                        if (unlockIndex >= 0 && unlockIndex < 15) {
                            byte[] bs = gameSave;
                            // The counter is clamped at 99, well before a byte could pass 127.
                            if (++bs[unlockIndex] >= 99) {
                                bs[unlockIndex] = 99;
                            }
                            new GameSaveThread(this).start();
                        }
                    }
                    // Difficulty climbs one step per pass up to 4 and then stays there. Moving to
                    // 3 raises difficultyCount to at least 4, and moving to 4 raises it to at least 5.
                    int k = this.difficulty;
                    if (k == 2) {
                        if (difficultyCount <= 3) {
                            difficultyCount = 4;
                        }
                        this.difficulty = 3;
                    } else if (k == 3) {
                        if (difficultyCount <= 4) {
                            difficultyCount = 5;
                        }
                        this.difficulty = 4;
                    } else if (k == 1) {
                        this.difficulty = 2;
                    } else if (k == 0) {
                        this.difficulty = 1;
                    }
                    new ConfigSaveThread(this).start();
                }
                if (gameMode == 0) {
                    byte[] b4 = config;
                    // Bit 8 of config[1] records that stage 4 has been shown. While the bit
                    // is clear, this step goes to stage 4 once and returns before reaching step 1.
                    if ((b4[1] & 8) == 0) {
                        b4[1] = 8;
                        this.endingStep = 4;
                        return;
                    }
                }
                this.endingStep = 1;
            }
        } else if (stage != 1) {
            if (stage == 4) {
                if (!tickDelay()) {
                    this.endingStep = 1;
                    setDelay(20);
                    animator.start(12, 1);
                    // Bit 0x10 of config[1] is cleared when stage 4 ends.
                    config[1] &= ~0x10;
                }
            } else if (stage == 5) {
                if (animator.tick()) {
                    animator.start(16, 1);
                    resetGame();
                    this.endingStep = 70;
                }
            } else if (stage == 25) {
                if (animator.tick()) {
                    setDelay(30);
                    animator.mode = 10;
                    this.endingStep = 0;
                }
            } else if (stage == 70) {
                if (animator.tick()) {
                    if (updateMenu()) {
                        animator.start(17, 1);
                        this.endingStep = 80;
                    }
                }
            } else if (stage == 80) {
                if (animator.tick()) {
                    this.endingStep = 100;
                }
            } else {
                if (stage != 100) {
                    switch (stage) {
                        case 20:
                            animator.start(18, 1);
                            this.endingStep = 21;
                            Sprite target = playerSprite;
                            target.index = GameData.enemyStats[cellPos[0]][11];
                            target.value = 1;
                            actorQueue.interpretAct(target, null);
                            break;
                        case 21:
                            if (animator.tick()) {
                                this.endingStep = 22;
                                playerSprite.value = 23;
                                actorQueue.interpretAct(playerSprite, null);
                                this.roundScores[0] = 0;
                                musicId = 4;
                                soundPlayer.playMusic(4, false, false);
                            }
                            break;
                        case 22:
                            if (!tickDelay()) {
                                this.endingStep = 23;
                                fireworksTick = 0;
                                setDelay(150);
                            }
                            break;
                        case 23:
                            // Step the tile frame every 8 counted ticks
                            if ((frameCount & 1) == 0 && ++fireworksTick % 8 == 0) {
                                // fireworksTick grows only on even frames, so the tile frame
                                // changes every 16 frames and cycles 0..3.
                                fireworksTick = 0;
                                int[] scores = roundScores;
                                scores[0] = ++scores[0] % 4;
                            }
                            if (!tickDelay()) {
                                animator.setMode(13);
                                this.endingStep = 25;
                            }
                            break;
                        default:
                            break;
                    }
                } else {
                    animator.start(16, 1);
                    startCharacterSelect();
                }
            }
        } else {
            // isDown(8) short-circuits, so holding key 8 skips the wait without consuming
            // delayTicks.
            if (animator.tick() && (inputState.isDown(8) || !tickDelay())) {
                animator.setMode(13);
                this.endingStep = 5;
            }
        }

    }

    final void drawEnding() {

        // Step 70 draws the menu in place of this screen and skips the black clear.
        if (this.endingStep == 70) {
            drawMenu();
            animator.draw();
            return;
        }

        // Clear canvas with black
        canvas.fillRectWithAlpha(0, 0, SpriteRenderer.physicalWidth, SpriteRenderer.physicalHeight, 0);

        int state = this.endingStep;
        if (state >= 20 && state <= 30) {

            this.spriteBank.getClass();
            BitmapImage image = SpriteCache.loadImage(2122);
            if (image != null) {
                canvas.drawImage(image, (this.screenWidth - image.getWidth()) / 2, 240);
            }

            this.spriteBank.getClass();
            image = SpriteCache.loadImage(210);
            if (image != null) {
                canvas.drawImageAt(0.5F, 0.5F, (screenWidth - image.getWidth() / 2) / 2, 40, image);
            }

            actorQueue.interpretAct(this.playerSprite, null);
            drawSprite(this.playerSprite, screenWidth / 2, screenHeight - 40 - 23, 5, GameData.enemyStats[cellPos[0]][13]);

            if (endingStep == 23) {
                // Tile the whole screen with 128 px tiles
                image = SpriteCache.loadImage(roundScores[0] + 2139);
                // Ceiling division makes partial tiles cover the edges: 480 px needs 4 tiles and
                // 320 px needs 3.
                int tilesX = SpriteRenderer.physicalWidth / 128;
                if (SpriteRenderer.physicalWidth % 128 > 0) {
                    tilesX++;
                }
                int tilesY = SpriteRenderer.physicalHeight / 128;
                if (SpriteRenderer.physicalHeight % 128 > 0) {
                    tilesY++;
                }
                for (int y = 0; y < tilesY; y++) {
                    for (int x = 0; x < tilesX; x++) {
                        canvas.drawImage(image, x * 128, y * 128);
                    }
                }
            }
            animator.draw();
            return;
        } else if (state == 0) {
            this.spriteBank.getClass();
            BitmapImage image = SpriteCache.loadImage(2053);
            canvas.drawImage(image, 0, 0);

            this.spriteBank.getClass();
            image = SpriteCache.loadImage(2056);
            canvas.drawScaledImage(0.6F, 0.6F, SpriteRenderer.physicalWidth / 2, SpriteRenderer.physicalHeight / 2, image);
            animator.draw();
            return;

        } else if (state == 4) {
            String label;
            this.languageSetting.getClass();
            if (LanguageSetting.language == 0) {
                label = "New role [KIM]";
            } else {
                label = "\u65b0\u589e\u89d2\u8272[\u91d1\u5584\u4e00]";
            }
            int[] colors = {16435453, 16777215, 9960094, 13553654, 8355711, 8388479};
            int textWidth = canvas.measureText(label);
            // The colour is picked by the two low bits of frameCount, so it changes every frame.
            canvas.drawTextWithShadow(label, (SpriteRenderer.physicalWidth - textWidth) >> 1, (screenHeight - 40) / 2, colors[frameCount & 3], 0);
            this.languageSetting.getClass();
            String subLabel;
            if (LanguageSetting.language == 0) {
                subLabel = "[Lord]";
            } else {
                subLabel = "[\u7f85\u5fb7 \u99ac\u6b47\u723e]";
            }
            textWidth = canvas.measureText(subLabel);
            canvas.drawTextWithShadow(subLabel, (SpriteRenderer.physicalWidth - textWidth) >> 1, (screenHeight - 40) / 2 + 20, colors[frameCount & 3], 0);
        }

        // Step 4 returns here without advancing the animator, since that step waits on delayTicks
        // rather than on the animation.
        if (this.endingStep < 1 || this.endingStep == 4) {
            return;
        }

        animator.draw();
    }
}
