/*
 * Drives promotional views, review prompts, the exit screen, the offerwall and user-engagement
 * deep links from one shared object. Public show and get methods first require either auth module
 * to be set up. They then ask PromotionNetwork for data and, in its callback, either report the
 * failure to the caller's listener or open a PromotionDialog, NewsV2Activity or HiveUiActivity,
 * with the mShowing* flags turning away duplicates. Engagement URIs arrive through processURI or
 * processPromotionScheme and wait in userEngagementEvents. handleEvents drains them one at a time,
 * but only once setLoggedIn(true) and a successful setEngagementReady(true) have both happened.
 * Small values that must survive between calls, such as the offerwall state, the per-day hide
 * marks, the video pid and the download-info version, are kept in Property.INSTANCE.
 */
package com.galvivo.promotion

import android.app.Activity
import android.content.res.Configuration
import android.content.Intent
import android.content.pm.ActivityInfo
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.Logger
import com.prilerex.hivecore.put
import com.prilerex.hivecore.putCheck
import com.prilerex.hivecore.startActivityCatching
import com.prilerex.hivecore.startActivityForResultCatching
import com.prilerex.hiveprotocol.promotionv2.Init
import com.prilerex.hiveprotocol.promotionv2.Review
import com.google.android.play.core.review.ReviewManagerFactory
import com.galvivo.Auth
import com.galvivo.HiveActivity
import com.galvivo.IAPV4
import com.galvivo.Promotion
import com.galvivo.ResultAPI
import com.galvivo.SocialHive
import com.galvivo.SocialV4
import com.galvivo.analytics.AnalyticsImpl
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.auth.AuthImpl
import com.galvivo.authv4.AuthV4Impl
import com.galvivo.base.Android
import com.galvivo.base.Property
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.social.SocialHiveImpl
import com.galvivo.socialv4.SocialV4Impl
import com.galvivo.standalone.HiveLifecycle
import com.galvivo.ui.HiveUiActivity
import com.galvivo.ui.Scheme
import com.galvivo.ui.Util
import com.galvivo.ui.promotion.PromotionView
import com.galvivo.ui.promotion.customreview.CustomReview
import com.galvivo.ui.promotion.customreview.PromotionCustomReview
import com.galvivo.ui.promotion.news.BannerList
import com.galvivo.ui.promotion.news.Navigation
import com.galvivo.ui.promotion.news.NewsV2Activity
import com.galvivo.userengagement.UserEngagementCoupon
import com.galvivo.userengagement.UserEngagementEvent
import java.net.URLDecoder
import java.util.Calendar
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import unnamed.PromotionDialog

/**
 * All module state lives in this single process-wide object, so the flags, the stored dialog and
 * the event queue below are shared by every caller and by every asynchronous callback that runs
 * through it.
 */
object PromotionImpl {

    /**
     * Groups interwork APIs by the module that serves them; handleInterwork switches on the target
     * of the looked-up API. GAME is the target of no InterworkApi entry, so no lookup ever yields
     * it and it falls into handleInterwork's empty else branch.
     */
    enum class InterworkTarget(val value : String) {
        AUTH("/auth"),
        SOCIAL("/social"),
        PROMOTION("/promotion"),
        USERENGAGEMENT("/userengagement"),
        GAME("/game"),
        IAP("/iap"),
    }

    /**
     * Ties each interwork path to its target. Some entries share a handler branch: SOCIALINQUIRY
     * with SOCIALINQUERY, COMMUNITYSHOW with SOCIALCOMMUNITY, and OFFERWALLSHOW with
     * PROMOTIONOFFERWALL.
     */
    enum class InterworkApi(val value: String, val interworkTarget: InterworkTarget) {
        AUTHLOGIN("/authlogin", InterworkTarget.AUTH),
        SOCIALINQUIRY("/socialinquiry", InterworkTarget.SOCIAL),
        SOCIALINQUERY("/socialinquery", InterworkTarget.SOCIAL),
        SOCIALMYINQUIRY("/socialmyinquiry", InterworkTarget.SOCIAL),
        SOCIALPROFILE("/socialprofile", InterworkTarget.SOCIAL),
        COMMUNITYSHOW("/communityshow", InterworkTarget.SOCIAL),
        SOCIALCOMMUNITY("/social/community", InterworkTarget.SOCIAL),
        PROMOTIONSHOW("/promotionshow", InterworkTarget.PROMOTION),
        OFFERWALLSHOW("/offerwallshow", InterworkTarget.PROMOTION),
        PROMOTIONOFFERWALL("/promotionofferwall", InterworkTarget.PROMOTION),
        PROMOTIONCOUPON("/promotioncoupon", InterworkTarget.USERENGAGEMENT),
        IAPUPDATED("/iapupdated", InterworkTarget.IAP),
        IAPPURCHASE("/iappurchase", InterworkTarget.IAP),
        IAPPROMOTE("/iappromote", InterworkTarget.IAP),
        PROMOTIONCOMPANION("/promotion/companion", InterworkTarget.PROMOTION);

        companion object {

            /**
             * Keys are both path strings and InterworkTarget values. Because put overwrites, each
             * target key ends up holding the last declared API for it: AUTH gives AUTHLOGIN,
             * SOCIAL gives SOCIALCOMMUNITY, PROMOTION gives PROMOTIONCOMPANION, USERENGAGEMENT
             * gives PROMOTIONCOUPON and IAP gives IAPPROMOTE; GAME gets no key. The target value
             * strings such as "/auth" are not keys at all.
             */
            private val map = hashMapOf<Any, InterworkApi>().apply {
                for (api in InterworkApi.values()) {
                    put(api.value, api)
                    put(api.interworkTarget, api)
                }
            }

            /**
             * Every slash is stripped and one leading slash put back, so "/iap/purchase" and
             * "/iappurchase" both find IAPPURCHASE. On a miss the raw key is tried, which is how
             * "/social/community" still reaches SOCIALCOMMUNITY, because its stripped form
             * "/socialcommunity" is not a key. A key without a leading slash is only looked up as
             * given, so "iappurchase" returns null.
             */
            fun getInterworkApi(key : String) : InterworkApi? {
                if (key.startsWith("/")) {
                    val newKey = key.replace("/".toRegex(), "")
                    val api = map["/$newKey"]
                    if (api != null) {
                        return api
                    }
                }
                return map[key]
            }

            /**
             * Returns the last declared API of the target as built into map; GAME yields null.
             */
            fun getInterworkApi(target : InterworkTarget) : InterworkApi? {
                return map[target]
            }

        }

    }

    /**
     * Changed only by setLoggedIn. Together with isReadyToProcess it gates handleEvents, and
     * setAcquisitionAchieved returns early while it is false.
     */
    private var isLoggedIn = false  // 유저가 로그인되었는지 여부
    /**
     * Set through setEngagementReady, and also cleared by handleIAP when a purchase event lacks a
     * marketpid. While it is false, queued events stay in userEngagementEvents and
     * processInterworkScheme drops new scheme events without queuing them.
     */
    @JvmField
    internal var isReadyToProcess = false  // User engagement 기능이 enable 되었는지 여부
    /**
     * True between the BEGIN and FINISH EVENT_TYPE callbacks that handleEvents sends around a run
     * of queued events, so BEGIN is not repeated for every event of the same run.
     */
    private var isRuningHandleEvent = false // handleEvents 실행중인지 여부
    /**
     * Receives every BEGIN, START, END and FINISH callback. While it is null those callbacks are
     * skipped and setEngagementReady(true) refuses to enable processing.
     */
    var engagementListener : Promotion.EngagementListener? = null  // 유저의 리스너
    /**
     * Events waiting to be handled, always taken from index 0. processURI puts interwork,
     * httpsrwork and intent schemes at the front and every other scheme at the back.
     */
    private val userEngagementEvents = ArrayList<UserEngagementEvent>() // 들어온 이벤트 저장하는 큐

    /**
     * Request code given to startActivityForResultCatching when the video player starts, and
     * matched in onActivityResult to recognise its result.
     */
    val YOUTUBE_VIDEO_PLAY_REQUEST = 41116

    /**
     * Listener of the banner or custom-content dialog opened last. handlePromotion calls its
     * needDialogClosed before opening a PROMOTIONSHOW view.
     */
    var mPromotionDialogListener: PromotionDialog.PromotionDialogListener? = null
    var mPromotionDialogOfferwallListener: PromotionDialog.PromotionDialogListener? = null
    /**
     * Last dialog built by showPromotion or showCustomContents. Scheme handling, configuration
     * changes and video results all reach it through safe calls, so while it is null those calls
     * do nothing.
     */
    @JvmField
    internal var mPromotionDialog: PromotionDialog? = null        //< 홍보 다이얼로그
    /**
     * Duplicate guard shared by showPromotion's banner path and showCustomContents. It is checked
     * and set inside the network callback, so two calls made together both reach the network
     * before one of them is turned away.
     */
    @JvmField
    internal var mShowing = false       //< 홍보 다이얼로그 표시 중 여부
    /**
     * Offerwall duplicate guard, checked only after the offerwall request has succeeded.
     */
    @JvmField
    internal var mShowingOfferwall = false       //< 오퍼월 다이얼로그 표시 중 여부
    /**
     * Exit-screen duplicate guard, checked only after the more-games request has succeeded.
     */
    @JvmField
    internal var mShowingExit = false   //< 종료 다이얼로그 표시 중 여부
    /**
     * Review duplicate guard shared by the legacy and custom review paths.
     */
    @JvmField
    internal var mShowingReview = false   //< 리뷰 다이얼로그 표시 중 여부
    /**
     * Atomic, so the compareAndSet in showPromotion lets only one news or notice launch through at
     * a time. In this object it is reset only when the activity launch throws.
     */
    @JvmField
    internal val mShowingNews = AtomicBoolean(false)   //< 뉴스 다이얼로그 표시 중 여부

    private const val PROMOTION_DIALOG_FINISH_DELAY = 100L

    /**
     * Maps the persisted OFFERWALL_STATE string: "0" is DISABLED and "1" is ENABLED. Anything
     * else, including the "" default before initialize or showOfferwall has stored a state, is
     * UNKNOWN.
     */
    val offerwallState: Promotion.OfferwallState
        get() = when (Property.INSTANCE.getValue(PromotionKeys.OFFERWALL_STATE, "")) {
            "0" -> Promotion.OfferwallState.DISABLED
            "1" -> Promotion.OfferwallState.ENABLED
            else -> Promotion.OfferwallState.UNKNOWN
        }

    /**
     * Delegates to PromotionNetwork, which also receives setAdditionalInfo. showPromotion parses
     * the value as JSON, and IAPPURCHASE passes it to IAPV4.purchase.
     */
    @JvmStatic
    fun getAdditionalInfo(): String {
        return PromotionNetwork.getAdditionalInfo()
    }

    /**
     * Fires two independent requests. The offerwall one stores the first entry's state for
     * offerwallState, but only when neither the transport result nor the server response failed
     * and at least one entry came back; in every other case the previously stored state stays.
     */
    fun initialize() {
        PromotionNetwork.init(null, Promotion.PromotionWebviewType.OFFERWALL, true) { init, _, webViewInfoList ->
            if (!init.response.result.isFailure() && !init.response.isFailure() && webViewInfoList.isNotEmpty()) {
                Property.INSTANCE.setValue(PromotionKeys.OFFERWALL_STATE, webViewInfoList[0].state.toString())
                Property.INSTANCE.writeProperties()
            }
        }
        // The banner detail images are cached on disk for the image banners.
        PromotionNetwork.init(null, Promotion.PromotionWebviewType.BANNER_DETAIL, true, null, InitBannerCallback)
    }

    /**
     * Warms only Glide's disk cache. skipMemoryCache keeps the decoded image out of memory, and
     * DiskCacheStrategy.DATA stores the original downloaded bytes. Blank URLs are logged and
     * skipped, so empty icon URLs cost no request.
     */
    internal fun loadImageOnDiskCache(url: String) {
        if (url.isBlank()) {
            LoggerImpl.w("[Promotion::loadImageOnDiskCache] url is empty.")
            return
        }
        // Bound to HiveActivity.recentActivity, so the preload request follows that activity's
        // lifecycle.
        Glide.with(HiveActivity.recentActivity)
                .load(url)
                .skipMemoryCache(true)
                .diskCacheStrategy(DiskCacheStrategy.DATA)
                .listener(imageCacheListener(url))
                .preload()
    }

    /**
     * Public entry without a gift pid list; in that case the list is read from the additional
     * info.
     */
    @JvmStatic
    fun showPromotion(promotionViewType: Promotion.PromotionViewType, isForced: Boolean, menu: String?, listener: Promotion.PromotionViewListener?) {
        showPromotion(promotionViewType, isForced, menu, null, listener)
    }

    internal fun showPromotion(promotionViewType: Promotion.PromotionViewType, isForced: Boolean, menu: String?, giftPidList: ArrayList<Int>? = null, listener: Promotion.PromotionViewListener?) {
        // Captured before any asynchronous callback runs, so duplicate and failure logs name the
        // caller instead of the lambda.
        val callMethodName = LoggerImpl.getCallMethodName(2)
        // Either auth module counts as set up. With neither, the listener gets NEED_INITIALIZE and
        // nothing else runs, including the funnel log at the end.
        if (!AuthImpl.isInitialize() && !AuthV4Impl.isSetup()) {
            if (listener != null) {
                listener.onPromotionView(
                    ResultAPI(ResultAPI.NEED_INITIALIZE, ResultAPI.Code.PromotionNotInitialized, ""),
                    Promotion.PromotionViewResultType.CLOSED
                )
            }
            return
        }

        // Banner types are never shown as forced, because actualForced stays false for them, while
        // NEWS and NOTICE keep the caller's isForced. The banner network request below still
        // receives the raw isForced.
        val typeWebview: Promotion.PromotionWebviewType
        var actualForced = false

        // 웹뷰 타입을 먼저 결정.
        when (promotionViewType) {
            Promotion.PromotionViewType.BANNERLEGACY -> {
                typeWebview = Promotion.PromotionWebviewType.BANNER
                actualForced = false
            }
            Promotion.PromotionViewType.BANNER -> {
                typeWebview = Promotion.PromotionWebviewType.BANNER_DETAIL
                actualForced = false
            }
            Promotion.PromotionViewType.NEWS -> {
                typeWebview = Promotion.PromotionWebviewType.NEWS
                actualForced = isForced
            }
            Promotion.PromotionViewType.NOTICE -> {
                typeWebview = Promotion.PromotionWebviewType.NOTICE
                actualForced = isForced
            }
        }

        when (promotionViewType) {
            // News and notice open NewsV2Activity from navigation data already held in
            // NewsV2Activity.navigation, and no request is made here. Missing navigation or an
            // empty menu list closes at once with an error result.
            Promotion.PromotionViewType.NOTICE, Promotion.PromotionViewType.NEWS -> {
                // 요청된 타입이 뉴스 계열일 경우
                if (null == NewsV2Activity.navigation) {
                    LoggerImpl.i("[Promotion] Navigation data is not set")
                    listener?.onPromotionView(ResultAPI(ResultAPI.NETWORK, ResultAPI.Code.PromotionInvalidResponseData), Promotion.PromotionViewResultType.CLOSED)
                    return
                }
                if (NewsV2Activity.navigation?.menuList?.isEmpty() == true) {
                    LoggerImpl.i("[Promotion] Navigation's menu list is empty")
                    listener?.onPromotionView(ResultAPI(ResultAPI.CANCELED, ResultAPI.Code.PromotionShowDialogFail), Promotion.PromotionViewResultType.CLOSED)
                    return
                }
                // Today's mark is the year, the zero-based month and the day of month concatenated
                // without padding or separators, the same form saveForceTime writes. When the
                // caller does not force and the stored mark for this type equals today's, the view
                // is skipped and the listener gets a success CLOSED.
                val forceTime = Calendar.getInstance().get(Calendar.YEAR).toString() + Calendar.getInstance().get(Calendar.MONTH) + Calendar.getInstance().get(Calendar.DAY_OF_MONTH)
                if (!isForced && forceTime == getForceTime(promotionViewType)) {
                    LoggerImpl.i("[Promotion] News ui is closed. because force button is checked")
                    listener?.onPromotionView(ResultAPI(), Promotion.PromotionViewResultType.CLOSED)
                    return
                }

                // compareAndSet checks and claims the news slot in one step. A second call before
                // the flag is cleared gets IN_PROGRESS with PromotionAlreadyShowing.
                if (mShowingNews.compareAndSet(false, true)) {
                    LoggerImpl.i("Call Promotion.showPromotion(PromotionViewType: " + promotionViewType.name + ")")
                    // Post data and listeners are set on the NewsV2Activity class before the
                    // intent is sent, replacing those of any earlier launch.
                    NewsV2Activity.setBasePostData(with(PromotionNetwork) { JSONObject().putPromotionBasePostData() })
                    NewsV2Activity.setOnForceListener(newsForceListener(promotionViewType))
                    NewsV2Activity.setOnButtonClickedListener(newsButtonListener(listener))
                    NewsV2Activity.setOnMenuListener(newsMenuListener())
                    val pidList: ArrayList<Int>
                    // An explicit giftPidList wins. Otherwise the "complete" array of the
                    // additional-info JSON is read, e.g. {"complete":[3,7]} gives [3, 7]. optInt
                    // turns a non-numeric element into 0, and a missing array or non-JSON info
                    // leaves the list empty.
                    if (giftPidList == null) {
                        pidList = ArrayList<Int>().also {
                            try {
                                val giftPidJsonObject = JSONObject(PromotionNetwork.getAdditionalInfo())
                                val pidJsonArray = giftPidJsonObject.optJSONArray("complete")
                                pidJsonArray?.run {
                                    for (index in 0 until length()) {
                                        it.add(optInt(index))
                                    }
                                }
                            } catch (t: Throwable) {
                                // 추가 정보가 JSON 이 아니면 빈 목록을 사용한다.
                            }
                        }
                    } else {
                        pidList = giftPidList
                    }
                    NewsV2Activity.setGiftPidList(pidList)
                    NewsV2Activity.setSchemeEventFunc(newsSchemeEventFunc)
                    val intent = Intent(HiveActivity.recentActivity, NewsV2Activity::class.java)
                    // The Data carries the effective forced flag, "notice" or "news", the
                    // requested menu and whether the recent activity is in portrait.
                    intent.putExtra("data", NewsV2Activity.Data(actualForced, if (promotionViewType == Promotion.PromotionViewType.NOTICE) "notice" else "news", menu, Util.isPortrait(HiveActivity.recentActivity)))
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
                    // runCatching turns a failed launch into RESPONSE_FAIL and frees the news slot
                    // so that a later call can retry. On success the listener hears OPENED right
                    // away, before the activity is visible.
                    val result = runCatching { HiveActivity.recentActivity.startActivity(intent) }
                    if (null != result.exceptionOrNull()) {
                        mShowingNews.set(false)
                        listener?.onPromotionView(ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.PromotionShowDialogFail), Promotion.PromotionViewResultType.CLOSED)
                    }
                    if (result.isSuccess) {
                        listener?.onPromotionView(ResultAPI(), Promotion.PromotionViewResultType.OPENED)
                    }

                } else {
                    val message = "Already call Promotion.showPromotion(PromotionViewType: " + promotionViewType.name + ")"
                    LoggerImpl.i(message)
                    listener?.onPromotionView(ResultAPI(ResultAPI.IN_PROGRESS, ResultAPI.Code.PromotionAlreadyShowing, message), Promotion.PromotionViewResultType.CLOSED)
                    return
                }
            }
            else -> {
                // Banner types fetch their list first. The callback checks transport failure, then
                // server failure, then the duplicate guard, so a duplicate is only detected after
                // a successful fetch.
                PromotionNetwork.init(null, typeWebview, isForced) { init, _, webViewInfoList ->
                    if (init.response.result.isFailure()) {
                        LoggerImpl.w("[Promotion::showPromotion($promotionViewType)] request failed")
                        LoggerImpl.apiCallbackLog(Promotion.TAG, callMethodName, init.response.result.toString())
                        listener?.onPromotionView(
                            ResultAPI(ResultAPI.NETWORK, ResultAPI.Code.PromotionNetworkError),
                            Promotion.PromotionViewResultType.CLOSED
                        )
                        return@init
                    }
                    if (init.response.isFailure()) {
                        LoggerImpl.w("[Promotion::showPromotion($promotionViewType)] response failed")
                        val result = ResultAPI(
                            ResultAPI.RESPONSE_FAIL,
                            ResultAPI.Code.PromotionServerResponseError,
                            init.response.resultMessage
                        )
                        LoggerImpl.apiCallbackLog(Promotion.TAG, callMethodName, result.toString())
                        listener?.onPromotionView(result, Promotion.PromotionViewResultType.CLOSED)
                        return@init
                    }
                    if (mShowing) {
                        LoggerImpl.w("[Promotion::showPromotion($promotionViewType)] Already showing")
                        val message = "API Call Duplicated : $callMethodName"
                        val result = ResultAPI(ResultAPI.IN_PROGRESS, ResultAPI.Code.PromotionAlreadyShowing, message)
                        listener?.onPromotionView(result, Promotion.PromotionViewResultType.CLOSED)
                        return@init
                    }
                    LoggerImpl.i("[Promotion::showPromotion($promotionViewType)] success")
                    // The flag is claimed before the dialog is posted to the main thread, so a
                    // second callback that arrives in between is already turned away.
                    mShowing = true

                    // Kept in the shared field so that handlePromotion can later ask this dialog
                    // to close.
                    val promotionDialogListener = promotionDialogListener(callMethodName, listener)
                    mPromotionDialogListener = promotionDialogListener

                    // Building and showing go through Android.runOnMainThread. mPromotionDialog is
                    // replaced by the new dialog on every successful call.
                    Android.runOnMainThread(Runnable {
                        mPromotionDialog = PromotionDialog.Builder(HiveActivity.recentActivity, convertWebViewInfoList(webViewInfoList), promotionDialogListener)
                                .setForced(actualForced)
                                .setSchemeEventFunc(dialogSchemeEventFunc)
                                .setGeneratePostDataFunc(dialogGeneratePostDataFunc)
                                .build()
                        mPromotionDialog?.show()
                    })
                }
            }
        }

        // Sent once the fetch or the launch has been started, whatever its outcome; every early
        // return above skips it.
        AnalyticsImpl.sendUserEntryFunnelsLogs(AnalyticsImpl.FunnelsTrack.PROMOTION_BANNER)
    }

    /**
     * Opens server-defined content identified by content_key. The type picks the web view type,
     * and the result opens either in HiveUiActivity or in a PromotionDialog.
     */
    @JvmStatic
    fun showCustomContents(promotionCustomType: Promotion.PromotionCustomType, content_key: String?, onHiveUiActivity: Boolean = false, listener: Promotion.PromotionViewListener?) {
        val callMethodName = LoggerImpl.getCallMethodName(2)
        if (!AuthImpl.isInitialize() && !AuthV4Impl.isSetup()) {
            if (listener != null) {
                listener.onPromotionView(
                    ResultAPI(ResultAPI.NEED_INITIALIZE, ResultAPI.Code.PromotionNotInitialized, ""),
                    Promotion.PromotionViewResultType.CLOSED
                )
            }
            return
        }
        // A blank key returns without calling the listener at all.
        if (content_key.isNullOrBlank()) {
            LoggerImpl.w("[Promotion::showCustomContents] request failed : content_key is empty")
            return
        }

        // VIEW and BOARD also record the content key with PromotionBadgeManager for badge
        // tracking; DIRECT and SPOT do not.
        var typeWebview: Promotion.PromotionWebviewType? = null
        when (promotionCustomType) {
            Promotion.PromotionCustomType.VIEW -> {
                typeWebview = Promotion.PromotionWebviewType.CUSTOM_VIEW

                // badge 값 갱신.
                Promotion.PromotionBadgeTarget.CUSTOMVIEW.run {
                    PromotionBadgeManager.memorizeContentsRequest(this, content_key)
                }
            }
            Promotion.PromotionCustomType.BOARD -> {
                typeWebview = Promotion.PromotionWebviewType.CUSTOM_BOARD

                // badge 값 갱신.
                Promotion.PromotionBadgeTarget.CUSTOMBOARD.run {
                    PromotionBadgeManager.memorizeContentsRequest(this, content_key)
                }
            }
            Promotion.PromotionCustomType.DIRECT -> {
                typeWebview = Promotion.PromotionWebviewType.DIRECT
            }
            Promotion.PromotionCustomType.SPOT -> {
                typeWebview = Promotion.PromotionWebviewType.SPOT
            }
        }

        // Custom contents are always requested as forced.
        PromotionNetwork.init(content_key, typeWebview, true, null) { init, _, webViewInfoList ->
            if (init.response.result.isFailure()) {
                LoggerImpl.w("[Promotion::showCustomContents] request failed")
                LoggerImpl.apiCallbackLog(Promotion.TAG, callMethodName, init.response.result.toString())
                listener?.onPromotionView(ResultAPI(ResultAPI.NETWORK, ResultAPI.Code.PromotionNetworkError), Promotion.PromotionViewResultType.CLOSED)
                return@init
            }
            if (init.response.isFailure()) {
                LoggerImpl.w("[Promotion::showCustomContents] response failed")
                val result = ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.PromotionServerResponseError, init.response.resultMessage)
                LoggerImpl.apiCallbackLog(Promotion.TAG, callMethodName, result.toString())
                listener?.onPromotionView(result, Promotion.PromotionViewResultType.CLOSED)
                return@init
            }
            if (mShowing) {
                LoggerImpl.w("[Promotion::showCustomContents] Already showing")
                val message = "API Call Duplicated : $callMethodName"
                val result = ResultAPI(ResultAPI.IN_PROGRESS, ResultAPI.Code.PromotionAlreadyShowing, message)
                listener?.onPromotionView(result, Promotion.PromotionViewResultType.CLOSED)
                return@init
            }
            LoggerImpl.i("[Promotion::showCustomContents] success")
            mShowing = true

            // Everything except a plain DIRECT request opens in HiveUiActivity, with the
            // orientation locked to the current one. DIRECT opens a forced PromotionDialog over
            // the recent activity, unless the caller asked for HiveUiActivity as PROMOTIONSHOW
            // does.
            if (onHiveUiActivity || promotionCustomType != Promotion.PromotionCustomType.DIRECT) {
                val intent = Intent()
                val requestedOrientation = if (Util.isPortrait(HiveActivity.recentActivity)) ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT else ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                intent.putExtra("hive_ui_activity_orientation", requestedOrientation)
                // Only the first entry's appearance counts; "fullscreen" or "classic" asks
                // HiveUiActivity for a clear background.
                val appearance = webViewInfoList.firstOrNull()?.appearance
                if (appearance != null) {
                    val appearanceType = appearance.type
                    if (appearanceType == "fullscreen" || appearanceType == "classic") {
                        intent.putExtra("hive_ui_clear_background", true)
                    }
                }
                HiveUiActivity.launch(HiveActivity.recentActivity, intent, customActivityLifecycle(webViewInfoList, callMethodName, listener))
            } else {
                val promotionDialogListener = customPromotionDialogListener(callMethodName, listener)
                mPromotionDialogListener = promotionDialogListener
                Android.runOnMainThread(Runnable {
                    mPromotionDialog = PromotionDialog.Builder(HiveActivity.recentActivity, convertWebViewInfoList(webViewInfoList), promotionDialogListener)
                            .setForced(true)
                            .setSchemeEventFunc(dialogSchemeEventFunc)
                            .setGeneratePostDataFunc(dialogGeneratePostDataFunc)
                            .build()
                    mPromotionDialog?.show()
                })
            }
        }
    }

    /**
     * Fetches the offerwall list, refreshes the stored offerwall state and shows the list in
     * HiveUiActivity.
     */
    @JvmStatic
    fun showOfferwall(listener: Promotion.PromotionViewListener?) {
        val callMethodName = LoggerImpl.getCallMethodName(2)
        if (!AuthImpl.isInitialize() && !AuthV4Impl.isSetup()) {
            if (listener != null) {
                listener.onPromotionView(
                    ResultAPI(ResultAPI.NEED_INITIALIZE, ResultAPI.Code.PromotionNotInitialized, ""),
                    Promotion.PromotionViewResultType.CLOSED
                )
            }
            return
        }
        PromotionNetwork.init(null, Promotion.PromotionWebviewType.OFFERWALL, true, null) { init, _, webViewInfoList ->
            if (init.response.result.isFailure()) {
                LoggerImpl.w("[Promotion::showOfferwall] request failed")
                LoggerImpl.apiCallbackLog(Promotion.TAG, callMethodName, init.response.result.toString())
                listener?.onPromotionView(ResultAPI(ResultAPI.NETWORK, ResultAPI.Code.PromotionNetworkError), Promotion.PromotionViewResultType.CLOSED)
                return@init
            }
            if (init.response.isFailure()) {
                LoggerImpl.w("[Promotion::showOfferwall] response failed")
                val result = ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.PromotionServerResponseError, init.response.resultMessage)
                LoggerImpl.apiCallbackLog(Promotion.TAG, callMethodName, result.toString())
                listener?.onPromotionView(result, Promotion.PromotionViewResultType.CLOSED)
                return@init
            }
            LoggerImpl.i("[Promotion::showOfferwall] success")
            // Checked after the fetch, so a duplicate call still costs one request.
            if (mShowingOfferwall) {
                val message = "Duplicated Call of : $callMethodName"
                val result = ResultAPI(ResultAPI.IN_PROGRESS, ResultAPI.Code.PromotionAlreadyShowing, message)
                listener?.onPromotionView(result, Promotion.PromotionViewResultType.CLOSED)
                return@init
            }
            mShowingOfferwall = true

            // Each successful offerwall fetch with an entry refreshes the stored state that
            // offerwallState reads.
            webViewInfoList.firstOrNull()?.let { Property.INSTANCE.setValue(PromotionKeys.OFFERWALL_STATE, it.state.toString()) }
            Property.INSTANCE.writeProperties()

            // SCREEN_ORIENTATION_SENSOR lets the offerwall rotate freely, unlike the other screens
            // here, which lock to the current orientation.
            val intent = Intent()
            intent.putExtra("hive_ui_clear_background", true)
            intent.putExtra("hive_ui_activity_orientation", ActivityInfo.SCREEN_ORIENTATION_SENSOR)
            HiveUiActivity.launch(HiveActivity.recentActivity, intent, OfferwallLifecycle(webViewInfoList, callMethodName, listener))
        }
    }

    /**
     * Only a transport failure is checked here. The server's state and review settings are judged
     * by internalShowReview.
     */
    @JvmStatic
    fun showReview(listener: Promotion.PromotionViewListener?) {
        val callMethodName = LoggerImpl.getCallMethodName(2)
        if (!AuthImpl.isInitialize() && !AuthV4Impl.isSetup()) {
            if (listener != null) {
                listener.onPromotionView(
                    ResultAPI(ResultAPI.NEED_INITIALIZE, ResultAPI.Code.PromotionNotInitialized, ""),
                    Promotion.PromotionViewResultType.CLOSED
                )
            }
            return
        }
        PromotionNetwork.review { review ->
            if (review.response.result.isFailure()) {
                LoggerImpl.w("[Promotion::showReview] request failed")
                LoggerImpl.apiCallbackLog(Promotion.TAG, callMethodName, review.response.result.toString())
                listener?.onPromotionView(
                    ResultAPI(ResultAPI.NETWORK, ResultAPI.Code.PromotionNetworkError),
                    Promotion.PromotionViewResultType.CLOSED
                )
                return@review
            }
            LoggerImpl.i("[Promotion::showReview] request success")
            internalShowReview(review = review, listener = listener)
        }
    }

    /**
     * Shared by showReview and the native-review callback. A state other than 1 means no review is
     * wanted and is reported as success with the message "CLOSE". A useCustomReview of 0 picks the
     * legacy screen, and any other value picks the custom dialog.
     */
    private fun internalShowReview(review: Review, listener: Promotion.PromotionViewListener? = null) {
        LoggerImpl.i("[Promotion] Call internalShowReview")
        val callMethodName = LoggerImpl.getCallMethodName(2)
        if (review.response.state != 1) {
            LoggerImpl.w("[Promotion::showReview] response state is not 1(true)")
            val result = ResultAPI(ResultAPI.Code.Success, "CLOSE")
            LoggerImpl.apiCallbackLog(Promotion.TAG, callMethodName, result.toString())
            listener?.onPromotionView(result, Promotion.PromotionViewResultType.CLOSED)
            return
        }
        if (review.response.useCustomReview == 0) {
            showHiveLegacyReview(review = review, listener = listener)
        } else {
            showHiveCustomReview(review = review, listener = listener)
        }
    }

    private fun showHiveLegacyReview(review: Review, listener: Promotion.PromotionViewListener? = null) {
        val callMethodName = LoggerImpl.getCallMethodName(2)
        // The legacy screen needs a URL, a title and a message. Any blank one gives
        // INVALID_RESPONSE_DATA, with the whole review echoed in the message.
        if (review.response.url.isNullOrBlank() || review.response.labelTitle.isNullOrBlank() || review.response.labelMsg.isNullOrBlank()) {
            LoggerImpl.w("[Promotion::showReview] response data error")
            val result = ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.PromotionInvalidResponseData, review.toString())
            LoggerImpl.apiCallbackLog(Promotion.TAG, callMethodName, result.toString())
            listener?.onPromotionView(result, Promotion.PromotionViewResultType.CLOSED)
            return
        }
        if (mShowingReview) {
            val message = "Duplicated Call of : $callMethodName"
            val result = ResultAPI(ResultAPI.IN_PROGRESS, ResultAPI.Code.PromotionAlreadyShowing, message)
            listener?.onPromotionView(result, Promotion.PromotionViewResultType.CLOSED)
            return
        }
        mShowingReview = true

        val intent = Intent()
        val requestedOrientation = if (Util.isPortrait(HiveActivity.recentActivity)) ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT else ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        intent.putExtra("hive_ui_activity_orientation", requestedOrientation)
        HiveUiActivity.launch(HiveActivity.recentActivity, intent, legacyReviewLifecycle(review, callMethodName, listener))
    }

    private fun showHiveCustomReview(review: Review, listener: Promotion.PromotionViewListener? = null) {
        // The guard is claimed before customReview is checked and released again if it is null, so
        // a bad response does not block later calls.
        if (mShowingReview) {
            val message = "Duplicated Call of : " + LoggerImpl.getCallMethodName(2)
            val result = ResultAPI(ResultAPI.IN_PROGRESS, ResultAPI.Code.PromotionAlreadyShowing, message)
            listener?.onPromotionView(result, Promotion.PromotionViewResultType.CLOSED)
            return
        }
        mShowingReview = true
        val customReview = review.response.customReview
        if (customReview == null) {
            Logger.w("[Promotion] response data error")
            mShowingReview = false
            val result = ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.PromotionInvalidResponseData, review.toString())
            listener?.onPromotionView(result, Promotion.PromotionViewResultType.CLOSED)
            return
        }
        // imageAlignmentRight arrives as an int; only 1 means right-aligned.
        val data = CustomReview(
            customReview.title,
            customReview.msg,
            customReview.portImage,
            customReview.landImage,
            customReview.imageAlignmentRight == 1,
            customReview.customButtonMsg,
            customReview.customButtonUrl,
            customReview.reviewButtonMsg,
            customReview.reviewButtonUrl,
        )
        // Shown directly over the recent activity, without HiveUiActivity.
        val dialog = PromotionCustomReview(HiveActivity.recentActivity, data)
        dialog.show(customReviewListener(listener, review, customReview))
    }

    /**
     * Has no listener: failures are only logged, and without auth setup it returns silently.
     */
    @JvmStatic
    fun showNativeReview() {
        LoggerImpl.i("[Promotion] Call showNativeReview")
        if (!AuthImpl.isInitialize() && !AuthV4Impl.isSetup()) {
            LoggerImpl.d("[Promotion::showNativeReview] is not initialize")
            return
        }

        PromotionNetwork.review(showNativeReviewCallback)
    }

    /**
     * Needs API 21 or newer and available Google Play services, otherwise it does nothing. The
     * Play review flow is requested and, on success, launched on the recent activity. A failed
     * request or an exception is only logged.
     */
    internal fun showGooglePlayInAppReview() {
        LoggerImpl.i("[Promotion] Call showGooglePlayInAppReview")
        var isGoogleService = false
        val hasGooglePlayService = Android.isGooglePlayServicesAvailable(HiveActivity.recentActivity, false)
        isGoogleService = hasGooglePlayService
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && isGoogleService) {
            try {
                val reviewManager = ReviewManagerFactory.create(HiveActivity.recentActivity)
                val request = reviewManager.requestReviewFlow()
                request.addOnCompleteListener { task ->
                    if (task.isSuccessful) {
                        val reviewInfo = task.result
                        reviewManager.launchReviewFlow(HiveActivity.recentActivity, reviewInfo)
                    } else {
                        LoggerImpl.i("[showNativeReview] reviewInfo failed : $task")
                    }
                }
            } catch (e: Exception) {
                LoggerImpl.w("[showNativeReview] exception: $e")
            }
        }
    }

    /**
     * Chooses the review path. A state other than 1 shows nothing, and useNativeReview 1 goes to
     * the Google Play in-app review. Otherwise internalShowReview runs without a listener and
     * picks the legacy or custom screen.
     */
    private val showNativeReviewCallback: (Review) -> Unit = { review ->
        if (review.response.result.isFailure()) {
            LoggerImpl.w("[Promotion] request failed")
        } else {
            LoggerImpl.i("[Promotion] request success")
            if (review.response.state != 1) {
                LoggerImpl.w("[Promotion] response state is not 1(true)")
            } else if (review.response.useNativeReview == 1) {
                showGooglePlayInAppReview()
            } else {
                internalShowReview(review)
            }
        }
    }

    /**
     * Reports which review button the user chose; the server answer goes to logReviewCallback.
     */
    internal fun logReview(userSelected: String) {
        PromotionNetwork.reviewClick(userSelected, logReviewCallback)
    }

    /**
     * Fetches the more-games data and shows the exit screen in HiveUiActivity. No auth setup check
     * precedes the request, and only a transport failure is checked before the duplicate guard.
     */
    @JvmStatic
    fun showExit(listener: Promotion.PromotionViewListener?) {
        val callMethodName = LoggerImpl.getCallMethodName(2)
        PromotionNetwork.moreGames { moreGames ->
            if (moreGames.response.result.isFailure()) {
                LoggerImpl.w("[Promotion::showExit] request failed")
                val result = ResultAPI(ResultAPI.NETWORK, ResultAPI.Code.PromotionNetworkError, moreGames.toString())
                LoggerImpl.apiCallbackLog(Promotion.TAG, callMethodName, result.toString())
                listener?.onPromotionView(result, Promotion.PromotionViewResultType.CLOSED)
                return@moreGames
            }
            LoggerImpl.i("[Promotion::showExit] success")
            if (mShowingExit) {
                val message = "Duplicated Call of : $callMethodName"
                val result = ResultAPI(ResultAPI.IN_PROGRESS, ResultAPI.Code.PromotionAlreadyShowing, message)
                listener?.onPromotionView(result, Promotion.PromotionViewResultType.CLOSED)
                return@moreGames
            }
            mShowingExit = true
            val intent = Intent()
            val requestedOrientation = if (Util.isPortrait(HiveActivity.recentActivity)) ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT else ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
            intent.putExtra("hive_ui_activity_orientation", requestedOrientation)
            HiveUiActivity.launch(HiveActivity.recentActivity, intent, exitActivityLifecycle(moreGames, callMethodName, listener))
        }
    }

    /**
     * Reports which exit-screen choice the user made; the answer goes to logExitCallback.
     */
    internal fun logExit(userSelected: String) {
        PromotionNetwork.moreGamesClick(userSelected, logExitCallback)
    }

    /**
     * Called from onActivityResult when playback reports it finished, with the pid recorded for
     * the video.
     */
    private fun logVideoEnd(pid: Int) {
        PromotionNetwork.videoEnd(pid, logVideoEndCallback)
    }

    /**
     * closeBy is "button" when the user cancelled and "forced" otherwise. totalPlayTime is in
     * whole seconds, as computed in onActivityResult.
     */
    private fun logVideoClose(pid: Int, closeBy: String, errorType: String, totalPlayTime: Int) {
        PromotionNetwork.videoClose(pid, closeBy, errorType, totalPlayTime, logVideoCloseCallback)
    }

    /**
     * Uses the same custom-type mapping as showCustomContents. The fetched data goes to
     * viewInfoCallback instead of opening a view, and no badge is recorded.
     */
    fun getViewInfo(promotionCustomType: Promotion.PromotionCustomType, content_key: String, listener: Promotion.PromotionViewInfoListener?) {
        val callMethodName = LoggerImpl.getCallMethodName(2)
        if (!AuthImpl.isInitialize() && !AuthV4Impl.isSetup()) {
            listener?.onReceiveInfo(ResultAPI(ResultAPI.NEED_INITIALIZE, ResultAPI.Code.PromotionNotInitialized, ""), null)
            return
        }

        val typeWebview = when (promotionCustomType) {
            Promotion.PromotionCustomType.VIEW -> Promotion.PromotionWebviewType.CUSTOM_VIEW
            Promotion.PromotionCustomType.BOARD -> Promotion.PromotionWebviewType.CUSTOM_BOARD
            Promotion.PromotionCustomType.DIRECT -> Promotion.PromotionWebviewType.DIRECT
            Promotion.PromotionCustomType.SPOT -> Promotion.PromotionWebviewType.SPOT
        }
        PromotionNetwork.init(content_key, typeWebview, true, null, viewInfoCallback(callMethodName, listener))
    }

    /**
     * Uses the same view-type mapping as showPromotion, but isForced is passed through unchanged
     * for every type, banners included, and handed to the callback as well.
     */
    fun getViewInfoWithViewTypeForMercury(mercuryViewID: Int, promotionViewType: Promotion.PromotionViewType, isForced: Boolean, listener: Promotion.PromotionViewInfoWithJSONListener?) {
        if (!AuthImpl.isInitialize() && !AuthV4Impl.isSetup()) {
            listener?.onReceiveInfo(ResultAPI(ResultAPI.NEED_INITIALIZE, ResultAPI.Code.PromotionNotInitialized, ""), null)
            return
        }
        val typeWebview = when (promotionViewType) {
            Promotion.PromotionViewType.BANNER -> Promotion.PromotionWebviewType.BANNER_DETAIL
            Promotion.PromotionViewType.NOTICE -> Promotion.PromotionWebviewType.NOTICE
            Promotion.PromotionViewType.BANNERLEGACY -> Promotion.PromotionWebviewType.BANNER
            Promotion.PromotionViewType.NEWS -> Promotion.PromotionWebviewType.NEWS
        }
        PromotionNetwork.init(null, typeWebview, isForced, null, mercuryViewInfoCallback(listener, isForced, mercuryViewID))
    }

    /**
     * Uses the same mapping as getViewInfo and always requests as forced; the callback also
     * receives mercuryViewID.
     */
    fun getViewInfoWithCustomTypeForMercury(mercuryViewID: Int, promotionCustomType: Promotion.PromotionCustomType, content_key: String, listener: Promotion.PromotionViewInfoWithJSONListener?) {
        val callMethodName = LoggerImpl.getCallMethodName(2)
        if (!AuthImpl.isInitialize() && !AuthV4Impl.isSetup()) {
            listener?.onReceiveInfo(ResultAPI(ResultAPI.NEED_INITIALIZE, ResultAPI.Code.PromotionNotInitialized, ""), null)
            return
        }

        val typeWebview = when (promotionCustomType) {
            Promotion.PromotionCustomType.VIEW -> Promotion.PromotionWebviewType.CUSTOM_VIEW
            Promotion.PromotionCustomType.BOARD -> Promotion.PromotionWebviewType.CUSTOM_BOARD
            Promotion.PromotionCustomType.DIRECT -> Promotion.PromotionWebviewType.DIRECT
            Promotion.PromotionCustomType.SPOT -> Promotion.PromotionWebviewType.SPOT
        }
        PromotionNetwork.init(content_key, typeWebview, true, null, mercuryCustomInfoCallback(callMethodName, listener, mercuryViewID))
    }

    /**
     * Builds {"customviewinfo": {url, postString, origin, showtype}}. origin holds every entry's
     * original JSON under "webview", plus count and the response's result code, message and cutout
     * flag; showtype is mercuryViewID as a string.
     */
    internal fun combineViewInfoForMercury(isForced: Boolean, mercuryViewID: Int, init: Init, count: Int, webViewInfoList: ArrayList<PromotionNetwork.WebViewInfo>): JSONObject {
        LoggerImpl.i("[Promotion::combineViewInfoForMercury]")
        val resultJson = JSONObject()
        val customViewJson = JSONObject()
        val viewInfoJson = JSONObject()
        val viewInfoArray = JSONArray()
        for (webViewInfo in webViewInfoList) {
            try {
                viewInfoArray.put(webViewInfo.originJson)
                // url and postString come from the first entry that supplies them. org.json's put
                // removes the key for a null value, so an entry with a null url leaves the slot
                // open for the next entry.
                if (!customViewJson.has("url"))
                    customViewJson.put("url", webViewInfo.url)
                if (!customViewJson.has("postString")) {
                    val promotionJson = JSONObject().apply {
                        put(HiveKeys.KEY_content_key, webViewInfo.contentKey)
                        put(HiveKeys.KEY_pid, webViewInfo.pid)
                        put(HiveKeys.KEY_type_webview, webViewInfo.typeWebView)
                        // forced is written as "on" or "off" from the caller's flag, matching
                        // generatePromotionViewPostData.
                        put(HiveKeys.KEY_forced, if (isForced) "on" else "off")
                    }
                    val postData = with(PromotionNetwork) { JSONObject().putPromotionBasePostData() }.apply {
                        put(HiveKeys.KEY_promotion, promotionJson)
                    }
                    customViewJson.put("postString", postData.toString())
                }
            } catch (e: Exception) {
                LoggerImpl.w("[Promotion::combineViewInfoForMercury] viewInfoJson exception : $e")
            }
        }

        // Any exception here is logged and whatever was already built is returned, so the caller
        // always gets a JSONObject, though it may be empty.
        try {
            viewInfoJson.put("webview", viewInfoArray)
            viewInfoJson.put("count", count)
            viewInfoJson.put("result_code", init.response.resultCode)
            viewInfoJson.put("result_message", init.response.resultMessage)
            viewInfoJson.put("use_cutout", init.response.useCutout)
            customViewJson.put("origin", viewInfoJson)
            customViewJson.put("showtype", mercuryViewID.toString())
            resultJson.put("customviewinfo", customViewJson)
            LoggerImpl.i("[Promotion::combineViewInfoForMercury] resultJson : $resultJson")
        } catch (e: Exception) {
            LoggerImpl.w("[Promotion::combineViewInfoForMercury] resultJson exception : $e")
        }

        return resultJson
    }

    /**
     * Badge data comes back through BadgeInfoCallback; without auth setup the listener gets
     * NEED_INITIALIZE and a null list.
     */
    fun getBadgeInfo(listener: Promotion.PromotionBadgeInfoListener?) {
        val callMethodName = LoggerImpl.getCallMethodName(2)
        if (!AuthImpl.isInitialize() && !AuthV4Impl.isSetup()) {
            listener?.onReceiveInfo(ResultAPI(ResultAPI.NEED_INITIALIZE, ResultAPI.Code.PromotionNotInitialized, ""), null)
            return
        }
        PromotionNetwork.badge(BadgeInfoCallback(callMethodName, listener))
    }

    /**
     * Passes the enums' string values to getBannerInfoString.
     */
    fun getBannerInfo(campaignType: Promotion.PromotionCampaignType, bannerType: Promotion.PromotionBannerType, listener: Promotion.PromotionBannerInfoListener?) {
        getBannerInfoString(campaignType.value, bannerType.value, listener)
    }

    fun getBannerInfoString(campaignType: String, bannerType: String, listener: Promotion.PromotionBannerInfoListener?) {
        val callMethodName = LoggerImpl.getCallMethodName(2)
        if (!AuthImpl.isInitialize() && !AuthV4Impl.isSetup()) {
            listener?.onReceiveInfo(ResultAPI(ResultAPI.NEED_INITIALIZE, ResultAPI.Code.PromotionNotInitialized, ""), null)
            return
        }
        PromotionNetwork.banner(campaignType, bannerType, bannerInfoCallback(callMethodName, listener))
    }

    /**
     * A null listener is rejected before the setup check, since there would be nowhere to send the
     * result.
     */
    fun getAppInvitationData(listener: Promotion.AppInvitationDataListener?) {
        val callMethodName = LoggerImpl.getCallMethodName(2)
        if (listener == null) {
            LoggerImpl.w("[Promotion] getAppInvitationData listener is null")
            return
        }
        if (!AuthImpl.isInitialize() && !AuthV4Impl.isSetup()) {
            listener.onAppInvitationData(ResultAPI(ResultAPI.NEED_INITIALIZE, ResultAPI.Code.PromotionNotInitialized, ""), null)
            return
        }

        PromotionNetwork.uaUser(appInvitationCallback(callMethodName, listener))
    }

    fun getAppInvitationSenderInfo(listener: Promotion.AppInvitationSenderInfoListener?) {
        val callMethodName = LoggerImpl.getCallMethodName(2)
        if (listener == null) {
            LoggerImpl.w("[Promotion::getAppInvitationSenderInfo] listener is null")
            return
        }
        if (!AuthImpl.isInitialize() && !AuthV4Impl.isSetup()) {
            LoggerImpl.w("[Promotion::getAppInvitationSenderInfo] Setup HIVE module first")
            listener.onAppInvitationSenderInfo(ResultAPI(ResultAPI.NEED_INITIALIZE, ResultAPI.Code.PromotionNotInitialized, ""), null)
            return
        }
        PromotionNetwork.uaSenderInfo(appInvitationSenderCallback(callMethodName, listener))
    }

    /**
     * Opens the share screen in HiveUiActivity with the orientation locked to the current one. No
     * setup check is made here.
     */
    fun showUAShare(inviteMessage: String, inviteLink: String, listener: Promotion.PromotionShareListener) {
        val intent = Intent()
        val requestedOrientation = if (Util.isPortrait(HiveActivity.recentActivity)) ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT else ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        intent.putExtra("hive_ui_activity_orientation", requestedOrientation)
        HiveUiActivity.launch(HiveActivity.recentActivity, intent, uaShareLifecycle(inviteMessage, inviteLink, listener))
    }

    /**
     * Stored through PromotionNetwork and read back by getAdditionalInfo.
     */
    fun setAdditionalInfo(additionalInfo: String) {
        PromotionNetwork.setAdditionalInfo(additionalInfo)
    }

    /**
     * Sends the companion request only for a logged-in user, and only while the
     * IS_COMPANION_SENDED marker is absent. The marker is compared here, never written.
     */
    private fun setAcquisitionAchieved() {
        if (!isLoggedIn)
            return

        // The expected stored value is the key constant itself, so any other value, or none, lets
        // the request go out.
        val isSendCompanion = Property.INSTANCE.getValue(PromotionKeys.IS_COMPANION_SENDED)
        if (isSendCompanion != null && isSendCompanion == PromotionKeys.IS_COMPANION_SENDED) {
            LoggerImpl.i("[Promotion] sendCompanion log exist : skip sending..")
            return
        }
        PromotionNetwork.init(null, Promotion.PromotionWebviewType.COMPANION, true, null, acquisitionCallback)
    }

    /**
     * Logging in first calls handleEvents, which does nothing unless processing is already
     * enabled. In standalone mode it then installs engagementListenerImpl and enables processing,
     * which drains the queue. Logging out only disables processing, and queued events are kept.
     */
    fun setLoggedIn(bLoggedIn: Boolean) {
        isLoggedIn = bLoggedIn
        if (isLoggedIn) {
            handleEvents()
            if (HiveLifecycle.isStandAlone) {
                engagementListener = engagementListenerImpl()
                setEngagementReady(true)
            }
        } else {
            setEngagementReady(false)
        }
    }

    /**
     * A dialog hosted by HiveUiActivity is left alone here, and only a dialog on another activity
     * is told about the change. With no dialog, the change is just logged.
     */
    fun onConfigurationChanged(activity: Activity, newConfig: Configuration) {
        var isHandled = false
        mPromotionDialog?.run {
            if (this.activity is HiveUiActivity) {
                isHandled = true
                LoggerImpl.d("[Promotion] onConfigurationChanged() mPromotionDialog's activity is HiveUiActivity")
            } else {
                LoggerImpl.d("[Promotion] onConfigurationChanged() mPromotionDialog's activity is HiveActivity")
                mPromotionDialog?.run {
                    this.onConfigurationChanged()
                    isHandled = true
                }
            }
        }
        if (!isHandled) {
            LoggerImpl.d("[Promotion] onConfigurationChanged() mPromotionDialog is null")
        }
    }

    /**
     * Enabling checks, in this order, that processing is not already enabled, that the user is
     * logged in and that a listener is present. The acquisition request goes out once the login
     * check passes, even if the listener check then fails. On success handleEvents runs at once to
     * drain events queued earlier. Disabling always succeeds and keeps the queue.
     */
    fun setEngagementReady(bEnabled: Boolean): ResultAPI {
        if (bEnabled) {
            LoggerImpl.w("[Promotion] Try to enable")
            if (isReadyToProcess) {
                LoggerImpl.w("[Promotion] Already set enabled")
                return ResultAPI(ResultAPI.Code.UserEngagementAlreadySetReady, "Already set enabled")
            }

            return if (isLoggedIn) {
                LoggerImpl.d("[Promotion] Logged in OK.")
                setAcquisitionAchieved()
                if (engagementListener != null) {
                    LoggerImpl.d("[Promotion] listener registered OK")
                    isReadyToProcess = true
                    handleEvents()
                    LoggerImpl.w("[Promotion] set true")
                    ResultAPI(ResultAPI.Code.Success, "set true")
                } else {
                    LoggerImpl.d("[Promotion] listener NOT registered")
                    ResultAPI(ResultAPI.Code.UserEngagementListenerNotRegistered, "listener NOT registered")
                }
            } else {
                LoggerImpl.w("[Promotion] NOT logged in.")
                ResultAPI(ResultAPI.Code.UserEngagementNotLogined, "NOT logged in")
            }
        } else {
            LoggerImpl.w("[Promotion] Try to disable")
            isReadyToProcess = false
            LoggerImpl.w("[Promotion] set false")
            return ResultAPI(ResultAPI.Code.Success, "set false")
        }
    }

    /**
     * Only a valid event is queued, and only then is true returned. Front insertion means two
     * interwork-type events queued in a row run newest first. handleEvents is posted 500 ms later
     * on the main looper instead of being called directly. A parse exception is printed and gives
     * false.
     */
    fun processURI(uri: String): Boolean {
        LoggerImpl.apiCalledLog(Promotion.TAG, uri)
        var ret = false
        try {
            val event = UserEngagementEvent(uri)
            LoggerImpl.w(Promotion.TAG, event.toJson().toString())
            if (event.validationResult === UserEngagementEvent.ValidationResult.OK) {
                if (event.scheme.equals("interwork") || event.scheme.equals("httpsrwork") || event.scheme.equals("intent")) {
                    userEngagementEvents.add(0, event)
                } else {
                    userEngagementEvents.add(event)
                }
                Handler(Looper.getMainLooper()).postDelayed({ handleEvents() }, 500)
                ret = true
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        LoggerImpl.apiReturnLog(Promotion.TAG, ret.toString())
        return ret
    }

    /**
     * The coupon object drives the request itself and reports to the given listener.
     */
    fun consumeCoupon(couponCode: String, listener: UserEngagementCoupon.CouponListener) {
        val coupon = UserEngagementCoupon(couponCode, listener)
        coupon.consume()
    }


    /**
     * Sends the cpi request only when isUpdatedDownloadInfo finds the stored version missing or
     * different from the current app version code.
     */
    fun requestDownloadInfo(authType: String) {
        if (isUpdatedDownloadInfo()) {
            PromotionNetwork.cpi(authType, cpiCallback)
        }
    }

    /**
     * True when nothing is stored or the stored value differs from Android.appVersionCode as a
     * string, e.g. stored "12" with version code 13. An exception during the comparison also
     * counts as updated.
     */
    private fun isUpdatedDownloadInfo(): Boolean {
        Property.INSTANCE.getValue(PromotionKeys.DOWNLOAD_INFO_VERSION)?.run {
            return try {
                this != Android.appVersionCode.toString()
            } catch (e: Exception) {
                e.printStackTrace()
                true
            }
        }
        return true
    }

    /**
     * Stores the current version code, so requestDownloadInfo skips the request until the app
     * version changes. Properties are written even if setting the value threw.
     */
    internal fun saveDownloadInfoVersion() {
        try {
            Property.INSTANCE.setValue(PromotionKeys.DOWNLOAD_INFO_VERSION, Android.appVersionCode.toString())
        } catch (e: Exception) {
            e.printStackTrace()
        }
        Property.INSTANCE.writeProperties()
    }

    internal fun removeDeferredDeeplinkInfo() {
        LoggerImpl.d("removeDeferredDeeplinkInfo")
        ConfigurationImpl.removeDeferredDeeplinkInfo()
    }

    /**
     * Handles one event per call. Unhandled events, "game" events, unknown hosts and the
     * synchronous handlers all call handleEvents again, so the queue keeps draining on the same
     * call stack. A handler that returns true without calling it stops the drain until
     * handleEvents is called again. BEGIN precedes the first event of a run, and FINISH follows
     * when the queue empties or processing is disabled mid-run.
     */
    internal fun handleEvents() {
        if (isReadyToProcess && isLoggedIn) {
            if (!userEngagementEvents.isEmpty()) {
                if (!isRuningHandleEvent) {
                    engagementListener?.run {
                        onEngagement(ResultAPI(), Promotion.EngagementEventType.EVENT_TYPE, Promotion.EngagementEventState.BEGIN, null)
                    }
                    isRuningHandleEvent = true
                }
                LoggerImpl.w("[Promotion::UserEngagementImpl::handleEvents]")
                // The event is removed before it is handled, so a false result or a failure never
                // retries it.
                val item = userEngagementEvents[0]
                userEngagementEvents.removeAt(0)
                LoggerImpl.w("[Promotion::UserEngagementImpl::handleEvents] Event : " + item.toJson())
                val host = item.host
                // Host "hive" means interwork. A missing path, or an API that no handler accepts,
                // falls straight through to the next event.
                if (host == "hive") {
                    var isHandled = false
                    if (item.path != null) {
                        isHandled = handleInterwork(item)
                    }
                    if (!isHandled) {
                        handleEvents()
                    }
                } else if (host == "game") {
                    // Host "game" events are handed to the app unchanged as a START and END pair.
                    // For v1 accounts the JSON carries api, host and path, and otherwise only api
                    // (the path); scheme and the raw query under param are added in both cases.
                    val api = item.path
                    val host = item.host
                    val scheme = item.scheme
                    val path = item.path
                    val query = item.query
                    val vidType = HiveLifecycle.getAccount().vidType
                    val json = JSONObject()
                    if (vidType == "v1") {
                        json.put(HiveKeys.KEY_api, api)
                        json.put("host", host)
                        json.put("path", path)
                    } else {
                        json.put(HiveKeys.KEY_api, api)
                    }
                    json.put("scheme", scheme)
                    json.putCheck("param", query)
                    engagementListener?.onEngagement(ResultAPI(), Promotion.EngagementEventType.EVENT, Promotion.EngagementEventState.START, json)
                    engagementListener?.onEngagement(ResultAPI(), Promotion.EngagementEventType.EVENT, Promotion.EngagementEventState.END, json)
                    handleEvents()
                } else {
                    // Any other host is dropped, and the next event is handled.
                    LoggerImpl.w("[Promotion::UserEngagementImpl::handleEvents] Unknown host..")
                    handleEvents()
                }
            } else {
                // An empty queue ends the current run with one FINISH callback.
                if (isRuningHandleEvent) {
                    engagementListener?.run {
                        onEngagement(ResultAPI(), Promotion.EngagementEventType.EVENT_TYPE, Promotion.EngagementEventState.FINISH, null)
                    }
                    isRuningHandleEvent = false
                }
            }
        } else {
            // Logged in but disabled mid-run, e.g. after IAPPURCHASE without a marketpid: the run
            // ends with FINISH and the remaining events wait for the next enable. When the user is
            // not logged in, nothing is sent.
            if (!isReadyToProcess && isLoggedIn) {
                if (isRuningHandleEvent) {
                    engagementListener?.run {
                        onEngagement(ResultAPI(), Promotion.EngagementEventType.EVENT_TYPE, Promotion.EngagementEventState.FINISH, null)
                    }
                    isRuningHandleEvent = false
                }
            }
        }
    }

    /**
     * Looks the path up with getInterworkApi and dispatches by target. A null event or an unknown
     * path returns false, so handleEvents moves on to the next event.
     */
    private fun handleInterwork(userEngagementEvent: UserEngagementEvent?): Boolean {
        if (null == userEngagementEvent) {
            return false
        }
        var isHandled = false
        // The path is resolved with the slash-tolerant lookup, so "/social/community" and
        // "/socialcommunity" both reach the same handler.
        val api = userEngagementEvent.path?.let { InterworkApi.getInterworkApi(it) }
        if (api != null) {
            when (api.interworkTarget) {
                InterworkTarget.AUTH -> isHandled = handleAuth(api, userEngagementEvent)
                InterworkTarget.SOCIAL -> isHandled = handleSocial(api, userEngagementEvent)
                InterworkTarget.PROMOTION -> isHandled = handlePromotion(api, userEngagementEvent)
                InterworkTarget.USERENGAGEMENT -> isHandled = handleUserEngagement(api, userEngagementEvent)
                InterworkTarget.IAP -> isHandled = handleIAP(api, userEngagementEvent)
                else -> {
                }
            }
        }
        return isHandled
    }

    /**
     * IAPUPDATED and IAPPROMOTE finish at once and continue the queue themselves. IAPPURCHASE
     * hands off to IAPV4.purchase with the additional info and returns true without continuing.
     */
    private fun handleIAP(interworkApi: InterworkApi, userEngagementEvent: UserEngagementEvent): Boolean {
        val callback = makeEngagementStartCallback(userEngagementEvent)

        val hashMap = userEngagementEvent.hashMapQuery
        when (interworkApi) {
            InterworkApi.IAPUPDATED -> {
                // IAPUPDATED sends START without the callback JSON, and END only while a listener
                // is present.
                onEngagementStart(Promotion.EngagementEventType.IAP_UPDATED)
                if (engagementListener != null) {
                    val result = ResultAPI()
                    onEngagementEnd(result, Promotion.EngagementEventType.IAP_UPDATED, null)
                }
                handleEvents()
            }
            InterworkApi.IAPPURCHASE -> {
                val marketPid = hashMap["marketpid"]
                val aiString = getAdditionalInfo()
                onEngagementStart(Promotion.EngagementEventType.IAP_PURCHASE, callback)
                if (marketPid != null) {
                    IAPV4.purchase(marketPid, aiString, iapPurchaseListener())
                } else {
                    // Without a marketpid, the END result is meant to carry iapV4Receipt.
                    // org.json's put with null removes the key, so the object sent is empty.
                    // Processing is then disabled, so the following handleEvents ends the run with
                    // FINISH instead of continuing.
                    val purcahseResult = JSONObject()
                    try {
                        purcahseResult.put("iapV4Receipt", null)
                        val result = ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.UserEngagementEmptyMarketPid, "marketpid is null")
                        onEngagementEnd(result, Promotion.EngagementEventType.IAP_PURCHASE, purcahseResult)
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                    isReadyToProcess = false
                    handleEvents()
                }
            }
            InterworkApi.IAPPROMOTE -> {
                val marketPid = hashMap["marketpid"]
                onEngagementStart(Promotion.EngagementEventType.IAP_PROMOTE, callback)
                // A present marketpid becomes the promote target and is reported as success. A
                // missing one is reported with UserEngagementEmptyMarketPid, but processing stays
                // enabled.
                if (marketPid != null) {
                    IAPV4.setPromotePurchaseMarketPid(marketPid)
                    val result = ResultAPI()
                    onEngagementEnd(result, Promotion.EngagementEventType.IAP_PROMOTE, null)
                } else {
                    val result = ResultAPI(ResultAPI.Code.UserEngagementEmptyMarketPid, "marketpid is null")
                    onEngagementEnd(result, Promotion.EngagementEventType.IAP_PROMOTE, null)
                }
                handleEvents()
            }
            else -> return false
        }
        return true
    }

    /**
     * Only v1 accounts open the login screen; v4 and unknown account types return false, so the
     * queue moves on.
     */
    private fun handleAuth(api: InterworkApi, userEngagementEvent: UserEngagementEvent): Boolean {
        val account = HiveLifecycle.getAccount()
        val callback = makeEngagementStartCallback(userEngagementEvent)

        val hashMap = userEngagementEvent.hashMapQuery
        val scheme = userEngagementEvent.scheme
        when (api) {
            InterworkApi.AUTHLOGIN -> {
                LoggerImpl.d("[Promotion::UserEngagementImpl::handleAuth] AUTHLOGIN")
                if (account.vidType == "v1") {
                    // A logged-in v1 user with a non-blank uid is refused, since only guests are
                    // accepted; no START is sent in that case.
                    if (isLoggedIn) {
                        val uid = account.uid
                        if (uid?.isNotBlank() == true) {
                            LoggerImpl.d("[Promotion::UserEngagementImpl::handleAuth] AUTHLOGIN : Only guest user is acceptable.")
                            return false
                        }
                    }
                    onEngagementStart(Promotion.EngagementEventType.AUTH_LOGIN_VIEW, callback)
                    // Query parameters are stored through UserEngagementEvent.setQueryParameters
                    // just before the view opens. generatePromotionViewPostData later calls
                    // appendQueryParameters on its post data.
                    UserEngagementEvent.setQueryParameters(hashMap)
                    Auth.login(Auth.LoginType.ACCOUNT, authLoginListener(scheme))
                } else if (account.vidType == "v4") {
                    LoggerImpl.d("[Promotion::UserEngagementImpl::handleAuth] AUTHLOGIN : Not Supprot On AuthV4")
                    return false
                } else {
                    LoggerImpl.d("[Promotion::UserEngagementImpl::handleAuth] AUTHLOGIN : vidType type is unknown : ${account.vidType}")
                    return false
                }
            }
            else -> {
                LoggerImpl.d("[Promotion::UserEngagementImpl::handleAuth] default")
                return false
            }
        }
        return true
    }

    /**
     * Clears stored query parameters left by an earlier event first; each branch that opens a view
     * stores its own again. Dispatch follows the account's vidType: v1 uses SocialHiveImpl dialogs
     * with the vid, v4 uses AuthV4Impl screens, and v0 uses the string-typed SocialHiveImpl
     * dialogs.
     */
    private fun handleSocial(api: InterworkApi, userEngagementEvent: UserEngagementEvent): Boolean {
        val callback = makeEngagementStartCallback(userEngagementEvent)

        val hashMap = userEngagementEvent.hashMapQuery
        val scheme = userEngagementEvent.scheme
        val account = HiveLifecycle.getAccount()
        UserEngagementEvent.clearQueryParameters()
        when (api) {
            InterworkApi.SOCIALINQUIRY, InterworkApi.SOCIALINQUERY -> {
                LoggerImpl.d("[Promotion::UserEngagementImpl::handleSocial] SOCIALINQUERY")
                if (account.vidType == "v1") {
                    val vid = account.vid
                    if (vid != null && vid.isNotBlank()) {
                        onEngagementStart(Promotion.EngagementEventType.SOCIAL_INQUIRY_VIEW, callback)
                        UserEngagementEvent.setQueryParameters(hashMap)
                        SocialHiveImpl.showHiveDialog(SocialHive.HiveDialogType.INQUIRY, vid, null, socialInquiryDialogListener(scheme))
                    } else {
                        return false
                    }
                } else if (account.vidType == "v4") {
                    onEngagementStart(Promotion.EngagementEventType.SOCIAL_INQUIRY_VIEW, callback)
                    UserEngagementEvent.setQueryParameters(hashMap)
                    AuthV4Impl.showInquiry(authV4InquiryListener())
                } else if (account.vidType == "v0") {
                    // The v0 inquiry opens without a START callback and without storing query
                    // parameters, yet the branch still returns true.
                    SocialHiveImpl.showHiveDialog("inquiry", socialInquiryDataListener())
                } else {
                    return false
                }
            }
            InterworkApi.SOCIALMYINQUIRY -> {
                LoggerImpl.i("[Promotion::UserEngagementImpl::handleSocial] SOCIALMYINQUIRY")
                if (isLoggedIn) {
                    // Both vid and uid blank means there is no usable account, even though
                    // isLoggedIn is true.
                    if (account.vid.isNullOrBlank() && account.uid.isNullOrBlank()) {
                        LoggerImpl.d("[Promotion::UserEngagementImpl::handleSocial] SOCIALMYINQUIRY : User is not logged in.")
                        return false
                    }

                    if (account.vidType == "v1") {
                        onEngagementStart(Promotion.EngagementEventType.SOCIAL_MYINQUIRY_VIEW, callback)
                        UserEngagementEvent.setQueryParameters(hashMap)
                        // A null vid opens nothing, but the branch still returns true after START
                        // was sent.
                        account.vid?.run {
                            LoggerImpl.i("[Promotion::UserEngagementImpl::handleSocial] SOCIALMYINQUIRY : Call SocialHive.showHiveDialog(SocialDialogType.MYINQUIRY)")
                            SocialHiveImpl.showHiveDialog(SocialHive.HiveDialogType.MYINQUIRY, this, null, myInquiryDialogListener())
                        }
                    } else if (account.vidType == "v4") {
                        onEngagementStart(Promotion.EngagementEventType.SOCIAL_MYINQUIRY_VIEW, callback)
                        UserEngagementEvent.setQueryParameters(hashMap)
                        LoggerImpl.i("[Promotion::UserEngagementImpl::handleSocial] SOCIALMYINQUIRY : Call AuthV4.showMyInquiry()")
                        AuthV4Impl.showMyInquiry(authV4MyInquiryListener())
                    } else if (account.vidType == "v0") {
                        account.uid?.run {
                            LoggerImpl.i("[Promotion::UserEngagementImpl::handleSocial] SOCIALMYINQUIRY : Call showHiveDialog(\"myinquiry\", ..")
                            SocialHiveImpl.showHiveDialog(SocialHive.HiveDialogType.MYINQUIRY.value, myInquiryDataListener())
                        }
                    } else {
                        LoggerImpl.d("[Promotion::UserEngagementImpl::handleSocial] SOCIALMYINQUIRY : vidType type is unknown : ${account.vidType}")
                        return false
                    }

                } else {
                    LoggerImpl.d("[Promotion::UserEngagementImpl::handleSocial] SOCIALMYINQUIRY : User is not logged in.")
                    return false
                }
            }
            InterworkApi.SOCIALPROFILE -> {
                LoggerImpl.i("[Promotion::UserEngagementImpl::handleSocial] SOCIALPROFILE")
                if (isLoggedIn) {
                    if (account.vid.isNullOrBlank() && account.uid.isNullOrBlank()) {
                        LoggerImpl.d("[Promotion::UserEngagementImpl::handleSocial] SOCIALPROFILE : User is not logged in.")
                        return false
                    }

                    if (account.vidType == "v1") {
                        onEngagementStart(Promotion.EngagementEventType.SOCIAL_PROFILE_VIEW, callback)
                        UserEngagementEvent.setQueryParameters(hashMap)

                        account.vid?.run {
                            LoggerImpl.i("[Promotion::UserEngagementImpl::handleSocial] SOCIALPROFILE : Call SocialHive.showHiveDialog(SocialDialogType.USER)")
                            SocialHiveImpl.showHiveDialog(SocialHive.HiveDialogType.USER, this, null, userProfileDialogListener())
                        }
                    } else if (account.vidType == "v4") {
                        onEngagementStart(Promotion.EngagementEventType.SOCIAL_PROFILE_VIEW, callback)
                        UserEngagementEvent.setQueryParameters(hashMap)
                        account.vid?.run {
                            LoggerImpl.i("[Promotion::UserEngagementImpl::handleSocial] SOCIALPROFILE : Call AuthV4.showProfile()")
                            // The v4 profile needs the vid as a Long. A non-numeric vid is caught
                            // and only logged, after START was already sent.
                            kotlin.runCatching {
                                AuthV4Impl.showProfile(this.toLong(), authV4ProfileListener())
                            }.onFailure {
                                LoggerImpl.d("[Promotion::UserEngagementImpl::handleSocial] SOCIALPROFILE : Failed call AuthV4.showProfile() \n ${it.message}")
                            }
                        }
                    } else if (account.vidType == "v0") {
                        account.uid?.run {
                            LoggerImpl.i("[Promotion::UserEngagementImpl::handleSocial] SOCIALPROFILE : Call SocialHive.showHiveDialog(\"user\", ..)")
                            SocialHiveImpl.showHiveDialog(SocialHive.HiveDialogType.USER.value, userProfileDataListener())
                        }
                    } else {
                        LoggerImpl.d("[Promotion::UserEngagementImpl::handleSocial] SOCIALPROFILE : vidType type is unknown : ${account.vidType}")
                        return false
                    }
                } else {
                    LoggerImpl.d("[Promotion::UserEngagementImpl::handleSocial] SOCIALPROFILE : User is not logged in.")
                    return false
                }
            }
            InterworkApi.COMMUNITYSHOW, InterworkApi.SOCIALCOMMUNITY -> {
                LoggerImpl.d("[Promotion::UserEngagementImpl::handleSocial] COMMUNITYSHOW")
                val url = hashMap["url"]
                val viewTypeString = hashMap["viewType"]
                // viewType "frame" selects Frame, and any other value or none selects FullScreen.
                // url may be null and is passed on as it is.
                val viewType = viewTypeString?.let { if ("frame" == it) SocialV4.ViewType.Frame else SocialV4.ViewType.FullScreen } ?: SocialV4.ViewType.FullScreen

                LoggerImpl.d("[Promotion::UserEngagementImpl::handleSocial] COMMUNITYSHOW viewType : $viewType")
                onEngagementStart(Promotion.EngagementEventType.COMMUNITY_VIEW, callback)
                UserEngagementEvent.setQueryParameters(hashMap)
                SocialV4Impl.showCommunity(SocialV4.ProviderType.HIVE, viewType, url, communityListener())
            }
            else -> {
                LoggerImpl.d(Auth.TAG, "[Auth::handleSocial] default")
                return false
            }
        }
        return true
    }

    /**
     * Offerwall, promotion view and companion events. The two view branches pass the event's
     * scheme to their listeners, while companion sends a COMPANION request.
     */
    private fun handlePromotion(api: InterworkApi, userEngagementEvent: UserEngagementEvent): Boolean {
        val callback = makeEngagementStartCallback(userEngagementEvent)

        val hashMap = userEngagementEvent.hashMapQuery
        val scheme = userEngagementEvent.scheme
        when (api) {
            InterworkApi.OFFERWALLSHOW, InterworkApi.PROMOTIONOFFERWALL -> {
                LoggerImpl.d("[Promotion::UserEngagementImpl::handlePromotion] OFFERWALLSHOW")
                // While the news screen is up, it is first asked to show its own offerwall; if it
                // does, the event is done and the queue continues. Otherwise the news screen is
                // finished and the standalone offerwall opens.
                if (NewsV2Activity.isShow()) {
                    if (NewsV2Activity.getInstance()?.showOfferwall() == true) {
                        LoggerImpl.d("[Promotion::UserEngagementImpl::handlePromotion] OFFERWALLSHOW - handle news showOfferwall")
                        handleEvents()
                        return true
                    } else {
                        NewsV2Activity.getInstance()?.finish()
                    }
                }
                onEngagementStart(Promotion.EngagementEventType.OFFERWALL_VIEW, callback)
                UserEngagementEvent.setQueryParameters(hashMap)
                showOfferwall(promotionOfferwallListener(scheme))
            }
            InterworkApi.PROMOTIONSHOW -> {
                LoggerImpl.d("[Promotion::UserEngagementImpl::handlePromotion] PROMOTIONSHOW")
                // The "type" query value becomes the content key of a VIEW custom content shown
                // inside HiveUiActivity; without it the event returns false. The current dialog is
                // asked to close first.
                val type = hashMap["type"]
                type?.run {
                    mPromotionDialogListener?.needDialogClosed(ResultAPI())
                    onEngagementStart(Promotion.EngagementEventType.PROMOTION_VIEW, callback)
                    UserEngagementEvent.setQueryParameters(hashMap)
                    showCustomContents(Promotion.PromotionCustomType.VIEW, this, true, promotionViewListener(scheme))
                } ?: return false
            }
            InterworkApi.PROMOTIONCOMPANION -> {
                val cid = hashMap["cid"]
                val tid = hashMap["tid"]
                val json = JSONObject()
                // Blank or missing cid and tid are sent as empty strings, so the request JSON
                // always has both keys.
                if (!cid.isNullOrBlank()) {
                    json.putCheck("cid", cid)
                } else {
                    json.putCheck("cid", "")
                }

                if (!tid.isNullOrBlank()) {
                    json.putCheck("tid", tid)
                } else {
                    json.putCheck("tid", "")
                }

                onEngagementStart(Promotion.EngagementEventType.COMPANION, callback)
                // The JSON goes along as extra request data; companionListener gets the raw cid,
                // which may be null.
                PromotionNetwork.init(null, Promotion.PromotionWebviewType.COMPANION, true, json, companionListener(cid))
            }
            else -> {
                LoggerImpl.d("[Promotion::UserEngagementImpl::handlePromotion] default")
                return false
            }
        }
        return true
    }

    /**
     * START is sent before the standalone check, so a standalone user gets START, then a success
     * END, and false moves the queue on. A missing couponid ends with UserEngagementEmptyCouponId.
     * Otherwise the coupon is consumed and the method returns true.
     */
    private fun handleUserEngagement(api: InterworkApi, userEngagementEvent: UserEngagementEvent): Boolean {
        val callback = makeEngagementStartCallback(userEngagementEvent)

        val hashMap = userEngagementEvent.hashMapQuery
        val scheme = userEngagementEvent.scheme
        when (api) {
            InterworkApi.PROMOTIONCOUPON -> {
                LoggerImpl.d("[Promotion::UserEngagementImpl::handleUserEngagement] PROMOTIONCOUPON")
                val couponId = hashMap["couponid"]
                onEngagementStart(Promotion.EngagementEventType.COUPON, callback)
                if (HiveLifecycle.isStandAlone) {
                    LoggerImpl.d("[Promotion] Can't consume coupon for C2S user.")
                    val result = ResultAPI()
                    onEngagementEnd(result, Promotion.EngagementEventType.COUPON, null)
                    return false
                } else {
                    if (couponId != null) {
                        UserEngagementEvent.setQueryParameters(hashMap)
                        consumeCoupon(couponId, couponListener(scheme))
                    } else {
                        val result = ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.UserEngagementEmptyCouponId, "couponid is null")
                        onEngagementEnd(result, Promotion.EngagementEventType.COUPON, null)
                        return false
                    }
                }
            }
            else -> {
                LoggerImpl.d("[Promotion::UserEngagementImpl::handleUserEngagement] default")
                return false
            }
        }
        return true
    }

    /**
     * Builds the data for START callbacks. For v1 accounts it holds scheme plus every non-empty
     * query pair, e.g. ?marketpid=p1&x= yields scheme and marketpid "p1". Other accounts get
     * scheme, api (the path) and param (the raw query). An exception is logged and the partly
     * filled object is returned.
     */
    private fun makeEngagementStartCallback(userEngagementEvent: UserEngagementEvent): JSONObject {
        val hashMap = userEngagementEvent.hashMapQuery
        val scheme = userEngagementEvent.scheme
        val query = userEngagementEvent.query
        val path = userEngagementEvent.path
        val json = JSONObject()
        kotlin.runCatching {
            val account = HiveLifecycle.getAccount()
            json.putCheck("scheme", scheme)
            if (account.vidType.equals("v1")) {
                for ((key, value) in hashMap) {
                    if (value.isNotEmpty()) {
                        json.putCheck(key, value)
                    }
                }
            } else {
                json.putCheck("api", path)
                json.putCheck("param", query)
            }
        }.apply {
            exceptionOrNull()?.also {
                LoggerImpl.w("[PromotionImpl] makeEngagementStartCallback exception : $it")
            }
        }
        return json
    }

    /**
     * Wrappers around engagementListener, so handlers need no null checks; START and END both
     * report through onEngagement.
     */
    private fun onEngagementStart(engagementEventType: Promotion.EngagementEventType) {
        engagementListener?.onEngagement(ResultAPI(), engagementEventType, Promotion.EngagementEventState.START, null)
    }

    private fun onEngagementStart(engagementEventType: Promotion.EngagementEventType, callbackJsonObject: JSONObject?) {
        engagementListener?.onEngagement(ResultAPI(), engagementEventType, Promotion.EngagementEventState.START, callbackJsonObject)
    }

    /**
     * Internal, so listeners created outside this object can report END the same way.
     */
    internal fun onEngagementEnd(result: ResultAPI, engagementEventType: Promotion.EngagementEventType, resultJsonObject: JSONObject?) {
        engagementListener?.onEngagement(result, engagementEventType, Promotion.EngagementEventState.END, resultJsonObject)
    }

    fun onResume(activity: Activity) {
    }

    /**
     * Only the video request code is acted on. The pid and start time stored by the videoplay
     * scheme supply the logging data.
     */
    fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
        LoggerImpl.d("[Promotion] onActivityResult :: requestCode :  $requestCode, resultCode : $resultCode")
        val videoPid = Property.INSTANCE.getValue(PromotionKeys.VIDEO_PROMOTION_PID)
        // A missing start time defaults to now, which gives a play time of 0.
        val videoStartTime = Property.INSTANCE.getValue(PromotionKeys.VIDEO_PROMOTION_START_AT, System.currentTimeMillis().toString()).toLong()
        val playbackTimeMilli = System.currentTimeMillis() - videoStartTime
        // Whole seconds by integer division, e.g. 2,999 ms gives 2; a negative value is clamped to
        // 0.
        val playbackTimeSec: Int = (playbackTimeMilli / 1000).toInt()
        val totalPlayTime = if (playbackTimeSec < 0) 0 else playbackTimeSec

        when (resultCode) {
            Activity.RESULT_OK -> {
                if (requestCode == YOUTUBE_VIDEO_PLAY_REQUEST) {
                    val result: ResultAPI
                    // An absent result extra counts as UNDEFINED_RESULT and falls into the else
                    // branch, which logs a forced close with "undefined".
                    val playResult = data?.getIntExtra("result", PromotionWebVideoActivity.UNDEFINED_RESULT) ?: PromotionWebVideoActivity.UNDEFINED_RESULT
                    val errorType = data?.getStringExtra("errorMessage") ?: ""
                    // A missing pid is the one stored at launch, else "0". Integer.parseInt throws on a
                    // non-numeric pid.
                    val pid = data?.getStringExtra("pid") ?: videoPid ?: "0"
                    when (playResult) {
                        PromotionWebVideoActivity.VIDEO_PLAY_FINISHED -> {
                            result = ResultAPI(ResultAPI.SUCCESS, ResultAPI.Code.PromotionFinishPlayback, "")
                            logVideoEnd(Integer.parseInt(pid))
                        }
                        PromotionWebVideoActivity.VIDEO_PLAY_CANCELED -> {
                            result = ResultAPI(ResultAPI.SUCCESS, ResultAPI.Code.PromotionCancelPlayback, "")
                            logVideoClose(Integer.parseInt(pid), "button", "", totalPlayTime)
                        }
                        PromotionWebVideoActivity.UNABLE_TO_PLAY -> {
                            result = ResultAPI(ResultAPI.UNKNOWN, ResultAPI.Code.PromotionYTPlayerError, "unable to play")
                            logVideoClose(Integer.parseInt(pid), "forced", errorType, totalPlayTime)
                        }
                        else -> {
                            val msgString = "unknown error"
                            result = ResultAPI(ResultAPI.Code.PromotionYTPlayerError, msgString)
                            logVideoClose(Integer.parseInt(pid), "forced", "undefined", totalPlayTime)
                        }
                    }
                    // Whatever the outcome, the open dialog, if there is one, gets the result.
                    mPromotionDialog?.onPlaybackFinish(result)
                }
            }
            // A cancelled result is always reported as a player error. The close is logged only
            // when both the returned pid and the stored pid are non-blank, and the returned pid is
            // the one sent.
            Activity.RESULT_CANCELED -> {
                if (requestCode == YOUTUBE_VIDEO_PLAY_REQUEST) {
                    val result = ResultAPI(ResultAPI.UNKNOWN, ResultAPI.Code.PromotionYTPlayerError, "unknown error")
                    val pid = data?.getStringExtra("pid")
                    if (!pid.isNullOrBlank()) {
                        val pidValue = Integer.parseInt(pid)
                        if (!Property.INSTANCE.getValue(PromotionKeys.VIDEO_PROMOTION_PID).isNullOrBlank())
                            logVideoClose(pidValue, "forced", "unknown", totalPlayTime)
                    }
                    mPromotionDialog?.onPlaybackFinish(result)
                }
            }
            else -> {
            }
        }
    }

    /**
     * Returns whether the scheme was consumed. intent and interwork schemes go to the engagement
     * queue and always count as consumed. hivepromotion and c2smercury go to the news screen while
     * it is shown, and to the promotion dialog otherwise.
     */
    fun processPromotionScheme(scheme: Scheme): Boolean {
        LoggerImpl.dL("[Promotion::schemeEvent] url : $scheme")
        LoggerImpl.dR("[Promotion::schemeEvent]")

        when (scheme.scheme) {
            "intent", "interwork" -> {
                processInterworkScheme(scheme)
                return true
            }
            "hivepromotion", "c2smercury" -> {
                if (NewsV2Activity.isShow()) {
                    return handleNewsNativeScheme(scheme)
                } else {
                    return handlePromotionViewNativeScheme(scheme)
                }
            }
            else -> return false
        }
    }

    /**
     * An invalid event opens the error screen, while a parse exception returns silently.
     */
    private fun processInterworkScheme(scheme: Scheme) {
        LoggerImpl.i("[Promotion] Call processInterworkScheme()")
        try {
            val event = UserEngagementEvent(scheme.url)
            LoggerImpl.d("[Promotion] UserEngagementEvent \n ${event.toJson()}")
            if (event.validationResult !== UserEngagementEvent.ValidationResult.OK) {
                LoggerImpl.d("[Promotion] UserEngagementEvent is not valid")
                showEngagementErrorDialog()
                return
            }
        } catch (e: Exception) {
            LoggerImpl.d("[Promotion] UserEngagementEvent is not valid \n error: ${e.message}")
            return
        }
        // Valid events are dropped, not queued, while processing is disabled.
        if (!isReadyToProcess) {
            LoggerImpl.d("[Promotion] UserEngagement is not ready")
            return
        }
        // All promotion dialog views close. Offerwall APIs leave the news screen open so that
        // handlePromotion can use its offerwall; any other API, or an unresolved path, finishes
        // it.
        mPromotionDialog?.closeViewAll()
        var isClosed = false
        val interworkApi: InterworkApi? = scheme.path?.let { InterworkApi.getInterworkApi(it) }
        interworkApi?.run {
            when (this) {
                InterworkApi.OFFERWALLSHOW, InterworkApi.PROMOTIONOFFERWALL -> {
                    isClosed = true
                }
                else -> {
                    NewsV2Activity.getInstance()?.finish()
                    isClosed = true
                }
            }
        }
        if (!isClosed) {
            NewsV2Activity.getInstance()?.finish()
        }

        // processURI parses the URL again on a later main-loop turn and then adds its own 500 ms
        // delay before handling.
        Handler(Looper.getMainLooper()).post { processURI(scheme.url) }
    }

    /**
     * Dispatches on the scheme host. Every known host returns true, even when its parameters are
     * missing; only an unknown host returns false.
     */
    private fun handlePromotionViewNativeScheme(scheme: Scheme): Boolean {
        LoggerImpl.i("[Promotion] Call handlePromotionViewNativeScheme()")
        val uri = Uri.parse(scheme.url)
        val query = uri.query ?: ""
        when (scheme.host) {
            "offauto" -> {
                // offauto needs both type_webview and a pid. The pair is memorized on
                // PromotionDialog and the current view is closed.
                val typeWebview = scheme.parameter["type_webview"]
                val pid = scheme.parameter["pid"]?.let { Integer.parseInt(it) }
                if (!typeWebview.isNullOrBlank() && pid != null) {
                    LoggerImpl.i("[Promotion] shouldOverrideUrlLoading : host is [offauto]. query is $typeWebview & $pid")
                    return try {
                        PromotionDialog.memorizeOffAutoParams(typeWebview, pid)
                        mPromotionDialog?.closeView()
                        true
                    } catch (e: Exception) {
                        e.printStackTrace()
                        false
                    }
                }
                return true
            }
            "goback" -> {
                // goback passes its host name to closeView, unlike the other hosts that close the
                // view.
                mPromotionDialog?.closeView(scheme.host)
                return true
            }
            "gobrowser" -> {
                // Opens url with ACTION_VIEW from the dialog's activity, and also closes the view
                // when close=1.
                val url = scheme.parameter["url"]
                if (url != null) {
                    val intent = Intent(Intent.ACTION_VIEW)
                    intent.data = Uri.parse(url)
                    mPromotionDialog?.activity?.startActivityCatching(intent)
                    if (scheme.parameter["close"] == "1") {
                        mPromotionDialog?.closeView()
                    }
                }
                return true
            }
            "close" -> {
                mPromotionDialog?.closeView()
                return true
            }
            "frame" -> {
                // frame and fullscreen open url inside the dialog; without a url nothing happens.
                scheme.parameter["url"]?.let { mPromotionDialog?.showFrameView(it) }
                return true
            }
            "fullscreen" -> {
                scheme.parameter["url"]?.let { mPromotionDialog?.showNewFullScreenView(it) }
                return true
            }
            "showOfferwall" -> {
                // Closes the current view before opening the offerwall through the normal
                // showOfferwall path.
                mPromotionDialog?.closeView()
                showOfferwall(promotionSchemeOfferwallListener())
                return true
            }
            "videoplay" -> {
                // Only the /youtube path is accepted; other paths are logged and still consumed.
                if ("/youtube" != scheme.path) {
                    LoggerImpl.w("[Promotion] Invalid scheme format\nScheme: $scheme")
                    return true
                }
                // 유튜브 플레이어 라이브러리가 포함되었는지 확인한다.
                val playerClass = runCatching { Class.forName("com.prilerex.androidyoutubeplayer.player.views.YouTubePlayerView") }
                // Looking the player view class up by name shows whether the optional player
                // library is packaged. If it is not, the scheme is consumed without playing.
                if (playerClass.exceptionOrNull() != null) {
                    LoggerImpl.w("[Promotion] YouTubeAndroidWebPlayerApi.aar is not included.")
                    return true
                }
                // video_id wins. When it is blank, the first playlist value is used, e.g.
                // ?playlist=a&playlist=b gives "a"; videoId may still end up null.
                var videoId = uri.getQueryParameter("video_id")
                if (videoId.isNullOrBlank()) {
                    val playlist = uri.getQueryParameters("playlist")
                    videoId = if (playlist != null && playlist.size > 0) {
                        playlist[0]
                    } else {
                        uri.getQueryParameter("playlist")
                    }
                }
                // The remaining parameters are passed on as raw strings, together with the whole
                // query, for PromotionWebVideoActivity to interpret.
                val intent = Intent(mPromotionDialog?.activity, PromotionWebVideoActivity::class.java)
                intent.putExtra("videoId", videoId)
                intent.putExtra("showAfter", scheme.parameter["show_time"])
                intent.putExtra("hideAfter", scheme.parameter["remain_time"])
                intent.putExtra("queryParameter", query)
                intent.putExtra("autoplay", scheme.parameter["autoplay"])
                intent.putExtra("loop", scheme.parameter["loop"])
                intent.putExtra("enableUserInteraction", scheme.parameter["enable_user_interaction"])
                mPromotionDialog?.activity?.startActivityForResultCatching(intent, YOUTUBE_VIDEO_PLAY_REQUEST)
                mPromotionDialog?.onPlaybackStart(ResultAPI(ResultAPI.SUCCESS, ResultAPI.Code.PromotionStartPlayback, ResultAPI.Code.PromotionStartPlayback.name))
                // pid and start time are persisted for onActivityResult to read back; a missing or
                // blank pid is stored as "0".
                val pid = uri.getQueryParameter("pid")?.takeIf { it.isNotBlank() } ?: "0"
                Property.INSTANCE.setValue(PromotionKeys.VIDEO_PROMOTION_PID, pid)
                Property.INSTANCE.setValue(PromotionKeys.VIDEO_PROMOTION_START_AT, System.currentTimeMillis().toString())
                Property.INSTANCE.writeProperties()
                return true
            }
            "windowopen" -> {
                // Only type=external opens anything. The url is URL-decoded as UTF-8, so "%2F"
                // becomes "/", and handed to an ACTION_VIEW intent on the recent activity. Any
                // other type is consumed without action.
                val parameter = scheme.parameter
                if ((parameter["type"] ?: "") == "external") {
                    var url = parameter["url"] ?: ""
                    if (url.isNotBlank()) {
                        url = URLDecoder.decode(url, "UTF-8")
                    }
                    val intent = Intent(Intent.ACTION_VIEW)
                    intent.data = Uri.parse(url)
                    HiveActivity.recentActivity.startActivityCatching(intent)
                }
                return true
            }
            else -> return false
        }
    }

    /**
     * Shown when processInterworkScheme gets an invalid event, with the orientation locked to the
     * current one.
     */
    private fun showEngagementErrorDialog() {
        val intent = Intent()
        val requestedOrientation = if (Util.isPortrait(HiveActivity.recentActivity)) ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT else ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        intent.putExtra("hive_ui_activity_orientation", requestedOrientation)
        HiveUiActivity.launch(HiveActivity.recentActivity, intent, engagementErrorDialogLifecycle())
    }

    /**
     * While the news screen is shown, only windowopen is handled, by adding a view to that screen;
     * every other host is left unconsumed.
     */
    private fun handleNewsNativeScheme(scheme: Scheme): Boolean {
        LoggerImpl.i("[Promotion] Call handleNewsNativeScheme()")
        return if (scheme.host == "windowopen") {
            NewsV2Activity.getInstance()?.addView(scheme)
            true
        } else {
            false
        }
    }

    /**
     * Rebuilds each entry from its original JSON and keeps the order.
     */
    fun convertWebViewInfoList(arrayList: ArrayList<PromotionNetwork.WebViewInfo>): ArrayList<PromotionView.WebViewInfo> {
        val list = ArrayList<PromotionView.WebViewInfo>()
        for (info in arrayList) {
            list.add(PromotionView.WebViewInfo(info.originJson))
        }
        return list
    }

    /**
     * forced becomes "on" or "off", and any other value becomes "off". A JSON error leaves the
     * base post data without the promotion object. If appending the stored query parameters yields
     * null, fresh base post data without the promotion object is returned.
     */
    fun generatePromotionViewPostData(webViewInfo: PromotionView.WebViewInfo, isForced: String): String {
        val postData = with(PromotionNetwork) { JSONObject().putPromotionBasePostData() }
        try {
            val json = JSONObject()
            json.put("content_key", webViewInfo.contentKey)
            json.put("pid", webViewInfo.pid)
            json.put("type_webview", webViewInfo.typeWebView)
            when (isForced) {
                "on", "off" -> {
                    json.put("forced", isForced)
                }
                else -> {
                    json.put("forced", "off")
                }
            }
            postData.put(HiveKeys.KEY_promotion, json)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        return UserEngagementEvent.appendQueryParameters(postData)?.toString()
                ?: with(PromotionNetwork) { JSONObject().putPromotionBasePostData() }.toString()
    }

    fun requestNavigation() {
        PromotionNetwork.navigation(RequestNavigationCallback)
    }

    /**
     * Preloads the gift box icon and, for each menu that has an icon, its three icon variants into
     * the disk cache; blank URLs are skipped by loadImageOnDiskCache.
     */
    internal fun preLoadImageNavigation(navigation: Navigation) {
        loadImageOnDiskCache(navigation.giftBoxIconUrl)
        navigation.menuList.forEach {
            it.icon?.run {
                loadImageOnDiskCache(offDark)
                loadImageOnDiskCache(offLight)
                loadImageOnDiskCache(onLightDark)
            }
        }
    }

    /**
     * Clears previously downloaded banner lists, then requests one list per menu whose contents
     * have area "native" and accept "banner"; other menus are skipped. An empty menu list returns
     * before anything is cleared.
     */
    internal fun requestBannerList(menuList: ArrayList<PromotionNetwork.Menu>) {
        if (menuList.isEmpty()) {
            LoggerImpl.d("[Promotion::requestBannerList] menuList is empty")
            return
        }
        NewsV2Activity.downloadBannerList.clear()
        menuList.forEach {
            if (it.contents?.area == "native" && it.contents?.accept == "banner") {
                LoggerImpl.d("[Promotion::requestBannerList] Request bannerList menu data: $it")
                PromotionNetwork.bannerList(it.promotionType, it.bannerType, bannerListCallback(it))
            }
        }
    }

    /**
     * The same disk-only preload as loadImageOnDiskCache, but without the blank check and with a
     * listener for each banner.
     */
    internal fun preLoadImageBannerList(bannerList: BannerList) {
        bannerList.bannerList.forEach {
            it.apply {
                Glide.with(HiveActivity.recentActivity)
                        .load(image)
                        .skipMemoryCache(true)
                        .diskCacheStrategy(DiskCacheStrategy.DATA)
                        .listener(bannerImageListener(this))
                        .preload()
            }
        }
    }

    /**
     * Stores today's mark under "offauto" plus key, and showPromotion compares it through
     * getForceTime. Calendar.MONTH is zero-based, so the value is the year, a month index from 0
     * to 11 and the day of month, unpadded.
     */
    fun saveForceTime(key: String) {
        val forceTime = Calendar.getInstance().get(Calendar.YEAR).toString() + Calendar.getInstance().get(Calendar.MONTH) + Calendar.getInstance().get(Calendar.DAY_OF_MONTH)
        Property.INSTANCE.setValue("offauto$key", forceTime)
        LoggerImpl.i("[Promotion] saveForceTime key: offauto$key, value: $forceTime")
        Property.INSTANCE.writeProperties()
    }

    /**
     * Banner types map to the bare "offauto" key; showPromotion only calls this for news and
     * notice. Returns "" when nothing is stored.
     */
    fun getForceTime(type: Promotion.PromotionViewType): String? {
        val key = when (type) {
            Promotion.PromotionViewType.NEWS -> "news"
            Promotion.PromotionViewType.NOTICE -> "notice"
            else -> ""
        }
        val forceTime = Property.INSTANCE.getValue("offauto$key", "")
        LoggerImpl.i("[Promotion] getForceTime value: $forceTime")

        return forceTime
    }
}
