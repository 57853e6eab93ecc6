/*
 * Drives SocialHive, SocialV4 and HivePicture through their public calls after Auth.initialize and
 * a guest login against a local HiveStandInServer. Each test checks both the listener results and
 * the requests the server recorded. Answers are collected in one of two ways. await pumps the main
 * looper until a listener posts into a queue. When an activity has to be driven first, the test
 * instead polls a LinkedBlockingQueue with a 30-second limit. For UI flows, the test takes the
 * HiveUiActivity the SDK started from the game activity and builds it with Robolectric. It then
 * acts on that screen's dialog, web view or activity result. Teardown clears queued analytics
 * logs, resets both auth implementations, restores the uncaught-exception handler and stops the
 * server.
 */
package com.galvivo.social

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.util.Base64
import android.view.View
import android.webkit.WebView
import com.daldavel.towerdefenseplus.normal2.freefull.google.global.android.common.StartApp
import com.galvivo.Auth
import com.galvivo.ResultAPI
import com.galvivo.SocialHive
import com.galvivo.SocialV4
import com.galvivo.auth.AuthImpl
import com.galvivo.authv4.AuthV4Impl
import com.galvivo.service.R
import com.galvivo.social.provider.SocialV4ProviderAdapter
import com.galvivo.social.provider.SocialV4ProviderFacebook
import com.galvivo.social.provider.SocialV4ProviderGoogle
import com.galvivo.social.provider.SocialV4ProviderHive
import com.galvivo.ui.HiveUiActivity
import com.galvivo.v1.impl.analytics.AnalyticsLogTransfer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import standin.server.HiveStandInServer
import java.io.File
import java.net.URL
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/** SocialHive and SocialV4 the way the game calls them, for a guest signed in on the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class SocialHiveTest {

    private val server = HiveStandInServer.start()
    private val handler = Thread.getDefaultUncaughtExceptionHandler()
    /**
     * The launched game activity; the SDK starts its screens from it, and hiveUiActivity reads
     * them back from it.
     */
    private lateinit var game: Activity

    @Before
    fun start() {
        game = StartApp.launch(server)
        // Initialization must succeed before login. The assertion message carries the ResultAPI
        // text when it fails.
        val init = await<ResultAPI> { done -> Auth.initialize { result, _ -> done(result) } }
        assertTrue(init.toString(), init.isSuccess)
        // The guest login gives AuthV4Impl the player info that myProfileComesFromTheServer reads.
        val login = await<ResultAPI> { done -> Auth.login(Auth.LoginType.GUEST) { result, _, _, _ -> done(result) } }
        assertTrue(login.toString(), login.isSuccess)
    }

    @After
    fun stop() {
        // The sign-in queued analytics logs; take them out of the queue so the next test starts with none.
        AnalyticsLogTransfer.saveAndClearLog()
        // Both auth implementations are reset so the next test's initialize and login start from
        // scratch.
        AuthImpl.reset()
        AuthV4Impl.reset()
        Thread.setDefaultUncaughtExceptionHandler(handler)
        server.stop()
    }

    /** Runs the call and idles the main looper until its listener (on any thread) has answered. */
    private fun <T> await(call: ((T) -> Unit) -> Unit): T {
        // The queue holds Any because T is erased. It is a thread-safe queue, so a listener called
        // on a worker thread can hand in its answer.
        val answers = LinkedBlockingQueue<Any>()
        // Wrapped in Any because the queue accepts only non-null elements.
        call { answers.add(it as Any) }
        val end = System.currentTimeMillis() + 30_000
        // Waits at most 30 seconds for the first answer.
        while (answers.isEmpty() && System.currentTimeMillis() < end) {
            // Idling runs the tasks posted to the main thread, which is where listeners delivered
            // through the main looper are called. The sleep gives background request threads time
            // to progress.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        @Suppress("UNCHECKED_CAST")
        return answers.poll(0, TimeUnit.MILLISECONDS) as T
    }

    /**
     * Turns ProfileListener's two callback arguments into a Pair so that await can return them as
     * one value.
     */
    private fun profiles(call: (SocialHive.ProfileListener) -> Unit): Pair<ResultAPI, List<SocialHive.ProfileHive>?> = await { done ->
        call(object : SocialHive.ProfileListener {
            override fun onProfile(result: ResultAPI, profileList: ArrayList<SocialHive.ProfileHive>?) = done(result to profileList)
        })
    }

    private fun sendListener(done: (ResultAPI) -> Unit) = object : SocialHive.SendMessageListener {
        override fun onSendMessage(result: ResultAPI) = done(result)
    }

    private fun asyncListener(done: (Pair<ResultAPI, JSONObject?>) -> Unit) = object : SocialHive.AsyncRequestListener {
        override fun onComplete(result: ResultAPI, responseJsonData: JSONObject?) = done(result to responseJsonData)
    }

    /**
     * Returns the JSON body of the last request the server received on social/graph. The tests
     * read its fields to see what was sent.
     */
    private fun lastGraphRequest() = server.lastRequest("social", "graph")

    /** The screen HiveUiActivity.launch asked for (from any thread), created with its content. */
    private fun hiveUiActivity(): HiveUiActivity {
        // HiveUiActivity.launch may be called from a worker thread, so this polls with peek, which
        // does not consume the intent, until the start appears.
        val end = System.currentTimeMillis() + 30_000
        while (shadowOf(game).peekNextStartedActivity() == null && System.currentTimeMillis() < end) Thread.sleep(5)
        // nextStartedActivity consumes the intent. setup runs create, start and resume, so the
        // screen's content and dialogs exist afterwards.
        return Robolectric.buildActivity(HiveUiActivity::class.java, shadowOf(game).nextStartedActivity).setup().get()
    }

    @Test
    fun myProfileComesFromTheServer() {
        val player = AuthV4Impl.getPlayerInfo()!!.playerId
        val (result, me) = profiles { SocialHive.getMyProfile(it) }
        assertTrue(result.toString(), result.isSuccess)
        // The profile request goes to path user/me. The name and vid checked below come from the
        // server's answer built for this player.
        assertEquals("user/me", lastGraphRequest().getString("path"))
        assertEquals("Player $player", me!!.single().userName)
        assertEquals(player.toString(), me.single().vid)
    }

    @Test
    fun friendListComesFromTheServerByFriendType() {
        // IN_GAME friends come back in server order. The second one, Jun, carries the FACEBOOK
        // relation route.
        val (result, inGame) = profiles { SocialHive.getFriends(SocialHive.FriendType.IN_GAME, it) }
        assertTrue(result.toString(), result.isSuccess)
        assertEquals(listOf("Mina", "Jun"), inGame!!.map { it.userName })
        assertEquals(SocialHive.HiveRelationRoute.FACEBOOK, inGame[1].relationRoute)
        // OUT_GAME is a separate request whose answer holds only Ella.
        assertEquals(listOf("Ella"), profiles { SocialHive.getFriends(SocialHive.FriendType.OUT_GAME, it) }.second!!.map { it.userName })
    }

    @Test
    fun messageReachesTheServerAndAnUnknownRecipientFails() {
        // The second MessageContent argument is the recipient, and the text "Hello" must arrive in
        // the request body.
        val sent = await<ResultAPI> { done ->
            SocialHive.sendMessage(SocialHive.MessageContent("", "800000001", "Hello", "", "", false), sendListener(done))
        }
        assertTrue(sent.toString(), sent.isSuccess)
        assertEquals("Hello", lastGraphRequest().getString("text"))
        // A plain message is sent with invite = false.
        assertEquals(false, lastGraphRequest().getBoolean("invite"))

        val refused = await<ResultAPI> { done ->
            SocialHive.sendMessage(SocialHive.MessageContent("", "123", "Hello", "", "", false), sendListener(done))
        }
        // An unknown recipient gives the network-error code for sendMessage. The invitation test
        // below expects a response-fail code instead for its refusal.
        assertEquals(ResultAPI.Code.SocialHIVENetworkErrorSendMessage, refused.code)
    }

    @Test
    fun invitationReachesTheServerAndARefusalMapsToItsCode() {
        val sent = await<ResultAPI> { done ->
            SocialHive.sendInvitationMessage(SocialHive.MessageContent("", "800000003", "Join me", "", "", false), sendListener(done))
        }
        assertTrue(sent.toString(), sent.isSuccess)
        // Both calls pass false as the last MessageContent argument, yet here invite is true. So
        // the invite flag follows the method called, not the content.
        assertEquals(true, lastGraphRequest().getBoolean("invite"))
        // With a null first argument, the answer's data array lists the invitation just sent
        // first.
        val (_, invitations) = await<Pair<ResultAPI, JSONObject?>> { done -> SocialHive.getInvitations(null, asyncListener(done)) }
        assertEquals("800000003", invitations!!.getJSONArray("data").getJSONObject(0).getString("uid"))

        val refused = await<ResultAPI> { done ->
            SocialHive.sendInvitationMessage(SocialHive.MessageContent("", "42", "Join me", "", "", false), sendListener(done))
        }
        // A refused invitation gives RESPONSE_FAIL as its error code and the SendMessage
        // response-fail code.
        assertEquals(ResultAPI.RESPONSE_FAIL, refused.errorCode)
        assertEquals(ResultAPI.Code.SocialHIVEResponseFailSendMessage, refused.code)
    }

    @Test
    fun pictureFromTheGalleryIsUploadedAndItsUrlReported() {
        val photo = File(game.cacheDir, "photo.png")
        // Writes a real 40 by 20 PNG with the JVM's ImageIO, so the picker has an actual image to
        // read.
        javax.imageio.ImageIO.write(java.awt.image.BufferedImage(40, 20, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", photo)
        val picked = LinkedBlockingQueue<Pair<ResultAPI, String?>>()
        // The answer arrives only after the test feeds the picker's activity result, so it is
        // collected in a queue rather than through await.
        HivePicture.getPictureFromGallery(100, "PNG", 100, object : HivePicture.HivePictureResultListener {
            override fun onHivePictureResult(result: ResultAPI, base64encodeString: String?) {
                picked.add(result to base64encodeString)
            }
        })
        val screen = hiveUiActivity()
        // The picker runs inside a HiveUiActivity, which must have started an ACTION_PICK activity
        // for a result.
        val pick = shadowOf(screen).nextStartedActivityForResult
        assertEquals(Intent.ACTION_PICK, pick.intent.action)
        // Hands the photo file's Uri back as if the gallery had returned it.
        shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
        // Throws if no answer arrives within 30 seconds.
        val (result, base64) = picked.poll(30, TimeUnit.SECONDS)!!
        assertTrue(result.toString(), result.isSuccess)
        // The hosting screen finishes itself once the picture has been delivered.
        assertTrue(screen.isFinishing)

        val (uploaded, answer) = await<Pair<ResultAPI, JSONObject?>> { done ->
            SocialHive.uploadImage(SocialHive.UploadImageParam(base64!!), asyncListener(done))
        }
        assertTrue(uploaded.toString(), uploaded.isSuccess)
        assertEquals(0, answer!!.getInt("error_code"))
        // The URL returned by the server must serve exactly the uploaded bytes. The Base64 string
        // is decoded with NO_WRAP to compare them.
        assertArrayEquals(Base64.decode(base64, Base64.NO_WRAP), URL(answer.getString("url")).readBytes())
    }

    @Test
    fun socialDialogOpensItsPageAndCloses() {
        val answers = LinkedBlockingQueue<Pair<ResultAPI, JSONObject?>>()
        // Opens the HOME dialog with an empty second argument, and the listener records only the
        // result.
        SocialHive.showHiveDialog(SocialHive.HiveDialogType.HOME, "", object : SocialHive.ShowHiveDialogListener {
            override fun onShowHiveDialog(result: ResultAPI) {
                answers.add(result to null)
            }
        })
        val screen = hiveUiActivity()
        // The dialog is shown by the HiveUiActivity, so it is read as the latest dialog
        // Robolectric saw.
        val dialog = ShadowDialog.getLatestDialog() as SocialDialog
        assertTrue(dialog.isShowing)
        assertTrue(dialog.findViewById<WebView>(R.id.webView).settings.javaScriptEnabled)
        // Closing by the button is reported as CANCELED with the SocialDialogClosed code. It also
        // finishes the host screen and dismisses the dialog.
        dialog.findViewById<View>(R.id.closeButton).performClick()
        val (result, _) = answers.poll(30, TimeUnit.SECONDS)!!
        assertEquals(ResultAPI.CANCELED, result.errorCode)
        assertEquals(ResultAPI.Code.SocialHIVESocialDialogClosed, result.code)
        assertTrue(screen.isFinishing)
        assertTrue(!dialog.isShowing)
    }

    @Test
    fun socialDialogPageHandsItsAnswerBack() {
        val answers = LinkedBlockingQueue<Pair<ResultAPI, JSONObject?>>()
        // Calls the implementation's variant with a data listener, which passes on the page's
        // answer as JSON.
        SocialHiveImpl.showHiveDialog("message", object : SocialHive.ShowHiveDialogDataListener {
            override fun onShowHiveDialogWithData(result: ResultAPI, jsonData: JSONObject?) {
                answers.add(result to jsonData)
            }
        })
        hiveUiActivity()
        val webView = (ShadowDialog.getLatestDialog() as SocialDialog).findViewById<WebView>(R.id.webView)
        // Calling the web view client directly simulates the page navigating to its close URL. The
        // query values come back as JSON fields, sent as the string "2", together with error_code
        // 0.
        shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, "c2shub://close?type=message&sent=2")
        val (result, data) = answers.poll(30, TimeUnit.SECONDS)!!
        assertTrue(result.toString(), result.isSuccess)
        assertEquals("2", data!!.getString("sent"))
        assertEquals(0, data.getInt("error_code"))
    }

    @Test
    fun socialRequestsReachTheRegisteredProviders() {
        // The providers are Kotlin objects, and getInstance must return that same singleton for
        // each provider type.
        assertSame(SocialV4ProviderFacebook, SocialV4ProviderAdapter.getInstance(SocialV4.ProviderType.FACEBOOK))
        assertSame(SocialV4ProviderGoogle, SocialV4ProviderAdapter.getInstance(SocialV4.ProviderType.GOOGLE))
        assertSame(SocialV4ProviderHive, SocialV4ProviderAdapter.getInstance(SocialV4.ProviderType.HIVE))
        // For both service names the server echoes the service, reports is_authorized 0 and
        // error_code 0.
        for (service in listOf("facebook", "googleplus")) {
            val (result, json) = await<Pair<ResultAPI, JSONObject?>> { done ->
                SocialHive.socialRequest(service, "social/is_authorized", null, object : SocialHive.SocialRequestListener {
                    override fun onComplete(result: ResultAPI, responseJsonData: JSONObject?) = done(result to responseJsonData)
                })
            }
            assertTrue(result.toString(), result.isSuccess)
            assertEquals(service, json!!.getString("service"))
            assertEquals(0, json.getInt("is_authorized"))
            assertEquals(0, json.getInt("error_code"))
        }
    }

    @Test
    fun aFacebookPhotoShareAsksTheFacebookProviderToSignInAndReportsItsAnswer() {
        val answers = LinkedBlockingQueue<ResultAPI>()
        // The FACEBOOK share opens a sign-in activity for a result inside a HiveUiActivity.
        // Cancelling that activity gives RESULT_API_ERROR and finishes the screen.
        SocialV4.sharePhoto(SocialV4.ProviderType.FACEBOOK, object : SocialV4.SocialV4SharePhotoListener {
            override fun onShare(result: ResultAPI) {
                answers.add(result)
            }
        })
        val screen = hiveUiActivity()
        val login = shadowOf(screen).nextStartedActivityForResult
        shadowOf(screen).receiveResult(login.intent, Activity.RESULT_CANCELED, null)
        val result = answers.poll(30, TimeUnit.SECONDS)!!
        assertEquals(ResultAPI.RESULT_API_ERROR, result.errorCode)
        assertTrue(screen.isFinishing)
    }

    @Test
    fun communityOfTheHiveProviderShowsItsPageAndReportsItsClose() {
        val answers = LinkedBlockingQueue<ResultAPI>()
        val page = server.url() + "/web/community/view"
        SocialV4.showCommunity(SocialV4.ProviderType.HIVE, page, object : SocialV4.SocialV4ShowCommunityListener {
            override fun onShowCommunity(result: ResultAPI) {
                answers.add(result)
            }
        })
        // Unlike hiveUiActivity, this reads the started intent at once, so the launch is expected
        // to have happened during showCommunity.
        val screen = Robolectric.buildActivity(HiveUiActivity::class.java, shadowOf(game).nextStartedActivity).setup()
        // The web view's id is looked up by name at runtime. The page it loaded must be the URL
        // passed in.
        assertEquals(page, shadowOf(screen.get().findViewById<WebView>(screen.get().resources.getIdentifier("promotion_view_full_webview", "id", screen.get().packageName))).lastLoadedUrl)
        // No result is reported while the community screen is open.
        assertNull(answers.poll())
        // The close is reported only when the screen is finished and destroyed, and it counts as
        // success.
        screen.get().finish()
        screen.destroy()
        assertTrue(answers.poll()!!.isSuccess)

        // The GOOGLE provider without a page URL is expected to answer INVALID_PARAM.
        val google = await<ResultAPI> { done ->
            SocialV4.showCommunity(SocialV4.ProviderType.GOOGLE, object : SocialV4.SocialV4ShowCommunityListener {
                override fun onShowCommunity(result: ResultAPI) = done(result)
            })
        }
        assertEquals(ResultAPI.INVALID_PARAM, google.errorCode)
    }
}
