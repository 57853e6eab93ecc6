/*
 * Adapts Google Sign-In and Play Games to the AuthV4 provider contract as a single shared object:
 * it reads the app and server client ids from configuration, builds a sign-in client, and signs in
 * silently first, falling back to the interactive sign-in screen. Every sign-in route ends in
 * onConnected, which creates the Games clients. It then fetches the Play Games player id and, only
 * when that id, the account id and the server auth code are all present, stores them in Property
 * and marks the user logged in. The one-shot listener fields carry each outcome back to callers.
 * Achievement and leaderboard calls, and the screens they open, need a connected account and live
 * clients; request codes link activity results back to onResult.
 */
package com.galvivo.authv4.provider

import android.annotation.SuppressLint
import android.content.Intent
import com.prilerex.hivecore.Configuration
import com.prilerex.hivecore.startActivityForResultCatching
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.games.AchievementsClient
import com.google.android.gms.games.Games
import com.google.android.gms.games.GamesClient
import com.google.android.gms.games.LeaderboardsClient
import com.google.android.gms.games.PlayersClient
import com.google.android.gms.tasks.Task
import com.galvivo.AuthV4
import com.galvivo.HiveActivity
import com.galvivo.ProviderGoogle.GoogleAchievementsListener
import com.galvivo.ProviderGoogle.GoogleLeaderboardsListener
import com.galvivo.ProviderGoogle.GooglePlayerIdListener
import com.galvivo.ResultAPI
import com.galvivo.ResultAPI.Code
import com.galvivo.ResultAPI.Companion.CANCELED
import com.galvivo.ResultAPI.Companion.INVALID_PARAM
import com.galvivo.ResultAPI.Companion.NOT_SUPPORTED
import com.galvivo.ResultAPI.Companion.RESPONSE_FAIL
import com.galvivo.ResultAPI.Companion.SUCCESS
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.authv4.AuthV4Impl
import com.galvivo.authv4.recaptcha.Recaptcha
import com.galvivo.base.Android
import com.galvivo.base.Property
import java.security.SecureRandom

/**
 * All state here is process-wide because the provider is an object, so one login, logout or screen
 * listener is held at a time and a new call replaces the one before.
 */
@SuppressLint("NewApi")
internal object AuthV4ProviderGoogle : AuthV4ProviderAdapter(AuthV4.ProviderType.GOOGLE) {
    /**
     * Read once on first access and cached. Development or forced builds read a local key from the
     * local properties file with an empty default. Other builds read the metadata file, using the
     * system property of the same key as the default.
     */
    internal val GOOGLE_PLAY_APP_ID : String by lazy {
        if (com.galvivo.Configuration.ForceHiveSDK || com.galvivo.Configuration.isDevelopment)
            Configuration.readConfig(
                "local_googlePlayAppId",
                com.galvivo.Configuration.sdkLocalPropFilePath,
                ""
            )
        else
            Configuration.readConfig(
                KEY_googlePlayAppId,
                com.galvivo.Configuration.sdkMetaDataFilePath,
                System.getProperty(KEY_googlePlayAppId, "") ?: ""
            )
    }
    /**
     * Cached like GOOGLE_PLAY_APP_ID. It is used for both the ID token and the server auth code
     * request in initialize, so a blank value makes isProvisionalKey false and login stops before
     * sign-in.
     */
    private val GOOGLE_SERVER_CLIENT_ID : String by lazy {
        if (com.galvivo.Configuration.ForceHiveSDK || com.galvivo.Configuration.isDevelopment)
            Configuration.readConfig(
                "local_googleServerClientId",
                com.galvivo.Configuration.sdkLocalPropFilePath,
                ""
            )
        else
            Configuration.readConfig(
                KEY_googleServerClientId,
                com.galvivo.Configuration.sdkMetaDataFilePath,
                System.getProperty(KEY_googleServerClientId, "") ?: "")
    }
    private const val KEY_googlePlayAppId = "@playAppId"
    private const val KEY_googleServerClientId = "@serverClientId"
    /**
     * Each prefix is joined with the Google account id to form a Property key. For example,
     * account id "123" gives "authCode@123" and "playerId@123".
     */
    private const val AUTH_CODE_PREFIX_KEY = "authCode@"
    private const val PLAYER_ID_PREFIX_KEY = "playerId@"
    override fun setUserToken(userToken: String) {
        AuthV4ProviderGoogle.userToken = userToken
    }

    override fun getUserToken(): String? {
        // Reads the ID token from the cached account, not from the userToken field. It returns
        // null when not logged in or after onStop has cleared the account.
        return if (isLogIn) mGoogleSignInAccount?.getIdToken() else null
    }

    /**
     * True only when Google has a last signed-in account, the client can be initialized, and that
     * account holds every scope of the built options.
     */
    fun isConnected(): Boolean {
        val googleSignInAccount = GoogleSignIn.getLastSignedInAccount(HiveActivity.recentActivity)
        // isInitialized must run before mGoogleSignInOptions is read, because that lateinit field
        // exists only after initialize succeeds; the && order ensures this.
        if (googleSignInAccount != null && isInitialized()) {
            val options = mGoogleSignInOptions.getScopeArray()
            if (GoogleSignIn.hasPermissions(googleSignInAccount, *options)) {
                return true
            }
        }

        return false
    }

    private fun isInitialized(): Boolean {
        // Initializes lazily on first use. Once the client exists, initialize is not run again.
        return ::mGoogleSignInClient.isInitialized || initialize()
    }

    fun initialize(): Boolean {
        LoggerImpl.i("GoogleSignIn : Create the Google Api Client with access to Games")
        // Passes false and no minimum version here, unlike login, which checks against
        // Configuration.minGooglePlayServices.
        if(!Android.isGooglePlayServicesAvailable(HiveActivity.recentActivity, false)) {
            return false
        }

        // Options start from the default games sign-in and add email, id, profile, an ID token and
        // a server auth code, all for the server client id. If building them throws, the lateinit
        // fields may stay unset and false is returned.
        return try {
            mGoogleSignInOptions =
                GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN)
                    .requestEmail()
                    .requestId()
                    .requestProfile()
                    .requestIdToken(GOOGLE_SERVER_CLIENT_ID)
                    .requestServerAuthCode(GOOGLE_SERVER_CLIENT_ID)
                    .build()

            mGoogleSignInClient = GoogleSignIn.getClient(
                HiveActivity.recentActivity,
                mGoogleSignInOptions
            )
            true
        } catch (e: Exception) {
            LoggerImpl.e("GoogleSignIn : Create the Google Api Client failed. - $e")
            return false
        }
    }


    internal var mLoginListener: ProviderLoginListener? = null
    override fun login(listener: ProviderLoginListener) {
        LoggerImpl.d(TAG, "GoogleSignIn: Login()")
        // Checks run in this order: Play Services with the configured minimum version, then both
        // configured ids, then client creation. Each failure reports to the listener and returns
        // without starting sign-in.
        if(!Android.isGooglePlayServicesAvailable(HiveActivity.recentActivity, true, Configuration.minGooglePlayServices)) {
            listener.onProviderLoginListener(ResultAPI(RESPONSE_FAIL, Code.AuthV4GoogleNotSupported))
            return
        }
        if(!isProvisionalKey()) {
            listener.onProviderLoginListener(ResultAPI(INVALID_PARAM, Code.AuthV4ProviderMissingKey, "Provisional key does not exist"))
            return
        }
        if(isInitialized()) {
            mLoginListener = listener
            // Silent sign-in falls through to the interactive screen when needed, so the result
            // may arrive only after onResult.
            signInSilently(AuthV4ProviderGoogleLogin1())
        } else {
            listener.onProviderLoginListener(ResultAPI(INVALID_PARAM, Code.AuthV4GoogleNotSupported, "Create the Google Api Client failed."))
        }
    }

    val TAG = "AuthV4ProviderGoogle"

    private var mLogoutListener: ProviderLogoutListener? = null
    override fun logout(listener: ProviderLogoutListener) {
        LoggerImpl.d(TAG, "GoogleSignIn: Logout()")
        mLogoutListener = listener
        signOut()
    }
    /**
     * The remove-provider flag does not change anything; this behaves the same as the
     * single-argument logout.
     */
    override fun logout(listener: ProviderLogoutListener,
                                 bRemoveProviderAlso: Boolean) {
        logout(listener)
    }

    override fun executeRecaptcha(listener: (Int, String?) -> Unit) {
        runCatching {
            // Looks up the reCAPTCHA class first, so a missing library throws inside runCatching.
            // The listener then receives -4 and a null token instead of the call crashing.
            Class.forName("com.google.android.gms.recaptcha.RecaptchaHandle")
            Recaptcha.execute(AuthV4ProviderGoogleExecuteRecaptcha1(listener))
        }.onFailure {
            LoggerImpl.w("Execute Recaptcha failed: $it")
            listener(-4, null)
        }
    }

    override fun onStart() {
        LoggerImpl.d(TAG, "GoogleSignIn: onStart()")
        super.onStart()
        val playerInfo = AuthV4Impl.playerInfo
        val providerInfo = playerInfo?.providerInfoData?.get(AuthV4.ProviderType.GOOGLE)

        // Re-checks the Google session on start only for a player whose info holds a non-blank
        // Google user id, while logged in and with a provider check listener set.
        val hasGoogle = providerInfo != null && providerInfo.providerUserId.isNotBlank()
        if (isSetCheckProviderListener && isLogIn && hasGoogle && isInitialized()) {
            signInSilently(AuthV4ProviderGoogleOnStart2())
        }
    }
    override fun onStop() {
        LoggerImpl.d(TAG, "GoogleSignIn: onStop()")
        // Clearing the cached account makes getUserToken return null and stops the
        // already-signed-in shortcut in signInSilently until onConnected runs again.
        mGoogleSignInAccount = null
        super.onStop()
    }
    override fun onResult(requestCode: Int, responseCode: Int, intent: Intent?) {
        super.onResult(requestCode, responseCode, intent)
        LoggerImpl.d(TAG, "GoogleSignIn : onResult responseCode= $responseCode, intent=$intent")
        // Request codes are matched in order: sign-in, then the achievements screen, then the
        // leaderboards screen. Any other code is ignored after the base class handles it.
        if (requestCode == mRequestCodeSignIn) {
            val task = GoogleSignIn.getSignedInAccountFromIntent(intent)
            task.addOnCompleteListener { task2 ->
                if (task2.isSuccessful) {
                    // A successful task with no account disconnects without calling the pending
                    // connected listener; only the failure branch calls onFailure.
                    task2.getResult()
                        ?.also { onConnected(it) }
                        ?: onDisconnected()
                } else {
                    logTaskError(task2)
                    onDisconnected()
                    mInternalConnectedListener?.onFailure()
                    mInternalConnectedListener = null
                }
            }
        } else if(requestCode == mRequestCodeAchievement) {
            // Only a response code of 10001 maps to an AuthV4GoogleLogout result; every other
            // response, including cancel, gives a default ResultAPI.
            val googleAchievementsResult: ResultAPI = when (responseCode) {
                10001 -> ResultAPI(Code.AuthV4GoogleLogout, "")
                else -> ResultAPI()
            }
            googleAchievementsListener?.onAchievementsResult(googleAchievementsResult)
        } else if(requestCode == mRequestCodeLeaderboards) {
            val googleLeaderboardsResult: ResultAPI = when (responseCode) {
                10001 -> ResultAPI(Code.AuthV4GoogleLogout, "")
                else -> ResultAPI()
            }
            googleLeaderboardsListener?.onLeaderboardsResult(googleLeaderboardsResult)
        }
    }
    override fun getProfile() {
        getProfile(null)
    }
    override fun getProfile(listener: ProviderGetProfileListener?) {
        LoggerImpl.i(AuthV4.TAG, "[Provider $idpType] getProfile.")
        // Both values come from the cached account, so before onConnected or after onStop the
        // image is null and the name is empty.
        userProfileImage = mGoogleSignInAccount?.photoUrl?.toString()
        userName = mGoogleSignInAccount?.displayName ?: ""

        val logMsg: String
        val result: ResultAPI
        // Only a missing photo URL counts as a failure; an empty display name still succeeds.
        if (userProfileImage.isNullOrBlank()) {
            logMsg = "[Provider $idpType] - getProfile : userProfileImage is null or blank."
            LoggerImpl.w(logMsg)
            result = ResultAPI(RESPONSE_FAIL, Code.AuthV4GoogleResponseFailUploadProfile, logMsg)
        } else {
            result = ResultAPI()
        }

        // Posted to the main thread, so the listener always runs asynchronously, even though the
        // values are set synchronously above.
        mainThreadHandler.post { listener?.onProviderGetProfileListener(result) }
    }

    override fun isProvisionalKey(): Boolean {
        // Accessing both lazy ids here triggers their first configuration read if it has not
        // happened yet.
        return GOOGLE_PLAY_APP_ID.isNotBlank() && GOOGLE_SERVER_CLIENT_ID.isNotBlank()
    }

    private var userToken: String? = null

    /**
     * Set only by initialize; reading either one before that throws, so callers go through
     * isInitialized first.
     */
    private lateinit var mGoogleSignInClient: GoogleSignInClient
    private lateinit var mGoogleSignInOptions: GoogleSignInOptions
    /**
     * Set by onConnected and cleared by onStop. It supplies the ID token, the profile values and
     * the shortcut check in signInSilently.
     */
    private var mGoogleSignInAccount: GoogleSignInAccount? = null
    /**
     * These Games clients are built together in onConnected. onDisconnected clears only the
     * achievements and leaderboards clients, so calls after that get the need-sign-in result
     * through their ?: branch.
     */
    private var mLeaderboardsClient: LeaderboardsClient? = null
    private var mAchievementsClient: AchievementsClient? = null
    private var mPlayersClient: PlayersClient? = null
    private var mGamesClient: GamesClient? = null

    private fun signInSilently(listener: InternalConnectedListener) {
        LoggerImpl.i(TAG, "GoogleSignIn : call signInSilently()")
        // The listener is stored before any path runs, because onConnected and the failure
        // branches read it from this field rather than from the parameter.
        mInternalConnectedListener = listener
        if (isConnected() && mGoogleSignInAccount != null) {
            LoggerImpl.i(TAG, "GoogleSignIn : signInSilently() - Already signed in")
            // The shortcut passes the account Google reports as last signed in, not the cached
            // one, so onConnected refreshes the cache and the clients.
            val googleSignInAccount = GoogleSignIn.getLastSignedInAccount(HiveActivity.recentActivity)
            googleSignInAccount?.also {
                onConnected(it)
            }
        } else {
            mGoogleSignInClient.silentSignIn()
                .addOnCompleteListener { task ->
                    if (task.isSuccessful) {
                        LoggerImpl.i(TAG, "GoogleSignIn : success signInSilently()")
                        // A successful silent sign-in that still yields no account is treated like
                        // a failure and opens the interactive screen.
                        task.getResult()
                            ?.also { onConnected(it) }
                            ?: signInInteractively()
                    } else {
                        LoggerImpl.i(null, "GoogleSignIn : failure signInSilently()")
                        signInInteractively()
                    }
                }
        }
    }

    private fun signInInteractively() {
        LoggerImpl.i(TAG, "GoogleSignIn : call signInInteractively()")
        // A fresh code is generated for each attempt so onResult can recognise this sign-in
        // result; the previous code is no longer matched.
        mRequestCodeSignIn = generatorRequestCode()
        val intent = mGoogleSignInClient.getSignInIntent()
        HiveActivity.recentActivity.startActivityForResultCatching(intent, mRequestCodeSignIn)
    }

    internal var mInternalConnectedListener: InternalConnectedListener? = null
    /**
     * onSuccess fires only after the player id and auth code are saved, and onFailure fires on any
     * failed step. The field is cleared after either call, so each attempt reports once.
     */
    interface InternalConnectedListener {
        fun onSuccess(googleSignInAccount: GoogleSignInAccount?)
        fun onFailure()
    }
    private fun onConnected(googleSignInAccount: GoogleSignInAccount) {
        LoggerImpl.i(TAG, "GoogleSignIn : call onConnected()")
        mGoogleSignInAccount = googleSignInAccount
        mAchievementsClient =
            Games.getAchievementsClient(
                com.galvivo.Configuration.getContext(),
                googleSignInAccount
            )
        mLeaderboardsClient =
            Games.getLeaderboardsClient(
                com.galvivo.Configuration.getContext(),
                googleSignInAccount
            )
        mGamesClient = Games.getGamesClient(
            com.galvivo.Configuration.getContext(),
            googleSignInAccount
        )
        // Game popups are attached to the content view of the most recent activity, so this
        // expects that activity to have a window with content.
        mGamesClient!!.setViewForPopups(HiveActivity.recentActivity.findViewById(android.R.id.content))
        mPlayersClient =
            Games.getPlayersClient(
                com.galvivo.Configuration.getContext(),
                googleSignInAccount
            )

        // Sign-in completes only once the Play Games player id is known.
        mPlayersClient!!.currentPlayerId
            .addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    // All three values must be non-blank before anything is stored or isLogIn is
                    // set; otherwise the account is disconnected and onFailure is reported.
                    val providerUserId = googleSignInAccount.id
                    val playerId = task.getResult()
                    val serverAuthCode =
                        googleSignInAccount.serverAuthCode
                    if (!providerUserId.isNullOrBlank() && !playerId.isNullOrBlank() && !serverAuthCode.isNullOrBlank()) {
                        //save player id and auth code.
                        val property = Property.INSTANCE
                        property.setValue(
                            PLAYER_ID_PREFIX_KEY + providerUserId,
                            playerId
                        )
                        property.setValue(AUTH_CODE_PREFIX_KEY + providerUserId, serverAuthCode)
                        // The values are written to storage before isLogIn and onSuccess, so
                        // getGooglePlayerId can read them as soon as the listener hears of
                        // success.
                        property.writeProperties()
                        isLogIn = true
                        LoggerImpl.iL(
                            TAG,
                            "GoogleSignIn : call onConnected() - \nGoogleSignInAccountId (Provider UserId) : $providerUserId\nGoogleGamesPlayerId : $playerId"
                        )
                        mInternalConnectedListener?.onSuccess(googleSignInAccount)
                        mInternalConnectedListener = null
                    } else {
                        logTaskError(task)
                        onDisconnected()
                        mInternalConnectedListener?.onFailure()
                        mInternalConnectedListener = null
                    }
                } else {
                    onDisconnected()
                    mInternalConnectedListener?.onFailure()
                    mInternalConnectedListener = null
                }
            }
    }

    private fun signOut() {
        LoggerImpl.i(TAG, "GoogleSignIn : Call signOut()")
        // Signs out only when a session exists. Otherwise the logout listener gets a default
        // success result right away.
        if (isConnected() && isInitialized()) {
            mGoogleSignInClient.signOut()
                .addOnCompleteListener { task ->
                    if (task.isSuccessful) {
                        // On success onDisconnected both resets state and reports SUCCESS to the
                        // stored logout listener.
                        onDisconnected()
                    } else {
                        logTaskError(task)
                        mLogoutListener?.onProviderLogoutListener(ResultAPI(RESPONSE_FAIL, Code.AuthV4GoogleResponseFailLogout))
                        mLogoutListener = null
                    }
                }
        } else {
            LoggerImpl.i(TAG, "GoogleSignIn : Nothing to signOut()")
            mLogoutListener?.onProviderLogoutListener(ResultAPI())
            mLogoutListener = null
        }
    }

    /**
     * Shared by logout and every sign-in failure. It resets login state and the Google user id on
     * myProviderInfo, and reports SUCCESS to a logout listener only if one is pending.
     */
    private fun onDisconnected() {
        LoggerImpl.i(TAG, "GoogleSignIn : Call onDisconnected()")
        mAchievementsClient = null
        mLeaderboardsClient = null
        myProviderInfo.providerUserId =""
        isLogIn = false
        mLogoutListener?.onProviderLogoutListener(ResultAPI(SUCCESS, Code.Success))
        mLogoutListener = null
    }
    fun achievementsReveal(achievementId: String) {
        achievementsReveal(achievementId, null)
    }
    fun achievementsReveal(achievementId: String, listener: GoogleAchievementsListener?) {
        // A blank id returns after logging, without calling the listener.
        if(achievementId.isBlank()) {
            LoggerImpl.e("[ProviderGoogle] achievementsReveal - achievementId is empty")
            return
        }
        // Without a listener the fire-and-forget reveal is used and no result is reported. With a
        // listener, revealImmediate reports SUCCESS or RESPONSE_FAIL from its task. A missing
        // achievements client gives CANCELED with need-sign-in on the main thread.
        if (isConnected()) {
            try {
                if (listener == null) {
                    LoggerImpl.i(TAG, "GoogleSignIn : Call reveal()")
                    mAchievementsClient?.reveal(achievementId)
                } else {
                    LoggerImpl.i(TAG, "GoogleSignIn : Call revealImmediate()")
                    mAchievementsClient?.revealImmediate(achievementId)
                        ?.addOnCompleteListener { task ->
                            if (task.isSuccessful) {
                                listener.onAchievementsResult(ResultAPI(SUCCESS, Code.Success))
                            } else {
                                logTaskError(task)
                                listener.onAchievementsResult(ResultAPI(RESPONSE_FAIL, Code.AuthV4GoogleResponseFailAchievementsReveal))
                            }
                        } ?: toMainThread(ResultAPI(CANCELED, Code.AuthV4GoogleNeedSignIn), listener)
                }
            } catch (e: Exception) {
                // A thrown exception is only printed, so a listener, if given, receives no result.
                e.printStackTrace()
            }
        } else {
            listener?.also {
                toMainThread(ResultAPI(CANCELED, Code.AuthV4GoogleNeedSignIn), it)
            } ?: LoggerImpl.i("AuthV4GoogleNeedSignIn")
        }
    }
    fun achievementsUnlock(achievementId: String) {
        achievementsUnlock(achievementId, null)
    }
    fun achievementsUnlock(achievementId: String, listener: GoogleAchievementsListener?) {
        // Follows the same order as achievementsReveal: a blank id is rejected, then the
        // connection is checked, then the call is fire-and-forget or immediate depending on the
        // listener.
        if(achievementId.isBlank()) {
            LoggerImpl.e("[ProviderGoogle] achievementsUnlock - achievementId is empty")
            return
        }
        if (isConnected()) {
            try {
                if (listener == null) {
                    LoggerImpl.i(TAG, "GoogleSignIn : Call unlock()")
                    mAchievementsClient?.unlock(achievementId)
                } else {
                    LoggerImpl.i(TAG, "GoogleSignIn : Call unlockImmediate()")
                    mAchievementsClient?.unlockImmediate(achievementId)
                        ?.addOnCompleteListener { task ->
                            if (task.isSuccessful) {
                                listener.onAchievementsResult(ResultAPI(SUCCESS, Code.Success))
                            } else {
                                logTaskError(task)
                                listener.onAchievementsResult(ResultAPI(RESPONSE_FAIL, Code.AuthV4GoogleResponseFailAchievementsUnlock))
                            }
                        } ?: toMainThread(ResultAPI(CANCELED, Code.AuthV4GoogleNeedSignIn), listener)
                }
            } catch (e: Exception) {
                // As in achievementsReveal, an exception here leaves any listener without a
                // result.
                e.printStackTrace()
            }
        } else {
            listener?.also {
                toMainThread(ResultAPI(CANCELED, Code.AuthV4GoogleNeedSignIn), it)
            } ?: LoggerImpl.i("AuthV4GoogleNeedSignIn")
        }
    }
    fun achievementsIncrement(incrementalAchievementId: String, value: Int) {
        achievementsIncrement(incrementalAchievementId, value, null)
    }
    fun achievementsIncrement(
        incrementalAchievementId: String,
        value: Int,
        listener: GoogleAchievementsListener?
    ) {
        // The value is passed through unchanged; range checks, if any, are left to the Games
        // client.
        if(incrementalAchievementId.isBlank()) {
            LoggerImpl.e("[ProviderGoogle] achievementsIncrement - incrementalAchievementId is empty")
            return
        }
        if (isConnected()) {
            try {
                if (listener == null) {
                    LoggerImpl.i(TAG, "GoogleSignIn : Call increment()")
                    mAchievementsClient?.increment(incrementalAchievementId, value)
                } else {
                    LoggerImpl.i(TAG, "GoogleSignIn : Call incrementImmediate()")
                    mAchievementsClient?.incrementImmediate(incrementalAchievementId, value)
                        ?.addOnCompleteListener { task ->
                            if (task.isSuccessful) {
                                listener.onAchievementsResult(ResultAPI(SUCCESS, Code.Success))
                            } else {
                                logTaskError(task)
                                listener.onAchievementsResult(ResultAPI(RESPONSE_FAIL, Code.AuthV4GoogleResponseFailAchievementsIncrement))
                            }
                        } ?: toMainThread(ResultAPI(CANCELED, Code.AuthV4GoogleNeedSignIn), listener)
                }
            } catch (e: Exception) {
                // As in achievementsReveal, an exception here leaves any listener without a
                // result.
                e.printStackTrace()
            }
        } else {
            listener?.also {
                toMainThread(ResultAPI(CANCELED, Code.AuthV4GoogleNeedSignIn), it)
            } ?: LoggerImpl.i("AuthV4GoogleNeedSignIn")
        }
    }
    private var googleAchievementsListener: GoogleAchievementsListener? = null
    fun showAchievements(listener: GoogleAchievementsListener) {
        LoggerImpl.i(TAG, "GoogleSignIn : Call showAchievements()")
        // Stored so onResult can report to this listener when the achievements screen closes; a
        // later call replaces it.
        googleAchievementsListener = listener
        if (isConnected()) {
            try {
                // The code is set before the intent task completes, so onResult matches whichever
                // screen was requested last.
                mRequestCodeAchievement = generatorRequestCode()
                mAchievementsClient?.achievementsIntent
                    ?.addOnCompleteListener { task: Task<Intent?> ->
                        if (task.isSuccessful) {
                            HiveActivity.recentActivity.startActivityForResult(
                                task.getResult(),
                                mRequestCodeAchievement
                            )
                        } else {
                            logTaskError(task)
                            listener.onAchievementsResult(ResultAPI(RESPONSE_FAIL, Code.AuthV4GoogleResponseFailShowAchievements))
                        }
                    } ?: toMainThread(ResultAPI(CANCELED, Code.AuthV4GoogleNeedSignIn), listener)
            } catch (e: Exception) {
                e.printStackTrace()
                // Unlike the submit and achievement update calls, an exception here is reported to
                // the listener as RESPONSE_FAIL with the exception text.
                toMainThread(ResultAPI(RESPONSE_FAIL, Code.AuthV4GoogleResponseFailShowAchievements, e.toString()), listener)
            }
        } else {
            toMainThread(ResultAPI(CANCELED, Code.AuthV4GoogleNeedSignIn), listener)
        }
    }
    fun leaderboardsSubmitScore(leaderboardId: String, score: Long) {
        leaderboardsSubmitScore(leaderboardId, score, null)
    }
    fun leaderboardsSubmitScore(leaderboardId: String, score: Long, listener: GoogleLeaderboardsListener?) {
        // Follows the achievementsReveal pattern, using submitScore without a listener and
        // submitScoreImmediate with one.
        if(leaderboardId.isBlank()) {
            LoggerImpl.e("[ProviderGoogle] leaderboardsSubmitScore - leaderboardId is empty")
            return
        }
        if (isConnected()) {
            try {
                if (listener == null) {
                    LoggerImpl.i(TAG, "GoogleSignIn : Call submitScore()")
                    mLeaderboardsClient?.submitScore(leaderboardId, score)
                } else {
                    LoggerImpl.i(TAG, "GoogleSignIn : Call submitScoreImmediate()")
                    mLeaderboardsClient?.submitScoreImmediate(leaderboardId, score)
                        ?.addOnCompleteListener { task ->
                            if (task.isSuccessful) {
                                listener.onLeaderboardsResult(ResultAPI(SUCCESS, Code.Success))
                            } else {
                                logTaskError(task)
                                listener.onLeaderboardsResult(ResultAPI(RESPONSE_FAIL, Code.AuthV4GoogleResponseFailLeaderboardsSubmitScore))
                            }
                        } ?: toMainThread(ResultAPI(CANCELED, Code.AuthV4GoogleNeedSignIn), listener)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        } else {
            listener?.also {
                toMainThread(ResultAPI(CANCELED, Code.AuthV4GoogleNeedSignIn), it)
            } ?: LoggerImpl.i("AuthV4GoogleNeedSignIn")
        }
    }
    private var googleLeaderboardsListener: GoogleLeaderboardsListener? = null
    fun showLeaderboards(listener: GoogleLeaderboardsListener) {
        LoggerImpl.i(TAG, "GoogleSignIn : Call showLeaderboards()")
        // Kept for onResult, like googleAchievementsListener, and replaced by each call.
        googleLeaderboardsListener = listener
        if (isConnected()) {
            try {
                mRequestCodeLeaderboards = generatorRequestCode()
                mLeaderboardsClient?.allLeaderboardsIntent
                    ?.addOnCompleteListener { task ->
                        if (task.isSuccessful) {
                            val intent = task.getResult()
                            HiveActivity.recentActivity.startActivityForResult(
                                intent,
                                mRequestCodeLeaderboards
                            )
                        } else {
                            logTaskError(task)
                            listener.onLeaderboardsResult(ResultAPI(RESPONSE_FAIL, Code.AuthV4GoogleResponseFailShowLeaderboards))
                        }
                    } ?: toMainThread(ResultAPI(CANCELED, Code.AuthV4GoogleNeedSignIn), listener)
            } catch (e: Exception) {
                e.printStackTrace()
                toMainThread(ResultAPI(RESPONSE_FAIL, Code.AuthV4GoogleResponseFailShowLeaderboards, e.toString()), listener)
            }
        } else {
            toMainThread(ResultAPI(CANCELED, Code.AuthV4GoogleNeedSignIn), listener)
        }
    }

    override fun getFriends(listener: ProviderFriendsListener) {
        LoggerImpl.w(AuthV4.TAG, "[getFriends] Google is not supported provider.")
        val resultAPI = ResultAPI(
            NOT_SUPPORTED,
            Code.AuthV4ProviderNotSupportGetFriends,
            "[getFriends] Google is not supported provider."
        )
        // Google friends are not supported, so the listener always gets NOT_SUPPORTED and a null
        // list on the main thread.
        mainThreadHandler.post { listener.onProviderFriendsListener(resultAPI, null) }
    }
    fun getGooglePlayerId(listener: GooglePlayerIdListener) {
        var result : ResultAPI = ResultAPI()
        var googleGamesPlayerId = ""
        var authCode = ""
        // Reads the values onConnected stored, keyed by the Google user id in the current player
        // info. With no player info both stay empty.
        val providerInfoData = AuthV4.getPlayerInfo()?.providerInfoData
        if (providerInfoData != null) {
            val providerUserId = providerInfoData.get(AuthV4.ProviderType.GOOGLE)?.providerUserId
            googleGamesPlayerId = Property.INSTANCE.getValue(PLAYER_ID_PREFIX_KEY + providerUserId, "")
            authCode = Property.INSTANCE.getValue(AUTH_CODE_PREFIX_KEY + providerUserId, "")
        }

        // NOT_SUPPORTED is returned only when no player id is stored and the app has no Google
        // provider. An empty id with a Google provider still reports the default result.
        if(googleGamesPlayerId.isBlank() && !AuthV4Impl.hasGoogleProvider) {
            result = ResultAPI(NOT_SUPPORTED, Code.AuthV4GoogleNotSupported)
        }
        LoggerImpl.iL(TAG,
                      "GoogleSignIn : getGooglePlayerId - \nGoogleGamesPlayerId : $googleGamesPlayerId")
        // Unlike most callbacks here, this one runs synchronously on the caller's thread.
        listener.onPlayerIdResult(result, googleGamesPlayerId, authCode)
    }

    /**
     * Negative start values cannot equal any generated code, which is always zero or more, so no
     * result matches before a screen has been launched.
     */
    private var mRequestCodeSignIn = -1
    private var mRequestCodeAchievement = -2
    private var mRequestCodeLeaderboards = -3

    private fun getTaskErrorCode(task: Task<*>): Int {
        // Reads the status code from the task's ApiException. When the task has no exception, -99
        // is returned.
        return (task.getException() as ApiException?)?.statusCode ?: -99
    }

    private fun logTaskError(task: Task<*>) {
        val errorCode = getTaskErrorCode(task)
        // Converts the status code to its CommonStatusCodes name for the debug log only; callers
        // still report their own result codes.
        val errorMessage = CommonStatusCodes.getStatusCodeString(errorCode)
        LoggerImpl.d(TAG, "TaskError: $errorMessage")
    }

    private fun toMainThread(result: ResultAPI, listener: GoogleAchievementsListener) {
        toMainThread(result, listener, null)
    }
    private fun toMainThread(result: ResultAPI, listener: GoogleLeaderboardsListener) {
        toMainThread(result, null, listener)
    }
    private fun toMainThread(
        result: ResultAPI,
        achievementsListener: GoogleAchievementsListener?,
        leaderboardsListener: GoogleLeaderboardsListener?
    ) {
        // Posts to the main thread. The achievements listener is called when present; otherwise
        // the leaderboards listener is called, so one post reaches at most one listener.
        mainThreadHandler.post {
            achievementsListener?.also {
                achievementsListener.onAchievementsResult(result)
            } ?: leaderboardsListener?.also {
                it.onLeaderboardsResult(result)
            }
        }
    }
    private fun generatorRequestCode() : Int {
        // nextInt(65_500) gives a value from 0 to 65499, so the codes stay non-negative and within
        // 16 bits.
        val requestCode : Int = SecureRandom().nextInt(65_500).let {
            if(it < 0) -it else it
        }
        return requestCode
    }
}
