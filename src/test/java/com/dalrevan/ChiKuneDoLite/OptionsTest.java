package com.dalrevan.ChiKuneDoLite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import androidx.core.content.LanguageSetting;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OptionsTest {
    // Options buttons, as screen points. The banner shows above the options once the frame rate
    // allows (AdManager), and the game is then squeezed below it (SpriteRenderer.setScroll: game
    // y = (screen y - 50) * 320 / 270); each y below hits its button (whose box reaches one width
    // and height left and up of its point) with the banner shown or not.
    static final int MUSIC_ON_X = 247, MUSIC_OFF_X = 332, MUSIC_Y = 117;
    static final int CHINESE_X = 247, ENGLISH_X = 332, LANGUAGE_Y = 220;
    static final int DIFFICULTY_0_X = 247, DIFFICULTY_Y = 170;
    static final int OK_X = 65, CANCEL_X = 415, BUTTONS_Y = 280;

    @Before
    public void english() {
        // Static: a new process starts with English until cfg is read.
        LanguageSetting.language = 0;
    }

    /** Title menu -> Options, until its buttons are laid out. */
    static GameHost options(GameHost host) throws Exception {
        for (int i = 0; i < 100 && host.menu() != 20; i++) {
            host.frame();
        }
        host.tap(420, 193);
        for (int i = 0; i < 100 && host.field("optionsStep") != 10; i++) {
            host.frame();
        }
        assertEquals(75, host.menu());
        assertEquals(10, host.field("optionsStep"));
        return host;
    }

    static boolean musicOn(GameHost host) throws Exception {
        Field f = GameRenderer.class.getDeclaredField("soundEnabled");
        f.setAccessible(true);
        return f.getBoolean(host.renderer);
    }

    @Test
    public void okSavesCfgAndTheNextStartReadsItBack() throws Exception {
        SoundTest.Played played = new SoundTest.Played();
        GameHost host = options(played.title());
        assertEquals(0, played.awaitMusic(host, 0));
        host.tap(MUSIC_OFF_X, MUSIC_Y);
        assertFalse(musicOn(host));
        assertEquals(-1, played.music());
        host.tap(CHINESE_X, LANGUAGE_Y);
        assertEquals(1, LanguageSetting.language);
        host.tap(DIFFICULTY_0_X, DIFFICULTY_Y);
        assertEquals(0, host.field("difficulty"));
        SoundTest.Played.pool(host).clearPlayed();
        host.tap(OK_X, BUTTONS_Y);
        byte[] cfg = host.awaitWrite("cfg");
        assertEquals(0, cfg[0]); // music off
        assertEquals(1, cfg[2]); // Chinese
        assertEquals(0, cfg[4]); // difficulty
        assertFalse(SoundTest.Played.effect(host, 26)); // OK's click: effects are off with music
        host.frames(10);
        assertEquals(20, host.menu());

        LanguageSetting.language = 0;
        int players = played.players.size();
        GameHost next = options(played.title());
        assertFalse(musicOn(next));
        assertEquals(1, LanguageSetting.language);
        assertEquals(0, next.field("difficulty"));
        // The title's music stays off.
        assertNotEquals(0, played.awaitMusic(next, 0));
        for (int i = players; i < played.players.size(); i++) {
            assertNotEquals(0, SoundTest.Played.id(played.players.get(i)));
        }
        assertTrue(host.uncaught.isEmpty() && next.uncaught.isEmpty());
    }

    @Test
    public void cancelRestoresMusicAndLanguage() throws Exception {
        SoundTest.Played played = new SoundTest.Played();
        GameHost host = options(played.title());
        assertEquals(0, played.awaitMusic(host, 0));
        host.tap(MUSIC_OFF_X, MUSIC_Y);
        assertFalse(musicOn(host));
        host.tap(CHINESE_X, LANGUAGE_Y);
        assertEquals(1, LanguageSetting.language);
        host.tap(CANCEL_X, BUTTONS_Y);
        host.frames(10);
        assertEquals(20, host.menu());
        assertTrue(musicOn(host));
        assertEquals(0, LanguageSetting.language);
        assertNull(host.awaitWrite("cfg"));
        // The title's music plays again (it stayed stopped before the mend in setEnabled).
        assertEquals(0, played.awaitMusic(host, 0));
    }

    @Test
    public void musicOnAfterOffPlaysTheScreensMusicAgain() throws Exception {
        SoundTest.Played played = new SoundTest.Played();
        GameHost host = options(played.title());
        assertEquals(0, played.awaitMusic(host, 0));
        host.tap(MUSIC_OFF_X, MUSIC_Y);
        assertFalse(musicOn(host));
        assertEquals(-1, played.music());
        host.tap(MUSIC_ON_X, MUSIC_Y);
        assertTrue(musicOn(host));
        assertEquals(0, played.awaitMusic(host, 0));
    }
}
