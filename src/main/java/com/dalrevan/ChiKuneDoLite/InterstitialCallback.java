/*
 * Receives full-screen events for the loaded interstitial and keeps AdManager's fields in step.
 * Being shown clears the stored ad so the same object is not shown twice. Dismissal clears the
 * showing flag, returns the renderer to state 2 and resets its flags, counts the showing and
 * starts loading the next ad.
 */
package com.dalrevan.ChiKuneDoLite;

import android.util.Log;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;

final class InterstitialCallback extends FullScreenContentCallback {
    final AdManager adManager;

    InterstitialCallback(AdManager manager) {
        super();
        adManager = manager;
    }

    @Override
    public void onAdDismissedFullScreenContent() {
        super.onAdDismissedFullScreenContent();
        adManager.interstitialShowing = false;
        Log.d("GameAds", "The ad was dismissed.");
        if (adManager.controller != null) {
            adManager.controller.setState(2);
            adManager.controller.resetFlags();
        }
        adManager.interstitialShownCount = adManager.interstitialShownCount + 1;
        adManager.interstitial = null;
        adManager.loadInterstitial();
    }

    @Override
    public void onAdFailedToShowFullScreenContent(AdError error) {
        super.onAdFailedToShowFullScreenContent(error);
        Log.d("GameAds", "The ad failed to show.");
        // Marks the interstitial failed; with interstitial null, the next showInterstitial starts
        // a new load.
        adManager.interstitial = null;
        adManager.interstitialState = 3;
    }

    @Override
    public void onAdShowedFullScreenContent() {
        super.onAdShowedFullScreenContent();
        adManager.interstitialShowing = true;
        adManager.interstitial = null;
        Log.d("GameAds", "The ad was shown.");
    }
}
