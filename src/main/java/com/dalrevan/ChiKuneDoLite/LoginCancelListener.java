/*
 * Cancel handler for the login dialog; cancelling does nothing more.
 */
package com.dalrevan.ChiKuneDoLite;

import android.content.DialogInterface;

final class LoginCancelListener implements DialogInterface.OnCancelListener {
   @Override
   public final void onCancel(DialogInterface dialog) {
   }
}
