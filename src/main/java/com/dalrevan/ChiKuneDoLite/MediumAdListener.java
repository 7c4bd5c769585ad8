package com.dalrevan.ChiKuneDoLite;

import android.util.Log;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.LoadAdError;

/**
 * Listener for medium rectangle ad loading
 */
final class MediumAdListener extends AdListener {
    final AdManager adManager;

    MediumAdListener(AdManager admanager) {
        super();
        adManager = admanager;
    }

    @Override
    public final void onAdFailedToLoad(LoadAdError loadadError) {
        AdManager admanager = adManager;
        admanager.getClass();
        Log.d("GameAds", (new StringBuilder("admob medium:")).append(loadadError.toString()).toString());
        admanager = adManager;
        // 3 marks a failed load. AdLoaderThread only skips a request while the state is 1, so a
        // failed rectangle can be requested again.
        admanager.rectangleLoadState = 3;
    }

    @Override
    public final void onAdLoaded() {
        adManager.rectangleLoadState = 2;
        AdManager admanager = adManager;
        admanager.getClass();
        Log.d("GameAds", "admob medium loaded");
        // A rectangle that loads while hidden stays hidden until it is shown elsewhere.
        if (adManager.rectangleVisible) {
            AdManager.showRectangle(adManager);
        }
    }
}
