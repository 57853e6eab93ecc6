/*
 * Names the Property keys under which promotion state is kept: offerwall state, companion sending,
 * download info version, video promotion, and the last-request times of news, notice, custom view
 * and custom board.
 */
package com.galvivo.promotion

/**
 * Keys of the promotion values kept in the SDK's Property store.
 */
object PromotionKeys {
    const val OFFERWALL_STATE = "promotion.offerwall_state"
    /**
     * Keep the strings as written. Changing a value changes the key, and anything already stored
     * under the old key would no longer be read.
     */
    const val IS_COMPANION_SENDED = "promotion.is_companion_sended"
    const val DOWNLOAD_INFO_VERSION = "promotion.download_info_version"
    const val VIDEO_PROMOTION_PID = "promotion.video_promotion_pid"
    const val VIDEO_PROMOTION_START_AT = "promotion.video_promotion_start_at"
    const val TIME_REQUESTED_NEWS = "promotion.time_requested_news"
    const val TIME_REQUESTED_NOTICE = "promotion.time_requested_notice"
    const val TIME_REQUESTED_CUSTOMVIEW = "promotion.time_requested_customview"
    const val TIME_REQUESTED_CUSTOMBOARD = "promotion.time_requested_customboard"
}
