package com.dalrevan.ChiKuneDoLite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

/**
 * Tournament mode as a player runs it: title menu, opening story, character select, VS intro, round
 * intro, fights won by attacking (one round by KO, one by time-out), round results, the next
 * opponent with the interstitial between stages; a lost match and its continue screen; the ending
 * after the last opponent.
 */
@RunWith(RobolectricTestRunner.class)
public class TournamentTest {
    /** How the player fights a round. */
    private enum Play { ATTACK, LEAD_THEN_KEEP_AWAY, STAND }

    private GameHost host;
    private boolean stickDown;

    @Test
    public void storySelectIntroRoundsByKoAndTimeOutThenNextOpponent() throws Exception {
        start(null);
        host.tap(420, 73);
        assertTrue("Tournament opens the story", host.runTo(400, 100));
        host.frames(2);
        host.tap(240, 160);
        assertTrue("the story ends in the character select", host.runTo(30, 200));
        waitForSelect();

        // Difficulty button (key 31): 1 -> 2 -> 0 -> 1 with three difficulties unlocked.
        tapAndSettle(434, 26);
        assertEquals(2, host.renderer.difficulty);
        tapAndSettle(434, 26);
        assertEquals(0, host.renderer.difficulty);
        tapAndSettle(434, 26);
        assertEquals(1, host.renderer.difficulty);
        // Profile (key 30) opens the panel; its area (key 47) closes it again.
        tapAndSettle(307, 280);
        assertEquals(50, host.field("characterSelectStep"));
        host.frames(2);
        host.tap(67, 280);
        waitForSelect();
        // The third fighter, then OK.
        tapAndSettle(348, 96);
        assertEquals(3, host.renderer.levelByPlayer[0]);
        host.tap(420, 280);
        assertTrue("VS intro", host.runTo(40, 100));
        assertEquals(3, host.renderer.cellPos[0]);
        assertEquals(1, host.renderer.columnIndex);
        int opponent = host.renderer.cellPos[1];
        assertTrue("a first-column opponent: " + opponent, opponent >= 1 && opponent <= 10);

        assertTrue("round intro", host.runTo(18, 300));
        assertTrue("fight", host.runTo(20, 300));
        fight(Play.ATTACK);
        assertEquals("round result", 200, host.phase());
        assertEquals("won by KO", 1, host.renderer.animStep);
        assertEquals(0, tail().life);
        assertTrue("the clock still ran", host.renderer.countdown[1] > 0);

        assertTrue("second round intro", host.runTo(18, 600));
        assertEquals(1, head().moveByte);
        assertNotNull("the round win reports the score", host.awaitWrite("ranking_save"));
        assertTrue(host.runTo(20, 300));
        assertEquals("the round clock starts from misc.dat unlocks[19]", 60, host.renderer.countdown[1]);
        host.closeInterstitials = false;
        fight(Play.LEAD_THEN_KEEP_AWAY);
        assertEquals(200, host.phase());
        assertEquals("won on time (8 | head ahead)", 9, host.renderer.animStep);
        assertEquals(0, host.renderer.countdown[1]);
        assertTrue(tail().life > 0 && head().life > tail().life);

        // The match is won: the interstitial between stages (Interstitial01_state) holds the game
        // until it is dismissed.
        AdManager ads = host.game.adManager;
        int shown = ads.interstitialShownCount;
        for (int i = 0; i < 600 && host.renderer.runState != 0; i++) {
            host.frame();
        }
        assertTrue(AdManager.isInterstitialShowing());
        int step = host.field("roundEndStep");
        host.frames(60);
        assertEquals("no update under the ad", step, host.field("roundEndStep"));
        assertTrue(InterstitialAd.dismissShowing());
        host.idle();
        assertEquals(2, host.renderer.runState);
        assertEquals(shown + 1, ads.interstitialShownCount);
        host.closeInterstitials = true;

        assertTrue("two wins: the next opponent's VS intro", host.runTo(40, 600));
        assertEquals(2, host.renderer.columnIndex);
        assertTrue("a second-column opponent: " + host.renderer.cellPos[1],
                host.renderer.cellPos[1] >= 11 && host.renderer.cellPos[1] <= 20);
        assertEquals(0, head().moveByte);
        assertTrue(host.uncaught.isEmpty());
    }

    @After
    public void dropRemoteValues() {
        FirebaseRemoteConfig.reset();
    }

    @Test
    public void lostMatchContinuesOnATapAndGivesUpWhenTheCountRunsOut() throws Exception {
        // A lost round ends with the clock under Interstitial_cancel_time: an interstitial.
        FirebaseRemoteConfig.setRemoteValue("Interstitial_cancel_time", "100");
        // A saved config with all five difficulties unlocked and the top one chosen: its quick
        // opponent wins fast.
        start(new byte[] {1, 0, 0, 3, 4, 5, 0, 0});
        enterFirstFight();
        int opponent = host.renderer.cellPos[1];
        int shown = host.game.adManager.interstitialShownCount;
        fight(Play.STAND);
        assertTrue(host.runTo(20, 600));
        assertEquals(shown + 1, host.game.adManager.interstitialShownCount);
        fight(Play.STAND);
        assertTrue("two lost rounds: the continue screen", host.runTo(2000, 400));
        assertEquals(2, tail().moveByte);
        // The count starts at 10, drawn as two digits (images 2068 + digit).
        SpriteCache.imageCache[2069] = null;
        host.frame();
        assertEquals(10, host.renderer.introCountdown);
        assertNotNull("the tens digit", SpriteCache.imageCache[2069]);

        host.frames(60);
        int count = host.renderer.introCountdown;
        assertTrue("the count runs: " + count, count < 10);
        host.tap(240, 160);
        assertTrue("continue: the VS intro again", host.runTo(40, 200));
        assertEquals("the same opponent", opponent, host.renderer.cellPos[1]);
        assertTrue(host.runTo(20, 400));
        assertEquals(0, tail().moveByte);
        assertEquals("full life after a continue", head().life, head().maxLife);
        assertEquals(tail().life, tail().maxLife);

        fight(Play.STAND);
        assertTrue(host.runTo(20, 600));
        fight(Play.STAND);
        assertTrue(host.runTo(2000, 400));
        // No tap: after ten counts of 30 frames the game is over.
        assertTrue("give up: game over", host.runTo(1000, 400));
        assertTrue("back to the title menu", host.runTo(10, 400));
        assertTrue(host.uncaught.isEmpty());
    }

    @Test
    public void endingAfterTheLastOpponentSavesTheDifficultyUnlock() throws Exception {
        start(null);
        host.tap(420, 73);
        assertTrue(host.runTo(30, 300));
        waitForSelect();
        tapAndSettle(434, 26);
        assertEquals(2, host.renderer.difficulty);
        winTheLastMatchToTheRankingMenu();
        assertEquals("difficulty 2 won: difficulty 3 next", 3, host.renderer.difficulty);
        assertEquals("and four difficulties unlocked", 4, host.renderer.difficultyCount);
        assertNotNull(host.awaitWrite("cfg"));
        byte[] cfg = saved("cfg");
        assertEquals(3, cfg[4]);
        assertEquals(4, cfg[5]);
        assertEquals("below the top difficulty no game_save", null, saved("game_save"));
        host.frames(30);
        host.tap(417, 300);
        assertTrue("OK: a new tournament's character select", host.runTo(30, 200));
        assertTrue(host.uncaught.isEmpty());
    }

    @Test
    public void topDifficultyEndingCountsTheFightersWinInGameSave() throws Exception {
        // All five difficulties unlocked and the top one chosen.
        start(new byte[] {1, 0, 0, 3, 4, 5, 0, 0});
        host.tap(420, 73);
        assertTrue(host.runTo(30, 300));
        waitForSelect();
        assertEquals(4, host.renderer.difficulty);
        winTheLastMatchToTheRankingMenu();
        assertNotNull(host.awaitWrite("game_save"));
        byte[] save = saved("game_save");
        assertEquals("fighter 1's tournament wins", 1, save[0]);
        assertEquals("the unlocked difficulties", 5, save[15]);
        assertEquals("the top difficulty stays", 4, host.renderer.difficulty);
        assertEquals(5, host.renderer.difficultyCount);
        assertTrue(host.uncaught.isEmpty());
    }

    /**
     * From the character select: fighter 1, OK, and the first opponent made the last one; the
     * match is won by attacking, then the ending runs to its ranking menu.
     */
    private void winTheLastMatchToTheRankingMenu() throws Exception {
        host.tap(212, 96);
        host.tap(420, 280);
        assertTrue(host.runTo(40, 100));
        // A tournament has GameData.entryCount columns (misc.dat keyTable rows: 10); past the last
        // one the row holds -1. Nine matches fewer: the first opponent is made the last.
        assertEquals(10, GameData.entryCount);
        assertEquals(-1, GameData.keyTable[host.renderer.cellPos[0] - 1][10]);
        host.renderer.columnIndex = GameData.entryCount;
        assertTrue(host.runTo(20, 400));
        do {
            fight(Play.ATTACK);
        } while (nextRound());
        assertEquals("the ending", 9999, host.phase());
        assertEquals(2, head().moveByte);
        for (int i = 0; i < 1200 && host.field("endingStep") != 70; i++) {
            host.frame();
        }
        assertEquals("the ranking menu after the ending", 70, host.field("endingStep"));
    }

    private static byte[] saved(String name) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
        return file.exists() ? Files.readAllBytes(file.toPath()) : null;
    }

    private void start(byte[] cfg) throws Exception {
        if (cfg != null) {
            Files.write(new File(RuntimeEnvironment.getApplication().getFilesDir(), "cfg").toPath(), cfg);
        }
        host = new GameHost().start();
        host.closeInterstitials = true;
        host.renderer.random.setSeed(5);
        GameData.random.setSeed(5);
        assertTrue(host.runTo(10, 600));
        host.frames(5);
        host.writes();
    }

    /** A tap, then the frame in which the game reads its release. */
    private void tapAndSettle(int x, int y) {
        host.tap(x, y);
        host.frame();
    }

    private void waitForSelect() throws Exception {
        for (int i = 0; i < 200 && host.field("characterSelectStep") != 10; i++) {
            host.frame();
        }
        assertEquals("the select screen takes input", 10, host.field("characterSelectStep"));
    }

    private void enterFirstFight() throws Exception {
        host.tap(420, 73);
        assertTrue(host.runTo(30, 300));
        waitForSelect();
        host.tap(212, 96);
        host.tap(420, 280);
        assertTrue(host.runTo(20, 600));
    }

    /** Runs the round result and intro; true when the next round's fight starts. */
    private boolean nextRound() throws Exception {
        for (int i = 0; i < 600; i++) {
            int phase = host.phase();
            if (phase == 20) {
                return true;
            }
            if (phase != 200 && phase != 18) {
                return false;
            }
            host.frame();
        }
        return false;
    }

    private Entity head() {
        return host.renderer.board.headNode;
    }

    private Entity tail() {
        return host.renderer.board.tailNode;
    }

    /** Plays phase 20 until the round ends, steering with the stick and the attack button. */
    private void fight(Play play) throws Exception {
        for (int i = 0; i < 3000 && host.phase() == 20; i++) {
            int distance = tail().x - head().x;
            boolean ahead = tail().life < head().life - 20;
            if (play == Play.LEAD_THEN_KEEP_AWAY && ahead) {
                stick(distance > 0 ? -60 : 60);
            } else if (Math.abs(distance) > 45) {
                stick(distance > 0 ? 60 : -60);
            } else if (play == Play.STAND) {
                release();
                host.frame();
            } else {
                release();
                host.tap(420, 204);
            }
        }
        release();
    }

    private void stick(int dx) {
        host.touch(stickDown ? MotionEvent.ACTION_MOVE : MotionEvent.ACTION_DOWN, 74 + dx, 247);
        stickDown = true;
        host.frame();
    }

    private void release() {
        if (stickDown) {
            host.touch(MotionEvent.ACTION_UP, 74, 247);
            stickDown = false;
        }
    }
}
