/*
 * Interprets a byte script of animation acts, one Sprite at a time: each call finds the command
 * list for the sprite's act id and value, then runs commands from its saved position until one
 * ends the pass. The position lives in the Sprite: pivotX caches the list start, pivotY is the
 * offset within it, and animFrames counts the delay between passes, so repeated calls step through
 * an act frame by frame. Commands set frame, source, offset and flag fields on the Sprite, and,
 * when an Entity is supplied, its position and boxes. executeWithRect loads a Block's box into the
 * shared context Entity for this and copies it back afterwards. Child sprites created by opcodes
 * 15 and 16 hang off next and run before their parent.
 */
package com.dalrevan.ChiKuneDoLite;

import app.engine.AssetFileStore;

final class ActionRunner {
    /**
     * Act data shared by every runner; interpretAct reads it through a local copy and does nothing
     * while it is null.
     */
    static byte[] script;
    /**
     * Single scratch Entity reused by every executeWithRect call on any runner, so its box fields
     * are overwritten on each call.
     */
    static Entity context = new Entity();
    /**
     * Used only by opcode 50 to reach the renderer; if it is null when that opcode runs, the
     * NullPointerException is caught in interpretAct and the pass stops.
     */
    ChiKuneDo game;

    /**
     * Zeroes the playback fields, including the cached start pivotX, so the next interpretAct
     * redoes the table lookup, starts from the first command and drops any child on next. Fields
     * not set here, such as hitPatternIndex and frameCopyTimer, keep their values.
     */
    static void resetAct(Sprite node) {
        node.index = 0;
        node.value = 0;
        node.paletteIndex = 0;
        node.typeFlags = 0;
        node.frameId = 0;
        node.srcX = 0;
        node.srcHeight = 0;
        node.frameHeight = 0;
        node.offsetX = 0;
        node.offsetY = 0;
        node.minX = 0;
        node.maxY = 0;
        node.animSpeed = 0;
        node.animFrames = 0;
        node.srcY = 0;
        node.srcWidth = 0;
        node.moveX = 0;
        node.moveY = 0;
        node.lastActId = 0;
        node.lastActValue = 0;
        node.pivotX = 0;
        node.pivotY = 0;
        node.next = null;
    }

    /**
     * Runs the act with no Entity, so opcodes that write into an Entity only advance past
     * their operands.
     */
    final void execute(Sprite node) {
        interpretAct(node, null);
    }

    /**
     * Seeds the shared context Entity with the block's box so that box commands can edit it. The
     * box is copied back, narrowed to short, only when typeFlags has bit 4, which opcode 7 sets;
     * that bit stays set on later calls until a reset, opcode 31 or opcode 32 replaces the flags.
     */
    final void executeWithRect(Sprite node, Block rect) {
        Entity state = context;
        state.boxLeft = rect.boxLeft;
        state.boxTop = rect.boxTop;
        state.boxRight = rect.boxRight;
        state.boxBottom = rect.boxBottom;
        interpretAct(node, state);
        if ((node.typeFlags & 4) != 0) {
            state = context;
            rect.boxLeft = (short) state.boxLeft;
            rect.boxTop = (short) state.boxTop;
            rect.boxRight = (short) state.boxRight;
            rect.boxBottom = (short) state.boxBottom;
        }
    }

    /**
     * Returns false when there is no node or script, the act id is 0, or the entry has no
     * commands. Otherwise it returns true, including after a caught exception. lastActId and
     * lastActValue hold the id and value seen on the last call.
     */
    final boolean interpretAct(Sprite node, Entity state) {
        try {
            byte[] actStream = script;
            if (node == null || actStream == null) {
                return false;
            }
            int actId = node.index;
            if (actId == 0) {
                return false;
            }
            // A change of act id or value restarts the act: resetAct clears all playback state,
            // then id and value are put back so the lookup below uses them.
            if (actId != node.lastActId || node.value != node.lastActValue) {
                int value = node.value;
                resetAct(node);
                if (state != null) {
                    // Clears the same Entity bit that opcode 45 sets or clears, so a restarted act
                    // begins with it off.
                    state.frameIndex &= 0xfbffffff;
                }
                node.index = actId;
                node.value = value;
            }
            // Recording the pair here means the next call with the same id and value continues
            // from pivotY instead of restarting.
            node.lastActId = node.index;
            node.lastActValue = node.value;
            Sprite child = node.next;
            if (child != null) {
                // The child always runs before this node's commands, with no Entity.
                execute(child);
            }
            // A pivotX of 0 means the start of the command list is not yet known; it is cached
            // here so the lookup runs once per act.
            if (node.pivotX == 0) {
                // Look up the act's table, then the entry for its value, to find where its commands start
                short tableBase = (short) ((AssetFileStore.readShort(0, actStream) << 1) + 2 + AssetFileStore.readShort(2 + (node.index << 1), actStream));
                // Example: with 10 read at offset 0, act id 3 and 40 read at offset 8, tableBase
                // is 10*2 + 2 + 40 = 62; for value 1 the entry is read at 64, and pivotX is 62
                // plus that entry.
                node.pivotX = (short) (tableBase + AssetFileStore.readShort((node.value << 1) + tableBase, actStream));
                // A computed start of 0 marks an entry with no commands; pivotX stays 0, so the
                // lookup repeats on every later call.
                if (node.pivotX == 0) {
                    node.pivotY = (short) 0;
                    return false;
                }
                node.pivotY = (short) 0;
            }
            // While a delay is pending, each call only counts it down by one and runs no commands,
            // so a delay of N skips the next N calls.
            if (node.animFrames > 0) {
                node.animFrames = (byte) (node.animFrames - 1);
                return true;
            }
            boolean isProcessingAct = true;
            while (isProcessingAct) {
                // Operands start two bytes after the opcode byte. Each handler except 113 advances
                // pivotY by its full command length, so the loop reaches the next command within
                // this same pass.
                int pathIdx = node.pivotX + node.pivotY;
                byte opcode = actStream[pathIdx];
                // Ends the pass and rewinds to the first command, so the act loops after the
                // delay.
                if (opcode == 119) {
                    node.animFrames = node.animSpeed;
                    node.pivotY = (short) 0;
                    isProcessingAct = false;
                } else if (opcode == 113) {
                    node.animFrames = (byte) (node.animFrames - 1);
                    if (node.animFrames <= 0) {
                        node.animFrames = node.animSpeed;
                        node.typeFlags = (short) ((node.typeFlags | 1) & -65);
                        isProcessingAct = false;
                    }
                } else if (opcode == 112) {
                    node.animFrames = node.animSpeed;
                    node.value = actStream[pathIdx + 2];
                    node.pivotY = (short) 0;
                    node.typeFlags |= 1;
                    isProcessingAct = false;
                } else if (opcode == 11) {
                    node.frameId = (short) (actStream[pathIdx + 2] + 1000);
                    node.srcHeight = (short) (((actStream[pathIdx + 3] & 255) + 256) & 255);
                    node.frameHeight = (short) (((actStream[pathIdx + 4] & 255) + 256) & 255);
                    node.pivotY = (short) (node.pivotY + 5);
                } else if (opcode == 12) {
                    node.frameId = (short) (actStream[pathIdx + 2] + 2000);
                    node.srcHeight = (short) actStream[pathIdx + 3];
                    node.frameHeight = (short) actStream[pathIdx + 4];
                    node.pivotY = (short) (node.pivotY + 5);
                } else if (opcode == 15) {
                    if (node.next == null) {
                        Sprite node3 = new Sprite();
                        node.next = node3;
                        // As for opcode 16, lastActId and lastActValue take id and value so that
                        // the child's first run keeps the offsets.
                        node3.lastActId = node3.index = actStream[pathIdx + 2];
                        node3.lastActValue = node3.value = actStream[pathIdx + 3];
                        node3.minX = (short) (actStream[pathIdx + 4] * 2);
                        node3.maxY = (short) (actStream[pathIdx + 5] * 2);
                        execute(node3);
                    }
                    node.pivotY = (short) (node.pivotY + 6);
                } else if (opcode == 16) {
                    if (node.next == null) {
                        Sprite effectNode = new Sprite();
                        node.next = effectNode;
                        // Copying id and value into lastActId and lastActValue lets the child's
                        // first run skip the reset at the top.
                        effectNode.lastActId = effectNode.index = actStream[pathIdx + 2];
                        effectNode.lastActValue = effectNode.value = actStream[pathIdx + 3];
                        effectNode.minX = (short) (actStream[pathIdx + 4] * 2);
                        effectNode.maxY = (short) (actStream[pathIdx + 5] * 2);
                        // Differs from opcode 15 only in this palette bit and in being one byte
                        // longer.
                        effectNode.paletteIndex |= 32;
                        execute(effectNode);
                    }
                    node.pivotY = (short) (node.pivotY + 7);
                } else if (opcode == 50) {
                    this.game.renderer.pendingSoundId = actStream[pathIdx + 2];
                    node.pivotY = (short) (node.pivotY + 3);
                } else if (opcode == 127) {
                    node.animFrames = node.animSpeed;
                    node.pivotY = (short) (node.pivotY + 2);
                    isProcessingAct = false;
                } else {
                    // In the handlers below, commands that write to the Entity still advance past
                    // their operands when state is null.
                    if (opcode != 3) {
                        if (opcode == 9) {
                            if (state != null) {
                                // The operands are doubled into moveX and moveY, and the step is
                                // added to the Entity position each time this command runs.
                                node.moveX = (byte) (actStream[pathIdx + 2] * 2);
                                node.moveY = (byte) (actStream[pathIdx + 3] * 2);
                                state.x += node.moveX;
                                state.y += node.moveY;
                            }
                            node.pivotY = (short) (node.pivotY + 4);
                        } else if (opcode == 8) {
                            if (state != null) {
                                state.attackLeft = actStream[pathIdx + 2] * 2;
                                state.attackTop = actStream[pathIdx + 3] * 2;
                                state.attackRight = actStream[pathIdx + 4] * 2;
                                state.attackBottom = actStream[pathIdx + 5] * 2;
                                // Bit 16 marks that an attack box was written; it is set only when
                                // an Entity was given.
                                node.typeFlags |= 16;
                            }
                            node.pivotY = (short) (node.pivotY + 6);
                        } else if (opcode == 7) {
                            if (state != null) {
                                state.boxLeft = actStream[pathIdx + 2] * 2;
                                state.boxTop = actStream[pathIdx + 3] * 2;
                                state.boxRight = actStream[pathIdx + 4] * 2;
                                state.boxBottom = actStream[pathIdx + 5] * 2;
                                node.typeFlags |= 4;
                                // An all-zero box sets hitStun bit 524288, and any other box
                                // clears it, so the bit follows whether the current box is empty.
                                if (state.boxLeft == 0 && state.boxTop == 0 && state.boxRight == 0 && state.boxBottom == 0) {
                                    state.hitStun = 524288 | state.hitStun;
                                } else {
                                    state.hitStun = -524289 & state.hitStun;
                                }
                            }
                            node.pivotY = (short) (node.pivotY + 6);
                        } else if (opcode == 6) {
                            // Both offsets come from 16-bit reads and are doubled.
                            node.offsetX = (short) (AssetFileStore.readShort(pathIdx + 2, actStream) * 2);
                            node.offsetY = (short) (AssetFileStore.readShort(pathIdx + 4, actStream) * 2);
                            node.pivotY = (short) (node.pivotY + 6);
                        } else if (opcode == 5) {
                            // The operand is doubled and raised to at least 1, so 3 gives 6 and 0
                            // gives 1. Later commands in this pass still run, but the delay then
                            // skips that many calls.
                            node.animSpeed = (byte) (actStream[pathIdx + 2] * 2.0f);
                            if (node.animSpeed <= 0) {
                                node.animSpeed = (byte) 1;
                            }
                            node.animFrames = node.animSpeed;
                            node.pivotY = (short) (node.pivotY + 3);
                        } else if (opcode != 4) {
                            if (opcode == 21) {
                                node.paletteIndex |= 1;
                                node.pivotY = (short) (node.pivotY + 2);
                            } else if (opcode == 22) {
                                node.paletteIndex |= 32;
                                node.pivotY = (short) (node.pivotY + 4);
                            } else if (opcode == 20) {
                                node.paletteIndex = 0;
                                node.pivotY = (short) (node.pivotY + 2);
                            } else if (opcode == 30) {
                                node.typeFlags &= -3;
                                node.pivotY = (short) (node.pivotY + 2);
                            } else if (opcode == 31) {
                                // Replaces all flags with just bit 2, dropping bits such as 4 and
                                // 16 set by earlier commands.
                                node.typeFlags = 2;
                                node.pivotY = (short) (node.pivotY + 2);
                            } else if (opcode == 32) {
                                // The four source values are 16-bit reads at +3, +5, +7 and +9,
                                // and the flags are replaced with 8, which opcode 3 later clears.
                                node.frameId = (short) actStream[pathIdx + 2];
                                node.srcY = AssetFileStore.readShort(pathIdx + 3, actStream);
                                node.srcWidth = AssetFileStore.readShort(pathIdx + 5, actStream);
                                node.srcHeight = AssetFileStore.readShort(pathIdx + 7, actStream);
                                node.frameHeight = AssetFileStore.readShort(pathIdx + 9, actStream);
                                node.pivotY = (short) (node.pivotY + 11);
                                node.typeFlags = 8;
                            } else if (opcode == 40) {
                                // Bit 32 marks that hitPatternIndex was set by this act.
                                node.hitPatternIndex = actStream[pathIdx + 2];
                                node.pivotY = (short) (node.pivotY + 3);
                                node.typeFlags |= 32;
                            } else if (opcode == 41) {
                                if (actStream[pathIdx + 2] == 0) {
                                    node.typeFlags &= -65;
                                } else {
                                    node.typeFlags |= 64;
                                }
                                node.pivotY = (short) (node.pivotY + 3);
                            } else if (opcode == 42) {
                                node.typeFlags |= 128;
                                node.pivotY = (short) (node.pivotY + 2);
                            } else if (opcode == 43) {
                                node.typeFlags |= 256;
                                node.pivotY = (short) (node.pivotY + 2);
                            } else if (opcode == 45) {
                                if (state != null) {
                                    if (actStream[pathIdx + 2] == 1) {
                                        // Sets frameIndex bit 67108864 for an operand of 1 and
                                        // clears it for any other operand.
                                        state.frameIndex |= 67108864;
                                    } else {
                                        state.frameIndex &= 0xfbffffff;
                                    }
                                }
                                node.pivotY = (short) (node.pivotY + 3);
                            } else if (opcode == 46) {
                                // Writes GameRenderer statics, so the shake is shared by all
                                // sprites, not kept on this one.
                                GameRenderer.shakeFrames = actStream[pathIdx + 2];
                                GameRenderer.shakeLevel = 3;
                                node.pivotY = (short) (node.pivotY + 3);
                            } else if (opcode == 44) {
                                if (actStream[pathIdx + 2] == 1) {
                                    node.typeFlags |= 1024;
                                } else {
                                    node.typeFlags &= -1025;
                                }
                                // The operand at +3 sets frameCopyTimer whichever way bit 1024
                                // went.
                                node.frameCopyTimer = actStream[pathIdx + 3];
                                node.pivotY = (short) (node.pivotY + 4);
                            } else {
                                // Any other opcode ends the pass and rewinds to the first command.
                                node.pivotY = (short) 0;
                                isProcessingAct = false;
                            }
                        } else {
                            // srcX takes the operand as 0 to 255.
                            node.srcX = (short) ((actStream[pathIdx + 2] + 256) & 255);
                            node.pivotY = (short) (node.pivotY + 3);
                        }
                    } else {
                        // For opcode 3, works like opcode 11 but keeps the frame id unshifted, and
                        // it clears bit 8 set by opcode 32.
                        node.frameId = (short) actStream[pathIdx + 2];
                        node.srcHeight = (short) (((actStream[pathIdx + 3] & 255) + 256) & 255);
                        node.frameHeight = (short) (((actStream[pathIdx + 4] & 255) + 256) & 255);
                        node.pivotY = (short) (node.pivotY + 5);
                        node.typeFlags &= -9;
                    }
                }
            }
        } catch (Exception e) {
            // Any exception, such as an index past the end of the script, is reported with the act
            // id and value. Execution then falls through to return true with pivotY left where it
            // stopped, so the next call retries that command.
            System.out.println(new StringBuilder("get_act(...) 解碼錯誤!! Act( ").append(node.index).append(",").append(node.value).append(" )").toString());
        }
        return true;
    }
}
