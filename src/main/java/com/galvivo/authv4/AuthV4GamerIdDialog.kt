package com.galvivo.authv4

import android.app.Activity
import android.app.Dialog
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.service.R
import com.galvivo.ui.DialogResizer
import com.galvivo.ui.HiveWebView
import com.galvivo.ui.HiveWebViewClient
import com.galvivo.ui.Scheme
import com.galvivo.ui.Util
import kotlin.text.Charsets
import org.json.JSONObject

class AuthV4GamerIdDialog(
    activity: Activity,
    themeResId: Int,
    private val url: String,
    private val basePostData: JSONObject?,
    private var dismissListener: DismissListener
) : Dialog(activity, themeResId) {

    val TAG = "AuthV4GamerIdDialog"

    /**
     * The listener is called once for each dismiss call, and player is empty unless the page
     * supplied one.
     */
    interface DismissListener {
        fun onDismiss(resultAPI: ResultAPI, player: String)
    }

    private var dialogResizer: DialogResizer? = null
    lateinit var webView: HiveWebView
    /**
     * This stays null until a scheme, an error or a back press sets it, and dismiss then
     * substitutes an UNDEFINED result.
     */
    var returnResultAPI: ResultAPI? = null
    /**
     * This is filled from the scheme's player parameter and is passed to the listener even when
     * the result is a failure.
     */
    var player: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.hive_authv4_gamer_id_dialog)
        dialogResizer = DialogResizer(this)
        Util.setOnSystemUiVisibilityChangeListener(window?.decorView)

        onCreateWebView()
        loadUrl()
    }

    /**
     * Dialog does not call this itself, so the hosting code must call it and onPause to start and
     * stop resizing.
     */
    fun onResume() {
        dialogResizer?.start()
    }

    fun onPause() {
        dialogResizer?.stop()
    }

    private fun onCreateWebView() {
        webView = findViewById(R.id.webView)
        webView.settings.javaScriptEnabled = true
        webView.settings.loadWithOverviewMode = true
        webView.settings.useWideViewPort = true
        webView.settings.cacheMode = WebSettings.LOAD_CACHE_ELSE_NETWORK
        webView.settings.defaultTextEncodingName = "UTF-8"
        webView.webChromeClient = object : WebChromeClient() {}
        webView.webViewClient = object : HiveWebViewClient() {
            override fun schemeEvent(view: WebView, scheme: Scheme): Boolean {
                LoggerImpl.d(TAG, "[${TAG}] schemeEvent \n $scheme")
                if (scheme.scheme == "hive" && scheme.host == "gamerid") {
                    val param = scheme.parameter
                    // A missing result_code counts as 0, so success then depends only on player
                    // being non-blank. For example, result_code=0 with an empty player yields
                    // INVALID_PARAM with AuthV4InvalidResponseData.
                    val resultCode = param["result_code"]?.toInt() ?: 0
                    val resultMsg = param["result_msg"] ?: ""
                    player = param["player"] ?: ""
                    returnResultAPI = if (resultCode == 0) {
                        if (player.isBlank()) {
                            LoggerImpl.d(TAG, "[$TAG] schemeEvent() player is empty")
                            ResultAPI(
                                ResultAPI.INVALID_PARAM,
                                ResultAPI.Code.AuthV4InvalidResponseData
                            )
                        } else {
                            ResultAPI()
                        }
                    } else {
                        LoggerImpl.d(TAG, "[$TAG] schemeEvent() InvalidResponseData resultCode: ${resultCode}, resultMsg: ${resultMsg}")
                        ResultAPI(
                            ResultAPI.INVALID_PARAM,
                            ResultAPI.Code.AuthV4InvalidResponseData
                        )
                    }
                    dismiss()
                    return true
                }
                return false
            }

            // Any load failure is reported as a network error and closes the dialog, replacing
            // whatever result was set before.
            override fun receivedErrorEvent(view: WebView, errorCode: Int, description: String?, failingUrl: String?) {
                val log = """
                    
                    receivedErrorEvent()
                    errorCode: $errorCode
                    description: $description
                    failingUrl: $failingUrl
                    
                """.trimIndent()
                LoggerImpl.d(TAG, log)
                returnResultAPI =
                    ResultAPI(
                        ResultAPI.NETWORK,
                        ResultAPI.Code.AuthV4NetworkError
                    )
                dismiss()
            }
        }
    }

    private fun loadUrl() {
        if (basePostData != null) {
            // postUrl sends the JSON text as the request body, and without post data a plain load
            // is done instead.
            webView.postUrl(url, basePostData.toString().toByteArray(Charsets.UTF_8))
        } else {
            webView.loadUrl(url)
        }
    }

    override fun dismiss() {
        // webView may not be set yet if dismiss runs before onCreate, which is why isInitialized
        // is checked first.
        if (this::webView.isInitialized && webView.isShown) {
            webView.stopLoading()
        }

        // Posting to the main looper delays the listener until after this method, including
        // super.dismiss, has returned.
        Handler(Looper.getMainLooper()).post {
            if (returnResultAPI == null) {
                dismissListener.onDismiss(ResultAPI(ResultAPI.UNDEFINED, ResultAPI.Code.CommonUnknown, "AuthV4GamerIdGamerIdDialog resultAPI not set"), player)
            } else {
                dismissListener.onDismiss(returnResultAPI!!, player)
            }
        }
        super.dismiss()
    }

    /**
     * A back press is reported as a user cancel rather than closing the dialog without a result.
     */
    override fun onBackPressed() {
        returnResultAPI = ResultAPI(
            ResultAPI.CANCELED,
            ResultAPI.Code.AuthV4CancelDialog
        )
        dismiss()
    }
}
