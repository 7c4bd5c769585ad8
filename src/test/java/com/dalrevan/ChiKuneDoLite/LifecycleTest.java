/*
 * Drives pause, resume and destroy through Instrumentation, with SoundTest.Played reaching the
 * title and reporting music. runState reads 0 after pause, 2 after resume and 3 after destroy. An
 * unchanged frameCount over 10 ticks shows that no game frame runs while paused or after destroy.
 */
package com.dalrevan.ChiKuneDoLite;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Instrumentation;
import android.os.Process;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProcess;

/** The activity's lifecycle calls, made as the system makes them (through Instrumentation). */
@RunWith(RobolectricTestRunner.class)
public class LifecycleTest {
    private final Instrumentation system = InstrumentationRegistry.getInstrumentation();

    @Test
    public void pauseAndResumeStopAndRestartTheGameAndItsMusic() throws Exception {
        SoundTest.Played played = new SoundTest.Played();
        GameHost host = played.title();
        // The music check is made before pausing, so the pause can be seen stopping the music, and
        // repeated after resume to see it return.
        assertEquals(0, played.awaitMusic(host, 0));
        assertEquals(20, host.menu());
        system.callActivityOnPause(host.game);
        assertEquals(0, host.renderer.runState);
        assertEquals(-1, played.music());
        // frameCount is taken before the ticks so any frame the paused game ran would change it.
        int count = host.field("frameCount");
        host.frames(10); // the GL thread's ticks while paused: no frame runs
        assertEquals(count, host.field("frameCount"));
        system.callActivityOnResume(host.game);
        assertEquals(2, host.renderer.runState);
        assertEquals(0, played.awaitMusic(host, 0));
        // From menu 20, this tap must reach menu 75, so input works after resume. No thread may
        // have thrown.
        host.tap(420, 193);
        host.frame();
        assertEquals(75, host.menu());
        assertTrue(host.uncaught.isEmpty());
    }

    @Test
    public void musicTurnedOffStaysOffOverPauseAndResume() throws Exception {
        SoundTest.Played played = new SoundTest.Played();
        // Music is switched off in the options and confirmed with OK. The 10 frames let that take
        // effect before pausing.
        GameHost host = OptionsTest.options(played.title());
        host.tap(OptionsTest.MUSIC_OFF_X, OptionsTest.MUSIC_Y);
        assertFalse(OptionsTest.musicOn(host));
        host.tap(OptionsTest.OK_X, OptionsTest.BUTTONS_Y);
        host.frames(10);
        system.callActivityOnPause(host.game);
        system.callActivityOnResume(host.game);
        assertEquals(2, host.renderer.runState);
        // After resume the game runs again (runState 2), but awaitMusic gives a nonzero result and
        // music() stays -1.
        assertNotEquals(0, played.awaitMusic(host, 0));
        assertEquals(-1, played.music());
    }

    @Test
    public void destroySavesCfgAndStopsTheGame() throws Exception {
        SoundTest.Played played = new SoundTest.Played();
        GameHost host = played.title();
        assertEquals(0, played.awaitMusic(host, 0));
        // Reading the save files first records their current bytes, so awaitWrite only reports a
        // cfg written by the destroy.
        host.writes();
        system.callActivityOnDestroy(host.game);
        assertEquals(3, host.renderer.runState);
        assertEquals(-1, played.music());
        // The defaults ConfigLoadThread set (no cfg yet): music on, English, difficulty 1, 3 lives.
        assertArrayEquals(new byte[] {1, 0, 0, 3, 1, 3, 0, 0}, host.awaitWrite("cfg"));
        // Destroy also kills the process, and the ticks that follow leave frameCount unchanged.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        int count = host.field("frameCount");
        host.frames(10);
        assertEquals(count, host.field("frameCount"));
    }
}
