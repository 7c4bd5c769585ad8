package com.dalrevan.ChiKuneDoLite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.games.LeaderboardsClient;

import app.engine.AssetFileStore;

@RunWith(RobolectricTestRunner.class)
public class SurvivalTest {
    private static final String BOARD = "leaderboard_survival_score";

    @Before
    @After
    public void noAccount() {
        GoogleSignIn.getClient(null, null).signOut();
        LeaderboardsClient.lastScores.clear();
    }

    /**
     * From the title menu: Survival, the story skipped by a tap, OK, up to the first fight. The
     * game's random sources are seeded first, so the fights play out the same on every run.
     */
    private static GameHost survival(GameHost host, long seed) throws Exception {
        host.renderer.random = new Random(seed);
        GameData.random.setSeed(seed);
        Counter.random.setSeed(seed);
        host.tap(420, 133);
        assertTrue(host.runTo(400, 200));
        host.frames(20);
        host.tap(200, 90);
        assertTrue(host.runTo(30, 300));
        host.frames(20);
        host.tap(420, 280);
        assertTrue(host.runTo(20, 600));
        return host;
    }

    private static GameHost title() throws Exception {
        GameHost host = new GameHost().start();
        host.closeInterstitials = true;
        assertTrue(host.runTo(10, 600));
        host.frames(5);
        return host;
    }

    /**
     * Plays one fight to its end: walks right (stick) while the opponent is more than 60 away,
     * otherwise taps attack while attack says so, or just stands.
     */
    private static void fight(GameHost host, BooleanSupplier attack) throws Exception {
        for (int i = 0; i < 3000 && host.phase() == 20; i++) {
            StageState board = host.renderer.board;
            if (Math.abs(board.tailNode.x - board.headNode.x) > 60) {
                host.hold(124, 247, 6);
            } else if (attack.getAsBoolean()) {
                host.tap(420, 204);
            } else {
                host.frame();
            }
        }
        assertEquals(200, host.phase());
    }

    /** The ints at 8, 12, 20 and 24 of ranking_save: tournament best, last, survival best, last. */
    private static int[] records() throws Exception {
        byte[] data = Files.readAllBytes(new File(RuntimeEnvironment.getApplication().getFilesDir(), "ranking_save").toPath());
        assertEquals(128, data.length);
        return new int[] {AssetFileStore.readInt(8, data), AssetFileStore.readInt(12, data),
            AssetFileStore.readInt(20, data), AssetFileStore.readInt(24, data)};
    }

    /** Taps Records on the title menu; returns what it draws: the four board values. */
    private static int[] recordsScreen(GameHost host) throws Exception {
        host.tap(420, 253);
        host.frame();
        assertEquals(90, host.menu());
        StageState board = host.renderer.board;
        return new int[] {board.playerX, board.playerY, board.score, board.lives};
    }

    @Test
    public void fightsInARowGameOverSavesSubmitsAndRecordsShowTheScore() throws Exception {
        // An account signed in on an earlier run: the silent sign-in connects, so scores go out.
        GoogleSignIn.getSignedInAccountFromIntent(GoogleSignIn.resultIntentFor("player"));
        GameHost host = survival(title(), 1);
        assertTrue(host.game.leaderboardManager.isConnected());
        GameRenderer game = host.renderer;

        // First fight: once hit, attack until it is won.
        fight(host, () -> game.board.headNode.life < game.board.headNode.maxLife);
        Entity head = game.board.headNode;
        int life = head.life;
        assertTrue(life > 0 && life < head.maxLife);
        // The tally, life recovery, then the next opponent, who meets the recovered life.
        assertTrue(host.runTo(40, 1000));
        assertEquals(2, game.columnIndex);
        head = game.board.headNode;
        assertTrue("life " + life + " -> " + head.life, head.life > life && head.life <= head.maxLife);
        int score = head.health;
        assertTrue(score > 0);
        // The tally's score is saved and submitted as it is reached.
        assertEquals(score, records()[3]);
        assertEquals(Long.valueOf(score), LeaderboardsClient.lastScores.get(BOARD));
        // Cleared, so that what is there after game over is its own.
        LeaderboardsClient.lastScores.clear();
        assertTrue(new File(RuntimeEnvironment.getApplication().getFilesDir(), "ranking_save").delete());

        // Second fight: no attack, lost.
        assertTrue(host.runTo(20, 600));
        fight(host, () -> false);
        assertTrue(host.runTo(1000, 600));
        // Game over shows the records screen with the score, saved and submitted.
        for (int i = 0; i < 600 && !(game.gameOverStep == 200 && game.nextPhase == 10); i++) {
            host.frame();
        }
        assertEquals(200, game.gameOverStep);
        assertEquals(score, game.board.scrollY);
        assertEquals(score, game.board.score);
        assertEquals(score, game.board.lives);
        assertEquals(Long.valueOf(score), LeaderboardsClient.lastScores.get(BOARD));
        assertEquals(score, records()[2]);
        assertEquals(score, records()[3]);
        assertEquals(0, records()[0]);
        // Back: the title menu.
        host.tap(395, 285);
        assertTrue(host.runTo(10, 200));
        host.frames(5);
        assertEquals(20, host.menu());
        int[] shown = recordsScreen(host);
        assertEquals(score, shown[2]);
        assertEquals(score, shown[3]);

        // The next start reads them back from ranking_save.
        GameHost again = title();
        shown = recordsScreen(again);
        assertEquals(0, shown[0]);
        assertEquals(score, shown[2]);
        assertEquals(score, shown[3]);
        assertTrue(host.uncaught.isEmpty());
        assertTrue(again.uncaught.isEmpty());
    }

    @Test
    public void gameOverWithoutScoreGoesToTheTitleAndKeepsTheRecords() throws Exception {
        // Records of an earlier run: tournament 3000 / 2000, survival 9000 / 8000.
        byte[] data = new byte[128];
        int[] earlier = {3000, 2000, 9000, 8000};
        AssetFileStore.writeInt(100, 0, data);
        AssetFileStore.writeInt(earlier[0], 8, data);
        AssetFileStore.writeInt(earlier[1], 12, data);
        AssetFileStore.writeInt(earlier[2], 20, data);
        AssetFileStore.writeInt(earlier[3], 24, data);
        Files.write(new File(RuntimeEnvironment.getApplication().getFilesDir(), "ranking_save").toPath(), data);
        GoogleSignIn.getSignedInAccountFromIntent(GoogleSignIn.resultIntentFor("player"));
        GameHost host = title();
        assertEquals(Arrays.toString(earlier), Arrays.toString(recordsScreen(host)));
        host.tap(395, 285);
        host.frames(5);
        assertEquals(20, host.menu());
        host.writes();

        // No attack: the first fight is lost without a point.
        survival(host, 2);
        fight(host, () -> false);
        GameRenderer game = host.renderer;
        assertEquals(0, game.board.headNode.health);
        assertTrue(host.runTo(1000, 600));
        boolean recordsShown = false;
        for (int i = 0; i < 600 && host.phase() == 1000; i++) {
            host.frame();
            recordsShown |= game.gameOverStep >= 200;
        }
        assertEquals(10, host.phase());
        assertFalse(recordsShown);
        assertNull(LeaderboardsClient.lastScores.get(BOARD));
        assertFalse(host.writes().containsKey("ranking_save"));
        assertEquals(Arrays.toString(earlier), Arrays.toString(records()));
        host.frames(5);
        assertEquals(Arrays.toString(earlier), Arrays.toString(recordsScreen(host)));
        assertTrue(host.uncaught.isEmpty());
    }
}
