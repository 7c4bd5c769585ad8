package com.dalrevan.ChiKuneDoLite;

import android.content.DialogInterface;

/**
 * Cancel handler for the logout dialog; cancelling does nothing more.
 */
final class LogoutCancelListener implements DialogInterface.OnCancelListener {
   @Override
   public final void onCancel(DialogInterface dialog) {
   }
}
