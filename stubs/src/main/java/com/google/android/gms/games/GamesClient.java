// Stand-in for Play Games services' GamesClient.
package com.google.android.gms.games;

import android.view.View;

import com.google.android.gms.tasks.Task;

public final class GamesClient {
    GamesClient() {
    }

    /** The stand-in shows no popups, so the view is not used. */
    public Task<Void> setViewForPopups(View view) {
        return Games.ifSignedIn(null);
    }
}
