/*
 * Records the outcome of a rectangle ad request in AdManager.rectangleLoadState: 3 on failure and
 * 2 on success, replacing the 1 that AdLoaderThread set before loading. A successful load is shown
 * at once when rectangleVisible is set.
 */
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
        Log.d("GameAds", "admob medium:" + loadadError.toString());
        adManager.rectangleLoadState = 3;
    }

    @Override
    public final void onAdLoaded() {
        adManager.rectangleLoadState = 2;
        Log.d("GameAds", "admob medium loaded");
        if (adManager.rectangleVisible) {
            AdManager.showRectangle(adManager);
        }
    }
}
