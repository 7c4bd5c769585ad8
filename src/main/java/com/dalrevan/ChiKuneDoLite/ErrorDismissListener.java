package com.dalrevan.ChiKuneDoLite;

import android.content.DialogInterface;

/**
 * OK on the licence error dialog: the game cannot start, so the screen closes.
 */
final class ErrorDismissListener implements DialogInterface.OnClickListener {
	final VerifyLicense owner;

	ErrorDismissListener(VerifyLicense owner) {
		this.owner = owner;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		owner.finish();
	}
}
