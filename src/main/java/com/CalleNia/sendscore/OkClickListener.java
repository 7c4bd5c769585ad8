package com.CalleNia.sendscore;

import android.content.DialogInterface;

/**
 * OK on the purchase result alert closes the purchase screen.
 */
final class OkClickListener implements DialogInterface.OnClickListener {
    final WGOnLineShopHelper owner;

    OkClickListener(WGOnLineShopHelper owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        owner.finish();
    }
}
