/*
 * Stand-in for the Google Mobile Ads SDK (AdRequest), written for this project from its calls;
 * not the SDK's code. A request carries nothing: the project builds it empty.
 */
package com.google.android.gms.ads;

public class AdRequest {
    private AdRequest() {
    }

    public static class Builder {
        public Builder() {
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
