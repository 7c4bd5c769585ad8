/*
 * Completion callback for a Firebase Remote Config task that copies the config's current values
 * into fields of a ChiKuneDo game object. Each key feeds one game field: version, banner and
 * interstitial switches, timing and SDK range values.
 */
package com.dalrevan.ChiKuneDoLite;

import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

final class RemoteConfigListener implements OnCompleteListener<Boolean> {
    final ChiKuneDo game;

    RemoteConfigListener(ChiKuneDo game) {
        this.game = game;
    }

    @Override
    public final void onComplete(Task<Boolean> task) {
        // getResult is read only after success, since a failed Task throws from getResult.
        if(task.isSuccessful()) {
            Log.d("remote_config", "Config params updated: " + task.getResult().booleanValue());
        }

        // This runs whether or not the task succeeded, so the fields always take the instance's
        // current values.
        FirebaseRemoteConfig config = FirebaseRemoteConfig.getInstance();
        game.latestGameVersion = config.getLong("game_ver");
        game.bannerReloadStageInterval = config.getLong("Banner_reload_stageQ");
        game.banner01Enabled = config.getBoolean("Banner01_state");
        game.banner02Enabled = config.getBoolean("Banner02_state");
        game.interstitial01Enabled = config.getBoolean("Interstitial01_state");
        game.interstitial02Enabled = config.getBoolean("Interstitial02_state");
        game.firstInterstitialEnabled = config.getBoolean("Interstitial_1st_state");
        game.interstitialCancelTime = config.getLong("Interstitial_cancel_time");
        game.exitMediumEnabled = config.getBoolean("Exit_medium_state");
        game.sdk27BannerEnabled = config.getBoolean("SDK27_banner_state");
        game.sdk29BannerEnabled = config.getBoolean("SDK29_banner_state");
        game.noBannerSdkStart = config.getLong("NoBanner_SDK_st");
        game.noBannerSdkEnd = config.getLong("NoBanner_SDK_ed");
        // A missing or non-positive value falls back to 2, so bannerReloadStageInterval is always at least 1.
        if(game.bannerReloadStageInterval <= 0L) {
            game.bannerReloadStageInterval = 2L;
        }
    }
}
