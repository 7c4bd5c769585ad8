/*
 * Stand-in for the Google Mobile Ads SDK (InterstitialAd), written for this project from its
 * calls; not the SDK's code. There is no ad network: a load succeeds unless a test asked for a
 * failure, and a shown ad stays "on screen" until a test (or a later call) dismisses it.
 */
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;

public class InterstitialAd {
    /**
     * Test hook: when set, the next load fails with a no-fill LoadAdError (code 3) and the flag is
     * cleared. Only tests set it.
     */
    public static volatile boolean failNextLoad = false;

    private static InterstitialAd showing;

    private FullScreenContentCallback callback;

    private InterstitialAd() {
    }

    /**
     * The result reaches the callback later, on the main thread.
     */
    public static void load(Context context, String adUnitId, AdRequest request, final InterstitialAdLoadCallback loadCallback) {
        final boolean fail = failNextLoad;
        failNextLoad = false;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (fail) {
                    loadCallback.onAdFailedToLoad(new LoadAdError(3, "No fill.", "com.google.android.gms.ads"));
                } else {
                    loadCallback.onAdLoaded(new InterstitialAd());
                }
            }
        });
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        this.callback = callback;
    }

    /**
     * The ad counts as on screen from here on; onAdShowedFullScreenContent follows on the main
     * thread.
     */
    public void show(Activity activity) {
        synchronized (InterstitialAd.class) {
            showing = this;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                FullScreenContentCallback cb = callback;
                if (cb != null) {
                    cb.onAdShowedFullScreenContent();
                }
            }
        });
    }

    /**
     * Test hook: closes the ad on screen as a user would, calling its
     * onAdDismissedFullScreenContent on the calling thread (call it on the main thread). Returns
     * false when no ad is on screen.
     */
    public static boolean dismissShowing() {
        InterstitialAd ad;
        synchronized (InterstitialAd.class) {
            ad = showing;
            showing = null;
        }
        if (ad == null) return false;
        FullScreenContentCallback cb = ad.callback;
        if (cb != null) {
            cb.onAdDismissedFullScreenContent();
        }
        return true;
    }
}
