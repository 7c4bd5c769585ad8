package com.dalrevan.ChiKuneDoLite;

import android.opengl.GLSurfaceView;
import app.engine.AssetFileStore;
import app.engine.SoundManager;
import graphics.Background;
import java.util.Random;

/**
 * Renderer that drives the game's state machine.
 */
public final class GameRenderer implements GLSurfaceView.Renderer {

    ChiKuneDo game;
    public int status;
    private GameEngine engine;
    int animTarget;
    int fadeTimer2 = 0;
    int cursorIndex = 0;
    int difficulty = 1;
    SoundManager soundPlayer = new SoundManager();
    AssetFileStore inputState = new AssetFileStore();
    ActionRunner actorQueue = new ActionRunner();
    Counter animator = new Counter();
    Random random = new Random();
    byte soundId = 0x12;
    Background background = new Background();
    GameState board = new GameState();

    int effectCount = 0;
    int[] cellPos = {0, 0};
    int animStep = 0;
    int animTimer = 0;
    int columnIndex = 0;
    int[] countdown = {0, 0};

    /**
     * Current step of updateState. A value with no case stays unchanged and updateState keeps
     * returning false.
     */
    int phase3 = 0;
    int pendingCount = 0;
    int bonus = 0;
    /**
     * Used in case 20: [0] counts calls within a step, [1] counts finished steps, and [2] holds
     * the head's health from case 18.
     */
    int[] roundScores = new int[3];

    int cursor2 = 0;
    int[] digitSpriteIds = {100, 101, 102, 103, 104, 105, 106, 107, 108, 109};

    int frameCount = 0;

    // Advances the round sequence by one step; returns true once it has finished.
    final boolean updateState() {
        // Both sprite updates run on every call, even while a phase is held by tickDelay.
        updateSprites2();
        updateSprites();

        switch (phase3) {

            case 0:
                // Masking off bit 0 matches animFrame 0x22 and 0x23 alike, so either parity of the
                // frame is caught.
                if ((board.headNode.data.animFrame & 0xFE) == 0x22 && (board.headNode.data.decoId & 0x01) != 0) {
                    board.headNode.data.animFrame = board.headNode.entityCount + 0;
                    actorQueue.apply(board.headNode.data, board.headNode);
                }
                if ((board.tailNode.data.animFrame & 0xFE) == 0x22 && (board.tailNode.data.decoId & 0x01) != 0) {
                    board.tailNode.data.animFrame = board.tailNode.entityCount + 0;
                    actorQueue.apply(board.tailNode.data, board.tailNode);
                }
                int readyCount = 0;
                // The frame resets to 0 or 1 depending on entityCount's parity.
                if (board.headNode.data.animFrame < 10) {  // node 0 = head
                    board.headNode.data.animFrame = 0 + (board.headNode.entityCount & 1);
                    readyCount++;
                }
                if (board.tailNode.data.animFrame < 10) {  // node 1 = tail
                    board.tailNode.data.animFrame = 0 + (board.tailNode.entityCount & 1);
                    readyCount++;
                }
                // Both nodes must drop below frame 10 in the same call before the sequence moves
                // on.
                if (readyCount == 2) {
                    phase3 = 5;
                    if ((animStep & 0x8) != 0) {
                        setScale(15);
                    } else
                    {
                        setScale(5);
                    }
                }
                break;

            case 3:
                // Only nodes with hitX above zero are reset here.
                if (board.headNode.hitX > 0 && (board.headNode.data.animFrame & 0xFE) == 0x22 && (board.headNode.data.decoId & 0x01) != 0) {
                    board.headNode.data.animFrame = board.headNode.entityCount + 0;
                    actorQueue.apply(board.headNode.data, board.headNode);
                }
                if (board.tailNode.hitX > 0 && (board.tailNode.data.animFrame & 0xFE) == 0x22 && (board.tailNode.data.decoId & 0x01) != 0) {
                    board.tailNode.data.animFrame = board.tailNode.entityCount + 0;
                    actorQueue.apply(board.tailNode.data, board.tailNode);
                }
                // Only an animStep of exactly 1 or 2 ends this phase. Any other value keeps it in
                // phase 3.
                if (animStep == 1) {
                    if (board.headNode.data.animFrame < 10) {
                        board.headNode.data.animFrame = 0 + (board.headNode.entityCount & 1);
                        setScale(20);
                        phase3 = 5;
                    }
                }
                if (animStep == 2) {
                    if (board.tailNode.data.animFrame < 10) {
                        board.tailNode.data.animFrame = 0 + (board.tailNode.entityCount & 1);
                        setScale(20);
                        phase3 = 5;
                    }
                }
                break;

            case 6:
                // While tickDelay returns true, the phase is held and rechecked on the next call.
                if (tickDelay()) {
                    break;
                }
                if ((animStep & 4) != 0) {
                    phase3 = 8;
                    setScale(20);
                    break;
                }
                phase3 = 3;
                break;

            case 8:
                if (tickDelay()) {
                    break;
                }
                phase3 = 15;
                setScale(20);
                break;
            case 15:
                if (tickDelay()) {
                    break;
                }
                if (board.headNode.hitX > 0) {
                    board.headNode.data.animFrame = 24 + (board.headNode.entityCount & 1);
                }
                if (board.tailNode.hitX > 0) {
                    board.tailNode.data.animFrame = 24 + (board.tailNode.entityCount & 1);
                }
                setScale(30);
                phase3 = 30;
                break;
            case 5:
                if (tickDelay()) {
                    break;
                } else if ((animStep & 0x4) != 0) {
                    phase3 = 15;
                    setScale(20);
                } else {
                    // Bits 0x1 and 0x2 may both be set. The tail block then runs second, so the
                    // head ends on 24/25 if its hitX is positive, both sounds play, and soundId is
                    // left at 14.
                    if ((animStep & 1) != 0) {
                        board.headNode.data.animFrame = 22 + (board.headNode.entityCount & 1);
                        board.headNode.moveByte++;
                        if (board.tailNode.hitX > 0)
                            board.tailNode.data.animFrame = 24 + (board.tailNode.entityCount & 1);
                        soundId = 13;
                        soundPlayer.playMusic(soundId, false, false);
                    }
                    if ((animStep & 2) != 0) {
                        board.tailNode.data.animFrame = 22 + (board.tailNode.entityCount & 1);
                        board.tailNode.moveByte++;
                        if (board.headNode.hitX > 0)
                            board.headNode.data.animFrame = 24 + (board.headNode.entityCount & 1);
                        soundId = 14;
                        soundPlayer.playMusic(soundId, false, false);
                    }
                    phase3 = 10;
                    setScale(20);
                }
                break;
            case 10:
                if (tickDelay()) {
                    break;
                }

                // Bit 0x10 is recomputed here on every pass, so an earlier value never carries
                // over.
                if (board.headNode.hitX == board.headNode.hitY) {
                    animStep |= 0x10;
                } else  {
                    animStep &= ~0x10;
                }

                phase3 = 11;
                setScale(20);
                break;
            case 11:
                if (tickDelay()) {
                    break;
                } else if ((animStep & 0x1) != 0) {
                    phase3 = 18;
                    setScale(60);
                    break;
                }
                updateConnection(0);
                setScale(20);
                phase3 = 30;
                soundPlayer.playSound(19);
                break;
            case 18:
                engine.showAndHideRectangle();
                // This case runs for a single call, then moves straight on to case 20.
                roundScores[0] = 0;  roundScores[1] = 0;  roundScores[2] = board.headNode.health;
                board.stageIndex = board.headNode.hitX;

                phase3 = 20;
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
                    setScale(30);
                    // The sign of animTimer decides which score report receives pendingCount.
                    if (animTimer == 0)
                        reportTournamentScore(pendingCount);
                    else
                        reportSurvivalScore(pendingCount);
                    phase3 = 25;
                }
                break;
            case 25:
                if (tickDelay()) {
                    break;
                }
                if (animTimer == 0) {
                    setScale(3);
                    phase3 = 30;
                } else {
                    if (board.headNode.hitX == board.headNode.hitY) {
                        phase3 = 36;
                    } else {
                        phase3 = 35;
                        // animTarget is capped at hitY. For example, with hitX 10, bonus 7 and
                        // hitY 15 the target is 15. Case 35 then goes 10 → 14 → 18, and 18 is
                        // clamped to 15.
                        if ((animTarget = board.headNode.hitX + bonus) > board.headNode.hitY) {
                            animTarget = board.headNode.hitY;
                        }
                    }
                }
                engine.tickRectangle();
                updateConnection(0);
                break;
            case 30:
                if (!tickDelay())
                    phase3 = 36;
                break;
            case 35:
                if (board.headNode.hitX < animTarget && (board.headNode.hitX += 4) >= animTarget) {
                    board.headNode.hitX = (short) animTarget;
                    phase3 = 36;
                }
                break;
            case 36:
                phase3 = 40;
                if (animTimer == 0) {
                    // When animTimer is 0 the tail needs a moveByte of 2, otherwise 1, to start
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
                if (animator.isFinished()) {
                    phase3 = 80;
                }
                break;
            case 80:
                engine.tickRectangle();
                updateConnection(0);
                resetFlags();
                if (animTimer == 0) {
                    if (board.headNode.moveByte >= 2) {
                        // This index requires cellPos[0] to be at least 1. A negative table entry
                        // skips the interstitial.
                        if (GameConstants.keyTable[cellPos[0] - 1][columnIndex] < 0) {
                            phase3 = 100;
                            break;
                        } else if (game.fullscreenEnabled) {
                            engine.showInterstitial();
                        }
                    } else if (board.tailNode.moveByte < 2
                            && ((game.debugMode && engine.interstitialShownCount == 0)
                            || (game.hapticsEnabled && countdown[1] < game.frameDelayMs))) {
                        engine.showInterstitial();
                        phase3 = 100;
                        break;
                    }
                } else if (board.headNode.moveByte >= 1
                        && game.fullscreenEnabled) {
                    engine.showInterstitial();
                }
                phase3 = 100;
                break;

            case 100:
                // Resetting to 0 lets the next call start a new sequence from the beginning.
                phase3 = 0;
                return true;

        }
        return false;
    }
}
