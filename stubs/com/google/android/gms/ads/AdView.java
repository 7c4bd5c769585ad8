/*
 * Stand-in for the Google Mobile Ads SDK (AdView), written for this project from its calls; not
 * the SDK's code. All behaviour is in BaseAdView.
 */
package com.google.android.gms.ads;

import android.content.Context;

public final class AdView extends BaseAdView {
    public AdView(Context context) {
        super(context);
    }
}
