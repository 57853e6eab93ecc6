// Stand-in for Play Games services' AchievementsClient: calls succeed while a test's player is signed in and fail otherwise; achievement state is not kept.
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.tasks.Task;

public final class AchievementsClient {
    AchievementsClient() {
    }

    public void reveal(String id) {
    }

    public Task<Void> revealImmediate(String id) {
        return Games.ifSignedIn(null);
    }

    public void unlock(String id) {
    }

    public Task<Void> unlockImmediate(String id) {
        return Games.ifSignedIn(null);
    }

    public void increment(String id, int numSteps) {
    }

    public Task<Boolean> incrementImmediate(String id, int numSteps) {
        // Always false; Play Games answers whether this unlocked it.
        return Games.ifSignedIn(false);
    }

    /** The achievements screen to start for a result. */
    public Task<Intent> getAchievementsIntent() {
        return Games.ifSignedIn(new Intent("com.google.android.gms.games.SHOW_ACHIEVEMENTS"));
    }
}
