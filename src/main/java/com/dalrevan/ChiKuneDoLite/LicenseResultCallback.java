/*
 * Forwards each licence checker outcome to VerifyLicense as an empty message on its resultHandler,
 * whose what code is one of resultLicensed, resultNotLicensed or resultContactError.
 */
package com.dalrevan.ChiKuneDoLite;

import com.google.android.vending.licensing.LicenseCheckerCallback;

/**
 * Hands the licence checker's answer to VerifyLicense's result handler.
 */
final class LicenseResultCallback implements LicenseCheckerCallback {
	final VerifyLicense owner;

	LicenseResultCallback(VerifyLicense owner) {
		this.owner = owner;
	}

	@Override
	public void allow(int reason) {
		owner.resultHandler.sendEmptyMessage(owner.resultLicensed);
	}

	@Override
	public void dontAllow(int reason) {
		owner.resultHandler.sendEmptyMessage(owner.resultNotLicensed);
	}

	@Override
	public void applicationError(int errorCode) {
		// Stored before the message is sent, so ResultHandler shows this text instead of the bare
		// code.
		owner.errorMessage = "Application error " + errorCode;
		owner.resultHandler.sendEmptyMessage(owner.resultContactError);
	}
}
