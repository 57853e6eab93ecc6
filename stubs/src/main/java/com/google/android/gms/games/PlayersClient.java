// Stand-in for Play Games services' PlayersClient.
package com.google.android.gms.games;

import com.google.android.gms.tasks.Task;

public final class PlayersClient {
    PlayersClient() {
    }

    public Task<String> getCurrentPlayerId() {
        return Games.ifSignedIn(Games.playerId());
    }
}
