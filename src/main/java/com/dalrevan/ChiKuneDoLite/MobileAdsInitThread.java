/*
 * Initializes the Mobile Ads SDK off the UI thread and reports progress through
 * AdManager.sdkStatus, which loadBanner and loadInterstitial wait on.
 */
package com.dalrevan.ChiKuneDoLite;

import android.util.Log;
import android.webkit.WebSettings;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

final class MobileAdsInitThread extends Thread {
    final AdManager adManager;

    MobileAdsInitThread(AdManager adManager) {
        super();
        this.adManager = adManager;
    }

    @Override
    public void run() {
        super.run();
        try {
            WebSettings.getDefaultUserAgent(adManager.activity);
            MobileAds.initialize(adManager.activity, new OnInitializationCompleteListener() {
                @Override
                public void onInitializationComplete(InitializationStatus status) {
                    Log.d("GameAds", "MobileAds Init.");
                    // Set from the SDK callback; reaching 2 releases the waits in loadBanner and
                    // loadInterstitial.
                    adManager.sdkStatus = 2;
                }
            });
        } catch (Exception e) {
            Log.d("GameAds", "MobileAds Init Error: 3");
            // Status 3 is not below 2, so it also ends those waits; initStarted is cleared as
            // well.
            adManager.sdkStatus = 3;
            adManager.initStarted = false;
        }
    }
}
