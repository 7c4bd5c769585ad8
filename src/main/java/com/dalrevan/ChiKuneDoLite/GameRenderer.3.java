package com.dalrevan.ChiKuneDoLite;

import android.opengl.GLSurfaceView;
import app.engine.AssetFileStore;
import app.engine.FontTextRenderer;
import app.engine.SoundManager;
import app.engine.SpriteRenderer;

/**
 * Holds the game state for a round. updateSprite drives an AI actor each tick from a short-coded
 * script.
 */
public final class GameRenderer implements GLSurfaceView.Renderer {
    /**
     * State ids passed to setActorState by the script reactions and boss branches.
     */
    static final int STATE_ATTACK_1 = 20;
    static final int STATE_ATTACK_2 = 10;
    static final int STATE_ATTACK_3 = 15;
    static final int STATE_BLOCK_HIT = 30;

    public int frameCounter;
    public int stageTimer;
    public int reachHeight;
    int hitPending;
    public int gameMode = 1;
    boolean paused = false;
    int state = 0;
    int difficulty = 1;
    SoundManager soundPlayer = new SoundManager();
    AssetFileStore inputState = new AssetFileStore();
    SpriteRenderer canvas = new SpriteRenderer();
    GameData gameData = new GameData();
    ActionRunner actorQueue = new ActionRunner();
    FontTextRenderer drawer = new FontTextRenderer(this.canvas);
    boolean finished = false;
    int counter = 0;
    boolean ready = false;
    GameState board = new GameState();
    int effectCount = 0;
    Block[] effects = new Block[64];
    int freezeFrames = 0;
    int presetIndex = 9;
    int presetValue = 2148;
    int aiAction = 0;
    int altAction = 0;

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
        // AI decisions run only on even frameTick values. On odd ones aiAction is cleared.
        if ((actor.frameTick & 1) != 0) {
            this.aiAction = 0;
            return;
        }
        if (this.freezeFrames > 0) {
            return;
        }
        if (actor.stateByte > 0) {
            return;
        }
        if ((134217728 & flags) != 0) {
            // This holds aiAction 2 while wins counts down. From 5 it gives five more passes at 2,
            // then drops to 0 once wins goes below zero.
            int wins = --actor.wins;
            this.aiAction = 2;
            if (wins < 0) {
                this.aiAction = 0;
            }
            return;
        }

        // The mask 254 ignores bit 0 of the value when comparing states.
        int playerState = actor.data.value & 254;
        if (playerState == 34 && (flags & 1) == 0) {
            if (nextRandom(100) < actor.roundTime && (this.board.headNode.frameIndex & 65536) != 0) {
                actor.wins = 5;
                this.aiAction = 2;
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
                        this.aiAction = 2;
                    }
                    chooseIdleAnim(actor);
                    break;
                case 2:
                    // Boss branches act only every 8th frame where they test frameCounter & 7.
                    if ((actor.data.value & 254) == 0 && (this.frameCounter & 7) == 0) {
                        startHit(actor, actor.hitStun, 0);
                    }
                    break;
                case 3:
                    if ((this.frameCounter & 7) == 0) {
                        setActorState(actor, STATE_ATTACK_2);
                    }
                    break;
                case 4:
                    if ((actor.data.value & 254) == 0) {
                        startHit(actor, actor.hitStun, 0);
                    }
                    if ((actor.frameIndex & 4194304) != 0 && actor.stepCount >= 6) {
                        setActorState(actor, STATE_ATTACK_2);
                    }
                    break;
                case 5:
                    if ((this.frameCounter & 7) == 0) {
                        setActorState(actor, STATE_ATTACK_3);
                    }
                    break;
                case 6:
                    if ((this.frameCounter & 7) == 0) {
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
        // Op sizes in shorts are 23 = 3; 24 to 28 = 4; 41, 43, 44 and 46 = 5; 45 = 2; 60 = 3.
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
                    int distance = Math.abs(this.board.headNode.groundY - actor.groundY);
                    // The range is the first argument times 16, so 4 gives 64. animIndex still
                    // equals pos here.
                    int range = (script[actor.animIndex + 1] << 3) * 2;
                    if (distance < range) {
                        if (roll < chance) {
                            this.aiAction = 2;
                            actor.wins = 5;
                            chooseIdleAnim(actor);
                            running = false;
                        }
                    } else {
                        // The probe copies the actor and is shifted by the range toward the side
                        // given by velX, with 0 meaning the negative side. It only counts when the
                        // effect found there has flag 512.
                        Entity probe = new Entity();
                        probe.groundY = actor.groundY;
                        probe.airTime = actor.airTime;
                        probe.frameIndex = actor.frameIndex;
                        probe.penalty = -actor.data.frameHeight;
                        probe.posY = actor.airTime;
                        if (actor.velX == 0) {
                            probe.bonus = actor.bonus - range;
                            probe.posX = actor.posX - range;
                        } else {
                            probe.bonus = actor.bonus + range;
                            probe.posX = actor.posX + range;
                        }
                        int hit = -1;
                        if (this.effectCount > 0) {
                            hit = findCollision(probe);
                        }
                        if (hit >= 0 && (this.effects[hit].flags & 512) != 0 && roll < chance) {
                            this.aiAction = 2;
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
                        this.aiAction = 1;
                        timer--;
                        actor.timer = timer;
                        tickHitStun(actor);
                        if (actor.timer <= 0) {
                            int current = actor.animIndex;
                            // This writes into the script array itself, which is the
                            // GameData.mapData entry and not a copy, so every actor sharing that
                            // entry sees op 24 again. While the timer runs the op reads 25, and
                            // the timer branch above handles it before any new roll.
                            script[current] = 24;
                            actor.animIndex = current + 4;
                            this.aiAction = 0;
                            actor.data.value = 0 + actor.velX;
                            actor.frameIndex &= -524289;
                        }
                        running = false;
                        break;
                    }
                    // Here the chance sits in the fourth short and the timer in the third.
                    short chance = script[pos + 3];
                    int roll = nextRandom(100);
                    int distance = Math.abs(opponent.groundY - actor.groundY);
                    int range = (script[actor.animIndex + 1] << 3) * 2;
                    if (distance > range && roll < chance) {
                        this.aiAction = 1;
                        actor.data.value = 0 + actor.velX + 2;
                        // Bit 19 marks the actor as being moved by the script. Every path that
                        // ends movement clears it with -524289.
                        actor.frameIndex |= 524288;
                        int current = actor.animIndex;
                        // Rewriting the op to 25 marks it as busy in the shared table. The timer
                        // comes from the op's third short, so a value of 6 gives six AI ticks with
                        // aiAction 1.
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
                        this.aiAction = 2;
                        timer--;
                        actor.timer = timer;
                        tickHitStun(actor);
                        if (actor.timer <= 0) {
                            int current = actor.animIndex;
                            script[current] = 26;
                            actor.animIndex = current + 4;
                            this.aiAction = 0;
                            actor.data.value = 0 + actor.velX;
                            actor.frameIndex &= -524289;
                        }
                        running = false;
                        break;
                    }
                    short chance = script[pos + 3];
                    int roll = nextRandom(100);
                    int distance = Math.abs(opponent.groundY - actor.groundY);
                    int range = (script[actor.animIndex + 1] << 3) * 2;
                    if (distance < range && roll < chance) {
                        this.aiAction = 2;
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
                        if (Math.abs(opponent.groundY - actor.groundY) <= nearRange) {
                            actor.animIndex += 4;
                        } else if (Math.abs(opponent.groundY - actor.groundY) <= farRange || roll >= chance) {
                            actor.data.value = (actor.velX & 1) + 0;
                            actor.frameIndex &= -524289;
                            actor.animIndex += 4;
                        } else {
                            actor.data.value = 0 + actor.velX + 2;
                            this.aiAction = 1;
                            tickHitStun(actor);
                            this.aiAction = 0;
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
                    int x = actor.groundY;
                    int leftEdge = x - nearWidth;
                    int y = actor.airTime;
                    int top = y - this.reachHeight;
                    int bottom = y + 60;
                    Entity player = this.board.headNode;
                    int playerX = player.groundY;
                    int playerY = player.airTime;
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
                            } else if (reaction == 4 && actor.hitWidth == actor.hitHeight) {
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
                    probe.groundY = actor.groundY;
                    probe.airTime = actor.airTime;
                    probe.frameIndex = actor.frameIndex;
                    probe.penalty = -actor.data.frameHeight;
                    probe.posY = actor.airTime;
                    int current = actor.animIndex;
                    int nearReach = script[current + 1] << 3;
                    int farReach = script[current + 2] << 3;
                    int nearWidth = nearReach * 2;
                    int farWidth = farReach * 2;
                    // The probe offsets here are set from the zone widths alone, without adding
                    // the actor's bonus or posX.
                    if (actor.velX == 0) {
                        int left = -nearWidth;
                        probe.bonus = left - farWidth;
                        probe.posX = left;
                    } else {
                        probe.bonus = nearWidth;
                        probe.posX = nearWidth + farWidth;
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
                            } else if (reaction == 4 && actor.hitWidth >= actor.hitHeight) {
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
                    if (intersects(actor.groundY - halfWidth, actor.airTime - halfHeight, actor.groundY + halfWidth, actor.airTime + halfHeight, this.board.headNode)) {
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
                            } else if (reaction == 4 && actor.hitWidth == actor.hitHeight) {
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
                    probe.groundY = actor.groundY;
                    probe.airTime = actor.airTime;
                    probe.frameIndex = actor.frameIndex;
                    int bonus = actor.bonus;
                    probe.penalty = actor.penalty;
                    int posX = actor.posX;
                    probe.posY = actor.posY;
                    int current = actor.animIndex;
                    int reach = script[current + 1] << 3;
                    short depth = script[current + 2];
                    int width = reach * 2;
                    probe.bonus = bonus - width;
                    probe.posX = posX + width;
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
                            } else if (reaction == 4 && actor.hitWidth >= actor.hitHeight) {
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
                    // stays on this op until the flag bit is set
                    if ((actor.data.typeFlags & 1) != 0) {
                        // After the flag is seen, the op becomes 60 in the shared table, so later
                        // passes test scriptLevel against the threshold instead of waiting on the
                        // flag. Unlike op 60, this op advances by 5 shorts.
                        script[pos] = 60;
                        short nextSprite = script[pos + 2];
                        if (actor.spriteY == nextSprite) {
                            actor.animIndex = pos + 5;
                        } else {
                            actor.spriteY = nextSprite;
                            actor.frameOffsets = null;
                            running = false;
                        }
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
}
