/*
 * Wraps the AuthV4Impl sign-in, connect, account-sync and conflict calls behind listener-based
 * helper entry points, adding pre-checks and one-at-a-time bookkeeping. signIn and connect each
 * keep a single pending listener; a second call while one is pending is answered with IN_PROGRESS,
 * and signInResult or connectResult later deliver the outcome and clear that slot. The conflict
 * entry points read shared conflict state that cleanUpConflictInfo resets, and showConflict also
 * guards against opening a second dialog. Achievement and leaderboard screens first go through
 * checkGoogleAccount, which links, logs in or syncs the Google account depending on what is
 * already connected.
 */
package com.galvivo.authv4.helper

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle

import com.galvivo.AuthV4
import com.galvivo.AuthV4.Helper as AuthV4Helper
import com.galvivo.AuthV4.Helper.TAG
import com.galvivo.HiveActivity
import com.galvivo.ProviderGoogle
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.authv4.AuthV4Impl
import com.galvivo.authv4.AuthV4Keys
import com.galvivo.authv4.provider.AuthV4ProviderAdapter
import com.galvivo.base.Property
import com.galvivo.ui.HiveUiActivity
import com.galvivo.ui.OnActivityLifecycle
import com.galvivo.ui.Util

/**
 * Process-wide singleton, so its listener slots, conflict fields and dialog guard are shared by
 * every caller and every activity.
 */
internal object AuthV4HelperImpl {
    /**
     * All four flags are constant true, so each branch that tests them takes the custom-UI path;
     * for example, explicitLogin reports a failure result rather than calling
     * AuthV4Impl.showSignIn.
     */
    fun useAchievementCustomUI(): Boolean = true
    fun useConnectCustomUI(): Boolean = true
    fun useSignInCustomUI(): Boolean = true
    fun useSyncAccountCustomUI(): Boolean = true

    /**
     * hasConflict looks only at conflictPlayerInfo, while the dialog form of showConflict also
     * needs conflictProviderType; cleanUpConflictInfo nulls both together.
     */
    internal var conflictPlayerInfo: AuthV4.PlayerInfo? = null
    internal var conflictProviderType: AuthV4.ProviderType? = null

    /**
     * Chooses what handleHiveConflict does with a conflict. The values are 1 to 3, so an int of 0
     * or 4 makes findValue return null, and stringValue of SELECT is "2".
     */
    enum class AuthV4HelperResolveMode(val value: Int) {
        NONE(0x01),
        SELECT(0x02),
        SWITCH(0x03);

        val stringValue: String get() = value.toString()

        companion object {
            fun findValue(value: Int): AuthV4HelperResolveMode? = when (value) {
                NONE.value -> NONE
                SELECT.value -> SELECT
                SWITCH.value -> SWITCH
                else -> null
            }
        }
    }

    // SignIn
    private var signInListener: AuthV4Helper.AuthV4HelperListener? = null
    // Connect
    private var connectListener: AuthV4Helper.AuthV4HelperListener? = null

    // [api] AuthV4.Helper.getIdpList
    fun getIdpList(): ArrayList<AuthV4.ProviderType> {
        LoggerImpl.i(TAG, "[getIDPList]")
        return AuthV4Impl.getIdpList()
    }

    // [api] AuthV4.Helper.syncAccount
    fun syncAccount(providerType: AuthV4.ProviderType, listener: AuthV4Helper.AuthV4HelperListener) {
        LoggerImpl.i(TAG, "[syncAccount] ProvideType : $providerType")
        // The public entry always passes resolve mode NONE, and handleHiveConflict in NONE mode
        // only forwards the result and the conflicting player to the listener without opening any
        // UI.
        syncAccount(providerType, useSyncAccountCustomUI(), AuthV4HelperResolveMode.NONE, listener)
    }

    // [api] AuthV4.Helper.signIn
    fun signIn(signInListener: AuthV4Helper.AuthV4HelperListener?) {
        // Runs only when signInStatus succeeds, which needs setup done and no current player. A
        // null listener is logged and ignored on the success path and simply skipped on the
        // failure path.
        LoggerImpl.i(TAG, "[signIn]")
        // check error status
        signInStatus().let { result ->
            if (result.isSuccess) {
                if (signInListener != null) {
                    // Only one sign-in may be pending; the slot is freed by signInResult. Without
                    // auto sign-in the implied-login chain runs, otherwise AuthV4Impl signs in
                    // with AUTO.
                    if (AuthV4HelperImpl.signInListener == null) {
                        AuthV4HelperImpl.signInListener = signInListener
                        if (AuthV4Impl.isAutoSignIn.not()) {
                            implifiedLogin()
                        } else {
                            AuthV4Impl.signIn(AuthV4.ProviderType.AUTO, SignInCallback())
                        }
                    } else {
                        // The later caller gets IN_PROGRESS; the first listener stays registered
                        // and still receives the real result.
                        signInListener.onAuthV4Helper(ResultAPI(ResultAPI.IN_PROGRESS, ResultAPI.Code.AuthV4InProgressSignIn))
                    }
                } else {
                    LoggerImpl.e(TAG, "[SignIn] AuthV4HelperInListener is null")
                }
            } else {
                LoggerImpl.w(TAG, result.toString())
                signInListener?.onAuthV4Helper(result)
            }
        }
    }

    // [api] AuthV4.Helper.signOut
    fun signOut(listener: AuthV4Helper.AuthV4HelperListener) {
        LoggerImpl.i(TAG, "[signOut]")
        internalSignOut(SignOutCallback(listener))
    }

    // [api] AuthV4.Helper.playerDelete
    fun playerDelete(listener: AuthV4Helper.AuthV4HelperListener) {
        LoggerImpl.i(TAG, "[playerDelete]")
        AuthV4Impl.playerDelete(PlayerDeleteCallback(listener))
    }

    // [api] AuthV4.Helper.disconnect
    fun disconnect(providerType: AuthV4.ProviderType, listener: AuthV4Helper.AuthV4HelperListener) {
        LoggerImpl.i(TAG, "[disconnect] ProvideType : $providerType")
        AuthV4Impl.disconnect(providerType, DisconnectCallback(listener))
    }

    // [api] AuthV4.Helper.connect
    fun connect(providerType: AuthV4.ProviderType, listener: AuthV4Helper.AuthV4HelperListener) {
        LoggerImpl.i(TAG, "[connect] ProvideType : $providerType")
        // Same single-slot guard as signIn, using connectListener, which connectResult clears. A
        // rejected second caller also gets the AuthV4InProgressSignIn code.
        if (connectListener == null) {
            connectListener = listener
            internalConnect(providerType, useConnectCustomUI(), ConnectCallback())
        } else {
            listener.onAuthV4Helper(ResultAPI(ResultAPI.IN_PROGRESS, ResultAPI.Code.AuthV4InProgressSignIn))
        }
    }

    // [api] AuthV4.Helper.showAchievements
    fun showAchievements(listener: AuthV4Helper.AuthV4HelperListener) {
        LoggerImpl.i(TAG, "[showAchievements]")
        // Both game screens go through checkGoogleAccount, so they need setup, a stored player and
        // a Google provider before anything is shown.
        checkGoogleAccount(ShowAchievementsCallback(listener))
    }

    // [api] AuthV4.Helper.showLeaderboard
    fun showLeaderboard(listener: AuthV4Helper.AuthV4HelperListener) {
        LoggerImpl.i(TAG, "[showLeaderboard]")
        checkGoogleAccount(ShowLeaderboardCallback(listener))
    }

    // [api] AuthV4.Helper.showConflict
    internal var isInProgressConflict = false
    fun showConflict(listener: AuthV4Helper.AuthV4HelperListener) {
        LoggerImpl.i(TAG, "[showConflict]")
        // Copied into a local so the null check smart-casts and the dialog keeps this value even
        // if the shared field is cleared meanwhile.
        val localConflictProviderType = conflictProviderType
        if (hasConflict() && localConflictProviderType != null) {
            if (isInProgressConflict) {
                LoggerImpl.w(TAG, "[showConflict] is in progress.")
                return
            } else {
                isInProgressConflict = true
            }
            // Keeps the host UI in the orientation family of the most recent activity: portrait
            // maps to sensor portrait and anything else to sensor landscape.
            val intent = Intent()
            intent.putExtra(
                "hive_ui_activity_orientation",
                Util.isPortrait(HiveActivity.recentActivity).let {
                    if (it) ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT else ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                }
            )
            HiveUiActivity.launch(
                HiveActivity.recentActivity,
                intent,
                object : OnActivityLifecycle() {
                    // Assigned in onCreate; onDestroy depends on onCreate having run first.
                    lateinit var conflictDialog: AuthV4HelperConflictDialog
                    override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
                        super.onCreate(activity, savedInstanceState)
                        conflictDialog = AuthV4HelperConflictDialog(
                            activity,
                            localConflictProviderType,
                            ConflictDialogCallback(activity, listener)
                        )
                        conflictDialog.setOnDismissListener {
                            isInProgressConflict = false
                        }
                        conflictDialog.show()
                    }

                    override fun onDestroy(activity: Activity) {
                        // When the activity is destroyed without finish having been called, the
                        // dialog is dismissed with false so it does not stay attached to a
                        // destroyed activity.
                        if (isCalledFinish().not()) {
                            conflictDialog.dismiss(false)
                        }
                        super.onDestroy(activity)
                    }
                }
            )
        } else {
            // Reached when there is no conflict player or no conflict provider type.
            listener.onAuthV4Helper(
                ResultAPI(
                    ResultAPI.INVALID_PARAM,
                    ResultAPI.Code.AuthV4InvalidConflictInfo,
                    "Not conflicted."
                )
            )
        }
    }

    // [api] AuthV4.Helper.showConflict
    fun showConflict(
        conflictData: AuthV4Helper.ConflictSingleViewInfo,
        listener: AuthV4Helper.AuthV4HelperListener
    ) {
        LoggerImpl.i(TAG, "[showConflict] ConflictSingleViewInfo : $conflictData")
        val localConflictPlayerInfo = conflictPlayerInfo
        if (hasConflict() && localConflictPlayerInfo != null) {
            // A missing or empty player_id is filled from the stored conflicting player; this
            // mutates the caller's playerData map before it is passed on.
            if (conflictData.playerData["player_id"] == null || conflictData.playerData["player_id"] == "") {
                conflictData.playerData["player_id"] = localConflictPlayerInfo.playerId
            }
            AuthV4Impl.showConflictSelection(null, conflictData.playerData, ShowConflictCallback(listener))
        } else {
            listener.onAuthV4Helper(
                ResultAPI(
                    ResultAPI.INVALID_PARAM,
                    ResultAPI.Code.AuthV4InvalidConflictInfo,
                    "Not conflicted."
                )
            )
        }
    }

    // [api] AuthV4.Helper.resolveConflict
    fun resolveConflict(listener: AuthV4Helper.AuthV4HelperListener) {
        LoggerImpl.i(TAG, "[resolveConflict]")
        if (hasConflict().not()) {
            listener.onAuthV4Helper(
                ResultAPI(
                    ResultAPI.INVALID_PARAM,
                    ResultAPI.Code.AuthV4InvalidConflictInfo,
                    "Not conflicted."
                )
            )
        } else {
            internalResolveConflict(listener)
        }
    }

    // [api] AuthV4.Helper.switchAccount
    fun switchAccount(listener: AuthV4Helper.AuthV4HelperListener) {
        LoggerImpl.i(TAG, "[switchAccount]")
        // Switching selects the conflicting player's id through AuthV4Impl.selectConflict; without
        // a stored conflict player the listener gets INVALID_PARAM.
        val playerId = conflictPlayerInfo?.playerId
        if (hasConflict() && playerId != null) {
            internalSwitchAccount(playerId, listener)
        } else {
            listener.onAuthV4Helper(
                ResultAPI(
                    ResultAPI.INVALID_PARAM,
                    ResultAPI.Code.AuthV4InvalidConflictInfo,
                    "Not conflicted."
                )
            )
        }
    }

    /**
     * Persists the "signed in ever" flag before anything else, so every later implifiedLogin goes
     * straight here and skips the Google attempt. With the custom-UI flag true, the pending
     * sign-in listener receives INVALID_SESSION with AuthV4HelperImplifiedLoginFail and is
     * cleared.
     */
    internal fun explicitLogin() {
        LoggerImpl.i(TAG, "[explicitLogin]")

        Property.INSTANCE.setValue(AuthV4Keys.IMPLIFIED_SIGNED_IN_EVER, "true")
        Property.INSTANCE.writeProperties()
        if (useSignInCustomUI()) {
            signInResult(
                ResultAPI(
                    ResultAPI.INVALID_SESSION,
                    ResultAPI.Code.AuthV4HelperImplifiedLoginFail,
                    "Need explicit login."
                )
            )
        } else {
            AuthV4Impl.showSignIn(ExplicitLoginCallback())
        }
    }

    internal fun implifiedLogin() {
        LoggerImpl.i(TAG, "[implifiedLogin]")

        // A missing value defaults to "false", and toBoolean is true only for "true" ignoring
        // case. On a first run with Google available the silent Google sign-in is tried; once
        // explicitLogin has stored "true", this always falls through to explicitLogin.
        val isImplifiedSignedInEver = Property.INSTANCE.getValue(AuthV4Keys.IMPLIFIED_SIGNED_IN_EVER, "false").toBoolean()
        if (AuthV4Impl.hasGoogleProvider && isImplifiedSignedInEver.not()) {
            internalImplifiedLogin()
        } else {
            explicitLogin()
        }
    }

    private fun checkProvider(
        providerType: AuthV4.ProviderType,
        providerInfo: AuthV4.ProviderInfo,
        playerInfo: AuthV4.PlayerInfo,
        listener: AuthV4Helper.AuthV4HelperListener
    ) {
        // The second log line carries only the player id instead of the full player info.
        LoggerImpl.dL(TAG, "[checkProvider] ProviderType : $providerType\nProviderInfo : $providerInfo\nPlayerInfo : $playerInfo")
        LoggerImpl.dR(TAG, "[checkProvider] ProviderType : $providerType\nProviderInfo : $providerInfo\nPlayerInfo : ${playerInfo.playerId}")
        AuthV4Impl.checkProvider(
            providerType,
            CheckProviderCallback(providerInfo, playerInfo, providerType, listener)
        )
    }

    internal fun internalConnect(
        providerType: AuthV4.ProviderType,
        usePluginUI: Boolean,
        listener: AuthV4Helper.AuthV4HelperListener
    ) {
        LoggerImpl.i(TAG, "[internalConnect] ProviderType : " + providerType + "\nuseCustomUI : " + usePluginUI)

        // Snapshot of the current player taken before connect starts, handed to the callback along
        // with the provider type and UI flag.
        val playerInfo = AuthV4Impl.playerInfo
        AuthV4Impl.connect(
            providerType,
            InternalConnectCallback(listener, playerInfo, providerType, usePluginUI)
        )
    }

    internal fun syncAccount(
        providerType: AuthV4.ProviderType,
        useCustomUI: Boolean,
        resolveMode: AuthV4HelperResolveMode,
        listener: AuthV4Helper.AuthV4HelperListener
    ) {
        LoggerImpl.i(TAG, "[syncAccount] ProviderType : $providerType\nuseCustomUI : $useCustomUI\nResolveMode : $resolveMode")

        // check error status
        syncAccountStatus(providerType).let { result ->
            if (result.isFailure) {
                listener.onAuthV4Helper(result)
                return
            }
        }

        // find local player info.
        val localPlayerInfo = currentPlayer()
        // AUTO is resolved to GOOGLE, so a player linked to Google syncs through
        // checkProvider(GOOGLE, ...) when AUTO is passed.
        val localProvideType = when (providerType) {
            AuthV4.ProviderType.AUTO -> AuthV4.ProviderType.GOOGLE
            else -> providerType
        }
        val localProviderInfo = getProviderInfo(localPlayerInfo, localProvideType)
        // Both a current player and a linked provider of that type are required; otherwise
        // NOT_SUPPORTED is returned together with the current player, which may be null. The
        // status check reads the serialized player from Property, whereas currentPlayer reads
        // AuthV4Impl.playerInfo.
        if (localProviderInfo != null && localPlayerInfo != null) {
            checkProvider(
                localProvideType,
                localProviderInfo,
                localPlayerInfo,
                SyncAccountCallback(useCustomUI, listener, resolveMode)
            )
        } else {
            listener.onAuthV4Helper(
                ResultAPI(
                    ResultAPI.NOT_SUPPORTED,
                    ResultAPI.Code.AuthV4NotSupportedProviderType,
                    "Connected provider not found"
                ),
                localPlayerInfo
            )
        }
    }

    internal fun handleHiveConflict(
        conflictPlayer: AuthV4.PlayerInfo?,
        resolveMode: AuthV4HelperResolveMode,
        result: ResultAPI,
        listener: AuthV4Helper.AuthV4HelperListener
    ) {
        LoggerImpl.iL(TAG, "[handleHiveConflict] PlayerInfo : ${conflictPlayer ?: "conflictPlayer is null"}\nResolveMode : $resolveMode\nResultAPI : $result")
        LoggerImpl.iR(TAG, "[handleHiveConflict] PlayerInfo : ${conflictPlayer?.playerId ?: "conflictPlayer is null"}\nResolveMode : $resolveMode\nResultAPI : $result")
        // NONE hands the result and conflicting player straight to the listener, SELECT opens the
        // conflict dialog, and SWITCH selects the conflicting player. SELECT and SWITCH reply "Not
        // conflicted." when no conflict info is stored.
        when (resolveMode) {
            AuthV4HelperResolveMode.NONE -> {
                listener.onAuthV4Helper(result, conflictPlayer)
            }
            AuthV4HelperResolveMode.SELECT -> {
                showConflict(HandleHiveConflictCallback(listener))
            }
            AuthV4HelperResolveMode.SWITCH -> {
                switchAccount(HandleHiveSwitchCallback(listener))
            }
        }
    }

    internal fun internalSignOut(listener: AuthV4Helper.AuthV4HelperListener) {
        LoggerImpl.i(TAG, "[internalSignOut]")
        AuthV4Impl.signOut(InternalSignOutCallback(listener))
    }

    private fun internalResolveConflict(listener: AuthV4Helper.AuthV4HelperListener) {
        LoggerImpl.i(TAG, "[internalResolveConflict]")
        AuthV4Impl.resolveConflict(InternalResolveConflictCallback(listener))
    }

    private fun internalSwitchAccount(conflictPlayerId: Long, listener: AuthV4Helper.AuthV4HelperListener) {
        LoggerImpl.i(TAG, "[internalSwitchAccount]")
        AuthV4Impl.selectConflict(conflictPlayerId, InternalSwitchAccountCallback(listener))
    }

    private fun internalImplifiedLogin() {
        LoggerImpl.i(TAG, "[internalImplifiedLogin]")
        // The implied login always targets Google, never AUTO.
        AuthV4Impl.signIn(AuthV4.ProviderType.GOOGLE, InternalImplifiedLoginCallback())
    }

    private fun checkGoogleAccount(listener: AuthV4Helper.AuthV4HelperListener) {
        LoggerImpl.i(TAG, "[checkGoogleAccount]")

        // [SignIn with GoogleAccount]
        // check error status
        syncAccountStatus(AuthV4.ProviderType.GOOGLE).let { result ->
            if (result.isSuccess) {
                if (AuthV4Impl.hasGoogleProvider) {
                    val googleAccountListener = GoogleAccountListener(listener)
                    val localPlayerInfo = currentPlayer()
                    val googleProviderInfo = getGoogleProviderInfo(localPlayerInfo)
                    // Four paths. If Google is linked and connected, sync with SELECT mode. If
                    // linked but not connected, log in to Google first. If not linked but
                    // connected, connect it. If neither, log in with the fallback callback. Each
                    // path receives the GoogleAccountListener wrapper, and the login paths also
                    // receive the original listener.
                    if (googleProviderInfo != null) {
                        if (ProviderGoogle.isConnected()) {
                            // [CheckProvider] when connected inner provider.
                            syncAccount(AuthV4.ProviderType.GOOGLE, useAchievementCustomUI(), AuthV4HelperResolveMode.SELECT, googleAccountListener)
                        } else {
                            // if not connected inner provider.
                            AuthV4ProviderAdapter.login(AuthV4.ProviderType.GOOGLE, GoogleLoginCallback(googleAccountListener, listener))
                        }
                    } else {
                        if (ProviderGoogle.isConnected()) {
                            // [Connect] when connected inner provider.
                            internalConnect(AuthV4.ProviderType.GOOGLE, useAchievementCustomUI(), googleAccountListener)
                        } else {
                            // if not connected inner provider.
                            AuthV4ProviderAdapter.login(AuthV4.ProviderType.GOOGLE, GoogleLoginFallbackCallback(googleAccountListener, listener))
                        }
                    }
                } else {
                    // Reached when AuthV4Impl reports no Google provider for this setup.
                    listener.onAuthV4Helper(
                        ResultAPI(
                            ResultAPI.NOT_SUPPORTED,
                            ResultAPI.Code.AuthV4GoogleNotSupported
                        )
                    )
                }
            } else {
                listener.onAuthV4Helper(result)
            }
        }
    }

    // [api] AuthV4.Helper.leaderboardsSubmitScore
    fun leaderboardsSubmitScore(
        leaderboardId: String,
        score: Long,
        listener: AuthV4Helper.AuthV4HelperListener?
    ) {
        LoggerImpl.i(TAG, "[leaderboardsSubmitScore] leaderboardId : $leaderboardId")
        // A null listener selects the ProviderGoogle overload that takes no callback, so no result
        // is reported; the achievement calls below follow the same rule.
        if (listener == null) {
            ProviderGoogle.leaderboardsSubmitScore(leaderboardId, score)
        } else {
            ProviderGoogle.leaderboardsSubmitScore(
                leaderboardId,
                score,
                LeaderboardsSubmitScoreCallback(listener)
            )
        }
    }

    // [api] AuthV4.Helper.achievementsReveal
    fun achievementsReveal(achievementId: String, listener: AuthV4Helper.AuthV4HelperListener?) {
        LoggerImpl.i(TAG, "[achievementsReveal] achievementId : $achievementId")
        if (listener == null) {
            ProviderGoogle.achievementsReveal(achievementId)
        } else {
            ProviderGoogle.achievementsReveal(achievementId, AchievementsRevealCallback(listener))
        }
    }

    // [api] AuthV4.Helper.achievementsUnlock
    fun achievementsUnlock(achievementId: String, listener: AuthV4Helper.AuthV4HelperListener?) {
        LoggerImpl.i(TAG, "[achievementsUnlock] achievementId : $achievementId")
        if (listener == null) {
            ProviderGoogle.achievementsUnlock(achievementId)
        } else {
            ProviderGoogle.achievementsUnlock(achievementId, AchievementsUnlockCallback(listener))
        }
    }

    // [api] AuthV4.Helper.achievementsIncrement
    fun achievementsIncrement(achievementId: String, value: Int, listener: AuthV4Helper.AuthV4HelperListener?) {
        LoggerImpl.i(TAG, "[achievementsIncrement] achievementId : $achievementId, value : $value")
        if (listener == null) {
            ProviderGoogle.achievementsIncrement(achievementId, value)
        } else {
            ProviderGoogle.achievementsIncrement(achievementId, value, AchievementsIncrementCallback(listener))
        }
    }
    /**
     * Maps a provider to its own cancel code, for example VK gives AuthV4VKCancelLogin; any
     * provider not listed gets the generic AuthV4ProviderLoginCancel.
     */
    private fun cancelResultCodeBy(providerType: AuthV4.ProviderType): ResultAPI.Code = when (providerType) {
        AuthV4.ProviderType.WECHAT -> ResultAPI.Code.AuthV4WechatLoginCancel
        AuthV4.ProviderType.VK -> ResultAPI.Code.AuthV4VKCancelLogin
        AuthV4.ProviderType.QQ -> ResultAPI.Code.AuthV4QQCancelLogin
        AuthV4.ProviderType.FACEBOOK -> ResultAPI.Code.AuthV4FacebookUserCanceled
        AuthV4.ProviderType.GOOGLE -> ResultAPI.Code.AuthV4GoogleLoginCancel
        AuthV4.ProviderType.HIVE -> ResultAPI.Code.AuthV4HIVEDialogCancel
        else -> ResultAPI.Code.AuthV4ProviderLoginCancel
    }

    internal fun getGoogleProviderInfo(playerInfo: AuthV4.PlayerInfo?): AuthV4.ProviderInfo? {
        LoggerImpl.iL(TAG, "[getGoogleProviderInfo] PlayerInfo : ${playerInfo ?: "playerInfo is null"}")
        LoggerImpl.iR(TAG, "[getGoogleProviderInfo] PlayerInfo : ${playerInfo?.playerId ?: "playerInfo is null"}")
        return getProviderInfo(playerInfo, AuthV4.ProviderType.GOOGLE)
    }

    /**
     * Nulling conflictPlayerInfo makes hasConflict false, so the conflict calls answer "Not
     * conflicted." afterwards.
     */
    internal fun cleanUpConflictInfo() {
        LoggerImpl.i(TAG, "[cleanUpConflictInfo]")
        conflictPlayerInfo = null
        conflictProviderType = null
    }

    /**
     * Finds the entry by comparing each key with ==. Returns null for a null player or when no key
     * matches, for example a player linked only to Facebook asked for GOOGLE.
     */
    private fun getProviderInfo(
        playerInfo: AuthV4.PlayerInfo?,
        providerType: AuthV4.ProviderType?
    ): AuthV4.ProviderInfo? {
        LoggerImpl.iL(TAG, "[getProviderInfo] PlayerInfo : $playerInfo\nProviderType : $providerType")
        LoggerImpl.iR(TAG, "[getProviderInfo] PlayerInfo : ${playerInfo?.playerId}\nProviderType : $providerType")
        if (playerInfo == null) return null

        for (key in playerInfo.providerInfoData.keys) {
            if (providerType == key) {
                return playerInfo.providerInfoData[key]
            }
        }
        return null
    }

    /**
     * Builds a fresh PlayerInfo whose provider map holds the given info under its own
     * providerType; a null providerInfo leaves the map empty.
     */
    internal fun createPlayer(playerId: Long, providerInfo: AuthV4.ProviderInfo?): AuthV4.PlayerInfo {
        LoggerImpl.i(TAG, "[createPlayer] PlayerId : $playerId\nProviderInfo : ${providerInfo ?: "providerInfo is null"}")
        val playerInfo = AuthV4.PlayerInfo().apply {
            this.playerId = playerId
            providerInfo?.let {
                this.providerInfoData[providerInfo.providerType] = it
            }
        }
        return playerInfo
    }

    internal fun currentPlayer(): AuthV4.PlayerInfo? {
        LoggerImpl.i(TAG, "[currentPlayer]")
        return AuthV4Impl.playerInfo
    }

    /**
     * Delivers the result and then frees the slot, so the next connect call is accepted; the slot
     * is cleared even when no listener was pending.
     */
    internal fun connectResult(result: ResultAPI, playerInfo: AuthV4.PlayerInfo? = null) {
        LoggerImpl.iL(TAG, "[connectResult] ResultAPI : $result\nPlayerInfo : $playerInfo")
        LoggerImpl.iR(TAG, "[connectResult] ResultAPI : $result\nPlayerInfo : ${playerInfo?.playerId}")
        connectListener?.onAuthV4Helper(result, playerInfo)
        connectListener = null
    }

    /**
     * Delivers the result and then frees the single sign-in slot, so a later signIn is accepted
     * rather than getting IN_PROGRESS.
     */
    internal fun signInResult(result: ResultAPI, currentPlayerInfo: AuthV4.PlayerInfo? = null) {
        LoggerImpl.iL(TAG, "[signInResult] ResultAPI : $result\nPlayerInfo : $currentPlayerInfo")
        LoggerImpl.iR(TAG, "[signInResult] ResultAPI : $result\nPlayerInfo : ${currentPlayerInfo?.playerId}")
        result.isSuccess
        signInListener?.onAuthV4Helper(result, currentPlayerInfo)
        signInListener = null
    }

    /**
     * Fails with NEED_INITIALIZE before setup, and with INVALID_SESSION when no serialized player
     * is stored; otherwise it returns a default ResultAPI, which callers treat as success.
     */
    private fun syncAccountStatus(type: AuthV4.ProviderType?): ResultAPI {
        LoggerImpl.i(TAG, "[syncAccountStatus] ProviderType : $type")
        // Check init
        if (AuthV4Impl.isSetup.not()) {
            LoggerImpl.w(TAG, "Need AuthV4 setup first")
            return ResultAPI(ResultAPI.NEED_INITIALIZE, ResultAPI.Code.AuthV4NotInitialized)
        }
        AuthV4.PlayerInfo.deserialize(Property.INSTANCE.getValue(AuthV4Keys.PLAYER_INFO_SERIALIZE)).let { playerInfo ->
            if (playerInfo == null) {
                LoggerImpl.w(TAG, "User not authorized.")
                return ResultAPI(ResultAPI.INVALID_SESSION, ResultAPI.Code.AuthV4SigninFirst)
            }
        }
        return ResultAPI()
    }

    /**
     * The reverse of the sync check: it fails with AuthV4AlreadyAuthorized when a current player
     * already exists, so signIn proceeds only when nobody is signed in.
     */
    private fun signInStatus(): ResultAPI {
        LoggerImpl.i(TAG, "[signInStatus]")
        // Check init
        if (AuthV4Impl.isSetup.not()) {
            LoggerImpl.w(TAG, "[SignIn] Need AuthV4 setup first")
            return ResultAPI(ResultAPI.NEED_INITIALIZE, ResultAPI.Code.AuthV4NotInitialized, "[SignIn] Need AuthV4 setup first")
        } else {
            currentPlayer()?.let {
                return ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.AuthV4AlreadyAuthorized)
            } ?: return ResultAPI()
        }
    }

    /**
     * Whether a conflict exists depends only on the stored conflicting player, not on the provider
     * type.
     */
    private fun hasConflict(): Boolean {
        LoggerImpl.i(TAG, "[hasConflict]")
        return conflictPlayerInfo != null
    }
}
