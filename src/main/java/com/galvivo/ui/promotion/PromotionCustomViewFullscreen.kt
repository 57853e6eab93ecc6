package com.galvivo.ui.promotion

import android.app.Activity

/** A custom view or board over the whole screen, with back, forward, refresh and close buttons. */
class PromotionCustomViewFullscreen(activity: Activity, webViewInfo: WebViewInfo, forced: String) :
    PromotionView(activity, "promotion_customview_v2_full", webViewInfo.url, webViewInfo, forced) {

    override val webViewId get() = "promotion_customview_v2_webview"
    override val closeButtonId get() = "promotion_customview_v2_btn_close"
    /**
     * The order must stay prev, next, refresh, because PromotionView destructures it. There is no
     * force id, so no "not today" button.
     */
    override val navigationButtonIds get() = arrayOf("promotion_customview_v2_btn_prev", "promotion_customview_v2_btn_next", "promotion_customview_v2_btn_refresh")
    override val progressId get() = "promotion_customview_v2_loadingbar"
}
