/*
 * Implements the game-services adapter by forwarding each call to AuthV4ProviderGoogle. Each
 * GameV4 listener is wrapped in the matching ProviderGoogle listener type. Every wrapper replaces
 * a null ResultAPI with a default ResultAPI() before calling the caller's listener, so callers
 * never receive a null result.
 */
package com.galvivo.game.provider

import com.galvivo.GameV4
import com.galvivo.ProviderGoogle
import com.galvivo.ResultAPI
import com.galvivo.authv4.provider.AuthV4ProviderGoogle

/**
 * Google Play Games: the work is done by the Google sign-in provider, which holds the signed-in
 * Games clients.
 */
internal object GameV4ProviderGoogle : GameV4ProviderAdapter(GameV4.ProviderType.GOOGLE) {

    /**
     * A null listener gives a null wrapper, so an optional listener stays optional downstream.
     */
    private fun AchievementsListener?.toGoogle() = this?.let {
        object : ProviderGoogle.GoogleAchievementsListener {
            /**
             * Passes a default ResultAPI() when Google reports a null result.
             */
            override fun onAchievementsResult(resultAPI: ResultAPI?) = it.onAchievementsResult(resultAPI ?: ResultAPI())
        }
    }

    private fun LeaderboardsListener?.toGoogle() = this?.let {
        object : ProviderGoogle.GoogleLeaderboardsListener {
            override fun onLeaderboardsResult(resultAPI: ResultAPI?) = it.onLeaderboardsResult(resultAPI ?: ResultAPI())
        }
    }

    override fun achievementsReveal(achievementId: String, listener: AchievementsListener?) =
        AuthV4ProviderGoogle.achievementsReveal(achievementId, listener.toGoogle())

    override fun achievementsUnlock(achievementId: String, listener: AchievementsListener?) =
        AuthV4ProviderGoogle.achievementsUnlock(achievementId, listener.toGoogle())

    override fun achievementsIncrement(incrementalAchievementId: String, value: Int, listener: AchievementsListener?) =
        AuthV4ProviderGoogle.achievementsIncrement(incrementalAchievementId, value, listener.toGoogle())

    /**
     * The listener parameter is non-null, so toGoogle() returns a wrapper and the !! cannot throw.
     */
    override fun showAchievements(listener: AchievementsListener) =
        AuthV4ProviderGoogle.showAchievements(listener.toGoogle()!!)

    override fun leaderboardsSubmitScore(leaderboardId: String, score: Long, listener: LeaderboardsListener?) =
        AuthV4ProviderGoogle.leaderboardsSubmitScore(leaderboardId, score, listener.toGoogle())

    override fun showLeaderboards(listener: LeaderboardsListener) =
        AuthV4ProviderGoogle.showLeaderboards(listener.toGoogle()!!)

    override fun isConnected(): Boolean = AuthV4ProviderGoogle.isConnected()

    override fun getPlayerId(listener: PlayerIdListener) =
        AuthV4ProviderGoogle.getGooglePlayerId(object : ProviderGoogle.GooglePlayerIdListener {
            // googlePlayerId and authCode are passed on unchanged and may be null.
            override fun onPlayerIdResult(resultAPI: ResultAPI?, googlePlayerId: String?, authCode: String?) =
                listener.onPlayerIdResult(resultAPI ?: ResultAPI(), googlePlayerId, authCode)
        })
}
