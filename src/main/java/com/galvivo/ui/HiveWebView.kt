package com.galvivo.ui

import android.content.Context
import android.net.Uri
import android.util.AttributeSet
import android.webkit.WebView
import org.json.JSONObject

/**
 * Copies every CI key into this object, overwriting keys of the same name, and returns this for
 * chaining. With no CI the object is returned unchanged; an error mid-copy keeps the keys copied
 * so far.
 */
fun JSONObject.putCI(): JSONObject {
    val hiveCI = Configuration.getJsonObjectCI()
    if (hiveCI != null) {
        try {
            val interator = hiveCI.keys()
            while (interator.hasNext()) {
                val key = interator.next()
                this.put(key, hiveCI.get(key))
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    return this
}

/**
 * The SDK's web view. Pages outside the whitelist lose JavaScript and the page's bridges to the
 * app; posted JSON data gets the client information (and the theme) added.
 */
class HiveWebView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    WebView(context, attrs) {

    /** Options of the requests this web view makes. */
    class RequestOptions {
        internal var supportHiveTheme = true
            private set

        /** Whether posted data tells the page the SDK's theme (on by default). */
        fun setSupportHiveTheme(support: Boolean) {
            supportHiveTheme = support
        }
    }

    val requestOptions = RequestOptions()

    private val javascriptInterfaces = mutableSetOf<String>()

    override fun addJavascriptInterface(obj: Any, name: String) {
        javascriptInterfaces.add(name)
        super.addJavascriptInterface(obj, name)
    }

    /** Removes the bridges to the app that were added to this web view. */
    fun blacklistDomain() {
        javascriptInterfaces.forEach { removeJavascriptInterface(it) }
        javascriptInterfaces.clear()
    }

    /**
     * Posts [postData]; when it is a JSON object, the client information and, unless turned off,
     * the theme are added first.
     */
    fun postUrlCI(url: String, postData: ByteArray?) {
        val json = try {
            JSONObject(String(postData ?: "{}".toByteArray()))
        } catch (e: Exception) {
            null
        }
        val body = json?.putCI()?.apply {
            if (requestOptions.supportHiveTheme) put("hive_theme", Configuration.hiveTheme.lowerCaseValue)
        }?.toString()?.toByteArray() ?: postData ?: ByteArray(0)
        postUrl(url, body)
    }

    companion object {
        /** True when no whitelist is set, or the URL's host is one of its domains or below one. */
        fun isWhitelistDomain(url: String): Boolean {
            val domains = com.prilerex.hivecore.Configuration.whiteListDomains
                ?.split(',')?.map { it.trim().lowercase() }?.filter { it.isNotEmpty() }
            if (domains.isNullOrEmpty()) return true
            val host = Uri.parse(url).host?.lowercase() ?: return false
            return domains.any { host == it || host.endsWith(".$it") }
        }
    }
}
