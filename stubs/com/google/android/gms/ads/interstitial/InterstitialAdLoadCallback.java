/*
 * Stand-in for the Google Mobile Ads SDK (InterstitialAdLoadCallback), written for this project
 * from its calls; not the SDK's code.
 */
package com.google.android.gms.ads.interstitial;

import com.google.android.gms.ads.LoadAdError;

public abstract class InterstitialAdLoadCallback {
    public void onAdFailedToLoad(LoadAdError error) {
    }

    public void onAdLoaded(InterstitialAd ad) {
    }
}
