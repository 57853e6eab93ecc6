// Stand-in for Play Games services' LeaderboardsClient: calls succeed while a test's player is signed in and fail otherwise; scores are not kept.
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.tasks.Task;

public final class LeaderboardsClient {
    LeaderboardsClient() {
    }

    public void submitScore(String leaderboardId, long score) {
    }

    public Task<Void> submitScoreImmediate(String leaderboardId, long score) {
        return Games.ifSignedIn(null);
    }

    /** The leaderboards screen to start for a result. */
    public Task<Intent> getAllLeaderboardsIntent() {
        return Games.ifSignedIn(new Intent("com.google.android.gms.games.SHOW_LEADERBOARDS"));
    }
}
