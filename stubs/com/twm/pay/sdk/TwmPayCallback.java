// Stand-in for the TWM pay SDK's payment result callback; a plain stand-in written for this
// project (the name is this project's own).
package com.twm.pay.sdk;

public interface TwmPayCallback {

    /**
     * Called on the main thread.
     * @param paid true when the payment went through
     */
    void onPayResult(boolean paid, String message);
}
