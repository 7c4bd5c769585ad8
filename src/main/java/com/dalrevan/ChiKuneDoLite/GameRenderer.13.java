package com.dalrevan.ChiKuneDoLite;

import android.opengl.GLSurfaceView;
import androidx.core.content.b_2;
import assets.Assets;
import app.engine.AssetFileStore;
import app.engine.FontTextRenderer;
import app.engine.FpsCounter;
import engine.GameImage;
import app.engine.Rect;
import app.engine.SoundManager;
import engine.Viewport;
import app.texture.GlTexture;

public final class GameRenderer implements GLSurfaceView.Renderer {

    public int frameCount;

    public int screenWidth, screenHeight;

    private GameController controller;

    int cursorX;

    int frameCounter;

    /**
     * Countdown consumed by {@link #tickDelay()}
     */
    int cursorY;

    b_2 bitmapCache = new b_2(3);

    public int phase2 = 1;

    int historyCount = 0;

    int bonus = 0;

    int difficulty = 1;

    int lives = 3;

    public boolean paused2 = false;

    public boolean gameOver = false;

    public boolean busy = false;

    SoundManager soundPlayer = new SoundManager();
    AssetFileStore inputState = new AssetFileStore();
    Viewport canvas = new Viewport();
    FpsCounter clock = new FpsCounter();
    SpriteCache spriteBank = new SpriteCache();
    GameData gameData = new GameData();
    ActionRunner actorQueue = new ActionRunner();
    FontTextRenderer drawer = new FontTextRenderer(canvas);
    Fader fader = new Fader();
    Counter animator = new Counter();

    /**
     * Id of the music track that is currently selected
     */
    byte soundId = 18;

    private int counter = 0;

    byte[] clockDigits = {1, 0, 0, 3, 1, 2, 0, 0};

    /**
     * Per-character counters, capped at 99
     */
    byte[] buffer = new byte[16];

    int comboCount = 0;

    boolean recording = false;

    boolean enabled = true;

    GameState board = new GameState();

    int effectCount = 0;

    Block[] effects = new Block[64];

    int[] keyIndex = new int[2];

    int animStep = 0;

    int gameMode = 0;

    int columnIndex = 0;

    final int[] attackOrder = {8, 2, 4, 6, 1, 5, 7, 3};
    final int[] bitMasks = {0, 2097152, 4194304, 8388608, 0, 4194304, 8388608, 2097152};

    boolean actionDone = false;

    int[] countdown = new int[2];

    int bonusTimer = 0;

    int phase3 = 0;

    /**
     * Total of the result screen
     */
    int countdown4 = 0;

    int resumeIndex = 0;

    int pauseTimer = 0;

    /**
     * Step of the menu state machine
     */
    int countdown3 = 0;

    int pendingCount = 0;

    int[] roundScores = new int[3];

    /**
     * Step of the intro state machine
     */
    int flashTimer2 = 0;

    int introChoice = 0;

    int introCountdown = 0;

    int phaseTicks = 0;

    float scale = 1.0F;

    int nextPhase = 0;

    int elapsedTicks = 0;

    int[] fighterHealth = {0, 0};

    int[] fighterPoints = {0, 0};

    int comboPeak = 0;

    Position cursorA = new Position(), cursorB = new Position();

    int hitTimer = 0;

    int maxLevel = 9;

    int baseDelay = 2123 + 25;

    int cursor2 = 0;

    int[] digitSpriteIds = {100, 101, 102, 103, 104, 105, 106, 107, 108, 109};

    final int[] hitSounds = {24, 23, 24, 24, 23, 24, 23, 24};

    final int[] blockSounds = {24, 23, 24, 24, 23, 24, 24, 24};

    int inputMode = 0;

    int textLen = 0;

    int cursorIndex = 0;

    ChiKuneDo game;

    /**
     * Draws the overlays and the result screen
     */
    final void drawOverlay() {
        GameImage ic;
        // The first overlay blinks with bit 3 of animStep and is drawn at half scale. x = (W -
        // w/2) / 2 centres the halved width: W 480 and w 200 give 190, leaving 190 px on each side
        // of the 100 px image.
        if (phase3 <= 5 && (animStep & 8) != 0) {
            spriteBank.getClass();
            ic = SpriteCache.loadImage(22);
            if (ic != null) {
                canvas.drawImageAt(0.5F, 0.5F, (Viewport.physicalWidth - ic.getWidth() / 2) / 2, (Viewport.physicalHeight - ic.getHeight() / 2) / 2, ic);
            }
        } else {
            // ic is cleared here so that the phase 10 branch draws nothing on frames where neither
            // bit 0 nor bit 1 of animStep is set.
            ic = null;
        }
        if (phase3 == 6) {
            spriteBank.getClass();
            ic = SpriteCache.loadImage(12);
            if (ic != null) {
                canvas.drawImageAt(0.5F, 0.5F, (Viewport.physicalWidth - ic.getWidth() / 2) / 2, (Viewport.physicalHeight - ic.getHeight() / 2) / 2, ic);
            }
        }
        if (phase3 == 10) {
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
        if (phase3 == 11 && (animStep & 0x10) != 0) {
            spriteBank.getClass();
            GameImage icon = SpriteCache.loadImage(21);
            canvas.drawImageAt(0.5F, 0.5F, (Viewport.physicalWidth - icon.getWidth() / 2) / 2, (Viewport.physicalHeight - icon.getHeight() / 2) / 2, icon);
        }
        if (phase3 == 15) {
            spriteBank.getClass();
            GameImage icon = SpriteCache.loadImage(20);
            canvas.drawImageAt(0.5F, 0.5F, (Viewport.physicalWidth - icon.getWidth() / 2) / 2, (Viewport.physicalHeight - icon.getHeight() / 2) / 2, icon);
        }

        // countdown4 is rebuilt from roundScores[2] on every call, so nothing carries over between
        // frames. Each row's value is added whether or not roundScores[1] has revealed that row
        // yet.
        if (phase3 >= 20 && phase3 < 30) {
            canvas.setAlpha(200);
            canvas.fillRectWithAlpha(0, 20, screenWidth, screenHeight - 20, 0);
            // Restore full alpha
            canvas.setAlpha(255);

            // The first row is worth 100 points per unit of countdown[1], so 35 gives 3500.
            int score1Start = 100 * countdown[1];
            spriteBank.getClass();
            GameImage bars = SpriteCache.loadImage(25);
            int score5000 = 0;
            for (int barIndex = 0; barIndex < 6; barIndex++) {
                canvas.drawRegionAt(bars, 0, 0, 220, 28, 17, barIndex * 28 + 70 - 2);
            }

            countdown4 = roundScores[2] + score1Start;
            spriteBank.getClass();
            GameImage countdownBg = SpriteCache.loadImage(26);
            canvas.drawImage(countdownBg, 20, 70);
            if (roundScores[1] >= 0) {
                drawScaledNumber(72, score1Start);
            }

            int score2Start = 100 * board.stageIndex;
            countdown4 += score2Start;
            spriteBank.getClass();
            GameImage countdownBg2 = SpriteCache.loadImage(28);
            canvas.drawImage(countdownBg2, 20, 98);
            if (roundScores[1] >= 1) {
                drawScaledNumber(100, score2Start);
            }

            spriteBank.getClass();
            GameImage countdownBg3 = SpriteCache.loadImage(29);
            canvas.drawImage(countdownBg3, 20, 126);
            // The 5000 row is counted only on frames where bit 4 of animStep is set, so the total
            // alternates with that bit.
            if ((animStep & 0x10) != 0) {
                score5000 = 5000;
            }
            if (roundScores[1] >= 2) {
                drawScaledNumber(128, score5000);
            }
            countdown4 += score5000;

            byte bonusItems = board.headNode.bonusCount;
            spriteBank.getClass();
            GameImage bonusLabel = SpriteCache.loadImage(23);
            canvas.drawImage(bonusLabel, 20, 154);
            if (roundScores[1] >= 3) {
                drawScaledNumber(156, bonusItems);
            }
            // Each bonus item is worth 100 points, so 7 items add 700.
            countdown4 = bonusItems * 100 + countdown4;

            // The rank block runs before the total is drawn, so its 3000 or 5000 bonus is part of
            // the shown total. The total appears at step 4 and grows by that bonus once step 5
            // reveals the rank.
            spriteBank.getClass();
            GameImage rankLabel = SpriteCache.loadImage(24);
            canvas.drawImage(rankLabel, 20, 212);
            if (roundScores[1] >= 5) {
                spriteBank.getClass();
                GameImage rankIcon = SpriteCache.loadImage(27);
                GameState state = board;
                short stageIndex = state.stageIndex;
                // Rank frame 0 (best) to 3, judged from stage value, remaining count and grade points
                if ((stageIndex < 100 || countdown[1] < 40) && (stageIndex < 100 || state.headNode.gradePoints < 5)) {
                    byte grade = state.headNode.gradePoints;
                    if (grade < 5 || countdown[1] < 40) {
                        if (stageIndex >= 80 && countdown[1] >= 30 || stageIndex >= 80 && grade >= 4 || grade >= 4 && countdown[1] >= 30) {
                            canvas.drawFrameAt(rankIcon, 1, 14, 18, 155, 212);
                            countdown4 += 3000;
                            // resumeIndex shrinks with the rank: a baseHitY of 120 gives 120, 60,
                            // 40 or 30 for frames 0 to 3.
                            resumeIndex = board.headNode.baseHitY / 2;
                        } else if (stageIndex >= 80 && countdown[1] >= 20 || stageIndex >= 80 && grade >= 4 || grade >= 4 && countdown[1] >= 20) {
                            canvas.drawFrameAt(rankIcon, 2, 14, 18, 155, 212);
                            resumeIndex = board.headNode.baseHitY / 3;
                        } else {
                            canvas.drawFrameAt(rankIcon, 3, 14, 18, 155, 212);
                            resumeIndex = board.headNode.baseHitY / 4;
                        }
                    } else {
                        canvas.drawFrameAt(rankIcon, 0, 14, 18, 155, 212);
                        countdown4 += 5000;
                        resumeIndex = board.headNode.baseHitY;
                    }
                } else {
                    canvas.drawFrameAt(rankIcon, 0, 14, 18, 155, 212);
                    countdown4 += 5000;
                    resumeIndex = board.headNode.baseHitY;
                }
            }

            spriteBank.getClass();
            GameImage totalLabel = SpriteCache.loadImage(30);
            canvas.drawImage(totalLabel, 20, 182);
            if (roundScores[1] >= 4) {
                drawScaledNumber(184, countdown4);
            }
        }

        animator.advance();
    }

    final void resetGame() {

        this.setScale(0);

        this.actionDone = false;
        Rect rect = new Rect();

        // Clear all touch input
        this.inputState.reset();
        AssetFileStore input = this.inputState;
        input.touchCount = 0;
        input.clearAll();

        // One Rect is cleared once and refilled for each of the four touch regions. Flags, id,
        // position and size are all rewritten before each addSprite, so no field carries over from
        // the previous region.
        rect.clear();
        rect.flags = 0x80100000;
        rect.id = 7;
        // This region is anchored to the bottom-right corner. A 480x320 viewport puts it at x
        // 395..440 and y 285..330.
        rect.x = Viewport.physicalWidth - 85;
        rect.y = Viewport.physicalHeight - 35;
        rect.width = 45;
        rect.height = 45;
        this.inputState.addSprite(rect);
        rect.flags = 0x80100000;
        rect.id = 16;
        rect.x = 420;
        rect.y = 36;
        rect.width = 33;
        rect.height = 19;
        this.inputState.addSprite(rect);
        rect.flags = 0x80100000;
        rect.id = 8;
        rect.x = 120;
        rect.y = 125;
        rect.width = 91;
        rect.height = 31;
        this.inputState.addSprite(rect);
        rect.flags = 0x80100000;
        rect.id = 9;
        rect.x = 120;
        rect.y = 215;
        rect.width = 91;
        rect.height = 31;
        this.inputState.addSprite(rect);

        soundId = 0;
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
        if (cursorY > 0) {
            cursorY--;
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
        if (state == 20) {
            // State 20 is refused while hitWidth is below hitHeight. In game modes 0 and 1
            // hitWidth is zeroed here, so a second state 20 is refused unless hitHeight is 0 or
            // less.
            if (entity.hitWidth < entity.hitHeight) {
                return;
            }
            if (gameMode < 2) {
                entity.hitWidth = 0;
            }

            soundPlayer.playSound(21);
        }
        entity.frameIndex |= 65536;
        entity.animTick = state;

        ActionRunner runner = actorQueue;
        Position target = this.board.cursorSprite;
        runner.getClass();

        ActionRunner.resetAct(target);

        if (state == 10) {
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
            if (state == 15) {
                // Look for an effect on the opposing side
                boolean hasDanger = false;
                // Bit 0 of frameIndex picks the side. With it set, only effects lacking flag 512
                // count; with it clear, only effects carrying 512 count. The scan runs from the
                // last slot down and stops at the first match.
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
            } else if (state == 20) {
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
        // Otherwise they get it only when some effect with lifetime > 0 lacks flag 0x200.
        if ((flags & 1) != 0) {
            if (this.inputMode == 2) {
                if ((this.board.tailNode.frameIndex & 65536) == 0) {
                    int danger = 0;
                    for (int i = 0; i < this.effectCount; i++) {
                        Block effect = this.effects[i];
                        if ((effect.flags & 0x200) == 0 && effect.lifetime > 0) {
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
     * Starts a new round
     */
    final void startRound() {

        setScale(1);
        this.elapsedTicks = 0;
        this.counter = 30;
        this.soundId = 3;
        soundPlayer.playMusic(3, true, false);
        comboPeak = 0;
        int playerIndex = 0;
        while (playerIndex < 2) {
            fighterHealth[playerIndex] = 1;
            fighterPoints[playerIndex] = 0;
            playerIndex++;
        }
        // Setting bit 8 marks the stage 4 text screen as seen, so updateMenu2 does not route to it
        // again.
        clockDigits[1] = 0x08;
        initRound();
        this.scale = 0x01;
        // The event checks run in this order and the first active one wins. Only when none is
        // active is the stage picked by nextRandom with maxLevel.
        if (clock.isFirstEventActive()) {
            loadStage(9);
        } else {
            if (clock.isSecondEventActive()) {
                loadStage(9);
            } else {
                if (clock.isThirdEventActive()) {
                    loadStage(9);
                } else {
                    if (clock.isFourthEventActive()) {
                        loadStage(4);
                    } else {
                        loadStage(nextRandom(this.maxLevel));
                    }
                }
            }
        }

    }

    /**
     * 回收精灵
     */
    final void clearSprites2() {
        // cursor2 is advanced and wrapped by maxLevel: with maxLevel 9, 8 becomes 0. The loop then
        // frees slots digitSpriteIds[i] + 2048 for the first maxLevel ids, which is 2148 to 2156
        // here.
        loadStage(cursor2 = ++cursor2 % maxLevel);
        for (int index = 0; index < maxLevel; index++) {
            int slot = this.digitSpriteIds[index] + 2048;
            this.spriteBank.getClass();
            if (slot >= 0) {
                try {
                    GameImage[] images = SpriteCache.images;
                    // Slots outside 0..4095 are skipped.
                    if (slot < 4096) {
                        GameImage image = images[slot];
                        if (image != null) {
                            // Each texture is released before its reference is cleared.
                            GlTexture glTexture = image.texture;
                            if (glTexture != null) {
                                glTexture.release();
                            }
                            image.texture = null;
                        }
                        images[slot] = null;
                        if (SpriteCache.imageSets[slot] != null) {
                            int frame = 0;
                            while (true) {
                                ImageSet[] sets = SpriteCache.imageSets;
                                ImageSet set = sets[slot];
                                // The loop stops at whichever ends first: the set's count or the
                                // length of its frames array.
                                if (frame >= set.count) {
                                    break;
                                }
                                GameImage[] frames = set.frames;
                                if (frame >= frames.length) {
                                    break;
                                }
                                GameImage frameImage = frames[frame];
                                if (frameImage != null) {
                                    GlTexture glTexture = frameImage.texture;
                                    if (glTexture != null) {
                                        glTexture.release();
                                    }
                                    frameImage.texture = null;
                                }
                                sets[slot].frames[frame] = null;
                                frame++;
                            }
                        }
                        SpriteCache.imageSets[slot] = null;
                    }
                } catch (Exception e) {
                    // On any failure the slot's entries are cleared anyway, so a half-freed entry
                    // does not stay in the cache.
                    if (slot < 4096) {
                        SpriteCache.images[slot] = null;
                        SpriteCache.imageSets[slot] = null;
                    }
                }
            }
        }
    }

    /**
     * 游戏入场动画
     */
    final void updateIntro() {
        int stage = flashTimer2;
        // Stage 0 runs once and moves straight to 10.
        if (stage == 0) {
            introCountdown = 10;
            phaseTicks = 30;
            flashTimer2 = 10;
            animator.start(18, 0);
            Position target = cursorA;
            target.index = GameData.enemyStats[keyIndex[0]][11];
            target.value = 29;
            actorQueue.interpretAct(target, null);
        } else if (stage == 10) {
            if (animator.isFinished()) {
                controller.clearActors();
                flashTimer2 = 20;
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
                    flashTimer2 = 26;
                    cursorA.value = 37;
                }
            }
            if (inputState.anyJustPressed()) {
                controller.clearSprites();
                introChoice = 0;
            }
            // This check comes after anyJustPressed, so key 8 sets choice 1 even when both tests
            // hold.
            if (inputState.isJustPressed(8)) {
                controller.clearSprites();
                introChoice = 1;
            }
            if (inputState.isJustPressed(7) || inputState.isJustPressed(8)) {
                // Key 8 always forces choice 1 first, so only key 7 with choice 0 reaches the else
                // branch.
                if (introChoice != 0) {
                    flashTimer2 = 26;
                    cursorA.value = 37;
                } else {
                    soundPlayer.playMusic(13, false, false);
                    // Head health is copied into scrollY and stored before both are zeroed.
                    // Reversing the order would store 0.
                    this.board.scrollY = this.board.headNode.health;
                    if (gameMode == 0) {
                        storeResult(this.board.scrollY);
                    }
                    flashTimer2 = 24;
                    cursorA.value = 23;

                    this.board.tileOffsets[0] = 0;
                    this.board.scrollY = 0;

                    this.board.headNode.health = 0;
                }
                setState(15);
            }
        } else if (stage == 80) {
            if (animator.isFinished()) {
                controller.restart();
                GameController gameController = controller;
                if (!gameController.init) {
                    new AdSetupThread(gameController).start();
                }

                pauseTimer = 0;
                counter = 1000;
            }
        } else if (stage == 100) {
            return;
        } else if (stage == 29) {
            if (animator.isFinished()) {
                controller.beginRound();
                flashTimer2 = 30;
            }
        } else if (stage == 30) {
            soundPlayer.stopPlayerAsync();
            resetView(0);
            GameState state = board;
            Entity head = state.headNode;
            head.hitY = head.baseHitY;
            Entity tail = state.tailNode;
            tail.hitY = tail.baseHitY;
            if (gameMode == 0) {
                this.bonusTimer = 0;
            }
            this.counter = 40;
            soundId = 5;
            hitTimer = 0;
        } else if (stage == 24) {
            // Stage 24 waits exactly one call before stage 25.
            this.flashTimer2++;
        } else if (stage == 25) {
            actorQueue.interpretAct(cursorA, null);
            // Stages 25 and 26 run cursorA's action on every call until the cursorY countdown is
            // used up.
            if (!tickDelay()) {
                animator.start(17, 1);
                flashTimer2 = 29;
            }
        } else if (stage == 26) {
            actorQueue.interpretAct(cursorA, null);
            if (!tickDelay()) {
                flashTimer2 = 80;
                animator.play(13);
            }
        }
    }

    /**
     * Resets the counter, switches the mode, saves the settings and stops the music
     */
    public final void startGame() {
        counter = 0;
        setMode(3);
        gameOver = true;
        new ConfigSaveThread(this).start();
        soundPlayer.stopPlayerAsync();
        paused2 = false;
        busy = false;
    }

    final void updateMenu2() {
        int stage = this.countdown3;

        if (stage == 0) {
            // Step 0 waits for both the animation and the cursorY countdown.
            if (animator.isFinished() && !tickDelay()) {
                if (gameMode == 0) {
                    // The per-character counter is raised only at difficulty 4 with 5 lives, and
                    // keyIndex[0] - 1 must fall in 0..14.
                    if (this.difficulty == 4 && lives == 5) {
                        int unlockIndex = keyIndex[0] - 1;
                        if (unlockIndex >= 0 && unlockIndex < 15) {
                            byte[] bs = buffer;
                            // The counter is clamped at 99, well before a byte could pass 127.
                            if (++bs[unlockIndex] >= 99) {
                                bs[unlockIndex] = 99;
                            }
                            new GameSaveThread(this).start();
                        }
                    }
                    // Difficulty climbs one step per pass up to 4 and then stays there. Moving to
                    // 3 raises lives to at least 4, and moving to 4 raises them to at least 5.
                    int k = this.difficulty;
                    if (k == 2) {
                        if (lives <= 3) {
                            lives = 4;
                        }
                        this.difficulty = 3;
                    } else if (k == 3) {
                        if (lives <= 4) {
                            lives = 5;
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
                    byte[] b4 = clockDigits;
                    // Bit 8 of clockDigits[1] records that stage 4 has been shown. While the bit
                    // is clear, this step goes to stage 4 once and returns before reaching step 1.
                    if ((b4[1] & 8) == 0) {
                        b4[1] = 8;
                        this.countdown3 = 4;
                        return;
                    }
                }
                this.countdown3 = 1;
            }
        } else if (stage != 1) {
            if (stage == 4) {
                if (!tickDelay()) {
                    this.countdown3 = 1;
                    setState(20);
                    animator.start(12, 1);
                    // Bit 0x10 of clockDigits[1] is cleared when stage 4 ends.
                    clockDigits[1] &= ~0x10;
                }
            } else if (stage == 5) {
                if (animator.isFinished()) {
                    animator.start(16, 1);
                    resetGame();
                    this.countdown3 = 70;
                }
            } else if (stage == 25) {
                if (animator.isFinished()) {
                    setState(30);
                    animator.duration = 10;
                    this.countdown3 = 0;
                }
            } else if (stage == 70) {
                if (animator.isFinished()) {
                    if (updateMenu()) {
                        animator.start(17, 1);
                        this.countdown3 = 80;
                    }
                }
            } else if (stage == 80) {
                if (animator.isFinished()) {
                    this.countdown3 = 100;
                }
            } else {
                if (stage != 100) {
                    switch (stage) {
                        case 20:
                            animator.start(18, 1);
                            this.countdown3 = 21;
                            Position target = cursorA;
                            target.index = GameData.enemyStats[keyIndex[0]][11];
                            target.value = 1;
                            actorQueue.interpretAct(target, null);
                            break;
                        case 21:
                            if (animator.isFinished()) {
                                this.countdown3 = 22;
                                cursorA.value = 23;
                                actorQueue.interpretAct(cursorA, null);
                                this.roundScores[0] = 0;
                                soundId = 4;
                                soundPlayer.playMusic(4, false, false);
                            }
                            break;
                        case 22:
                            if (!tickDelay()) {
                                this.countdown3 = 23;
                                pendingCount = 0;
                                setState(150);
                            }
                            break;
                        case 23:
                            // Step the tile frame every 8 counted ticks
                            if ((frameCount & 1) == 0 && ++pendingCount % 8 == 0) {
                                // pendingCount grows only on even frames, so the tile frame
                                // changes every 16 frames and cycles 0..3.
                                pendingCount = 0;
                                int[] scores = roundScores;
                                scores[0] = ++scores[0] % 4;
                            }
                            if (!tickDelay()) {
                                animator.play(13);
                                this.countdown3 = 25;
                            }
                            break;
                        default:
                            break;
                    }
                } else {
                    animator.start(16, 1);
                    startRound();
                }
            }
        } else {
            // isPressed(8) short-circuits, so holding key 8 skips the wait without consuming
            // cursorY.
            if (animator.isFinished() && (inputState.isPressed(8) || !tickDelay())) {
                animator.play(13);
                this.countdown3 = 5;
            }
        }

    }

    final void drawScreen() {

        // Step 70 draws the menu in place of this screen and skips the black clear.
        if (this.countdown3 == 70) {
            drawMenu();
            animator.advance();
            return;
        }

        // Clear canvas with black
        canvas.fillRectWithAlpha(0, 0, Viewport.physicalWidth, Viewport.physicalHeight, 0);

        int state = this.countdown3;
        if (state >= 20 && state <= 30) {

            this.spriteBank.getClass();
            GameImage image = SpriteCache.loadImage(2122);
            if (image != null) {
                canvas.drawImage(image, (this.screenWidth - image.getWidth()) / 2, 240);
            }

            this.spriteBank.getClass();
            image = SpriteCache.loadImage(210);
            if (image != null) {
                canvas.drawImageAt(0.5F, 0.5F, (screenWidth - image.getWidth() / 2) / 2, 40, image);
            }

            actorQueue.interpretAct(this.cursorA, null);
            drawSprite(this.cursorA, screenWidth / 2, screenHeight - 40 - 23, 5, GameData.enemyStats[keyIndex[0]][13]);

            if (countdown3 == 23) {
                // Tile the whole screen with 128 px tiles
                image = Assets.loadFrame(roundScores[0], 2139, this.spriteBank);
                // Ceiling division makes partial tiles cover the edges: 480 px needs 4 tiles and
                // 320 px needs 3.
                int tilesX = Viewport.physicalWidth / 128;
                if (Viewport.physicalWidth % 128 > 0) {
                    tilesX++;
                }
                int tilesY = Viewport.physicalHeight / 128;
                if (Viewport.physicalHeight % 128 > 0) {
                    tilesY++;
                }
                for (int y = 0; y < tilesY; y++) {
                    for (int x = 0; x < tilesX; x++) {
                        canvas.drawImage(image, x * 128, y * 128);
                    }
                }
            }
            animator.advance();
            return;
        } else if (state == 0) {
            this.spriteBank.getClass();
            GameImage image = SpriteCache.loadImage(2053);
            canvas.drawImage(image, 0, 0);

            this.spriteBank.getClass();
            image = SpriteCache.loadImage(2056);
            canvas.drawScaledImage(0.6F, 0.6F, Viewport.physicalWidth / 2, Viewport.physicalHeight / 2, image);
            animator.advance();
            return;

        } else if (state == 4) {
            String label;
            this.bitmapCache.getClass();
            if (b_2.b == 0) {
                label = "New role [KIM]";
            } else {
                label = "\u65b0\u589e\u89d2\u8272[\u91d1\u5584\u4e00]";
            }
            int[] colors = {16435453, 16777215, 9960094, 13553654, 8355711, 8388479};
            int textWidth = canvas.measureText(label);
            // The colour is picked by the two low bits of frameCount, so it changes every frame.
            canvas.drawTextWithShadow(label, (Viewport.physicalWidth - textWidth) >> 1, (screenHeight - 40) / 2, colors[frameCount & 3], 0);
            this.bitmapCache.getClass();
            String subLabel;
            if (b_2.b == 0) {
                subLabel = "[Lord]";
            } else {
                subLabel = "[\u7f85\u5fb7 \u99ac\u6b47\u723e]";
            }
            textWidth = canvas.measureText(subLabel);
            canvas.drawTextWithShadow(subLabel, (Viewport.physicalWidth - textWidth) >> 1, (screenHeight - 40) / 2 + 20, colors[frameCount & 3], 0);
        }

        // Step 4 returns here without advancing the animator, since that step waits on cursorY
        // rather than on the animation.
        if (this.countdown3 < 1 || this.countdown3 == 4) {
            return;
        }

        animator.advance();
    }
}
