/*
 * Builds and sends the promotion server requests. Every request goes through protocol(), which
 * sets the account and device fields from putAccountData and then the request's own params on a
 * new Protocol of the given type. request then hands the filled protocol object to the callback.
 * init also parses the answer's webview array into WebViewInfo entries, and badge sends
 * PromotionBadgeManager's stored open times. additionalInfo is state the app sets; it is sent only
 * in the web page post body built by putPromotionBasePostData.
 */
package com.galvivo.promotion

import com.prilerex.hivecore.Configuration
import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.putCI
import com.prilerex.hiveprotocol.Protocol
import com.prilerex.hiveprotocol.ProtocolApi
import com.prilerex.hiveprotocol.promotionv2.Badge
import com.prilerex.hiveprotocol.promotionv2.Banner
import com.prilerex.hiveprotocol.promotionv2.BannerList
import com.prilerex.hiveprotocol.promotionv2.Cpi
import com.prilerex.hiveprotocol.promotionv2.Init
import com.prilerex.hiveprotocol.promotionv2.MoreGames
import com.prilerex.hiveprotocol.promotionv2.MoreGamesClick
import com.prilerex.hiveprotocol.promotionv2.Review
import com.prilerex.hiveprotocol.promotionv2.ReviewClick
import com.prilerex.hiveprotocol.promotionv2.UaSenderInfo
import com.prilerex.hiveprotocol.promotionv2.UaUser
import com.prilerex.hiveprotocol.promotionv2.VideoClose
import com.prilerex.hiveprotocol.promotionv2.VideoEnd
import com.prilerex.hiveprotocol.promotionv2.newsv2.Navigation
import com.galvivo.Promotion
import com.galvivo.base.Android
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.standalone.HiveLifecycle
import org.json.JSONArray
import org.json.JSONObject

/**
 * The promotion server requests. Each one carries the app, device and account fields, and hands
 * its protocol object to the callback.
 */
object PromotionNetwork {

    /**
     * Never set on a protocol request here; it reaches the server only through
     * putPromotionBasePostData.
     */
    private var additionalInfo = ""

    fun getAdditionalInfo(): String = additionalInfo

    fun setAdditionalInfo(additionalInfo: String) {
        this.additionalInfo = additionalInfo
    }

    private fun JSONObject.putAccountData(): JSONObject {
        // The account is read on every call, so each request carries the current did, vid and vid
        // type.
        val account = HiveLifecycle.getAccount()
        put(HiveKeys.KEY_appid, Configuration.appId)
        put(HiveKeys.KEY_did, account.did)
        put(HiveKeys.KEY_vid, account.vid)
        put(HiveKeys.KEY_vid_type, account.vidType)
        put(HiveKeys.KEY_sdk_version, Configuration.sdkVersion)
        put(HiveKeys.KEY_os, "android")
        put(HiveKeys.KEY_os_version, Android.getOSVersion())
        put(HiveKeys.KEY_device_model, Android.getDeviceModel())
        put(HiveKeys.KEY_country, Android.getCountry())
        put(HiveKeys.KEY_game_language, Configuration.gameLanguage)
        return this
    }

    /** The body the promotion web pages are posted with. */
    fun JSONObject.putPromotionBasePostData(): JSONObject {
        // The putCI fields are added first, then the account fields, then additional_info.
        putCI().putAccountData()
        put("additional_info", additionalInfo)
        return this
    }

    private inline fun <reified T : ProtocolApi> protocol(params: JSONObject = JSONObject()): Protocol<T> {
        val protocol = Protocol<T>()
        // A fresh object is filled on every request, so values such as game language and country
        // are current at send time.
        val data = JSONObject().putAccountData()
        for (key in data.keys()) protocol.setParam(key, data.opt(key))
        // The request's own params are set after the common fields. Requests such as review or
        // uaUser pass none and send only the common fields.
        for (key in params.keys()) protocol.setParam(key, params.opt(key))
        return protocol
    }

    /**
     * Asks for the web views of one type. The callback gets the request, the number of views and
     * the views themselves.
     */
    fun init(contentKey: String?, type: Promotion.PromotionWebviewType?, isForced: Boolean, extra: JSONObject? = null, cb: (Init, Int, ArrayList<WebViewInfo>) -> Unit) {
        val params = JSONObject()
        // A null type asks for ALL views, a null content key is sent as "", and isForced is sent
        // as "on" or "off".
        params.put(HiveKeys.KEY_type_webview, type?.value ?: Promotion.PromotionWebviewType.ALL.value)
        params.put(HiveKeys.KEY_content_key, contentKey ?: "")
        params.put(HiveKeys.KEY_forced, if (isForced) "on" else "off")
        // Extra keys are copied last, so an extra key with the same name replaces type_webview,
        // content_key or forced.
        extra?.keys()?.forEach { params.put(it, extra.opt(it)) }
        protocol<Init>(params).request { init ->
            val list = ArrayList<WebViewInfo>()
            // A missing webview array is treated as empty. Entries that are not objects are
            // skipped, so an array of three with one null gives a count of 2.
            val array = init.response.contentJSONObject.optJSONArray("webview") ?: JSONArray()
            for (i in 0 until array.length()) {
                array.optJSONObject(i)?.let { list.add(WebViewInfo(it)) }
            }
            // Runs whatever the response result was. Callers must check init.response themselves,
            // as companionListener does.
            cb(init, list.size, list)
        }
    }

    fun review(cb: (Review) -> Unit) = protocol<Review>().request(cb)

    fun reviewClick(userSelected: String, cb: (ReviewClick) -> Unit) =
        protocol<ReviewClick>(JSONObject().put("user_selected", userSelected)).request(cb)

    fun moreGames(cb: (MoreGames) -> Unit) = protocol<MoreGames>().request(cb)

    fun moreGamesClick(userSelected: String, cb: (MoreGamesClick) -> Unit) =
        protocol<MoreGamesClick>(JSONObject().put("user_selected", userSelected)).request(cb)

    fun videoEnd(pid: Int, cb: (VideoEnd) -> Unit) =
        protocol<VideoEnd>(JSONObject().put(HiveKeys.KEY_pid, pid)).request(cb)

    /**
     * Sends the pid with how the video was closed, any error type and the total play time.
     */
    fun videoClose(pid: Int, closeBy: String, errorType: String, totalPlayTime: Int, cb: (VideoClose) -> Unit) =
        protocol<VideoClose>(JSONObject().put(HiveKeys.KEY_pid, pid).put("close_by", closeBy)
            .put("error_type", errorType).put("total_play_time", totalPlayTime)).request(cb)

    /** Sends the times at which the contents were last opened, so the server can mark new ones. */
    fun badge(cb: (Badge) -> Unit) =
        protocol<Badge>(JSONObject().put("requested", PromotionBadgeManager.requestedContents())).request(cb)

    /**
     * This request uses the keys type_camp and type_banner, while bannerList sends promotion_type
     * and banner_type.
     */
    fun banner(campaignType: String, bannerType: String, cb: (Banner) -> Unit) =
        protocol<Banner>(JSONObject().put("type_camp", campaignType).put("type_banner", bannerType)).request(cb)

    fun bannerList(promotionType: String, bannerType: String, cb: (BannerList) -> Unit) =
        protocol<BannerList>(JSONObject().put("promotion_type", promotionType).put("banner_type", bannerType)).request(cb)

    fun uaUser(cb: (UaUser) -> Unit) = protocol<UaUser>().request(cb)

    fun uaSenderInfo(cb: (UaSenderInfo) -> Unit) = protocol<UaSenderInfo>().request(cb)

    /**
     * Besides the auth type, sends the app version code and the deferred deeplink info held by
     * ConfigurationImpl.
     */
    fun cpi(authType: String, cb: (Cpi) -> Unit) =
        protocol<Cpi>(JSONObject().put("auth_type", authType).put("appversion", Android.appVersionCode)
            .put("deferred_deeplink_info", ConfigurationImpl.getDeferredDeeplinkInfo())).request(cb)

    fun navigation(cb: (Navigation) -> Unit) = protocol<Navigation>().request(cb)

    /** One web view entry of an init answer. */
    class WebViewInfo(val originJson: JSONObject) {
        // Missing fields read as 0 or "" through opt*. appearance is null when the entry has no
        // appearance object.
        val state: Int = originJson.optInt("state")
        val appearance: Appearance? = originJson.optJSONObject("appearance")?.let { Appearance(it.optString("type")) }
        val url: String = originJson.optString("url")
        val contentKey: String = originJson.optString("content_key")
        val pid: Int = originJson.optInt("pid")
        val typeWebView: String = originJson.optString("type_webview")

        class Appearance(val type: String)
    }

    /** One menu of the news navigation. */
    class Menu(json: JSONObject) {
        val key: String = json.optString("menu_key")
        /**
         * Null when the menu has no contents object; toString then prints area and accept as null.
         */
        val contents: Contents? = json.optJSONObject("contents")?.let { Contents(it.optString("area"), it.optString("accept")) }
        val promotionType: String = json.optString("promotion_type")
        val bannerType: String = json.optString("banner_type")

        class Contents(val area: String, val accept: String)

        override fun toString() = "Menu(key=$key, area=${contents?.area}, accept=${contents?.accept}, promotionType=$promotionType, bannerType=$bannerType)"
    }
}
