package com.dalrevan.ChiKuneDoLite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.engine.SpriteRenderer;

import com.google.android.gms.ads.BaseAdView;
import com.google.android.gms.ads.interstitial.InterstitialAd;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    @Before
    @After
    public void clearSharedFlags() {
        // Static in AdManager and the stand-ins, so they outlive an earlier test's activity.
        AdManager.interstitialLoading = false;
        AdManager.interstitialShowing = false;
        AdManager.bannerRequesting = false;
        AdManager.resetScheduled = false;
        BaseAdView.failNextLoad = false;
        InterstitialAd.failNextLoad = false;
    }

    /** The ad calls hop through worker threads to the main thread: frames until it holds. */
    private static void await(GameHost host, BooleanSupplier condition) throws Exception {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            host.frame();
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void bannerAndRectangleShowWhereTheGameAsks() throws Exception {
        GameHost host = new GameHost().start();
        AdManager ads = host.game.adManager;
        assertSame(host.game.gameLayout, ads.bannerView.getParent().getParent());
        assertSame(host.game.gameLayout, ads.rectangleView.getParent().getParent());
        assertTrue(host.runTo(10, 600));
        // The frame rate is counted per second: play a second at full speed first.
        for (long end = System.currentTimeMillis() + 1100; System.currentTimeMillis() < end; ) {
            host.frame();
            Thread.sleep(5);
        }
        // Loaded after the splash; the banner waits until the game asks for it.
        assertEquals(2, ads.interstitialState);
        assertEquals(2, ads.rectangleLoadState);
        assertEquals(2, ads.bannerState);
        assertEquals(View.GONE, ads.bannerView.getVisibility());
        host.tap(420, 193); // Options
        await(host, () -> ads.bannerView.getVisibility() == View.VISIBLE);
        host.back(); // the in-game exit dialog swaps the banner for the rectangle
        await(host, () -> ads.rectangleView.getVisibility() == View.VISIBLE
                && ads.bannerView.getVisibility() == View.GONE);
        host.tap(57, 222); // No
        await(host, () -> ads.rectangleView.getVisibility() == View.GONE
                && ads.bannerView.getVisibility() == View.VISIBLE);
        // Below 15 frames a second the banner is turned off.
        for (int i = 0; i < 40 && !host.renderer.adDone; i++) {
            Thread.sleep(100);
            host.frame();
        }
        await(host, () -> ads.bannerView.getVisibility() == View.GONE);
    }

    @Test
    public void interstitialPausesTheGameUntilDismissed() throws Exception {
        InterstitialAd.failNextLoad = true; // the load after the splash fails
        GameHost host = new GameHost().start();
        AdManager ads = host.game.adManager;
        assertTrue(host.runTo(10, 600));
        host.frames(5);
        assertEquals(3, ads.interstitialState);
        // With no ad held, showing loads one instead and the game runs on.
        ads.showInterstitial();
        await(host, () -> ads.interstitialState == 2);
        assertFalse(AdManager.isInterstitialShowing());
        assertEquals(2, host.renderer.runState);
        ads.showInterstitial();
        await(host, () -> host.renderer.runState == 0);
        host.back(); // ignored while the ad is on screen
        assertEquals(0, host.field("exitDialogState"));
        assertTrue(InterstitialAd.dismissShowing());
        assertEquals(2, host.renderer.runState);
        assertFalse(AdManager.isInterstitialShowing());
        await(host, () -> ads.interstitial != null); // the next one is loaded
    }

    @Test
    public void failedBannerIsNotShown() throws Exception {
        GameHost host = new GameHost().start();
        AdManager ads = host.game.adManager;
        // The rectangle is asked for at the end of the splash, the banner a frame later: fail
        // the banner's load alone.
        for (int i = 0; i < 600 && host.phase() != 10; i++) {
            host.frame();
            Thread.sleep(20);
            host.idle();
            if (ads.rectangleLoadState == 2 && ads.bannerState == 0) {
                BaseAdView.failNextLoad = true;
            }
        }
        await(host, () -> ads.bannerState == 3);
        host.tap(420, 193); // Options: the game asks for the banner
        for (int i = 0; i < 5; i++) {
            Thread.sleep(20);
            host.frame();
        }
        assertEquals(View.GONE, ads.bannerView.getVisibility());
        assertEquals(0, SpriteRenderer.scrollPos);
    }
}
