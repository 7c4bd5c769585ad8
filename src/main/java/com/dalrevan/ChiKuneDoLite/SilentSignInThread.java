/*
 * Tries a Google sign-in without user interaction and updates the LeaderboardManager's connection
 * with the result. The work runs on the UI thread: the sign-in client is created if needed, and
 * the completion listener, bound to the activity, connects on success or clears the client on
 * failure.
 */
package com.dalrevan.ChiKuneDoLite;

import android.util.Log;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

final class SilentSignInThread extends Thread {
    final LeaderboardManager manager;

    SilentSignInThread(LeaderboardManager mgr) {
        super();
        manager = mgr;
    }

    @Override
    public void run() {
        manager.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                manager.initSignInClient();
                if (manager.signInClient == null) return;
                Log.d("GameRanking", "signInSilently()");
                manager.signInClient.silentSignIn().addOnCompleteListener(
                        manager.activity, new OnCompleteListener<GoogleSignInAccount>() {
                            @Override
                            public void onComplete(Task<GoogleSignInAccount> task) {
                                if (task.isSuccessful()) {
                                    Log.d("GameRanking", "signInSilently(): success");
                                    // The account from the task goes to connect, which builds the
                                    // leaderboards client; on failure the exception is logged and
                                    // the manager is left disconnected.
                                    LeaderboardManager.connect(manager, task.getResult());
                                } else {
                                    Log.d("GameRanking", "signInSilently(): failure", task.getException());
                                    LeaderboardManager.disconnect(manager);
                                }
                            }
                        });
            }
        });
    }
}
