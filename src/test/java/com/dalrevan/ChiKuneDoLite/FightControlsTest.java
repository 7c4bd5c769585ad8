package com.dalrevan.ChiKuneDoLite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.engine.AssetFileStore;
import app.engine.Rect;
import app.engine.SpriteRenderer;

@RunWith(RobolectricTestRunner.class)
public class FightControlsTest {
    // The fight pad (GameRenderer.showTouchPad): the stick's centre; a finger 60 px off it tilts it.
    private static final int STICK_X = 74;
    private static final int STICK_Y = 247;
    private static final int FLOOR = 648;

    private GameHost host;
    private Entity player;
    private Entity opponent;

    private void startFight() throws Exception {
        host = new GameHost().startFight();
        player = host.renderer.board.headNode;
        opponent = host.renderer.board.tailNode;
    }

    /** Holds the stick tilted by (dx, dy) for the given frames; the finger stays down. */
    private void stick(int dx, int dy, int frames) {
        for (int i = 0; i < frames; i++) {
            host.touch(MotionEvent.ACTION_MOVE, STICK_X + dx, STICK_Y + dy);
            host.frame();
        }
    }

    /** Frames until the player stands free: no action, jump, landing, hit or guard under way. */
    private void untilFree() {
        for (int i = 0; i < 200 && ((player.frameIndex & 0x08C70000) != 0 || host.renderer.flashing); i++) {
            host.frame();
        }
        assertEquals(0, player.frameIndex & 0x08C70000);
    }

    @Test
    public void stickAndButtonsWalkGuardJumpAttackAndSpecial() throws Exception {
        startFight();
        // Walk: the stick toward the opponent walks in (walk pose 2 + facing), away walks back.
        int start = player.x;
        host.touch(MotionEvent.ACTION_DOWN, STICK_X + 60, STICK_Y);
        stick(60, 0, 6);
        assertTrue(player.x > start);
        assertEquals(2, player.data.value & ~1);
        int in = player.x;
        stick(-60, 0, 4);
        assertTrue(player.x < in);
        assertEquals(4, player.data.value & ~1);
        host.touch(MotionEvent.ACTION_UP, STICK_X - 60, STICK_Y);
        host.frame();

        // Guard: close in; with both fighters free the opponent swings (as its AI does) while the
        // stick is held away: the player takes the guard pose and the punch deals a quarter
        // (misc.dat's guard divisor 4).
        for (int tries = 0; (opponent.frameIndex & 0x10000) != 0
                || opponent.x - player.x > 50; tries++) {
            assertTrue(tries < 5);
            untilFree();
            host.touch(MotionEvent.ACTION_DOWN, STICK_X + 60, STICK_Y);
            for (int i = 0; i < 200 && opponent.x - player.x > 50; i++) {
                stick(60, 0, 1);
            }
            host.touch(MotionEvent.ACTION_UP, STICK_X + 60, STICK_Y);
            host.frame();
            untilFree();
        }
        int life = player.life;
        host.renderer.setActorState(opponent, 10);
        host.touch(MotionEvent.ACTION_DOWN, STICK_X - 60, STICK_Y);
        boolean guarded = false;
        for (int i = 0; i < 15 && player.life == life; i++) {
            stick(-60, 0, 1);
            guarded |= (player.frameIndex & 0x08000000) != 0;
        }
        assertTrue(guarded);
        int full = GameData.levelTable[opponent.comboByte][0];
        assertEquals(full / GameData.unlocks[14], life - player.life);
        host.touch(MotionEvent.ACTION_UP, STICK_X - 60, STICK_Y);
        host.frames(2);
        assertEquals(0, player.frameIndex & 0x08000000);
        untilFree();
        // From here the opponent's AI holds still (its decisions wait while stateByte is above 0),
        // so a random punch of its own does not land in the checks below.
        opponent.stateByte = 100;

        // Jump: stick up; the player rises, lands, and can jump again once the lock has run out.
        for (int jump = 0; jump < 2; jump++) {
            host.hold(STICK_X, STICK_Y - 60, 2);
            assertTrue("jump " + jump, player.y < FLOOR);
            untilFree();
            assertEquals(FLOOR, player.y);
        }

        // Attack button: a punch (action state 10).
        host.hold(420, 204, 1);
        assertEquals(10, player.animTick);
        untilFree();

        // Special: refused while the gauge is short of full; with it full it fires (state 20)
        // and empties the gauge.
        host.hold(330, 279, 1);
        assertEquals(0, player.animTick);
        player.power = player.maxPower;
        host.hold(330, 279, 1);
        assertEquals(20, player.animTick);
        assertEquals(0, player.power);
        untilFree();

        // Combo: down then toward (fighter 1's {8, 1}) throws the projectile (state 15).
        int effects = host.field("effectCount");
        host.touch(MotionEvent.ACTION_DOWN, STICK_X, STICK_Y + 60);
        stick(0, 60, 2);
        stick(60, 0, 2);
        host.touch(MotionEvent.ACTION_UP, STICK_X + 60, STICK_Y);
        host.frame();
        assertEquals(15, player.animTick);
        for (int i = 0; i < 10 && host.field("effectCount") == effects; i++) {
            host.frame();
        }
        assertTrue(host.field("effectCount") > effects);

        // Round clock: one unit every 31 frames; at zero time is up and the side with more life
        // takes the round (animStep 9 head, 10 tail, 12 even).
        int clock = host.renderer.countdown[1];
        host.frames(31);
        assertEquals(clock - 1, host.renderer.countdown[1]);
        host.renderer.countdown[1] = 0;
        assertTrue(host.runTo(200, 40));
        int head = player.life;
        int tail = opponent.life;
        assertEquals(head > tail ? 9 : head < tail ? 10 : 12, host.field("animStep"));
        assertTrue(host.uncaught.isEmpty());
    }

    /** Fingers as a device reports them: pointer ids and points of the picture, by pointer index. */
    private void fingers(int action, int[] ids, int... points) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[ids.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[ids.length];
        for (int i = 0; i < ids.length; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = ids[i];
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = points[2 * i] / SpriteRenderer.scaleX;
            coords[i].y = points[2 * i + 1] / SpriteRenderer.scaleY + SpriteRenderer.scrollPos;
        }
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, ids.length, properties, coords,
                0, 0, 1f, 1f, 0, 0, 0, 0);
        host.game.onTouchEvent(event);
        event.recycle();
        host.frame();
    }

    @Test
    public void aFingerStaysOnTheAttackButtonAfterAnEarlierFingerLifts() throws Exception {
        startFight();
        int[] stick = {STICK_X + 60, STICK_Y};
        int[] free = {240, 150};
        int[] attack = {420, 204};
        fingers(MotionEvent.ACTION_DOWN, new int[] {0}, stick[0], stick[1]);
        fingers(MotionEvent.ACTION_POINTER_DOWN | (1 << 8), new int[] {0, 1}, stick[0], stick[1], free[0], free[1]);
        fingers(MotionEvent.ACTION_POINTER_DOWN | (2 << 8), new int[] {0, 1, 2},
                stick[0], stick[1], free[0], free[1], attack[0], attack[1]);
        fingers(MotionEvent.ACTION_POINTER_UP | (1 << 8), new int[] {0, 1, 2},
                stick[0], stick[1], free[0], free[1], attack[0], attack[1]);
        // Pointer ids 0 and 2 now sit at indices 0 and 1.
        fingers(MotionEvent.ACTION_MOVE, new int[] {0, 2}, stick[0], stick[1], attack[0], attack[1]);
        assertTrue(host.renderer.inputState.isDown(12));
        fingers(MotionEvent.ACTION_POINTER_UP | (1 << 8), new int[] {0, 2}, stick[0], stick[1], attack[0], attack[1]);
        assertFalse(host.renderer.inputState.isDown(12));
        assertTrue(host.uncaught.isEmpty());
    }

    @Test
    public void aiWaitingOnItsActEndsTheTick() throws Exception {
        startFight();
        // ai.dat row 10 ends with op 63 (at 28): wait for the act to finish, then take row 1.
        short[] script = GameData.mapData[10];
        assertEquals(63, script[28]);
        opponent.spriteY = 10;
        opponent.frameOffsets = script;
        opponent.animIndex = 28;
        opponent.frameIndex &= ~0x08810000;
        opponent.frameTick &= ~1;
        opponent.stateByte = 0;
        opponent.height = 0;
        opponent.data.typeFlags &= ~1;
        Thread tick = new Thread(() -> host.renderer.updateSprite(opponent));
        tick.setDaemon(true);
        tick.start();
        tick.join(5000);
        assertFalse("the tick ends while the act runs", tick.isAlive());
        assertEquals(28, opponent.animIndex);
        assertEquals(10, opponent.spriteY);
    }

    /**
     * The input state alone (the game's events bring neither case): a finger dragged on the stick
     * (touch flag 4, which buttons take as a press) holds its direction key, and a key pressed and
     * released within one frame ends released, not held.
     */
    @Test
    public void stickDragHoldsItsKeyAndAKeyTappedWithinAFrameIsReleased() {
        AssetFileStore input = new AssetFileStore();
        input.init(RuntimeEnvironment.getApplication());
        Rect stick = new Rect(); // as showTouchPad's: hit-tested, a stick, centre and half sizes
        stick.flags = 0x81000000;
        stick.x = STICK_X;
        stick.y = STICK_Y;
        stick.width = 70;
        stick.height = 70;
        input.addTouchZone(stick);
        input.touchCount = 1;
        input.setTouch(0, STICK_X + 60, STICK_Y, 4);
        input.update();
        assertTrue(input.isDown(22)); // right
        input.markPressed(12, (byte) 1); // the attack button's key
        input.markPressed(12, (byte) 2);
        input.update();
        assertTrue(input.hasReleaseFlag(12));
        assertFalse(input.isDown(12));
    }
}
