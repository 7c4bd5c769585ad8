package com.dalrevan.ChiKuneDoLite;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.google.android.gms.games.LeaderboardsClient;

/**
 * The start command (see README): runs the game as a device would, fed by an input file of lines
 * "FRAME tap X Y", "FRAME back" or "FRAME end" (# starts a comment), and prints each change of
 * phase and menu, each save file written and each score submitted. It stops at the end line, or
 * 150 frames after the last input.
 */
@RunWith(RobolectricTestRunner.class)
public class GameStart {
    @Test
    public void play() throws Exception {
        List<String> lines = Files.readAllLines(Paths.get(System.getProperty("input")));
        GameHost host = new GameHost().start();
        int end = 0;
        for (String line : lines) {
            String[] words = line.replaceAll("#.*", "").trim().split("\\s+");
            if (words.length > 1) {
                end = Integer.parseInt(words[0]) + (words[1].equals("end") ? 0 : 150);
            }
        }
        int phase = -1;
        int menu = -1;
        Map<String, Long> scores = new HashMap<>();
        while (host.frame <= end) {
            for (String line : lines) {
                String[] words = line.replaceAll("#.*", "").trim().split("\\s+");
                if (words.length > 1 && Integer.parseInt(words[0]) == host.frame) {
                    System.out.println(host.frame + ": input " + String.join(" ", Arrays.copyOfRange(words, 1, words.length)));
                    if (words[1].equals("tap")) {
                        host.tap(Integer.parseInt(words[2]), Integer.parseInt(words[3]));
                    } else if (words[1].equals("back")) {
                        host.back();
                    }
                }
            }
            host.frame();
            Thread.sleep(1);
            if (host.phase() != phase || host.menu() != menu) {
                phase = host.phase();
                menu = host.menu();
                System.out.println(host.frame + ": phase " + phase + " menu " + menu);
            }
            for (Map.Entry<String, byte[]> write : host.writes().entrySet()) {
                System.out.println(host.frame + ": wrote " + write.getKey() + " " + Arrays.toString(write.getValue()));
            }
            if (!LeaderboardsClient.lastScores.equals(scores)) {
                scores = new HashMap<>(LeaderboardsClient.lastScores);
                System.out.println(host.frame + ": submitted " + scores);
            }
            if (host.game.isFinishing()) {
                System.out.println(host.frame + ": the activity finished");
                break;
            }
        }
    }
}
