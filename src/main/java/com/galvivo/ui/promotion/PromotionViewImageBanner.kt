/*
 * Reuses the web banner layout but hides its web view and loads the banner detail's "image" into
 * an ImageView with Glide. addViewSelf must be called before show for the outer layout to be
 * revealed. show builds the view on first use, and Glide's callback then reveals the layout or, on
 * failure, also closes the banner. Taps report to the optional image listener and then pass the
 * link on as a scheme.
 */
package com.galvivo.ui.promotion

import android.app.Activity
import android.graphics.drawable.Drawable
import android.net.Uri
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.galvivo.ui.Scheme

/**
 * A banner that shows the image of the banner detail instead of a web page. The layout it is
 * added to stays hidden until the image has loaded; an image that can't be loaded closes it.
 * A tap passes the banner's link on as a scheme.
 */
class PromotionViewImageBanner(activity: Activity, webViewInfo: WebViewInfo, forced: String) :
    PromotionView(activity, "promotion_view_banner", webViewInfo.url, webViewInfo, forced) {

    interface PromotionViewImageBannerListener {
        fun onImageBannerClicked(pid: Int, link: String)
    }

    /**
     * Stays hidden until Glide answers; when it is null, nothing is revealed.
     */
    private var targetMainLayout: FrameLayout? = null
    private var imageBannerListener: PromotionViewImageBannerListener? = null

    override val webViewId get() = "promotion_view_custom_webview"
    override val closeButtonId get() = "promotion_view_banner_close_btn"
    override val forceButtonId get() = "promotion_view_banner_force_layout"

    fun addViewSelf(inMainLayout: FrameLayout) {
        targetMainLayout = inMainLayout
    }

    fun setOnPromotionViewImageBannerListener(listener: PromotionViewImageBannerListener?) {
        imageBannerListener = listener
    }

    override fun createView() {
        super.createView()
        // The web view is still created by the base layout but kept hidden, and show uses its
        // presence to tell whether createView has already run.
        getWebView()?.visibility = View.GONE
        find<ImageView>("promotion_view_custom_imageview")?.setOnClickListener {
            // A missing detail or link gives "", and a missing entry gives pid 0. The listener is
            // told either way, but only a non-blank link becomes a scheme.
            val link = webViewInfo?.bannerDetail?.optString("link") ?: ""
            imageBannerListener?.onImageBannerClicked(webViewInfo?.pid ?: 0, link)
            if (link.isNotBlank()) schemeEventFunc?.invoke(Scheme(Uri.parse(link)))
        }
    }

    override fun show() {
        if (getWebView() == null) createView()
        // Without the image view nothing is loaded and the layout is never revealed.
        val imageView = find<ImageView>("promotion_view_custom_imageview") ?: return
        imageView.visibility = View.VISIBLE
        Glide.with(activity)
            .load(webViewInfo?.bannerDetail?.optString("image"))
            .listener(object : RequestListener<Drawable> {
                // The layout is revealed and the banner closed through the button listener.
                // Returning false lets Glide go on with its own failure handling on the target.
                override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>, isFirstResource: Boolean): Boolean {
                    targetMainLayout?.visibility = View.VISIBLE
                    buttonClickedListener?.onClose()
                    return false
                }

                // Returning false lets Glide put the drawable into imageView itself.
                override fun onResourceReady(resource: Drawable, model: Any, target: Target<Drawable>?, dataSource: DataSource, isFirstResource: Boolean): Boolean {
                    targetMainLayout?.visibility = View.VISIBLE
                    return false
                }
            })
            .into(imageView)
    }
}
