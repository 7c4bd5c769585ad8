package com.CalleNia.sendscore;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Shows the last purchase result in an alert, on the main thread.
 */
final class HandlerCallback extends Handler {
    final WGOnLineShopHelper owner;

    HandlerCallback(WGOnLineShopHelper owner) {
        super(Looper.getMainLooper());
        this.owner = owner;
    }

    @Override
    public void handleMessage(Message msg) {
        owner.showAlert(WGOnLineShopHelper.lastResult, WGOnLineShopHelper.lastMessage);
    }
}
