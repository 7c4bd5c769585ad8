package com.dalrevan.ChiKuneDoLite;

import android.opengl.GLSurfaceView;
import app.engine.AssetFileStore;
import app.engine.Rect;
import engine.Screen;
import app.engine.SoundManager;
import scene.Camera;

/**
 * Renderer holding one match: the two fighters on board (headNode and tailNode), the actors and
 * effects arrays, camera, input, sound and score reporting.
 */
public final class GameRenderer implements GLSurfaceView.Renderer {
    int lastPhase;
    int transitionTimer;
    int pendingScore;
    LeaderboardManager leaderboard;
    int debugTimer;
    public int phase2 = 1;
    int lifeGauge = 0;
    int superGauge = 1;
    int rank = 3;
    boolean debugOn = false;
    public boolean paused2 = false;
    public boolean gameOver = false;
    SoundManager soundPlayer = new SoundManager();
    AssetFileStore inputState = new AssetFileStore();
    ActionRunner actorQueue = new ActionRunner();
    private int phase = 0;
    int counter = 0;
    boolean active = false;
    Camera camera = new Camera();
    Camera background = new Camera();
    int actorCount = 0;
    Entity[] actors = new Entity[128];
    GameState board = new GameState();
    int effectCount = 0;
    Block[] effects = new Block[64];
    int[] cellPos = new int[2];
    int animStep = 0;
    int animTimer = 0;
    boolean actionDone = false;
    final int[] digitTable = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, -1, 0};
    Position cursorA = new Position();
    Position cursorB = new Position();
    int hitTimer = 0;
    int baseDelay = 2148;
    int cursor2 = 0;
    boolean superMode = false;
    int superModeTicks = 0;
    int handicapTimer = 0;
    final int[] frameDelays = {24, 23, 24, 24, 23, 24, 24, 24};
    int opponentMove = 0;
    int lastMove = 0;
    int comboCount = 0;

    /**
     * Per-frame actor update, walked from the last actor to the first. Entities with spriteX <= 0
     * are skipped entirely.
     */
    final void updateSprites() {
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
                    if (this.superMode) {
                        int markFlags = entity.frameIndex;
                        if ((markFlags & 0x20000000) == 0) {
                            break update;
                        }
                        if (this.handicapTimer <= 0) {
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
                    // Bit 0x800000 forces jumpHeight to 0 each frame. It is dropped once
                    // data.typeFlags bit 0 is set.
                    if ((stateFlags & 0x800000) != 0) {
                        entity.jumpHeight = 0;
                        if ((entity.data.typeFlags & 1) != 0) {
                            entity.frameIndex = stateFlags & ~0x800000;
                        }
                        // A fighter at zero life picks its opponent by frameIndex bit 0: set means
                        // tail, clear means head. If the opponent is also at zero, animStep
                        // becomes 4. Otherwise bit 0 of the opponent's frameTick is set only once,
                        // so animStep is assigned a single time.
                        if (entity.hitX <= 0 && this.animTimer < 2) {
                            if ((entity.frameIndex & 1) != 0) {
                                Entity tail = this.board.tailNode;
                                if (tail.hitX <= 0) {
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
                                if (head.hitX <= 0) {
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
                    entity.timer--;
                    int motionFlags = entity.frameIndex;
                    int moveResult;
                    // Rising or falling jump: move vertically and switch phase at the top and on landing.
                    motion: {
                        // Bit 0x40000 means rising and 0x20000 means falling. moveResult is 0 when
                        // grounded, 1 while airborne, 2 at the apex and 3 on landing.
                        if ((motionFlags & 0x60000) == 0) {
                            moveResult = 0;
                        } else {
                            int speedX = entity.moveSpeed;
                            int speedY = entity.jumpSpeed;
                            if ((motionFlags & 0x40000) != 0) {
                                int rise = -speedY;
                                int moved = clampSpeed(entity, rise);
                                // If the rise was clamped, jumpHeight is forced to the maximum so
                                // the jump turns into a fall this frame.
                                if (moved != rise) {
                                    entity.jumpHeight = entity.maxJumpHeight;
                                }
                                entity.ground2 += moved;
                                int height = entity.jumpHeight += -moved;
                                int maxHeight = entity.maxJumpHeight;
                                if (height >= maxHeight) {
                                    entity.jumpHeight = maxHeight;
                                    entity.frameIndex = entity.frameIndex & ~0x40000 | 0x20000;
                                    entity.fallSpeed = 2;
                                    moveResult = 2;
                                    break motion;
                                }
                            } else {
                                // fallSpeed grows by 3 per frame and is capped at 18. Starting
                                // from 2 it runs 5, 8, 11, 14, 17, then 18.
                                if ((entity.fallSpeed += 3) >= 18) {
                                    entity.fallSpeed = 18;
                                }
                                int fall = speedY + entity.fallSpeed;
                                int moved = clampSpeed(entity, fall);
                                if (moved <= 0) {
                                    entity.jumpHeight = 0;
                                }
                                entity.ground2 += moved;
                                // Landing swaps falling for the 0x400000 landed bit and keeps the
                                // fall distance in landingSpeed. The unclamped fall is subtracted
                                // from jumpHeight, not the moved amount.
                                if ((entity.jumpHeight -= fall) <= 0) {
                                    entity.jumpHeight = 0;
                                    entity.frameIndex = entity.frameIndex & ~0x20000 | 0x400000;
                                    entity.direction &= 1;
                                    entity.landingSpeed = (byte) fall;
                                    moveResult = 3;
                                    break motion;
                                }
                            }
                            int moveDirection = entity.moveDirection;
                            if (moveDirection != 0) {
                                // moveDirection 1 moves toward smaller ground. Any other non-zero
                                // value moves toward larger ground.
                                if (moveDirection == 1) {
                                    speedX = -speedX;
                                } else if (moveDirection == 0) {
                                    speedX = 0;
                                }
                                int movedX = clampMove(entity, speedX);
                                entity.ground += movedX;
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
                                            } else if ((animFlags & 0x400000) != 0 && entity.fallSpeed >= 6) {
                                                Position attackData = entity.data;
                                                attackData.value = (entity.direction & 1) + 12;
                                                this.actorQueue.interpretAct(attackData, entity);
                                                entity.animTick = 31;
                                                attack(entity);
                                            }
                                        } else if (animState != 90 || (entity.data.typeFlags & 1) != 0) {
                                            Position idleData = entity.data;
                                            idleData.typeFlags &= ~1;
                                            if ((animFlags & 0x800000) != 0) {
                                                entity.frameIndex = animFlags & ~0x800000;
                                            }
                                            entity.animTick = 0;
                                            if (((entity.frameIndex &= ~0x10040) & 0x60000) != 0) {
                                                idleData.value = (entity.direction & 1) + 10;
                                            } else {
                                                idleData.value = (entity.direction & 1) + 0;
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
                            int facing = entity.direction & 1;
                            entity.animTick = 10;
                            Position startData = entity.data;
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
                        // Entities with frameIndex bit 0 use opponentMove, the others use
                        // lastMove.
                        if ((guardFlags & 1) != 0) {
                            if (this.opponentMove != 2) {
                                entity.frameIndex = guardFlags & 0xf7ffffff;
                                entity.data.value = (entity.direction & 1) + 0;
                            }
                        } else if (this.lastMove != 2) {
                            System.out.println("guard");
                            entity.frameIndex &= 0xf7ffffff;
                            entity.data.value = (entity.direction & 1) + 0;
                        }
                    }
                    // This runs after every data.value change above, so this frame's act uses the
                    // final value.
                    this.actorQueue.interpretAct(entity.data, entity);
                    // counter holds a pending sound id. It is played once and cleared, inside the
                    // loop, right after each entity's act.
                    int sound = this.counter;
                    if (sound > 0) {
                        this.soundPlayer.playSound(sound);
                        this.counter = 0;
                    }
                    Position actData = entity.data;
                    short dataFlags = actData.typeFlags;
                    // typeFlags 0x100 starts super mode with handicapTimer from unlocks[18]. It
                    // marks this entity so it keeps updating while others are frozen.
                    if ((dataFlags & 0x100) != 0) {
                        this.superMode = true;
                        this.handicapTimer = GameConstants.unlocks[18];
                        this.superModeTicks = 0;
                        actData.typeFlags = (short) (dataFlags & ~0x100);
                        entity.frameIndex |= 0x20000000;
                    }
                    if ((actData.typeFlags & 0x400) != 0) {
                        spawnSprite(entity, actData.index, actData.value, 26, entity.ground, entity.ground2);
                        // The last slot of effects is taken as the block spawnSprite just added.
                        this.effects[this.effectCount - 1].scale = entity.data.xOffset;
                    }
                    Position spawnData = entity.data;
                    if ((spawnData.typeFlags & 0x20) != 0) {
                        byte[] pattern = GameConstants.patterns[spawnData.hitTop];
                        spawnSprite(entity, pattern[0], pattern[1], 10, entity.ground, entity.ground2 + pattern[3]);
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
                        effect.frame = GameConstants.levelTable[entity.comboByte][patternIndex];
                        byte[][] patterns = GameConstants.patterns;
                        Position hitData = entity.data;
                        byte[] hitPattern = patterns[hitData.hitTop];
                        if (hitPattern[7] > 0) {
                            effect.owner = entity.jumpByte;
                        }
                        if (entity.direction == 0) {
                            // Pattern offsets are divided by 1.8 and the scale is multiplied by
                            // 1.8, truncated toward zero. For example, 18 becomes 10, and a scale
                            // of 10 becomes 18. The offsets are mirrored by facing.
                            effect.offsetY -= (int) (hitPattern[2] / 1.8F);
                            effect.offsetX = -(int) (hitPattern[4] / 1.8F);
                        } else {
                            effect.offsetY += (int) (hitPattern[2] / 1.8F);
                            effect.offsetX = (int) (hitPattern[4] / 1.8F);
                        }
                        blocks[last].scale = (int) (hitPattern[5] * 1.8F);
                        hitData.typeFlags &= ~0x20;
                    }
                    byte shiftX = entity.data.hitLeft;
                    if (shiftX != 0) {
                        // Net change is zero when the shift fits on screen. Otherwise the entity
                        // stays where it was before the shift.
                        entity.ground -= shiftX;
                        int movedX = clampMove(entity, shiftX);
                        entity.ground += movedX;
                    }
                    byte shiftY = entity.data.hitRight;
                    if (shiftY != 0) {
                        entity.ground2 -= shiftY;
                        int movedY = clampSpeed(entity, shiftY);
                        // A vertical shift blocked completely resets the entity.
                        if (movedY == 0) {
                            reset(entity);
                        }
                        entity.ground2 += movedY;
                    }
                }
            }
            i--;
        }
        // Both fighters face each other unless they are locked in an action.
        GameState gameState = this.board;
        Entity head = gameState.headNode;
        if (head != null) {
            if ((head.frameIndex & 0x10000) == 0) {
                if (head.ground >= gameState.tailNode.ground) {
                    head.direction = 0;
                } else {
                    head.direction = 1;
                }
                Position headData = head.data;
                headData.value = (headData.value & 0xfe) + head.direction;
            }
            Entity tail = gameState.tailNode;
            if (tail != null && (tail.frameIndex & 0x10000) == 0) {
                if (head.ground >= tail.ground) {
                    tail.direction = 1;
                } else {
                    tail.direction = 0;
                }
                Position tailData = tail.data;
                tailData.value = (tailData.value & 0xfe) + tail.direction;
            }
        }
        // Keep a minimum distance of 20 between the fighters.
        int abs = Math.abs(head.ground - gameState.tailNode.ground);
        if (abs < 20) {
            int push = 20 - abs;
            GameState pushState = this.board;
            Entity first = pushState.headNode;
            if ((first.frameIndex & 0x10000) != 0) {
                int moved = clampMove(first, first.ground < pushState.tailNode.ground ? -push : push);
                this.board.headNode.ground += moved;
            } else {
                Entity second = pushState.tailNode;
                if ((0x10000 & second.frameIndex) != 0) {
                    int moved = clampMove(second, second.ground < first.ground ? -push : push);
                    this.board.tailNode.ground += moved;
                }
            }
        }
        // On animTimer 2, life (hitX) regains 1 up to hitY, and power (hitWidth) gains 8 capped at
        // hitHeight. For example, 95 of 100 goes to 103 and is capped to 100.
        if (this.animTimer == 2) {
            GameState regenState = this.board;
            Entity headActor = regenState.headNode;
            short headLife = headActor.hitX;
            if (headLife < headActor.hitY) {
                headActor.hitX = (short) (headLife + 1);
            }
            Entity tailActor = regenState.tailNode;
            short tailLife = tailActor.hitX;
            if (tailLife < tailActor.hitY) {
                tailActor.hitX = (short) (tailLife + 1);
            }
            short headPower = headActor.hitWidth += 8;
            short headMax = headActor.hitHeight;
            if (headPower >= headMax) {
                headActor.hitWidth = headMax;
            }
            short tailPower = tailActor.hitWidth += 8;
            short tailMax = tailActor.hitHeight;
            if (tailPower >= tailMax) {
                tailActor.hitWidth = tailMax;
            }
        }
        // Debug keys: 14 and 16 fill head and tail power, and 12 drops both lives to 1.
        if ((DeviceInfo.flags & 2) != 0 || this.debugOn) {
            if (this.inputState.isDown(14)) {
                Entity headActor = this.board.headNode;
                headActor.hitWidth = headActor.hitHeight;
            }
            if (this.inputState.isDown(16)) {
                Entity tailActor = this.board.tailNode;
                tailActor.hitWidth = tailActor.hitHeight;
            }
            if (this.inputState.isDown(12)) {
                GameState debugState = this.board;
                debugState.headNode.hitX = 1;
                debugState.tailNode.hitX = 1;
            }
        }
        GameState cameraState = this.board;
        int tailX = cameraState.tailNode.ground;
        int headX = cameraState.headNode.ground;
        // Integer midpoint of the two fighters. For example, 100 and 301 give 200.
        int centerX = tailX > headX ? Math.abs(tailX - headX) / 2 + headX : tailX + Math.abs(tailX - headX) / 2;
        Entity leader = this.board.headNode;
        // While the head has bit 0x40, the camera targets the fixed x 480 instead of the midpoint.
        int targetX = (leader.frameIndex & 0x40) != 0 ? 480 : centerX;
        this.camera.centerOn(targetX, leader.ground2);
        // The stage is 960 wide, so scrollX is capped at 960 - viewWidth. For example, a view
        // width of 800 gives 160. Only the upper bound is applied here.
        int maxScroll = 960 - Screen.viewWidth;
        Camera view = this.camera;
        if (view.scrollX > maxScroll) {
            view.scrollX = maxScroll;
        }
    }

    // Limits a horizontal move so the entity stays inside the visible camera area.
    final int clampMove(Entity entity, int i) {
        int x = entity.ground;
        int scroll = this.camera.scrollX;
        int screenX = x - scroll;
        if (i < 0) {
            if (screenX + i >= 0) {
                return i;
            }
            if (screenX < 0) {
                entity.ground = scroll;
            }
        } else {
            if (i <= 0) {
                return i;
            }
            int viewWidth = Screen.viewWidth;
            if (screenX + i <= viewWidth) {
                return i;
            }
            if (screenX > viewWidth) {
                entity.ground = viewWidth + scroll;
            }
        }
        i = 0;
        return i;
    }

    /**
     * Only positive scores are reported. score keeps the best and lives keeps the latest. Board
     * fields are set before the save thread starts.
     */
    final void reportSurvivalScore(int i) {
        if (i > 0) {
            this.board.timer = this.cellPos[0];
            if (i >= this.board.score) {
                this.board.score = i;
            }
            this.board.lives = i;
            new RankingSaveThread(this).start();
            this.leaderboard.submitScore(R.string.leaderboard_survival_score, i);
        }
    }

    /**
     * Same pattern for tournament: playerX keeps the best and playerY the latest.
     */
    final void reportTournamentScore(int i) {
        if (i > 0) {
            this.board.enemyCount = this.cellPos[0];
            if (i >= this.board.playerX) {
                this.board.playerX = i;
            }
            this.board.playerY = i;
            new RankingSaveThread(this).start();
            this.leaderboard.submitScore(R.string.leaderboard_tournament_score, i);
        }
    }

    /**
     * States 3 and 0 stop music. Entering 2 from another state clears input and flags, and
     * restarts music only when coming from 0. Setting 2 again does nothing more.
     */
    public final void setState(int i) {
        int i2 = this.phase2;
        this.phase2 = i;
        if (i == 3) {
            this.soundPlayer.stopMusic();
        } else if (i != 2 || i2 == 2) {
            if (i == 0) {
                this.soundPlayer.stopMusic();
            }
        } else {
            if (i2 == 0) {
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
        int width = Screen.screenWidth;
        int centerX = width / 2;
        int height = Screen.screenHeight;
        int centerY = height / 2;
        AssetFileStore store = this.inputState;
        int count = store.touchTotal;
        if (count < 128) {
            Rect[] rects = store.sprites;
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
            rect.kind = 7;
            rect.x = centerX;
            rect.y = centerY;
            rect.width = width;
            rect.height = height;
            rect.frame = 0;
            count++;
            store.touchTotal = count;
        }
    }
}
