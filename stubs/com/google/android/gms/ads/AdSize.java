/*
 * Stand-in for the Google Mobile Ads SDK (AdSize), written for this project from its calls; not
 * the SDK's code. Sizes are kept in dp and turned into pixels with the display density.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.DisplayMetrics;

public final class AdSize {
    public static final AdSize MEDIUM_RECTANGLE = new AdSize(300, 250);

    private final int width;
    private final int height;

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /**
     * An anchored banner as wide as asked. Its height follows the width at the 320x50 banner
     * ratio, kept between 50dp and the smaller of 90dp and 15% of the screen height in the
     * current orientation (never under 50dp).
     */
    public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int width) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        int screenHeight = (int) (dm.heightPixels / dm.density);
        int maxHeight = Math.min(90, Math.round(screenHeight * 0.15f));
        int height = Math.round(width * 50.0f / 320.0f);
        height = Math.max(50, Math.min(height, maxHeight));
        return new AdSize(width, height);
    }

    public int getHeightInPixels(Context context) {
        return toPixels(context, height);
    }

    public int getWidthInPixels(Context context) {
        return toPixels(context, width);
    }

    private static int toPixels(Context context, int dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
