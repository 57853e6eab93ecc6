/*
 * Adapts each raw answer from SocialHiveImpl, a ResultAPI with a Graph, a JSON object or a profile
 * list, into the call its caller's listener expects. Profile answers are cached in HiveUserCache
 * before they are passed on. Data-request answers become the response content tagged with type,
 * error_code and error_msg. Guest logins and hub sign-ins copy session fields into Property
 * through storeSession. Dialog helpers wrap a SocialDialog in an OnActivityLifecycle for a
 * HiveUiActivity and report either the dialog's answer or a cancel when the activity is destroyed
 * without finishing. Every hub flow clears SocialHiveImpl.isAuthHubInProgress before its listener
 * is called.
 */
package com.galvivo.social

import android.app.Activity
import android.os.Bundle
import com.galvivo.ResultAPI
import com.galvivo.SocialHive
import com.galvivo.SocialHive.AsyncRequestListener
import com.galvivo.SocialHive.ProfileHive
import com.galvivo.SocialHive.ProfileListener
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.base.Property
import com.galvivo.ui.OnActivityLifecycle
import com.prilerex.hiveprotocol.social.Graph
import org.json.JSONObject

// The answers of SocialHiveImpl's requests and dialogs, turned into its listeners' calls.

// ---- profiles ----

/** Profiles that came back are cached (vid lookups read the cache); a failure reports failCode. */
private fun profilesCallback(listener: ProfileListener, failCode: ResultAPI.Code = ResultAPI.Code.SocialHIVEResponseFail) =
    { result: ResultAPI, _: Graph, profiles: ArrayList<ProfileHive> ->
        if (result.isSuccess) {
            // The cache is filled first, so a listener that looks up a vid as soon as it is called
            // already finds these profiles.
            HiveUserCache.addProfiles(profiles)
            listener.onProfile(result, profiles)
        } else {
            // Keeps the server's errorCode and message but swaps in failCode, and passes a null
            // list rather than an empty one.
            listener.onProfile(ResultAPI(result.errorCode, failCode, result.errorMessage), null)
        }
    }

/**
 * getMyProfile, getMyProfileEx, getFriends and getFriendsEx share the default failCode; the set
 * and getUserProfile variants report their own codes.
 */
internal fun getMyProfileCallback(listener: ProfileListener) = profilesCallback(listener)
internal fun getMyProfileExCallback(listener: ProfileListener) = profilesCallback(listener)
internal fun setMyProfileCallback(listener: ProfileListener) = profilesCallback(listener, ResultAPI.Code.SocialHIVEResponseFailSetMyProfile)
internal fun setMyProfileExCallback(listener: ProfileListener) = profilesCallback(listener, ResultAPI.Code.SocialHIVEResponseFailSetMyProfile)
internal fun getFriendsCallback(listener: ProfileListener) = profilesCallback(listener)
internal fun getFriendsExCallback(listener: ProfileListener) = profilesCallback(listener)
internal fun getUserProfileCallback(listener: ProfileListener) = profilesCallback(listener, ResultAPI.Code.SocialHIVEResponseFailGetProfiles)

// ---- data requests (asyncRequest's JSON: the answer's fields with type and error_code) ----

private fun asyncJson(type: String, result: ResultAPI, graph: Graph): JSONObject = HiveGraph.contentOf(graph).apply {
    put("type", type)
    // error_code is 0 on success. It is the server's resultCode when the request failed but the
    // response itself succeeded. It is left out when the response failed too.
    if (result.isSuccess) put("error_code", 0) else if (graph.response.result.isSuccess) put("error_code", graph.response.resultCode)
    put("error_msg", result.errorMessage)
}

/**
 * Each returned lambda differs only in the fixed type string it writes.
 */
private fun asyncCallback(type: String, listener: AsyncRequestListener) =
    { result: ResultAPI, graph: Graph -> listener.onComplete(result, asyncJson(type, result, graph)) }

/**
 * For example, this answer's JSON carries type message/get_invitations together with the response
 * content.
 */
internal fun getInvitationsCallback(listener: AsyncRequestListener) = asyncCallback("message/get_invitations", listener)
internal fun requestUserMeNotificationCallback(listener: AsyncRequestListener) = asyncCallback("user/me/notifications", listener)
internal fun requestUploadSaveDataCallback(listener: AsyncRequestListener) = asyncCallback("savedata/upload", listener)
internal fun requestDownloadSaveDataCallback(listener: AsyncRequestListener) = asyncCallback("savedata/download", listener)
internal fun requestDeleteSaveDataCallback(listener: AsyncRequestListener) = asyncCallback("savedata/delete", listener)
internal fun requestUploadImageCallback(listener: AsyncRequestListener) = asyncCallback("upload/image_with_json", listener)
internal fun requestWallWriteCallback(listener: AsyncRequestListener) = asyncCallback("wall/write", listener)
internal fun requestMessageNotiCountCallback(listener: AsyncRequestListener) = asyncCallback("message/noticount", listener)
internal fun requestFriendsRejectCallback(listener: AsyncRequestListener) = asyncCallback("friends/reject_request", listener)
internal fun requestFriendsCallback(listener: AsyncRequestListener) = asyncCallback("friends/request", listener)
internal fun requestFriendsFacebookCallback(listener: AsyncRequestListener) = asyncCallback("friends/facebook", listener)
internal fun requestFriendsReceiveListCallback(listener: AsyncRequestListener) = asyncCallback("friends/receive_list", listener)
internal fun requestGuestStatusSaveDataCallback(listener: AsyncRequestListener) = asyncCallback("guest/status_savedata", listener)
internal fun getDeviceRegisteredCallback(listener: AsyncRequestListener) = asyncCallback("device/registered", listener)
internal fun requestGuestKeyCallback(listener: AsyncRequestListener) = asyncCallback("guest/key", listener)
internal fun requestGuestGenerateCallback(listener: AsyncRequestListener) = asyncCallback("guest/generate", listener)
internal fun requestSocialConnectCallback(listener: AsyncRequestListener) = asyncCallback("social/connect", listener)
internal fun requestAcaLoginPlayGamesServiceCallback(listener: AsyncRequestListener) = asyncCallback("aca_login_play_games_service", listener)
internal fun requestAcaLoginPlayGamesServiceSetCallback(listener: AsyncRequestListener) = asyncCallback("aca_login_play_games_service_set", listener)
internal fun requestUserDeleteCallback(listener: AsyncRequestListener) = asyncCallback("user/delete", listener)
/**
 * Behaves the same as asyncCallback("undefined", listener).
 */
internal fun requestUndefinedRequestCallback(listener: AsyncRequestListener) =
    { result: ResultAPI, graph: Graph -> listener.onComplete(result, asyncJson("undefined", result, graph)) }

/** The message count of the player's inbox. */
internal fun getBadgeInfoCallback(listener: SocialHive.SocialBadgeListener) = { result: ResultAPI, graph: Graph ->
    listener.onSocialBadge(result, SocialHive.SocialBadge().apply { messageCount = graph.response.contentJSONObject.optInt("count") })
}

/** A refused invitation reports SocialHIVEResponseFailSendMessage; one that got no answer, the network error. */
internal fun sendInvitationMessageCallback(listener: SocialHive.SendMessageListener) = { result: ResultAPI, graph: Graph ->
    listener.onSendMessage(when {
        result.isSuccess -> result
        // When the response itself failed, the network-error code is used without any server
        // errorCode. Otherwise the failure is a refusal, and the server's errorCode is kept.
        graph.response.result.isFailure -> ResultAPI(ResultAPI.Code.SocialHIVENetworkErrorSendMessage, result.errorMessage)
        else -> ResultAPI(result.errorCode, ResultAPI.Code.SocialHIVEResponseFailSendMessage, result.errorMessage)
    })
}

// ---- guests: a key the server issues for a guest uid, presented back to sign the guest in ----

/** A new guest's uid and key, reported as guest/create. */
internal fun requestGuestCreateRetCallback(listener: AsyncRequestListener) = object : AsyncRequestListener {
    override fun onComplete(result: ResultAPI, responseJsonData: JSONObject?) {
        // put changes the received object itself; a null JSON stays null and gets no type.
        listener.onComplete(result, responseJsonData?.put("type", "guest/create"))
    }
}

/** With the guest's key, signs the guest in; both steps report as guest/auth. */
internal fun requestGuestAuthCallback(param: SocialHive.GuestAuthParam, listener: AsyncRequestListener) = object : AsyncRequestListener {
    override fun onComplete(result: ResultAPI, responseJsonData: JSONObject?) {
        // On failure or with no JSON, the network error is reported and no login is attempted.
        if (result.isFailure || responseJsonData == null) {
            listener.onComplete(ResultAPI(ResultAPI.Code.SocialHIVENetworkErrorGuestAuth, result.errorMessage), responseJsonData?.put("type", "guest/auth"))
            return
        }
        // optString gives an empty string for a missing key, so the login is still attempted with
        // empty values.
        val login = SocialHive.GuestLoginParam(param.guestUid, responseJsonData.optString("key"), responseJsonData.optString("public_key"))
        // The second step's result is passed on unchanged, only relabeled as guest/auth.
        SocialHiveImpl.requestGuestLogin(login, object : AsyncRequestListener {
            override fun onComplete(result: ResultAPI, responseJsonData: JSONObject?) {
                listener.onComplete(result, responseJsonData?.put("type", "guest/auth"))
            }
        })
    }
}

/** A guest that signed in keeps its uid and session for the hub. */
internal fun requestGuestLoginCallback(listener: AsyncRequestListener, param: SocialHive.GuestLoginParam) = { result: ResultAPI, graph: Graph ->
    val json = asyncJson("guest/login", result, graph)
    if (result.isSuccess) storeSession(json)
    LoggerImpl.i("[SocialHiveImpl] guest login ${param.guestUid}: $result")
    listener.onComplete(result, json)
}

/** Keeps the hub's session values that an answer carries. */
private fun storeSession(json: JSONObject) {
    // Maps answer field names to Property keys. Only names present in the answer are overwritten,
    // so an answer without peppermint_guest leaves the stored value as it was.
    mapOf("uid" to SocialKeys.UID, "sessionkey" to SocialKeys.UID_SESSION_TOKEN, "peppermint" to SocialKeys.PEPPERMINT,
        "peppermint_guest" to SocialKeys.PEPPERMINT_GUEST).forEach { (name, key) ->
        if (json.has(name)) Property.INSTANCE.setValue(key, json.optString(name), Property.PropertySaveOption.SaveEmptyString)
    }
    // Written once, after all present values are set.
    Property.INSTANCE.writeProperties()
}

// ---- asyncRequest: profiles and messages as JSON ----

private fun asyncProfileCallback(subPath: String, type: String, listener: AsyncRequestListener) = object : ProfileListener {
    // Builds the JSON afresh, tagging it with subPath. error_code is added only on success, and
    // error_msg always.
    override fun onProfile(result: ResultAPI, profileList: ArrayList<ProfileHive>?) {
        val json = JSONObject().put("type", subPath).put("error_msg", result.errorMessage)
        if (result.isSuccess) json.put("error_code", 0)
        // getJSONFromProfileHive receives the profile list even when it is null on failure,
        // together with the kind me, friend, users or user.
        listener.onComplete(result, SocialHiveImpl.getJSONFromProfileHive(type, json, profileList))
    }
}

/**
 * Reports in the same way as asyncRequestUserMeCallback, with type me.
 */
internal fun asyncRequestModifyInfoCallback(subPath: String, jsonData: JSONObject, listener: AsyncRequestListener) =
    asyncProfileCallback(subPath, "me", listener)
internal fun asyncRequestUserMeCallback(subPath: String, listener: AsyncRequestListener) = asyncProfileCallback(subPath, "me", listener)
/**
 * Each friend list uses the kind friend. The users lookup uses users, and the hub user lookup uses
 * user.
 */
internal fun asyncRequestFriendsOtherCallback(subPath: String, listener: AsyncRequestListener) = asyncProfileCallback(subPath, "friend", listener)
internal fun asyncRequestFriendsGameCallback(subPath: String, listener: AsyncRequestListener) = asyncProfileCallback(subPath, "friend", listener)
internal fun asyncRequestFriendsCallback(subPath: String, listener: AsyncRequestListener) = asyncProfileCallback(subPath, "friend", listener)
internal fun asyncRequestUsersCallback(subPath: String, listener: AsyncRequestListener) = asyncProfileCallback(subPath, "users", listener)
internal fun asyncRequestUserHubCallback(subPath: String, listener: AsyncRequestListener) = asyncProfileCallback(subPath, "user", listener)

internal fun asyncRequestInvitationsCallback(subPath: String, listener: AsyncRequestListener) = object : AsyncRequestListener {
    override fun onComplete(result: ResultAPI, responseJsonData: JSONObject?) {
        // A null answer is replaced by an empty object, so the caller always receives at least the
        // type.
        listener.onComplete(result, (responseJsonData ?: JSONObject()).put("type", subPath))
    }
}

internal fun asyncRequestMessageWriteCallback(subPath: String, listener: AsyncRequestListener) = object : SocialHive.SendMessageListenerEx {
    override fun onSendMessage(result: ResultAPI, responseJsonData: JSONObject?) {
        // Round-tripping through toString makes a copy, so the sender's JSON is left untouched by
        // the added fields.
        val json = JSONObject((responseJsonData ?: JSONObject()).toString()).put("type", subPath).put("error_msg", result.errorMessage)
        if (result.isSuccess) json.put("error_code", 0)
        listener.onComplete(result, json)
    }
}

// ---- web dialogs in a HiveUiActivity ----

/** Shows a SocialDialog in the activity; its answer goes to onResult, then the activity closes. */
private fun dialogLifecycle(
    build: (Activity, SocialHive.ShowHiveDialogDataListener) -> SocialDialog,
    onResult: (ResultAPI, JSONObject?) -> Unit
) = object : OnActivityLifecycle() {
    // Set in onCreate before the dialog is shown; onDestroy dismisses this same dialog.
    lateinit var dialog: SocialDialog

    override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
        super.onCreate(activity, savedInstanceState)
        dialog = build(activity, object : SocialHive.ShowHiveDialogDataListener {
            override fun onShowHiveDialogWithData(result: ResultAPI, jsonData: JSONObject?) {
                // The answer is delivered before finish, so the caller has it before the activity
                // goes away.
                onResult(result, jsonData)
                activity.finish()
            }
        })
        dialog.show()
    }

    override fun onDestroy(activity: Activity) {
        // Covers an activity destroyed without finish having been called. The dialog is dismissed,
        // and the caller gets CANCELED with SocialHIVESocialDialogClosed and no data.
        if (!isCalledFinish) {
            dialog.dismiss()
            onResult(ResultAPI(ResultAPI.CANCELED, ResultAPI.Code.SocialHIVESocialDialogClosed, "HiveUiActivity destroy"), null)
        }
        super.onDestroy(activity)
    }
}

/** The sign-in hub's answer (uid, sessionkey, peppermint...) is kept on success; the hub is free again. */
private fun hubLifecycle(
    subpath: String, type: String, additional: String?, listener: SocialHive.ShowPeppermintDialogListener,
    onSuccess: (JSONObject) -> Unit
) = dialogLifecycle({ activity, l ->
    val url = SocialHiveImpl.getUrlWithSubpath(subpath)
    // With additional data, the JSON string is given to the dialog through the longer constructor.
    if (additional == null) SocialDialog(activity, url, true, l) else SocialDialog(activity, url, additional, true, l)
}) { result, data ->
    val json = SocialHiveImpl.getSocialDialogResultJson(result, (data ?: JSONObject()).put("type", type))
    // Storing comes first and the flag is cleared next. The listener therefore sees the new
    // session and may start another hub flow at once.
    if (result.isSuccess) onSuccess(json)
    SocialHiveImpl.isAuthHubInProgress = false
    listener.onPeppermintDialog(result, json)
}

/**
 * PGS opens auth/pgs and reports pgs/signup; any other login type opens auth/login and reports
 * auth. On success the answer's session fields are stored.
 */
internal fun authHubLifecycle(loginType: SocialHiveImpl.AuthLoginWebviewType, jsonData: JSONObject?, listener: SocialHive.ShowPeppermintDialogListener) =
    hubLifecycle(if (loginType == SocialHiveImpl.AuthLoginWebviewType.PGS) "auth/pgs" else "auth/login",
        if (loginType == SocialHiveImpl.AuthLoginWebviewType.PGS) "pgs/signup" else "auth", jsonData?.toString(), listener, ::storeSession)

/** Signing out of the hub forgets its session. */
internal fun logoutHubLifecycle(listener: SocialHive.ShowPeppermintDialogListener) =
    hubLifecycle("auth/logout", "logout", null, listener) {
        // PEPPERMINT_GUEST is not among the cleared keys, so a stored guest value survives logout.
        listOf(SocialKeys.UID, SocialKeys.UID_SESSION_TOKEN, SocialKeys.PEPPERMINT).forEach { Property.INSTANCE.setValue(it, null) }
        Property.INSTANCE.writeProperties()
    }

/**
 * Handles results the same way hubLifecycle does, but as a plain listener for dialogs that are
 * opened elsewhere.
 */
private fun guestHubCallback(type: String, listener: SocialHive.ShowPeppermintDialogListener) = object : SocialHive.ShowHiveDialogDataListener {
    override fun onShowHiveDialogWithData(result: ResultAPI, jsonData: JSONObject?) {
        val json = SocialHiveImpl.getSocialDialogResultJson(result, (jsonData ?: JSONObject()).put("type", type))
        if (result.isSuccess) storeSession(json)
        SocialHiveImpl.isAuthHubInProgress = false
        listener.onPeppermintDialog(result, json)
    }
}

/**
 * Reports as guest/acquire_uid; guestBindCallback reports as guest/bind.
 */
internal fun guestAcquireUidCallback(listener: SocialHive.ShowPeppermintDialogListener) = guestHubCallback("guest/acquire_uid", listener)
internal fun guestBindCallback(listener: SocialHive.ShowPeppermintDialogListener) = guestHubCallback("guest/bind", listener)

/**
 * Adds no type and touches neither the session nor the hub flag.
 */
internal fun showHiveSocialDialogLifecycle(subpath: String, listener: SocialHive.ShowHiveDialogDataListener) =
    dialogLifecycle({ activity, l -> SocialDialog(activity, SocialHiveImpl.getUrlWithSubpath(subpath), true, l) }) { result, data ->
        listener.onShowHiveDialogWithData(result, SocialHiveImpl.getSocialDialogResultJson(result, data))
    }

/**
 * Passes the dialog's answer unchanged, without getSocialDialogResultJson.
 */
internal fun showGuestApiDialogLifecycle(url: String, listener: SocialHive.ShowHiveDialogDataListener) =
    dialogLifecycle({ activity, l -> SocialDialog(activity, url, true, l) }, listener::onShowHiveDialogWithData)
