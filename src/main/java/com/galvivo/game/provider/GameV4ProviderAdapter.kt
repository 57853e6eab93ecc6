/*
 * Defines the contract a game-services provider implements, with a listener interface for each
 * kind of result. getInstance maps a provider type to its adapter object. Listeners for reveal,
 * unlock, increment and score submission default to null, so callers can leave them out.
 */
package com.galvivo.game.provider

import com.galvivo.GameV4
import com.galvivo.ResultAPI

/**
 * Base of the game services (achievements, leaderboards) a provider offers to ProviderGoogle.
 */
abstract class GameV4ProviderAdapter(val providerType: GameV4.ProviderType) {

    interface AchievementsListener {
        fun onAchievementsResult(resultAPI: ResultAPI)
    }

    interface LeaderboardsListener {
        fun onLeaderboardsResult(resultAPI: ResultAPI)
    }

    interface PlayerIdListener {
        /**
         * playerId and authCode may be null.
         */
        fun onPlayerIdResult(resultAPI: ResultAPI, playerId: String?, authCode: String?)
    }

    abstract fun achievementsReveal(achievementId: String, listener: AchievementsListener? = null)
    abstract fun achievementsUnlock(achievementId: String, listener: AchievementsListener? = null)
    abstract fun achievementsIncrement(incrementalAchievementId: String, value: Int, listener: AchievementsListener? = null)
    abstract fun showAchievements(listener: AchievementsListener)
    abstract fun leaderboardsSubmitScore(leaderboardId: String, score: Long, listener: LeaderboardsListener? = null)
    abstract fun showLeaderboards(listener: LeaderboardsListener)
    abstract fun isConnected(): Boolean
    abstract fun getPlayerId(listener: PlayerIdListener)

    companion object {
        // The when is exhaustive over ProviderType, so a new provider type needs a branch here
        // before the code compiles. GOOGLE maps to the GameV4ProviderGoogle singleton.
        fun getInstance(providerType: GameV4.ProviderType): GameV4ProviderAdapter? = when (providerType) {
            GameV4.ProviderType.GOOGLE -> GameV4ProviderGoogle
        }
    }
}
