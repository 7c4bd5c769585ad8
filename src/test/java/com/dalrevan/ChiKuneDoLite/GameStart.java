package com.dalrevan.ChiKuneDoLite;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import android.app.Instrumentation;
import android.media.MediaPlayer;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.google.android.gms.games.LeaderboardsClient;

/**
 * The start command (see README): runs the game as a device would, fed by an input file of lines
 * "FRAME tap X Y [COUNT EVERY]" (COUNT taps, EVERY frames apart), "FRAME hold X Y FRAMES",
 * "FRAME back", "FRAME pause", "FRAME resume", "FRAME destroy" (the activity's lifecycle calls,
 * as the system makes them) or "FRAME end" (# starts a comment), and prints each change of phase,
 * menu and running state (runState), each music track started and each effect played (m00 + id),
 * each save file written and each score submitted. Interstitial ads are closed as they show. It
 * stops at the end line, or 150 frames after the last input.
 */
@RunWith(RobolectricTestRunner.class)
public class GameStart {
    @Test
    public void play() throws Exception {
        List<String[]> events = new ArrayList<>();
        int end = 0;
        for (String line : Files.readAllLines(Paths.get(System.getProperty("input")))) {
            String[] words = line.replaceAll("#.*", "").trim().split("\\s+");
            if (words.length < 2) {
                continue;
            }
            int at = Integer.parseInt(words[0]);
            boolean repeat = words[1].equals("tap") && words.length > 5;
            int count = repeat ? Integer.parseInt(words[4]) : 1;
            for (int i = 0; i < count; i++) {
                String[] event = words.clone();
                event[0] = String.valueOf(at + i * (repeat ? Integer.parseInt(words[5]) : 0));
                events.add(event);
            }
            end = Math.max(end, Integer.parseInt(events.get(events.size() - 1)[0]) + (words[1].equals("end") ? 0 : 150));
        }
        events.sort(Comparator.comparingInt(e -> Integer.parseInt(e[0])));
        SoundTest.Played played = new SoundTest.Played();
        Instrumentation system = InstrumentationRegistry.getInstrumentation();
        GameHost host = new GameHost().start();
        host.closeInterstitials = true;
        int phase = -1;
        int menu = -1;
        int state = -1;
        MediaPlayer playing = null;
        int[] effects = new int[33];
        Map<String, Long> scores = new HashMap<>();
        while (host.frame <= end) {
            while (!events.isEmpty() && Integer.parseInt(events.get(0)[0]) <= host.frame) {
                String[] words = events.remove(0);
                System.out.println(host.frame + ": input " + String.join(" ", Arrays.copyOfRange(words, 1, words.length)));
                if (words[1].equals("tap")) {
                    host.tap(Integer.parseInt(words[2]), Integer.parseInt(words[3]));
                } else if (words[1].equals("hold")) {
                    host.hold(Integer.parseInt(words[2]), Integer.parseInt(words[3]), Integer.parseInt(words[4]));
                } else if (words[1].equals("back")) {
                    host.back();
                } else if (words[1].equals("pause")) {
                    system.callActivityOnPause(host.game);
                } else if (words[1].equals("resume")) {
                    system.callActivityOnResume(host.game);
                } else if (words[1].equals("destroy")) {
                    system.callActivityOnDestroy(host.game);
                }
            }
            host.frame();
            Thread.sleep(1);
            if (host.phase() != phase || host.menu() != menu) {
                phase = host.phase();
                menu = host.menu();
                System.out.println(host.frame + ": phase " + phase + " menu " + menu);
            }
            if (host.renderer.runState != state) {
                state = host.renderer.runState;
                System.out.println(host.frame + ": runState " + state);
            }
            if (played.playing() != playing) {
                playing = played.playing();
                System.out.println(host.frame + ": music " + (playing == null ? "stopped" : "m" + SoundTest.Played.id(playing)));
            }
            for (int id = 16; id <= 32; id++) {
                int count = SoundTest.Played.effects(host, id);
                if (count > effects[id]) {
                    System.out.println(host.frame + ": effect m" + id);
                }
                effects[id] = count;
            }
            for (Map.Entry<String, byte[]> write : host.writes().entrySet()) {
                System.out.println(host.frame + ": wrote " + write.getKey() + " " + Arrays.toString(Arrays.copyOf(write.getValue(), 28)));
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
