/*
 * Stand-in for the Google Mobile Ads SDK (BaseAdView), written for this project from its calls;
 * not the SDK's code. There is no ad network: a load succeeds unless a test asked for a failure.
 * The view shows nothing; it takes the size of its AdSize so layouts place it as a real ad.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

public abstract class BaseAdView extends View {
    /**
     * Test hook: when set, the next loadAd of any ad view fails with a no-fill LoadAdError
     * (code 3) and the flag is cleared. Only tests set it.
     */
    public static volatile boolean failNextLoad = false;

    private String adUnitId;
    private AdSize adSize;
    private AdListener adListener;
    private boolean destroyed = false;

    protected BaseAdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
        requestLayout();
    }

    public void setAdListener(AdListener listener) {
        adListener = listener;
    }

    /**
     * The result reaches the listener later, on the main thread, and only while the view is not
     * destroyed.
     */
    public void loadAd(AdRequest request) {
        final boolean fail = failNextLoad;
        failNextLoad = false;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AdListener listener = adListener;
                if (destroyed || listener == null) return;
                if (fail) {
                    listener.onAdFailedToLoad(new LoadAdError(3, "No fill.", "com.google.android.gms.ads"));
                } else {
                    listener.onAdLoaded();
                }
            }
        });
    }

    public void destroy() {
        destroyed = true;
        adListener = null;
    }

    public void pause() {
    }

    public void resume() {
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (adSize == null) {
            setMeasuredDimension(0, 0);
            return;
        }
        Context context = getContext();
        setMeasuredDimension(resolveSize(adSize.getWidthInPixels(context), widthMeasureSpec),
                resolveSize(adSize.getHeightInPixels(context), heightMeasureSpec));
    }
}
