/*
 * Checks that launching ChiKuneDo builds its renderer and GL view and links them to the activity,
 * its layout and SpriteCache's shared reader.
 */
package com.dalrevan.ChiKuneDoLite;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChiKuneDoTest {
    @Test
    public void createBuildsRendererAndGlView() throws Exception {
        ChiKuneDo game = Robolectric.buildActivity(ChiKuneDo.class).setup().get();
        // startupStage advances on later main-looper messages, so the looper is idled for up to
        // 200 tries 20 ms apart.
        for (int i = 0; i < 200 && game.startupStage < 2; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull(game.renderer);
        assertSame(game, game.renderer.activity);
        assertSame(game.gameLayout, ChiKuneDo.gameView.getParent());
        assertSame(game.renderer.inputState, SpriteCache.byteReader);
    }
}
