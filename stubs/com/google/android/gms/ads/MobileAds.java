/*
 * Stand-in for the Google Mobile Ads SDK (MobileAds), written for this project from its calls;
 * not the SDK's code. There is no ad network here: initialization always completes.
 */
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public class MobileAds {
    private MobileAds() {
    }

    /**
     * Calls the listener at once, on the calling thread. The project calls this from a worker
     * thread whose loaders wait for the listener to run.
     */
    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        if (listener == null) return;
        listener.onInitializationComplete(new InitializationStatus() {
        });
    }
}
