/*
 * Drives the Records menu's leaderboard flow through GameHost: signing in from the icon and from
 * the login dialog, opening a leaderboard, reporting a survival score, signing out, and a failed
 * call's error dialog. GoogleSignIn and LeaderboardsClient keep static state (the signed-in
 * account, lastScores, failNextCall) that outlives a test. noAccount resets it on both sides of
 * every test. Sign-in requests are answered by handing a result to the activity's shadow after
 * checking their request code.
 */
package com.dalrevan.ChiKuneDoLite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.games.LeaderboardsClient;

@RunWith(RobolectricTestRunner.class)
public class LeaderboardTest {
    @Before
    @After
    public void noAccount() {
        GoogleSignIn.getClient(null, null).signOut();
        LeaderboardsClient.lastScores.clear();
        LeaderboardsClient.failNextCall = false;
    }

    /** Runs to the title menu and taps Records. */
    private static GameHost records() throws Exception {
        // The title menu is phase 10, reached within 600 frames. The 5 extra frames come before
        // the Records tap at (420, 253), and one more frame passes before menuState is read, which
        // must be 90.
        GameHost host = new GameHost().start();
        assertTrue(host.runTo(10, 600));
        host.frames(5);
        host.tap(420, 253);
        host.frame();
        assertEquals(90, host.menu());
        return host;
    }

    /** The dialog a dialog thread posts to the main thread. */
    private static void clickYes(GameHost host) throws Exception {
        // The dialog comes from posted work, so this polls up to 100 times, 10 ms apart (about one
        // second), running the main looper each time.
        for (int i = 0; i < 100 && ShadowAlertDialog.getLatestAlertDialog() == null; i++) {
            Thread.sleep(10);
            host.idle();
        }
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Without this reset, the next clickYes would find this old dialog at once and click it
        // instead of waiting for the new one.
        ShadowAlertDialog.reset();
        host.idle();
    }

    @Test
    public void signInLeaderboardScoreAndSignOut() throws Exception {
        GameHost host = records();
        ChiKuneDo game = host.game;
        ShadowActivity activity = shadowOf(game);
        assertFalse(game.leaderboardManager.isConnected()); // silent sign-in, no account
        host.tap(420, 36); // the sign-in icon
        host.frame();
        // Signed out, the icon starts sign-in for result with request code 9001. Answering
        // RESULT_CANCELED must leave the manager disconnected.
        ShadowActivity.IntentForResult request = activity.getNextStartedActivityForResult();
        assertEquals(9001, request.requestCode);
        activity.receiveResult(request.intent, Activity.RESULT_CANCELED, new Intent());
        assertFalse(game.leaderboardManager.isConnected());
        host.tap(120, 125); // Tournament leaderboard, signed out: the login dialog
        host.frame();
        clickYes(host);
        // Yes in the login dialog starts a second 9001 request. RESULT_OK with the account's
        // intent connects.
        request = activity.getNextStartedActivityForResult();
        assertEquals(9001, request.requestCode);
        activity.receiveResult(request.intent, Activity.RESULT_OK, GoogleSignIn.resultIntentFor("player"));
        assertTrue(game.leaderboardManager.isConnected());
        host.tap(120, 125);
        host.frame();
        // Once signed in, the same tap opens the leaderboard itself: request code 9004, with the
        // tournament id in the extra.
        request = activity.getNextStartedActivityForResult();
        assertEquals(9004, request.requestCode);
        assertEquals("leaderboard_tournament_score", request.intent.getStringExtra(LeaderboardsClient.EXTRA_LEADERBOARD_ID));
        host.renderer.reportSurvivalScore(1234); // what game over in survival calls
        // The score is recorded under the survival leaderboard's id as a Long.
        assertEquals(Long.valueOf(1234), LeaderboardsClient.lastScores.get("leaderboard_survival_score"));
        host.tap(420, 36); // signed in: the logout dialog
        host.frame();
        clickYes(host);
        assertFalse(game.leaderboardManager.isConnected());
    }

    @Test
    public void failedLeaderboardCallShowsTheErrorString() throws Exception {
        // An account signed in on an earlier run: the silent sign-in connects.
        GoogleSignIn.getSignedInAccountFromIntent(GoogleSignIn.resultIntentFor("player"));
        // The account set just above makes the silent sign-in during start connect without any
        // tap.
        GameHost host = records();
        assertTrue(host.game.leaderboardManager.isConnected());
        // Only the next leaderboard call fails, so the Survival tap must be the call that shows
        // the error.
        LeaderboardsClient.failNextCall = true;
        host.tap(120, 215); // Survival leaderboard
        host.frame();
        // The error is read from the latest Dialog's message view; the test only checks that the
        // text starts with the error and status 7.
        Dialog dialog = ShadowDialog.getLatestDialog();
        String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        assertTrue(message, message.startsWith("There was a problem getting the leaderboards. (status 7). "));
    }
}
