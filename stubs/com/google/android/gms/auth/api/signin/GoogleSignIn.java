/*
 * Stand-in for Google Sign-In (GoogleSignIn), written for this project from its calls; not the
 * SDK's code. There is no Google account on this device and no sign-in screen: a sign-in
 * succeeds only with a result intent that a test built with resultIntentFor.
 */
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class GoogleSignIn {
    static final String ACTION_SIGN_IN = "com.google.android.gms.auth.api.signin.STAND_IN_SIGN_IN";
    private static final String EXTRA_ACCOUNT_NAME = "stand_in_account_name";
    /** 12501: the user closed the sign-in screen. */
    private static final int SIGN_IN_CANCELLED = 12501;

    /** The account signed in, or null. */
    static volatile GoogleSignInAccount signedIn;

    private GoogleSignIn() {
    }

    /**
     * Test hook: the result intent a sign-in screen would send back for the account name.
     */
    public static Intent resultIntentFor(String accountName) {
        return new Intent().putExtra(EXTRA_ACCOUNT_NAME, accountName);
    }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient();
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        return signedIn;
    }

    /**
     * Succeeds and signs in when the intent carries an account (see resultIntentFor); any other
     * intent, or none, fails with an ApiException SIGN_IN_CANCELLED (12501).
     */
    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String name = data == null ? null : data.getStringExtra(EXTRA_ACCOUNT_NAME);
        if (name == null) {
            return Tasks.forException(new ApiException(new Status(SIGN_IN_CANCELLED)));
        }
        GoogleSignInAccount account = new GoogleSignInAccount(name);
        signedIn = account;
        return Tasks.forResult(account);
    }
}
