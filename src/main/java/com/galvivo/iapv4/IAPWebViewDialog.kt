package com.galvivo.iapv4

import android.app.Activity
import android.app.Dialog
import android.net.Uri
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.base.Property
import com.galvivo.iapv4.lebi.LebiOnWXPay
import org.json.JSONObject

/**
 * Full-screen web page of the IAP server (market selection, Lebi charge). The page is loaded with
 * a POST of params. It answers by navigating to an "interwork://hive/iap..." address: a
 * market_id query parameter selects that market (kept in the Property "iapv4.selected_market"),
 * "/iap/wechatpay" starts a WeChat Pay top-up (LebiOnWXPay), and any such address closes the
 * page. onClose runs once, however the dialog is dismissed.
 */
class IAPWebViewDialog(
    private val activity: Activity,
    private val actionType: ACTION_TYPE,
    private val url: String,
    private val params: String,
    private val onClose: () -> Unit
) : Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen) {

    enum class ACTION_TYPE { ACTION_PAYMENT, ACTION_CHARGE }

    /**
     * Keeps onClose to a single call even if the dialog is shown and dismissed again.
     */
    private var closed = false

    init {
        val webView = WebView(activity).apply {
            layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            settings.javaScriptEnabled = true
            webViewClient = object : WebViewClient() {
                // Returning false lets the WebView load any address other than the interwork ones
                // itself.
                override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean =
                    handleUrl(request.url)
            }
        }
        setContentView(webView)
        setOnDismissListener {
            if (!closed) {
                closed = true
                onClose()
            }
        }
        LoggerImpl.d("[HiveIAP] IAPWebViewDialog $actionType: $url")
        // Kotlin's toByteArray uses UTF-8, and those bytes form the POST body.
        webView.postUrl(url, params.toByteArray())
    }

    internal fun handleUrl(uri: Uri): Boolean {
        // startsWith also accepts paths such as "/iapx". Scheme and host must match exactly.
        if (uri.scheme != "interwork" || uri.host != "hive" || uri.path?.startsWith("/iap") != true) return false
        if (uri.path == "/iap/wechatpay") {
            // The Lebi charge page hands over a WeChat Pay order; the page closes with its result.
            LebiOnWXPay.purchaseLebiOnWechat(activity, uri, object : LebiOnWXPay.OnWXPayListener {
                // The dialog stays open until WeChat Pay answers. Success, cancel and failure each
                // close it.
                override fun onPurchaseSuccess(data: JSONObject?) = dismiss()
                override fun onPurchaseCancel(data: JSONObject?) = dismiss()
                override fun onPurchaseFail(data: JSONObject?) = dismiss()
            })
            return true
        }
        // A missing or non-numeric market_id changes nothing, but the page still closes.
        uri.getQueryParameter("market_id")?.toIntOrNull()?.let { marketId ->
            LoggerImpl.i("[HiveIAP] IAPWebViewDialog selected market: $marketId")
            IAPV4Impl.selectedMarket = marketId
            // Stored so that the selection survives a restart.
            Property.INSTANCE.setValue("iapv4.selected_market", marketId.toString())
            Property.INSTANCE.writeProperties()
        }
        dismiss()
        return true
    }
}
