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

    /**
     * This runs after every fetch, whether it succeeded or not. The fields always take whatever
     * values the config currently holds.
     */
    @Override
    public final void onComplete(Task<Boolean> task) {
        if(task.isSuccessful()) {
            Log.d("remote_config", "Config params updated: " + task.getResult().booleanValue());
        }

        FirebaseRemoteConfig config = FirebaseRemoteConfig.getInstance();
        game.startTime = config.getLong("game_ver");
        game.frameSkip = config.getLong("Banner_reload_stageQ");
        game.musicEnabled = config.getBoolean("Banner01_state");
        game.sfxEnabled = config.getBoolean("Banner02_state");
        game.fullscreenEnabled = config.getBoolean("Interstitial01_state");
        game.hapticsEnabled = config.getBoolean("Interstitial02_state");
        game.debugMode = config.getBoolean("Interstitial_1st_state");
        game.frameDelayMs = config.getLong("Interstitial_cancel_time");
        game.adsEnabled = config.getBoolean("Exit_medium_state");
        game.paused = config.getBoolean("SDK27_banner_state");
        game.exiting = config.getBoolean("SDK29_banner_state");
        game.timerA = config.getLong("NoBanner_SDK_st");
        game.timerB = config.getLong("NoBanner_SDK_ed");
        // A missing or non-positive value falls back to 2, so frameSkip is always at least 1.
        if(game.frameSkip <= 0L) {
            game.frameSkip = 2L;
        }
    }
}
