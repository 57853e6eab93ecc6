package com.galvivo.ui.common.model

import android.webkit.WebChromeClient
import android.webkit.WebViewClient

/** A page over the whole screen: its url, the body it is posted with (none when empty) and its clients. */
class HiveFullscreenViewData(
    val url: String,
    val postData: String,
    val webViewClient: WebViewClient,
    val webChromeClient: WebChromeClient
)
