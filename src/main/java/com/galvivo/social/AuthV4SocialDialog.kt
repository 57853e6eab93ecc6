/*
 * Shows a full-screen dialog that hosts a customer-center web page in a HiveWebView and connects
 * that page to native features. Once the dialog is shown, the show listener posts the inquiry URL
 * with a JSON body holding the account, cookies, language, theme and, depending on the type, an
 * anchor or a chatbot payload. The inner client routes navigation: http and https links load in
 * place, c2shub links for pictures or an external browser are handled natively, and other links go
 * to the system as view intents. The activity's requested orientation is saved in onCreate, forced
 * to portrait while a chat page is open, and restored when another page starts or the dialog is
 * dismissed. Each call to dismiss, whether from the close button or the back key, reports a
 * canceled result to the listener before the dialog closes.
 */
package com.galvivo.social

import android.app.Activity
import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import android.webkit.ConsoleMessage
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.Toast

import androidx.core.net.toUri
import androidx.core.widget.ContentLoadingProgressBar

import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.put
import com.prilerex.hiveprotocol.UrlManager
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.service.R
import com.galvivo.standalone.HiveLifecycle
import com.galvivo.ui.HiveWebView
import com.galvivo.ui.HiveWebViewClient
import com.galvivo.ui.Scheme
import com.galvivo.ui.view.HiveAnimationButton
import com.galvivo.userengagement.UserEngagementEvent

import java.util.Locale

import org.json.JSONObject

/**
 * Uses a no-title black theme so the web page fills the screen, and keeps the host activity so it
 * can change its orientation and start intents.
 */
@Suppress("MemberVisibilityCanBePrivate")
class AuthV4SocialDialog(private val activity: Activity, private val type: DialogType, private val listener: DismissListener?) : Dialog(activity, android.R.style.Theme_Black_NoTitleBar) {

    /**
     * All three types load the same inquiry URL. MYINQUIRY adds an anchor to the request body, and
     * CHATBOT can carry a payload given through the secondary constructor.
     */
    enum class DialogType(val value: String) {
        INQUIRY("inquiry"),
        MYINQUIRY("myinquiry"),
        CHATBOT("chatbot")
    }

    private val TAG = "AuthV4SocialDialog"

    private lateinit var webView: HiveWebView
    private lateinit var closeButton: HiveAnimationButton
    private lateinit var progressBar: ContentLoadingProgressBar

    /**
     * Set to the activity's requested orientation in onCreate. It is written back only when the
     * activity is currently forced to portrait, so other orientation choices are left alone.
     */
    private var originOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR

    /**
     * The load waits for the show event because Dialog calls onCreate before the show listener
     * runs, so webView is bound by then.
     */
    init {
        setOnShowListener {
            when (type) {
                DialogType.INQUIRY,
                DialogType.MYINQUIRY,
                DialogType.CHATBOT -> loadUrlCI(UrlManager.CustomerCenter.inquiry)
            }
        }
    }

    /**
     * additionalInfo is kept only for CHATBOT and dropped for the other types. This body runs
     * after the property initializers, so the null initializer of chatbotJsonString does not
     * overwrite it.
     */
    constructor(activity: Activity, type: DialogType, additionalInfo: String, listener: DismissListener?) : this(activity, type, listener) {
        when (type) {
            DialogType.CHATBOT -> {
                chatbotJsonString = additionalInfo
            }
            else -> {
            }
        }
    }

    /**
     * null means the body gets no chatbot entry. An empty string is sent as an empty param, and
     * any other value must be JSON object text because it is parsed with JSONObject.
     */
    private var chatbotJsonString: String? = null

    interface DismissListener {
        fun onDismiss(result: ResultAPI)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.hive_authv4_social_dialog)

        // Saved before any page loads, because onPageStarted may already force portrait for a chat
        // URL.
        originOrientation = activity.requestedOrientation
        onCreateView()
        onCreateWebView()
    }

    // 다이얼로그를 생성하고 멤버 객체를 초기화
    private fun onCreateView() {
        closeButton = findViewById(R.id.closeButton)
        closeButton.setOnClickedListener(object : HiveAnimationButton.OnClickedListener {
            override fun onClick() {
                dismiss()
            }
        })
        progressBar = findViewById(R.id.progressBar)
        // Hidden until the first onPageStarted, then toggled by onPageStarted and onPageFinished.
        progressBar.hide()
    }

    private fun onCreateWebView() {
        webView = findViewById(R.id.webView)
        webView.webViewClient = AuthV4SocialWebViewClient()
        webView.webChromeClient = object : WebChromeClient() {
            override fun onConsoleMessage(consoleMessage: ConsoleMessage?): Boolean {
                super.onConsoleMessage(consoleMessage)
                LoggerImpl.d(TAG, "ConsoleMessage message = ${consoleMessage?.message()}, line = ${consoleMessage?.lineNumber()}")
                // Returning true marks the console message as handled after it is logged.
                return true
            }
        }
        webView.settings.run {
            javaScriptEnabled = true
            javaScriptCanOpenWindowsAutomatically = true
            domStorageEnabled = true

            defaultTextEncodingName = "UTF-8"

            // Skips the HTTP cache, so each load of the customer-center pages goes to the network.
            cacheMode = WebSettings.LOAD_NO_CACHE
        }
    }

    private fun loadUrlCI(url: String) {
        LoggerImpl.d(TAG, "loadUrlCI() url = $url")

        // Posted so the request runs on the view's UI thread after the view is attached.
        webView.post {
            webView.postUrlCI(url, JSONObject().run {
                put(HiveKeys.KEY_vid, HiveLifecycle.getAccount().vid)
                put(HiveKeys.KEY_vid_type, HiveLifecycle.getAccount().vidType)
                put(HiveKeys.KEY_cookies, JSONObject(HiveGraph.getDefaultData()))
                put(HiveKeys.KEY_game_language, ConfigurationImpl.getHiveLanguage())
                put(HiveKeys.KEY_hive_theme, ConfigurationImpl.hiveTheme.value.lowercase(Locale.US))
                // Only MYINQUIRY sends the INQUIRIES anchor. The other types open the default
                // page.
                if (type == DialogType.MYINQUIRY) {
                    put(HiveKeys.KEY_anchor, "INQUIRIES")
                }
                if (chatbotJsonString != null) {
                    put(HiveKeys.KEY_chatbot, JSONObject().apply {
                        put(HiveKeys.KEY_action, "click_chatbot")
                        // An empty payload cannot be parsed as a JSONObject, so it is sent as a
                        // plain empty string.
                        if (chatbotJsonString!!.isEmpty()) {
                            put(HiveKeys.KEY_param, chatbotJsonString)
                        } else {
                            put(HiveKeys.KEY_param, JSONObject(chatbotJsonString))
                        }
                    }.toString())
                }

                // Adds the user-engagement entries to the same body before it is serialized.
                UserEngagementEvent.appendQueryParameters(this)

                // postUrlCI receives the body as bytes of the serialized JSON.
                toString().toByteArray()
            })
        }
    }

    internal fun loadUrl(url: String) {
        LoggerImpl.d(TAG, "loadUrl() url = $url")
        // Also used to run javascript: URLs that return results to the page, so it is posted to
        // the view's thread.
        webView.post { webView.loadUrl(url) }
    }

    private fun showToast(message: String?) {
        // Null, empty and whitespace-only messages are dropped. runOnUiThread lets callers on any
        // thread show a toast.
        if (message.isNullOrBlank()) {
            return
        }
        activity.runOnUiThread {
            Toast.makeText(activity, message, Toast.LENGTH_SHORT).show()
        }
    }

    override fun dismiss() {
        LoggerImpl.d(TAG, "dismiss()")
        // dismiss can be called before onCreate has bound the view, so the web view cleanup runs
        // only once it exists.
        if (::webView.isInitialized) {
            webView.stopLoading()
            if (activity.requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                activity.requestedOrientation = originOrientation
            }
        }

        // Posting to the main looper lets the listener and the real dismiss run on the main
        // thread, in that order.
        Handler(Looper.getMainLooper()).post {
            listener?.onDismiss(ResultAPI(ResultAPI.CANCELED, ResultAPI.Code.SocialHIVESocialDialogClosed, "User Cancel"))

            super.dismiss()
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back first moves one step back in the page history. Only on the first page does it
            // close the dialog, and in both cases the key is consumed.
            if (webView.canGoBackOrForward(-1)) {
                webView.goBackOrForward(-1)
                return true
            } else {
                dismiss()
                return true
            }
        }
        return super.onKeyDown(keyCode, event)
    }

    // 웹뷰에서 일어나는 여러가지 이벤트를 처리
    inner class AuthV4SocialWebViewClient : HiveWebViewClient() {
        /**
         * Returns false for http and https links and whenever an exception is thrown. Every other
         * link returns true, whether or not an activity could open it.
         */
        override fun schemeEvent(view: WebView, scheme: Scheme): Boolean {
            return try {
                LoggerImpl.d(TAG, "schemeEvent url = ${scheme.url}")
                val uri = scheme.url.toUri()
                val scheme = uri.scheme
                val query = uri.query
                LoggerImpl.d("schemeEvent uriScheme = $scheme, query = $query")

                val queryParams = JSONObject()
                queryParams.run {
                    if (query.isNullOrBlank().not()) {
                        // Example: a query of "type=camera&quality=80" gives
                        // {"type":"camera","quality":"80"}. A piece without "=" is skipped, and
                        // only the first "=" splits, so "a=b=c" becomes a with the value "b=c".
                        query!!.split("&".toRegex()).dropLastWhile { it.isEmpty() }.forEach {
                            val keyValue = it.split("=".toRegex(), 2).toTypedArray()
                            if (keyValue.size == 2) {
                                queryParams.put(keyValue[0], keyValue[1])
                            }
                        }
                    }
                }

                when (scheme) {
                    "http", "https" -> {
                        // Plain web links are not handled here, so the WebView loads them itself.
                        false
                    }
                    "c2shub" -> {
                        val host = uri.host
                        val path = uri.path ?: ""
                        LoggerImpl.d("schemeEvent host = $host, path = $path")

                        if (host == "getpicture") {
                            handleGetPictureScheme(queryParams)
                            true
                        } else if (host == "openbrowser") {
                            handleOpenBrowserScheme(queryParams)
                            true
                        } else {
                            // Any other c2shub host is passed on as a view intent. If no app can
                            // handle it, the user sees a toast instead of an error.
                            try {
                                val intent = Intent(Intent.ACTION_VIEW)
                                intent.data = uri
                                activity.startActivity(intent)
                            } catch (e: ActivityNotFoundException) {
                                e.printStackTrace()
                                showToast("Application does not exist.")
                            }
                            true
                        }
                    }
                    else -> {
                        // Other schemes, such as links into other apps, are handed to the system
                        // the same way.
                        try {
                            val intent = Intent(Intent.ACTION_VIEW)
                            intent.data = uri
                            activity.startActivity(intent)
                        } catch (e: ActivityNotFoundException) {
                            e.printStackTrace()
                            showToast("Application does not exist.")
                        }
                        true
                    }
                }
            } catch (e: Exception) {
                // A failure while parsing or routing falls back to the default handling of the
                // WebView.
                false
            }
        }

        override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
            super.onPageStarted(view, url, favicon)
            LoggerImpl.d(TAG, "AuthV4SocialWebViewClient onPageStarted url = $url")
            progressBar.show()

            // Only the scheme, host and path are compared, so a chat URL still forces portrait
            // when it has query parameters.
            if (getUrlWithoutParameters(url).contains(UrlManager.Chatbot.chat)) {
                activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            } else {
                // Leaving a chat page restores the saved orientation, but only if portrait is
                // still in effect.
                if (activity.requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                    activity.requestedOrientation = originOrientation
                }
            }
        }

        override fun onPageFinished(view: WebView, url: String) {
            super.onPageFinished(view, url)
            LoggerImpl.d(TAG, "AuthV4SocialWebViewClient onPageFinished url = $url")
            progressBar.hide()
        }

        override fun receivedErrorEvent(view: WebView, errorCode: Int, description: String?, failingUrl: String?) {
            LoggerImpl.d(TAG, "AuthV4SocialWebViewClient receivedErrorEvent error($errorCode):$description}")
            // A null description is still shown, as "Error : null", because the message itself is
            // never blank.
            showToast("Error : " + description)
        }

        private fun getUrlWithoutParameters(url: String): String {
            val uri = url.toUri()
            return Uri.Builder().scheme(uri.scheme).authority(uri.authority).path(uri.path).build().toString()
        }

        // [WebView] Open Photo Gallery and return base64 String
        // [WebView] Open Camera and return base64 String
        private fun handleGetPictureScheme(params: JSONObject) {
            LoggerImpl.d(TAG, "handleGetPictureScheme [$params]")

            // [option]  default is gallery
            //   - camera: open camera
            //   - gallery: open photo gallery
            val type = params.optString("type", "gallery")

            // [option] default is 500
            val maxLongSize = params.optInt("maxLongSize", 500)

            // [option] default is JPEG
            val outputFileType = params.optString("outputFileType", "JPEG")

            // [option] default is 100
            val quality = params.optInt("quality", 100)

            // A type that is neither camera nor gallery starts nothing, and the page receives no
            // callback.
            if (type == "camera") {
                HivePicture.getPictureFromCamera(maxLongSize, outputFileType, quality, object : HivePicture.HivePictureResultListener {
                    override fun onHivePictureResult(result: ResultAPI, base64encodeString: String?) {
                        // On success the page gets the base64 image, and on failure it gets an
                        // empty string, through getPictureCallback.
                        loadUrl("javascript:window['native'].getPictureCallback('${base64encodeString.takeIf { result.isSuccess() } ?: ""}')")
                    }
                })
            } else if (type == "gallery") {
                HivePicture.getPictureFromGallery(maxLongSize, outputFileType, quality, object : HivePicture.HivePictureResultListener {
                    override fun onHivePictureResult(result: ResultAPI, base64encodeString: String?) {
                        loadUrl("javascript:window['native'].getPictureCallback('${base64encodeString.takeIf { result.isSuccess() } ?: ""}')")
                    }
                })
            }
        }

        // [WebView] Open the URL with an external browser
        private fun handleOpenBrowserScheme(params: JSONObject) {
            LoggerImpl.d(TAG, "handleOpenBrowserScheme [$params]")

            // A missing url becomes an empty string. If no activity can open the resulting URI,
            // the user sees the browser toast.
            val url = params.optString("url")
            try {
                val intent = Intent(Intent.ACTION_VIEW)
                intent.data = url.toUri()
                activity.startActivity(intent)
            } catch (e: ActivityNotFoundException) {
                showToast("Browser does not exist.")
            }
        }
    }
}
