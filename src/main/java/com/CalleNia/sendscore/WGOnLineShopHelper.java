/*
 * An activity that runs one in-app purchase, chosen by the "op_type" extra of its launch intent:
 * "TWM" starts a payment through TwmPayHelper, and "CHT" opens the Hami Apps purchase screen for
 * the "product_id" extra with request code 2. Replies come back in onActivityResult. It records
 * "success" or "failure" through saveResult, both in the static lastResult and in the
 * "activity_data" preferences, and then finishes the activity. For a parsed Hami transaction it
 * also submits the transaction id and receipt back through the SDK instance created in onCreate.
 */
package com.CalleNia.sendscore;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import com.twm.pay.sdk.TwmPayHelper;

import net.renvifen.hamiapps.sdk.HamiAppsSdk;
import net.renvifen.hamiapps.sdk.exception.HamiNotInstalledException;
import net.renvifen.hamiapps.sdk.exception.HamiOutdatedException;
import net.renvifen.hamiapps.sdk.store.Transaction;
import net.renvifen.hamiapps.sdk.store.TransactionRequest;

public class WGOnLineShopHelper extends Activity {

    private net.renvifen.hamiapps.sdk.HamiAppsSdk shopSdk;

    final String preferenceName = "SpExSangoSP";
    public boolean ready = false;
    public Handler handler = new HandlerCallback(this);
    String productId, opType;
    private TwmPayHelper twmPayHelper;
    /**
     * Holds the value most recently passed to saveResult; it is static, so it can be read without
     * a reference to this activity.
     */
    public static String lastResult = "";
    public static String lastMessage = "";
    final String dataPreferenceName = "activity_data";

    final void showAlert(String titleStr, String messageStr) {
        new AlertDialog.Builder(this).setTitle(titleStr).setMessage(messageStr).setPositiveButton("OK", new OkClickListener(this)).show();
    }

    /**
     * Writes the result under the key "success" in the private (mode 0) "activity_data" file.
     * commit writes synchronously and returns true only when the value reached storage.
     */
    public final boolean saveResult(String result) {
        lastResult = result;
        SharedPreferences activityData = getSharedPreferences(dataPreferenceName, 0);
        SharedPreferences.Editor editor = activityData.edit();

        editor.putString("success", result);

        return editor.commit();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A result code of 0 (cancelled) records failure. Any other code, including -1 (OK), falls
        // through to the final finish without writing a result.
        if (requestCode == 1) {
            if (resultCode != -1) {
                if (resultCode == 0) {
                    saveResult("failure");
                    finish();
                    return;
                }
            }
        } else if (requestCode == 2) {
            // 中華電信
            if (data == null) {
                saveResult("failure");
                finish();
                return;
            }

            // The returned extras are parsed into a Transaction, and a null parse is treated as a
            // failed purchase.
            Transaction transaction = HamiAppsSdk.parseTransaction(this, data.getExtras());

            if (transaction == null) {
                saveResult("failure");
                finish();
                return;
            } else {
                // Success is recorded before the transaction is submitted, so the stored result
                // does not depend on how the submission turns out.
                saveResult("success");
            }

            String str0 = "交易明細 : \n";
            if (transaction != null) {
                str0 += transaction.getTransactionId() + "\n";
                str0 += transaction.getProductId() + "\n";
                str0 += transaction.getPrice() + "\n";
                str0 += transaction.getReceipt() + "\n";
                str0 += transaction.getStatus() + "\n";
                str0 += transaction.getTime();
            }

            if (transaction != null) {
                // The request pairs the fixed "sample02" value with this transaction's id and
                // receipt, and the reply goes to TransactionCallback.
                TransactionRequest request = new TransactionRequest("sample02", transaction.getTransactionId(), transaction.getReceipt());

                shopSdk.submitTransaction(request, new TransactionCallback(this));
            }
        }

        // Each path ends in finish, so the activity closes as soon as a purchase screen returns.
        finish();
        return;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The SDK instance is created here so that onActivityResult can submit transactions with
        // it.
        shopSdk = new net.renvifen.hamiapps.sdk.HamiAppsSdk(this);

        Bundle extras = getIntent().getExtras();
        String productId = extras.getString("product_id");
        String opType = extras.getString("op_type");
        // "TWM" and "CHT" are checked separately; any other op_type starts no purchase.
        if (opType.equals("TWM")) {
            twmPayHelper = new TwmPayHelper();

            twmPayHelper.startPayment(this, new TwmCallback(this), "0");
        }

        if (opType.equals("CHT")) {
            Intent intent = null;
            try {
                // When Hami Apps is missing or outdated, createPurchaseIntent throws, intent stays
                // null and only a toast is shown.
                intent = net.renvifen.hamiapps.sdk.HamiAppsSdk.createPurchaseIntent(this, productId);
            } catch (HamiNotInstalledException e) {
                Toast.makeText(this, "請先安裝 Hami Apps.", 200).show();
            } catch (HamiOutdatedException e) {
                Toast.makeText(this, "請先更新 Hami Apps.", 200).show();
			}
			// Request code 2 is what routes the reply to the Hami branch of onActivityResult.
			if (intent != null)
				startActivityForResult(intent, 2);
		}
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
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
    }

}
