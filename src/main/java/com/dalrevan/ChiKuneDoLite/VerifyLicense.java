/*
 * Decides how the game is started: on each resume the activity either launches ChiKuneDo at once
 * or runs a Google Play license check first. When the check runs, a progress dialog is shown and
 * LicenseChecker is built with a ServerManagedPolicy, and LicenseResultCallback gets the outcome.
 * The dialog helpers and resultHandler each receive this activity, so other classes can show
 * messages or start the game through it.
 */
package com.dalrevan.ChiKuneDoLite;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;

import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.ServerManagedPolicy;

public class VerifyLicense extends Activity {
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

	}

	String tag = "VerifyLicense";
	String pendingValueP, pendingValueQ;
	ProgressDialog progressDialog;
	final int resultLicensed = 0, resultRetry = 0, resultNotLicensed = 1,
			resultLicensedOldKey = 2, resultNotMarketManaged = 3,
			resultServerFailure = 4, resultOverQuota = 5, resultContactError = 6;
	public boolean licensed = false;
	public String errorMessage = "";
	/**
	 * Built with this activity so messages posted to it can act on this instance.
	 */
	public Handler resultHandler = new ResultHandler(this);

	String packageName = "com.dalrevan.ChiKuneDoLite";
	boolean started = false;

	// Salt for the license response obfuscator; replace with the app's own values.
	private static final byte[] salt = new byte[] { 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			0 };

	private LicenseChecker licenseChecker;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		started = false;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

	}

	/**
	 * While true, onResume never builds a LicenseChecker and goes straight to startGame.
	 */
	public boolean bypassLicenseCheck = true;

	protected void onPause() {

		super.onPause();
	}

	@Override
	protected void onRestart() {
		super.onRestart();

	}

	@Override
	protected void onResume() {
		super.onResume();

		// Runs on every resume, not only after onCreate, so coming back here repeats the launch or
		// the check.
		if (bypassLicenseCheck) {
			startGame();
		} else {

			progressDialog = ProgressDialog.show(this, "",
					"Google license check...", true);
			errorMessage = "";
			String deviceId = Settings.Secure.getString(getContentResolver(),
					Settings.Secure.ANDROID_ID);

			String baseLicenseKey = "YOUR_BASE64_PUBLIC_KEY";
			callback = new LicenseResultCallback(this);
			licenseChecker =

			new LicenseChecker(this, new ServerManagedPolicy(this,
					new AESObfuscator(salt, this.getPackageName(),
							deviceId)), baseLicenseKey);

			// An exception thrown by checkAccess is not passed on; it only sets errorMessage.
			try {
				licenseChecker.checkAccess(callback);
			} catch (Exception e) {
				errorMessage = "Error at LVL";

			}

		}
	}

	private LicenseCheckerCallback callback;

	public final void startGame() {

		// finish() drops this activity from the back stack, so pressing back in the game does not
		// resume it and repeat the check.
		startActivity(new Intent(this, ChiKuneDo.class));
		finish();
	}

	final void showErrorDialog(String result) {
		// The result string follows the "Error Result :" prefix, and ErrorDismissListener gets
		// this activity for its button.
		new AlertDialog.Builder(this)
				.setTitle("License Check Error")
				.setMessage(
						"Error Result :" + result
								+ "\nPlease make sure your internet is connected")
				.setPositiveButton("OK", new ErrorDismissListener(this))
				.show();

	}

	final void showMessageDialog(String title, String message) {
		new AlertDialog.Builder(this).setTitle(title).setMessage(message)
				.setPositiveButton("OK", new MessageDialogListener(this))
				.show();
	}
}
