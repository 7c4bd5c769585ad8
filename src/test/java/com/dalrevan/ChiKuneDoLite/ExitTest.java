/*
 * Covers both exit paths from the title screen: back opens the game's own dialog, or, when the
 * remote value Exit_medium_state is false, a system AlertDialog posted from ExitDialogThread. In
 * these checks runState is 0 while that dialog waits, 2 while play runs and 3 once the game has
 * ended.
 */
package com.dalrevan.ChiKuneDoLite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

@RunWith(RobolectricTestRunner.class)
public class ExitTest {
    @After
    public void dropRemoteValues() {
        // reset() is static, so without it a value set by one test would carry over into the next.
        FirebaseRemoteConfig.reset();
    }

    /**
     * Both tests start on menu 20 of phase 10, the title.
     */
    private static GameHost title() throws Exception {
        GameHost host = new GameHost().start();
        assertTrue(host.runTo(10, 600));
        host.frames(5);
        assertEquals(20, host.menu());
        return host;
    }

    /** Taps the picture's (x, y), then lets the game act. */
    private static void tap(GameHost host, int x, int y) {
        host.tap(x, y);
        host.frame();
    }

    /** The system dialog comes from ExitDialogThread through the main thread's queue. */
    private static AlertDialog systemDialog(GameHost host, AlertDialog before) throws Exception {
        // Polls up to 100 times 5 ms apart, idling the main looper, until the latest dialog
        // differs from before; passing the previous one lets the same helper wait for each new
        // dialog.
        for (int i = 0; i < 100 && ShadowAlertDialog.getLatestAlertDialog() == before; i++) {
            Thread.sleep(5);
            host.idle();
        }
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotSame(before, dialog);
        assertTrue(dialog.isShowing());
        return dialog;
    }

    @Test
    public void backOnTheTitleAsksInTheGameAndYesEndsIt() throws Exception {
        GameHost host = title();
        host.back();
        assertEquals(10, host.field("exitDialogState"));
        // The dialog holds the screen: the title menu's buttons do nothing.
        tap(host, 420, 73);
        assertEquals(10, host.phase());
        assertEquals(20, host.menu());
        tap(host, 162, 222); // Yes
        host.frame();
        assertTrue(host.game.isFinishing());
        assertEquals(3, host.renderer.runState);
        assertTrue(host.uncaught.isEmpty());
    }

    @Test
    public void withExitMediumOffTheSystemDialogAsks() throws Exception {
        FirebaseRemoteConfig.setRemoteValue("Exit_medium_state", "false");
        GameHost host = title();
        // The value is set before title() so the game sees it while starting.
        assertFalse(host.game.exitMediumEnabled);
        host.back();
        AlertDialog dialog = systemDialog(host, null);
        assertEquals("EXIT GAME", shadowOf(dialog).getTitle().toString());
        assertEquals(0, host.renderer.runState); // the game waits
        // frameCount does not move over three frames while the dialog is open.
        int frames = host.renderer.frameCount;
        host.frames(3);
        assertEquals(frames, host.renderer.frameCount);
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        host.idle();
        assertEquals(2, host.renderer.runState);
        assertFalse(host.game.isFinishing());

        host.back();
        dialog = systemDialog(host, dialog);
        // Cancelling resumes play just as No does.
        dialog.cancel();
        host.idle();
        assertEquals(2, host.renderer.runState);

        host.back();
        dialog = systemDialog(host, dialog);
        // Only Yes finishes the activity and sets runState 3.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.idle();
        assertEquals(3, host.renderer.runState);
        assertTrue(host.game.isFinishing());
        assertTrue(host.uncaught.isEmpty());
    }
}
