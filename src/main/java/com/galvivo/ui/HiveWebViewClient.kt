/*
 * Extends WebViewClient to log page and request activity, serve image requests from
 * HiveResourceLoader, and route navigation and errors to overridable hooks. onPageStarted stores a
 * start time per URL in timeLogMap, which onPageFinished reads to log how long the load took. Both
 * shouldInterceptRequest overloads go through hiveResourceHandle, and both
 * shouldOverrideUrlLoading overloads go through hiveSchemeHandle, which wraps the URI in a Scheme
 * and passes it to schemeEvent. Main-frame load errors go to receivedErrorEvent, which subclasses
 * override.
 */
package com.galvivo.ui

import android.graphics.Bitmap
import android.net.Uri
import android.net.http.SslError
import android.webkit.MimeTypeMap
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast

import com.prilerex.hivecore.HiveCoreInitProvider
import com.prilerex.hivecore.Logger
import com.galvivo.ui.cache.HiveResourceLoader

import java.io.ByteArrayInputStream

open class HiveWebViewClient : WebViewClient() {

    private val currentTimeMillis
        get() = System.currentTimeMillis()

    /**
     * Keyed by the exact URL string. A restart of the same URL overwrites its entry, and entries
     * are never removed.
     */
    private val timeLogMap: MutableMap<String, Long> = mutableMapOf()

    override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
        Logger.d("[HiveWebViewClient] onPageStarted : $url")
        timeLogMap[url] = currentTimeMillis
        // Runs on every page start, before the WebView's own handling.
        HiveResourceLoader.delayed()
        super.onPageStarted(view, url, favicon)
    }

    override fun onPageFinished(view: WebView, url: String) {
        // If a page started at 1000 ms and finishes at 1450 ms, this logs "450 Millis". A URL with
        // no recorded start logs "unknown".
        Logger.d("[HiveWebViewClient] onPageFinished : $url (${timeLogMap[url]?.let { currentTimeMillis - it } ?: "unknown"} Millis)")
        super.onPageFinished(view, url)
    }

    @Deprecated("Deprecated in Java")
    override fun shouldInterceptRequest(view: WebView, url: String): WebResourceResponse? {
        Logger.d("[HiveWebViewClient] shouldInterceptRequest WebResourceRequest(url) : $url")
        return hiveResourceHandle(url)
    }

    override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
        Logger.d("[HiveWebViewClient] shouldInterceptRequest WebResourceRequest(WebResourceRequest) : ${request.url}")
        return hiveResourceHandle(request.url.toString())
    }

    private fun hiveResourceHandle(url: String): WebResourceResponse? {
        val extension = MimeTypeMap.getFileExtensionFromUrl(url)
        val mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension)
        Logger.d("[HiveWebViewClient] extension: $extension, mimeType: $mimeType")
        return if ((mimeType != null && mimeType.startsWith("image", true)) && !url.endsWith("favicon.ico", true)) {
            // Images other than the favicon are served from HiveResourceLoader when available
            val byteArray = HiveResourceLoader.loadResourceImmediately(url)
            byteArray?.let {
                WebResourceResponse(mimeType, "utf-8", ByteArrayInputStream(it))
            }
        } else null
    }

    override fun onLoadResource(view: WebView, url: String) {
        Logger.d("[HiveWebViewClient] onLoadResource : $url")
        super.onLoadResource(view, url)
    }

    override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
        Logger.w("[HiveWebViewClient] onReceivedSslError errorCode: ${error.primaryError}, failingUrl : ${error.url}")
        super.onReceivedSslError(view, handler, error)
    }

    @Deprecated("Deprecated in Java")
    override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
        Logger.d("[HiveWebViewClient] shouldOverrideUrlLoading url : $url")
        return try {
            // Any exception from parsing or handling is logged and turned into false, so the
            // WebView loads the URL itself. The newer overload below has no such catch.
            Uri.parse(url).let { hiveSchemeHandle(view, it) }
        } catch (e: Exception) {
            Logger.w("[HiveWebViewClient] schemeEvent Exception : $e")
            false
        }
    }

    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        Logger.d("[HiveWebViewClient] shouldOverrideUrlLoading WebResourceRequest : ${request.url}")
        return request.url.let { hiveSchemeHandle(view, it) }
    }

    private fun hiveSchemeHandle(view: WebView, uri: Uri): Boolean {
        // A URL that is not whitelisted switches JavaScript off for this view, and a HiveWebView
        // is also told blacklistDomain(). This happens before schemeEvent runs and whatever it
        // returns. Nothing here switches JavaScript back on.
        if (!HiveWebView.isWhitelistDomain(uri.toString())) {
            view.settings.javaScriptEnabled = false
            if (view is HiveWebView) view.blacklistDomain()
        }

        val scheme = Scheme(uri)
        Logger.d("[HiveWebViewClient] schemeEvent : $scheme")
        return schemeEvent(view, scheme)
    }

    /**
     * The default returns false, so the WebView loads every URL. A subclass returns true for
     * schemes it consumes.
     */
    open fun schemeEvent(view: WebView, scheme: Scheme): Boolean {
        return false
    }

    @Deprecated("Deprecated in Java")
    override fun onReceivedError(view: WebView, errorCode: Int, description: String?, failingUrl: String?) {
        Logger.w("[HiveWebViewClient] onReceivedError \n    errorCode: $errorCode\n    description: $description\n    failingUrl: $failingUrl")
        receivedErrorEvent(view, errorCode, description, failingUrl)
    }

    override fun onReceivedError(view: WebView, request: WebResourceRequest?, error: WebResourceError?) {
        Logger.w("[HiveWebViewClient] onReceivedError \n    request url: ${request?.url}\n    request isForMainFrame: ${request?.isForMainFrame}\n    request headers: ${request?.requestHeaders}" +
                "    error errorCode: ${error?.errorCode}\n    error description: ${error?.description}")
        // Only main-frame errors reach receivedErrorEvent, with a missing error code becoming -99.
        // Subframe errors only show a toast, and only when core logging is enabled and the init
        // context is available.
        if (request?.isForMainFrame == true) {
            receivedErrorEvent(view, error?.errorCode ?: -99, if (error != null) error.description?.toString() else null, request.url?.toString())
        } else if (Logger.coreLogEnable && HiveCoreInitProvider.isInitContextInitialized()) {
            Toast.makeText(HiveCoreInitProvider.getInitContext(), "onReceivedError in SubFrame(${error?.description?.toString()})", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * The default does nothing, so main-frame errors are only logged unless a subclass overrides
     * this.
     */
    open fun receivedErrorEvent(view: WebView, errorCode: Int, description: String?, failingUrl: String?) {

    }
}
