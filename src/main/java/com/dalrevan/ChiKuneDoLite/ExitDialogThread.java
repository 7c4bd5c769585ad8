/*
 * Shows an exit confirmation dialog for the game. The thread only posts to the UI thread, where
 * the dialog is built with texts picked by LanguageSetting.language. Confirming stops sound
 * playback, sets renderer state 3 and finishes the game; declining or cancelling sets renderer
 * state 2.
 */
package com.dalrevan.ChiKuneDoLite;

import android.app.AlertDialog;
import android.content.DialogInterface;

import androidx.core.content.LanguageSetting;

final class ExitDialogThread extends Thread {
    final GameRenderer controller;

    ExitDialogThread(GameRenderer renderer) {
        super();
        this.controller = renderer;
    }

    @Override
    public void run() {
        controller.game.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // When LanguageSetting.language is 0 the English texts are used; any other value
                // selects the Chinese texts.
                String dialogTitle = LanguageSetting.language == 0 ? "EXIT GAME" : "離開遊戲";
                String dialogMessage;
                String yesLabel;
                String noLabel;
                // The message and button labels follow the same language test as the title.
                if (LanguageSetting.language == 0) {
                    dialogMessage = "Do you want to exit?";
                    yesLabel = "Yes";
                    noLabel = "No";
                } else {
                    dialogMessage = "是否確定離開遊戲 ?";
                    yesLabel = "是";
                    noLabel = "否";
                }
                new AlertDialog.Builder(controller.activity)
                        .setTitle(dialogTitle)
                        .setMessage(dialogMessage)
                        .setPositiveButton(yesLabel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Playback is stopped and the renderer moved to state 3 before
                                // finish is called on the game.
                                controller.soundPlayer.stopPlayerAsync();
                                controller.setState(3);
                                controller.game.finish();
                            }
                        })
                        .setNegativeButton(noLabel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                controller.setState(2);
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Cancelling the dialog is treated the same as No, so the renderer
                                // always ends in state 2 unless the player confirms.
                                controller.setState(2);
                            }
                        })
                        .show();
            }
        });
    }
}
