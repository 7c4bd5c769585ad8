/*
 * Stand-in for Google Sign-In (GoogleSignInAccount), written for this project from its calls;
 * not the SDK's code. An account is only made by GoogleSignIn from a result intent a test built.
 */
package com.google.android.gms.auth.api.signin;

public class GoogleSignInAccount {
    private final String displayName;

    GoogleSignInAccount(String displayName) {
        this.displayName = displayName;
    }

    /** For tests: the name given to GoogleSignIn.resultIntentFor. */
    public String getDisplayName() {
        return displayName;
    }
}
