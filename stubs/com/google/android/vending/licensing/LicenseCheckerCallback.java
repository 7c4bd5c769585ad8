// Stand-in for the Google Play licensing library (LVL) callback interface; a plain stand-in
// written for this project. The checker answers on a background thread.
package com.google.android.vending.licensing;

public interface LicenseCheckerCallback {

    void allow(int reason);

    void dontAllow(int reason);

    void applicationError(int errorCode);
}
