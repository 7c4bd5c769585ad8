/*
 * Stand-in for Google Play Games services v1 (LeaderboardsClient), written for this project
 * from its calls; not the SDK's code. There is no games server: submitted scores are kept in
 * this process for tests to read.
 */
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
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
    /**
     * Test hook: when set, the next getLeaderboardIntent fails with an ApiException NETWORK_ERROR
     * (7) and the flag is cleared. Only tests set it.
     */
    public static volatile boolean failNextCall = false;

    LeaderboardsClient() {
    }

    public void submitScore(String leaderboardId, long score) {
        lastScores.put(leaderboardId, score);
        bestScores.merge(leaderboardId, score, Math::max);
    }

    public Task<Intent> getLeaderboardIntent(String leaderboardId) {
        if (failNextCall) {
            failNextCall = false;
            return Tasks.forException(new ApiException(new Status(CommonStatusCodes.NETWORK_ERROR)));
        }
        return Tasks.forResult(new Intent(ACTION_SHOW_LEADERBOARD).putExtra(EXTRA_LEADERBOARD_ID, leaderboardId));
    }
}
