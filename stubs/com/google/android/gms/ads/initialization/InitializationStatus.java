/*
 * Stand-in for the Google Mobile Ads SDK (InitializationStatus), written for this project from
 * its calls; not the SDK's code. The project only receives it and reads nothing from it.
 */
package com.google.android.gms.ads.initialization;

public interface InitializationStatus {
}
