// Stand-in for the Hami Apps SDK store entry point; a plain stand-in written for this project.
// Purchases go through the Hami Apps app: without it installed, createPurchaseIntent throws
// HamiNotInstalledException. There is no Hami Apps server here: submitTransaction always
// answers "not accepted" (on the main thread).
package net.renvifen.hamiapps.sdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import net.renvifen.hamiapps.sdk.exception.HamiNotInstalledException;
import net.renvifen.hamiapps.sdk.exception.HamiOutdatedException;
import net.renvifen.hamiapps.sdk.store.Transaction;
import net.renvifen.hamiapps.sdk.store.TransactionRequest;
import net.renvifen.hamiapps.sdk.store.TransactionSubmitCallback;
import net.renvifen.hamiapps.sdk.util.LaunchModeChecker;

public class HamiAppsSdk
{
    public HamiAppsSdk(Activity activity)
    {
    }

    /**
     * Intent that opens the Hami Apps purchase screen for a product (start it for a result).
     */
    public static Intent createPurchaseIntent(Activity act, String productId)
            throws HamiNotInstalledException, HamiOutdatedException
    {
        LaunchModeChecker.checkInstalled(act);

        Intent intent = new Intent();
        intent.setClassName(AppConfig.ACT_DOCK_PAY_PKG, AppConfig.ACT_PURCHASE);
        intent.setAction(AppConfig.ACT_BUY);
        intent.putExtra(AppConfig.ALIAS, act.getPackageName());
        intent.putExtra(AppConfig.EXTRA_PRODUCT_ID, productId);
        intent.putExtra(AppConfig.EXTRA_VERSION, AppConfig.EXTRA_VERSION_VALUE);
        return intent;
    }

    /**
     * The transaction in the purchase screen's result, or null when it holds none.
     */
    public static Transaction parseTransaction(Activity act, Bundle extras)
    {
        if (extras == null || extras.getString(AppConfig.EXTRA_TRANSACTION_ID) == null)
            return null;
        return new Transaction(extras.getString(AppConfig.EXTRA_TRANSACTION_ID),
                extras.getString(AppConfig.EXTRA_PRODUCT_ID),
                extras.getInt(AppConfig.EXTRA_PRICE),
                extras.getString(AppConfig.EXTRA_RECEIPT),
                extras.getInt(AppConfig.EXTRA_STATUS),
                extras.getLong(AppConfig.EXTRA_TIME));
    }

    /**
     * Sends a transaction to the Hami Apps server for confirmation.
     */
    public void submitTransaction(TransactionRequest request, TransactionSubmitCallback callback)
    {
        new Handler(Looper.getMainLooper()).post(new RefuseTask(callback,
                "Transaction " + request.getTransactionId() + " not confirmed: no Hami Apps server"));
    }

    private static final class RefuseTask implements Runnable
    {
        private final TransactionSubmitCallback callback;
        private final String message;

        RefuseTask(TransactionSubmitCallback callback, String message)
        {
            this.callback = callback;
            this.message = message;
        }

        @Override
        public void run()
        {
            callback.onSubmitResult(false, message);
        }
    }
}
