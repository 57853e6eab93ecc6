/*
 * Shows one web page in a HiveUiActivity launched with a transparent background. It builds either
 * the fullscreen layout or a HiveCustomViewBanner, depending on which data the public constructor
 * received. show() hands the activity an OnActivityLifecycle that sets the content in onCreate. In
 * onDestroy, that lifecycle calls every added closed listener with a default ResultAPI.
 */
package com.galvivo.ui.common

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.webkit.WebView
import android.widget.FrameLayout
import com.galvivo.HiveActivity
import com.galvivo.ResultAPI
import com.galvivo.ui.HiveUiActivity
import com.galvivo.ui.OnActivityLifecycle
import com.galvivo.ui.Resource
import com.galvivo.ui.common.model.HiveCustomViewBannerData
import com.galvivo.ui.common.model.HiveFullscreenViewData
import com.galvivo.ui.common.model.OnClosedListener
import com.galvivo.ui.common.view.HiveCustomViewBanner

/**
 * Shows a web page in its own screen (HiveUiActivity), full screen or in a frame, and tells the
 * closed listeners when the screen goes away.
 */
class HiveUi private constructor(private val activity: Activity?, private val fullscreen: HiveFullscreenViewData?, private val banner: HiveCustomViewBannerData?) {

    /**
     * Exactly one of fullscreen and banner is set, which createView relies on.
     */
    constructor(activity: Activity?, data: HiveFullscreenViewData) : this(activity, data, null)

    constructor(activity: Activity?, data: HiveCustomViewBannerData) : this(activity, null, data)

    private val onClosedListeners = ArrayList<OnClosedListener>()

    fun addOnClosedListener(listener: OnClosedListener): HiveUi {
        onClosedListeners.add(listener)
        return this
    }

    fun show() {
        val intent = Intent().putExtra("hive_ui_clear_background", true)
        // Without a given activity, the most recent one launches the screen.
        HiveUiActivity.launch(activity ?: HiveActivity.getRecentActivity(), intent, object : OnActivityLifecycle() {
            override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
                super.onCreate(activity, savedInstanceState)
                activity.setContentView(createView(activity))
            }

            override fun onDestroy(activity: Activity) {
                super.onDestroy(activity)
                // Both close buttons reach here through activity.finish(); each listener gets a
                // default ResultAPI.
                onClosedListeners.forEach { it.onClosed(ResultAPI()) }
            }
        })
    }

    private fun createView(activity: Activity): View {
        banner?.let { return HiveCustomViewBanner(activity, it) { activity.finish() } }
        // Not null here, since only the banner constructor leaves fullscreen null.
        val data = fullscreen!!
        val root = FrameLayout(activity)
        View.inflate(activity, Resource.getLayoutId(activity, "promotion_view_full"), root)
        root.findViewById<View>(Resource.getViewId(activity, "iv_promotion_view_full_close_button")).setOnClickListener { activity.finish() }
        root.findViewById<WebView>(Resource.getViewId(activity, "promotion_view_full_webview")).run {
            settings.javaScriptEnabled = true
            webViewClient = data.webViewClient
            webChromeClient = data.webChromeClient
            // An empty postData loads the url with GET; otherwise the string's UTF-8 bytes are
            // POSTed to it.
            if (data.postData.isEmpty()) loadUrl(data.url) else postUrl(data.url, data.postData.toByteArray())
        }
        return root
    }
}
