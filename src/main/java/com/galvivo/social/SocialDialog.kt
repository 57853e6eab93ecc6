package com.galvivo.social

import android.app.Activity
import android.app.Dialog
import android.graphics.Bitmap
import android.os.Bundle
import android.webkit.WebView
import androidx.core.widget.ContentLoadingProgressBar
import com.galvivo.ResultAPI
import com.galvivo.SocialHive
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.service.R
import com.galvivo.standalone.HiveLifecycle
import com.galvivo.ui.HiveWebView
import com.galvivo.ui.HiveWebViewClient
import com.galvivo.ui.Scheme
import com.galvivo.ui.view.HiveAnimationButton
import com.prilerex.hiveprotocol.UrlManager
import com.prilerex.hivecore.HiveKeys
import org.json.JSONObject

/**
 * A social web page (home, profile, messages, customer center, the sign-in hub) over the game.
 * The page gets the player's data posted; it hands its answer back with c2shub://close?key=value...
 * (error_code other than 0 is a refusal). The close button and the back key on the first page
 * report CANCELED. The listener hears once, then the dialog closes; a dismiss from outside (its
 * host going away) reports nothing.
 */
class SocialDialog(
    private val activity: Activity,
    private val url: String,
    fullscreen: Boolean,
    private val listener: SocialHive.ShowHiveDialogDataListener
) : Dialog(activity, if (fullscreen) android.R.style.Theme_Black_NoTitleBar_Fullscreen else android.R.style.Theme_Black_NoTitleBar) {

    private var additional: String? = null
    private var anchor: String? = null
    /**
     * Guards the listener, so it hears at most once even when a close tap and a page close race.
     */
    private var reported = false
    private lateinit var webView: HiveWebView
    private lateinit var progressBar: ContentLoadingProgressBar

    /** additional goes to the page as its param (the chatbot's or the hub's options). */
    constructor(activity: Activity, url: String, additional: String, fullscreen: Boolean, listener: SocialHive.ShowHiveDialogDataListener) :
            this(activity, url, fullscreen, listener) {
        this.additional = additional
    }

    /** The customer center; MYINQUIRY opens it at the player's own inquiries. */
    constructor(activity: Activity, type: SocialHive.HiveDialogType, fullscreen: Boolean, listener: SocialHive.ShowHiveDialogDataListener) :
            this(activity, UrlManager.CustomerCenter.inquiry, fullscreen, listener) {
        if (type == SocialHive.HiveDialogType.MYINQUIRY) anchor = "INQUIRIES"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.hive_authv4_social_dialog)
        findViewById<HiveAnimationButton>(R.id.closeButton).setOnClickedListener { close(canceled(), null) }
        progressBar = findViewById(R.id.progressBar)
        // The bar stays hidden until the first page starts loading.
        progressBar.hide()
        webView = findViewById(R.id.webView)
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        webView.webViewClient = SocialWebViewClient()
        val postData = JSONObject().apply {
            put(HiveKeys.KEY_vid, HiveLifecycle.getAccount().vid)
            put(HiveKeys.KEY_vid_type, HiveLifecycle.getAccount().vidType)
            // The cookies go as a nested object, parsed back from getDefaultData's JSON text.
            put(HiveKeys.KEY_cookies, JSONObject(HiveGraph.getDefaultData()))
            put(HiveKeys.KEY_game_language, ConfigurationImpl.getHiveLanguage())
            // anchor and param are null unless a secondary constructor set them, and put with null
            // leaves the key out.
            put(HiveKeys.KEY_anchor, anchor)
            put(HiveKeys.KEY_param, additional)
        }
        LoggerImpl.d("[SocialDialog] url = $url")
        // The page is opened with a POST whose body is the JSON text.
        webView.postUrlCI(url, postData.toString().toByteArray())
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // Back first walks the page's own history; only on the first page does it close as
        // canceled.
        if (webView.canGoBack()) webView.goBack() else close(canceled(), null)
    }

    private fun canceled() = ResultAPI(ResultAPI.CANCELED, ResultAPI.Code.SocialHIVESocialDialogClosed, "User Cancel")

    private fun close(result: ResultAPI, data: JSONObject?) {
        if (reported) return
        reported = true
        listener.onShowHiveDialogWithData(result, data)
        // The dialog is dismissed after the listener. A dismiss from outside skips close, so it
        // reports nothing.
        dismiss()
    }

    private inner class SocialWebViewClient : HiveWebViewClient() {
        override fun schemeEvent(view: WebView, scheme: Scheme): Boolean {
            // Returning false leaves every other scheme and host to the base client.
            if (scheme.scheme != "c2shub" || scheme.host != "close") return false
            val data = JSONObject(scheme.parameter)
            // A missing error_code counts as 0, which is success. For example
            // {"error_code":3,"error_msg":"x"} closes as RESPONSE_FAIL with "x", and data reaches
            // the listener either way.
            val errorCode = data.optInt("error_code", 0)
            close(if (errorCode == 0) ResultAPI() else ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.SocialHIVEResponseFail, data.optString("error_msg")), data)
            return true
        }

        override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
            super.onPageStarted(view, url, favicon)
            progressBar.show()
        }

        override fun onPageFinished(view: WebView, url: String) {
            super.onPageFinished(view, url)
            progressBar.hide()
        }
    }
}
