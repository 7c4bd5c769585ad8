package com.CalleNia.sendscore;

import net.renvifen.hamiapps.sdk.store.TransactionSubmitCallback;

/**
 * The Hami Apps server's answer to a submitted transaction: saved as the purchase result.
 */
final class TransactionCallback implements TransactionSubmitCallback {
    final WGOnLineShopHelper owner;

    TransactionCallback(WGOnLineShopHelper owner) {
        this.owner = owner;
    }

    @Override
    public void onSubmitResult(boolean accepted, String message) {
        WGOnLineShopHelper.lastMessage = message;
        owner.saveResult(accepted ? "success" : "failure");
        owner.finish();
    }
}
