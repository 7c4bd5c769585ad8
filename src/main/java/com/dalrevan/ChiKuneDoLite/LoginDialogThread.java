/*
 * Shows a login prompt on the UI thread; Yes calls leaderboard.signIn, No and cancel do nothing,
 * and the texts depend on LanguageSetting.language.
 */
package com.dalrevan.ChiKuneDoLite;

import android.app.AlertDialog;
import android.content.DialogInterface;
import androidx.core.content.LanguageSetting;

final class LoginDialogThread extends Thread {
   final GameRenderer owner;

   LoginDialogThread(GameRenderer owner) {
      this.owner = owner;
   }

   @Override
   public final void run() {
      // runOnUiThread hands the dialog to the UI thread, since Android dialogs must be built and
      // shown there; this thread ends right after posting it.
      this.owner.game.activity.runOnUiThread(new Runnable() {
         @Override
         public final void run() {
            // Any exception while building or showing is swallowed, so no dialog appears and
            // nothing is reported.
            try {
               String title = "\u767b\u5165\u5e33\u865f";
               String message = "\u662f\u5426\u767b\u5165\u5e33\u865f ? (\u767b\u5165\u5f8c,\u624d\u80fd\u4f7f\u7528\u6392\u884c\u699c\u529f\u80fd)";
               String yes = "\u662f";
               String no = "\u5426";
               // Throws if languageSetting is null, which the catch turns into no dialog.
               LoginDialogThread.this.owner.languageSetting.getClass();
               // When LanguageSetting.language is 0, the English texts replace the defaults.
               if(LanguageSetting.language == 0) {
                  title = "Login";
                  message = "Are you logged in to your account? (You can use the leaderboard function only after logging in)";
                  yes = "Yes";
                  no = "No";
               }

               (new AlertDialog.Builder(LoginDialogThread.this.owner.activity)).setTitle(title).setMessage(message).setPositiveButton(yes, new DialogInterface.OnClickListener() {
                  @Override
                  public final void onClick(DialogInterface dialog, int which) {
                     LoginDialogThread.this.owner.leaderboard.signIn();
                  }
               }).setNegativeButton(no, new LoginNegativeListener()).setOnCancelListener(new LoginCancelListener()).show();
            } catch (Exception e) {
            }

         }
      });
   }
}
