/*
 * Opens a community web page for a signed-in player and handles the page's share and file-picker
 * requests. showCommunity first checks the current player, then picks a URL: either the one passed
 * in or one that getCommunityUrl resolves from configuration metadata. It builds a JSON body of
 * app, device and player fields only when isWhiteDomain accepts the host. The URL, body and two
 * web clients go into full-screen or framed view data shown by HiveUi, and the caller's listener
 * gets the result when the view closes. The nested web client turns a share scheme into a share
 * call, and the nested chrome client sends file uploads to the picture chooser.
 */
package com.galvivo.social.provider

import android.net.Uri
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView

import com.prilerex.hivecore.Configuration
import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.Platform
import com.prilerex.hivecore.put
import com.prilerex.hivecore.putCI
import com.prilerex.hiveprotocol.UrlManager
import com.galvivo.HiveActivity
import com.galvivo.ResultAPI
import com.galvivo.SocialV4
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.authv4.AuthV4Impl
import com.galvivo.base.Android
import com.galvivo.base.Property
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.social.HivePicture
import com.galvivo.socialv4.SocialV4Impl
import com.galvivo.ui.HiveWebViewClient
import com.galvivo.ui.Scheme
import com.galvivo.ui.common.HiveUi
import com.galvivo.ui.common.model.HiveCustomViewBannerData
import com.galvivo.ui.common.model.HiveFullscreenViewData
import com.galvivo.ui.common.model.OnClosedListener
import com.galvivo.ui.common.view.HiveCustomViewBanner

import java.net.URLDecoder
import java.util.Locale

import kotlin.text.Charsets

import org.json.JSONException
import org.json.JSONObject

/**
 * Singleton provider for the HIVE type; its init block runs when the object is first accessed and
 * registers it in providerMap.
 */
object SocialV4ProviderHive : SocialV4ProviderAdapter(SocialV4.ProviderType.HIVE) {

    // Registers this provider so it can be looked up by its type
    init {
        providerMap[providerType] = this
    }

    /**
     * Resolves the community page from Configuration.metaData and returns null when there is no
     * metadata. If the "community" key is absent, it returns Configuration.hiveCommunityUrl when
     * that is not blank, else UrlManager.CommunityWeb.view. If the key is present, a value of "1",
     * "TRUE" or "true" selects the metadata's "community_url". A non-string value takes the same
     * configured fallback as a missing key, and any other string yields null.
     */
    private fun getCommunityUrl(): String? {
        var url: String? = null

        val metaData = Configuration.metaData ?: return url

        try {
            val communityFlag = when {
                // A value that is not a String, such as a JSON boolean, becomes null through the
                // safe cast and so takes the null branch below.
                metaData.has("community") -> metaData.opt("community") as? String
                else -> return Configuration.hiveCommunityUrl.run {
                    if (this.isNotBlank()) this
                    else UrlManager.CommunityWeb.view
                }
            }.also { flag -> LoggerImpl.d("[SocialV4ProviderHive] Community communityFlag $flag") }

            url = when (communityFlag) {
                "1", "TRUE", "true" -> metaData.getString("community_url")
                null -> {
                    Configuration.hiveCommunityUrl.run {
                        // This return leaves getCommunityUrl directly with the configured URL;
                        // only a blank setting reaches the default view URL, which is then
                        // assigned to url.
                        if (this.isNotBlank()) return this
                        else UrlManager.CommunityWeb.view
                    }
                }
                else -> null
            }

        } catch (ex: JSONException) {
            LoggerImpl.d("[SocialV4ProviderHive] getCommunityUrl exception ${ex.message}")
        }

        return url
    }

    override fun getServiceName(): String {
        return providerType.name
    }

    override fun isConnected(): Boolean {
        return true
    }

    override fun disconnect() {
    }

    override fun showCommunity(
        viewType: SocialV4.ViewType,
        url: String?,
        listener: ShowCommunityListener
    ) {
        // A missing player stops the call here with CANCELED and SocialNeedSignIn, before any URL
        // or view work, so the page never opens signed out.
        val playerInfo = AuthV4Impl.getPlayerInfo()
        if (playerInfo == null) {
            LoggerImpl.d("[SocialV4ProviderHive] PlayerInfo is null. Need signIn")
            listener.onShowCommunity(ResultAPI(ResultAPI.CANCELED, ResultAPI.Code.SocialNeedSignIn))
            return
        }

        val recentActivity = HiveActivity.getRecentActivity()

        // Without a given url the configured community page is opened
        val communityUrl = if (url.isNullOrEmpty()) getCommunityUrl() else url
        // Reached when no URL was passed and configuration yields none, for example when the
        // metadata's "community" value is "false".
        if (communityUrl.isNullOrEmpty()) {
            LoggerImpl.d(SocialV4Impl.TAG, "showCommunity() Invalid Url.")
            listener.onShowCommunity(ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.SocialInvalidParam))
            return
        }

        // Player and device data are posted only to white-listed domains
        val postData = if (isWhiteDomain(communityUrl)) {
            val jsonPostData = JSONObject().putCI()
            val did = Property.INSTANCE.getValue("authv4.did")
            // Any exception while filling the body aborts the whole call with INVALID_PARAM
            // instead of opening the page without player data.
            try {
                jsonPostData.put(HiveKeys.KEY_appid, ConfigurationImpl.appId)
                jsonPostData.put(HiveKeys.KEY_did, did)
                jsonPostData.put(HiveKeys.KEY_sdk_version, "4.16.3.2")
                jsonPostData.put(HiveKeys.KEY_os_version, Android.getOSVersion())
                jsonPostData.put(HiveKeys.KEY_os_api_level, "${Android.getOSVersionCode()}")
                jsonPostData.put(HiveKeys.KEY_os, Platform.getPlatform())
                jsonPostData.put(HiveKeys.KEY_device_model, Android.getDeviceModel())
                jsonPostData.put(HiveKeys.KEY_country, Android.getCountry())
                jsonPostData.put(HiveKeys.KEY_game_language, ConfigurationImpl.getHiveLanguage())
                jsonPostData.put(HiveKeys.KEY_player_id, playerInfo.playerId)
                jsonPostData.put(HiveKeys.KEY_player_token, playerInfo.playerToken)
            } catch (e: Exception) {
                LoggerImpl.d(SocialV4Impl.TAG, "showCommunity() Invalid post data. ${e.message}")
                listener.onShowCommunity(ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.SocialInvalidParam))
                return
            }
            jsonPostData.toString()
        } else {
            ""
        }

        val webViewClient = SocialV4WebViewClient()

        val chromeClient = SocialV4ChromeClient()

        // Adapts the view's close callback so the caller's ShowCommunityListener receives whatever
        // ResultAPI the view reports when it closes.
        val onClosedListener = object : OnClosedListener {
            override fun onClosed(result: ResultAPI) {
                listener.onShowCommunity(result)
            }
        }

        // Both branches pass the same URL, body and clients to HiveUi; Frame also wraps them in a
        // banner appearance built from three fixed color strings.
        when(viewType) {
            SocialV4.ViewType.FullScreen -> {
                with(HiveFullscreenViewData(communityUrl, postData, webViewClient, chromeClient)) {
                    val customView = HiveUi(recentActivity, this)
                        // region ShowCommunityWebView Callback Event
                        .addOnClosedListener(onClosedListener)
                        // endregion
                    customView.show()
                }
            }

            SocialV4.ViewType.Frame -> {
                with(HiveCustomViewBanner.ViewAppearance("#2A84D8", "#000000", "#61676d")) {
                    with(HiveCustomViewBannerData(this , communityUrl, postData, webViewClient, chromeClient)) {
                        val customView = HiveUi(recentActivity, this)
                            // region ShowCommunityWebView Callback Event
                            .addOnClosedListener(onClosedListener)
                            // endregion
                        customView.show()
                    }
                }
            }
        }
    }

    override fun isAuthorized(listener: SocialV4RequestListener): Int {
        return 0
    }

    /**
     * Accepts a URL whose host equals a listed domain or is a subdomain of one, compared without
     * regard to case. For a listed domain D, hosts "D" and "forum.D" pass, while "myD" fails
     * because it lacks the leading dot. A URL with no host becomes an empty string that matches
     * nothing, and any exception during parsing yields false.
     */
    private fun isWhiteDomain(url: String): Boolean {
        return try {
            val whiteList =arrayOf("daldavel.com", "withhive.com")
            val hostString = Uri.parse(url)?.host ?: ""

            val isOrganizeWebsite = whiteList.filter { whiteHost ->
                (hostString.lowercase(Locale.ROOT) == whiteHost) ||
                        hostString.endsWith(".$whiteHost", true)
            }.isNotEmpty()
            LoggerImpl.d(SocialV4Impl.TAG, "isWhiteDomain() isWhiteDomain = $isOrganizeWebsite")
            isOrganizeWebsite

        } catch (e: Exception) {
            LoggerImpl.d(SocialV4Impl.TAG, "isWhiteDomain(url) Invalid url. e: ${e.message}")
            false
        }
    }

    private class SocialV4WebViewClient : HiveWebViewClient() {

        /**
         * Handles only the hivesocial scheme with host sharesns: it reads the "title" and
         * percent-encoded "url" parameters, decodes the url as UTF-8 and passes both to
         * SocialV4Impl.showShare. Returning true marks the scheme as handled, and every other
         * scheme goes to HiveWebViewClient.
         */
        override fun schemeEvent(view: WebView, scheme: Scheme): Boolean {

            LoggerImpl.d("[SocialV4WebViewClient] schemeEvent: $scheme")

            with(scheme) {
                if (this.scheme == "hivesocial" && host == "sharesns") {
                    LoggerImpl.d("[SocialV4WebViewClient] schemeEvent handle \"sharesns\"")
                    // A missing or non-string title becomes an empty string, so the share still
                    // runs.
                    val title = this.parameter["title"] as? String ?: ""

                    var decodedUrl = ""
                    val argUrl = this.parameter["url"] as String?

                    if (argUrl != null) {
                        // If decoding throws, decodedUrl keeps its initial value and showShare is
                        // still called below.
                        try {
                            decodedUrl = URLDecoder.decode(argUrl, Charsets.UTF_8.name())
                        } catch (e: Exception) {
                            LoggerImpl.d("[SocialV4WebViewClient] schemeEvent handle \"sharesns\"\n exception: ${e.message}")
                        }
                    } else {
                        LoggerImpl.d("[SocialV4WebViewClient] schemeEvent handle url is null")
                    }
                    SocialV4Impl.showShare(title, decodedUrl)
                    return true
                }
            }
            return super.schemeEvent(view, scheme)
        }
    }

    private class SocialV4ChromeClient : WebChromeClient() {

        /**
         * Returning true tells the WebView the app owns this file request, so the callback must
         * then receive exactly one value, which the chooser listener supplies.
         */
        override fun onShowFileChooser(webView: WebView?, filePathCallback: ValueCallback<Array<Uri>>?, fileChooserParams: FileChooserParams?): Boolean {
            LoggerImpl.i("[SocialV4ChromeClient] Call SocialV4ChromeClient.onShowFileChooser()")

            HivePicture.getPictureFromChooser(object : HivePicture.ChooserResultListener {
                override fun onChooserResult(result: ResultAPI, uri: Uri?) {
                    // A chosen picture arrives as a one-element array, and a null uri passes null.
                    // The WebView treats null as a cancelled choice, so later uploads can still
                    // open the chooser.
                    filePathCallback?.onReceiveValue(uri?.let { arrayOf(it) })
                }
            })

            return true
        }
    }
}
