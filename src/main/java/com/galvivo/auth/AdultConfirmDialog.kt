package com.galvivo.auth

import android.app.AlertDialog
import android.app.Dialog
import android.app.ProgressDialog
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.PorterDuff
import android.net.Uri
import android.net.http.SslError
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.JsResult
import android.webkit.SslErrorHandler
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout

import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.putCI
import com.prilerex.hiveprotocol.Protocol
import com.prilerex.hiveprotocol.adultconfirm.AdultCheck
import com.galvivo.Auth
import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.base.Android
import com.galvivo.base.Property
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.iapv2.IAPV2Adapter
import com.galvivo.social.SocialKeys
import com.galvivo.standalone.HiveLifecycle
import com.galvivo.ui.HiveWebViewClient
import com.galvivo.ui.Scheme
import com.galvivo.ui.Util
import com.galvivo.ui.effect.setTouchEffect

import java.io.UnsupportedEncodingException
import java.nio.charset.Charset
import java.util.Locale

import org.json.JSONException
import org.json.JSONObject

/**
 * 본인인증페이지 관리 객체
 *
 * WebView 를 이용하고 Listener 를 이용하여 정보를 전달
 * 액티비티 형태가 아님
 */
internal class AdultConfirmDialog : Dialog {

    /**
     * With a null listener the constructor returns early, leaving both listener and playerInfo
     * null; show() still runs the request, but every listener?. call then does nothing. This form
     * uses the current account's vid and access token for the page session.
     */
    constructor(context: Context, listener: Auth.AuthAdultConfirmListener?) : super(context, android.R.style.Theme_DeviceDefault_NoActionBar_Fullscreen) {
        LoggerImpl.d("[AdultConfirm] create")

        if (listener == null) {
            LoggerImpl.w("[AdultConfirm] show - listener is null")
            return
        }

        playerInfo = null
        this.listener = listener
    }

    /**
     * Same as the first constructor, except that the page session uses this player's id and token
     * instead of the current account's.
     */
    constructor(context: Context, playerInfo: AuthV4.PlayerInfo, listener: Auth.AuthAdultConfirmListener?) : super(context, android.R.style.Theme_DeviceDefault_NoActionBar_Fullscreen) {
        LoggerImpl.d("[AdultConfirm] create")

        if (listener == null) {
            LoggerImpl.w(null, "[AdultConfirm] show - listener is null")
            return
        }

        this.playerInfo = playerInfo
        this.listener = listener
    }

    override fun show() {
        // Builds the adult_auth_check request from app, device, account and session values; the
        // reply decides whether the page is shown at all.
        val protocol = Protocol<AdultCheck>()
        protocol.setParam(HiveKeys.KEY_api, "adult_auth_check")
        // A missing adapter and a selected market of 0 are both sent as JSON null rather than the
        // number 0.
        val marketId = IAPV2Adapter.instance?.selectedMarket ?: 0
        protocol.setParam(HiveKeys.KEY_market_id, if (marketId == 0) JSONObject.NULL else marketId)
        protocol.setParam(HiveKeys.KEY_appid, ConfigurationImpl.appId)
        protocol.setParam(HiveKeys.KEY_appversion, Android.appVersion)
        protocol.setParam(HiveKeys.KEY_did, Property.INSTANCE.getValue(AuthKeys.DID))
        protocol.setParam(HiveKeys.KEY_country, Android.country)
        protocol.setParam(HiveKeys.KEY_vid, HiveLifecycle.account.vid)
        protocol.setParam(HiveKeys.KEY_uid, Property.INSTANCE.getValue(SocialKeys.UID))
        protocol.setParam(HiveKeys.KEY_vid_sessionkey, HiveLifecycle.account.accessToken)
        protocol.setParam(HiveKeys.KEY_uid_sessionkey, Property.INSTANCE.getValue(SocialKeys.UID_SESSION_TOKEN))
        protocol.setParam(HiveKeys.KEY_world, ConfigurationImpl.serverId)
        protocol.request {
            val authResponse = it.response
            if (authResponse.isSuccess) {
                val responseResult = authResponse.adultConfirmResult
                val responseResultMsg = authResponse.adultConfirmResultMsg
                val responseUrl = authResponse.contentJSONObject.optString("auth_url")
                // A null or blank result is reported as an invalid server response, which is
                // distinct from the network failure in the outer else.
                if (responseResult?.isNotBlank() == true) {
                    // Compared after upper-casing, so "y" and "Y" both open the page.
                    when (responseResult.uppercase(Locale.US)) {
                        "Y" -> {
                            LoggerImpl.w("[AdultConfirm] responseResult success")

                            val bmBack = BitmapFactory.decodeResource(context.resources, android.R.drawable.ic_media_rew)

                            var bmClose = BitmapFactory.decodeResource(context.resources, android.R.drawable.ic_menu_close_clear_cancel)
                            // Only the close icon is recoloured by convertBlackNWhite; the back
                            // icon is used as decoded.
                            bmClose = convertBlackNWhite(bmClose)

                            var vid = ""
                            var vidSessionKey = ""

                            // Local copy of the field so the null check smart-casts. With a
                            // playerInfo whose playerId is 42, vid becomes "42".
                            val playerInfo = playerInfo
                            if (playerInfo == null) {
                                vid = HiveLifecycle.account.vid ?: ""
                                vidSessionKey = HiveLifecycle.account.accessToken ?: ""
                            } else {
                                vid = playerInfo.playerId.toString()
                                vidSessionKey = playerInfo.playerToken
                            }

                            // JSON body that createWebView posts to auth_url as UTF-8 bytes.
                            val postBody = JSONObject().putCI()
                            try {
                                postBody.put("appid", ConfigurationImpl.appId)
                                postBody.put("vid", vid)
                                postBody.put("vid_sessionkey", vidSessionKey)
                            } catch (e: JSONException) {
                                LoggerImpl.w(null, "[AdultConfirm] show - invalid user.")
                                // On a JSON failure the listener gets INVALID_SESSION, and
                                // return@request skips the final block, so the dialog is never
                                // shown.
                                result = ResultAPI(ResultAPI.INVALID_SESSION, ResultAPI.Code.AuthInvalidUser, "[AdultConfirm] invalid user.")
                                Handler(Looper.getMainLooper()).post {
                                    listener?.onAuthAdultConfirm(result)
                                }
                                return@request
                            }

                            // Registered before the page exists so that any dismissal, whether by
                            // the scheme link, the close button or the back key, produces a
                            // result. Only a stored result of exactly "Y" counts as success. Null,
                            // meaning no result link was reached, or any other value is reported
                            // as a user cancel. Both fields are cleared after the callback so a
                            // later dismissal does not reuse them.
                            this.setOnDismissListener {
                                Handler(Looper.getMainLooper()).post {
                                    when {
                                        TextUtils.equals("Y", queryParameterResult) -> {
                                            LoggerImpl.d(null, "[AdultConfirm] authorization success")
                                            if (TextUtils.isEmpty(queryParameterResultMsg)) {
                                                queryParameterResultMsg = "authorization success"
                                            }
                                            result = ResultAPI(ResultAPI.SUCCESS, ResultAPI.Code.Success, queryParameterResultMsg)

                                        }
                                        else -> {
                                            LoggerImpl.d(null, "[AdultConfirm] authorization failed")
                                            if (TextUtils.isEmpty(queryParameterResultMsg)) {
                                                queryParameterResultMsg = "user canceled"
                                            }
                                            result = ResultAPI(ResultAPI.CANCELED, ResultAPI.Code.AuthUserCanceled, queryParameterResultMsg)
                                        }
                                    }
                                    listener?.onAuthAdultConfirm(result)
                                    queryParameterResult = null
                                    queryParameterResultMsg = null
                                }

                            }

                            // Posted before the final block's post on the same looper, so the
                            // content view is already set when super.show() runs.
                            Handler(Looper.getMainLooper()).post {
                                mWebView = createWebView(context, responseUrl, postBody.toString())
                                setContentView(createBaseView(context, mWebView, bmBack, bmClose))
                            }
                        }

                        "N" -> {
                            // 본인인증을 생략한다.
                            LoggerImpl.d(null, "[AdultConfirm] onRequestNetworkTaskListener skip")
                            // Setting a non-UNKNOWN result makes the final block call the listener
                            // instead of showing the dialog.
                            result = ResultAPI(ResultAPI.SUCCESS, ResultAPI.Code.Success, "adult confirm skip")
                        }
                        else -> {
                            LoggerImpl.w(null, "[AdultConfirm] onRequestNetworkTaskListener failed")

                            result = ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.AuthServerResponseNotSuccessful, responseResultMsg)
                        }
                    }
                } else {
                    LoggerImpl.w("[AdultConfirm] httpClientResponse error")
                    result = ResultAPI(ResultAPI.RESPONSE_FAIL,
                            ResultAPI.Code.AuthInvalidServerResponse,
                            "httpClientResponse error : responseResult is null")
                }
            } else {
                LoggerImpl.w(null, "[AdultConfirm] onRequestNetworkTaskListener network error")
                result = ResultAPI(ResultAPI.NETWORK,
                        ResultAPI.Code.AuthNetworkErrorRequestAdultConfirm,
                        "[AdultConfirm] onRequestNetworkTaskListener network error")
            }

            // Every branch except "Y" sets result to a non-UNKNOWN value, so those outcomes go
            // straight to the listener. The dialog itself is shown only while result still holds
            // UNKNOWN, the value it has from construction.
            Handler(Looper.getMainLooper()).post {
                if (result.errorCode != ResultAPI.UNKNOWN) {
                    listener?.onAuthAdultConfirm(result)
                } else {
                    super.show()
                }
            }

        }
    }

    /**
     * The back key on ACTION_DOWN steps back through page history. Only once no history is left
     * does it dismiss the dialog, which reports a cancel unless a result was stored. The key is
     * consumed even when no WebView exists yet, in which case nothing happens.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (event.action == KeyEvent.ACTION_DOWN) {
            LoggerImpl.d("[AdultConfirm] onKeyDown: ACTION_DOWN")
            when (keyCode) {
                KeyEvent.KEYCODE_BACK -> {
                    mWebView?.let {
                        if (it.canGoBack()) {
                            it.goBack()
                        } else {
                            dismiss()
                        }
                    }
                    return true
                }
            }
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            // Re-applied whenever the window regains focus, such as after a JavaScript alert or
            // the progress dialog closes.
            Util.setOnSystemUiVisibilityChangeListener(window?.decorView)
        }
    }

    private var mWebView: WebView? = null
    /**
     * Lazy, so the buttons are created when createBaseView first uses them; onPageFinished also
     * reads mBackButton to enable or grey it.
     */
    private val mBackButton: ImageView by lazy {
        ImageView(context)
    }
    private val mCloseButton: ImageView by lazy {
        ImageView(context)
    }

    private var playerInfo: AuthV4.PlayerInfo? = null
    private var listener: Auth.AuthAdultConfirmListener? = null
    /**
     * Starts as UNKNOWN, the value show() checks to choose between showing the dialog and calling
     * the listener.
     */
    private var result: ResultAPI = ResultAPI(ResultAPI.UNKNOWN, ResultAPI.Code.CommonUnknown, "")

    /**
     * Written by schemeEvent from the page's result link, then read and cleared by the dismiss
     * listener.
     */
    private var queryParameterResult: String? = null
    private var queryParameterResultMsg: String? = null

    /**
     * Stacks a black toolbar above the WebView. Both buttons have weight 1.0, so each takes half
     * the toolbar width.
     */
    private fun createBaseView(context: Context, webView: WebView?, backImg: Bitmap, closeImg: Bitmap): View {

        val llContentVert = LinearLayout(context)
        llContentVert.layoutParams =
                LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT)
        llContentVert.orientation = LinearLayout.VERTICAL
        llContentVert.gravity = Gravity.TOP

        val llContentHorz = LinearLayout(context)
        llContentHorz.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        llContentHorz.setBackgroundColor(Color.BLACK)
        llContentHorz.orientation = LinearLayout.HORIZONTAL
        llContentHorz.gravity = Gravity.CENTER

        val backlp = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f)
        mBackButton.layoutParams = backlp
        mBackButton.setImageBitmap(backImg)
        // When there is no history this button does nothing, unlike the back key, which dismisses.
        mBackButton.setTouchEffect {
            if (webView != null && webView.canGoBack()) {
                webView.goBack()
            }
        }

        val closelp = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f)
        mCloseButton.layoutParams = closelp
        mCloseButton.setImageBitmap(closeImg)
        mCloseButton.setTouchEffect {
            dismiss()
        }

        llContentHorz.addView(mBackButton)
        llContentHorz.addView(mCloseButton)

        llContentVert.addView(llContentHorz)
        llContentVert.addView(webView)

        return llContentVert
    }

    private fun createWebView(context: Context, strURL: String, postString: String): WebView {

        val mWebView: WebView = WebView(context)
        mWebView.layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT)
        // Scale 0 leaves the initial zoom to the WebView default, which, with overview mode and a
        // wide viewport, fits the page to the screen width.
        mWebView.setInitialScale(0)
        mWebView.setPadding(0, 0, 0, 0)
        mWebView.settings.loadWithOverviewMode = true
        mWebView.settings.builtInZoomControls = true
        mWebView.settings.useWideViewPort = true
        mWebView.settings.javaScriptEnabled = true
        // No cache, so each load fetches the page fresh from the server.
        mWebView.settings.cacheMode = WebSettings.LOAD_NO_CACHE
        mWebView.webViewClient = WebViewCallBack(context)

        // 자바스크립트 경고창 대응
        mWebView.webChromeClient = object : WebChromeClient() {
            // Dialog 알럿으로 Alert 를 표시
            override fun onJsAlert(view: WebView, url: String, message: String, result: JsResult): Boolean {
                // Shows page alerts as a native, non-cancelable dialog. result.confirm() on OK
                // lets the page script continue, and returning true tells the WebView that the
                // alert was handled.
                LoggerImpl.d(null, "[AdultConfirm] onJsAlert: $message")
                AlertDialog.Builder(context)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok
                        ) { _, _ -> result.confirm() }
                        .setCancelable(false)
                        .create()
                        .show()
                return true
            }

        }

        // If encoding fails, postData is null and the URL is loaded with a plain GET instead of
        // the POST.
        val postData = postString.let {
            return@let try {
                val charset = Charset.forName("UTF-8")
                it.toByteArray(charset)
            } catch (e: UnsupportedEncodingException) {
                LoggerImpl.w(null, "[AdultConfirm] showWebView error: $e")
                null
            }
        }

        postData?.let {
            mWebView.postUrl(strURL, it)
        } ?: kotlin.run {
            mWebView.loadUrl(strURL)
        }

        return mWebView
    }

    /**
     * Turns each pixel pure black or white by luminance and raises alpha by 200, capped at 255.
     * For example, a pixel with r=g=b=200 gives gray 200, above 128, so it becomes white; alpha 40
     * becomes 240, and alpha 100 becomes 255. A mutable input is changed in place; otherwise an
     * ARGB_8888 copy is edited.
     */
    private fun convertBlackNWhite(src: Bitmap): Bitmap {

        val bmOut = if (src.isMutable) {
            src
        } else {
            src.copy(Bitmap.Config.ARGB_8888, true)
        }

        val width = src.width
        val height = src.height

        // The counters are 1-based and each pixel is read at x-1 and y-1. The do-while loops
        // therefore cover columns 0 to width-1 and rows 0 to height-1, while the width and height
        // checks skip an empty bitmap.
        var x = 1
        var y = 1

        if (width > 0) {
            do {
                if (height > 0) {
                    do {
                        val pColor = bmOut.getPixel(x - 1, y - 1)
                        val a = Color.alpha(pColor)
                        val r = Color.red(pColor)
                        val g = Color.green(pColor)
                        val b = Color.blue(pColor)
                        val gray = (r.toDouble() * 0.2999 + g.toDouble() * 0.587 + b.toDouble() * 0.114).toInt()
                        val newAlpha = if (a + 200 > 255) 255 else a + 200
                        val newColor = if (gray > 128) 255 else 0
                        bmOut.setPixel(x - 1, y - 1, Color.argb(newAlpha, newColor, newColor, newColor))
                    } while (y++ < height)
                }
                // Reset so the inner loop starts again at row 0 for the next column.
                y = 1
            } while (x++ < width)
        }
        return bmOut
    }

    inner class WebViewCallBack(var context: Context) : HiveWebViewClient() {
        /**
         * Lazy and reused across page loads. It is non-cancelable, so the user cannot dismiss the
         * spinner while a page loads.
         */
        private val webProgressDialog: ProgressDialog by lazy {
            ProgressDialog(context).apply {
                setProgressStyle(ProgressDialog.STYLE_SPINNER)
                isIndeterminate = true
                setCancelable(false)
            }
        }

        override fun onLoadResource(view: WebView, url: String) {
            LoggerImpl.d("[AdultConfirm] onLoadResource url : $url")
            super.onLoadResource(view, url)
        }

        override fun schemeEvent(view: WebView, scheme: Scheme): Boolean {
            LoggerImpl.d("[AdultConfirm] schemeEvent")
            try {
                val uri: Uri = Uri.parse(scheme.url)
                // c2s://adultAuthResult?result=...&result_msg=...
                if (uri.scheme == "c2s" && uri.host == "adultAuthResult") {
                    queryParameterResult = uri.getQueryParameter("result")
                    queryParameterResultMsg = uri.getQueryParameter("result_msg")

                    LoggerImpl.d("[AdultConfirm] queryParameterResult : " + (queryParameterResult
                            ?: "null"))
                    LoggerImpl.d("[AdultConfirm] queryParameterResultMsg : " + (queryParameterResultMsg
                            ?: "null"))

                    dismiss()
                    return true
                }
            } catch (e: Exception) {
                LoggerImpl.w("[AdultConfirm] schemeEvent error: $e")
            }
            return false
        }

        override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
            LoggerImpl.d(null, "[AdultConfirm] onPageStarted url : $url")
            webProgressDialog.let {
                // The show is posted to the main looper, while the finish and error handlers
                // dismiss the spinner directly.
                Handler(Looper.getMainLooper()).post {
                    it.show()
                }
            }
            super.onPageStarted(view, url, favicon)
        }

        override fun onPageFinished(view: WebView, url: String) {
            super.onPageFinished(view, url)
            LoggerImpl.d("[AdultConfirm] onPageFinished url: $url")
            if (webProgressDialog.isShowing) {
                webProgressDialog.dismiss()
            }
            // The back button is enabled only while there is history to return to; otherwise it is
            // disabled and tinted dark gray.
            if (mWebView?.canGoBack() == true) {
                mBackButton.apply {
                    isEnabled = true
                    drawable.clearColorFilter()
                }
            } else {
                mBackButton.apply {
                    isEnabled = false
                    drawable.setColorFilter(Color.DKGRAY, PorterDuff.Mode.SRC_ATOP)
                }
            }
        }

        override fun receivedErrorEvent(view: WebView, errorCode: Int, description: String?, failingUrl: String?) {
            LoggerImpl.w("[AdultConfirm] receivedErrorEvent errorCode: $errorCode, $description, failingUrl: $failingUrl")
            if (webProgressDialog.isShowing) {
                webProgressDialog.dismiss()
            }
        }

        /**
         * Only main-frame failures hide the spinner; failed subresources such as images leave it
         * showing until the page finishes.
         */
        override fun onReceivedHttpError(view: WebView, request: WebResourceRequest, errorResponse: WebResourceResponse) {
            if (request.isForMainFrame) {
                LoggerImpl.d("[AdultConfirm] onReceivedHttpError statusCode: ${errorResponse.statusCode}, failingUrl: ${request.url}")
                if (webProgressDialog.isShowing) {
                    webProgressDialog.dismiss()
                }
            }
            super.onReceivedHttpError(view, request, errorResponse)
        }

        override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
            // Hides the spinner, then leaves the decision to proceed or cancel to the parent
            // client.
            LoggerImpl.d("[AdultConfirm] onReceivedSslError errorCode: ${error.primaryError}, failingUrl: ${error.url}")
            if (webProgressDialog.isShowing) {
                webProgressDialog.dismiss()
            }
            super.onReceivedSslError(view, handler, error)
        }

    }

}
