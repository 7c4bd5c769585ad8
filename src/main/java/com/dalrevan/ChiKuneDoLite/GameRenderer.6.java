package com.dalrevan.ChiKuneDoLite;

import android.opengl.GLSurfaceView;
import app.engine.AssetFileStore;
import engine.Display;
import app.engine.FontTextRenderer;
import app.engine.Rect;
import app.engine.SoundManager;
import scene.Layer;
import util.Strings;

import java.io.PrintStream;
import java.util.Random;

public final class GameRenderer implements GLSurfaceView.Renderer {
    public int eventCode;
    androidx.core.content.b_2 bitmapCache = new androidx.core.content.b_2(3);
    SoundManager soundPlayer = new SoundManager();
    AssetFileStore inputState = new AssetFileStore();
    Overlay overlay = new Overlay();
    GameData gameData = new GameData();
    ActionRunner actorQueue = new ActionRunner();
    FontTextRenderer drawer = new FontTextRenderer(display);
    Counter animator = new Counter();
    Random random = new Random();
    Layer camera = new Layer();
    Layer background = new Layer();
    StageState board = new StageState();

    final int[] attackOrder = {8, 2, 4, 6, 1, 5, 7, 3};

    final int[] buttonIds = {7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18};

    byte soundId = 18;

    private GameController engine;

    private int phase = 0;

    public int phase2 = 1;

    int tick = 0;

    int subTick = 0;

    int counter = 1;

    int lives = 3;

    boolean debugOn = false;

    public boolean paused = false;

    public boolean stopped = false;

    public boolean busy = false;

    boolean started = false;

    byte[] clockDigits = {1, 0, 0, 3, 1, 2, 0, 0};

    boolean dirty = false;

    boolean active = false;

    int effectCount = 0;

    int roundCount = 0;

    Effect[] effects = new Effect[64];

    int[] cellPos = new int[2];

    int animStep = 0;

    int animTimer = 0;

    int columnIndex = 0;

    int connectedCount = 0;

    boolean actionDone = false;

    int[] countdown = new int[2];

    int elapsedTicks = 0;

    int bonusTimer = 0;

    int phase3 = 0;

    int flashTimer2 = 0;

    int countdown2 = 0;

    int flashTimer = 0;

    int lastIndex = 0;

    int fadeTimer = 0;

    float scale = 1.0f;

    int menuSelection = 0;

    int selectedIndex = 0;

    int pauseTimer = 0;

    int[] levelByPlayer = {0, 0};

    int[] keyIndex = {0, 0};

    int activePlayer = 0;

    /**
     * These values are indexed by the position of the released button. -1 asks for a random level.
     */
    final int[] buttonLevels = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, -1, 0};

    Sprite cursorA = new Sprite();

    Sprite cursorB = new Sprite();

    int leftDigitX;

    int cursorX;

    int offsetX;

    int hitTimer = 0;

    int baseDelay = 2148;

    int[] stageIds = {100, 101, 102, 103, 104, 105, 106, 107, 108, 109};

    boolean paused2 = false;

    int animState = 0;

    int comboCount = 0;

    int flashCount = 0;

    int finishState = 0;

    ChiKuneDo game;

    // Advances the game by one frame: first the exit dialog, then the state machine of the current phase.
    public final void update() {
        // update does nothing while phase2 is 0 or 3.
        if (phase2 != 0 && phase2 != 3) {
            int processEvent = 0;
            int stepDone = 0;
            // fadeTimer drives the exit dialog. 10 means the dialog is open, 20 restarts and 100
            // quits. Any other value leaves the game running.
            switch (fadeTimer) {
            case 10: {
                // Exit dialog: button 29 restores the saved touch areas, button 30 quits.
                if (inputState.hasReleaseFlag(29)) {
                    soundPlayer.playSound(26);
                    AssetFileStore store = inputState;
                    // Clearing backupValid means the saved touch areas are restored only once per
                    // backup.
                    if (store.backupValid) {
                        store.backupValid = false;
                        store.touchTotal = store.savedTouchTotal;
                        store.selectedRect = store.savedSelectedRect;
                        store.pressedRect = store.savedPressedRect;
                        store.releasedRect = store.savedReleasedRect;
                        // Fresh Rect objects go into the live array, so later edits to the live
                        // areas cannot change the saved ones.
                        for (int index = 0; index < store.savedTouchTotal; index++) {
                            Rect[] rects = store.sprites;
                            rects[index] = null;
                            Rect copy = new Rect();
                            rects[index] = copy;
                            Rect saved = store.savedSprites[index];
                            copy.x = saved.x;
                            copy.y = saved.y;
                            copy.width = saved.width;
                            copy.height = saved.height;
                            copy.flags = saved.flags;
                            copy.id = saved.id;
                            copy.x = saved.x;
                            copy.y = saved.y;
                            copy.width = saved.width;
                            copy.height = saved.height;
                            copy.state = saved.state;
                        }
                    }
                    engine.restoreView();
                    fadeTimer = 0;
                } else if (!inputState.hasReleaseFlag(30)) {
                    // While the dialog is open and neither button was released, the game does not
                    // advance.
                    processEvent = 2;
                } else {
                    soundPlayer.playSound(26);
                    fadeTimer = 100;
                }
                break;
            }

            case 20: {
                processEvent = 1;
                setState(0);
                new RestartThread(this).start();
                fadeTimer = 0;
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
            if (paused2) {
                updateSprites2();
                updateSprites();
            }
            // Each phase keeps its own step counter: flashCount, elapsedTicks, pauseTimer,
            // hitTimer, countdown2 or finishState. Phases without a case do nothing.
            switch (phase) {
            case 0: {
                phase = 5;
                active = true;
                break;
            }

            case 5: {
                switch (flashCount) {
                case 0: {
                    soundId = 15;
                    DeviceInfo.mode = 5;
                    DeviceInfo.index = 0;
                    DeviceInfo.flags = 0;
                    DeviceInfo.alpha = 255;
                    flashCount++;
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
                    flashCount++;
                    return;
                }

                case 2: {
                    // Waits here until bit 0 of DeviceInfo.flags is set.
                    if ((DeviceInfo.flags & 1) != 0) {
                        engine.showInterstitial();
                        flashCount++;
                    }
                    return;
                }

                case 3: {
                    GameController controller = engine;
                    if (controller.initialized && !GameController.resetScheduled) {
                        // The static flag lets the ad loader start only once, even across renderer
                        // instances.
                        GameController.resetScheduled = true;
                        new AdLoaderThread(controller).start();
                    }

                    // Jumping to 40 skips the input-driven steps 10 to 30.
                    flashCount = 40;
                    return;
                }

                case 10: {
                    if (hasInput()) {
                        animator.select(8);
                        flashCount = 20;
                    }
                    return;
                }

                case 20: {
                    if (animator.isComplete()) flashCount = 30;
                    return;
                }

                case 30: {
                    // There is no break, so this falls into step 40 on the same frame.
                    animator.select(7);
                }

                case 40: {
                    if (connectedCount < 2) return;
                    engine.onLoaded();
                    setScene(1, true);
                    phase = 10;
                    break;
                }

                default: return;
                }

                break;
            }

            case 10: {
                if (!dirty) {
                    elapsedTicks = 0;
                    actionDone = false;
                    phase = 18;
                }

                break;
            }

            case 18: {
                if (!dirty) {
                    // Sprites are only updated from step 10 onward.
                    if (elapsedTicks >= 10) {
                        updateSprites2();
                        updateSprites();
                    }

                    switch (elapsedTicks) {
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

                        comboCount = 0;
                        elapsedTicks = 5;
                        break;
                    }

                    case 5: {
                        animator.start(18, 1);
                        elapsedTicks = 6;
                        break;
                    }

                    case 6: {
                        if (animator.isComplete()) {
                            if (game.sfxEnabled) {
                                updateConnection(1);
                            } else {
                                updateConnection(0);
                            }

                            resetFlags();
                            elapsedTicks = 10;
                        }
                        break;
                    }

                    case 10: {
                        if (bonusTimer > 0) {
                            elapsedTicks = 15;
                        } else {
                            StageState board = this.board;
                            Entity headNode = board.headNode;
                            Sprite headSprite = headNode.sprite;
                            // Masking with 0xfe accepts only palette entries 0 and 1 in the low
                            // byte. The round waits until both sprites show one of these before
                            // clearing bit 0x40 on both entities and sprites. A positive
                            // bonusTimer skips this wait.
                            if ((headSprite.paletteIndex & 0xfe) == 0) {
                                Entity tailNode = board.tailNode;
                                Sprite tailSprite = tailNode.sprite;
                                if ((tailSprite.paletteIndex & 0xfe) == 0) {
                                    elapsedTicks = 15;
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
                        if (animator.isComplete()) {
                            soundId = 1;
                            soundPlayer.playMusic(1, true, false);
                            setScale(30);
                            elapsedTicks = 16;
                        }
                        break;
                    }

                    case 16: {
                        // Each setScale call is followed by a tickDelay step, and the step moves
                        // on once tickDelay returns false.
                        if (!tickDelay()) {
                            elapsedTicks = 20;
                        }
                        break;
                    }

                    case 20: {
                        setScale(15);
                        elapsedTicks = 21;
                        soundPlayer.playSound(17);
                        break;
                    }

                    case 21: {
                        if (!tickDelay()) {
                            elapsedTicks = 80;
                        }
                        break;
                    }

                    // This switch only reaches 80. Step 100 shares the same ending.
                    case 80:
                    case 100: {
                        initHud();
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
                updateSprites2();
                updateSprites();
                // When animTimer is 2 this block skips both the health check and the clock, so
                // animStep has to be set some other way.
                if (animTimer != 2) {
                    StageState board = this.board;
                    Entity headNode = board.headNode;
                    short headHealth = headNode.health;
                    if (headHealth > 0) {
                        Entity tailNode = board.tailNode;
                        short tailHealth = tailNode.health;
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
                // and 4 set phase3 to 6. The time-out results 8 to 12 fall to the default.
                if (animStep <= 0) return;
                GameController controller = engine;
                if (!controller.initialized) {
                    new AdSetupThread(controller).start();
                }

                actionDone = false;
                phase = 200;
                soundId = 7;
                soundPlayer.playMusic(7, false, false);
                switch (animStep) {
                case 1:
                case 2: {
                    phase3 = 6;
                    setScale(5);
                    break;
                }

                case 4: {
                    phase3 = 6;
                    setScale(5);
                    break;
                }

                default: {
                    phase3 = 0;
                    flashTimer2 = 0;
                }}
                return;
            }

            case 30: {
                switch (pauseTimer) {
                case 0: {
                    if (connectedCount < 2) return;
                    pauseTimer = 5;
                    animator.start(16, 1);
                    Sprite cursor = cursorA;
                    cursorB.index = 13;
                    cursor.index = 13;
                    // The cursor colour pairs come in steps of two. For example, level 3 gives
                    // paletteIndex 4.
                    cursor.paletteIndex = (levelByPlayer[activePlayer] - 1) % 11 * 2;
                    actorQueue.interpretAct(cursor, null);
                    break;
                }

                case 5: {
                    if (animator.isComplete()) {
                        pauseTimer = 10;
                    }
                    break;
                }

                case 6: {
                    if (animator.isComplete()) pauseTimer++;
                    break;
                }

                case 7: {
                    if (animator.isComplete()) {
                        pauseTimer = 10;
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
                        // This cycles counter through 0 to lives-1. With lives 3 the sequence is
                        // 1, 2, 0, 1.
                        counter = ++counter % lives;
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
                    int choice = buttonLevels[keyIndex[activePlayer]];
                    int rand;
                    if (choice > 0) {
                        levelByPlayer[activePlayer] = choice;
                        cursorA.paletteIndex = (choice - 1) % 11 * 2;
                    }

                    if (choice == 0) {
                        levelByPlayer[activePlayer] = 0;
                    }

                    // A negative choice picks a random level that differs from the current one.
                    if (choice < 0) {
                        if ((clockDigits[1] & 0x8) != 0) {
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

                        cursorA.paletteIndex = (levelByPlayer[activePlayer] - 1) % 11 * 2;
                    }

                    if (confirmed && levelByPlayer[activePlayer] > 0) {
                        // With animTimer 2, confirming as the first player hands the choice to the
                        // second player. The break keeps pauseTimer at 10 so the same menu runs
                        // again for that player.
                        if (animTimer == 2 && activePlayer == 0) {
                            elapsedTicks = 10;
                            activePlayer++;
                            break;
                        }
                        cellPos[0] = levelByPlayer[0];
                        cellPos[1] = levelByPlayer[1];
                        soundId = 6;
                        soundPlayer.playMusic(6, false, false);
                        setScale(5);
                        pauseTimer = 20;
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
                        inputState.clearTouches();
                        int rectX = 10;
                        int rectY = Display.physicalHeight - 80;
                        int rectWidth = 115;
                        int rectHeight = 80;
                        AssetFileStore touches = inputState;
                        int slot = touches.touchTotal;
                        if (slot < 128) {
                            Rect[] rects = touches.sprites;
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
                            rect.id = 47;
                            rect.x = rectX;
                            rect.y = rectY;
                            rect.width = rectWidth;
                            rect.height = rectHeight;
                            rect.state = 0;
                            touches.touchTotal = slot + 1;
                        }

                        if (game.designWidth > 800) {
                            engine.showLargeBanner();
                        }

                        menuSelection = 0;
                        pauseTimer = 50;
                    }
                    break;
                }

                case 20: {
                    if (!tickDelay()) {
                        updateConnection(0);
                        if (game.fullscreenEnabled) {
                            engine.showBanner();
                        }

                        animator.start(17, 1);
                        pauseTimer = 21;
                    }
                    break;
                }

                case 21: {
                    if (animator.isComplete()) pauseTimer++;
                    break;
                }

                case 22: {
                    if (animator.isComplete()) {
                        pauseTimer = 30;
                    }
                    break;
                }

                case 30: {
                    if (animator.isComplete()) {
                        pauseTimer = 100;
                    }
                    break;
                }

                default: {
                    break;
                }

                case 40: {
                    if (inputState.hasReleaseFlag(29)) {
                        setScale(15);
                        pauseTimer = 41;
                    }

                    if (inputState.hasReleaseFlag(30)) {
                        buildButtons();
                        pauseTimer = 10;
                    }

                    break;
                }

                case 41: {
                    if (!tickDelay()) {
                        setScale(20);
                        pauseTimer = 45;
                    }
                    break;
                }

                case 45: {
                    if (!tickDelay()) {
                        buildButtons();
                        pauseTimer = 10;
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
                        engine.confirmAction();
                        stepDone = 1;
                        break;
                    }}

                    if (stepDone != 0) {
                        buildButtons();
                        pauseTimer = 10;
                    }
                    break;
                }

                case 80: {
                    animator.start(17, 1);
                    pauseTimer = 81;
                    break;
                }

                case 81: {
                    if (animator.isComplete()) {
                        active = false;
                        setScene(1, true);
                        phase = 10;
                    }
                    break;
                }

                case 100: {
                    cellPos[1] = 10;
                    if (animTimer == 2) {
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

                    if (animTimer == 0) {
                        // keyTable and script are indexed by value minus one. That means
                        // cellPos[0] and columnIndex must both be at least 1 here.
                        cellPos[1] = GameData.keyTable[cellPos[0] - 1][columnIndex - 1];
                    } else if (animTimer == 1) {
                        cellPos[1] = GameData.script[columnIndex - 1];
                    }

                    releaseTextures();
                    bonusTimer = 0;
                    releaseTextures();
                    // The board is rebuilt only when active is false, which step 81 sets before
                    // going back to the title.
                    if (!active) {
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
                        out.println(Strings.builder("gData.Debug[24]:").append(GameData.unlocks[24]).toString());
                        // Debug drawing turns on through unlocks[24] or through bit 1 of
                        // DeviceInfo.flags.
                        if (GameData.unlocks[24] != 0 || (DeviceInfo.flags & 2) != 0) {
                            debugOn = true;
                        }

                        clearActors();
                        clearSprites();
                        active = true;
                    }

                    loadLevel(0);
                    phase = 40;
                    soundId = 5;
                    hitTimer = 0;
                    break;
                }
                }

                return;
            }

            case 40: {
                if (dirty) {
                    return;
                }

                switch (hitTimer) {
                case 0: {
                    hitTimer = 5;
                    break;
                }

                case 5: {
                    hitTimer = 6;
                    break;
                }

                case 6: {
                    soundPlayer.playMusic(soundId, false, false);
                    animator.start(16, 1);
                    hitTimer = 10;
                    leftDigitX = -60;
                    cursorX = Display.physicalWidth + 60;
                    break;
                }

                case 10: {
                    if (animator.isComplete()) {
                        if (game.musicEnabled) {
                            updateConnection(1);
                        } else {
                            updateConnection(0);
                        }

                        hitTimer = 20;
                        Sprite s = cursorA;
                        cursorB.index = 13;
                        s.index = 13;
                        // The left digit uses odd palette entries and the right digit uses even
                        // ones, both wrapping every 10 levels.
                        s.paletteIndex = (cellPos[0] - 1) % 10 * 2 + 1;
                        cursorB.paletteIndex = (cellPos[1] - 1) % 10 * 2;
                    }
                    break;
                }

                case 20: {
                    // Slide both digits in from the screen edges.
                    leftDigitX += 20;
                    cursorX -= 20;
                    if (leftDigitX >= 72) {
                        leftDigitX = 72;
                    }

                    int rightEdge = Display.physicalWidth - 72;
                    if (cursorX <= rightEdge) {
                        cursorX = rightEdge;
                    }

                    if (leftDigitX == 72 && cursorX == rightEdge) {
                        hitTimer = 25;
                    }
                    break;
                }

                case 25: {
                    hitTimer = 26;
                    break;
                }

                case 26: {
                    hitTimer = 27;
                    break;
                }

                case 27: {
                    setScale(40);
                    hitTimer = 30;
                    break;
                }

                case 30: {
                    if (!tickDelay()) {
                        animator.start(19, 1);
                        hitTimer = 40;
                    }
                    break;
                }

                case 40: {
                    if (animator.isComplete()) {
                        hitTimer = 100;
                    }
                    break;
                }

                case 100: {
                    elapsedTicks = 0;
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
                if (!updateState()) {
                    return;
                }

                if (animTimer == 0) {
                    // In mode 0 the tail needs two wins to send play to phase 2000. In every other
                    // mode a single tail win ends the run in phase 1000.
                    if (board.tailNode.wins >= 2) {
                        lastIndex = 0;
                        flashTimer = 0;
                        phase = 2000;
                        resetScene();
                        return;
                    }
                } else if (board.tailNode.wins >= 1) {
                    GameController controller = engine;
                    if (!controller.initialized) {
                        new AdSetupThread(controller).start();
                    }

                    countdown2 = 0;
                    phase = 1000;
                    return;
                }

                // The head and tail stats are copied into the board before the next stage or round
                // is loaded.
                StageState gd = board;
                Entity head = gd.headNode;
                gd.stageIndex = head.health;
                gd.tileOffsets[0] = head.score;
                Entity tail = gd.tailNode;
                gd.tileOffsets[1] = tail.score;
                byte headWins = gd.animFrames[0] = head.wins;
                gd.animFrames[1] = tail.wins;
                gd.animPositions[0] = head.hitCount;
                gd.animPositions[1] = tail.hitCount;

                // The head needs two wins in mode 0 but only one in the other modes before play
                // moves on to the next column.
                if (headWins >= (animTimer == 1 ? 1 : 2)) {
                    if (animTimer == 0) {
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
                    // frameSkip must be nonzero for this modulo. With frameSkip 3, the
                    // interstitial shows after columns 3, 6, 9 and so on, and only when sfxEnabled
                    // is set.
                    if (nextColumn % game.frameSkip == 0L && game.sfxEnabled) {
                        engine.showInterstitial();
                    }

                    if (animTimer == 0) {
                        cellPos[1] = GameData.keyTable[cellPos[0] - 1][columnIndex - 1];
                    } else {
                        cellPos[1] = GameData.script[columnIndex - 1];
                    }

                    if (animTimer == 0) {
                        bonusTimer = 0;
                    } else {
                        bonusTimer++;
                    }

                    loadLevel(0);
                    phase = 40;
                    soundId = 5;
                    hitTimer = 0;
                    actionDone = false;
                    clearSprites2();
                    return;
                }

                // Neither side has reached the win target yet, so the next round loads with
                // loadLevel(1) in the same stage and returns to the round intro in phase 18.
                bonusTimer++;
                loadLevel(1);
                elapsedTicks = 0;
                actionDone = false;
                phase = 18;
                return;
            }

            case 1000: {
                switch (countdown2) {
                case 0: {
                    countdown2 = 20;
                    animator.select(12);
                    break;
                }

                case 20: {
                    if (animator.isComplete()) {
                        StageState gd = board;
                        int finalScore = gd.headNode.score;
                        // scrollY keeps the final score for step 100. A score of zero or less
                        // returns straight to the title without the menu.
                        gd.scrollY = finalScore;
                        // Mode 0 reports a tournament score and every other mode reports a
                        // survival score.
                        if (animTimer == 0) {
                            reportTournamentScore(finalScore);
                        } else {
                            reportSurvivalScore(finalScore);
                        }

                        soundId = 9;
                        soundPlayer.playMusic(9, false, false);
                        setScale(40);
                        countdown2 = 80;
                    }
                    break;
                }

                case 80: {
                    if (!tickDelay()) {
                        countdown2 = 81;
                        animator.start(17, 1);
                    }
                    break;
                }

                case 81: {
                    if (animator.isComplete()) {
                        countdown2 = 100;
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
                        countdown2 = 200;
                    }
                    break;
                }

                case 200: {
                    if (animator.isComplete()) {
                        if (updateMenu()) {
                            engine.showBanner();
                            animator.start(17, 1);
                            countdown2 = 1000;
                        }
                    }
                    break;
                }

                case 1000: {
                    if (animator.isComplete()) {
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
                    setScale(15);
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
                updateMenu2();
                break;
            }
            }

            return;
        }
    }
}
