package com.galvivo.ui.promotion

import android.app.Activity

/** A promotion web banner with a close button and a "not today" button. */
class PromotionViewBanner(activity: Activity, webViewInfo: WebViewInfo, forced: String) :
    PromotionView(activity, "promotion_view_banner", webViewInfo.url, webViewInfo, forced) {

    override val webViewId get() = "promotion_view_custom_webview"
    override val closeButtonId get() = "promotion_view_banner_close_btn"
    /**
     * This layout is the "not today" button; it hides when forced is "on".
     */
    override val forceButtonId get() = "promotion_view_banner_force_layout"
    override val progressId get() = "promotion_view_spinner"
}
