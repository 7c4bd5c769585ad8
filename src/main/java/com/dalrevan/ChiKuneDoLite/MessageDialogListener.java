package com.dalrevan.ChiKuneDoLite;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

/**
 * OK on the not-licensed dialog: opens the game's store page and closes the screen.
 */
final class MessageDialogListener implements DialogInterface.OnClickListener {
	final VerifyLicense owner;

	MessageDialogListener(VerifyLicense owner) {
		this.owner = owner;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		try {
			owner.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + owner.packageName)));
		} catch (Exception ignored) {
		}
		owner.finish();
	}
}
