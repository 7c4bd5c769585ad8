/*
 * Stand-in for Google Play Games services v1 (LeaderboardsClient), written for this project
 * from its calls; not the SDK's code. There is no games server: submitted scores are kept in
 * this process for tests to read.
 */
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class LeaderboardsClient {
    /** No activity answers this action here. */
    static final String ACTION_SHOW_LEADERBOARD = "com.google.android.gms.games.STAND_IN_SHOW_LEADERBOARD";
    public static final String EXTRA_LEADERBOARD_ID = "leaderboard_id";

    /** Test hook: the highest score submitted per leaderboard id. */
    public static final Map<String, Long> bestScores = new ConcurrentHashMap<>();
    /** Test hook: the last score submitted per leaderboard id. */
    public static final Map<String, Long> lastScores = new ConcurrentHashMap<>();

    LeaderboardsClient() {
    }

    public void submitScore(String leaderboardId, long score) {
        lastScores.put(leaderboardId, score);
        bestScores.merge(leaderboardId, score, Math::max);
    }

    public Task<Intent> getLeaderboardIntent(String leaderboardId) {
        return Tasks.forResult(new Intent(ACTION_SHOW_LEADERBOARD).putExtra(EXTRA_LEADERBOARD_ID, leaderboardId));
    }
}
