/*
 * Routes SocialV4 calls to the provider adapter for the requested type. If the type has no adapter
 * or does not offer that call, the caller gets an invalid-parameter result instead. Community
 * pages go only to the HIVE provider and photo shares only to Facebook. Each provider result is
 * logged under SocialV4.TAG before it reaches the caller's listener. For a share, the provider
 * pulls the image itself through requestFacebookPhoto, which captures the recent activity's
 * window. showShare stands apart and opens the system share sheet for a title and link.
 */
package com.galvivo.socialv4

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import com.galvivo.HiveActivity
import com.galvivo.ResultAPI
import com.galvivo.SocialV4
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.social.provider.SocialV4ProviderAdapter

/**
 * SocialV4's calls, handed to the provider of the given type: the community of the HIVE
 * provider, and a Facebook share of the game's current screen.
 */
object SocialV4Impl {
    /**
     * Simple class name; the callbacks here log under SocialV4.TAG instead.
     */
    val TAG: String = SocialV4Impl::class.java.simpleName

    /**
     * Invalid-parameter result naming the provider type, given when the type has no adapter or
     * lacks the feature.
     */
    private fun unsupported(providerType: SocialV4.ProviderType) =
        ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.SocialInvalidParam, "${providerType.description} does not support this")

    fun showCommunity(providerType: SocialV4.ProviderType, viewType: SocialV4.ViewType, url: String?, listener: SocialV4.SocialV4ShowCommunityListener) {
        val provider = SocialV4ProviderAdapter.getInstance(providerType)
        // Only HIVE shows a community; any other type, or one without an adapter, is answered at
        // once without calling a provider.
        if (provider == null || providerType != SocialV4.ProviderType.HIVE) {
            listener.onShowCommunity(unsupported(providerType))
            return
        }
        provider.showCommunity(viewType, url, object : SocialV4ProviderAdapter.ShowCommunityListener {
            override fun onShowCommunity(result: ResultAPI) {
                LoggerImpl.apiCallbackLog(SocialV4.TAG, "showCommunity", result.toString())
                listener.onShowCommunity(result)
            }
        })
    }

    fun sharePhoto(providerType: SocialV4.ProviderType, listener: SocialV4.SocialV4SharePhotoListener) {
        val provider = SocialV4ProviderAdapter.getInstance(providerType)
        if (provider == null || providerType != SocialV4.ProviderType.FACEBOOK) {
            listener.onShare(unsupported(providerType))
            return
        }
        provider.sharePhoto(object : SocialV4ProviderAdapter.SharePhotoListener {
            // The provider asks for the image when it needs it, and gets null while the window has
            // no size yet.
            override fun requestFacebookPhoto(): Array<Bitmap>? = screenshot()?.let { arrayOf(it) }

            override fun onShare(result: ResultAPI) {
                LoggerImpl.apiCallbackLog(SocialV4.TAG, "sharePhoto", result.toString())
                listener.onShare(result)
            }
        })
    }

    /** The game's screen as it is now, or null before it has been laid out. */
    private fun screenshot(): Bitmap? {
        val view = HiveActivity.recentActivity.window.decorView
        // Bitmap.createBitmap rejects zero or negative sizes, so a view not yet laid out yields
        // null.
        if (view.width <= 0 || view.height <= 0) return null
        // Four bytes per pixel, so a 1080×1920 window takes 8,294,400 bytes.
        return Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }
    }

    /** The system share sheet for a link a community page offers. */
    fun showShare(title: String, url: String) {
        val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_SUBJECT, title).putExtra(Intent.EXTRA_TEXT, url)
        // The chooser carries the same title as the subject.
        HiveActivity.recentActivity.startActivity(Intent.createChooser(send, title))
    }
}
