package com.galvivo

import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.game.provider.GameV4ProviderAdapter

object ProviderGoogle {
    val TAG: String = "ProviderGoogle"
    /**
     * The adapter is fetched once, when this object is first used. If it is null, every call below
     * does nothing and its listener is never invoked.
     */
    var provider: GameV4ProviderAdapter? =
        GameV4ProviderAdapter.getInstance(GameV4.ProviderType.GOOGLE)

    /**
     * Reveal an achievement.
     * @param achievementId achievementId
     */
    fun achievementsReveal(achievementId: String) {
        val log = "achievementId = $achievementId"
        LoggerImpl.apiCalledLog(TAG, log)
        // This overload has no listener, so the caller never learns whether the reveal succeeded.
        provider?.achievementsReveal(achievementId)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * Reveal an achievement.
     * @param achievementId achievementId
     * @param listener The listener that will be called when the Reveal completes.
     */
    fun achievementsReveal(achievementId: String, listener: GoogleAchievementsListener) {
        val log = "achievementId = $achievementId"
        LoggerImpl.apiCalledLog(TAG, log)
        // The adapter's listener is wrapped so callers depend only on GoogleAchievementsListener.
        // The result is passed through unchanged.
        provider?.achievementsReveal(achievementId, object : GameV4ProviderAdapter.AchievementsListener {
            override fun onAchievementsResult(resultAPI: ResultAPI) {
                listener.onAchievementsResult(resultAPI)
            }
        })
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * Unlock an achievement.
     * @param achievementId achievementId
     */
    fun achievementsUnlock(achievementId: String) {
        val log = "achievementId = $achievementId"
        LoggerImpl.apiCalledLog(TAG, log)
        provider?.achievementsUnlock(achievementId)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * Unlock an achievement.
     * @param achievementId achievementId
     * @param listener The listener that will be called when the Unlock completes.
     */
    fun achievementsUnlock(achievementId: String, listener: GoogleAchievementsListener) {
        val log = "achievementId = $achievementId"
        LoggerImpl.apiCalledLog(TAG, log)
        provider?.achievementsUnlock(achievementId, object : GameV4ProviderAdapter.AchievementsListener {
            override fun onAchievementsResult(resultAPI: ResultAPI) {
                listener.onAchievementsResult(resultAPI)
            }
        })
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * Increase the progress step of an incremental achievement.
     * @param incrementalAchievementId incrementalAchievementId
     * @param value The number of steps to increment.
     */
    fun achievementsIncrement(incrementalAchievementId: String, value: Int) {
        val log = "incrementalAchievementId = $incrementalAchievementId, value = $value"
        LoggerImpl.apiCalledLog(TAG, log)
        // The value is passed through as given. Whether zero or a negative value is accepted
        // depends on the provider.
        provider?.achievementsIncrement(incrementalAchievementId, value)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * Increase the progress step of an incremental achievement.
     * @param incrementalAchievementId incrementalAchievementId
     * @param value The number of steps to increment.
     * @param listener listener
     */
    fun achievementsIncrement(
        incrementalAchievementId: String,
        value: Int,
        listener: GoogleAchievementsListener
    ) {
        val log = "incrementalAchievementId = $incrementalAchievementId, value = $value"
        LoggerImpl.apiCalledLog(TAG, log)
        provider?.achievementsIncrement(
            incrementalAchievementId,
            value,
            object : GameV4ProviderAdapter.AchievementsListener {
                override fun onAchievementsResult(resultAPI: ResultAPI) {
                    listener.onAchievementsResult(resultAPI)
                }
            }
        )
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * Show the default achievements UI
     * @param listener The listener that will be called when the UI is dismissed.
     */
    fun showAchievements(listener: GoogleAchievementsListener) {
        val log = "listener = $listener"
        LoggerImpl.apiCalledLog(TAG, log)
        // The return log runs as soon as the UI request is issued. The listener fires later, when
        // the UI is dismissed.
        provider?.showAchievements(object : GameV4ProviderAdapter.AchievementsListener {
            override fun onAchievementsResult(resultAPI: ResultAPI) {
                listener.onAchievementsResult(resultAPI)
            }
        })
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * Submits a score to the specified leaderboard.
     * @param leaderboardId Leaderboard ID.
     * @param score The new score to post.
     */
    fun leaderboardsSubmitScore(leaderboardId: String, score: Long) {
        val log = "leaderboardId = $leaderboardId, score = $score"
        LoggerImpl.apiCalledLog(TAG, log)
        // The score is a Long, so it can hold values beyond the Int range.
        provider?.leaderboardsSubmitScore(leaderboardId, score)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * Submits a score to the specified leaderboard.
     * @param leaderboardId Leaderboard ID.
     * @param score The new score to post.
     * @param listener The listener that will be called when the score submission completes.
     */
    fun leaderboardsSubmitScore(
        leaderboardId: String,
        score: Long,
        listener: GoogleLeaderboardsListener
    ) {
        val log = "leaderboardId = $leaderboardId, score = $score"
        LoggerImpl.apiCalledLog(TAG, log)
        provider?.leaderboardsSubmitScore(
            leaderboardId,
            score,
            object : GameV4ProviderAdapter.LeaderboardsListener {
                override fun onLeaderboardsResult(resultAPI: ResultAPI) {
                    listener.onLeaderboardsResult(resultAPI)
                }
            }
        )
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * Show the default Leaderboard UI.
     * @param listener The listener that will be called when the Leaderboard UI is dismissed.
     */
    fun showLeaderboards(listener: GoogleLeaderboardsListener) {
        val log = "listener = $listener"
        LoggerImpl.apiCalledLog(TAG, log)
        provider?.showLeaderboards(object : GameV4ProviderAdapter.LeaderboardsListener {
            override fun onLeaderboardsResult(resultAPI: ResultAPI) {
                listener.onLeaderboardsResult(resultAPI)
            }
        })
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * Getting connection status.
     */
    fun isConnected(): Boolean {
        LoggerImpl.apiCalledLog(TAG, "")
        // Reports false when no provider could be obtained, so a missing provider looks the same
        // as being disconnected.
        val result = provider?.isConnected() ?: false
        LoggerImpl.apiReturnLog(TAG, String.format("isConnected : %s", result))
        return result
    }

    /**
     * Getting player id.
     * @param listener The listener that will be called when the get player id completes.
     */
    fun getGooglePlayerId(listener: GooglePlayerIdListener) {
        val log = "listener = $listener"
        LoggerImpl.apiCalledLog(TAG, log)
        provider?.getPlayerId(object : GameV4ProviderAdapter.PlayerIdListener {
            // The player id and the auth code can each be null, for example on failure, and are
            // forwarded as they are.
            override fun onPlayerIdResult(resultAPI: ResultAPI, playerId: String?, authCode: String?) {
                listener.onPlayerIdResult(resultAPI, playerId, authCode)
            }
        })
        LoggerImpl.apiReturnLog(TAG, "")
    }

    interface GoogleAchievementsListener {
        /**
         * The result is declared nullable even though the wrappers above always pass a non-null
         * ResultAPI, so implementations must still handle null.
         */
        fun onAchievementsResult(resultAPI: com.galvivo.ResultAPI?)
    }

    interface GoogleLeaderboardsListener {
        fun onLeaderboardsResult(resultAPI: com.galvivo.ResultAPI?)
    }

    interface GooglePlayerIdListener {
        fun onPlayerIdResult(resultAPI: com.galvivo.ResultAPI?, googlePlayerId: String?, authCode: String?)
    }
}
