/*
 * Turns the answers of the promotion network requests into ResultAPI values and hands them to the
 * app's listeners. Most callbacks pass their response's two failure flags through requestResult,
 * log the result under the API name, and give the listener data on success and null otherwise.
 * Other callbacks keep state instead: a banner list goes into NewsV2Activity's per-menu map and
 * its images are preloaded, a reported install saves the version and drops the deferred link, and
 * an accepted companion acquisition is marked in Property. ImageCacheListener only logs whether
 * Glide cached an image.
 */
package com.galvivo.promotion

import android.graphics.drawable.Drawable
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.prilerex.hiveprotocol.promotionv2.Banner
import com.prilerex.hiveprotocol.promotionv2.Cpi
import com.prilerex.hiveprotocol.promotionv2.Init
import com.prilerex.hiveprotocol.promotionv2.MoreGamesClick
import com.prilerex.hiveprotocol.promotionv2.ReviewClick
import com.prilerex.hiveprotocol.promotionv2.UaSenderInfo
import com.prilerex.hiveprotocol.promotionv2.UaUser
import com.prilerex.hiveprotocol.promotionv2.VideoClose
import com.prilerex.hiveprotocol.promotionv2.VideoEnd
import com.galvivo.Promotion
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.base.Property
import com.galvivo.ui.promotion.news.BannerList
import com.galvivo.ui.promotion.news.NewsV2Activity
import com.prilerex.hiveprotocol.promotionv2.BannerList as BannerListRequest

// What the promotion requests do with their answers.

/** NETWORK when the request failed, RESPONSE_FAIL when the server refused it, else success. */
private fun requestResult(requestFailed: Boolean, responseFailed: Boolean, message: String?): ResultAPI = when {
    // The transport failure is checked first, so requestResult(true, true, "x") gives NETWORK and
    // the server message is dropped.
    requestFailed -> ResultAPI(ResultAPI.NETWORK, ResultAPI.Code.PromotionNetworkError)
    // A null server message becomes an empty string.
    responseFailed -> ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.PromotionServerResponseError, message ?: "")
    else -> ResultAPI()
}

/**
 * Init answers are judged by the same two flags as every other request.
 */
private fun Init.toResult() = requestResult(response.result.isFailure(), response.isFailure(), response.resultMessage)

/** The views' urls with the bodies to post them with, for the game to open itself. */
internal fun viewInfoCallback(fApiName: String, listener: Promotion.PromotionViewInfoListener?): (Init, Int, ArrayList<PromotionNetwork.WebViewInfo>) -> Unit =
    { init: Init, _: Int, webViewInfoList: ArrayList<PromotionNetwork.WebViewInfo> ->
        val result = init.toResult()
        LoggerImpl.apiCallbackLog(Promotion.TAG, fApiName, result.toString())
        if (!result.isSuccess()) {
            // On failure the listener gets null, not an empty list.
            listener?.onReceiveInfo(result, null)
        } else {
            // Each converted view info becomes its url paired with the post body built for it.
            val list = ArrayList<Promotion.PromotionViewInfo>()
            for (info in PromotionImpl.convertWebViewInfoList(webViewInfoList)) {
                list.add(Promotion.PromotionViewInfo(info.url, PromotionImpl.generatePromotionViewPostData(info, "on")))
            }
            listener?.onReceiveInfo(result, list)
        }
    }

/**
 * Unlike the custom variant below, this one writes no callback log and passes isForced through as
 * given.
 */
internal fun mercuryViewInfoCallback(listener: Promotion.PromotionViewInfoWithJSONListener?, isForced: Boolean, mercuryViewID: Int): (Init, Int, ArrayList<PromotionNetwork.WebViewInfo>) -> Unit =
    { init: Init, count: Int, webViewInfoList: ArrayList<PromotionNetwork.WebViewInfo> ->
        val result = init.toResult()
        listener?.onReceiveInfo(result, if (result.isSuccess()) PromotionImpl.combineViewInfoForMercury(isForced, mercuryViewID, init, count, webViewInfoList) else null)
    }

/**
 * Same as mercuryViewInfoCallback, but always forced and with a callback log.
 */
internal fun mercuryCustomInfoCallback(fApiName: String, listener: Promotion.PromotionViewInfoWithJSONListener?, mercuryViewID: Int): (Init, Int, ArrayList<PromotionNetwork.WebViewInfo>) -> Unit =
    { init: Init, count: Int, webViewInfoList: ArrayList<PromotionNetwork.WebViewInfo> ->
        val result = init.toResult()
        LoggerImpl.apiCallbackLog(Promotion.TAG, fApiName, result.toString())
        listener?.onReceiveInfo(result, if (result.isSuccess()) PromotionImpl.combineViewInfoForMercury(true, mercuryViewID, init, count, webViewInfoList) else null)
    }

/**
 * On success the listener always gets a list, possibly empty.
 */
internal fun bannerInfoCallback(fApiName: String, listener: Promotion.PromotionBannerInfoListener?): (Banner) -> Unit = { banner ->
    val response = banner.response
    val result = requestResult(response.result.isFailure(), response.isFailure(), response.resultMessage)
    LoggerImpl.apiCallbackLog(Promotion.TAG, fApiName, result.toString())
    if (!result.isSuccess()) {
        listener?.onReceiveInfo(result, null)
    } else {
        val list = ArrayList<Promotion.PromotionBanner>()
        val array = response.data
        // A null data array gives zero iterations and so an empty list; entries that are not JSON
        // objects are skipped, because optJSONObject returns null for them.
        for (i in 0 until (array?.length() ?: 0)) {
            array?.optJSONObject(i)?.let { list.add(Promotion.PromotionBanner(it)) }
        }
        listener?.onReceiveInfo(result, list)
    }
}

/**
 * The result is a var because a failure while building the data replaces it.
 */
internal fun appInvitationCallback(fApiName: String, listener: Promotion.AppInvitationDataListener) = { uaUser: UaUser ->
    val response = uaUser.response
    var result = requestResult(response.result.isFailure(), response.isFailure(), response.resultMessage)
    val data = if (!result.isSuccess()) null else runCatching {
        // Runs only when the request succeeded; the listener is then called even if data is null.
        Promotion.AppInvitationData(response.contentJSONObject.optJSONObject("data").toString())
    }.onFailure {
        // Any exception thrown while building the data turns success into RESPONSE_FAIL with the
        // invalid-data code, and the log below records that replaced result.
        result = ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.PromotionInvalidResponseData, it.toString())
    }.getOrNull()
    LoggerImpl.apiCallbackLog(Promotion.TAG, fApiName, result.toString())
    listener.onAppInvitationData(result, data)
}

/**
 * On success, missing fields still give a sender info: org.json's optInt yields 0 and optString
 * yields an empty string.
 */
internal fun appInvitationSenderCallback(fApiName: String, listener: Promotion.AppInvitationSenderInfoListener) = { senderInfo: UaSenderInfo ->
    val response = senderInfo.response
    val result = requestResult(response.result.isFailure(), response.isFailure(), response.resultMessage)
    LoggerImpl.apiCallbackLog(Promotion.TAG, fApiName, result.toString())
    val json = response.contentJSONObject
    listener.onAppInvitationSenderInfo(result, if (result.isSuccess()) Promotion.AppInvitationSenderInfo(json.optInt("result_status"), json.optString("sender_vid")) else null)
}

/** Keeps the banners of a native news menu and caches their images. */
internal fun bannerListCallback(menu: PromotionNetwork.Menu) = { request: BannerListRequest ->
    if (request.response.result.isFailure() || request.response.isFailure()) {
        // A failure is only logged; any list already stored for this menu key stays.
        LoggerImpl.w("[Promotion::requestBannerList] ${menu.key} failed : ${request.response.resultMessage}")
    } else {
        // A new list replaces the earlier one for the same menu key, and its images are then
        // fetched ahead of display.
        val bannerList = BannerList(request.response.data)
        NewsV2Activity.downloadBannerList[menu.key] = bannerList
        PromotionImpl.preLoadImageBannerList(bannerList)
    }
}

/** The install was reported for this app version, with the deferred link it came by. */
internal val cpiCallback = { cpi: Cpi ->
    if (!cpi.response.result.isFailure() && !cpi.response.isFailure()) {
        // Only a successful report saves the version and removes the deferred link, so after a
        // failure both stay.
        PromotionImpl.saveDownloadInfoVersion()
        PromotionImpl.removeDeferredDeeplinkInfo()
    } else {
        LoggerImpl.w("[Promotion::requestDownloadInfo] failed : ${cpi.response.resultMessage}")
    }
}

/**
 * These four only log the server's result code; nothing is passed on.
 */
internal val logReviewCallback = { click: ReviewClick -> LoggerImpl.d("[Promotion::logReview] ${click.response.resultCode}") }
internal val logExitCallback = { click: MoreGamesClick -> LoggerImpl.d("[Promotion::logExit] ${click.response.resultCode}") }
internal val logVideoEndCallback = { log: VideoEnd -> LoggerImpl.d("[Promotion::logVideoEnd] ${log.response.resultCode}") }
internal val logVideoCloseCallback = { log: VideoClose -> LoggerImpl.d("[Promotion::logVideoClose] ${log.response.resultCode}") }

/** The companion acquisition is sent once: its mark is stored when the server took it. */
internal val acquisitionCallback = { init: Init, _: Int, _: ArrayList<PromotionNetwork.WebViewInfo> ->
    if (init.toResult().isSuccess()) {
        // Written to disk right away, so the mark survives a restart.
        Property.INSTANCE.setValue(PromotionKeys.IS_COMPANION_SENDED, PromotionKeys.IS_COMPANION_SENDED)
        Property.INSTANCE.writeProperties()
    }
}

private class ImageCacheListener(private val url: String) : RequestListener<Drawable> {
    override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>, isFirstResource: Boolean): Boolean {
        LoggerImpl.w("[Promotion] image not cached : $url ($e)")
        // Returning false lets Glide go on with its normal failure handling; the listener only
        // logs.
        return false
    }

    override fun onResourceReady(resource: Drawable, model: Any, target: Target<Drawable>?, dataSource: DataSource, isFirstResource: Boolean): Boolean {
        LoggerImpl.d("[Promotion] image cached : $url")
        // Returning false lets Glide still deliver the drawable to its target.
        return false
    }
}

internal fun imageCacheListener(url: String): RequestListener<Drawable> = ImageCacheListener(url)

/**
 * Banners are logged by their image url.
 */
internal fun bannerImageListener(banner: BannerList.Banner): RequestListener<Drawable> = ImageCacheListener(banner.image)

/** Reports the menus the news screen got. */
internal fun RequestNavigationBlock(menuList: ArrayList<PromotionNetwork.Menu>) {
    // Each menu is logged through its toString.
    menuList.forEach { LoggerImpl.d("[Promotion::requestNavigation] $it") }
}
