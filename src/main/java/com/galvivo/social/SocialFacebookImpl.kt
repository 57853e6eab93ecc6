/*
 * Wraps the Facebook SDK as one shared instance that starts the SDK on demand and reads the
 * current access token, treating an expired token as none. Screens (sign-in, game requests,
 * shares) go through showUi(), which opens a HiveUiActivity, forwards its activity results to the
 * one CallbackManager, and finishes when facebookCallback reports an outcome. Graph reads go
 * through withSession(), which signs in first when there is no valid token, and then through
 * graph(), which answers the raw JSON to a SocialRequestListener. The public methods that return
 * an Int give 0 once the work has started and -9 for a missing required param; the real answer
 * always arrives through the listener.
 */
package com.galvivo.social

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import com.facebook.AccessToken
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.FacebookSdk
import com.facebook.GraphRequest
import com.facebook.GraphResponse
import com.facebook.HttpMethod
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.facebook.share.Sharer
import com.facebook.share.model.GameRequestContent
import com.facebook.share.model.ShareLinkContent
import com.facebook.share.model.SharePhoto
import com.facebook.share.model.SharePhotoContent
import com.facebook.share.widget.GameRequestDialog
import com.facebook.share.widget.ShareDialog
import com.galvivo.HiveActivity
import com.galvivo.ResultAPI
import com.galvivo.SocialFacebook
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.ui.HiveUiActivity
import com.galvivo.ui.OnActivityLifecycle
import com.prilerex.hivecore.Configuration
import com.prilerex.hivecore.HiveCoreInitProvider
import org.json.JSONArray
import org.json.JSONObject

/**
 * The player's Facebook account through the Facebook SDK: sign-in, Graph API reads and the share
 * and game-request dialogs. Screens run in a HiveUiActivity that hands its results to the SDK.
 * The SDK starts on the first call that needs Facebook; before that no one is signed in.
 */
class SocialFacebookImpl private constructor() {

    companion object {
        /**
         * Created eagerly; every caller shares this one instance and its CallbackManager.
         */
        private val instance = SocialFacebookImpl()

        fun getInstance(): SocialFacebookImpl = instance

        fun isLogin(): Boolean = instance.isConnected
    }

    /**
     * One CallbackManager serves every screen; each screen registers its own callback on it before
     * it shows.
     */
    private val callbackManager: CallbackManager by lazy { CallbackManager.Factory.create() }

    private val token: AccessToken?
        get() = if (FacebookSdk.isInitialized()) AccessToken.getCurrentAccessToken()?.takeUnless { it.isExpired } else null

    val isConnected: Boolean
        get() = token != null

    val accessToken: String?
        get() = token?.token

    val applicationId: String?
        get() = if (FacebookSdk.isInitialized()) FacebookSdk.getApplicationId() else null

    private fun start() {
        // Does nothing when the SDK is already running, so any method may call it first.
        @Suppress("DEPRECATION")
        if (!FacebookSdk.isInitialized()) FacebookSdk.sdkInitialize(HiveCoreInitProvider.initContext)
    }

    private fun canceled() = ResultAPI(ResultAPI.CANCELED, ResultAPI.Code.AuthV4FacebookUserCanceled, "Facebook user canceled")

    private fun failed(message: String?) = ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.AuthV4FacebookResponseError, message)

    private fun notSignedIn() = ResultAPI(ResultAPI.INVALID_SESSION, ResultAPI.Code.AuthV4FacebookResponseError, "Facebook not signed in")

    /** Runs a Facebook screen from its own activity, which ends when done is called. */
    private fun showUi(show: (activity: Activity, done: () -> Unit) -> Unit) {
        // The SDK must be running before its dialogs or LoginManager are touched inside the
        // activity.
        start()
        HiveUiActivity.launch(HiveActivity.recentActivity, object : OnActivityLifecycle() {
            override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
                show(activity) { activity.finish() }
            }

            override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
                // Without this forwarding, the SDK's login and dialog results would never reach
                // the registered callbacks.
                callbackManager.onActivityResult(requestCode, resultCode, data)
            }
        })
    }

    /** Calls back on the SDK's three outcomes, after the screen is gone. */
    private fun <R> facebookCallback(done: () -> Unit, onResult: (ResultAPI, R?) -> Unit) = object : FacebookCallback<R> {
        override fun onSuccess(result: R) {
            // done() comes first on all three outcomes, so the activity is already finishing when
            // the caller hears the result.
            done()
            onResult(ResultAPI(), result)
        }

        override fun onCancel() {
            done()
            onResult(canceled(), null)
        }

        override fun onError(error: FacebookException) {
            done()
            onResult(failed(error.message), null)
        }
    }

    /** Signs in with the app's permissions (hive_config facebookPermissions). */
    fun connect(callback: FacebookCallback<LoginResult>) = login(Configuration.facebookPermissionList ?: listOf("public_profile"), callback)

    private fun login(permissions: List<String>, callback: FacebookCallback<LoginResult>) = showUi { activity, done ->
        LoginManager.getInstance().registerCallback(callbackManager, facebookCallback<LoginResult>(done) { result, login ->
            when {
                // Turns the ResultAPI back into the SDK's own callback: a LoginResult means
                // success, CANCELED means a cancel, and anything else becomes an error carrying
                // the message.
                login != null -> callback.onSuccess(login)
                result.errorCode == ResultAPI.CANCELED -> callback.onCancel()
                else -> callback.onError(FacebookException(result.errorMessage))
            }
        })
        // Each call registers a fresh callback on the shared LoginManager before the login screen
        // starts.
        LoginManager.getInstance().logInWithReadPermissions(activity, permissions)
    }

    /** Signs in first when needed, then runs the action with the session. */
    private fun withSession(listener: SocialFacebook.SocialRequestListener, action: (AccessToken) -> Unit) {
        // A valid token skips sign-in entirely, so the action runs right away without any screen.
        token?.let { return action(it) }
        connect(object : FacebookCallback<LoginResult> {
            // After a fresh sign-in, the action gets the new token from the LoginResult.
            override fun onSuccess(result: LoginResult) = action(result.accessToken)
            override fun onCancel() = listener.onComplete(canceled(), null)
            override fun onError(error: FacebookException) = listener.onComplete(failed(error.message), null)
        })
    }

    private fun tokenJson(token: AccessToken) =
        JSONObject().put("token", token.token).put("appid", token.applicationId).put("uid", token.userId).toString()

    fun requestConnect(listener: SocialFacebook.SocialRequestListener): Int {
        // For example, this answers {"token": ..., "appid": ..., "uid": ...} as text, from either
        // the current token or the one from a new sign-in.
        withSession(listener) { listener.onComplete(ResultAPI(), tokenJson(it)) }
        return 0
    }

    fun requestUserTokenWithResponseCallback(listener: SocialFacebook.SocialRequestListener): Int = requestConnect(listener)

    fun isAuthorized(listener: SocialFacebook.SocialRequestListener): Int {
        // Reports the current state only, as {"is_authorized": 1} or {"is_authorized": 0}; it
        // never opens a screen.
        listener.onComplete(ResultAPI(), JSONObject().put("is_authorized", if (isConnected) 1 else 0).toString())
        return 0
    }

    fun logout(listener: SocialFacebook.SocialRequestListener): Int {
        val wasConnected = isConnected
        disconnect()
        // "result" is 1 when a token existed before the sign-out, otherwise 0.
        listener.onComplete(ResultAPI(), JSONObject().put("result", if (wasConnected) 1 else 0).toString())
        return 0
    }

    fun disconnect() {
        // Before the SDK has started there is no session to end, so nothing is done.
        if (FacebookSdk.isInitialized()) LoginManager.getInstance().logOut()
    }

    /** Asks for more permissions (params: {"permissions": [...]}); answers the granted ones. */
    fun setFacebookPermissions(params: JSONObject?, listener: SocialFacebook.SocialRequestListener): Int {
        // Returns -9 without any screen when "permissions" is missing or is not an array.
        val asked = params?.optJSONArray("permissions") ?: return -9
        login((0 until asked.length()).map { asked.optString(it) }, object : FacebookCallback<LoginResult> {
            override fun onSuccess(result: LoginResult) =
                listener.onComplete(ResultAPI(), JSONObject().put("permissions", JSONArray(result.recentlyGrantedPermissions)).toString())
            override fun onCancel() = listener.onComplete(canceled(), null)
            override fun onError(error: FacebookException) = listener.onComplete(failed(error.message), null)
        })
        return 0
    }

    /** One Graph API call of the player; answers its raw JSON. */
    private fun graph(path: String, params: Bundle?, method: HttpMethod, listener: SocialFacebook.SocialRequestListener) {
        start()
        withSession(listener) { token ->
            GraphRequest(token, path, params, method, GraphRequest.Callback { response: GraphResponse ->
                val error = response.error
                // A Graph error still hands the raw response text along with the failure verdict.
                if (error != null) listener.onComplete(failed(error.errorMessage), response.rawResponse)
                else listener.onComplete(ResultAPI(), response.rawResponse)
            }).executeAsync()
        }
    }

    /**
     * Each value is stored as text; a nested object or array becomes its JSON text.
     */
    private fun bundleOf(json: JSONObject?) = Bundle().apply { json?.keys()?.forEach { putString(it, json.optString(it)) } }

    /** params: {"path": graph path, "method": GET/POST/DELETE, "params": {...}}. */
    fun queryWithParams(params: JSONObject?, listener: SocialFacebook.SocialRequestListener) {
        // The method is matched case-blind, so "post" gives POST; a missing or unknown method
        // falls back to GET, and a missing path falls back to "me".
        val method = HttpMethod.values().firstOrNull { it.name == params?.optString("method")?.uppercase() } ?: HttpMethod.GET
        graph(params?.optString("path").orEmpty().ifEmpty { "me" }, bundleOf(params?.optJSONObject("params")), method, listener)
    }

    fun requestInvitationList(listener: SocialFacebook.SocialRequestListener) = graph("me/apprequests", null, HttpMethod.GET, listener)

    fun requestReceivedInvite(params: JSONObject?, listener: SocialFacebook.SocialRequestListener): Int {
        // The caller's params go straight to the Graph request as query parameters.
        graph("me/apprequests", bundleOf(params), HttpMethod.GET, listener)
        return 0
    }

    /** The player's ids in the other apps of the same business. */
    fun sendBusinessModel(listener: SocialFacebook.SocialRequestListener) = graph("me/ids_for_business", null, HttpMethod.GET, listener)

    /** params: {"user_id": ..., "width"/"height"/"type"...}; answers the picture's data. */
    fun requestUserProfileImage(params: JSONObject?, listener: SocialFacebook.SocialRequestListener): Int {
        // Returns -9 without a request when user_id is missing or empty.
        val userId = params?.optString("user_id").orEmpty().ifEmpty { return -9 }
        // user_id becomes the path rather than a parameter, and redirect=false makes Graph answer
        // with JSON describing the picture instead of the image itself.
        graph("$userId/picture", bundleOf(params).apply { remove("user_id"); putString("redirect", "false") }, HttpMethod.GET, listener)
        return 0
    }

    private fun profileOf(user: JSONObject) = SocialFacebook.ProfileFacebook(user.optString("id"), user.optString("email"),
        user.optString("name"), user.optJSONObject("picture")?.optJSONObject("data")?.optString("url").orEmpty())

    private fun profiles(path: String, listener: SocialFacebook.ProfileListener) {
        // Unlike graph(), this never opens a sign-in screen; without a valid token it answers
        // INVALID_SESSION at once.
        if (token == null) return listener.onProfile(notSignedIn(), null)
        graph(path, Bundle().apply { putString("fields", "id,name,email,picture") }, HttpMethod.GET) { result, raw ->
            val json = raw?.let { runCatching { JSONObject(it) }.getOrNull() }
            // An answer that is not JSON is reported as a failure, with the raw text as its
            // message.
            if (result.isFailure || json == null) return@graph listener.onProfile(if (result.isFailure) result else failed(raw), null)
            val users = json.optJSONArray("data")
            // For example, "me" answers one object and gives a one-element list, while
            // "me/friends" answers a "data" array and gives one profile per entry.
            listener.onProfile(result, if (users == null) listOf(profileOf(json)) else (0 until users.length()).map { profileOf(users.optJSONObject(it)) })
        }
    }

    fun getMyProfile(listener: SocialFacebook.ProfileListener) = profiles("me", listener)

    /** The player's friends who also use this app. */
    fun getFriends(listener: SocialFacebook.ProfileListener) = profiles("me/friends", listener)

    private fun gameRequest(message: SocialFacebook.SocialFacebookMessage, onResult: (ResultAPI, GameRequestDialog.Result?) -> Unit) = showUi { activity, done ->
        val content = GameRequestContent.Builder().setMessage(message.message).setTitle(message.dialogTitle).setData(message.data)
            .setRecipients(message.recipients?.toList()).build()
        // The dialog's callback is registered before show(), so the outcome is routed back through
        // the shared CallbackManager.
        GameRequestDialog(activity).apply { registerCallback(callbackManager, facebookCallback(done, onResult)) }.show(content)
    }

    /** A game request to the given recipients. */
    fun sendMessageFacebook(message: SocialFacebook.SocialFacebookMessage, listener: SocialFacebook.SendMessageFacebookListener) =
        gameRequest(message) { result, request ->
            listener.onSendMessageFacebook(result, request?.requestRecipients?.map { mapOf(it to 1) })
        }

    /** A game request whose recipients the player picks. */
    fun showInvitationDialog(message: SocialFacebook.SocialFacebookMessage, listener: SocialFacebook.ShowInvitationDialogListener) =
        gameRequest(message.apply { recipients = null }) { result, request ->
            listener.onShowInvitationDialog(result, request?.requestRecipients)
        }

    private fun share(content: com.facebook.share.model.ShareContent<*, *>, onResult: (ResultAPI, Sharer.Result?) -> Unit) = showUi { activity, done ->
        ShareDialog(activity).apply { registerCallback(callbackManager, facebookCallback(done, onResult)) }.show(content)
    }

    fun postFacebook(contentURL: String, listener: SocialFacebook.PostFacebookListener) =
        share(ShareLinkContent.Builder().setContentUrl(Uri.parse(contentURL)).build()) { result, post ->
            listener.onPostFacebook(result, post?.postId)
        }

    /** Shares the photos; answers them back once shared. */
    fun sharePhoto(vararg photos: Bitmap, callback: (ResultAPI, Array<out Bitmap>?) -> Unit) {
        // An empty call answers INVALID_PARAM at once, without opening any screen.
        if (photos.isEmpty()) return callback(ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.SocialInvalidParam, "no photo to share"), null)
        LoggerImpl.i("[SocialFacebookImpl] sharePhoto ${photos.size}")
        // On success the same bitmaps that were passed in are handed back; on cancel or error the
        // callback gets null.
        share(SharePhotoContent.Builder().setPhotos(photos.map { SharePhoto.Builder().setBitmap(it).build() }).build()) { result, _ ->
            callback(result, if (result.isSuccess) photos else null)
        }
    }
}
