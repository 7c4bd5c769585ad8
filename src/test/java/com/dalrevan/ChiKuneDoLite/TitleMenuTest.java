/*
 * Runs the launch to the title menu (phase 10, menu 20), checks that the splash loaded the static
 * script and data tables, then taps Options and expects its menu (75) on the next frame.
 */
package com.dalrevan.ChiKuneDoLite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TitleMenuTest {
    @Test
    public void launcherReachesTitleMenuAndOptionsOpens() throws Exception {
        GameHost host = new GameHost().start();
        assertTrue(host.runTo(10, 600));
        host.frames(5);
        assertEquals(20, host.menu());
        // the splash loaded the data files
        assertNotNull(ActionRunner.script);
        assertNotNull(GameData.enemyStats);
        assertNotNull(GameData.mapData);
        assertTrue(host.renderer.started);
        // The Options entry, the same point OptionsTest taps.
        host.tap(420, 193);
        host.frame();
        assertEquals(75, host.menu());
        assertTrue(host.uncaught.isEmpty());
    }
}
