package com.dalrevan.ChiKuneDoLite;

import android.content.DialogInterface;

/**
 * No-button handler for the logout dialog; clicking it only closes the dialog.
 */
final class LogoutNegativeListener implements DialogInterface.OnClickListener {
   @Override
   public final void onClick(DialogInterface dialog, int which) {
   }
}
