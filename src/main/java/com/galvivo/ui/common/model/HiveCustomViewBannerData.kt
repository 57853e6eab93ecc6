package com.galvivo.ui.common.model

import android.webkit.WebChromeClient
import android.webkit.WebViewClient
import com.galvivo.ui.common.view.HiveCustomViewBanner

/** A page in a frame with a navigation bar, in the given colours. */
class HiveCustomViewBannerData(
    val appearance: HiveCustomViewBanner.ViewAppearance,
    val url: String,
    val postData: String,
    val webViewClient: WebViewClient,
    val webChromeClient: WebChromeClient
)
