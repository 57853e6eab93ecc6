/*
 * Shows promotion web views one at a time inside a non-cancelable translucent dialog, drawing them
 * from the front of a list of WebViewInfo entries. Both show() and closeView() call
 * createPromotionView, which removes entries until one yields a view, skipping entries switched
 * off today and picking a view class from the appearance type or style. Each built view gets the
 * Builder's scheme and post-data callbacks if they were set, and its close button leads back to
 * closeView, so the next entry appears. When no entry is left, the listener is asked to close the
 * dialog; the companion keeps the per-day "off auto" marks in Property.
 */
package unnamed

import android.app.Activity
import android.app.Dialog
import android.view.View
import android.widget.FrameLayout
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.base.Property
import com.galvivo.ui.Resource
import com.galvivo.ui.Scheme
import com.galvivo.ui.Util
import com.galvivo.ui.promotion.PromotionCustomViewBanner
import com.galvivo.ui.promotion.PromotionCustomViewFullscreen
import com.galvivo.ui.promotion.PromotionView
import com.galvivo.ui.promotion.PromotionViewBanner
import com.galvivo.ui.promotion.PromotionViewFrame
import com.galvivo.ui.promotion.PromotionViewFullscreen
import com.galvivo.ui.promotion.PromotionViewImageBanner
import java.util.Calendar
import java.util.LinkedList

/**
 * The constructor is private, so instances come only from Builder, which sets isForced and the
 * callbacks before show() reads them.
 */
class PromotionDialog private constructor(val activity: Activity, val webViewInfoList: ArrayList<PromotionView.WebViewInfo>, val listener: PromotionDialog.PromotionDialogListener) : Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar) {

    var mMainLayout: FrameLayout
    var isForced: Boolean = false
    /**
     * The two lateinit callbacks may stay unset; every read is guarded by an isInitialized check.
     */
    lateinit var schemeEventFunc: (Scheme) -> Boolean
    lateinit var generatePostDataFunc: (PromotionView.WebViewInfo, String) -> String
    var queuePromotionView: LinkedList<PromotionView>? = LinkedList()
    var promotionViewImageBannerListener: PromotionViewImageBanner.PromotionViewImageBannerListener? = null
    private var timeout: Long = 0
    /**
     * Set when createPromotionView has already sent the listener a failure result, so show and
     * closeView do not send a second, default close.
     */
    private var invalidDataReported = false

    init {
        setCancelable(false)
        setContentView(Resource.getLayoutId(context, "promotion_dialog"))

        mMainLayout = findViewById<View>(Resource.getViewId(activity, "promotion_dialog")) as FrameLayout
        window?.decorView?.let {
            Util.setOnSystemUiVisibilityChangeListener(it)
        }

        timeout = 10000
    }

    /**
     * Reapplies the system UI visibility listener each time the dialog regains focus.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            Util.setOnSystemUiVisibilityChangeListener(window?.decorView)
        }
    }

    /**
     * Back acts on the topmost child: a web view with history goes back one page, otherwise the
     * child is removed. Removing the last child calls closeView, which may load the next entry.
     * Because the dialog is not cancelable, super.onBackPressed does not dismiss it.
     */
    override fun onBackPressed() {
        if (mMainLayout.childCount > 0) {
            mMainLayout.getChildAt(mMainLayout.childCount - 1)?.let {
                // Assumes every child of the main layout is a PromotionView; any other child would
                // make this cast throw.
                val webView = (it as PromotionView).getWebView()
                if (webView != null) {
                    if (webView.canGoBack()) {
                        LoggerImpl.d(TAG, "webview can go back")
                        webView.goBack()
                    } else {
                        LoggerImpl.d(TAG, "webview can not go back")
                        mMainLayout.removeViewAt(mMainLayout.childCount - 1)
                    }
                } else {
                    mMainLayout.removeViewAt(mMainLayout.childCount - 1)
                }
            }

            if (mMainLayout.childCount == 0) {
                closeView()
            }
        }
        super.onBackPressed()
    }

    /**
     * This is not an override, so the host must call it; each shown view is rebuilt for the new
     * configuration.
     */
    fun onConfigurationChanged() {
        LoggerImpl.i(TAG, "Call onConfigurationChanged()")
        val childCount = mMainLayout.childCount
        if (childCount > 0) {
            for (idx in 0 until childCount) {
                (mMainLayout.getChildAt(idx) as PromotionView).reCreate()
            }
        }
    }

    /**
     * If no entry yields a view, the dialog is never shown. The listener is told to close with a
     * default ResultAPI, unless invalid data was already reported.
     */
    override fun show() {
        LoggerImpl.i(TAG, "Call show()")

        val promotionView = createPromotionView()
        if (promotionView == null) {
            if (!invalidDataReported) {
                listener.needDialogClosed(ResultAPI())
            }
            return
        } else {
            if (promotionView is PromotionViewImageBanner) {
                promotionView.addViewSelf(mMainLayout)
                // An image banner attaches itself through addViewSelf, and the layout stays
                // invisible afterwards.
                mMainLayout.visibility = View.INVISIBLE
            }
            promotionView.show()
            mMainLayout.addView(promotionView as View)
        }

        // Guards super.show() so the dialog is never displayed empty.
        if (mMainLayout.childCount == 0) {
            listener.needDialogClosed(ResultAPI())
            return
        }

        super.show()
        listener.onDialogShow()
    }

    /**
     * Both dismiss variants close the window directly and do not notify the listener.
     */
    fun dismissMercury() {
        super.dismiss()
    }

    fun dismissOfferwall() {
        super.dismiss()
    }

    private fun createPromotionView(): PromotionView? {
        LoggerImpl.i(TAG, "Call createPromotionView()")
        // Name of the calling method two frames up, used as the tag in the callback log.
        val tag = LoggerImpl.getCallMethodName(2)

        var promotionView: PromotionView? = null
        invalidDataReported = false

        // Year, zero-based month and day are joined with no padding; memorizeOffAutoParams builds
        // the same format, and the two must match for the comparison below.
        val today = "" + Calendar.getInstance().get(Calendar.YEAR) + Calendar.getInstance().get(Calendar.MONTH) + Calendar.getInstance().get(Calendar.DATE)

        // Every entry taken here is removed for good, including skipped ones, so later calls
        // continue from where this one stopped.
        while (webViewInfoList.isNotEmpty() && promotionView == null) {
            val webViewInfo = webViewInfoList[0]
            webViewInfoList.removeAt(0)

            val styleType = webViewInfo.appearance?.type
            // An entry is invalid when its url is blank, or when both style and appearance type
            // are blank. The loop then stops with null and leaves the remaining entries in the
            // list.
            if (webViewInfo.url.isBlank() || (webViewInfo.style.isBlank() && styleType.isNullOrBlank())) {
                LoggerImpl.w(TAG, "[Mercury::show] responseInit error : " + webViewInfo)
                val message = ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.PromotionInvalidResponseData, webViewInfo.toString())
                LoggerImpl.apiCallbackLog(TAG, tag, message.toString())
                listener.needDialogClosed(message)
                invalidDataReported = true
                return null
            }

            val pid = getOffAutoParams(webViewInfo.typeWebView, webViewInfo.pid)
            if (pid == today) {
                LoggerImpl.i(TAG, "getOffAutoParams says you have already seen this webview.")
                // In forced mode, entries switched off today are still shown, except those of type
                // "spot", which are always skipped.
                if (!isForced || (webViewInfo.typeWebView == "spot")) {
                    continue
                }
            }

            // A non-null appearance takes precedence over style. An unknown type or style leaves
            // the view null, and the loop moves on to the next entry.
            if (webViewInfo.appearance != null) {
                promotionView = when (styleType) {
                    "classic" -> {
                        PromotionViewFullscreen(activity, webViewInfo, if (isForced) "on" else "off")
                    }
                    "fullscreen" -> {
                        PromotionCustomViewFullscreen(activity, webViewInfo, if (isForced) "on" else "off")
                    }
                    "frame" -> {
                        PromotionCustomViewBanner(activity, webViewInfo, if (isForced) "on" else "off")
                    }
                    else -> {
                        null
                    }
                }
            } else {
                promotionView = when (webViewInfo.style) {
                    "fullscreen" -> PromotionViewFullscreen(activity, webViewInfo, if (isForced) "on" else "off")
                    "frame" -> PromotionViewFrame(activity, webViewInfo.url)
                    "banner" -> {
                        val use = webViewInfo.webBanner?.use
                        // The image banner is chosen when webBanner.use is not 1, a null webBanner
                        // included, and bannerDetail exists; otherwise the plain banner is used.
                        if ((use != 1) && (webViewInfo.bannerDetail != null)) {
                            PromotionViewImageBanner(activity, webViewInfo, if (isForced) "on" else "off").apply {
                                setOnPromotionViewImageBannerListener(promotionViewImageBannerListener)
                            }
                        } else {
                            PromotionViewBanner(activity, webViewInfo, if (isForced) "on" else "off")
                        }
                    }
                    else -> null
                }
            }

            if (this::schemeEventFunc.isInitialized) {
                promotionView?.setSchemeEventFunc(schemeEventFunc)
            }
            if (this::generatePostDataFunc.isInitialized) {
                // Post data is generated per entry, with the same "on"/"off" forced flag passed to
                // the view.
                promotionView?.setMPostdata(generatePostDataFunc(webViewInfo, if (isForced) "on" else "off"))
            }

            promotionView?.setOnButtonClickedListener(object : PromotionView.ButtonClickedListener {
                override fun onForce(type: String, pid: Int) {
                    // Stores today's mark for this type and pid, so later calls skip the entry
                    // unless forced.
                    memorizeOffAutoParams(type, pid)
                }

                override fun onClose() {
                    closeView()
                }
            })
        }

        return promotionView
    }

    fun closeView() {
        closeView("")
    }

    /**
     * Clears the current view and tries the next entry. Only when none remains, and no invalid
     * data was reported, is the listener asked to close, with the scheme passed only if it is
     * non-empty; closeView() passes "" and so gives a plain close.
     */
    fun closeView(scheme: String?) {
        mMainLayout.removeAllViews()

        val promotionView = createPromotionView()
        if (promotionView == null) {
            if (invalidDataReported) {
                return
            }
            if (scheme.isNullOrEmpty()) {
                listener.needDialogClosed(ResultAPI())
            } else {
                listener.needDialogClosed(ResultAPI(), scheme)
            }
        } else {
            promotionView.show()
            mMainLayout.addView(promotionView as View)
        }
    }

    /**
     * Closes immediately, whatever entries remain in the list.
     */
    fun closeViewAll() {
        mMainLayout.removeAllViews()
        listener.needDialogClosed(ResultAPI())
    }

    fun showNewFullScreenView(url: String) {
        mMainLayout.removeAllViews()
        // Shows a full-screen view built only from the url, without an entry, post data or an
        // off-auto mark.
        internalShowPromotionView(PromotionViewFullscreen(activity, url, false))
    }

    fun showFrameView(url : String) {
        mMainLayout.removeAllViews()
        internalShowPromotionView(PromotionViewFrame(activity, url))
    }

    fun onPlaybackStart(resultAPI: ResultAPI) {
        listener.onPlaybackStart(resultAPI)
    }

    fun onPlaybackFinish(resultAPI: ResultAPI) {
        listener.onPlaybackFinish(resultAPI)
    }

    /**
     * onForce here does nothing, so these views record no off-auto mark; closing still goes
     * through closeView and resumes the entry list.
     */
    private fun internalShowPromotionView(promotionView: PromotionView) {
        promotionView.setOnButtonClickedListener(object : PromotionView.ButtonClickedListener {
            override fun onForce(type: String, pid: Int) {

            }

            override fun onClose() {
                closeView()
            }
        })

        if (this::schemeEventFunc.isInitialized) {
            promotionView.setSchemeEventFunc(schemeEventFunc)
        }

        promotionView.show()
        mMainLayout.addView(promotionView as View)
    }

    class Builder(activity: Activity, webViewInfoList: ArrayList<PromotionView.WebViewInfo>, listener: PromotionDialogListener) {
        /**
         * The dialog is created when the Builder is constructed; the setters change it in place
         * and build() returns that same instance.
         */
        var promotionDialog: PromotionDialog = PromotionDialog(activity, webViewInfoList, listener)

        fun setForced(isForced: Boolean) : Builder {
            promotionDialog.isForced = isForced
            return this
        }

        fun setSchemeEventFunc(f: (Scheme) -> Boolean) : Builder {
            promotionDialog.schemeEventFunc = f
            return this
        }

        fun setGeneratePostDataFunc(f: (PromotionView.WebViewInfo, String) -> String) : Builder {
            promotionDialog.generatePostDataFunc = f
            return this
        }

        fun setImageBannerListener(listener: PromotionViewImageBanner.PromotionViewImageBannerListener) : Builder {
            promotionDialog.promotionViewImageBannerListener = listener
            return this
        }

        fun build() : PromotionDialog {
            return promotionDialog
        }
    }

    interface PromotionDialogListener {
        fun needDialogClosed(result: ResultAPI)
        fun needDialogClosed(result: ResultAPI, scheme: String)
        fun onDialogShow()
        fun onPlaybackStart(result: ResultAPI)
        fun onPlaybackFinish(result: ResultAPI)
    }

    companion object {
        val TAG = "PromotionDialog"

        // Remembers the day on which automatic display was turned off for this webview
        fun memorizeOffAutoParams(typeWebView: String, pid: Int) {
            // Used only for the log; "news" is always stored under pid 0, so a single mark covers
            // every news entry.
            var tempPid = pid
            val today: String = Calendar.getInstance().get(Calendar.YEAR).toString() + Calendar.getInstance().get(Calendar.MONTH).toString() + Calendar.getInstance().get(Calendar.DATE).toString()

           // Types other than banner, spot and news store nothing, yet the properties are still
           // written.
           when (typeWebView) {
               "banner",
               "spot" -> Property.INSTANCE.setValue("offauto" + typeWebView + pid, today)

               "news" -> {
                   Property.INSTANCE.setValue("offauto" + typeWebView + "0", today)
                   tempPid = 0
               }
            }

            LoggerImpl.i(TAG, "memorizeOffAutoParams. typeWebView : " + typeWebView + ", pid : " + tempPid + ", today : " + today)
            Property.INSTANCE.writeProperties()
        }

        /**
         * Builds the same keys as memorizeOffAutoParams. It returns "" for an unknown type or a
         * missing key, and "" never equals the day string.
         */
        fun getOffAutoParams(typeWebView: String, pid: Int): String {
            val keyValue: String = when (typeWebView) {
                "banner",
                "spot" -> {
                    "offauto" + typeWebView + pid
                }

                "news" -> {
                    "offauto" + typeWebView + "0"
                }

                else -> {
                    // This return leaves the whole function, not just the when branch.
                    return ""
                }
            }
            return Property.INSTANCE.getValue(keyValue) ?: ""
        }
    }
}
