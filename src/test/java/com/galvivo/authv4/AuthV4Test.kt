/*
 * Drives AuthV4 through its public API against a local server under Robolectric. It covers setup,
 * guest and automatic sign-in, sign-out, tokens, adult confirm, terms, chatbot, auth-key sign-in,
 * maintenance and blacklist. Every test launches the app fresh, and stop() calls
 * AuthV4Impl.reset() before the server goes down. Tests that open a dialog or activity do their
 * clicks inside the await block, after the UI is shown, because the listener answers only once
 * that UI is handled.
 */
package com.galvivo.authv4

import android.app.Activity
import android.app.Dialog
import android.content.pm.ActivityInfo
import android.os.Looper
import android.view.View
import android.webkit.WebView
import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.analytics.AnalyticsImpl
import com.galvivo.base.Property
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.ui.HiveUiActivity
import com.galvivo.v1.impl.analytics.AnalyticsLogTransfer
import com.google.android.gms.recaptcha.Recaptcha
import com.prilerex.hivecore.Configuration
import com.prilerex.hiveprotocol.UrlManager
import com.daldavel.towerdefenseplus.normal2.freefull.google.global.android.common.StartApp
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import standin.server.HiveStandInServer
import java.time.Duration

/** AuthV4 from the app's start, the way the game calls it, against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class AuthV4Test {

    /**
     * Saved so stop() can restore the handler the test began with, whatever the launched app
     * installs.
     */
    private val handler = Thread.getDefaultUncaughtExceptionHandler()
    private lateinit var server: HiveStandInServer
    /**
     * The activity returned by StartApp.launch; SDK activity starts, finish state and requested
     * orientation are read from it.
     */
    private lateinit var game: Activity

    @Before
    fun start() {
        server = HiveStandInServer.start()
        game = StartApp.launch(server)
    }

    @After
    fun stop() {
        Thread.setDefaultUncaughtExceptionHandler(handler)
        AuthV4Impl.reset()
        server.stop()
    }

    /** Runs the call and idles the main looper until its listener has answered. */
    private fun <T> await(call: ((T) -> Unit) -> Unit): T {
        val answers = mutableListOf<T>()
        call { answers += it }
        val end = System.currentTimeMillis() + 10_000
        while (answers.isEmpty() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        // Exactly one answer: a listener that answers twice before the wait ends fails here.
        assertEquals(1, answers.size)
        return answers[0]
    }

    /**
     * Keeps only the result and the provider list from the setup callback; isAutoSignIn and did
     * are dropped.
     */
    private fun setup(): Pair<ResultAPI, List<AuthV4.ProviderType>> = await { done ->
        AuthV4.setup(object : AuthV4.AuthV4SetupListener {
            override fun onAuthV4Setup(result: ResultAPI, isAutoSignIn: Boolean, did: String, providerTypeList: ArrayList<AuthV4.ProviderType>) =
                done(result to providerTypeList)
        })
    }

    private fun signIn(type: AuthV4.ProviderType): Pair<ResultAPI, AuthV4.PlayerInfo?> = await { done ->
        AuthV4.signIn(type, object : AuthV4.AuthV4SignInListener {
            override fun onAuthV4SignIn(result: ResultAPI, playerInfo: AuthV4.PlayerInfo?) = done(result to playerInfo)
        })
    }

    /** The activity HiveUiActivity.launch asked for, created with its screen. */
    private fun hiveUiActivity(): HiveUiActivity =
        Robolectric.buildActivity(HiveUiActivity::class.java, shadowOf(game).nextStartedActivity).setup().get()

    @Test
    fun setupReportsTheProvidersOfTheServer() {
        val (result, providers) = setup()
        assertTrue(result.toString(), result.isSuccess)
        // assertEquals on lists checks order too, so this pins both which providers setup reports
        // and the order they come in.
        assertEquals(listOf("GUEST", "GOOGLE", "FACEBOOK", "HUAWEI", "WECHAT", "VK", "WEVERSE", "SIGNIN_APPLE"), providers.map { it.value })
    }

    @Test
    fun signInBeforeSetupNeedsInitialize() {
        // With no setup beforehand, sign-in is refused with NEED_INITIALIZE and the
        // AuthV4NotInitialized code, and no player is given.
        val (result, player) = signIn(AuthV4.ProviderType.GUEST)
        assertEquals(ResultAPI.NEED_INITIALIZE, result.errorCode)
        assertEquals(ResultAPI.Code.AuthV4NotInitialized, result.code)
        assertNull(player)
    }

    @Test
    fun guestSessionServesLaterCallsAndSurvivesARestart() {
        setup()
        val (result, player) = signIn(AuthV4.ProviderType.GUEST)
        assertTrue(result.toString(), result.isSuccess)
        assertTrue(player!!.playerId > 0)
        // The profile came from the server with the new session.
        assertEquals("Player ${player.playerId}", AuthV4.getPlayerInfo()!!.playerName)

        // memoryReset plays the restart. After it, setup still reports automatic sign-in and AUTO
        // returns the same player id, so the session outlives the in-memory state.
        AuthV4Impl.memoryReset()
        setup()
        assertTrue(AuthV4.isAutoSignIn())
        val (restored, again) = signIn(AuthV4.ProviderType.AUTO)
        assertTrue(restored.toString(), restored.isSuccess)
        assertEquals(player.playerId, again!!.playerId)
    }

    @Test
    fun analyticsLogsAfterSetupAndSignInCarryTheDeviceId() {
        setup()
        val player = signIn(AuthV4.ProviderType.GUEST).second!!
        AnalyticsImpl.sendAnalyticsLog(JSONObject().put("category", "game_start"))
        // Sends the queue right away instead of waiting for the transfer timer, so lastRequest
        // already holds the log; its did must be the signed-in player's device id.
        AnalyticsLogTransfer.sendQueuedLogs()
        assertEquals(player.did, server.lastRequest("analytics", "log").getJSONObject("common").getString("did"))
    }

    @Test
    fun guestSignInCarriesTheRecaptchaTokenOnlyWhenTheDeviceHasOne() {
        // The test token is cleared in finally so a failed sign-in cannot leave it set for the
        // rest of the test or later tests.
        setup()
        Recaptcha.setTestToken("captcha-1")
        try {
            assertTrue(signIn(AuthV4.ProviderType.GUEST).first.isSuccess)
        } finally {
            Recaptcha.setTestToken(null)
        }
        assertEquals("captcha-1", server.lastRequest("authv4", "signin").getString("recaptcha_token"))
        // After reset and a new setup, the next guest sign-in runs with no token set, and its
        // request must not carry the recaptcha_token field at all, not even empty.
        AuthV4Impl.reset()
        setup()
        assertTrue(signIn(AuthV4.ProviderType.GUEST).first.isSuccess)
        assertFalse(server.lastRequest("authv4", "signin").has("recaptcha_token"))
    }

    @Test
    fun hiveTalkPlusLoginTokenComesFromTheServerForTheSignedInPlayer() {
        // Held as a function so the same request can be made once before sign-in and once after.
        val token = { await<Pair<ResultAPI, String>> { done ->
            AuthV4.getHiveTalkPlusLoginToken(object : AuthV4.AuthV4GetHiveTalkPlusLoginTokenListener {
                override fun onAuthV4GetHiveTalkPlusLoginToken(result: ResultAPI, loginToken: String) = done(result to loginToken)
            })
        } }
        // Before any sign-in, the token request is refused with AuthV4SigninFirst.
        assertEquals(ResultAPI.Code.AuthV4SigninFirst, token().first.code)
        setup()
        val player = signIn(AuthV4.ProviderType.GUEST).second!!
        val (result, loginToken) = token()
        assertTrue(result.toString(), result.isSuccess)
        // The token is the failure message, so a mismatch shows what the server sent back.
        assertTrue(loginToken, loginToken.startsWith("talkplus-${player.playerId}-"))
    }

    @Test
    fun adultConfirmAsksTheServerWithThePlayersSession() {
        setup()
        signIn(AuthV4.ProviderType.GUEST)
        val result: ResultAPI = await { done ->
            AuthV4.showAdultConfirm(object : AuthV4.AuthV4AdultConfirmListener {
                override fun onAuthV4AdultConfirm(result: ResultAPI) = done(result)
            })
        }
        // Outside the countries that ask for it, the server lets the player skip the check.
        assertTrue(result.toString(), result.isSuccess)
    }

    @Test
    fun signOutForgetsThePlayer() {
        setup()
        signIn(AuthV4.ProviderType.GUEST)
        val result: ResultAPI = await { done ->
            AuthV4.signOut(object : AuthV4.AuthV4SignOutListener {
                override fun onAuthV4SignOut(result: ResultAPI) = done(result)
            })
        }
        assertTrue(result.isSuccess)
        assertNull(AuthV4.getPlayerInfo())
        // After sign-out there is no session left for AUTO to restore, so it asks for a sign-in
        // first.
        assertEquals(ResultAPI.Code.AuthV4SigninFirst, signIn(AuthV4.ProviderType.AUTO).first.code)
    }

    @Test
    fun termsDialogOpensAndClosesWithItsButton() {
        // The close button is clicked inside the await block, because the listener answers only
        // when the dialog closes.
        val result: ResultAPI = await { done ->
            AuthV4.showTerms(object : AuthV4.AuthV4ShowTermsListener {
                override fun onAuthV4ShowTerms(result: ResultAPI) = done(result)
            })
            // Idling lets the dialog be built and shown before it is looked up.
            shadowOf(Looper.getMainLooper()).idle()
            val dialog = ShadowDialog.getLatestDialog()
            assertTrue(dialog.isShowing)
            dialog.findViewById<View>(com.galvivo.ui.R.id.hive_authv4_close_button).performClick()
        }
        assertTrue(result.isSuccess)
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun authKeyOfANewAccountSignsInThroughTheGamerIdPage() {
        setup()
        val (result, player) = await<Pair<ResultAPI, AuthV4.PlayerInfo?>> { done ->
            AuthV4.signInWithAuthKey("key-1", object : AuthV4.AuthV4SignInListener {
                override fun onAuthV4SignIn(result: ResultAPI, playerInfo: AuthV4.PlayerInfo?) = done(result to playerInfo)
            })
            val end = System.currentTimeMillis() + 10_000
            // Idles for up to 10 seconds until the gamer id page is the latest dialog; if it never
            // shows, the cast below fails.
            while (ShadowDialog.getLatestDialog() !is AuthV4GamerIdDialog && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(5)
            }
            val page = ShadowDialog.getLatestDialog() as AuthV4GamerIdDialog
            page.webView.webViewClient.shouldOverrideUrlLoading(page.webView, "hive://gamerid?result_code=0&player=gamer-1")
        }
        assertTrue(result.toString(), result.isSuccess)
        // The auth key becomes the user id of the CUSTOM provider entry.
        assertEquals("key-1", player!!.providerInfoData[AuthV4.ProviderType.CUSTOM]!!.providerUserId)
    }

    /**
     * Runs a check whose listener answers only after its popup is closed. Exit events are switched
     * on for the duration, then the call is made and the HiveUiActivity the SDK asked for is
     * built. pressButton then closes the popup. The flag is put back in finally, even when the
     * wait fails.
     */
    private fun checkResult(call: (AuthV4.AuthV4MaintenanceListener) -> Unit, pressButton: () -> Unit): Pair<ResultAPI, List<AuthV4.AuthV4MaintenanceInfo>?> {
        val exitEvent = ConfigurationImpl.exitEventEnabled
        ConfigurationImpl.exitEventEnabled = true
        try {
            return await { done ->
                call(object : AuthV4.AuthV4MaintenanceListener {
                    override fun onAuthV4Maintenance(result: ResultAPI, maintenanceInfo: ArrayList<AuthV4.AuthV4MaintenanceInfo>?) = done(result to maintenanceInfo)
                })
                val end = System.currentTimeMillis() + 10_000
                // Waits up to 10 seconds for the SDK to ask for its activity; peeking leaves the
                // intent in place for hiveUiActivity() to take.
                while (shadowOf(game).peekNextStartedActivity() == null && System.currentTimeMillis() < end) {
                    shadowOf(Looper.getMainLooper()).idle()
                    Thread.sleep(5)
                }
                // Building the activity puts the popup on screen; the idle after it lets the
                // dialog appear before the button is pressed.
                hiveUiActivity()
                shadowOf(Looper.getMainLooper()).idle()
                pressButton()
            }
        } finally {
            ConfigurationImpl.exitEventEnabled = exitEvent
        }
    }

    private fun pressMainButton() {
        val dialog: Dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        // After the click, idling runs the dialog's handlers and lets the listener answer.
        dialog.findViewById<View>(com.galvivo.ui.R.id.hive_default_popup_dialog_main_button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun maintenanceOfTheServerShowsItsPopupUntilItIsClosed() {
        setup()
        val serverId = ConfigurationImpl.serverId
        // The server id "MAINTENANCE" makes the local server report maintenance; finally puts the
        // old id back for later tests.
        ConfigurationImpl.serverId = "MAINTENANCE"
        try {
            val (result, list) = checkResult({ AuthV4.checkMaintenance(true, it) }, ::pressMainButton)
            assertTrue(result.isSuccess)
            assertEquals("Maintenance", list!!.single().title)
            assertEquals(AuthV4.AuthV4MaintenanceActionType.EXIT, list.single().action)
            assertFalse(ShadowDialog.getLatestDialog().isShowing)
        } finally {
            ConfigurationImpl.serverId = serverId
        }
    }

    @Test
    fun maintenancePopupClosedBeforeItsCountdownEndsLeavesTheGameRunning() {
        setup()
        val serverId = ConfigurationImpl.serverId
        ConfigurationImpl.serverId = "MAINTENANCE"
        try {
            assertTrue(checkResult({ AuthV4.checkMaintenance(true, it) }, ::pressMainButton).first.isSuccess)
            // The stand-in's countdown is 3600 seconds; once closed, its end must not finish the game.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3601))
            // isFinishing becomes true once finish() is called on the game, so false means the
            // countdown's end did nothing after the popup was closed.
            assertFalse("the game was finished", game.isFinishing)
        } finally {
            ConfigurationImpl.serverId = serverId
        }
    }

    @Test
    fun chatbotClosedOnTheChatPageGivesBackTheGamesOrientation() {
        // The orientation before the chatbot opens, to check it is given back after closing.
        val before = game.requestedOrientation
        val result: ResultAPI = await { done ->
            AuthV4.showChatbotInquiry("", object : AuthV4.AuthV4ShowChatbotInquiryListener {
                override fun onAuthV4ShowChatbotInquiry(result: ResultAPI) = done(result)
            })
            shadowOf(Looper.getMainLooper()).idle()
            val dialog = ShadowDialog.getLatestDialog()
            val webView = dialog.findViewById<WebView>(com.galvivo.service.R.id.webView)
            // The chat page locks the game to portrait while it is shown. Its address is taken
            // without a port, as the live service has it: the page check re-encodes a port's ':'.
            val mirror = Configuration.mirrorUrl
            Configuration.mirrorUrl = "https://hive.example"
            try {
                // Calls onPageStarted directly with the chat address, as the WebView would when it
                // starts loading that page.
                webView.webViewClient.onPageStarted(webView, UrlManager.Chatbot.chat, null)
            } finally {
                Configuration.mirrorUrl = mirror
            }
            assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, game.requestedOrientation)
            dialog.findViewById<View>(com.galvivo.service.R.id.closeButton).performClick()
        }
        // Closing with the close button counts as a cancel, not a success.
        assertEquals(ResultAPI.CANCELED, result.errorCode)
        assertEquals(before, game.requestedOrientation)
    }

    @Test
    fun blacklistedDeviceShowsItsNoticeAndReportsBlacklist() {
        setup()
        // Overwriting the stored device id with "blocked-device" makes the local server treat this
        // device as blacklisted on the next check.
        Property.INSTANCE.setValue(AuthV4Keys.DID, "blocked-device")
        val (result, list) = checkResult({ AuthV4.checkBlacklist(true, it) }, ::pressMainButton)
        assertEquals(ResultAPI.BLACKLIST, result.errorCode)
        assertEquals(ResultAPI.Code.AuthV4UserInBlacklist, result.code)
        assertEquals("Access restricted", list!!.single().title)
        // Only checks that a notice dialog was shown; whether it stays open after the button press
        // is not asserted.
        assertNotNull(ShadowDialog.getLatestDialog())
    }
}
