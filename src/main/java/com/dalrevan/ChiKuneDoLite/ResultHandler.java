package com.dalrevan.ChiKuneDoLite;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Takes the licence result code (message what) on the main thread, closes the progress dialog
 * and starts the game or tells the user why it cannot start.
 */
final class ResultHandler extends Handler {
	final VerifyLicense owner;

	ResultHandler(VerifyLicense owner) {
		super(Looper.getMainLooper());
		this.owner = owner;
	}

	@Override
	public void handleMessage(Message msg) {
		if (owner.progressDialog != null) {
			owner.progressDialog.dismiss();
		}
		if (msg.what == owner.resultLicensed) {
			owner.licensed = true;
			owner.startGame();
		} else if (msg.what == owner.resultNotLicensed) {
			owner.showMessageDialog("License Check", "This copy of the game is not licensed.");
		} else {
			owner.showErrorDialog(owner.errorMessage.length() > 0 ? owner.errorMessage : String.valueOf(msg.what));
		}
	}
}
