/*
 * Shows a full-screen translucent dialog holding a web view that loads a page by GET, or by POST
 * when postData is non-blank, and reports one outcome to a listener when the dialog closes.
 * Navigation events pass through WebViewCallBack. Its schemeEvent checks each intercepted URL
 * against the configured scheme and host, the "hive" and "c2shub" schemes, and the https redirect
 * host, in that order. Handlers store the chosen value in select and dismiss. AuthV4Dialog.dismiss
 * then posts onWebViewFinish(select) when webViewErrorCode is zero, or onReceivedError otherwise.
 * The full constructor builds the dialog and web view, so it must run before show or loadWebView.
 */
package com.galvivo.authv4

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.ProgressBar
import com.prilerex.hiveprotocol.UrlManager
import com.galvivo.AuthV4
import com.galvivo.AuthV4.TAG
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.base.Property
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.social.HivePicture
import com.galvivo.ui.DialogResizer
import com.galvivo.ui.HiveWebView
import com.galvivo.ui.HiveWebViewClient
import com.galvivo.ui.R
import com.galvivo.ui.Resource
import com.galvivo.ui.Scheme
import com.galvivo.ui.Util
import com.galvivo.ui.view.HiveAnimationButton
import java.io.UnsupportedEncodingException

open class AuthV4WebViewDialog {
    /**
     * Assigned only in createWebViewDialog; the one-argument constructor leaves it unset, so
     * loadWebView, setWebViewSettings and internalBackPressed throw until a dialog has been built.
     */
    internal lateinit var webView: HiveWebView
    internal var progressBar: ProgressBar? = null
    internal lateinit var webViewDialog: AuthV4Dialog
    var dialogResizer: DialogResizer? = null
    private var isShowing = false
    internal var activity: Activity
    internal var url: String = ""
    /**
     * Read by createWebViewDialog when it styles the close button, so it must be set before that
     * call, as the full constructor does.
     */
    internal var closeButtonType: CloseButtonType = CloseButtonType.TYPE_NORMAL
    internal var loadingText: String? = "Loading..."
    internal var webViewDescription: String? = null
    internal var webViewFailingUrl: String? = null
    /**
     * Matched in schemeEvent (only together with the https scheme) and again in
     * handleSignInAppleScheme.
     */
    internal val SIGN_IN_APPLE_REDIRECT_URI = "www.withhive.com"
    /**
     * Zero means no error; receivedErrorEvent sets it, including on timeout, and
     * AuthV4Dialog.dismiss uses it to pick which listener method to call.
     */
    internal var webViewErrorCode = 0

    /**
     * A non-blank value makes loadWebView send it as a UTF-8 POST body instead of a plain GET.
     */
    internal var postData: String? = null
    /**
     * When an intercepted URL has both this scheme and the host below, that URL becomes the result
     * and the dialog closes.
     */
    internal var scheme: String? = null
    internal var host: String? = null
    /**
     * Result handed to onWebViewFinish: the full URL for a matched scheme or a closing hive URL,
     * the code parameter for the redirect host, or null when nothing was chosen.
     */
    internal var select: String? = null

    //--------------------------------------------------------------------------------------------
    //- Listener
    //-------------------------------------------------------------------------------------------------
    enum class CloseButtonType {
        /**
         * TYPE_NONE hides the close button and TYPE_NORMAL gives it dark animation drawables; the
         * other values keep the button as the layout defines it.
         */
        TYPE_NONE, TYPE_NORMAL, TYPE_THEME, TYPE_SIGN_IN_APPLE
    }

    /**
     * While a listener is set, each dismissal triggers exactly one of these methods, on the main
     * thread.
     */
    interface AuthV4WebViewDialogListener {
        fun onWebViewFinish(scheme: String?)
        fun onReceivedError(errorCode: Int, description: String?, failingUrl: String?)
    }

    internal var authV4WebViewDialogListener: AuthV4WebViewDialogListener? = null

    //-------------------------------------------------------------------------------------------------
    //- inner class
    //-------------------------------------------------------------------------------------------------
    inner class AuthV4Dialog : Dialog {
        constructor(context: Context) : super(context) {
            Util.setOnSystemUiVisibilityChangeListener(window?.decorView)
        }

        constructor(context: Context, themeResId: Int) : super(context, themeResId) {
            Util.setOnSystemUiVisibilityChangeListener(window?.decorView)
        }

        /**
         * Back first walks the web history; the dialog closes only when there is no page to go
         * back to.
         */
        override fun onBackPressed() {
            if (!internalBackPressed()) super.onBackPressed()
        }

        override fun dismiss() {
            progressBar?.visibility = View.GONE
            // The initialization check keeps dismiss from throwing when the dialog closes before
            // webView has been assigned.
            if (::webView.isInitialized && webView.isShown) {
                webView.stopLoading()
            }

            // Posting delays the callback until after super.dismiss() below has run, and puts it
            // on the main thread whatever thread called dismiss.
            Handler(Looper.getMainLooper()).post {
                authV4WebViewDialogListener?.let {
                    LoggerImpl.d(TAG, "[AuthV4WebViewDialog] Code check :::: $webViewErrorCode\n")
                    // Example: a timeout leaves 408 here, so the listener gets
                    // onReceivedError(408, "Webview - timeout", null); a matched redirect leaves
                    // 0, so it gets onWebViewFinish(select).
                    if (webViewErrorCode == 0) {
                        authV4WebViewDialogListener?.onWebViewFinish(select)
                    } else {
                        authV4WebViewDialogListener?.onReceivedError(webViewErrorCode, webViewDescription, webViewFailingUrl)
                    }
                    // Clearing the listener makes later dismissals report nothing.
                    authV4WebViewDialogListener = null
                }
            }
            super.dismiss()
        }
    }

    inner class WebViewCallBack : HiveWebViewClient() {
        /**
         * Starts true and is set false by onPageFinished or receivedErrorEvent; a pending timeout
         * message raises an error only while it is still true.
         */
        var webViewTimeoutFlag = true

        override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
            LoggerImpl.i(TAG, "[AuthV4WebViewDialog] \nonPageStarted: $url\n")
            progressBar?.visibility = View.VISIBLE
            // Every page start schedules a check after httpConnectTimeout seconds, converted to
            // milliseconds (30 gives 30000 ms); the flag decides whether the check reports an
            // error.
            timeoutHandler.sendEmptyMessageDelayed(0, ConfigurationImpl.httpConnectTimeout * 1000L)
            super.onPageStarted(view, url, favicon)
        }

        override fun schemeEvent(view: WebView, scheme: Scheme): Boolean {
            LoggerImpl.i(TAG, "[AuthV4WebViewDialog] \nschemeEvent: $scheme\n")
            try {
                if (this@AuthV4WebViewDialog.scheme == scheme.scheme && this@AuthV4WebViewDialog.host == scheme.host) {
                    select = scheme.url
                    webViewDialog.dismiss()
                    return true
                } else if ("hive" == scheme.scheme || "c2shub" == scheme.scheme) {
                    return handleHiveScheme(Uri.parse(scheme.url))
                } else if ("https" == scheme.scheme && SIGN_IN_APPLE_REDIRECT_URI == scheme.host) {
                    return handleSignInAppleScheme(Uri.parse(scheme.url))
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return super.schemeEvent(view, scheme)
        }

        override fun onPageFinished(view: WebView, url: String) {
            LoggerImpl.i(TAG, "[AuthV4WebViewDialog] \nonPageFinished: $url\n")
            webViewTimeoutFlag = false
            progressBar?.visibility = View.GONE
            super.onPageFinished(view, url)
        }

        /**
         * Records the error for AuthV4Dialog.dismiss to report, then closes the dialog at once.
         */
        override fun receivedErrorEvent(view: WebView, errorCode: Int, description: String?, failingUrl: String?) {
            LoggerImpl.w(TAG, "[AuthV4WebViewDialog] \nreceivedErrorEvent: $errorCode$description\n")
            webViewErrorCode = errorCode
            webViewDescription = description
            webViewFailingUrl = failingUrl
            webViewTimeoutFlag = false
            progressBar?.visibility = View.GONE
            webViewDialog.dismiss()
        }

        @SuppressLint("HandlerLeak")
        private val timeoutHandler: Handler = object : Handler(Looper.getMainLooper()) {
            override fun handleMessage(msg: Message) {
                when (msg.what) {
                    0 -> if (webViewTimeoutFlag) {
                        receivedErrorEvent(webView, 408, "Webview - timeout", null)
                    }
                }
            }
        }
    }

    /**
     * Builds no dialog; a subclass must create webViewDialog and webView before show, loadWebView
     * or back handling is used.
     */
    constructor(activity: Activity) {
        this.activity = activity
        this.loadingText = Resource.getString("hive_useragree_dialog_loading")
    }

    constructor(activity: Activity, url: String, postData: String, scheme: String?, host: String?, buttonType: CloseButtonType, onPostWebViewListener: AuthV4WebViewDialogListener) {
        LoggerImpl.dL(TAG, "[AuthV4WebViewDialog] \nurl : $url\npostData : $postData")
        LoggerImpl.dR(TAG, "[AuthV4WebViewDialog] \nurl : $url")

        this.activity = activity
        this.url = url
        // Blank post data is stored as empty, so loadWebView falls back to a GET.
        this.postData = if (postData.isBlank()) "" else postData
        this.scheme = scheme
        this.host = host
        this.closeButtonType = buttonType
        this.authV4WebViewDialogListener = onPostWebViewListener
        this.loadingText = Resource.getString("hive_useragree_dialog_loading")

        // Must come before the immersive setup below, which uses the dialog's window.
        webViewDialog = createWebViewDialog(WebViewCallBack())

        // Only for the two IdP pages: hides the navigation bar in sticky immersive mode and
        // reapplies these flags whenever the system reports the fullscreen bit cleared.
        if (UrlManager.AuthV4.viewIdp == url || UrlManager.AuthV4.viewSelectIdp == url) {
            val uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            webViewDialog.window?.decorView?.systemUiVisibility = uiOptions
            webViewDialog.window?.decorView?.setOnSystemUiVisibilityChangeListener { visibility ->
                if (visibility and View.SYSTEM_UI_FLAG_FULLSCREEN == 0) {
                    webViewDialog.window?.decorView?.systemUiVisibility = uiOptions
                }
            }
        }
    }

    /**
     * Forward the host activity's lifecycle here; the resizer is null until createWebViewDialog
     * has run, so both calls do nothing before then.
     */
    fun onResume() {
        dialogResizer?.start()
    }

    fun onPause() {
        dialogResizer?.stop()
    }

    // postData가 있다면 webview.postUrlCI()로 데이터를 전달
    internal fun loadWebView() {
        // Null or blank post data means a plain GET of url.
        if (postData.isNullOrBlank()) {
            webView.loadUrl(url)
        } else {
            try {
                webView.postUrlCI(url, postData?.toByteArray(Charsets.UTF_8))
            } catch (e: UnsupportedEncodingException) {
                e.printStackTrace()
            }
        }
    }

    open fun show() {
        LoggerImpl.d(TAG, "[AuthV4WebViewDialog] show")
        // Loading starts before the dialog is shown; the show itself is posted to the main thread.
        loadWebView()
        if (!webViewDialog.isShowing) {
            Handler(Looper.getMainLooper()).post { webViewDialog.show() }
        }
    }

    /**
     * Inflates the layout before looking up views, and assigns webView, progressBar and
     * dialogResizer as side effects. It is open so subclasses can build a different dialog.
     */
    open fun createWebViewDialog(webViewClient: HiveWebViewClient): AuthV4Dialog {
        val dialog = AuthV4Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen)

        val colorDrawable = ColorDrawable(0xFF000000.toInt())
        colorDrawable.alpha = (0xCC).toInt() // 80%

        dialog.window?.setBackgroundDrawable(colorDrawable)
        dialog.setContentView(Resource.getLayoutId(activity, "hive_authv4_dialog"))

        dialogResizer = DialogResizer(dialog)

        // View ids are resolved by name at runtime; the casts throw if the layout lacks a view or
        // it has another type.
        webView = dialog.findViewById(Resource.getViewId(activity, "hive_authv4_webview")) as HiveWebView
        progressBar = dialog.findViewById(Resource.getViewId(activity, "hive_authv4_webview_spinner")) as ProgressBar
        val closeButton: HiveAnimationButton = dialog.findViewById(Resource.getViewId(activity, "hive_authv4_close_button"))
        when (closeButtonType) {
            CloseButtonType.TYPE_NONE -> closeButton.visibility = View.GONE
            CloseButtonType.TYPE_NORMAL -> {
                closeButton.setImageResource(R.drawable.authv4_social_close_btn_down_to_up_dark)
                closeButton.setOffAnimationResourcesId(R.drawable.authv4_social_close_btn_up_to_down_dark)
                closeButton.setOnAnimationResourcesId(R.drawable.authv4_social_close_btn_down_to_up_dark)
            }
            else -> {
            }
        }

        progressBar?.visibility = View.GONE

        // Closing through this button goes through AuthV4Dialog.dismiss, so the listener still
        // gets onWebViewFinish with whatever select holds, often null.
        closeButton.setOnClickedListener(object : HiveAnimationButton.OnClickedListener {
            override fun onClicked(v: View?) {
                dialog.dismiss()
            }
        })
        // Runs last because it configures the webView found above.
        setWebViewSettings(webViewClient)

        return dialog
    }

    /**
     * A null color keeps the current background (the default is transparent), and a null
     * chromeClient leaves the existing one in place.
     */
    fun setWebViewSettings(webViewClient: HiveWebViewClient, chromeClient: WebChromeClient? = null, color: Int? = android.graphics.Color.TRANSPARENT) {
        if (color != null) {
            webView.setBackgroundColor(color)
        }
        webView.settings.builtInZoomControls = true
        webView.settings.useWideViewPort = true
        webView.settings.defaultTextEncodingName = "UTF-8"
        webView.settings.domStorageEnabled = true
        webView.setPadding(0, 0, 0, 0)
        webView.webViewClient = webViewClient
        if (chromeClient != null) {
            webView.webChromeClient = chromeClient
        }
        // JavaScript is needed for the javascript: URLs that handleHiveScheme loads to return
        // picture data; LOAD_NO_CACHE makes each load fetch from the network.
        webView.settings.javaScriptEnabled = true
        webView.settings.cacheMode = WebSettings.LOAD_NO_CACHE
    }

    //-------------------------------------------------------------------------------------------------
    //- 이벤트 처리
    //-------------------------------------------------------------------------------------------------
    internal open fun internalBackPressed(): Boolean {
        // Returns true when it has consumed the back press, so AuthV4Dialog skips its default
        // close.
        if (webView.canGoBack()) {
            webView.goBack()
            return true
        }
        progressBar?.visibility = View.GONE
        if (webView.isShown) {
            webView.stopLoading()
        }
        return false
    }

    /**
     * Every path returns true, so the web view never loads a hive URL itself. getpicture keeps the
     * dialog open, login and close close it by default, and openbrowser stays open by default.
     * logout decides later, in its asynchronous callback.
     */
    internal fun handleHiveScheme(uri: Uri): Boolean {
        LoggerImpl.dL(TAG, "[AuthV4WebViewDialog] \nhandleHiveScheme: $uri\n")
        LoggerImpl.dR(TAG, "[AuthV4WebViewDialog] \nhandleHiveScheme: " + uri.toString().length + "\n")
        var close = true
        var redirect: String? = null
        when (uri.host) {
            "getpicture" -> {
                // A missing type returns null without throwing, so neither picture branch runs but
                // the dialog still stays open; "gallery" is used only if the lookup throws.
                val param_type: String? = try {
                    getQueryParameter(uri, "type")
                } catch (e: Exception) {
                    e.printStackTrace()
                    "gallery"
                }
                // Example: maxLongSize=abc throws NumberFormatException and gives 500; an absent
                // parameter parses the default "500".
                val param_maxSize: Int = try {
                    Integer.parseInt(getQueryParameter(uri, "maxLongSize") ?: "500")
                } catch (e: Exception) {
                    e.printStackTrace()
                    500
                }
                val param_outputFileType: String = try {
                    getQueryParameter(uri, "outputFileType") ?: "JPEG"
                } catch (e: Exception) {
                    e.printStackTrace()
                    "JPEG"
                }
                val param_quality: Int = try {
                    Integer.parseInt(getQueryParameter(uri, "quality") ?: "100")
                } catch (e: Exception) {
                    e.printStackTrace()
                    100
                }

                if (param_type == "camera") {
                    HivePicture.getPictureFromCamera(param_maxSize, param_outputFileType, param_quality, object : HivePicture.HivePictureResultListener {
                        override fun onHivePictureResult(result: ResultAPI, base64encodeString: String?) {
                            // The page gets the Base64 image through its
                            // window['native'].getPictureCallback; a failed result or a null
                            // string passes an empty string instead.
                            webView.loadUrl("javascript:window['native'].getPictureCallback('${(if (result.isSuccess()) base64encodeString else null) ?: ""}')")
                        }
                    })
                } else if (param_type == "gallery") {
                    HivePicture.getPictureFromGallery(param_maxSize, param_outputFileType, param_quality, object : HivePicture.HivePictureResultListener {
                        override fun onHivePictureResult(result: ResultAPI, base64encodeString: String?) {
                            webView.loadUrl("javascript:window['native'].getPictureCallback('${(if (result.isSuccess()) base64encodeString else null) ?: ""}')")
                        }
                    })
                }
                close = false
            }
            "login" -> {
                var uid: String? = null
                var memberKey: String? = null
                var sessionKey: String? = null
                var profileName: String? = null
                var profileImg: String? = null
                try {
                    // Absent "close" means true, so a login closes the dialog unless the page asks
                    // otherwise.
                    close = uri.getBooleanQueryParameter("close", true)
                    sessionKey = getQueryParameter(uri, "sessionkey")
                    uid = getQueryParameter(uri, "uid")
                    getQueryParameter(uri, "did")
                    memberKey = getQueryParameter(uri, "member")
                    redirect = getQueryParameter(uri, "redirect")
                    profileName = getQueryParameter(uri, "profile_name")
                    profileImg = getQueryParameter(uri, "profile_img")
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                // The session values are saved and written only when a member key came back; uid
                // and the others may still be null.
                if (!memberKey.isNullOrBlank()) {
                    Property.INSTANCE.setValue(AuthV4Keys.HIVE_UID, uid)
                    Property.INSTANCE.setValue(AuthV4Keys.HIVE_SESSION, sessionKey)
                    Property.INSTANCE.setValue(AuthV4Keys.HIVE_MEMBER_SESSION, memberKey)
                    Property.INSTANCE.setValue(AuthV4Keys.HIVE_PROFILE_NAME, profileName)
                    Property.INSTANCE.setValue(AuthV4Keys.HIVE_PROFILE_IMG, profileImg)
                    Property.INSTANCE.writeProperties()
                }
            }
            "openbrowser" -> try {
                // Absent "close" means false here; any exception while opening the browser forces
                // the dialog to close.
                close = uri.getBooleanQueryParameter("close", false)
                val browserIntent = Intent(Intent.ACTION_VIEW)
                browserIntent.data = Uri.parse(getQueryParameter(uri, "url"))
                activity.startActivity(browserIntent)
            } catch (e: Exception) {
                e.printStackTrace()
                close = true
            }
            "logout" -> {
                // The result is not inspected; the callback applies the same close and redirect
                // rules as the shared code below.
                AuthV4Impl.disconnect(AuthV4.ProviderType.HIVE, object : AuthV4.AuthV4DisconnectListener {
                    override fun onAuthV4Disconnect(result: ResultAPI) {
                        var close = true
                        var redirect: String? = null
                        try {
                            close = uri.getBooleanQueryParameter("close", true)
                            redirect = getQueryParameter(uri, "redirect")
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }

                        if (close) {
                            select = uri.toString()
                            webViewDialog.dismiss()
                        } else if (!redirect.isNullOrBlank()) {
                            webView.loadUrl(redirect!!)
                        }
                    }
                })

                // Returns early so the shared close logic below does not run before the disconnect
                // finishes.
                return true
            }
            "close" -> {
            }
        }
        // With close, the full hive URL becomes the result and the dialog closes; otherwise a
        // non-blank redirect is loaded in place.
        if (close) {
            select = uri.toString()
            webViewDialog.dismiss()
        } else if (!redirect.isNullOrBlank()) {
            LoggerImpl.dL("[AuthV4WebViewDialog] redirect : $redirect")
            LoggerImpl.dR("[AuthV4WebViewDialog] redirect")
            webView.loadUrl(redirect!!)
        }
        return true
    }

    internal fun handleSignInAppleScheme(uri: Uri): Boolean {
        LoggerImpl.iL(TAG, "[AuthV4WebViewDialog] \nhandleSignInAppleScheme: $uri\n")
        LoggerImpl.iR(TAG, "[AuthV4WebViewDialog] \nhandleSignInAppleScheme: " + uri.toString().length + "\n")
        when (uri.host) {
            // schemeEvent calls this only for this host, so this branch is the one that runs.
            SIGN_IN_APPLE_REDIRECT_URI -> {
                var code: String? = ""
                try {
                    code = getQueryParameter(uri, "code")
                    getQueryParameter(uri, "error")
                    getQueryParameter(uri, "state")
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                // The code parameter becomes the result and is null if the redirect carried none;
                // the outer dismiss then closes the dialog if it exists.
                select = code
                dismiss()
            }
            else -> {
            }
        }
        return true
    }

    /**
     * Returns null for a null uri or an absent key.
     */
    internal fun getQueryParameter(uri: Uri?, key: String): String? {
        var param: String? = null
        if (uri != null) {
            param = uri.getQueryParameter(key)
        }
        return param
    }

    //-------------------------------------------------------------------------------------------------
    //- getter / setter
    //-------------------------------------------------------------------------------------------------

    open fun isShowing(): Boolean {
        // Reports false until a dialog has been built.
        return if (::webViewDialog.isInitialized) webViewDialog.isShowing else false
    }

    open fun dismiss() {
        if (::webViewDialog.isInitialized) webViewDialog.dismiss()
    }

    internal open fun setShowing(isShowing: Boolean) {
        this@AuthV4WebViewDialog.isShowing = isShowing
    }
}
