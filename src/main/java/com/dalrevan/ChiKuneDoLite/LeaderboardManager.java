/*
 * Connects the game to Google Play Games sign-in and leaderboards. A sign-in, silent through
 * SilentSignInThread or interactive through signIn and onActivityResult, stores a
 * LeaderboardsClient, and a null client means not connected, so showLeaderboard and submitScore
 * then do nothing. signOut and failed sign-ins clear the client. Leaderboard ids are string
 * resource ids, resolved with getString.
 */
package com.dalrevan.ChiKuneDoLite;

import android.content.Intent;
import android.util.Log;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.LeaderboardsClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

public final class LeaderboardManager {
    ChiKuneDo activity;
    GoogleSignInClient signInClient;
    private LeaderboardsClient leaderboardsClient;

    /**
     * Only drops the cached client; the Google sign-in itself is not changed here.
     */
    static void disconnect(LeaderboardManager manager) {
        Log.d("GameRanking", "onDisconnected()");
        manager.leaderboardsClient = null;
    }

    static void connect(LeaderboardManager manager, GoogleSignInAccount acct) {
        Log.d("GameRanking", "onConnected(): connected to Google APIs");
        manager.leaderboardsClient = Games.getLeaderboardsClient(manager.activity, acct);
    }

    /**
     * The cached client is only the connected check; the intent comes from a client built for the
     * last signed-in account. Success starts the leaderboard screen with request code 9004;
     * failure shows a dialog with the exception and its API status code, 0 when it is not an
     * ApiException. Exceptions while setting this up are swallowed.
     */
    public final void showLeaderboard(int leaderboardId) {
        if (leaderboardsClient == null) return;
        try {
            ChiKuneDo act = activity;
            Games.getLeaderboardsClient(act, GoogleSignIn.getLastSignedInAccount(act))
                    .getLeaderboardIntent(activity.getString(leaderboardId))
                    .addOnSuccessListener(new OnSuccessListener<Intent>() {
                        @Override
                        public void onSuccess(Intent intent) {
                            activity.startActivityForResult(intent, 9004);
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(Exception e) {
                            String message = activity.getString(R.string.leaderboards_exception);
                            int status = 0;
                            if (e instanceof ApiException) {
                                status = ((ApiException) e).getStatusCode();
                            }
                            String message2 = activity.getString(R.string.status_exception_error, message, status, e);
                            androidx.appcompat.app.AlertDialog.Builder dialogBuilder = new androidx.appcompat.app.AlertDialog.Builder(activity);
                            dialogBuilder.setMessage(message2);
                            dialogBuilder.setNeutralButton(android.R.string.ok, null);
                            dialogBuilder.create().show();
                        }
                    });
        } catch (Exception e) {
        }
    }

    public final void submitScore(int leaderboardId, int score) {
        if (leaderboardsClient == null) return;
        // The int score is widened to the long the API takes.
        leaderboardsClient.submitScore(activity.getString(leaderboardId), (long) score);
    }

    /**
     * Builds the client only once with the default games sign-in options; later calls keep the
     * first one.
     */
    final void initSignInClient() {
        if (signInClient != null) return;
        GoogleSignInOptions opts = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN).build();
        signInClient = GoogleSignIn.getClient(activity, opts);
    }

    /**
     * Handles only request code 9001, the one signIn uses. On success it points Games popups at
     * the game layout view and caches a leaderboards client; an ApiException from the result means
     * sign-in failed and the client is cleared.
     */
    public final void onActivityResult(int requestCode, Intent data) {
        if (requestCode == 9001) {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            try {
                GoogleSignInAccount acct = task.getResult(ApiException.class);
                Games.getGamesClient(activity, acct).setViewForPopups(activity.findViewById(R.id.game_layout));
                Log.d("GameRanking", "onConnected(): connected to Google APIs");
                leaderboardsClient = Games.getLeaderboardsClient(activity, acct);
            } catch (ApiException e) {
                Log.d("GameRanking", "onDisconnected()");
                leaderboardsClient = null;
            }
        }
    }

    public final boolean isConnected() {
        return leaderboardsClient != null;
    }

    /**
     * Does nothing without a client or a signed-in account; the cached client is dropped when
     * sign-out completes, whether or not it succeeded.
     */
    public final void signOut() {
        if (signInClient == null) return;
        Log.d("GameRanking", "signOut()");
        if (GoogleSignIn.getLastSignedInAccount(activity) == null) {
            Log.w("GameRanking", "signOut() called, but was not signed in!");
            return;
        }
        signInClient.signOut().addOnCompleteListener(activity, new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
                boolean successful = task.isSuccessful();
                StringBuilder sb = new StringBuilder();
                sb.append("signOut(): ");
                sb.append(successful ? "success" : "failed");
                Log.d("GameRanking", sb.toString());
                disconnect(LeaderboardManager.this);
            }
        });
    }

    /**
     * Requires initSignInClient to have run; the result arrives in onActivityResult with code
     * 9001.
     */
    public final void signIn() {
        if (signInClient == null) return;
        activity.startActivityForResult(signInClient.getSignInIntent(), 9001);
    }
}
