/*
 * Stand-in for Google Play Games services v1 (GamesClient), written for this project from its
 * calls; not the SDK's code. There are no popups to show: the view is only kept.
 */
package com.google.android.gms.games;

import android.view.View;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GamesClient {
    private View popupView;

    GamesClient() {
    }

    public Task<Void> setViewForPopups(View view) {
        popupView = view;
        return Tasks.forResult(null);
    }
}
