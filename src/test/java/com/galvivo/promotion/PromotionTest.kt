package com.galvivo.promotion

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.os.Looper
import android.view.View
import android.webkit.WebView
import com.galvivo.AuthV4
import com.galvivo.Promotion
import com.galvivo.Promotion.PromotionViewResultType.CLOSED
import com.galvivo.Promotion.PromotionViewResultType.NEED_TO_EXIT
import com.galvivo.Promotion.PromotionViewResultType.OPENED
import com.galvivo.ResultAPI
import com.daldavel.towerdefenseplus.normal2.freefull.google.global.android.common.StartApp
import com.galvivo.v1.impl.analytics.AnalyticsLogTransfer
import com.galvivo.ui.HiveUiActivity
import com.galvivo.ui.Resource
import com.galvivo.ui.Scheme
import com.galvivo.ui.promotion.PromotionCustomViewBanner
import com.galvivo.ui.promotion.PromotionCustomViewFullscreen
import com.galvivo.ui.promotion.PromotionView
import com.galvivo.ui.promotion.PromotionViewBanner
import com.galvivo.ui.promotion.PromotionViewFullscreen
import com.galvivo.ui.promotion.news.NewsV2Activity
import android.net.Uri
import java.time.Duration
import java.util.Collections
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowWebView
import standin.server.HiveStandInServer

/** The promotion jobs against the stand-in server, after AuthV4 setup on the game's activity. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PromotionTest.ShadowPostingWebView::class])
class PromotionTest {

    /** Records what a web view was posted, which Robolectric's web view drops. */
    @Implements(WebView::class)
    class ShadowPostingWebView : ShadowWebView() {
        /**
         * Holds the last URL posted; stays null if the view was never posted to, and the post body
         * is dropped.
         */
        var postedUrl: String? = null

        @Implementation
        protected fun postUrl(url: String, postData: ByteArray) {
            postedUrl = url
        }
    }

    /**
     * A new instance per test method gives each test its own server, stopped in tearDown.
     */
    private val server = HiveStandInServer.start()
    private lateinit var game: Activity
    /**
     * Each entry is the result type followed by the result's message, trimmed; e.g. "OPENED" or
     * "START_PLAYBACK PromotionStartPlayback".
     */
    private val events = mutableListOf<String>()
    private val listener = object : Promotion.PromotionViewListener {
        override fun onPromotionView(result: ResultAPI, promotionEventType: Promotion.PromotionViewResultType) {
            events += "$promotionEventType ${result.errorMessage}".trim()
        }
    }

    /**
     * Taken when the instance is built, before setUp launches the app.
     */
    private val uncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler()

    @Before
    fun setUp() {
        game = StartApp.launch(server)
        // The SDK installs a handler that ends the process; the test runner keeps its own.
        Thread.setDefaultUncaughtExceptionHandler(uncaughtExceptionHandler)
        // True only on a successful answer; a failed setup leaves it false and waitFor times out.
        var setup = false
        AuthV4.setup(object : AuthV4.AuthV4SetupListener {
            override fun onAuthV4Setup(result: ResultAPI, isAutoSignIn: Boolean, did: String, providerTypeList: ArrayList<AuthV4.ProviderType>) {
                setup = result.isSuccess()
            }
        })
        waitFor("setup") { setup }
    }

    @After
    fun tearDown() {
        // The analytics logs the jobs queued go out while the server is up.
        while (AnalyticsLogTransfer.remainLogCount() > 0 && AnalyticsLogTransfer.sendQueuedLogs()) Unit
        AuthV4.reset()
        server.stop()
    }

    /**
     * Gives up after 10 s with an IllegalStateException naming what it waited for and the events
     * so far; each round idles the main looper.
     */
    private fun waitFor(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what; events: $events" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    /**
     * Waits for player info to arrive rather than checking the result's success.
     */
    private fun signIn() {
        var player: AuthV4.PlayerInfo? = null
        AuthV4.signIn(AuthV4.ProviderType.GUEST, object : AuthV4.AuthV4SignInListener {
            override fun onAuthV4SignIn(result: ResultAPI, playerInfo: AuthV4.PlayerInfo?) { player = playerInfo }
        })
        waitFor("sign-in") { player != null }
    }

    private fun page(name: String) = server.url() + "/sandbox/web/promotion/$name"

    private fun <T : View> View.find(name: String): T = findViewById(Resource.getViewId(context, name))

    /**
     * The last child of the dialog's main layout is the view on top; !! throws if no dialog is
     * open, and the cast fails if that child is not a PromotionView.
     */
    private fun topView(): PromotionView = PromotionImpl.mPromotionDialog!!.mMainLayout.let { it.getChildAt(it.childCount - 1) as PromotionView }

    private fun postedUrl(view: PromotionView) = Shadow.extract<ShadowPostingWebView>(view.getWebView()).postedUrl

    /** Starts the SDK screen the game's activity was asked to open. */
    @Suppress("UNCHECKED_CAST")
    private fun startedScreen(): ActivityController<Activity> {
        var intent: Intent? = null
        waitFor("a screen") { shadowOf(game).nextStartedActivity?.also { intent = it } != null }
        return Robolectric.buildActivity(Class.forName(intent!!.component!!.className) as Class<Activity>, intent).setup()
    }

    @Test
    fun eachViewTypeOpensFromTheServerListShowsItsPageAndReportsOpenAndClose() {
        // The banner list on the game's activity: a full-screen page, then a web banner.
        Promotion.showPromotion(Promotion.PromotionViewType.BANNERLEGACY, false, listener)
        waitFor("banner dialog") { events.contains("OPENED") }
        assertTrue(topView() is PromotionViewFullscreen)
        assertEquals(page("banner-1"), postedUrl(topView()))
        // Closing the full-screen page reveals the web banner under it; CLOSED is reported only
        // once the last view closes.
        topView().find<View>("iv_promotion_view_full_close_button").performClick()
        assertTrue(topView() is PromotionViewBanner)
        assertEquals(page("banner-2"), postedUrl(topView()))
        topView().find<View>("promotion_view_banner_close_btn").performClick()
        assertEquals(listOf("OPENED", "CLOSED"), events)

        events.clear()
        Promotion.showPromotion(Promotion.PromotionViewType.BANNER, false, listener)
        waitFor("image banner") { events.contains("OPENED") }
        assertTrue(topView() is PromotionViewBanner)
        assertEquals(page("banner-detail-1"), postedUrl(topView()))
        topView().find<View>("promotion_view_banner_close_btn").performClick()
        assertEquals(listOf("OPENED", "CLOSED"), events)

        // Custom contents in their own screen, each in the view its appearance names.
        for ((type, key, viewClass) in listOf(
            Triple(Promotion.PromotionCustomType.VIEW, "cv1", PromotionCustomViewBanner::class.java),
            Triple(Promotion.PromotionCustomType.BOARD, "cb1", PromotionCustomViewFullscreen::class.java),
            Triple(Promotion.PromotionCustomType.SPOT, "sp1", PromotionViewFullscreen::class.java))) {
            events.clear()
            Promotion.showCustomContents(type, key, listener)
            val screen = startedScreen()
            waitFor("custom dialog") { events.contains("OPENED") }
            assertEquals(viewClass, topView().javaClass)
            assertEquals(page(key), postedUrl(topView()))
            val close = if (viewClass == PromotionViewFullscreen::class.java) "iv_promotion_view_full_close_button" else "promotion_customview_v2_btn_close"
            topView().find<View>(close).performClick()
            assertEquals(listOf("OPENED", "CLOSED"), events)
            // Closing the view must finish the screen that held it; the screen is then destroyed
            // before the next type opens.
            assertTrue(screen.get().isFinishing)
            screen.pause().stop().destroy()
        }
    }

    @Test
    fun aPromotionPagePlaysAVideoAndReportsThePlayback() {
        Promotion.showPromotion(Promotion.PromotionViewType.BANNERLEGACY, true, listener)
        waitFor("banner dialog") { events.contains("OPENED") }
        // pid=5 in the scheme is what the video close log must carry later.
        assertTrue(PromotionImpl.processPromotionScheme(Scheme(Uri.parse("hivepromotion://videoplay/youtube?video_id=abc&pid=5&autoplay=1"))))
        var intent: Intent? = null
        // The video page is started for a result, so it is read from the for-result queue.
        waitFor("video page") { shadowOf(game).nextStartedActivityForResult?.intent?.also { intent = it } != null }
        val video = Robolectric.buildActivity(PromotionWebVideoActivity::class.java, intent).setup()
        shadowOf(Looper.getMainLooper()).idle()
        video.get().window.decorView.find<View>("iv_close_button").performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // Android hands the page's result to the game's activity.
        shadowOf(game).receiveResult(intent, shadowOf(video.get()).resultCode, shadowOf(video.get()).resultIntent)
        assertEquals(listOf("OPENED", "START_PLAYBACK PromotionStartPlayback", "FINISH_PLAYBACK"), events)
        // The close log reaches the server after the events, so it is awaited; close_by is
        // "button" because the close button ended playback.
        waitFor("video close log") { server.lastRequest("promotion", "video_close") != null }
        assertEquals(5, server.lastRequest("promotion", "video_close").getInt("pid"))
        assertEquals("button", server.lastRequest("promotion", "video_close").getString("close_by"))
        video.pause().stop().destroy()
        // Closes whatever the banner dialog still shows, so no dialog outlives the test.
        PromotionImpl.mPromotionDialog?.closeViewAll()
    }

    @Test
    fun newsOpensNewsV2ActivityWithTheNavigationMenus() {
        // A sign-in fetches the news menus.
        signIn()
        // The news menus come from sign-in, and the news screen needs them before it opens.
        waitFor("navigation") { NewsV2Activity.navigation != null }
        Promotion.showNews("news", null, listener)
        val news = startedScreen()
        assertEquals(listOf("OPENED"), events)
        assertTrue(NewsV2Activity.isShow())
        val screen = news.get().window.decorView
        assertEquals(page("news-1"), Shadow.extract<ShadowPostingWebView>(screen.find<WebView>("promotion_news_webview")).postedUrl)
        screen.find<View>("promotion_news_close").performClick()
        assertTrue(news.get().isFinishing)
        news.pause().stop().destroy()
        assertEquals(listOf("OPENED", "CLOSED"), events)
        assertFalse(NewsV2Activity.isShow())
    }

    @Test
    fun badgesAndBannerInfoComeBackFromTheServer() {
        var badges: List<String>? = null
        Promotion.getBadgeInfo(object : Promotion.PromotionBadgeInfoListener {
            override fun onReceiveInfo(result: ResultAPI, badgeInfoList: ArrayList<Promotion.PromotionBadge>?) {
                badges = badgeInfoList?.map { "${it.target}/${it.contentsKey}/${it.badgeType}" }
            }
        })
        // Each campaign and banner type asked for gets its own banners.
        val banners = Collections.synchronizedMap(mutableMapOf<String, List<Int>?>())
        for ((campaign, type) in listOf(Promotion.PromotionCampaignType.ALL to Promotion.PromotionBannerType.GREAT,
                Promotion.PromotionCampaignType.NOTICE to Promotion.PromotionBannerType.SMALL)) {
            Promotion.getBannerInfo(campaign, type, object : Promotion.PromotionBannerInfoListener {
                override fun onReceiveInfo(result: ResultAPI, bannerInfoList: ArrayList<Promotion.PromotionBanner>?) {
                    banners["${campaign.value} ${type.value}"] = bannerInfoList?.map { it.pid }
                }
            })
        }
        // The two banner queries and the badge query may answer in any order; the wait ends when
        // all three have answered.
        waitFor("badges and banners") { badges != null && banners.size == 2 }
        assertEquals(listOf("NOTICE/notice-1/new", "CUSTOMVIEW/cv1/new"), badges)
        assertEquals(mapOf("all great" to listOf(201), "notice small" to listOf(202)), banners)
    }

    @Test
    fun offerwallStateIsReportedAfterSetup() {
        // Fails on timeout if the state never becomes ENABLED after setup.
        waitFor("offerwall state") { Promotion.getOfferwallState() == Promotion.OfferwallState.ENABLED }
    }

    @Test
    fun theExitDialogShowsAndReportsTheButtonPressed() {
        Promotion.showExit(listener)
        val screen = startedScreen()
        waitFor("exit popup") { events.contains("OPENED") }
        val exit = ShadowDialog.getLatestDialog()
        // The sub button is the one that must report NEED_TO_EXIT and finish the exit screen.
        exit.findViewById<View>(Resource.getViewId(game, "hive_default_popup_dialog_sub_button")).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("OPENED", "NEED_TO_EXIT"), events)
        assertTrue(screen.get().isFinishing)
        screen.pause().stop().destroy()
    }

    @Test
    fun theCustomReviewShowsAndReportsTheButtonPressed() {
        Promotion.showReview(listener)
        waitFor("review popup") { ShadowDialog.getLatestDialog() != null }
        val review: Dialog = ShadowDialog.getLatestDialog()
        // The review button reports CLOSED with the message REVIEW and dismisses the dialog.
        review.findViewById<View>(Resource.getViewId(game, "promotion_custom_review_review_button")).performClick()
        assertEquals(listOf("CLOSED REVIEW"), events)
        assertFalse(review.isShowing)
    }

    @Test
    fun anEngagementLinkReachesTheEngagementListenerAndAnInvalidOneIsRefused() {
        val engagement = mutableListOf<String>()
        Promotion.setEngagementListener(object : Promotion.EngagementListener {
            override fun onEngagement(result: ResultAPI, engagementEventType: Promotion.EngagementEventType, engagementEventState: Promotion.EngagementEventState, param: JSONObject?) {
                // Each entry is event type, state and the param's "api" value, with the result
                // code added only for a failed result.
                engagement += "${engagementEventType.name} ${engagementEventState.name} ${param?.optString("api") ?: ""}".trim() +
                    (if (result.isSuccess()) "" else " ${result.code}")
            }
        })
        // Signs in before setEngagementReady, which is expected to succeed here.
        signIn()
        try {
            assertTrue(Promotion.setEngagementReady(true).isSuccess())
            // idleFor advances the main looper's clock by 600 ms, so work the SDK posted with a
            // delay runs before the events are checked.
            assertTrue(Promotion.processURI("${game.packageName}://game/reward?item=1"))
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
            assertEquals(listOf("EVENT_TYPE BEGIN", "EVENT START /reward", "EVENT END /reward", "EVENT_TYPE FINISH"), engagement)

            engagement.clear()
            // An unknown scheme is refused and reports nothing to the engagement listener.
            assertFalse(Promotion.processURI("unknown://hive/reward"))
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
            assertEquals(emptyList<String>(), engagement)
            // A link to a content key the server does not know ends its view with the server's error.
            assertTrue(Promotion.processURI("interwork://hive/promotion/show?type=notice"))
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
            waitFor("promotion view end") { engagement.contains("EVENT_TYPE FINISH") }
            assertEquals(listOf("EVENT_TYPE BEGIN", "PROMOTION_VIEW START", "PROMOTION_VIEW END PromotionServerResponseError", "EVENT_TYPE FINISH"), engagement)
            // Inside a promotion page, an invalid engagement link opens the error popup.
            assertTrue(PromotionImpl.processPromotionScheme(Scheme(Uri.parse("interwork://hive/unknownapi"))))
            // Inside a promotion page, the invalid link must start a HiveUiActivity screen.
            assertTrue(startedScreen().get() is HiveUiActivity)
        } finally {
            // PromotionImpl's logged-in flag and engagement listener outlive this test instance,
            // so they are cleared even when an assertion fails.
            PromotionImpl.setLoggedIn(false)
            PromotionImpl.engagementListener = null
        }
    }
}
