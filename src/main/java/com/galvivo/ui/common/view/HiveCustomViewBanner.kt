package com.galvivo.ui.common.view

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.view.View
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ImageView
import com.galvivo.ui.Resource
import com.galvivo.ui.common.model.HiveCustomViewBannerData

/**
 * A page in a frame with back, forward, refresh and close buttons. The frame and the bar take the
 * appearance's colours; back and forward take the inactive colour while they can't act.
 */
@SuppressLint("ViewConstructor", "SetJavaScriptEnabled")
class HiveCustomViewBanner(context: Context, data: HiveCustomViewBannerData, onClose: () -> Unit) : FrameLayout(context) {

    /** Colours as "#RRGGBB": the frame, the navigation bar and inactive buttons. */
    class ViewAppearance(val frame: String, val navbar: String, val inactive: String)

    init {
        inflate(context, Resource.getLayoutId(context, "promotion_customview_v2_banner"), this)
        fun <T : View> view(name: String): T = findViewById(Resource.getViewId(context, name))
        val appearance = data.appearance
        /**
         * Color.parseColor throws IllegalArgumentException on an unreadable colour, which fails
         * the constructor.
         */
        view<View>("promotion_customview_v2_bg").setBackgroundColor(Color.parseColor(appearance.frame))
        view<View>("promotion_customview_v2_bottom").setBackgroundColor(Color.parseColor(appearance.navbar))
        val prev = view<ImageView>("promotion_customview_v2_btn_prev")
        val next = view<ImageView>("promotion_customview_v2_btn_next")
        val webView = view<WebView>("promotion_customview_v2_webview")
        val inactive = ColorStateList.valueOf(Color.parseColor(appearance.inactive))
        fun updateButtons() {
            // A null tint shows the icon in its own colours. The inactive tint marks a direction
            // with no history.
            prev.imageTintList = if (webView.canGoBack()) null else inactive
            next.imageTintList = if (webView.canGoForward()) null else inactive
        }
        webView.settings.javaScriptEnabled = true
        webView.webViewClient = data.webViewClient
        webView.webChromeClient = data.webChromeClient
        /**
         * The buttons are checked again after the move, so a press at the end of the history only
         * refreshes their tint.
         */
        prev.setOnClickListener { if (webView.canGoBack()) webView.goBack(); updateButtons() }
        next.setOnClickListener { if (webView.canGoForward()) webView.goForward(); updateButtons() }
        // The history grows as pages load; a touch on the page is where that shows.
        webView.setOnTouchListener { _, _ -> updateButtons(); false }
        view<View>("promotion_customview_v2_btn_refresh").setOnClickListener { webView.reload() }
        view<View>("promotion_customview_v2_btn_close").setOnClickListener { onClose() }
        /**
         * This runs before any page loads, so both buttons start inactive.
         */
        updateButtons()
        /**
         * An empty postData means a plain GET; otherwise the body is posted as UTF-8 bytes.
         */
        if (data.postData.isEmpty()) webView.loadUrl(data.url) else webView.postUrl(data.url, data.postData.toByteArray())
    }
}
