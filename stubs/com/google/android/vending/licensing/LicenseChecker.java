// Stand-in for the Google Play licensing library (LVL) LicenseChecker; a plain stand-in
// written for this project. There is no licence server here: every check is refused,
// whatever the key, with dontAllow(Policy.NOT_LICENSED) on a background thread.
package com.google.android.vending.licensing;

import android.content.Context;

public class LicenseChecker {

    public LicenseChecker(Context context, Policy policy, String encodedPublicKey) {
    }

    public synchronized void checkAccess(LicenseCheckerCallback callback) {
        new Thread(new RefuseTask(callback), "LicenseChecker").start();
    }

    private static final class RefuseTask implements Runnable {

        private final LicenseCheckerCallback callback;

        RefuseTask(LicenseCheckerCallback callback) {
            this.callback = callback;
        }

        @Override
        public void run() {
            callback.dontAllow(Policy.NOT_LICENSED);
        }
    }
}
