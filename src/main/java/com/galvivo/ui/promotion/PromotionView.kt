package com.galvivo.ui.promotion

import android.annotation.SuppressLint
import android.app.Activity
import android.graphics.Bitmap
import android.view.View
import android.webkit.WebView
import android.widget.FrameLayout
import com.prilerex.hivecore.Configuration
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.ui.HiveWebViewClient
import com.galvivo.ui.Resource
import com.galvivo.ui.Scheme
import org.json.JSONObject

/**
 * One promotion page in a web view, with the buttons its layout offers: close, "not today"
 * (force), and back, forward and refresh. The layout and its ids are looked up by name.
 *
 * Scheme links of the page go to the scheme function; the buttons go to the ButtonClickedListener.
 */
abstract class PromotionView(
    protected val activity: Activity,
    private val layoutName: String,
    val url: String,
    val webViewInfo: WebViewInfo?,
    private val forced: String
) : FrameLayout(activity) {

    private var webView: WebView? = null
    protected var schemeEventFunc: ((Scheme) -> Boolean)? = null
        private set
    private var postData: String? = null
    protected var buttonClickedListener: ButtonClickedListener? = null
        private set

    /** Names of the ids in the layout; a name the layout lacks leaves that button out. */
    protected abstract val webViewId: String
    protected abstract val closeButtonId: String
    protected open val forceButtonId: String? = null
    protected open val navigationButtonIds: Array<String>? = null
    protected open val progressId: String? = null

    interface ButtonClickedListener {
        fun onForce(type: String, pid: Int)
        fun onClose()
    }

    fun getWebView(): WebView? = webView

    fun setSchemeEventFunc(f: (Scheme) -> Boolean) {
        schemeEventFunc = f
    }

    fun setMPostdata(postData: String) {
        this.postData = postData
    }

    fun setOnButtonClickedListener(listener: ButtonClickedListener) {
        buttonClickedListener = listener
    }

    /** Loads the page, posting the post data when there is one. */
    open fun show() {
        // createView runs only while no web view exists; later calls just load the page again.
        if (webView == null) createView()
        val data = postData
        // With post data the page is requested by POST, and the body is the data in UTF-8,
        // Kotlin's default charset.
        if (data == null) webView?.loadUrl(url) else webView?.postUrl(url, data.toByteArray())
    }

    /** Builds the layout again (after a configuration change) and reloads the page. */
    fun reCreate() {
        // The old views go first, or inflate would add a second copy of the layout.
        removeAllViews()
        createView()
        show()
    }

    /**
     * A null name, meaning an optional id left unset, gives null, so that button is left out.
     */
    protected fun <T : View> find(name: String?): T? =
        if (name == null) null else findViewById(Resource.getViewId(context, name))

    @SuppressLint("SetJavaScriptEnabled")
    protected open fun createView() {
        inflate(context, Resource.getLayoutId(context, layoutName), this)
        val progress = find<View>(progressId)
        // A layout without the web view id leaves webView null, and nothing is loaded.
        webView = find<WebView>(webViewId)?.apply {
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            webViewClient = object : HiveWebViewClient() {
                // Without a scheme function every scheme link returns false here.
                override fun schemeEvent(view: WebView, scheme: Scheme): Boolean =
                    schemeEventFunc?.invoke(scheme) ?: false

                override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                    super.onPageStarted(view, url, favicon)
                    progress?.visibility = View.VISIBLE
                }

                override fun onPageFinished(view: WebView, url: String) {
                    super.onPageFinished(view, url)
                    progress?.visibility = View.GONE
                }

                override fun receivedErrorEvent(view: WebView, errorCode: Int, description: String?, failingUrl: String?) {
                    LoggerImpl.w("[PromotionView] page error $errorCode : $failingUrl")
                    // A page error replaces the page with the bundled error page in the game
                    // language.
                    view.loadUrl("file:///android_res/raw/hive_error_embed.html?lang=" + Configuration.gameLanguage)
                }
            }
        }
        find<View>(closeButtonId)?.setOnClickListener { buttonClickedListener?.onClose() }
        // A forced show ignores the "not today" mark, so it offers no such button.
        find<View>(forceButtonId)?.run {
            visibility = if (forced == "on") View.GONE else View.VISIBLE
            setOnClickListener {
                // onForce is called before onClose. A page without WebViewInfo only closes.
                webViewInfo?.let { buttonClickedListener?.onForce(it.typeWebView, it.pid) }
                buttonClickedListener?.onClose()
            }
        }
        // At least three names are needed, read as prev, next and refresh in that order; a shorter
        // array throws.
        navigationButtonIds?.let { (prev, next, refresh) ->
            find<View>(prev)?.setOnClickListener { webView?.run { if (canGoBack()) goBack() } }
            find<View>(next)?.setOnClickListener { webView?.run { if (canGoForward()) goForward() } }
            find<View>(refresh)?.setOnClickListener { webView?.reload() }
        }
    }

    /** One view entry of the promotion server's answer. */
    class WebViewInfo(val originJson: JSONObject) {
        /**
         * Missing keys give "" or 0 through optString and optInt, never an exception.
         */
        val url: String = originJson.optString("url")
        val style: String = originJson.optString("style")
        val typeWebView: String = originJson.optString("type_webview")
        val pid: Int = originJson.optInt("pid")
        val contentKey: String = originJson.optString("content_key")
        /**
         * Appearance and WebBanner are null when their objects are absent.
         */
        val appearance: Appearance? = originJson.optJSONObject("appearance")?.let { Appearance(it.optString("type")) }
        val webBanner: WebBanner? = originJson.optJSONObject("web_banner")?.let { WebBanner(it.optInt("use")) }
        val bannerDetail: JSONObject? = originJson.optJSONObject("banner_detail")

        class Appearance(val type: String)
        class WebBanner(val use: Int)

        override fun toString() = "WebViewInfo$originJson"
    }
}
