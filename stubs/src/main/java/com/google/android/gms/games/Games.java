// Stand-in for Play Games services (v1 API) entry point Games: the device has no Play Games player unless a test sets one with setTestPlayerId.
package com.google.android.gms.games;

import android.content.Context;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class Games {
    private static volatile String testPlayerId;

    private Games() {
    }

    /** Test hook: the Play Games player signed in on this device (null: none). */
    public static void setTestPlayerId(String playerId) {
        testPlayerId = playerId;
    }

    /**
     * Unlike Play Games, these ignore the context and the account.
     */
    public static AchievementsClient getAchievementsClient(Context context, GoogleSignInAccount account) {
        return new AchievementsClient();
    }

    public static LeaderboardsClient getLeaderboardsClient(Context context, GoogleSignInAccount account) {
        return new LeaderboardsClient();
    }

    public static GamesClient getGamesClient(Context context, GoogleSignInAccount account) {
        return new GamesClient();
    }

    public static PlayersClient getPlayersClient(Context context, GoogleSignInAccount account) {
        return new PlayersClient();
    }

    static String playerId() {
        return testPlayerId;
    }

    /** Succeeds with result when a player is signed in; fails as Play Games not connected otherwise. */
    static <T> Task<T> ifSignedIn(T result) {
        return testPlayerId != null ? Tasks.forResult(result)
                : Tasks.forException(new ApiException(new Status(CommonStatusCodes.API_NOT_CONNECTED)));
    }
}
