/*
 * Carries AuthV4's state and flows. Setup waits for the permission notice, then on an IO coroutine
 * fetches the integration answer (DID) and the provider list, sets isSetup and posts the result.
 * Every sign-in path, whatever its provider, goes through onSignInAnswer, playerOf and checkPlayer
 * before SignInCheckCallback finishes it; isSignInProgress lets only one signIn run at a time. The
 * signed-in playerInfo lives in memory and, serialized, in Property: storePlayer and clearPlayer
 * keep both in step, and AUTO sign-in reads the stored copy back. A connect that meets another
 * player's account keeps conflictPlayer and conflictProviderInfo until selectConflict,
 * resolveConflict or a sign-out ends them.
 */
package com.galvivo.authv4

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import com.galvivo.Auth
import com.galvivo.AuthV4
import com.galvivo.AuthV4.AuthV4MaintenanceActionType
import com.galvivo.AuthV4.AuthV4MaintenanceInfo
import com.galvivo.AuthV4.PlayerInfo
import com.galvivo.AuthV4.ProviderInfo
import com.galvivo.AuthV4.ProviderType
import com.galvivo.AuthV4.TAG
import com.galvivo.HiveActivity
import com.galvivo.Permission
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.auth.AdultConfirmDialog
import com.galvivo.auth.MaintenanceDialog
import com.galvivo.authv4.provider.AuthV4ProviderAdapter
import com.galvivo.base.Property
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.permission.CheckPermission
import com.galvivo.permission.PermissionImpl
import com.galvivo.social.AuthV4SocialDialog
import com.galvivo.standalone.HiveLifecycle
import com.galvivo.ui.HiveUiActivity
import com.galvivo.ui.OnActivityLifecycle
import com.galvivo.ui.devicemanagement.DeviceManagementFlow
import com.prilerex.hiveprotocol.UrlManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.util.concurrent.CountDownLatch
import kotlin.jvm.internal.Ref
import org.json.JSONArray
import org.json.JSONObject

/**
 * The work behind AuthV4: setup, the signed-in player and its session, provider links and the
 * maintenance and blacklist checks. Every result reaches its listener on the main thread.
 */
object AuthV4Impl {

    /**
     * Also used by AuthImpl to post its maintenance results.
     */
    val mainLooperHandler = Handler(Looper.getMainLooper())

    /**
     * The getter is renamed for the JVM, because the plain getter would clash with the isSetup()
     * function below.
     */
    @get:JvmName("isSetupValue")
    var isSetup: Boolean = false
        /**
         * Set to true only by setupChecked once both the integration and the provider list
         * succeed, and to false only by memoryReset.
         */
        private set

    fun isSetup(): Boolean = isSetup

    /** A player of an earlier run is stored and can be signed in again with AUTO. */
    @get:JvmName("isAutoSignInValue")
    val isAutoSignIn: Boolean
        get() = PlayerInfo.deserialize(Property.INSTANCE.getValue(AuthV4Keys.PLAYER_INFO_SERIALIZE)) != null

    /**
     * Deserializes the stored player on each call. This shows only that one is stored, not that
     * its session is still valid; checkPlayer tests that.
     */
    fun isAutoSignIn(): Boolean = isAutoSignIn

    /** The signed-in player, or null. */
    @get:JvmName("playerInfoValue")
    var playerInfo: PlayerInfo? = null

    fun getPlayerInfo(): PlayerInfo? = playerInfo

    /**
     * Replaced by setup's provider list, and empty before setup and after memoryReset. getIdpList
     * returns this list object itself, while the setup listener gets a copy.
     */
    private var idpList: ArrayList<ProviderType> = arrayListOf()

    fun getIdpList(): ArrayList<ProviderType> = idpList

    /**
     * True only when setup's provider list contains GOOGLE.
     */
    var hasGoogleProvider: Boolean = false
        private set

    /** The signed-in player as the account the SDK's other modules see. */
    val accountV4: Auth.Account
        get() = Auth.Account(playerInfo?.playerId?.toString(), null, did, playerInfo?.playerToken)

    /**
     * Stored by setProviderChangedListener; a null value turns the adapters' check off.
     */
    internal var providerChangedListener: AuthV4.AuthV4CheckProviderListener? = null

    /**
     * Read from Property on each access, and the empty string when none is stored. setupChecked
     * and playerOf overwrite it.
     */
    private val did: String
        get() = Property.INSTANCE.getValue(AuthV4Keys.DID, "")

    /**
     * True from the start of a signIn until its wrapping listener runs. A second signIn in that
     * time answers IN_PROGRESS. signInWithAuthKey neither reads nor sets it.
     */
    private var isSignInProgress = false

    /** Player and provider of the last connect that found the provider account on another player. */
    private var conflictPlayer: PlayerInfo? = null
    /**
     * Set together in onConnectAnswer on CONFLICT_PLAYER. They are cleared together by
     * selectConflict, resolveConflict, clearPlayer and memoryReset.
     */
    private var conflictProviderInfo: ProviderInfo? = null

    /**
     * A maintenance or blacklist answer that carries HTML text; it is shown in the blacklist layout.
     */
    class AuthV4MaintenanceInfoInternal(
        title: String, message: String, val htmlMessage: String?, button: String,
        action: AuthV4MaintenanceActionType, url: String, remainingTime: Int, startDate: String,
        endDate: String, customerButton: String, customerLink: String
    ) : AuthV4MaintenanceInfo(title, message, button, action, url, remainingTime, startDate, endDate, customerButton, customerLink) {
        enum class AuthV4MaintenanceDialogType { MAINTENANCE, BLACKLIST }

        /**
         * Starts as BLACKLIST unless the builder changes it.
         */
        var dialogType: AuthV4MaintenanceDialogType? = AuthV4MaintenanceDialogType.BLACKLIST
    }

    //--------------------------------------------------------------------------------------------
    // setup
    //--------------------------------------------------------------------------------------------

    /** isV1: Auth v1's initialize, which reports its own end (onInitializeFinished) to the SDK. */
    fun setup(listener: AuthV4.AuthV4SetupListener?, isV1: Boolean = false) {
        // Until the player has seen the permission notice, setup goes on from its listener.
        if (CheckPermission.isChecked()) setupChecked(listener, isV1)
        else CheckPermission.launchFlow(HiveActivity.recentActivity) { setupChecked(listener, isV1) }
    }

    /**
     * Logging and the verifier session come first on the calling thread, and only then does the
     * network work start on an IO coroutine.
     */
    private fun setupChecked(listener: AuthV4.AuthV4SetupListener?, isV1: Boolean) {
        logSetupInfo(listener)
        logVersions()
        AuthV4Verifier.startSession()
        CoroutineScope(Dispatchers.IO).launch {
            // The integration request and the provider list request run one after the other. The
            // list is asked for only if the integration succeeded, and result ends up as the last
            // step that ran.
            val (integrationResult, integration, _) = AuthV4Network.Provision.integration()
            var result = integrationResult
            if (result.isSuccess) {
                // A blank or missing did in the answer keeps the DID already stored.
                integration?.response?.contentJSONObject?.optString("did")?.takeIf { it.isNotBlank() }?.let {
                    Property.INSTANCE.setValue(AuthV4Keys.DID, it)
                    Property.INSTANCE.writeProperties()
                }
                val (idpResult, _, idps) = AuthV4Network.idp()
                result = idpResult
                if (result.isSuccess) {
                    // A null list becomes an empty one, and setup still counts as done with no
                    // providers.
                    idpList = idps ?: arrayListOf()
                    hasGoogleProvider = idpList.contains(ProviderType.GOOGLE)
                    isSetup = true
                    // The device-info requests are not awaited, so the setup answer does not
                    // depend on them.
                    sendDeviceInfo()
                }
            }
            LoggerImpl.i(TAG, "[setup] $result, did: $did, idpList: $idpList")
            // Computed here on the IO thread. It is false whenever setup failed, even with a
            // stored player.
            val isAutoSignIn = isSetup && isAutoSignIn
            mainLooperHandler.post {
                // The DID goes to HiveLifecycle even when setup failed.
                HiveLifecycle.account.did = did
                // Only v4 callers report onSetupFinished; AuthImpl reports its own end.
                if (isSetup && !isV1) HiveLifecycle.onSetupFinished()
                LoggerImpl.apiCallbackLog(TAG, "setup", result.toString())
                // The listener gets a copy, so changing it does not touch idpList.
                listener?.onAuthV4Setup(result, isAutoSignIn, did, ArrayList(idpList))
            }
        }
    }

    /** Reports a new install or update (AddDownload) and the device state (AddSetInfo). */
    private fun sendDeviceInfo() {
        // checkDownload(true) decides whether AddDownload is sent. Its result is saved only when
        // that request succeeds.
        if (AuthV4Verifier.checkDownload(true)) {
            AuthV4Network.Provision.addDownload().request { addDownload ->
                if (addDownload.response.isSuccess) AuthV4Verifier.saveCheckDownloadResult(true)
            }
        }
        // AddSetInfo is sent on each setup. On success it records the download check as false,
        // stores the device info and sets AGREEMENT_IS_SENT_BEFORE_LOGIN, all in one write.
        AuthV4Network.Provision.addSetInfo(null, false) { result, _ ->
            if (result.isSuccess) {
                AuthV4Verifier.saveCheckDownloadResult(false)
                AuthV4Verifier.saveDeviceInfo()
                Property.INSTANCE.setValue(AuthV4Keys.AGREEMENT_IS_SENT_BEFORE_LOGIN, "true")
                Property.INSTANCE.writeProperties()
            }
        }
    }

    //--------------------------------------------------------------------------------------------
    // sign-in
    //--------------------------------------------------------------------------------------------

    private fun toMain(block: () -> Unit) {
        // Always posts, even from the main thread, so the listener runs after the current call
        // returns.
        mainLooperHandler.post(block)
    }

    /**
     * Logs the failure as a warning, then answers with a null player on the main thread.
     */
    private fun signInFailed(listener: AuthV4.AuthV4SignInListener?, result: ResultAPI) {
        LoggerImpl.w(TAG, "[signIn] $result")
        toMain { listener?.onAuthV4SignIn(result, null) }
    }

    fun signIn(providerType: ProviderType, listener: AuthV4.AuthV4SignInListener?) {
        when {
            // The checks run in this order: setup, then already signed in, then in progress. For
            // example, a signIn while a player is signed in answers AlreadyAuthorized, even if
            // another sign-in is running.
            !isSetup -> signInFailed(listener, ResultAPI(ResultAPI.NEED_INITIALIZE, ResultAPI.Code.AuthV4NotInitialized, "Need AuthV4 setup first"))
            playerInfo != null -> signInFailed(listener, ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.AuthV4AlreadyAuthorized, "Already signed in"))
            isSignInProgress -> signInFailed(listener, ResultAPI(ResultAPI.IN_PROGRESS, ResultAPI.Code.AuthV4InProgressSignIn))
            else -> {
                // Set before any asynchronous step. Every branch below finishes through done,
                // failures included, so the flag is cleared on each ending.
                isSignInProgress = true
                val done = object : AuthV4.AuthV4SignInListener {
                    override fun onAuthV4SignIn(result: ResultAPI, playerInfo: PlayerInfo?) {
                        isSignInProgress = false
                        listener?.onAuthV4SignIn(result, playerInfo)
                    }
                }
                when (providerType) {
                    ProviderType.AUTO -> {
                        // AUTO needs the serialized player stored by storePlayer. Without one, the
                        // answer is INVALID_SESSION with AuthV4SigninFirst.
                        val stored = PlayerInfo.deserialize(Property.INSTANCE.getValue(AuthV4Keys.PLAYER_INFO_SERIALIZE))
                        if (stored == null) {
                            signInFailed(done, ResultAPI(ResultAPI.INVALID_SESSION, ResultAPI.Code.AuthV4SigninFirst, "No stored player"))
                        } else {
                            // The stored player skips the provider step and goes straight to the
                            // server check with a fresh success result.
                            checkPlayer(stored, ResultAPI(), done, "signIn")
                        }
                    }
                    // Both Apple types take the web-page flow below.
                    ProviderType.SIGNIN_APPLE, ProviderType.APPLE -> signInWithApple(done)
                    ProviderType.GUEST -> {
                        // A guest sign-in first gets a reCAPTCHA token from the GOOGLE adapter.
                        // The code is only logged, and the token goes to the guest sign-in
                        // request.
                        val recaptcha = AuthV4ProviderAdapter.getInstance(ProviderType.GOOGLE)
                        recaptcha!!.executeRecaptcha { code, token ->
                            LoggerImpl.d(TAG, "[signIn] recaptcha: $code")
                            AuthV4Network.signIn(token) { result, signIn, _ ->
                                onSignInAnswer(result, signIn?.response?.contentJSONObject, done, "signIn")
                            }
                        }
                    }
                    else -> {
                        // Any other type needs an adapter. It logs the provider in, then sends its
                        // user token (empty when null) to the server.
                        val provider = AuthV4ProviderAdapter.getInstance(providerType)
                        if (provider == null) {
                            signInFailed(done, ResultAPI(ResultAPI.NOT_SUPPORTED, ResultAPI.Code.AuthV4NotSupportedProviderType, "Not supported provider: $providerType"))
                        } else {
                            provider.login(AuthV4ProviderAdapter.ProviderLoginListener { loginResult ->
                                if (loginResult.isFailure) {
                                    signInFailed(done, loginResult)
                                } else {
                                    AuthV4Network.signInIdp(provider, provider.userToken ?: "", "") { result, signInIdp, _ ->
                                        onSignInAnswer(result, signInIdp?.response?.contentJSONObject, done, "signIn")
                                    }
                                }
                            })
                        }
                    }
                }
            }
        }
    }

    /**
     * Sign in with Apple: Apple's page answers an authorization code, which the server exchanges
     * for an Apple token and then for the player linked to that Apple account.
     */
    private fun signInWithApple(listener: AuthV4.AuthV4SignInListener) = toMain {
        // Built inside toMain, because the dialog needs the main thread.
        val dialog = AuthV4SignInAppleDialog(HiveActivity.recentActivity, "", object : AuthV4WebViewDialog.AuthV4WebViewDialogListener {
            override fun onWebViewFinish(scheme: String?) {
                // A closed page gives no address and is reported as CANCELED.
                if (scheme.isNullOrBlank()) {
                    signInFailed(listener, ResultAPI(ResultAPI.CANCELED, ResultAPI.Code.AuthV4CancelDialog, "Sign in with Apple closed"))
                    return
                }
                // The code is exchanged for the provider token first. When no separate user id
                // comes back, the code address itself is passed as the user id.
                AuthV4Network.getAuthIdpToken(ProviderType.SIGNIN_APPLE, scheme, "https://www.withhive.com") { result, idpToken, idpUserId ->
                    if (result.isFailure || idpToken == null) {
                        signInFailed(listener, result)
                    } else {
                        AuthV4Network.getAuthIdp(ProviderType.SIGNIN_APPLE, idpUserId ?: scheme, idpToken, "") { idpResult, playerId, playerToken, did, _ ->
                            val answer = JSONObject().put("player_id", playerId).put("player_token", playerToken).put("did", did)
                            onSignInAnswer(idpResult, answer, listener, "signIn")
                        }
                    }
                }
            }

            override fun onReceivedError(errorCode: Int, description: String?, failingUrl: String?) =
                signInFailed(listener, ResultAPI(ResultAPI.NETWORK, ResultAPI.Code.AuthV4NetworkError, "$errorCode $description"))
        })
        // Without a login URL, the dialog is never shown and the answer is ProviderMissingKey.
        val appleLoginUrl = dialog.getAppleLoginUrl()
        if (appleLoginUrl == null) {
            signInFailed(listener, ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.AuthV4ProviderMissingKey, "No Sign in with Apple service id"))
        } else {
            dialog.url = appleLoginUrl
            dialog.show()
        }
    }

    /**
     * The checks run in this order: setup, then a blank key, then already signed in.
     */
    fun signInWithAuthKey(authKey: String?, listener: AuthV4.AuthV4SignInListener?) {
        when {
            !isSetup -> signInFailed(listener, ResultAPI(ResultAPI.NEED_INITIALIZE, ResultAPI.Code.AuthV4NotInitialized, "Need AuthV4 setup first"))
            authKey.isNullOrBlank() -> signInFailed(listener, ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.AuthV4InvalidResponseData, "authKey is empty"))
            playerInfo != null -> signInFailed(listener, ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.AuthV4AlreadyAuthorized, "Already signed in"))
            else -> AuthV4Network.isGamerId(authKey) { result, isGamerId, gamerIdUrl, signature ->
                if (result.isSuccess && isGamerId == false && gamerIdUrl != null) {
                    // The gamer-id page opens only when the check succeeds, isGamerId is
                    // explicitly false and a URL is given. Any other outcome, failures included,
                    // signs in directly with an empty player.
                    toMain { showGamerId(authKey, gamerIdUrl, signature ?: "", listener) }
                } else {
                    customAuthSignIn(authKey, "", listener)
                }
            }
        }
    }

    private fun customAuthSignIn(authKey: String, player: String, listener: AuthV4.AuthV4SignInListener?) {
        // player is the empty string for a direct sign-in, or the value the gamer-id page
        // returned.
        AuthV4Network.customAuthSignInIdp(authKey, player) { result, signIn, _, _ ->
            onSignInAnswer(result, signIn?.response?.contentJSONObject, listener, "signInWithAuthKey")
        }
    }

    /** A new account first chooses its gamer id on the gamer-id page, which names the player to sign in. */
    private fun showGamerId(authKey: String, url: String, signature: String, listener: AuthV4.AuthV4SignInListener?) {
        // The page is posted the signature with an empty first value. A failed dismiss ends the
        // sign-in with that failure.
        AuthV4GamerIdDialog(HiveActivity.recentActivity, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen, url,
            AuthV4Network.getGamerIdWebViewPostData("", signature), object : AuthV4GamerIdDialog.DismissListener {
                override fun onDismiss(resultAPI: ResultAPI, player: String) {
                    if (resultAPI.isFailure) signInFailed(listener, resultAPI) else customAuthSignIn(authKey, player, listener)
                }
            }).show()
    }

    /** The player of a sign-in answer (player_id, player_token, did), without its provider links. */
    private fun playerOf(answer: JSONObject?): PlayerInfo? {
        // Both a non-zero player_id and a non-blank player_token are needed. For example,
        // {"player_id":0,"player_token":"t"} gives null, which onSignInAnswer reports as
        // RESPONSE_FAIL.
        val playerId = answer?.optLong("player_id", 0L) ?: 0L
        val playerToken = answer?.optString("player_token").orEmpty()
        if (playerId == 0L || playerToken.isBlank()) return null
        // A non-blank did replaces the stored DID before the player is built, so the new
        // PlayerInfo carries it.
        answer?.optString("did")?.takeIf { it.isNotBlank() }?.let { Property.INSTANCE.setValue(AuthV4Keys.DID, it) }
        return PlayerInfo(playerId, "", "", playerToken, did, hashMapOf())
    }

    /**
     * fApiName is only carried through to SignInCheckCallback.
     */
    private fun onSignInAnswer(result: ResultAPI, answer: JSONObject?, listener: AuthV4.AuthV4SignInListener?, fApiName: String) {
        if (result.isFailure) {
            signInFailed(listener, result)
            return
        }
        val player = playerOf(answer)
        if (player == null) {
            signInFailed(listener, ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.AuthV4InvalidResponseData, "invalid player data: $answer"))
        } else {
            checkPlayer(player, result, listener, fApiName)
        }
    }

    /**
     * Confirms the player's session on the server, which also reads its provider links; the rest
     * of the sign-in (device info, profile, storing the player) follows in SignInCheckCallback.
     */
    private fun checkPlayer(player: PlayerInfo, result: ResultAPI, listener: AuthV4.AuthV4SignInListener?, fApiName: String) {
        // The server check returns the player with its provider links. That checked player is used
        // when present, and the one built from the answer otherwise.
        AuthV4Network.signInPlayer(player) { checkResult, _, checkedPlayer ->
            if (checkResult.isFailure && checkResult.errorCode == ResultAPI.INVALID_SESSION) {
                // Only INVALID_SESSION removes the stored player, so isAutoSignIn turns false.
                // Other failures keep it for a later AUTO sign-in.
                Property.INSTANCE.setValue(AuthV4Keys.PLAYER_INFO_SERIALIZE, null)
                Property.INSTANCE.writeProperties()
            }
            // SignInCheckCallback gets the result of the step before and is invoked with the
            // check's own result.
            SignInCheckCallback(listener, checkedPlayer ?: player, result, fApiName).invoke(checkResult)
        }
    }

    /**
     * Signing out is local, with no server request. Once set up it always answers success, even
     * with no player signed in.
     */
    fun signOut(listener: AuthV4.AuthV4SignOutListener?) {
        if (!isSetup) {
            toMain { listener?.onAuthV4SignOut(ResultAPI(ResultAPI.NEED_INITIALIZE, ResultAPI.Code.AuthV4NotInitialized, "Need AuthV4 setup first")) }
            return
        }
        clearPlayer()
        toMain {
            LoggerImpl.apiCallbackLog(TAG, "signOut", "success")
            listener?.onAuthV4SignOut(ResultAPI())
        }
    }

    /** Forgets the signed-in player, its stored session and the providers it was logged in with. */
    private fun clearPlayer() {
        // The player is captured before clearing, so its providers can be logged out and onSignOut
        // sent only when one existed.
        val player = playerInfo
        // Only adapters that report isLogIn are logged out, and their answers are ignored.
        player?.providerInfoData?.keys?.forEach { type ->
            AuthV4ProviderAdapter.getInstance(type)?.takeIf { it.isLogIn }?.logout(AuthV4ProviderAdapter.ProviderLogoutListener { })
        }
        playerInfo = null
        conflictPlayer = null
        conflictProviderInfo = null
        // The serialized player and HIVE_SESSION are removed together and written in one step.
        Property.INSTANCE.setValue(AuthV4Keys.PLAYER_INFO_SERIALIZE, null)
        Property.INSTANCE.setValue(AuthV4Keys.HIVE_SESSION, null)
        Property.INSTANCE.writeProperties()
        if (player != null) HiveLifecycle.onSignOut()
    }

    /**
     * With no player, the answer is INVALID_SESSION. Otherwise the player is cleared only if the
     * server deletion succeeds.
     */
    fun playerDelete(listener: AuthV4.AuthV4SignOutListener?) {
        val player = playerInfo
        if (player == null) {
            toMain { listener?.onAuthV4SignOut(ResultAPI(ResultAPI.INVALID_SESSION, ResultAPI.Code.AuthV4SigninFirst, "Not signed in")) }
            return
        }
        AuthV4Network.playerDelete(player) { result, _ ->
            if (result.isSuccess) clearPlayer()
            toMain { listener?.onAuthV4SignOut(result) }
        }
    }

    /** Keeps the signed-in player as it now is, for AUTO sign-in on a later run. */
    private fun storePlayer(player: PlayerInfo) {
        // Memory and Property are updated together, so a later AUTO sign-in restores this same
        // state, links included.
        playerInfo = player
        Property.INSTANCE.setValue(AuthV4Keys.PLAYER_INFO_SERIALIZE, player.serialize())
        Property.INSTANCE.writeProperties()
    }

    //--------------------------------------------------------------------------------------------
    // provider links
    //--------------------------------------------------------------------------------------------

    fun connect(providerType: ProviderType?, listener: AuthV4.AuthV4ConnectListener?) {
        // Needs a signed-in player and a supported provider. The provider logs in first, and its
        // account is then linked on the server.
        val player = playerInfo
        val provider = providerType?.let { AuthV4ProviderAdapter.getInstance(it) }
        when {
            player == null -> toMain { listener?.onAuthV4Connect(ResultAPI(ResultAPI.INVALID_SESSION, ResultAPI.Code.AuthV4SigninFirst, "Not signed in"), PlayerInfo()) }
            provider == null -> toMain { listener?.onAuthV4Connect(ResultAPI(ResultAPI.NOT_SUPPORTED, ResultAPI.Code.AuthV4NotSupportedProviderType, "Not supported provider: $providerType"), player) }
            else -> provider.login(AuthV4ProviderAdapter.ProviderLoginListener { loginResult ->
                if (loginResult.isFailure) {
                    toMain { listener?.onAuthV4Connect(loginResult, player) }
                } else {
                    val providerInfo = ProviderInfo(provider.idpType, provider.userId ?: "", provider.idpAppId)
                    AuthV4Network.connect(player, provider) { result, connect, _ ->
                        onConnectAnswer(result, connect?.response?.contentJSONObject, player, providerInfo, listener)
                        // The profile upload starts only after a successful link, and its answer
                        // is ignored.
                        if (result.isSuccess) uploadProfile(player, provider)
                    }
                }
            })
        }
    }

    /**
     * A missing player and a blank key give the same INVALID_PARAM answer. An empty PlayerInfo
     * stands in when no player exists.
     */
    fun connectWithAuthKey(authKey: String?, listener: AuthV4.AuthV4ConnectListener?) {
        val player = playerInfo
        if (player == null || authKey.isNullOrBlank()) {
            toMain { listener?.onAuthV4Connect(ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.AuthV4SigninFirst, "Not signed in or empty authKey"), player ?: PlayerInfo()) }
            return
        }
        AuthV4Network.customAuthConnect(player, authKey) { result, connect, _, _ ->
            onConnectAnswer(result, connect?.response?.contentJSONObject, player, ProviderInfo(ProviderType.CUSTOM), listener)
        }
    }

    /**
     * There are three outcomes: success adds the link and stores it, CONFLICT_PLAYER remembers the
     * other player, and any other failure passes the current player back.
     */
    private fun onConnectAnswer(result: ResultAPI, answer: JSONObject?, player: PlayerInfo, providerInfo: ProviderInfo, listener: AuthV4.AuthV4ConnectListener?) {
        when {
            result.isSuccess -> {
                // CUSTOM links are keyed by providerName in their own map, and the others by type.
                if (providerInfo.providerType == ProviderType.CUSTOM) {
                    player.customProviderInfoData[providerInfo.providerName] = providerInfo
                } else {
                    player.providerInfoData[providerInfo.providerType] = providerInfo
                }
                // storePlayer also makes this object the signed-in player, and writes it.
                storePlayer(player)
                toMain { listener?.onAuthV4Connect(result, player) }
            }
            result.errorCode == ResultAPI.CONFLICT_PLAYER -> {
                // A missing conflict_player gives player id 0 and empty name and image.
                val other = answer?.optJSONObject("conflict_player")
                val conflict = PlayerInfo().apply {
                    playerId = other?.optLong("player_id") ?: 0L
                    playerName = other?.optString("player_name").orEmpty()
                    playerImageUrl = other?.optString("player_img_url").orEmpty()
                    providerInfoData[providerInfo.providerType] = providerInfo
                }
                conflictPlayer = conflict
                conflictProviderInfo = providerInfo
                // The listener gets the conflicting player, not the current one. That player is
                // kept for selectConflict.
                toMain { listener?.onAuthV4Connect(result, conflict) }
            }
            else -> toMain { listener?.onAuthV4Connect(result, player) }
        }
    }

    /** Gives the player the provider's name and picture, when the provider has them. */
    private fun uploadProfile(player: PlayerInfo, provider: AuthV4ProviderAdapter) {
        provider.getProfile(AuthV4ProviderAdapter.ProviderGetProfileListener { result ->
            val image = provider.userProfileImage
            // Uploads only when getProfile succeeds and the image is not blank; the name may be
            // null.
            if (result.isSuccess && !image.isNullOrBlank()) {
                AuthV4Network.ProfileApi.upload(player, provider.idpType.value, image, provider.userName) { _, _ -> }
            }
        })
    }

    fun disconnect(providerType: ProviderType?, listener: AuthV4.AuthV4DisconnectListener?) {
        // The type's value is also used as the name in the "Not connected" message.
        disconnect(providerType?.let { playerInfo?.providerInfoData?.get(it) }, providerType?.value, listener)
    }

    fun disconnect(providerName: String?, listener: AuthV4.AuthV4DisconnectListener?) {
        val player = playerInfo
        // A name is looked up in the custom links first, then as a provider type in the standard
        // links. A name found in both resolves to the custom link.
        val providerInfo = providerName?.let { name ->
            player?.customProviderInfoData?.get(name) ?: ProviderType.getProviderType(name)?.let { player?.providerInfoData?.get(it) }
        }
        disconnect(providerInfo, providerName, listener)
    }

    private fun disconnect(providerInfo: ProviderInfo?, name: String?, listener: AuthV4.AuthV4DisconnectListener?) {
        val player = playerInfo
        // With no player or no such link, the answer is INVALID_PARAM and no request is sent.
        if (player == null || providerInfo == null) {
            toMain { listener?.onAuthV4Disconnect(ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.AuthV4NotSupportedProviderType, "Not connected: $name")) }
            return
        }
        AuthV4Network.disconnect(player, providerInfo) { result, _ ->
            if (result.isSuccess) {
                // Removing from both maps is harmless, because the map that lacks the link is left
                // unchanged.
                player.providerInfoData.remove(providerInfo.providerType)
                player.customProviderInfoData.remove(providerInfo.providerName)
                storePlayer(player)
                // After the link is removed, the provider's adapter, if any, is logged out and its
                // answer ignored.
                AuthV4ProviderAdapter.getInstance(providerInfo.providerType)?.logout(AuthV4ProviderAdapter.ProviderLogoutListener { })
            }
            toMain { listener?.onAuthV4Disconnect(result) }
        }
    }

    /**
     * Ends a conflict. Keeping the current player moves the provider account to it (SelectIdp);
     * choosing the other player signs in with the provider account, which belongs to that player.
     */
    fun selectConflict(selectedPlayerId: Long, listener: AuthV4.AuthV4SignInListener?) {
        val player = playerInfo
        val conflict = conflictPlayer
        val providerInfo = conflictProviderInfo
        // Needs a pending conflict and an id that matches either the current or the conflicting
        // player; otherwise the answer is InvalidConflictInfo.
        if (player == null || conflict == null || providerInfo == null ||
            (selectedPlayerId != player.playerId && selectedPlayerId != conflict.playerId)) {
            signInFailed(listener, ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.AuthV4InvalidConflictInfo, "No conflict of player $selectedPlayerId"))
            return
        }
        // Cleared before either request, so a failed choice cannot be retried without a new
        // connect.
        conflictPlayer = null
        conflictProviderInfo = null
        if (selectedPlayerId == player.playerId) {
            // Keeping the current player moves the link with SelectIdp. The listener gets the
            // current player even on failure.
            AuthV4Network.selectIdp(player, conflict, providerInfo) { result, _, _ ->
                if (result.isSuccess) {
                    player.providerInfoData[providerInfo.providerType] = providerInfo
                    storePlayer(player)
                }
                toMain { listener?.onAuthV4SignIn(result, player) }
            }
        } else {
            // Taking the other player drops the current one in memory and in Property, and tells
            // HiveLifecycle. This also lets the following signIn pass its already-signed-in check.
            playerInfo = null
            Property.INSTANCE.setValue(AuthV4Keys.PLAYER_INFO_SERIALIZE, null)
            HiveLifecycle.onSignOut()
            signIn(providerInfo.providerType, listener)
        }
    }

    /**
     * Drops the pending conflict without any request, and always answers success.
     */
    fun resolveConflict(listener: AuthV4.AuthV4ResolveConflictListener?) {
        conflictPlayer = null
        conflictProviderInfo = null
        toMain { listener?.onAuthV4ResolveConflict(ResultAPI()) }
    }

    /**
     * Logs the provider in (it may show its own screen) and reports the account it now has on this
     * device.
     */
    fun checkProvider(providerType: ProviderType?, listener: AuthV4.AuthV4CheckProviderListener?) {
        // Needs no signed-in player; an unsupported type answers with an empty ProviderInfo of
        // that type, or of CUSTOM when the type is null.
        val provider = providerType?.let { AuthV4ProviderAdapter.getInstance(it) }
        if (provider == null) {
            toMain { listener?.onDeviceProviderInfo(ResultAPI(ResultAPI.NOT_SUPPORTED, ResultAPI.Code.AuthV4NotSupportedProviderType, "Not supported provider: $providerType"), ProviderInfo(providerType ?: ProviderType.CUSTOM)) }
            return
        }
        provider.login(AuthV4ProviderAdapter.ProviderLoginListener { result ->
            val providerInfo = ProviderInfo(provider.idpType, provider.userId ?: "", provider.idpAppId)
            // The ProviderInfo is read from the adapter even when its login failed.
            toMain { listener?.onDeviceProviderInfo(result, providerInfo) }
        })
    }

    /** Providers that log in again when the app comes back report their account to this listener. */
    fun setProviderChangedListener(listener: AuthV4.AuthV4CheckProviderListener?) {
        providerChangedListener = listener
        // The flag is set on every adapter that exists, so a null listener turns the check off for
        // all of them.
        ProviderType.values().forEach { AuthV4ProviderAdapter.getInstance(it)?.isSetCheckProviderListener = listener != null }
    }

    fun getProviderFriendsList(providerType: ProviderType, listener: AuthV4.AuthV4ProviderFriendsListener?) {
        val player = playerInfo
        val provider = AuthV4ProviderAdapter.getInstance(providerType)
        // A null listener is refused too, because the friend lookup has no one to answer.
        if (player == null || provider == null || listener == null) {
            toMain { listener?.onGetProviderFriendsList(ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.AuthV4NotSupportedProviderType, "Not signed in or not supported provider"), providerType, null) }
            return
        }
        // Runs on its own thread, because it blocks on latches for each step.
        Thread {
            // ProviderFriendsCallback fills this list. Each string in it is later sent as one
            // getIdpUid request.
            val uids = Ref.ObjectRef<ArrayList<String>>().apply { element = arrayListOf() }
            val latch = CountDownLatch(1)
            provider.getFriends(ProviderFriendsCallback(uids, listener, providerType, latch))
            // Waits until ProviderFriendsCallback counts the latch down.
            latch.await()
            // With no friends, this thread sends no answer; ProviderFriendsCallback also holds the
            // listener.
            if (uids.element.isEmpty()) return@Thread
            val friends = HashMap<String, Long?>()
            var result = ResultAPI()
            for (chunk in uids.element) {
                // A new shared latch for each chunk makes the requests run strictly one after
                // another.
                AuthV4Network.GetIdpUidCountDown.loopLatch = CountDownLatch(1)
                // A failed chunk replaces result, so the last failure wins, while the data of
                // every chunk is still merged. For example, with three chunks where the second
                // fails, result is that failure and friends holds what all three returned.
                AuthV4Network.getIdpUid(player, providerType, chunk) { chunkResult, getIdpUid, _ ->
                    if (chunkResult.isFailure) result = chunkResult
                    getIdpUid?.response?.contentJSONObject?.optJSONArray("data")?.let { data ->
                        for (i in 0 until data.length()) data.optJSONObject(i)?.let {
                            // A player_id of 0 or none is stored as null: a provider friend who
                            // has no player.
                            friends[it.optString("idp_user_id")] = it.optLong("player_id").takeIf { id -> id != 0L }
                        }
                    }
                    AuthV4Network.GetIdpUidCountDown.loopLatch?.countDown()
                }
                AuthV4Network.GetIdpUidCountDown.loopLatch?.await()
            }
            // result stays success only when every chunk succeeded.
            toMain { listener.onGetProviderFriendsList(result, providerType, friends) }
        }.start()
    }

    //--------------------------------------------------------------------------------------------
    // profile and pages
    //--------------------------------------------------------------------------------------------

    fun getProfile(playerIdList: ArrayList<Long>?, listener: AuthV4.AuthV4GetProfileListener?) {
        // A null or empty list is refused. Otherwise the answer goes to the listener straight from
        // the network callback, without toMain.
        if (playerIdList.isNullOrEmpty()) {
            toMain { listener?.onAuthV4GetProfile(ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.AuthV4InvalidResponseData, "playerIdList is empty"), null) }
            return
        }
        AuthV4Network.ProfileApi.getPlayer(playerIdList) { result, profileInfoList ->
            listener?.onAuthV4GetProfile(result, profileInfoList)
        }
    }

    /**
     * Opens a Hive web page in the AuthV4 web dialog: the page's own "hive://<host>?…" address
     * closes it and reaches onFinish, a load error reaches onError.
     */
    private fun showWebView(url: String, postData: JSONObject, host: String?, closeButton: AuthV4WebViewDialog.CloseButtonType,
                            onFinish: (Uri?) -> Unit, onError: (ResultAPI) -> Unit) = toMain {
        // The dialog closes on an address of the hive scheme, filtered by host when a host is
        // given.
        AuthV4WebViewDialog(HiveActivity.recentActivity, url, postData.toString(), "hive", host, closeButton,
            object : AuthV4WebViewDialog.AuthV4WebViewDialogListener {
                override fun onWebViewFinish(scheme: String?) = onFinish(scheme?.let { Uri.parse(it) })
                override fun onReceivedError(errorCode: Int, description: String?, failingUrl: String?) =
                    onError(ResultAPI(ResultAPI.NETWORK, ResultAPI.Code.AuthV4NetworkError, "$errorCode $description $failingUrl"))
            }).show()
    }

    /**
     * player_id is a JSON null when no player is signed in.
     */
    private fun pagePostData(): JSONObject = JSONObject()
        .put("appid", ConfigurationImpl.appId)
        .put("did", did)
        .put("game_language", ConfigurationImpl.getHiveLanguage())
        .put("player_id", playerInfo?.playerId ?: JSONObject.NULL)

    /** The sign-in page lists the providers of setup; the one the user picks signs in. */
    fun showSignIn(listener: AuthV4.AuthV4SignInListener?) {
        // Posts the provider list from setup as its values.
        val postData = pagePostData().put("idp_list", JSONArray(idpList.map { it.value }))
        showWebView(UrlManager.AuthV4.viewIdp, postData, "signin", AuthV4WebViewDialog.CloseButtonType.TYPE_NORMAL, { uri ->
            val type = uri?.getQueryParameter("idp")?.let { ProviderType.getProviderType(it) }
            // A missing or unknown idp parameter counts as a cancel.
            if (type == null) {
                signInFailed(listener, ResultAPI(ResultAPI.CANCELED, ResultAPI.Code.AuthV4CancelDialog, "No provider chosen"))
            } else {
                signIn(type, listener)
            }
        }, { signInFailed(listener, it) })
    }

    /** The selection page shows both players; the one the user picks keeps the provider account. */
    fun showConflictSelection(currentPlayerData: Map<String, Any?>?, conflictPlayerData: Map<String, Any?>?, listener: AuthV4.AuthV4SignInListener?) {
        // Maps passed in are sent as they are. A null map sends only the player_id of the current
        // or the conflicting player.
        val postData = pagePostData()
            .put("current_player", JSONObject(currentPlayerData ?: mapOf("player_id" to playerInfo?.playerId)))
            .put("conflict_player", JSONObject(conflictPlayerData ?: mapOf("player_id" to conflictPlayer?.playerId)))
        showWebView(UrlManager.AuthV4.viewSelectIdp, postData, "selectidp", AuthV4WebViewDialog.CloseButtonType.TYPE_NONE, { uri ->
            val playerId = uri?.getQueryParameter("player_id")?.toLongOrNull()
            if (playerId == null) {
                signInFailed(listener, ResultAPI(ResultAPI.CANCELED, ResultAPI.Code.AuthV4CancelDialog, "No player chosen"))
            } else {
                // selectConflict then checks that the id belongs to the pending conflict.
                selectConflict(playerId, listener)
            }
        }, { signInFailed(listener, it) })
    }

    /** The player's profile page, where the player can change name and picture. */
    fun showProfile(playerId: Long, listener: AuthV4.AuthV4ShowProfileListener?) {
        // This player_id replaces the one pagePostData set. The token is empty when no player is
        // signed in.
        val postData = pagePostData().put("player_id", playerId).put("player_token", playerInfo?.playerToken ?: "")
        // Closing the page always reports success, and only a load error reports a failure.
        showWebView(UrlManager.SocialWeb.profile, postData, null, AuthV4WebViewDialog.CloseButtonType.TYPE_NORMAL,
            { listener?.onAuthV4ShowProfile(ResultAPI()) }, { listener?.onAuthV4ShowProfile(it) })
    }

    /**
     * Closing the terms page in any way reports success.
     */
    fun showTerms(listener: AuthV4.AuthV4ShowTermsListener?) = toMain {
        AuthV4TermsDialog(HiveActivity.recentActivity, UrlManager.AuthV4.viewTerms, object : AuthV4WebViewDialog.AuthV4WebViewDialogListener {
            override fun onWebViewFinish(scheme: String?) {
                listener?.onAuthV4ShowTerms(ResultAPI())
            }

            override fun onReceivedError(errorCode: Int, description: String?, failingUrl: String?) {
                listener?.onAuthV4ShowTerms(ResultAPI(ResultAPI.NETWORK, ResultAPI.Code.AuthV4NetworkError, "$errorCode $description"))
            }
        }).show()
    }

    /**
     * The constructor that takes additionalInfo is used only when additionalInfo is non-null.
     */
    private fun showCustomerCenter(type: AuthV4SocialDialog.DialogType, additionalInfo: String?, onDismiss: (ResultAPI) -> Unit) = toMain {
        val listener = object : AuthV4SocialDialog.DismissListener {
            override fun onDismiss(result: ResultAPI) = onDismiss(result)
        }
        val activity = HiveActivity.recentActivity
        (if (additionalInfo == null) AuthV4SocialDialog(activity, type, listener) else AuthV4SocialDialog(activity, type, additionalInfo, listener)).show()
    }

    fun showInquiry(listener: AuthV4.AuthV4ShowInquiryListener?) =
        showCustomerCenter(AuthV4SocialDialog.DialogType.INQUIRY, null) { listener?.onAuthV4ShowInquiry(it) }

    fun showMyInquiry(listener: AuthV4.AuthV4ShowMyInquiryListener?) =
        showCustomerCenter(AuthV4SocialDialog.DialogType.MYINQUIRY, null) { listener?.onAuthV4ShowMyInquiry(it) }

    fun showChatbotInquiry(additionalInfo: String, listener: AuthV4.AuthV4ShowChatbotInquiryListener?) =
        showCustomerCenter(AuthV4SocialDialog.DialogType.CHATBOT, additionalInfo) { listener?.onAuthV4ShowChatbotInquiry(it) }

    /** The signed-in player's registered devices, where the player renames and deletes them. */
    fun showDeviceManagement(listener: AuthV4.AuthV4ShowDeviceManagementListener) {
        val player = playerInfo
        if (player == null) {
            toMain { listener.onAuthV4ShowDeviceManagement(ResultAPI(ResultAPI.INVALID_SESSION, ResultAPI.Code.AuthV4SigninFirst, "Not signed in")) }
            return
        }
        // The flow gets the player's id, token and DID. Its inquiry step opens showInquiry with no
        // listener.
        DeviceManagementFlow(HiveActivity.recentActivity, player.playerId, player.playerToken, player.did, { showInquiry(null) }) {
            listener.onAuthV4ShowDeviceManagement(it)
        }.start()
    }

    fun showAdultConfirm(listener: AuthV4.AuthV4AdultConfirmListener?) {
        val player = playerInfo
        if (player == null) {
            toMain { listener?.onAuthV4AdultConfirm(ResultAPI(ResultAPI.INVALID_SESSION, ResultAPI.Code.AuthV4SigninFirst, "Not signed in")) }
            return
        }
        toMain {
            // The v1 adult-confirm dialog is given the player, and its v1 answer is passed on
            // unchanged.
            AdultConfirmDialog(HiveActivity.recentActivity, player, object : Auth.AuthAdultConfirmListener {
                override fun onAuthAdultConfirm(result: ResultAPI) {
                    listener?.onAuthV4AdultConfirm(result)
                }
            }).show()
        }
    }

    fun getHiveTalkPlusLoginToken(listener: AuthV4.AuthV4GetHiveTalkPlusLoginTokenListener) {
        val player = playerInfo
        if (player == null) {
            toMain { listener.onAuthV4GetHiveTalkPlusLoginToken(ResultAPI(ResultAPI.INVALID_SESSION, ResultAPI.Code.AuthV4SigninFirst, "Not signed in"), "") }
            return
        }
        // A null token reaches the listener as the empty string.
        AuthV4Network.getHiveTalkPlusLoginToken(player) { result, loginToken ->
            toMain { listener.onAuthV4GetHiveTalkPlusLoginToken(result, loginToken ?: "") }
        }
    }

    /** Players linked to a Hive membership confirm the GDPR policy before their sign-in ends. */
    fun checkGDPRAgreement(playerInfo: PlayerInfo, callback: GdprAgreementCallback) {
        // Only the result of the "gdpr" policy request reaches the callback; the second value is
        // dropped.
        AuthV4Network.getPolicy(playerInfo, "gdpr") { result, _ -> callback.invoke(result) }
    }

    //--------------------------------------------------------------------------------------------
    // maintenance and blacklist
    //--------------------------------------------------------------------------------------------

    fun checkMaintenance(isShow: Boolean, listener: AuthV4.AuthV4MaintenanceListener?) {
        AuthV4Network.Provision.getMaintenance { result, _, maintenanceInfoList ->
            val first = maintenanceInfoList?.firstOrNull()
            // The popup shows only when isShow is set, the check succeeded, an entry exists and a
            // listener is given. The listener then gets only the first entry, after the popup
            // closes; otherwise it gets the whole list.
            if (isShow && result.isSuccess && first != null && listener != null) {
                launchMaintenancePopup { activity ->
                    MaintenanceDialog(activity, first, maintenanceDismissListener(activity, first, listener, result)).show()
                }
            } else {
                toMain { listener?.onAuthV4Maintenance(result, maintenanceInfoList) }
            }
        }
    }

    fun checkBlacklist(isShow: Boolean, listener: AuthV4.AuthV4MaintenanceListener?) {
        AuthV4Network.blacklist(playerInfo) { result, blacklist, _ ->
            val response = blacklist?.response
            // Inside with(AuthV4Network), that object's extension members, showBlacklistDialog and
            // getBlacklistData, are in scope for the response.
            with(AuthV4Network) {
                // The dialog is used only when the server answers with the BLACKLIST error code.
                if (isShow && listener != null && response != null && result.errorCode == ResultAPI.BLACKLIST) {
                    toMain { response.showBlacklistDialog(result, listener) }
                } else {
                    val info: AuthV4MaintenanceInfo? = response?.getBlacklistData()
                    // Otherwise the listener gets a list with the blacklist entry, or an empty
                    // list.
                    toMain { listener?.onAuthV4Maintenance(result, info?.let { arrayListOf(it) } ?: arrayListOf()) }
                }
            }
        }
    }

    /**
     * The caller supplies the activity to host the dialog, and the listener gets resultApi when it
     * closes.
     */
    fun showMaintenancePopup(activity: Activity, info: AuthV4MaintenanceInfoInternal, listener: AuthV4.AuthV4MaintenanceListener, resultApi: ResultAPI) {
        MaintenanceDialog(activity, info, maintenanceDismissListener(activity, info, listener, resultApi)).show()
    }

    /**
     * The popup gets its own HiveUiActivity, created on the main thread, and onCreate builds the
     * dialog in it.
     */
    private fun launchMaintenancePopup(onCreate: (Activity) -> Unit) = toMain {
        HiveUiActivity.launch(HiveActivity.recentActivity, Intent(), object : OnActivityLifecycle() {
            override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
                super.onCreate(activity, savedInstanceState)
                onCreate(activity)
            }
        })
    }

    /** Closes the popup's activity and hands the answer and its entry to the listener. */
    private fun maintenanceDismissListener(activity: Activity, info: AuthV4MaintenanceInfo, listener: AuthV4.AuthV4MaintenanceListener, result: ResultAPI) =
        object : MaintenanceDialog.OnDismissListener {
            override fun onDismiss(dialog: DialogInterface?) {
                // The host activity is finished first. The listener then gets the check's original
                // result, whatever closed the dialog.
                activity.finish()
                listener.onAuthV4Maintenance(result, arrayListOf(info))
            }

            override fun onDismissWithButtonAction(dialog: DialogInterface?, buttonAction: Auth.AuthMaintenanceActionType) {
                // A button press is handled exactly like a plain dismiss.
                onDismiss(dialog)
            }
        }

    //--------------------------------------------------------------------------------------------
    // settings and lifecycle
    //--------------------------------------------------------------------------------------------

    fun requestPermissionViewData(listener: Permission.PermissionViewDataListener) {
        PermissionImpl.requestPermissionViewData(listener)
    }

    fun setFacebookPermission(permission: List<String>) {
        com.galvivo.Configuration.setFacebookPermissions(permission)
    }

    /** Signs out and forgets setup, so the next call starts with setup again. */
    fun reset() {
        // clearPlayer writes the cleared state to Property, and memoryReset then resets the
        // in-memory flags.
        clearPlayer()
        memoryReset()
    }

    fun memoryReset() {
        // Changes nothing in Property, so a stored player survives and isAutoSignIn may still be
        // true.
        isSetup = false
        playerInfo = null
        isSignInProgress = false
        conflictPlayer = null
        conflictProviderInfo = null
        idpList = arrayListOf()
        hasGoogleProvider = false
    }

    /**
     * These lifecycle hooks have empty bodies.
     */
    fun onStart(activity: Activity) {}

    fun onStop(activity: Activity) {}
}
