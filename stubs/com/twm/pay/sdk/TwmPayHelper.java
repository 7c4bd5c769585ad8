// Stand-in for the TWM pay SDK's payment helper; a plain stand-in written for this project.
// There is no TWM payment service here: every payment answers unpaid (on the main thread).
// Only a test may make it answer paid, through setTestAnswerPaid.
package com.twm.pay.sdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class TwmPayHelper {

    private static boolean testAnswerPaid = false;

    /** Test hook: the answer every later payment gets. */
    public static void setTestAnswerPaid(boolean paid) {
        testAnswerPaid = paid;
    }

    public TwmPayHelper() {
    }

    public void startPayment(Activity activity, TwmPayCallback callback, String itemId) {
        new Handler(Looper.getMainLooper()).post(new AnswerTask(callback, testAnswerPaid, itemId));
    }

    private static final class AnswerTask implements Runnable {

        private final TwmPayCallback callback;
        private final boolean paid;
        private final String itemId;

        AnswerTask(TwmPayCallback callback, boolean paid, String itemId) {
            this.callback = callback;
            this.paid = paid;
            this.itemId = itemId;
        }

        @Override
        public void run() {
            if (paid)
                callback.onPayResult(true, "Item " + itemId + " paid");
            else
                callback.onPayResult(false, "Item " + itemId + " not paid: no TWM payment service");
        }
    }
}
