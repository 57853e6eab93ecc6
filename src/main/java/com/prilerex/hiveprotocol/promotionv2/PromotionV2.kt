package com.prilerex.hiveprotocol.promotionv2

import com.prilerex.hiveprotocol.ProtocolApi
import com.prilerex.hiveprotocol.ProtocolResponse
import org.json.JSONArray
import org.json.JSONObject

/**
 * The promotion server's requests (family "promotion"). Banner and BannerList answer data
 * [{pid, image, link, start_date, end_date, type_link, type_banner, type_camp, interwork_data}];
 * UaUser answers data {invite_message, invite_link {common, hivemsg, facebook, qrcode}, campaigns
 * {each, stage}}; UaSenderInfo answers result_status and sender_vid; the click, video and cpi
 * requests are logs.
 */
abstract class PromotionV2(api: String) : ProtocolApi("promotion", api) {
    /**
     * The response of the plain promotion requests. Init, Review, Badge and MoreGames override it
     * with their own subtypes.
     */
    override val response = PromotionV2Response()

    open class PromotionV2Response : ProtocolResponse() {
        // The same text as result_msg.
        val resultMessage: String
            get() = resultMsg
    }
}

/**
 * The web views of one promotion type: webview [{url, content_key, pid, type_webview, state,
 * appearance {type}}], with use_cutout and image_list (the banner images to cache).
 */
class Init : PromotionV2("init") {
    override val response = InitResponse()

    class InitResponse : PromotionV2Response() {
        var useCutout: Boolean = false
            private set
        var imageList: JSONArray? = null
            private set

        override fun parse(json: JSONObject) {
            // False when use_cutout is absent.
            useCutout = json.optBoolean("use_cutout")
            // Null when image_list is absent or not an array.
            imageList = json.optJSONArray("image_list")
        }
    }
}

/** Whether and how to ask for a store review: state 1 = ask; legacy page, custom dialog or the store's own review. */
class Review : PromotionV2("review") {
    override val response = ReviewResponse()

    class ReviewResponse : PromotionV2Response() {
        // 0 until parse runs, and whenever state is absent.
        var state: Int = 0
            private set
        var useCustomReview: Int = 0
            private set
        var useNativeReview: Int = 0
            private set
        var url: String? = null
            private set
        var labelTitle: String? = null
            private set
        var labelMsg: String? = null
            private set
        var customReview: CustomReview? = null
            private set

        override fun parse(json: JSONObject) {
            // Absent or non-numeric reads as 0, the same as not asking.
            state = json.optInt("state")
            useCustomReview = json.optInt("use_custom_review")
            useNativeReview = json.optInt("use_native_review")
            // optString gives "" for absent fields, so url and the labels are null only before
            // parse.
            url = json.optString("url")
            labelTitle = json.optString("label_title")
            labelMsg = json.optString("label_msg")
            // Null when custom_review is absent or not an object.
            customReview = json.optJSONObject("custom_review")?.let { CustomReview(it) }
        }
    }

    /**
     * Each field reads "" or 0 when the object lacks it.
     */
    class CustomReview(json: JSONObject) {
        val title: String = json.optString("title")
        val msg: String = json.optString("msg")
        val portImage: String = json.optString("port_image")
        val landImage: String = json.optString("land_image")
        val imageAlignmentRight: Int = json.optInt("image_alignment_right")
        val customButtonMsg: String = json.optString("custom_button_msg")
        val customButtonUrl: String = json.optString("custom_button_url")
        val reviewButtonMsg: String = json.optString("review_button_msg")
        val reviewButtonUrl: String = json.optString("review_button_url")
    }
}

/** New-content badges: badge [{target, contentsKey, badgeType}]. */
class Badge : PromotionV2("badge") {
    override val response = BadgeResponse()

    class BadgeResponse : PromotionV2Response() {
        var badgeJsonArray: JSONArray? = null
            private set

        override fun parse(json: JSONObject) {
            // Null when badge is absent or not an array.
            badgeJsonArray = json.optJSONArray("badge")
        }
    }
}

/** The exit popup's texts and the more-games address. */
class MoreGames : PromotionV2("more_games") {
    override val response = MoreGamesResponse()

    class MoreGamesResponse : PromotionV2Response() {
        var labelMsg: String = ""
            private set
        var labelCancel: String = ""
            private set
        var labelClose: String = ""
            private set
        var labelMore: String = ""
            private set
        var url: String = ""
            private set

        // Every label and the url read "" when absent.
        override fun parse(json: JSONObject) {
            labelMsg = json.optString("label_msg")
            labelCancel = json.optString("label_cancel")
            labelClose = json.optString("label_close")
            labelMore = json.optString("label_more")
            url = json.optString("url")
        }
    }
}

/**
 * These use the plain PromotionV2Response; their own fields are read from contentJSONObject.
 */
class Banner : PromotionV2("banner")
class BannerList : PromotionV2("banner_list")
class Cpi : PromotionV2("cpi")
class MoreGamesClick : PromotionV2("more_games_click")
class ReviewClick : PromotionV2("review_click")
class UaSenderInfo : PromotionV2("ua_sender_info")
class UaUser : PromotionV2("ua_user")
class VideoClose : PromotionV2("video_close")
class VideoEnd : PromotionV2("video_end")

/** Uses up an engagement link's coupon (coupon_id) for the account; refused for an unknown coupon. */
class Coupon : PromotionV2("coupon")
