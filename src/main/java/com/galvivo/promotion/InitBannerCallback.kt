/*
 * Handles the promotion init response. On failure it only logs a warning. On success it passes
 * each string of the response's image list, in order, to PromotionImpl.loadImageOnDiskCache.
 */
package com.galvivo.promotion

import com.prilerex.hiveprotocol.promotionv2.Init
import com.galvivo.analytics.logger.LoggerImpl

internal object InitBannerCallback :
    Function3<Init, Int, ArrayList<PromotionNetwork.WebViewInfo>, Unit> {
    override fun invoke(
        init: Init,
        windowWidth: Int,
        bannerWebViewInfos: ArrayList<PromotionNetwork.WebViewInfo>
    ) {
        if (init.response.isFailure()) {
            LoggerImpl.w("[Promotion::initialize] promotion banner detail request failed : ${init.response}")
            return
        }

        LoggerImpl.i("[Promotion::initialize] promotion banner detail success")
        with(init.response.imageList) {
            // A null or empty image list ends the call with nothing loaded.
            if (this != null && length() > 0) {
                for (i in 0 until length()) {
                    PromotionImpl.loadImageOnDiskCache(optString(i))
                }
            }
        }
    }
}
