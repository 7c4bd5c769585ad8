package com.dalrevan.ChiKuneDoLite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PauseMenuTest {
    // The pause menu's entries (GameRenderer.buildMainMenu), drawn as icons down the left edge.
    private static final int ENTRY_X = 60;
    private static final int RESUME_Y = 73;
    private static final int MOVES_Y = 133;
    private static final int OPTIONS_Y = 193;
    private static final int QUIT_Y = 253;

    private GameHost host;

    /** Taps the picture's (x, y); one more frame lets the game act on the release. */
    private void tap(int x, int y) {
        host.tap(x, y);
        host.frame();
    }

    private void assertPaused() throws Exception {
        assertEquals(20, host.phase());
        assertEquals(20, host.menu());
        assertTrue(host.renderer.busy);
    }

    @Test
    public void pauseButtonAndBackKeyOpenTheMenuAndEachEntryWorks() throws Exception {
        host = new GameHost().startFight();
        GameRenderer game = host.renderer;
        tap(424, 80); // the pause button
        assertPaused();
        // The fight stands still: no clock, no moves.
        int clock = game.countdown[1];
        int opponentX = game.board.tailNode.x;
        host.frames(40);
        assertEquals(clock, game.countdown[1]);
        assertEquals(opponentX, game.board.tailNode.x);

        // Move list: its arrows page through the fighters; the back key returns to the menu.
        tap(ENTRY_X, MOVES_Y);
        assertEquals(50, host.menu());
        assertEquals(0, host.field("speed"));
        tap(425, 217); // the down arrow
        assertEquals(1, host.field("speed"));
        host.back();
        assertPaused();

        // Options, then Cancel: back to the menu.
        tap(ENTRY_X, OPTIONS_Y);
        host.frame();
        assertEquals(75, host.menu());
        tap(415, 280);
        for (int i = 0; i < 60 && host.menu() != 20; i++) {
            host.frame();
        }
        host.frames(3);
        assertPaused();

        // Resume: the fight and its pad are back (the attack button punches).
        tap(ENTRY_X, RESUME_Y);
        assertFalse(game.busy);
        assertFalse(game.active);
        host.frames(31);
        assertEquals(clock - 1, game.countdown[1]);
        tap(420, 204);
        assertEquals(10, game.board.headNode.animTick);

        // The back key in a fight opens the same menu; Quit goes to the title menu.
        host.back();
        assertPaused();
        tap(ENTRY_X, QUIT_Y);
        assertTrue(host.runTo(10, 60));
        assertTrue(game.titleMode);
        host.frames(10);
        assertEquals(20, host.menu());
        // and a new tournament starts from there (the story, seen once, is skipped)
        tap(420, 73);
        assertTrue(host.runTo(30, 200));
        assertFalse(game.busy);
        assertTrue(host.uncaught.isEmpty());
    }
}
