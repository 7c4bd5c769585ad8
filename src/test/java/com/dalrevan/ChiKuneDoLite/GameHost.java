package com.dalrevan.ChiKuneDoLite;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.microedition.khronos.opengles.GL10;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import app.engine.SpriteRenderer;

import com.google.android.gms.ads.interstitial.InterstitialAd;

import gpu.GL10StandIn;

/**
 * Does what the device does for the game: starts the launcher, then plays the GL thread's part
 * (surface created and changed, one onDrawFrame a tick) with the GL10 stand-in, and passes taps
 * and the back key to ChiKuneDo. The surface is 480x320; taps and touches take points of the game's
 * picture, which sits below a shown banner, squeezed, so each is placed on the screen with the
 * inverse of ChiKuneDo.onTouchEvent's mapping.
 */
final class GameHost {
    final GL10StandIn driver = new GL10StandIn();
    final GL10 gl = GL10StandIn.create(driver);
    ChiKuneDo game;
    GameRenderer renderer;
    int frame;
    /** Close each interstitial as soon as it shows, as a player would. */
    boolean closeInterstitials;
    private final Map<String, byte[]> written = new HashMap<>();
    /** What any thread threw and did not catch. */
    final List<Throwable> uncaught = new CopyOnWriteArrayList<>();
    /** The host last started in this JVM; an earlier test's game is left running. */
    private static GameHost last;

    /** Runs the launcher and the game activity it starts, up to the first frame. */
    GameHost start() throws Exception {
        // The earlier game stops running, as onPause would stop it, so that its render timer does
        // not reach the static game view while the new activity replaces it.
        if (last != null && last.renderer != null) {
            last.renderer.setState(0);
        }
        last = this;
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
            uncaught.add(e);
            e.printStackTrace();
        });
        VerifyLicense launcher = Robolectric.buildActivity(VerifyLicense.class).setup().get();
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        game = Robolectric.buildActivity(ChiKuneDo.class, intent).setup().get();
        for (int i = 0; i < 500 && game.startupStage < 2; i++) {
            Thread.sleep(10);
            idle();
        }
        renderer = game.renderer;
        renderer.onSurfaceCreated(gl, null);
        renderer.onSurfaceChanged(gl, 480, 320);
        return this;
    }

    /**
     * Runs the launcher, then title menu -> Tournament -> story -> fighter 1 -> OK, up to the first
     * round's fight.
     */
    GameHost startFight() throws Exception {
        start();
        closeInterstitials = true;
        assertTrue(runTo(10, 600));
        frames(5);
        hold(420, 73, 1);
        assertTrue(runTo(30, 900));
        for (int i = 0; i < 300 && field("characterSelectStep") != 10; i++) {
            frame();
        }
        hold(200, 90, 1);
        hold(420, 280, 1);
        assertTrue(runTo(20, 900));
        return this;
    }

    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** One tick of the GL thread, then the main thread's queue. */
    void frame() {
        renderer.onDrawFrame(gl);
        frame++;
        idle();
        if (closeInterstitials && InterstitialAd.dismissShowing()) {
            idle();
        }
    }

    void frames(int count) {
        for (int i = 0; i < count; i++) {
            frame();
        }
    }

    /** Runs frames until the phase is the one given, at most limit frames; true if it was reached. */
    boolean runTo(int phase, int limit) throws Exception {
        for (int i = 0; i < limit && phase() != phase; i++) {
            frame();
            Thread.sleep(1);
        }
        return phase() == phase;
    }

    /** A finger down at x, y for one frame, then up. */
    void tap(int x, int y) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        frame();
        touch(MotionEvent.ACTION_UP, x, y);
        frame();
    }

    /** A finger held at x, y for the given frames, then lifted. */
    void hold(int x, int y, int frames) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        for (int i = 0; i < frames; i++) {
            frame();
            touch(MotionEvent.ACTION_MOVE, x, y);
        }
        touch(MotionEvent.ACTION_UP, x, y);
        frame();
    }

    /** A finger as a device reports it (down, moved, up) on the point (x, y) of the picture. */
    void touch(int action, int x, int y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x / SpriteRenderer.scaleX,
                y / SpriteRenderer.scaleY + SpriteRenderer.scrollPos, 0);
        game.onTouchEvent(event);
        event.recycle();
    }

    void back() {
        game.getOnBackPressedDispatcher().onBackPressed();
        frame();
    }

    int phase() throws Exception {
        return field("phase");
    }

    int menu() throws Exception {
        return field("menuState");
    }

    int field(String name) throws Exception {
        Field f = GameRenderer.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.getInt(renderer);
    }

    /** Frames until the save file changes; its new bytes, or null if it did not. */
    byte[] awaitWrite(String name) throws Exception {
        for (int i = 0; i < 100; i++) {
            Map<String, byte[]> changed = writes();
            if (changed.containsKey(name)) {
                return changed.get(name);
            }
            Thread.sleep(10);
            frame();
        }
        return null;
    }

    /** The save files that changed since the last call, with their new bytes. */
    Map<String, byte[]> writes() throws Exception {
        Map<String, byte[]> changed = new HashMap<>();
        for (String name : new String[] {"cfg", "game_save", "ranking_save"}) {
            File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
            if (file.exists()) {
                byte[] data = Files.readAllBytes(file.toPath());
                if (!Arrays.equals(data, written.get(name))) {
                    written.put(name, data);
                    changed.put(name, data);
                }
            }
        }
        return changed;
    }
}
