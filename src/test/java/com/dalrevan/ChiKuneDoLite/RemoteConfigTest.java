/*
 * Checks that values set on the remote config before the game starts reach the game's fields, that
 * keys the server left unset keep their bundled defaults, and that a game_ver above the app's
 * version code makes Tournament open an update notice instead, whose button starts a store view.
 */
package com.dalrevan.ChiKuneDoLite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

@RunWith(RobolectricTestRunner.class)
public class RemoteConfigTest {
    @After
    public void dropRemoteValues() {
        // The remote values are set through static calls, so each test clears them to keep later
        // tests starting from the defaults.
        FirebaseRemoteConfig.reset();
    }

    @Test
    public void newerGameVerShowsUpdateNoticeWithStoreLink() throws Exception {
        FirebaseRemoteConfig.setRemoteValue("game_ver", "2");
        FirebaseRemoteConfig.setRemoteValue("Banner_reload_stageQ", "0");
        GameHost host = new GameHost().start();
        ChiKuneDo game = host.game;
        assertEquals(2, game.latestGameVersion);
        assertEquals(2, game.bannerReloadStageInterval); // 0 falls back to 2
        // Keys the server left alone keep res/xml/remote_config_defaults.xml's values.
        assertEquals(29, game.noBannerSdkEnd);
        assertTrue(game.banner02Enabled);
        assertEquals(1, game.appVersionCode);
        assertTrue(host.runTo(10, 600));
        host.frames(5);
        host.tap(420, 73); // Tournament
        host.frame();
        // Menu 1000 is the notice, reached because latestGameVersion (2) is above appVersionCode
        // (1).
        assertEquals(1000, host.menu());
        host.tap(239, 197); // the notice's button
        host.frame();
        Intent store = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.dalrevan.ChiKuneDoLite", store.getDataString());
    }
}
