/*
 * Full-screen promotion page whose layout offers only close and a progress view, with no force or
 * navigation ids. It is built from a server entry or from a bare url.
 */
package com.galvivo.ui.promotion

import android.app.Activity

/** A promotion page over the whole screen with a close button. */
class PromotionViewFullscreen private constructor(activity: Activity, url: String, webViewInfo: WebViewInfo?, forced: String) :
    PromotionView(activity, "promotion_view_full", url, webViewInfo, forced) {

    constructor(activity: Activity, webViewInfo: WebViewInfo, forced: String) : this(activity, webViewInfo.url, webViewInfo, forced)

    /**
     * A bare url has no WebViewInfo; isForced becomes "on" or "off", the value PromotionView
     * compares with "on".
     */
    constructor(activity: Activity, url: String, isForced: Boolean) : this(activity, url, null, if (isForced) "on" else "off")

    override val webViewId get() = "promotion_view_full_webview"
    override val closeButtonId get() = "iv_promotion_view_full_close_button"
    override val progressId get() = "promotion_view_full_loadingbar"
}
