/*
 * Signs a user in through the WeChat SDK and loads their profile, answering through the adapter's
 * provider interface. login() sends an authorization request through the SDK. The reply arrives
 * when the host activity passes its intent to onActivityCreated or onActivityNewIntent, which
 * route it to the event handler. A good reply's code is exchanged for an access token on a worker
 * thread; the token is then checked or refreshed and the user info fetched on more worker threads
 * before the adapter's getProfile runs. The pending login listener is shared state: it marks a
 * login in progress and is cleared when a result is delivered to it.
 */
package com.galvivo.authv4.provider

import android.app.Activity
import android.content.Intent
import android.os.Handler
import android.os.HandlerThread
import android.widget.Toast
import com.prilerex.hivecore.Network
import com.prilerex.hivecore.Request
import com.galvivo.AuthV4
import com.galvivo.Configuration
import com.galvivo.HiveActivity
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.base.DataModel
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

internal object AuthV4ProviderWeChat : AuthV4ProviderAdapter(AuthV4.ProviderType.WECHAT) {
    /**
     * Field names looked up inside the authV4Provider object of the asset JSON.
     */
    private const val KEY_id = "@id"
    private const val KEY_secret = "@secret"
    /**
     * Non-null while a login waits for its outcome; login() turns away new calls while it is set.
     */
    private var providerLoginListener: ProviderLoginListener? = null
    /**
     * Set only for the length of one logout call, guarded by setProviderLogoutListener.
     */
    private var providerLogoutListener: ProviderLogoutListener? = null

    /**
     * Read on first use from the hive_provider.json asset, and stays empty when the stream reads
     * zero bytes. A missing authV4Provider object or key throws out of the lazy initializer, so
     * the value is not stored and the next access tries again.
     */
    private val WECHAT_ID: String by lazy {
        var ret = ""
        val stream = App.context().assets.open("hive_provider.json")
        stream.use {
            // available() is taken as the size of the whole asset, and a single read() fills the
            // buffer.
            val data = ByteArray(it.available())
            val readCount = it.read(data)
            if (readCount > 0) {
                val providerJson = JSONObject(String(data)).getJSONObject("authV4Provider")
                ret = providerJson.getString(KEY_id)
            }
        }
        ret
    }
    /**
     * Parses the same asset again, on its own, to get the secret key.
     */
    private val WECHAT_SECRET: String by lazy {
        var ret = ""
        val stream = App.context().assets.open("hive_provider.json")
        stream.use {
            val data = ByteArray(it.available())
            val readCount = it.read(data)
            if (readCount > 0) {
                val providerJson = JSONObject(String(data)).getJSONObject("authV4Provider")
                ret = providerJson.getString(KEY_secret)
            }
        }
        ret
    }
    // False when the keys are missing or the WeChat SDK is not available
    private val isWeChatInitialized : Boolean = try {
        // Evaluated once, when the object is initialized, so the asset is read here; an exception
        // from that read is caught below and gives false.
        if (!isProvisionalKey()) {
            throw Exception("WeChat ID is empty.")
        }

        // Touches the IWXAPI class so the SDK class is resolved as part of this check.
        IWXAPI::class
        true
    } catch (e : Exception) {
        LoggerImpl.w("WeChatImpl", e.toString())
        false
    }
    /**
     * Created on first use with the id from the asset; the false argument is the SDK's
     * signature-check flag.
     */
    private val iwxApi : IWXAPI by lazy {
        WXAPIFactory.createWXAPI(App.context().applicationContext, WECHAT_ID, false)
    }
    /**
     * The single token store used by login, profile loading and logout; logout clears it.
     */
    private val mWeChatAccessToken : WeChatAccessToken by lazy { WeChatAccessToken() }
    /**
     * Holds the last fetched user info, filled by updateUserInfo.
     */
    private val myInfo : UserInfo by lazy { UserInfo() }
    /**
     * Callback for the exchange of code for token. It runs on the worker thread that made the
     * request, which is why results go through toMainThread.
     */
    private val getAccessTokenListener : AccessTokenListener by lazy {
        object : AccessTokenListener {
            override fun onGetAccessToken(resultApi: ResultAPI) {
                // A good token leads straight to getProfile(), whose result answers the stored
                // login listener; on failure the stored login listener is answered and cleared so
                // a new login can start.
                if (resultApi.isSuccess) {
                    getProfile(object : ProviderGetProfileListener {
                        override fun onProviderGetProfileListener(profileResult: ResultAPI) {
                            toMainThread(profileResult, providerLoginListener)
                            providerLoginListener = null
                        }
                    })
                } else {
                    toMainThread(resultApi, providerLoginListener)
                    providerLoginListener = null
                }
            }
            /**
             * Refresh results are not used here; refreshes are answered by the listener inside
             * UserInfo.getUserInfo.
             */
            override fun onRefreshAccessToken(resultApi: ResultAPI) {}
        }
    }
    /**
     * Receives the SDK responses passed in through handleIntent. Only SendAuth replies whose state
     * is login are acted on, which matches the state set in login().
     */
    private val mIWXAPILoginHandler : IWXAPIEventHandler by lazy {
        object : IWXAPIEventHandler {
            override fun onResp(resp: BaseResp?) {
                LoggerImpl.i(AuthV4.TAG, "[onResp]${resp}")

                // A null response still ends the pending login, with an unknown error.
                if (null == resp) {
                    toMainThread(ResultAPI(ResultAPI.UNKNOWN, ResultAPI.Code.AuthV4WechatResponseNull, ""), providerLoginListener)
                    providerLoginListener = null
                    return
                }

                if ((resp is SendAuth.Resp) && resp.state == "login") {
                    resp.let {
                        when (it.errCode) {
                            // Each error code maps to a result type and a code, and then the
                            // pending listener is cleared so login can be called again. For
                            // example, a user cancel gives CANCEL with
                            // AuthV4WechatResponseErrUserCancel.
                            BaseResp.ErrCode.ERR_BAN -> {
                                toMainThread(ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.AuthV4WechatResponseErrBAN, ""), providerLoginListener)
                                providerLoginListener = null
                            }
                            BaseResp.ErrCode.ERR_OK -> {
                                // On success the authorization code is exchanged for a token on a
                                // worker thread; providerLoginListener stays set until the
                                // profile load finishes, so the login still counts as in progress
                                // meanwhile.
                                mWeChatAccessToken.getAccessToken(resp.code, getAccessTokenListener)
                            }
                            BaseResp.ErrCode.ERR_USER_CANCEL -> {
                                toMainThread(ResultAPI(ResultAPI.CANCEL, ResultAPI.Code.AuthV4WechatResponseErrUserCancel, ""), providerLoginListener)
                                providerLoginListener = null
                            }
                            BaseResp.ErrCode.ERR_AUTH_DENIED -> {
                                toMainThread(ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.AuthV4WechatResponseErrAuthDenied, ""), providerLoginListener)
                                providerLoginListener = null
                            }
                            else -> {
                                toMainThread(
                                    ResultAPI(
                                        ResultAPI.UNKNOWN,
                                        ResultAPI.Code.AuthV4WechatResponseError,
                                        "WeChat Login opertaion occur error.(WeChat)errorCode : ${it.errCode}, errorStr : ${it.errStr}"
                                    ), providerLoginListener
                                )
                                providerLoginListener = null
                            }
                        }
                    }
                } else {
                    // Other states, and responses that are not auth replies, are only logged and
                    // leave the pending login listener as it is.
                    if (resp is SendAuth.Resp) {
                        LoggerImpl.w("WeChat", "response state(${resp.state}) is not compatible with request state(login)")
                    }
                }
            }

            /**
             * Requests that come from WeChat are only logged.
             */
            override fun onReq(req: BaseReq?) {
                LoggerImpl.i(AuthV4.TAG, "[onReq]${req}")
            }
        }
    }
    /**
     * The current WeChat access token, or an empty string when none has been obtained or it was
     * reset.
     */
    override fun getUserToken(): String = mWeChatAccessToken.mAccessToken ?: ""

    /**
     * Accepts a listener only when none is stored; passing null clears it and returns true.
     * Example: a second non-null listener while one is set returns false and changes nothing.
     */
    private fun setProviderLogoutListener(listener: AuthV4ProviderAdapter.ProviderLogoutListener?): Boolean {
        if (listener != null && providerLogoutListener != null) {
            return false
        }

        providerLogoutListener = listener
        return true
    }
    /**
     * Lets the SDK inspect the intent that started the activity, so a reply delivered at launch
     * reaches mIWXAPILoginHandler. Does nothing when the SDK check failed.
     */
    fun onActivityCreated(activity: Activity) {
        LoggerImpl.i("WeChat", "WeChatImpl : onActivityCreated")
        if (!isWeChatInitialized) return
        val React = iwxApi.handleIntent(activity.intent, mIWXAPILoginHandler)
        LoggerImpl.i("WeChat", "iwxApi.handleIntent : ${React}")
    }

    /**
     * Exposed to Java as handleNewIntent; routes intents delivered to an already running activity
     * in the same way.
     */
    @JvmName("handleNewIntent")
    fun onActivityNewIntent(intent: Intent) {
        LoggerImpl.i("WeChat", "WeChatImpl : onActivityNewIntent")
        if (!isWeChatInitialized) return
        val React = iwxApi.handleIntent(intent, mIWXAPILoginHandler)
        LoggerImpl.i("WeChat", "iwxApi.handleIntent : ${React}")
    }

    /**
     * Checks run in order: missing keys, then a login already pending, then SDK unavailable. Each
     * answers only the new listener, and the first two leave any pending login untouched.
     */
    override fun login(listener : ProviderLoginListener) {
        if (!isProvisionalKey()) {
            toMainThread(ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.AuthV4ProviderMissingKey, "Provisional key does not exist"), listener)
            return
        }

        if (providerLoginListener != null) {
            toMainThread(ResultAPI(ResultAPI.IN_PROGRESS, ResultAPI.Code.AuthV4WechatInProgress, ""), listener)
            return
        }

        if (!isWeChatInitialized) {
            toMainThread(ResultAPI(ResultAPI.NEED_INITIALIZE, ResultAPI.Code.AuthV4WechatResponseError, "need WX initialize"), listener)
            providerLoginListener = null
            return
        }

        // Stored before sending so the SDK reply handler can answer it.
        providerLoginListener = listener

        val req = SendAuth.Req().apply {
            scope = "snsapi_userinfo"
            state = "login"
        }
        // A true return only means the request was handed over; the outcome comes later through
        // onResp.
        val res = iwxApi.sendReq(req)
        if (!res) {//request가 전송되지 않은 경우는 여기서 fail로 분기.
            // When sending fails, the reason is picked by checking installation first and then the
            // app's supported API level against a fixed minimum. All three cases report
            // NOT_SUPPORTED, and the pending listener is cleared.
            if (!iwxApi.isWXAppInstalled) {
                toMainThread(ResultAPI(ResultAPI.NOT_SUPPORTED, ResultAPI.Code.AuthV4WechatNotSupportedRequest, "WX App is not installed"), listener)
            } else if (iwxApi.wxAppSupportAPI < 0x22000001) {
                toMainThread(ResultAPI(ResultAPI.NOT_SUPPORTED, ResultAPI.Code.AuthV4WechatNotSupportedRequest, "Request is not supported by this version of WX App"), listener)
            } else {
                toMainThread(ResultAPI(ResultAPI.NOT_SUPPORTED, ResultAPI.Code.AuthV4WechatResponseError, "not supported (Unknown reason)"), listener)
            }
            providerLoginListener = null
        }

        // With logging on, shows the send result as a toast on the most recent activity, including
        // after a failed send.
        if (Configuration.getUseLog()) {
            Toast.makeText(HiveActivity.recentActivity, "sendReq(req) result = $res", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Logout only clears local state (provider user id, app id and the stored token) and then
     * reports success. The logout listener is held only during this call; a call that finds it
     * still set gets IN_PROGRESS.
     */
    override fun logout(listener: ProviderLogoutListener) {
        if (!setProviderLogoutListener(listener)) {
            toMainThread(ResultAPI(ResultAPI.IN_PROGRESS, ResultAPI.Code.AuthV4WechatInProgress, ""), listener)
            return
        }

        LoggerImpl.w(AuthV4.TAG, "[Logout] WeChat is not supported provider.")
        myProviderInfo.providerUserId = ""
        myProviderInfo.providerAppId = null
        mWeChatAccessToken.resetAllMembers()
        toMainThread(ResultAPI(), providerLogoutListener)
        setProviderLogoutListener(null)
    }

    /**
     * The flag is ignored; both overloads clear the same local state.
     */
    override fun logout(logoutListener: ProviderLogoutListener, bRemoveProviderAlso: Boolean) {
        logout(logoutListener)
    }

    /**
     * Loads the profile with no listener, so failures are not reported to any caller.
     */
    override fun getProfile() {
        getProfile(null)
    }

    /**
     * Both guard failures are posted to the main thread without touching the token. Otherwise the
     * flow runs the token check or refresh, then the user info fetch, then the adapter's
     * getProfile on that worker thread.
     */
    override fun getProfile(listener: ProviderGetProfileListener?) {
        if (!isProvisionalKey()) {
            mainThreadHandler.post {
                listener?.onProviderGetProfileListener(ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.AuthV4ProviderMissingKey, "Provisional key does not exist"))
            }
            return
        }

        if (!isWeChatInitialized) {
            mainThreadHandler.post {
                listener?.onProviderGetProfileListener(ResultAPI(ResultAPI.NEED_INITIALIZE, ResultAPI.Code.AuthV4WechatResponseError, "need WX initialize"))
            }
            return
        }

        myInfo.getUserInfo(mWeChatAccessToken, object : UserInfoListener {
            override fun onGetUserInfo(resultApi: ResultAPI) {
                if (resultApi.isSuccess) {
                    // Loaded user info is handed on to the adapter's profile handling
                    super@AuthV4ProviderWeChat.getProfile(listener)
                } else {
                    // Failures from the token refresh or the user info request are posted to the
                    // main thread.
                    mainThreadHandler.post {
                        listener?.onProviderGetProfileListener(resultApi)
                    }
                }
            }
        })
    }

    /**
     * Friends are not supported: the listener always gets NOT_SUPPORTED and a null list, on the
     * main thread.
     */
    override fun getFriends(listener: ProviderFriendsListener) {
        val debugMessage = "[getFriends] WeChat is not supported provider."
        LoggerImpl.w(AuthV4.TAG, debugMessage)
        mainThreadHandler.post {
            listener.onProviderFriendsListener(ResultAPI(ResultAPI.NOT_SUPPORTED, ResultAPI.Code.AuthV4NotSupportedProviderType, debugMessage), null)
        }
    }

    /**
     * True only when both asset values are non-blank; the first call triggers the asset reads.
     */
    override fun isProvisionalKey(): Boolean {
        return WECHAT_ID.isNotBlank() && WECHAT_SECRET.isNotBlank()
    }

    //=====================================================================================================================
    //=== Inner class
    //=====================================================================================================================
    private class WeChatAccessToken : DataModel() {
        /**
         * Fields mirror the token response; null or zero means no token is held. mValidity is
         * cleared by resetAllMembers.
         */
        var mAccessToken: String? = null
        var mExpiresIn: Int = 0
        var mRefreshToken: String? = null
        var mOpenId: String? = null
        var mScope: String? = null
        var mUnionId: String? = null
        var mValidity: Boolean = false

        /**
         * Clears first, so old and new values are never mixed; any missing required field resets
         * everything and returns false. unionid is optional and becomes an empty string when
         * absent.
         */
        fun updateMembers(jsonObject: JSONObject): Boolean {
            resetAllMembers()
            return try {
                mAccessToken = jsonObject.getString("access_token")
                mExpiresIn = jsonObject.getInt("expires_in")
                mRefreshToken = jsonObject.getString("refresh_token")
                mOpenId = jsonObject.getString("openid")
                mScope = jsonObject.getString("scope")
                mUnionId = jsonObject.optString("unionid")
                true
            } catch (e: JSONException) {
                e.printStackTrace()
                resetAllMembers()
                false
            }
        }

        fun resetAllMembers() {
            mAccessToken = null
            mExpiresIn = 0
            mRefreshToken = null
            mOpenId = null
            mScope = null
            mUnionId = null
            mValidity = false
        }

        /**
         * Starts a fresh HandlerThread for each call, runs the blocking request on it, calls the
         * listener from that thread and then quits it. Any failure (network, no content, bad JSON
         * or a missing field) collapses to AuthV4WechatResponseFailLogin.
         */
        fun getAccessToken(code: String, listener: AccessTokenListener) {
            val thread = HandlerThread("WeChatGetAccessToken")
            thread.start()
            Handler(thread.looper).post {
                val request = Request(
                    "https://api.weixin.qq.com/sns/oauth2/access_token",
                    Request.MethodType.GET,
                    contentType = Request.ContentType.URL_ENCODING
                )
                request.addUrlParam("appid", WECHAT_ID)
                request.addUrlParam("secret", WECHAT_SECRET)
                request.addUrlParam("code", code)
                request.addUrlParam("grant_type", "authorization_code")

                val response = Network.sync(request)
                val result =
                    if (response.isSuccess && response.content != null) {
                        try {
                            if (updateMembers(JSONObject(String(response.content!!)))) ResultAPI() else null
                        } catch (e: Exception) {
                            e.printStackTrace()
                            null
                        }
                    } else {
                        null
                    }

                listener.onGetAccessToken(result ?: ResultAPI(ResultAPI.UNKNOWN, ResultAPI.Code.AuthV4WechatResponseFailLogin, ""))
                thread.quit()
            }
        }

        /**
         * Verifies the token on a worker thread and refreshes only when the check fails; a valid
         * token answers with Success and makes no further request.
         */
        fun refreshAccessTokenIfRequired(listener: AccessTokenListener) {
            val thread = HandlerThread("WeChatRefreshAccessTokenIfRequired")
            thread.start()
            Handler(thread.looper).post {
                if (!verifyAccessToken()) {
                    refreshAccessToken(listener)
                } else {
                    listener.onRefreshAccessToken(ResultAPI(ResultAPI.Code.Success, "You don't need to update access_token"))
                }
                thread.quit()
            }
        }

        /**
         * Runs on the caller's thread, here the worker from refreshAccessTokenIfRequired. A
         * successful refresh replaces all token fields through updateMembers. A failure reports
         * AuthV4WechatResponseFailUserInfo, which getUserInfo turns into its own failure.
         */
        private fun refreshAccessToken(listener: AccessTokenListener) {
            val request = Request(
                "https://api.weixin.qq.com/sns/oauth2/refresh_token",
                Request.MethodType.GET,
                contentType = Request.ContentType.URL_ENCODING
            )
            request.addUrlParam("appid", WECHAT_ID)
            request.addUrlParam("grant_type", "refresh_token")
            request.addUrlParam("refresh_token", mRefreshToken ?: "")

            val response = Network.sync(request)
            val result =
                if (response.isSuccess && response.content != null) {
                    try {
                        if (updateMembers(JSONObject(String(response.content!!)))) ResultAPI() else null
                    } catch (e: Exception) {
                        e.printStackTrace()
                        null
                    }
                } else {
                    null
                }

            listener.onRefreshAccessToken(result ?: ResultAPI(ResultAPI.UNKNOWN, ResultAPI.Code.AuthV4WechatResponseFailUserInfo, ""))
        }

        /**
         * Valid only when the reply has errcode 0 and errmsg exactly ok. A network failure,
         * missing content or any parse error counts as invalid and so leads to a refresh.
         */
        private fun verifyAccessToken(): Boolean {
            val request = Request(
                "https://api.weixin.qq.com/sns/auth",
                Request.MethodType.GET,
                contentType = Request.ContentType.URL_ENCODING
            )
            request.addUrlParam("access_token", mAccessToken ?: "")
            request.addUrlParam("openid", mOpenId ?: "")

            val response = Network.sync(request)
            if (response.isSuccess && response.content != null) {
                try {
                    val rootJson = JSONObject(String(response.content!!))
                    val errCode = rootJson.getInt("errcode")
                    val errMsg = rootJson.getString("errmsg")
                    return if (errCode == 0 && errMsg != null && errMsg == "ok") true else false
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            return false
        }
    }

    private class UserInfo : DataModel() {
        var mOpenID: String? = null
        internal var mNickname: String? = null
        internal var mSex: Int = 0
        internal var mProvince: String? = null
        internal var mCity: String? = null
        internal var mCountry: String? = null
        internal var mHeadimgurl: String? = null
        internal var mPrivileges: JSONArray? = null
        var mUnionID: String? = null

        /**
         * Every listed field is required, including unionid and the privilege array; a missing one
         * resets the object and returns false, which fails the user info call.
         */
        fun updateUserInfo(jsonObject: JSONObject): Boolean {
            return try {
                resetAllMembers()

                mOpenID = jsonObject.getString("openid")
                mNickname = jsonObject.getString("nickname")
                mSex = jsonObject.getInt("sex")
                mProvince = jsonObject.getString("province")
                mCity = jsonObject.getString("city")
                mCountry = jsonObject.getString("country")
                mHeadimgurl = jsonObject.getString("headimgurl")
                mPrivileges = jsonObject.getJSONArray("privilege")
                mUnionID = jsonObject.getString("unionid")
                true
            } catch (e: JSONException) {
                e.printStackTrace()
                resetAllMembers()
                false
            }
        }

        private fun resetAllMembers() {
            mOpenID = null
            mNickname = null
            mSex = 0
            mProvince = null
            mCity = null
            mCountry = null
            mHeadimgurl = null
            mPrivileges = null
            mUnionID = null
        }

        /**
         * Chains two steps on worker threads: the token check or refresh, then, only if it
         * succeeded, the user info request on a new HandlerThread. The listener is called from a
         * worker thread. A refresh failure skips the request and reports
         * AuthV4WechatResponseFailUserInfo.
         */
        fun getUserInfo(accessToken: WeChatAccessToken, listener: UserInfoListener) {
            accessToken.refreshAccessTokenIfRequired(
                object: AccessTokenListener {
                    override fun onRefreshAccessToken(resultApi: ResultAPI) {
                        if (resultApi.isSuccess) {
                            val thread = HandlerThread("WeChatGetUserInfo")
                            thread.start()
                            Handler(thread.looper)
                                .post {
                                    val request = Request(
                                        "https://api.weixin.qq.com/sns/userinfo",
                                        Request.MethodType.GET,
                                        contentType = Request.ContentType.URL_ENCODING
                                    )
                                    // Uses the token fields as they stand after the refresh step,
                                    // which may have replaced them.
                                    request.addUrlParam("access_token", accessToken.mAccessToken ?: "")
                                    request.addUrlParam("openid", accessToken.mOpenId ?: "")

                                    val response = Network.sync(request)
                                    val result =
                                        if (response.isSuccess && response.content != null) {
                                            try {
                                                if (updateUserInfo(JSONObject(String(response.content!!)))) ResultAPI() else null
                                            } catch (e: Exception) {
                                                e.printStackTrace()
                                                null
                                            }
                                        } else {
                                            null
                                        }

                                    listener.onGetUserInfo(result ?: ResultAPI(ResultAPI.UNKNOWN, ResultAPI.Code.AuthV4WechatResponseFailUserInfo, ""))
                                    thread.quit()
                                }
                        } else {
                            listener.onGetUserInfo(ResultAPI(ResultAPI.UNKNOWN, ResultAPI.Code.AuthV4WechatResponseFailUserInfo, ""))
                        }
                    }

                    // Token exchange results never reach this listener; only refresh results do.
                    override fun onGetAccessToken(resultApi: ResultAPI) {
                    }
                }
            )
        }
    }


    /**
     * Callbacks for the exchange and refresh paths. Each is called from the worker thread that did
     * the work, not from the main thread.
     */
    interface AccessTokenListener {
        fun onGetAccessToken(resultApi: ResultAPI)
        fun onRefreshAccessToken(resultApi: ResultAPI)
    }


    /**
     * Called once for each getUserInfo call, from a worker thread.
     */
    interface UserInfoListener {
        fun onGetUserInfo(resultApi: ResultAPI)
    }
}
