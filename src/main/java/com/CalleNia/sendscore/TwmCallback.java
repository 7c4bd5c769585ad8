package com.CalleNia.sendscore;

import com.twm.pay.sdk.TwmPayCallback;

/**
 * TWM's payment answer: saved as the purchase result, then the screen closes.
 */
final class TwmCallback implements TwmPayCallback {
    final WGOnLineShopHelper owner;

    TwmCallback(WGOnLineShopHelper owner) {
        this.owner = owner;
    }

    @Override
    public void onPayResult(boolean paid, String message) {
        WGOnLineShopHelper.lastMessage = message;
        owner.saveResult(paid ? "success" : "failure");
        owner.finish();
    }
}
