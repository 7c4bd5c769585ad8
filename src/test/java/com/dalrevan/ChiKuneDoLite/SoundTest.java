package com.dalrevan.ChiKuneDoLite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Instrumentation;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.media.SoundPool;

import androidx.test.platform.app.InstrumentationRegistry;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.util.DataSource;

import app.engine.SoundManager;

@RunWith(RobolectricTestRunner.class)
public class SoundTest {
    /**
     * What the game hands MediaPlayer and SoundPool (also used by OptionsTest and LifecycleTest).
     * A raw resource reaches MediaPlayer as a descriptor of the resource apk at the resource's
     * offset, which Robolectric names by descriptor and offset; here the offset alone names it, so
     * a player's data source maps back to its m00 + id.
     */
    static final class Played {
        final List<MediaPlayer> players = new CopyOnWriteArrayList<>();

        Played() throws Exception {
            ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
            DataSource.setFileDescriptorTransform((fd, offset) -> "raw@" + offset);
            ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
            // Static: a player an earlier test left preparing would make it drop every request.
            Field busy = SoundManager.class.getDeclaredField("busy");
            busy.setAccessible(true);
            busy.setInt(null, 0);
        }

        /**
         * Starts the game and runs it to the title menu. The splash asks for its music on its
         * second frame and a thread prepares it; a request made while one is preparing is dropped
         * (SoundManager.busy), so the host waits for it without frames, as a device's splash
         * lasts far longer than the host's.
         */
        GameHost title() throws Exception {
            GameHost host = new GameHost().start();
            for (int i = 0; i < 10 && players.isEmpty(); i++) {
                host.frame();
                Thread.sleep(10);
            }
            for (int i = 0; i < 500 && music() != 15; i++) {
                Thread.sleep(10);
                host.idle();
            }
            assertTrue(host.runTo(10, 600));
            return host;
        }

        /** The player's music id (its raw resource less m00), or -1. */
        static int id(MediaPlayer player) throws Exception {
            DataSource source = shadowOf(player).getDataSource();
            for (int id = 0; id <= 32; id++) {
                try (AssetFileDescriptor fd = RuntimeEnvironment.getApplication().getResources().openRawResourceFd(R.raw.m00 + id)) {
                    if (DataSource.toDataSource("raw@" + fd.getStartOffset()).equals(source)) {
                        return id;
                    }
                }
            }
            return -1;
        }

        /** The player playing now, or null. */
        MediaPlayer playing() {
            for (MediaPlayer player : players) {
                if (shadowOf(player).getState() == ShadowMediaPlayer.State.STARTED) {
                    return player;
                }
            }
            return null;
        }

        /** The music id playing now, or -1. */
        int music() throws Exception {
            MediaPlayer player = playing();
            return player == null ? -1 : id(player);
        }

        /** Runs frames (a thread prepares each track) until the music is the one given; the music. */
        int awaitMusic(GameHost host, int id) throws Exception {
            for (int i = 0; i < 200 && music() != id; i++) {
                Thread.sleep(5);
                host.frame();
            }
            return music();
        }

        /** The game's SoundPool, filled by the sound loader's thread. */
        static ShadowSoundPool pool(GameHost host) throws Exception {
            Field field = SoundManager.class.getDeclaredField("soundPool");
            field.setAccessible(true);
            return shadowOf((SoundPool) field.get(host.renderer.soundPlayer));
        }

        /** How often the effect m00 + id went to the game's SoundPool (0 before it exists). */
        static int effects(GameHost host, int id) throws Exception {
            Field field = SoundManager.class.getDeclaredField("soundPool");
            field.setAccessible(true);
            SoundPool soundPool = (SoundPool) field.get(host.renderer.soundPlayer);
            return soundPool == null ? 0 : shadowOf(soundPool).getResourcePlaybacks(R.raw.m00 + id).size();
        }

        /** True if the effect m00 + id went to the game's SoundPool. */
        static boolean effect(GameHost host, int id) throws Exception {
            return pool(host).wasResourcePlayed(R.raw.m00 + id);
        }
    }

    @Test
    public void screenMusicAndHitEffectReachMediaPlayerAndSoundPool() throws Exception {
        Played played = new Played();
        GameHost host = played.title();
        host.closeInterstitials = true;
        // Paused while the title music is preparing (GL ticks alone, without the main thread's
        // queue that would start it): it stays silent once ready, and plays on resume.
        for (int i = 0; i < 100 && shadowOf(played.players.get(played.players.size() - 1)).getState()
                != ShadowMediaPlayer.State.PREPARING; i++) {
            host.renderer.onDrawFrame(host.gl);
            Thread.sleep(10);
        }
        Thread.sleep(20);
        Instrumentation system = InstrumentationRegistry.getInstrumentation();
        system.callActivityOnPause(host.game);
        host.idle();
        assertEquals(-1, played.music());
        system.callActivityOnResume(host.game);
        assertEquals(0, played.awaitMusic(host, 0)); // title
        assertTrue(played.playing().isLooping());
        host.tap(420, 73); // Tournament
        assertTrue(host.runTo(400, 300));
        host.frames(20);
        host.tap(200, 90); // skips the story
        assertTrue(host.runTo(30, 300));
        assertEquals(3, played.awaitMusic(host, 3)); // character select
        host.frames(20);
        host.tap(200, 90); // fighter 1
        host.tap(420, 280); // OK
        assertTrue(host.runTo(20, 600));
        assertEquals(1, played.awaitMusic(host, 1)); // fight
        assertTrue(played.playing().isLooping());
        assertFalse(Played.effect(host, 23) || Played.effect(host, 24));
        for (int i = 0; i < 40 && !(Played.effect(host, 23) || Played.effect(host, 24)); i++) {
            host.tap(420, 204); // attack
            host.frames(4);
        }
        // hitSounds / blockSounds: m23 or m24
        assertTrue(Played.effect(host, 23) || Played.effect(host, 24));
        assertTrue(host.uncaught.isEmpty());
    }
}
