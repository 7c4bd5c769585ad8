package com.dalrevan.ChiKuneDoLite;

import android.opengl.GLSurfaceView;
import app.engine.AssetFileStore;
import app.engine.SoundManager;
import graphics.Camera;

public final class GameRenderer implements GLSurfaceView.Renderer
{
	public static final int MAX_ACTORS = 128;
	public static final int MAX_EFFECTS = 64;

	public static final int FRAME_STAND_RIGHT = 0;

	int clipLeft;
	int clipTop;
	int clipWidth;
	int clipHeight;
	int frameCounter;
	boolean started = false;
	int stateTimer = 0;
	int stateStep = 0;
	// Difficulty level (1 = easy .. 4 = hard); scales the second player's hits.
	int difficulty = 1;
	public boolean paused2 = false;
	SoundManager soundPlayer = new SoundManager();
	AssetFileStore inputState = new AssetFileStore();
	SpriteCache spriteBank = new SpriteCache();
	GameData gameData = new GameData();
	ActionRunner actorQueue = new ActionRunner();
	boolean paused = false;
	Camera camera = new Camera();
	int actorCount = 0;
	GameState[] actors = new GameState[MAX_ACTORS];
	StageState board = new StageState();
	int effectCount = 0;
	Block[] effects = new Block[MAX_EFFECTS];
	int animStep = 0;
	int animTimer = 0;
	Sprite sprite = new Sprite();
	int maxLevel = 9;
	int baseDelay = 0x864;
	int pendingHits = 0;
	int pendingDelay = 0;
	// Movement input of each player: 1 and 2 select the walk direction, anything else stands.
	int player1Move = 0;
	int player2Move = 0;
	int animState = 0;

	final void attack(GameState attacker) {
		final int attackerCount = actorCount;
		final GameState[] actorList = actors;
		int hitTime;
		int hitActorCheck;
		if (attacker.deaths != 0 || attacker.comboCount != 0 || attacker.comboTimer != 0 || attacker.stageIndex != 0) {
			final int hitLeftB = attacker.groundY + attacker.deaths;
			final int hitTopB = attacker.airTime + attacker.comboCount;
			final int hitRightB = attacker.groundY + attacker.comboTimer;
			final int hitBottomB = attacker.airTime + attacker.stageIndex;
			for (int actorIndex = attackerCount; actorIndex > 0; --actorIndex) {
				final GameState candidate = actorList[attackerCount - actorIndex];
				if (candidate == attacker) {
					continue;
				}
				if ((candidate.frameOffsets & 0x90000) != 0) {
					continue;
				}
				// Actors sharing side bit 1 or 2 with the attacker are skipped, as are those with
				// bit 16 set.
				if (((attacker.frameIndex & 2) == 0 || (candidate.frameIndex & 2) == 0)
						&& ((attacker.frameIndex & 1) == 0 || (candidate.frameIndex & 1) == 0)
						&& (candidate.frameIndex & 16) == 0 && intersects(hitLeftB,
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
                        while (j4 < 4 && (attacker.data.frame & 0xFE) != attackFrames[j4]) {
                            ++j4;
                        }
                        hitScale = GameData.levelTable[attacker.lvlUpHead][j4];
                        if (board.player2 == attacker) {
                            // Scaling truncates toward zero: 7 at difficulty 2 becomes (int) 8.4 =
                            // 8; 10 at difficulty 4 becomes 14.
                            if (difficulty == 2)
                                hitScale = (int) ((float) hitScale * 1.2F);
                            else if (difficulty == 3)
                                hitScale = (int) ((float) hitScale * 1.3F);
                            else if (difficulty >= 4)
                                hitScale = (int) ((float) hitScale * 1.4F);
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
						addPower(attacker, attacker.data.frame);
					if ((attacker.data.frame & 0xFE) != 20)
						applyMoveStep(attacker, attacker.data.frame);
					final int hitScaleNeg = -hitScale;
					// Damage lands only while animStep is not positive; hitX then stays within [0,
					// hitY].
					if (animStep <= 0) {
						if ((candidate.hitX += hitScaleNeg) < 0) {
							candidate.hitX = 0;
						}
						if (candidate.hitX >= candidate.hitY) {
							candidate.hitX = candidate.hitY;
						}
					}
					// A finishing blow clears the guard bit here, so the unguarded branch below
					// always runs for it and plays the knockdown pose.
					if (candidate.hitX <= 0 && animTimer < 2) {
						attacker.data.flags |= 128;
						candidate.frameIndex &= 0xF7FFFFFF;
						pendingHits = 1;
						pendingDelay = GameData.unlocks[22];
					}
					if ((candidate.frameIndex & 0x08000000) == 0) {
						// Not guarded: knockback pose on the victim
						if ((attacker.data.flags & 128) == 0) {
							if (candidate.airTime < 648) {
								candidate.data.frame = facingVar + 30;
								candidate.frameIndex = (candidate.frameIndex & 0xFFF9FFFF) | 0x00400000;
							} else {
								candidate.data.frame = facingVar + 28;
							}
						} else {
							candidate.data.frame = facingVar + 32;
							candidate.frameIndex = (candidate.frameIndex & 0xFFF9FFFF)
									| Integer.MIN_VALUE | 0x00400000;
						}
						candidate.frameIndex &= 0xFFF9FFFF;
						actorQueue.start(candidate.data, candidate);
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
					// hitbox top plus half its height: airTime 100, comboCount 20 and stageIndex
					// 60 give 140.
					hitTime = attacker.groundY < candidate.groundY ? attacker.comboTimer
							: attacker.deaths;
					if ((candidate.frameIndex & 0x08000000) != 0) {
						spawnSprite(attacker, 12, 4, 10, attacker.groundY + hitTime,
								attacker.airTime + attacker.comboCount
										+ Math.abs(attacker.stageIndex - attacker.comboCount) / 2);
						hitActorCheck = effectCount;
						// This relies on spawnSprite having appended the spark as the last effect,
						// so effectCount is at least 1.
						effects[hitActorCheck - 1].flags |= 0x800;
					} else if ((attacker.data.frame & 0xFE) != 20) {
						spawnSprite(attacker, 12, 0, 10, attacker.groundY + hitTime,
								attacker.airTime + attacker.comboCount
										+ Math.abs(attacker.stageIndex - attacker.comboCount) / 2);
						hitActorCheck = effectCount;
						effects[hitActorCheck - 1].flags |= 0x800;
					} else {
						spawnSprite(attacker, 12, 6, 10, attacker.groundY + hitTime,
								attacker.airTime + attacker.comboCount
										+ Math.abs(attacker.stageIndex - attacker.comboCount) / 2);
						hitActorCheck = effectCount;
						effects[hitActorCheck - 1].flags |= 0x800;
					}
					candidate.owner = null;
					candidate.frameIndex &= 0xFFFEFFFF;
					candidate.timer = 0;
					candidate.hitTimer = 0;
					final int horizKb = candidate.velX == 0 ? GameData.unlocks[20]
							: -GameData.unlocks[20];
					final int horizKb2 = clampMove(candidate, horizKb);
					candidate.groundY += horizKb2;
					// If the victim cannot be pushed, for example at a wall, the attacker is
					// pushed back instead.
					if (horizKb2 == 0) {
						if (attacker.velX == 0)
							attacker.groundY += GameData.unlocks[21];
						else
							attacker.groundY -= GameData.unlocks[21];
					}
					// Clearing the hitbox limits a swing to one hit: the break stops the scan and
					// later ticks skip the check.
					attacker.stageIndex = 0;
					attacker.comboTimer = 0;
					attacker.comboCount = 0;
					attacker.deaths = 0;
					break;
				}
			}
		}
		hitActorCheck = attacker.data.flags;
		// This runs whether or not a hit landed.
		if ((hitActorCheck & 0x0001) != 0) {
			attacker.data.flags = (short) (hitActorCheck & 0xFFFE);
			attacker.frameTick = 100;
		}
	}

	// Vertical motion of an actor for this tick; ends the motion through reset()
	// once no further step is possible.
	final void advance(GameState actor) {
		// Frozen actors do not move.
		if ((actor.data.flags & 0x40) != 0)
			return;
		// Without a preset score, the step is velY plus counterByte. counterByte grows by 3 per
		// tick and stops at 18 (0x12), so with velY 4 the steps are 4, 7, 10 and so on.
		final int comboScore = actor.score == 0 ? actor.velY + actor.counterByte : actor.score;
		final int comboVel = actor.velY;
		final int step = clampSpeed(actor, comboScore);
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
			actor.data.frame = (actor.velX & 1) + 10;
		}
		actor.airTime += step;
	}

	final void reset(GameState actor) {
		actor.score = 0;
		actor.counterByte = 0;
		actor.frameIndex &= 0xFFBFFFFF;
		actor.stageIndex = 0;
		actor.comboTimer = 0;
		actor.comboCount = 0;
		actor.deaths = 0;

		// Airborne: land in a knockdown pose; grounded: back to the standing frame.
		if ((actor.frameIndex & 0x80000000) != 0) {
			actor.frameIndex |= 0x40000000;
			if (actor.hitX <= 0 && animTimer < 2) {
				actor.data.frame = (actor.velX & 0x1) + 36;
				actor.frameOffsets |= 0x01;
			} else {
				actor.data.frame = (actor.velX & 0x1) + 34;
			}
			actor.frameIndex &= 0x7FFFFFFF;
		} else {
			actor.data.frame = FRAME_STAND_RIGHT + (actor.velX & 0x1);
			actor.frameIndex &= ~0x800000;
		}

		actor.frameTick = 0;
		actor.frameIndex &= ~0x10000;
	}

	final void updateMovement(GameState actor) {
		// While paused the actor stands still.
		if (animStep > 0) {
			actor.data.frame = FRAME_STAND_RIGHT + (actor.velX & 0x1);
			actor.frameIndex &= 0xFFF7FFFF;
			actor.energy = 0;
			return;
		}

		final int flags = actor.frameIndex;
		int state;
		if ((flags & 1) != 0)
			state = player1Move;
		else
			state = player2Move;

		if (state == 1) {
			if (actor.velX == 1)
				actor.energy = (byte) actor.velY;
			else if (actor.velX == 0)
				actor.energy = -(byte) actor.velY;
			actor.data.frame = (2 + (actor.velX & 0x1));

			int clamped = actor.energy;

			// Walking into a close opponent pushes it along at half speed.
			if (Math.abs(board.player2.groundY - board.player1.groundY) <= 40) {
				if ((actor.frameIndex & 1) != 0) {
					if (board.player2.airTime >= actor.airTime - actor.data.width / 2) {
						if (actor.groundY < board.player2.groundY) {
							actor.energy /= 2;
							// Halving in Java truncates toward zero, so 1 or -1 becomes 0; forcing
							// it back to plus or minus 1 keeps the push from stalling.
							if (actor.energy == 0) actor.energy = 1;
							clamped = clampMove(board.player2, actor.energy);
							board.player2.groundY += clamped;
						} else {
							actor.energy /= 2;
							if (actor.energy == 0) actor.energy = -1;
							clamped = clampMove(board.player2, actor.energy);
							board.player2.groundY += clamped;
						}
					}
				} else {
					if (board.player1.airTime >= actor.airTime - actor.data.width / 2) {
						if (actor.groundY < board.player1.groundY) {
							actor.energy /= 2;
							if (actor.energy == 0) actor.energy = 1;
							clamped = clampMove(board.player1, actor.energy);
							board.player1.groundY += clamped;
						} else {
							actor.energy /= 2;
							if (actor.energy == 0) actor.energy = -1;
							clamped = clampMove(board.player1, actor.energy);
							board.player1.groundY += clamped;
						}
					}
				}
			}

			// The walker moves exactly as far as the pushed opponent could, so both stop together
			// at an edge.
			actor.energy = clamped;
			actor.groundY += actor.energy;
			actor.frameIndex |= 0x80000;
		} else if (state == 2) {
			if (actor.velX == 1) actor.energy = -(byte) actor.velY;
			else if (actor.velX == 0) actor.energy = (byte) actor.velY;
			actor.data.frame = (4 + (actor.velX & 0x1));
			actor.energy = clampMove(actor, actor.energy);
			actor.groundY += actor.energy;
			actor.frameIndex |= 0x80000;
		} else {
			// releasing the stick returns to idle.
			actor.data.frame = (FRAME_STAND_RIGHT + (actor.velX & 0x1));
			// Clears the walking bit 0x80000 set by the two walk branches.
			actor.frameIndex = flags & 0xFFF7FFFF;
		}
	}

	final void clearActors() {
		// Clearing every slot, not just the first actorCount, leaves no actor from an earlier
		// round reachable.
		for (int i = MAX_ACTORS - 1; i >= 0; i--)
			actors[i] = null;
		board.player2 = null;
		board.player1 = null;
		actorCount = 0;
	}

}
