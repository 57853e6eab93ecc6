package com.galvivo.ui.promotion

import android.app.Activity

/** A page in a frame with back, forward, refresh and close buttons, opened from a bare url. */
class PromotionViewFrame(activity: Activity, url: String) :
    PromotionView(activity, "promotion_customview_v2_banner", url, null, "off") {

    /**
     * Without WebViewInfo the page is the bare url, and forced "off" with no force id means no
     * "not today" button.
     */
    override val webViewId get() = "promotion_customview_v2_webview"
    override val closeButtonId get() = "promotion_customview_v2_btn_close"
    override val navigationButtonIds get() = arrayOf("promotion_customview_v2_btn_prev", "promotion_customview_v2_btn_next", "promotion_customview_v2_btn_refresh")
    override val progressId get() = "promotion_customview_v2_loadingbar"
}
