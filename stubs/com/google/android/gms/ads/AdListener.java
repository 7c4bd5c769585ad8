/*
 * Stand-in for the Google Mobile Ads SDK (AdListener), written for this project from its calls;
 * not the SDK's code. Only the two callbacks the project overrides.
 */
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdFailedToLoad(LoadAdError error) {
    }

    public void onAdLoaded() {
    }
}
