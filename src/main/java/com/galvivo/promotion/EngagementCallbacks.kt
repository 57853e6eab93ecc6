/*
 * Builds the listeners the promotion engagement flow hands to IAP, auth, social, coupon, promotion
 * view and companion calls. Most of them turn their callback into one endEvent call with the
 * matching EngagementEventType and a JSON payload. That payload is usually the scheme, but it can
 * be a receipt, dialog data, coupon result or cid. endEvent reports END and then asks
 * PromotionImpl to handle the next queued event. The standalone listener and the promotion-page
 * offerwall listener only log. The view listeners end only when the view is closed.
 */
package com.galvivo.promotion

import com.prilerex.hivecore.putCheck
import com.prilerex.hiveprotocol.promotionv2.Init
import com.galvivo.Auth
import com.galvivo.AuthV4
import com.galvivo.IAPV4
import com.galvivo.Promotion
import com.galvivo.Promotion.EngagementEventType
import com.galvivo.ResultAPI
import com.galvivo.SocialHive
import com.galvivo.SocialV4
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.userengagement.UserEngagementCoupon
import org.json.JSONObject

// The ends of the engagement events whose work runs on: each reports END to the engagement
// listener and lets the queue take its next event.

private fun endEvent(result: ResultAPI, type: EngagementEventType, json: JSONObject?) {
    // END is reported before the queue moves on, so the listener sees this event finish before the
    // next one starts.
    PromotionImpl.onEngagementEnd(result, type, json)
    PromotionImpl.handleEvents()
}

private fun schemeJson(scheme: String?) = JSONObject().apply { putCheck("scheme", scheme) }

/** The listener of standalone mode, where no app listener takes the events. */
internal fun engagementListenerImpl() = object : Promotion.EngagementListener {
    override fun onEngagement(result: ResultAPI, engagementEventType: EngagementEventType, engagementEventState: Promotion.EngagementEventState, param: JSONObject?) {
        LoggerImpl.d("[Promotion] engagement ${engagementEventType.value} ${engagementEventState.value} $result $param")
    }
}

internal fun iapPurchaseListener() = object : IAPV4.IAPV4PurchaseListener {
    override fun onIAPV4Purchase(result: ResultAPI, iapV4Receipt: IAPV4.IAPV4Receipt?) {
        // When the purchase fails and the receipt is null, org.json's put with a null value leaves
        // the key out, so the payload is an empty object.
        endEvent(result, EngagementEventType.IAP_PURCHASE, JSONObject().put("iapV4Receipt", iapV4Receipt?.toJSON()))
    }
}

/**
 * Only the login result is used; the other three callback arguments are ignored.
 */
internal fun authLoginListener(scheme: String?) = Auth.AuthLoginListener { result, _, _, _ ->
    endEvent(result, EngagementEventType.AUTH_LOGIN_VIEW, schemeJson(scheme))
}

private fun showHiveDialogListener(type: EngagementEventType, scheme: String?) = object : SocialHive.ShowHiveDialogListener {
    override fun onShowHiveDialog(result: ResultAPI) = endEvent(result, type, schemeJson(scheme))
}

private fun showHiveDialogDataListener(type: EngagementEventType) = object : SocialHive.ShowHiveDialogDataListener {
    // The dialog's own JSON, which may be null, becomes the payload in place of a scheme.
    override fun onShowHiveDialogWithData(result: ResultAPI, jsonData: JSONObject?) = endEvent(result, type, jsonData)
}

/**
 * Only the inquiry dialog carries a scheme. The my-inquiry and profile dialogs end with a null
 * scheme.
 */
internal fun socialInquiryDialogListener(scheme: String?) = showHiveDialogListener(EngagementEventType.SOCIAL_INQUIRY_VIEW, scheme)
internal fun myInquiryDialogListener() = showHiveDialogListener(EngagementEventType.SOCIAL_MYINQUIRY_VIEW, null)
internal fun userProfileDialogListener() = showHiveDialogListener(EngagementEventType.SOCIAL_PROFILE_VIEW, null)

internal fun socialInquiryDataListener() = showHiveDialogDataListener(EngagementEventType.SOCIAL_INQUIRY_VIEW)
internal fun myInquiryDataListener() = showHiveDialogDataListener(EngagementEventType.SOCIAL_MYINQUIRY_VIEW)
internal fun userProfileDataListener() = showHiveDialogDataListener(EngagementEventType.SOCIAL_PROFILE_VIEW)

internal fun authV4InquiryListener() = object : AuthV4.AuthV4ShowInquiryListener {
    // The AuthV4 variants end the same event types as the SocialHive dialogs, but always with a
    // null payload.
    override fun onAuthV4ShowInquiry(result: ResultAPI) = endEvent(result, EngagementEventType.SOCIAL_INQUIRY_VIEW, null)
}

internal fun authV4MyInquiryListener() = object : AuthV4.AuthV4ShowMyInquiryListener {
    override fun onAuthV4ShowMyInquiry(result: ResultAPI) = endEvent(result, EngagementEventType.SOCIAL_MYINQUIRY_VIEW, null)
}

internal fun authV4ProfileListener() = object : AuthV4.AuthV4ShowProfileListener {
    override fun onAuthV4ShowProfile(result: ResultAPI) = endEvent(result, EngagementEventType.SOCIAL_PROFILE_VIEW, null)
}

internal fun communityListener() = object : SocialV4.SocialV4ShowCommunityListener {
    override fun onShowCommunity(result: ResultAPI) = endEvent(result, EngagementEventType.COMMUNITY_VIEW, null)
}

/** A view opened by an engagement link ends when it is closed. */
private fun engagementViewListener(type: EngagementEventType, scheme: String?) = object : Promotion.PromotionViewListener {
    override fun onPromotionView(result: ResultAPI, promotionEventType: Promotion.PromotionViewResultType) {
        // Every other result type is ignored, so the event stays open until the view reports
        // CLOSED.
        if (promotionEventType == Promotion.PromotionViewResultType.CLOSED) endEvent(result, type, schemeJson(scheme))
    }
}

internal fun promotionOfferwallListener(scheme: String?) = engagementViewListener(EngagementEventType.OFFERWALL_VIEW, scheme)
internal fun promotionViewListener(scheme: String?) = engagementViewListener(EngagementEventType.PROMOTION_VIEW, scheme)

/** The offerwall a promotion page opened; nothing waits for it. */
internal fun promotionSchemeOfferwallListener() = object : Promotion.PromotionViewListener {
    // This listener never calls endEvent, so the engagement queue does not wait on or advance from
    // this offerwall.
    override fun onPromotionView(result: ResultAPI, promotionEventType: Promotion.PromotionViewResultType) {
        LoggerImpl.d("[Promotion] offerwall of a promotion page: $promotionEventType $result")
    }
}

/**
 * A null coupon result is replaced by an empty object before the scheme is added to it.
 */
internal fun couponListener(scheme: String?) = UserEngagementCoupon.CouponListener { result, resultJson ->
    endEvent(result, EngagementEventType.COUPON, (resultJson ?: JSONObject()).apply { putCheck("scheme", scheme) })
}

/**
 * The view count and list are ignored. Only whether the companion init request worked decides the
 * result.
 */
internal fun companionListener(cid: String?) = { init: Init, _: Int, _: ArrayList<PromotionNetwork.WebViewInfo> ->
    val result = when {
        // The transport result is checked before the server's response. A network failure
        // therefore reports PromotionNetworkError even when no server message is available.
        init.response.result.isFailure() -> ResultAPI(ResultAPI.NETWORK, ResultAPI.Code.PromotionNetworkError)
        init.response.isFailure() -> ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.PromotionServerResponseError, init.response.resultMessage)
        else -> ResultAPI()
    }
    endEvent(result, EngagementEventType.COMPANION, JSONObject().apply { putCheck("cid", cid) })
}
