/*
 * Stand-in for the Google Mobile Ads SDK (FullScreenContentCallback), written for this project
 * from its calls; not the SDK's code.
 */
package com.google.android.gms.ads;

public abstract class FullScreenContentCallback {
    public void onAdDismissedFullScreenContent() {
    }

    public void onAdFailedToShowFullScreenContent(AdError error) {
    }

    public void onAdShowedFullScreenContent() {
    }
}
