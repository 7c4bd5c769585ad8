/*
 * Stand-in for the Google Mobile Ads SDK (OnInitializationCompleteListener), written for this
 * project from its calls; not the SDK's code.
 */
package com.google.android.gms.ads.initialization;

public interface OnInitializationCompleteListener {
    void onInitializationComplete(InitializationStatus status);
}
