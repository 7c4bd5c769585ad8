/*
 * Receives banner load results from the ad SDK and records them in AdManager.bannerState, 2 on
 * success and 3 on failure. On success it shows the banner only if showBanner already marked it
 * visible, then refreshes the stored height.
 */
package com.dalrevan.ChiKuneDoLite;

import android.util.Log;
import android.view.View;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.LoadAdError;

final class BannerAdListener extends AdListener {
    final AdManager adManager;

    BannerAdListener(AdManager manager) {
        super();
        adManager = manager;
    }

    @Override
    public void onAdFailedToLoad(LoadAdError error) {
        Log.d("GameAds", "admob banner:" + error.toString());
        adManager.bannerState = 3;
    }

    @Override
    public void onAdLoaded() {
        adManager.bannerState = 2;
        Log.d("GameAds", "admob banner loaded");
        if (!adManager.bannerVisible) return;
        adManager.bannerView.setVisibility(View.VISIBLE);
        adManager.bannerHeight = adManager.getBannerHeight();
    }
}
