/*
 * Stand-in for the Google Mobile Ads SDK (LoadAdError), written for this project from its calls;
 * not the SDK's code.
 */
package com.google.android.gms.ads;

public class LoadAdError extends AdError {
    public LoadAdError(int code, String message, String domain) {
        super(code, message, domain);
    }
}
