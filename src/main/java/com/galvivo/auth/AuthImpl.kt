/*
 * Runs the v1 Auth API on top of AuthV4Impl. Each v1 call checks this object's own isInitialize
 * flag and then hands the work to AuthV4Impl. A successful AuthV4 sign-in is copied by onSignedIn
 * into the in-memory account and loginType, and into the AuthKeys entries of Property.
 * initializeV4 must succeed before login, logout, signOut or emergency mode will do anything but
 * refuse. A conflict selection runs in order: showLoginSelection opens it, and bindLogin (directly
 * or through requestUpdate) ends it through AuthV4Impl.selectConflict. checkMaintenance turns the
 * first v4 maintenance entry into a v1 notice with toV1, and can show it in a HiveUiActivity.
 */
package com.galvivo.auth

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import com.galvivo.Auth
import com.galvivo.Auth.AuthMaintenanceActionType
import com.galvivo.AuthV4
import com.galvivo.Configuration
import com.galvivo.HiveActivity
import com.galvivo.Permission
import com.galvivo.PlatformHelper
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.authv4.AuthV4Impl
import com.galvivo.authv4.AuthV4Network
import com.galvivo.base.Property
import com.galvivo.permission.CheckPermission
import com.galvivo.permission.PermissionImpl
import com.galvivo.platformhelper.PlatformHelperImpl
import com.galvivo.standalone.HiveLifecycle
import com.galvivo.ui.HiveUiActivity
import com.galvivo.ui.OnActivityLifecycle
import org.json.JSONArray
import org.json.JSONObject

/**
 * Auth v1 (the login-center API of the older SDK and of the C2S modules), kept on top of AuthV4:
 * a v1 account is the AuthV4 player (vid = player id, access token = player token).
 */
object AuthImpl {

    /**
     * Tag used for this object's logger lines.
     */
    private const val TAG = "Auth"

    /**
     * Becomes true only in initializeV4's setup callback when setup succeeds, and false again in
     * memoryReset. While it is false, login, logout, signOut and setEmergencyModeWithUid refuse to
     * run.
     */
    private var isInitialize = false
    /**
     * Read only when AuthV4 setup answers in initializeV4, so it must be set before that answer
     * arrives. When true, the maintenance notice is checked and shown before the auto sign-in.
     */
    private var showsNoticePopup = false
    /**
     * GUEST at start and after clearAccount. onSignedIn sets it from the player's isGuest flag.
     * memoryReset leaves it as it is.
     */
    private var loginType: Auth.LoginType = Auth.LoginType.GUEST
    /**
     * Set by onSignedIn from the AuthV4 player, or by setEmergencyModeWithUid with only a uid and
     * the DID. It is null after clearAccount and memoryReset.
     */
    private var account: Auth.Account? = null
    /**
     * True from showLoginSelection until bindLogin runs. bindLogin clears it first, even when the
     * vid it gets is invalid.
     */
    private var selectionSession = false
    /**
     * May be null. showTerms then answers only its own listener.
     */
    private var userAgreeListener: UserAgreeListener? = null

    fun interface UserAgreeListener {
        /**
         * showTerms passes 0 when the terms result is a success and 1 for any failure.
         */
        fun onUserAgreeResult(callbackMsg: Int)
    }

    /**
     * Answered only by processLoginTypeForV1, which always passes a JSONObject, even when it is
     * empty.
     */
    fun interface PreLoginListener {
        /** jsonObject: vid, platform, uid, guestSession, authSession of the stored login. */
        fun onPreLoginFinish(resultApi: ResultAPI, jsonObject: JSONObject)
    }

    /** A maintenance or blacklist notice with HTML text, shown in the blacklist layout. */
    class AuthMaintenanceInfoInternal : Auth.AuthMaintenanceInfo() {
        enum class AuthMaintenanceDialogType { MAINTENANCE, BLACKLIST }

        /**
         * Both fields start null, and no code in this object assigns them; whoever builds the
         * notice fills them.
         */
        var htmlMessage: String? = null
        var dialogType: AuthMaintenanceDialogType? = null
    }

    fun isInitialize(): Boolean = isInitialize

    fun getLoginType(): Auth.LoginType = loginType

    fun getAccount(): Auth.Account? = account

    /**
     * The empty string when Property holds no DID yet.
     */
    fun getDID(): String = Property.INSTANCE.getValue(AuthKeys.DID, "")

    /**
     * Only takes effect if it is called before initializeV4's setup answers.
     */
    fun setShowsNoticePopup(isShow: Boolean) {
        showsNoticePopup = isShow
    }

    //--------------------------------------------------------------------------------------------
    // initialize and login
    //--------------------------------------------------------------------------------------------

    fun initializeV1(zone: com.prilerex.hivecore.Configuration.ZoneType, listener: Auth.AuthInitializeListener, options: Any?) {
        // The zone is stored first, so it is in place before AuthV4 setup starts its requests.
        Configuration.setZone(zone)
        initializeV4(listener, options)
    }

    /**
     * Sets AuthV4 up, shows the maintenance notice when asked to, and signs the stored player in
     * again; the result tells whether a player is signed in.
     */
    fun initializeV4(listener: Auth.AuthInitializeListener, options: Any?) {
        // The true argument is isV1. With it, AuthV4Impl does not report onSetupFinished, and this
        // callback reports onInitializeFinished itself instead.
        AuthV4Impl.setup(object : AuthV4.AuthV4SetupListener {
            override fun onAuthV4Setup(result: ResultAPI, isAutoSignIn: Boolean, did: String, providerTypeList: ArrayList<AuthV4.ProviderType>) {
                // A failed setup answers with an init result that carries only the DID, and
                // isInitialize stays false.
                if (result.isFailure) {
                    listener.onAuthInitialize(result, Auth.AuthInitResult(did))
                    return
                }
                isInitialize = true
                HiveLifecycle.onInitializeFinished()
                // finish always answers with a success result. A failed auto sign-in still reports
                // success, and initResult then shows that no player is signed in.
                val finish = {
                    if (isAutoSignIn) {
                        // Taken only when AuthV4 has a stored player. That player signs in again
                        // before the listener hears anything.
                        AuthV4Impl.signIn(AuthV4.ProviderType.AUTO, object : AuthV4.AuthV4SignInListener {
                            override fun onAuthV4SignIn(result: ResultAPI, playerInfo: AuthV4.PlayerInfo?) {
                                onSignedIn(result, playerInfo)
                                listener.onAuthInitialize(ResultAPI(), initResult())
                            }
                        })
                    } else {
                        listener.onAuthInitialize(ResultAPI(), initResult())
                    }
                }
                // The maintenance answer and the chosen button are ignored here. Whatever the user
                // picks, finish runs once the maintenance listener is called.
                if (showsNoticePopup) checkMaintenance(true) { _, _ -> finish() } else finish()
            }
        }, true)
    }

    private fun initResult(): Auth.AuthInitResult {
        val player = AuthV4Impl.playerInfo
        // The first value is true only when AuthV4Impl holds a player. The name and the id as text
        // are null when it holds none.
        return Auth.AuthInitResult(player != null, loginType, getDID(), false, player?.playerName, player?.playerId?.toString())
    }

    /** Keeps a signed-in AuthV4 player as the v1 account. */
    private fun onSignedIn(result: ResultAPI, player: AuthV4.PlayerInfo?) {
        // A failure or a null player leaves the account, the loginType and Property unchanged.
        if (result.isFailure || player == null) return
        loginType = if (player.isGuest) Auth.LoginType.GUEST else Auth.LoginType.ACCOUNT
        account = Auth.Account(player.playerId.toString(), null, player.did, player.playerToken)
        val property = Property.INSTANCE
        property.setValue(AuthKeys.IS_AUTHORIZED, "true")
        // A guest writes only the guest vid and session, and any other player writes only the
        // account pair. The pair not written keeps whatever it held before.
        if (player.isGuest) {
            property.setValue(AuthKeys.GUEST_VID, player.playerId.toString())
            property.setValue(AuthKeys.GUEST_SESSION_KEY, player.playerToken)
        } else {
            property.setValue(AuthKeys.ACCOUNT_VID, player.playerId.toString())
            property.setValue(AuthKeys.ACCOUNT_SESSION_KEY, player.playerToken)
        }
        // A single write persists IS_AUTHORIZED and the vid and session just set.
        property.writeProperties()
    }

    /**
     * On success the listener gets the loginType that onSignedIn just derived. On failure it gets
     * the type that was asked for and the unchanged account. For example, a GUEST request that
     * fails reports GUEST and the earlier account, which may be null.
     */
    private fun loginListener(type: Auth.LoginType, listener: Auth.AuthLoginListener) = object : AuthV4.AuthV4SignInListener {
        override fun onAuthV4SignIn(result: ResultAPI, playerInfo: AuthV4.PlayerInfo?) {
            onSignedIn(result, playerInfo)
            listener.onAuthLogin(result, if (result.isSuccess) loginType else type, account, null)
        }
    }

    fun login(loginType: Auth.LoginType, listener: Auth.AuthLoginListener) {
        // The listener is called right away on the calling thread, not posted.
        if (!isInitialize) {
            listener.onAuthLogin(ResultAPI(ResultAPI.NEED_INITIALIZE, ResultAPI.Code.AuthV4NotInitialized, "Need Auth initialize first"), loginType, null, null)
            return
        }
        // A player who is already signed in gets success with the current type and account, and
        // AuthV4 is not asked.
        if (AuthV4Impl.playerInfo != null) {
            listener.onAuthLogin(ResultAPI(), this.loginType, account, null)
            return
        }
        when (loginType) {
            Auth.LoginType.GUEST -> AuthV4Impl.signIn(AuthV4.ProviderType.GUEST, loginListener(loginType, listener))
            Auth.LoginType.AUTO -> AuthV4Impl.signIn(AuthV4.ProviderType.AUTO, loginListener(loginType, listener))
            // ACCOUNT and SELECT both open the AuthV4 sign-in page, where the user picks the
            // provider.
            Auth.LoginType.ACCOUNT, Auth.LoginType.SELECT -> AuthV4Impl.showSignIn(loginListener(loginType, listener))
        }
    }

    /**
     * The stored login of an earlier run, signed in again: the listener gets its vid, platform,
     * uid and sessions (all empty when none is stored).
     */
    fun processLoginTypeForV1(isRetry: Boolean, arg1: Any?, arg2: Any?, listener: PreLoginListener) {
        // The JSON is filled only after a successful auto sign-in. With no stored player, or after
        // a failure, the listener gets it empty.
        val json = JSONObject()
        if (!AuthV4Impl.isAutoSignIn) {
            listener.onPreLoginFinish(ResultAPI(), json)
            return
        }
        AuthV4Impl.signIn(AuthV4.ProviderType.AUTO, object : AuthV4.AuthV4SignInListener {
            override fun onAuthV4SignIn(result: ResultAPI, playerInfo: AuthV4.PlayerInfo?) {
                onSignedIn(result, playerInfo)
                if (playerInfo != null && result.isSuccess) {
                    json.put("vid", playerInfo.playerId.toString())
                    // A player with no provider links falls back to GUEST's value for platform and
                    // to the player id for uid.
                    json.put("platform", playerInfo.providerInfoData.keys.firstOrNull()?.value ?: AuthV4.ProviderType.GUEST.value)
                    json.put("uid", playerInfo.providerInfoData.values.firstOrNull()?.providerUserId ?: playerInfo.playerId.toString())
                    // The token goes into exactly one of guestSession and authSession, chosen by
                    // isGuest; the other is the empty string.
                    json.put("guestSession", if (playerInfo.isGuest) playerInfo.playerToken else "")
                    json.put("authSession", if (playerInfo.isGuest) "" else playerInfo.playerToken)
                }
                listener.onPreLoginFinish(result, json)
            }
        })
    }

    /** Lets the user choose between the current and the earlier used account. */
    fun showLoginSelection(currentVidData: Map<String, Any?>, usedVidData: Map<String, Any?>, listener: Auth.AuthLoginListener) {
        // Set before the page opens, so selectionSessionCheck is true while the user chooses.
        selectionSession = true
        // The maps go to the page as they are. A failed choice reports SELECT through
        // loginListener.
        AuthV4Impl.showConflictSelection(currentVidData, usedVidData, loginListener(Auth.LoginType.SELECT, listener))
    }

    fun selectionSessionCheck(): Boolean = selectionSession

    /** Goes on with the account chosen in the selection. */
    fun requestUpdate(selectVid: String, listener: Auth.AuthLoginListener, callMethodName: String) {
        LoggerImpl.i(TAG, "[requestUpdate] from $callMethodName")
        // callMethodName is only logged; the selection goes on as in bindLogin.
        bindLogin(selectVid, listener)
    }

    fun bindLogin(selectedVid: String, listener: Auth.AuthLoginListener) {
        selectionSession = false
        // The vid must parse as a Long. For example, "abc" answers INVALID_PARAM with the current
        // type and account, and AuthV4 is not called.
        val playerId = selectedVid.toLongOrNull()
        if (playerId == null) {
            listener.onAuthLogin(ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.AuthInvalidUser, "Invalid vid: $selectedVid"), loginType, account, null)
            return
        }
        // The account from before the switch is kept, so the listener gets both the new and the
        // earlier account. If the switch fails, onSignedIn changes nothing and both are the same.
        val used = account
        AuthV4Impl.selectConflict(playerId, object : AuthV4.AuthV4SignInListener {
            override fun onAuthV4SignIn(result: ResultAPI, playerInfo: AuthV4.PlayerInfo?) {
                onSignedIn(result, playerInfo)
                listener.onAuthLogin(result, loginType, account, used)
            }
        })
    }

    /**
     * Turns nested JSONObjects into maps recursively and JSONArrays into lists, but the items of a
     * list are not converted. For example, {"a":{"b":1},"c":[1,{"d":2}],"e":null} gives a={b=1},
     * c=[1, that JSONObject as it is], e=null.
     */
    fun convertJsonToMap(json: JSONObject): Map<String, Any?> =
        json.keys().asSequence().associateWith { key ->
            when (val value = json.opt(key)) {
                is JSONObject -> convertJsonToMap(value)
                is JSONArray -> (0 until value.length()).map { value.opt(it) }
                // JSONObject.NULL is matched by equality, so a JSON null becomes a Kotlin null.
                JSONObject.NULL -> null
                else -> value
            }
        }

    fun logout(listener: Auth.AuthLogoutListener) {
        if (!isInitialize) {
            listener.onAuthLogout(ResultAPI(ResultAPI.NEED_INITIALIZE, ResultAPI.Code.AuthV4NotInitialized, "Need Auth initialize first"))
            return
        }
        // AuthV4 signOut is local. Once AuthV4 is set up it answers success, even when no player
        // is signed in.
        AuthV4Impl.signOut(object : AuthV4.AuthV4SignOutListener {
            override fun onAuthV4SignOut(result: ResultAPI) {
                // Property and the account are cleared only on success; a failure leaves the
                // stored login.
                if (result.isSuccess) clearAccount()
                listener.onAuthLogout(result)
            }
        })
    }

    /** The player leaves the game: logged out like logout. */
    fun logoutForHiveUserExit(listener: Auth.AuthLogoutListener) = logout(listener)

    /** Deletes the player on the server, then logs out. */
    fun signOut(listener: Auth.AuthLogoutListener) {
        if (!isInitialize) {
            listener.onAuthLogout(ResultAPI(ResultAPI.NEED_INITIALIZE, ResultAPI.Code.AuthV4NotInitialized, "Need Auth initialize first"))
            return
        }
        // Unlike logout, this first deletes the player on the server. With no signed-in player,
        // AuthV4 answers INVALID_SESSION and the account is kept.
        AuthV4Impl.playerDelete(object : AuthV4.AuthV4SignOutListener {
            override fun onAuthV4SignOut(result: ResultAPI) {
                if (result.isSuccess) clearAccount()
                listener.onAuthLogout(result)
            }
        })
    }

    /**
     * Clears the in-memory account and all five AuthKeys entries that onSignedIn writes, then
     * writes Property once. isInitialize is not touched.
     */
    private fun clearAccount() {
        account = null
        loginType = Auth.LoginType.GUEST
        listOf(AuthKeys.IS_AUTHORIZED, AuthKeys.GUEST_VID, AuthKeys.GUEST_SESSION_KEY, AuthKeys.ACCOUNT_VID, AuthKeys.ACCOUNT_SESSION_KEY)
            .forEach { Property.INSTANCE.setValue(it, null) }
        Property.INSTANCE.writeProperties()
    }

    //--------------------------------------------------------------------------------------------
    // terms, maintenance, adult confirm
    //--------------------------------------------------------------------------------------------

    fun setUserAgreeListener(listener: UserAgreeListener?) {
        userAgreeListener = listener
    }

    /**
     * The agree listener hears the result before the terms listener does.
     */
    fun showTerms(listener: Auth.AuthShowTermsListener) {
        AuthV4Impl.showTerms(object : AuthV4.AuthV4ShowTermsListener {
            override fun onAuthV4ShowTerms(result: ResultAPI) {
                userAgreeListener?.onUserAgreeResult(if (result.isSuccess) 0 else 1)
                listener.onAuthShowTerms(result)
            }
        })
    }

    /**
     * termCode is only logged; the same terms page opens whatever the code.
     */
    fun showTerms(termCode: String, listener: Auth.AuthShowTermsListener) {
        LoggerImpl.i(TAG, "[showTerms] termCode: $termCode")
        showTerms(listener)
    }

    /**
     * Maintenance notice of the server as a v1 notice; with isShow it is shown, and the listener
     * hears the button the user chose.
     */
    fun checkMaintenance(isShow: Boolean, listener: Auth.AuthMaintenanceListener) {
        // Every outcome is posted to the main thread before any listener runs. Only the first
        // maintenance entry is used, and any others are dropped.
        AuthV4Network.Provision.getMaintenance { result, _, maintenanceInfoList ->
            val info = maintenanceInfoList?.firstOrNull()?.let { toV1(it) }
            when {
                // A NETWORK error maps to AuthNetworkErrorCheckMaintenance and any other failure
                // to AuthResponseFailCheckMaintenance. The original error code is kept in the
                // result.
                result.isFailure -> AuthV4Impl.mainLooperHandler.post {
                    val code = if (result.errorCode == ResultAPI.NETWORK) ResultAPI.Code.AuthNetworkErrorCheckMaintenance else ResultAPI.Code.AuthResponseFailCheckMaintenance
                    listener.onAuthMaintenance(ResultAPI(result.errorCode, code, result.toString()), null)
                }
                // With no notice, or with isShow false, the answer is success with the converted
                // notice, which may be null.
                info == null || !isShow -> AuthV4Impl.mainLooperHandler.post { listener.onAuthMaintenance(ResultAPI(), info) }
                else -> AuthV4Impl.mainLooperHandler.post { HiveUiActivity.launch(HiveActivity.recentActivity, Intent(), object : OnActivityLifecycle() {
                    override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
                        super.onCreate(activity, savedInstanceState)
                        MaintenanceDialog(activity, info, object : MaintenanceDialog.OnDismissListener {
                            override fun onDismiss(dialog: DialogInterface?) {
                                activity.finish()
                                // A plain dismiss counts as success with
                                // AuthMaintenanceActionDone.
                                listener.onAuthMaintenance(ResultAPI(ResultAPI.SUCCESS, ResultAPI.Code.AuthMaintenanceActionDone), info)
                            }

                            override fun onDismissWithButtonAction(dialog: DialogInterface?, buttonAction: AuthMaintenanceActionType) {
                                activity.finish()
                                // Each button action is reported as CANCELED with its own code,
                                // DONE included. For example, EXIT gives CANCELED with
                                // AuthMaintenanceActionExit_DoExit, and an action not listed gives
                                // AuthMaintenanceActionDefault_DoExit.
                                val code = when (buttonAction) {
                                    AuthMaintenanceActionType.TIMEOVER -> ResultAPI.Code.AuthMaintenanceTimeover_DoExit
                                    AuthMaintenanceActionType.OPEN_URL -> ResultAPI.Code.AuthMaintenanceActionOpenURL_DoExit
                                    AuthMaintenanceActionType.EXIT -> ResultAPI.Code.AuthMaintenanceActionExit_DoExit
                                    AuthMaintenanceActionType.DONE -> ResultAPI.Code.AuthMaintenanceActionDone
                                    else -> ResultAPI.Code.AuthMaintenanceActionDefault_DoExit
                                }
                                listener.onAuthMaintenance(ResultAPI(ResultAPI.CANCELED, code), info)
                            }
                        }).show()
                    }
                }) }
            }
        }
    }

    /** A v4 maintenance entry as a v1 notice; originResponse holds it in the v1 answer form. */
    private fun toV1(info: AuthV4.AuthV4MaintenanceInfo): Auth.AuthMaintenanceInfo {
        // An action value that findValue does not know becomes DONE, both here and for each extra
        // button.
        val action = AuthMaintenanceActionType.findValue(info.action.value) ?: AuthMaintenanceActionType.DONE
        val buttons = info.exButtons.orEmpty().map {
            Auth.AuthMaintenanceExtraButton(AuthMaintenanceActionType.findValue(it.action.value) ?: AuthMaintenanceActionType.DONE, it.url, it.button)
        }
        // The top-level action is written with its stringValue, while each button's action is
        // written with value. A null exButtons list gives an empty button_list.
        val notice = JSONObject()
            .put("title", info.title).put("message", info.message).put("button", info.button)
            .put("action", info.action.stringValue).put("url", info.url).put("remaining_time", info.remainingTime)
            .put("button_list", JSONArray().apply {
                info.exButtons.orEmpty().forEach { put(JSONObject().put("action", it.action.value).put("url", it.url).put("button", it.button)) }
            })
        // originResponse carries the notice wrapped in errno and error fields, as text.
        val origin = JSONObject().put("errno", "0").put("error", "").put("notice", notice)
        return Auth.AuthMaintenanceInfo(info.title, info.message, info.button, action, info.url, info.remainingTime,
            buttons.toMutableList<Auth.AuthMaintenanceExtraButton?>(), origin.toString())
    }

    fun showAdultConfirm(listener: Auth.AuthAdultConfirmListener) {
        // Uses the most recent activity and does not check isInitialize.
        AdultConfirmDialog(HiveActivity.recentActivity, listener).show()
    }

    //--------------------------------------------------------------------------------------------
    // permissions and settings
    //--------------------------------------------------------------------------------------------

    fun requestPermissionViewData(listener: Permission.PermissionViewDataListener) {
        PermissionImpl.requestPermissionViewData(listener)
    }

    fun setEnableRequestStoragePermission() {
        CheckPermission.setEnableRequestStoragePermission()
    }

    fun setPermissionViewState(isOn: Boolean) {
        Configuration.setHivePermissionViewOn(isOn)
    }

    fun requestUserPermissions(permissions: List<String>, listener: PlatformHelper.RequestUserPermissionsListener) {
        PlatformHelperImpl.requestUserPermissions(permissions, listener)
    }

    fun sendFunnelsLogs(funnelName: String, funnelData: String?) {
        // The funnel name and data go unchanged to the v1 AnalyticsImpl.
        com.galvivo.v1.impl.AnalyticsImpl.getInstance().sendUserEntryFunnelsLogs(funnelName, funnelData)
    }

    /** The game goes on without a server login: the account has only the given uid. */
    fun setEmergencyMode(): Boolean = setEmergencyModeWithUid(null)

    /**
     * Refused (false) before initialize or while a player is signed in, and the account is left as
     * it was then. The emergency account has no vid and no session, only the given uid and the
     * DID.
     */
    fun setEmergencyModeWithUid(uid: String?): Boolean {
        if (!isInitialize || AuthV4Impl.playerInfo != null) return false
        account = Auth.Account(null, uid, getDID(), null)
        return true
    }

    fun setFacebookPermission(permission: List<String>) {
        Configuration.setFacebookPermissions(permission)
    }

    /**
     * AuthV4 is reset first, then the stored v1 keys are cleared, and last the in-memory state.
     */
    fun reset() {
        AuthV4Impl.reset()
        clearAccount()
        memoryReset()
    }

    /**
     * Touches memory only. Property keeps the stored keys, and loginType keeps its value.
     */
    fun memoryReset() {
        isInitialize = false
        account = null
        selectionSession = false
    }

    /**
     * These lifecycle hooks have empty bodies, so forwarding events here changes nothing.
     */
    fun onStart(activity: Activity) {}

    fun onStop(activity: Activity) {}

    fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {}

    fun onRequestPermissionsResult(activity: Activity, requestCode: Int, permissions: Array<String>, grantResults: IntArray) {}
}
