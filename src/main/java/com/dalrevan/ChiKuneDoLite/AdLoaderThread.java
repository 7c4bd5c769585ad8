/*
 * Waits on a background thread for up to ten seconds until the interstitial and banner states are
 * no longer 1 and AdManager.sdkStatus reaches 2. It then attaches a MediumAdListener to the
 * rectangle view once and posts the rectangle load to the Android UI thread. All coordination goes
 * through fields of the shared AdManager.
 */
package com.dalrevan.ChiKuneDoLite;

import android.view.View;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.BaseAdView;

final class AdLoaderThread extends Thread {
    final AdManager adManager;

    AdLoaderThread(AdManager admanager) {
        super();
        adManager = admanager;
    }

    @Override
    public final void run() {
        super.run();
        long l = System.currentTimeMillis();
        // Wait up to 10 seconds for the other ads and the SDK to be ready
        while (System.currentTimeMillis() - l < 10000L) {
            AdManager admanager = adManager;
            // Leaves the wait as soon as all three conditions hold; if they never do, the loop
            // ends at the deadline and loading goes ahead anyway.
            if (admanager.interstitialState != 1 && admanager.bannerState != 1 && admanager.sdkStatus >= 2) {
                break;
            }
        }
        AdManager admanager = adManager;
        // rectangleListenerSet makes sure the listener is attached only once.
        if (!admanager.rectangleListenerSet) {
            BaseAdView adview = admanager.rectangleView;
            if (adview != null) {
                admanager.rectangleListenerSet = true;
                adview.setAdListener(new MediumAdListener(admanager));
            }
        }
        adManager.activity.runOnUiThread(new Runnable() {
            @Override
            public final void run() {
                try {
                    AdManager manager = adManager;
                    // State 1 is written just before loadAd and replaced by MediumAdListener with
                    // 2 on success or 3 on failure, so a request still in flight is not repeated.
                    if (manager.rectangleView != null && manager.rectangleLoadState != 1) {
                        manager.rectangleLoadState = 1;
                        AdRequest request = new AdRequest.Builder().build();
                        adManager.rectangleView.loadAd(request);
                        manager = adManager;
                        manager.rectangleShowCount = 0;
                        manager.rectangleElapsed = 0L;
                        if (!manager.rectangleVisible) {
                            manager.rectangleView.setVisibility(View.GONE);
                        }
                    }
                    // Cleared on both the normal and the exception path, so the flag never stays
                    // set after this runnable.
                    AdManager.resetScheduled = false;
                } catch (Exception e) {
                    AdManager.resetScheduled = false;
                }
            }
        });
    }
}
