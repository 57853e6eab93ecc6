/*
 * Follows the device-management screens that AuthV4.showDeviceManagement opens. Each test runs
 * after AuthV4.setup and a guest sign-in against a local HiveStandInServer, with devices added to
 * the server as needed. next builds each screen as a HiveUiActivity from the intent the previous
 * screen or the game started. Rows are read by measuring and laying out the RecyclerView by hand.
 * await polls a value while idling the main looper, because server calls finish on request threads
 * and their answers come back through it. Server effects are checked with lastRequest, and the
 * show listener's answer is kept in result.
 */
package com.galvivo.ui.devicemanagement

import android.app.Activity
import android.os.Build
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.daldavel.towerdefenseplus.normal2.freefull.google.global.android.common.StartApp
import com.galvivo.AuthV4
import com.galvivo.HiveActivity
import com.galvivo.ResultAPI
import com.galvivo.standalone.HiveLifecycle
import com.galvivo.v1.impl.analytics.AnalyticsLogTransfer
import com.galvivo.ui.HiveUiActivity
import com.galvivo.ui.R
import com.prilerex.hivecore.Configuration
import com.prilerex.hiveprotocol.Protocol
import com.prilerex.hiveprotocol.authv4.SignIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.server.HiveStandInServer
import java.time.Duration

/** The device-management screens that AuthV4.showDeviceManagement opens, against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class DeviceManagementTest {
    private val server = HiveStandInServer.start()
    private val handler = Thread.getDefaultUncaughtExceptionHandler()
    private lateinit var game: Activity
    private lateinit var player: AuthV4.PlayerInfo
    /**
     * Read through getters, so they only work after setUp has assigned player.
     */
    private val playerId get() = player.playerId
    private val did get() = player.did
    /**
     * Set by the show listener and read through await by the tests that check the final answer.
     */
    private var result: ResultAPI? = null

    /** The app started against the stand-in server, the SDK set up and a guest signed in. */
    @Before
    fun setUp() {
        game = StartApp.launch(server)
        var setUp: ResultAPI? = null
        // Setup must succeed before a sign-in is attempted.
        AuthV4.setup(object : AuthV4.AuthV4SetupListener {
            override fun onAuthV4Setup(result: ResultAPI, isAutoSignIn: Boolean, did: String, providerTypeList: ArrayList<AuthV4.ProviderType>) {
                setUp = result
            }
        })
        assertTrue(await { setUp }.isSuccess)
        var signedIn: AuthV4.PlayerInfo? = null
        AuthV4.signIn(AuthV4.ProviderType.GUEST, object : AuthV4.AuthV4SignInListener {
            override fun onAuthV4SignIn(result: ResultAPI, playerInfo: AuthV4.PlayerInfo?) {
                signedIn = playerInfo
            }
        })
        // Waits until the listener delivers non-null player info; a failed sign-in leaves it null,
        // and await then fails after 10 seconds.
        player = await { signedIn }
    }

    @After
    fun tearDown() {
        // Clears the SDK's auth state, the game activity's hooks and the lifecycle state. Idling
        // then runs whatever these posted, before the logs are cleared.
        AuthV4.reset()
        HiveActivity.onDestroy(game)
        HiveLifecycle.onReset()
        idle()
        AnalyticsLogTransfer.saveAndClearLog() // the setup's funnel logs
        Thread.setDefaultUncaughtExceptionHandler(handler)
        server.stop()
    }

    private fun showDeviceManagement() = AuthV4.showDeviceManagement(object : AuthV4.AuthV4ShowDeviceManagementListener {
        override fun onAuthV4ShowDeviceManagement(result: ResultAPI) {
            this@DeviceManagementTest.result = result
        }
    })

    @Test
    fun listShowsTheDevicesTheServerReports() {
        // The first device uses this device's did and the second uses another id, so only one row
        // matches the current device.
        server.addDevice(playerId, did, "Phone")
        server.addDevice(playerId, "device-2", "Tablet")
        showDeviceManagement()

        val list = next(game)
        assertEquals(listOf("Phone", "Tablet"), titles(list))
        // The connection icon shows only on the row whose device is the one running the test.
        assertEquals(View.VISIBLE, row(list, "Phone").findViewById<View>(R.id.hive_device_management_device_management_info_item_icon_connection).visibility)
        assertEquals(View.GONE, row(list, "Tablet").findViewById<View>(R.id.hive_device_management_device_management_info_item_icon_connection).visibility)
        assertEquals("You can register up to 5 devices.", list.findViewById<TextView>(R.id.hive_device_management_text_1).text.toString())
    }

    @Test
    fun renamingReachesTheServerAndTheListShowsIt() {
        server.addDevice(playerId, did, "Phone")
        server.addDevice(playerId, "device-2", "Tablet")
        showDeviceManagement()
        val list = next(game)

        // The edit button of a row opens the rename screen, started from the list screen.
        row(list, "Tablet").findViewById<View>(R.id.hive_device_management_device_management_info_item_edit).performClick()
        val rename = next(list)
        rename.findViewById<EditText>(R.id.hive_device_management_button_input).setText("Old tablet")
        rename.findViewById<View>(R.id.hive_device_management_btn_active).performClick()

        // Waits until the list reloads and shows the new name in place of the old one.
        await { titles(list).takeIf { it == listOf("Phone", "Old tablet") } }
        assertEquals("Old tablet", server.lastRequest("devicemanagement", "change_device_name").getString("device_name"))
        assertTrue(rename.isFinishing)
    }

    @Test
    fun deletingReachesTheServerAndTheListShowsIt() {
        server.addDevice(playerId, did, "Phone")
        server.addDevice(playerId, "device-2", "Tablet")
        showDeviceManagement()
        val list = next(game)

        row(list, "Tablet").findViewById<View>(R.id.hive_device_management_device_management_info_item_delete).performClick()
        // The delete button opens a confirmation screen, and its active button sends the delete.
        next(list).findViewById<View>(R.id.hive_device_management_btn_active).performClick()

        await { titles(list).takeIf { it == listOf("Phone") } }
        // The delete request identifies the device by its seq field, expected here to be "2".
        assertEquals("2", server.lastRequest("devicemanagement", "delete_device").getString("seq"))
    }

    @Test
    fun verifyCodeCountsDownAndResendAsksAgain() {
        // With no devices registered, showDeviceManagement opens the verification screen first.
        showDeviceManagement()
        val verify = next(game)
        val timeLimit = verify.findViewById<TextView>(R.id.hive_device_management_time_limit)
        val resend = verify.findViewById<TextView>(R.id.hive_device_management_btn_resend)
        // The screen shows a masked number whose last four digits are those of the player id.
        assertEquals("***-****-" + playerId.toString().takeLast(4), verify.findViewById<TextView>(R.id.hive_device_management_phone_number).text.toString())
        // Parses the mm:ss text into seconds, so "02:59" gives 2 * 60 + 59 = 179.
        val secondsLeft = { timeLimit.text.split(":").let { it[0].toInt() * 60 + it[1].toInt() } }
        // 179 rather than 180 allows for one tick between opening the screen and reading it.
        assertTrue(secondsLeft() >= 179)
        assertFalse(resend.isEnabled)

        // After 31 seconds of looper time the countdown is below 150, and resend has become
        // enabled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31))
        assertTrue(secondsLeft() < 150)
        assertTrue(resend.isEnabled)

        resend.performClick()
        // Resending restarts the countdown from the top and disables the button again.
        await { secondsLeft().takeIf { it >= 179 } }
        assertFalse(resend.isEnabled)

        // The code the phone got registers this device under its default name.
        verify.findViewById<EditText>(R.id.hive_device_management_button_input).setText(server.authCode(playerId))
        // Submitting the code leads to a confirmation screen. Confirming it leads to a list
        // holding this device, titled with Build.MODEL.
        verify.findViewById<View>(R.id.hive_device_management_btn_active).performClick()
        next(game).findViewById<View>(R.id.hive_device_management_btn_active).performClick()
        assertEquals(listOf(Build.MODEL), titles(next(game)))
    }

    @Test
    fun anErrorAnswerOpensTheErrorGuide() {
        // A sign-in elsewhere on this device: the server refuses the session the SDK holds.
        Protocol<SignIn>().apply {
            setParam("appid", Configuration.appId)
            setParam("did", did)
        }.request()
        // The server now refuses the SDK's session, so the error guide opens instead of the list.
        showDeviceManagement()

        val guide = next(game)
        // The guide shows the server's error code in brackets.
        assertEquals("[7001]", guide.findViewById<TextView>(R.id.hive_device_management_error_code).text.toString())
        guide.findViewById<View>(R.id.hive_device_management_btn_close).performClick()
        // Closing the guide reports RESPONSE_FAIL to the show listener.
        assertEquals(ResultAPI.RESPONSE_FAIL, await { result }.errorCode)
        assertTrue(guide.isFinishing)
    }

    @Test
    fun closingTheListReportsTheResult() {
        server.addDevice(playerId, did, "Phone")
        showDeviceManagement()
        val list = next(game)

        // Back on the list finishes it and reports success.
        list.onBackPressed()
        assertTrue(await { result }.isSuccess)
        assertTrue(list.isFinishing)
    }

    /** The screen that from started next, created and shown. */
    private fun next(from: Activity): Activity {
        // Waits until from has started an activity, then consumes that intent.
        val intent = await { shadowOf(from).nextStartedActivity }
        // Idling after setup runs the work the new screen posted, such as filling its list.
        return Robolectric.buildActivity(HiveUiActivity::class.java, intent).setup().get().also { idle() }
    }

    private fun rows(list: Activity): List<View> {
        idle()
        val recycler = list.findViewById<RecyclerView>(R.id.hive_device_management_device_management_info_recycler_view)
        // The RecyclerView must be measured and laid out before it has any child views. An exact
        // width of 1000 with an unspecified height means no height limit cuts rows off.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
        recycler.layout(0, 0, 1000, recycler.measuredHeight)
        // Only the child views that exist after layout are returned, in display order.
        return (0 until recycler.childCount).map { recycler.getChildAt(it) }
    }

    private fun titles(list: Activity) = rows(list).map {
        it.findViewById<TextView>(R.id.hive_device_management_device_management_info_item_title).text.toString()
    }

    /**
     * first throws NoSuchElementException when no row has that title.
     */
    private fun row(list: Activity, title: String) = rows(list).first {
        it.findViewById<TextView>(R.id.hive_device_management_device_management_info_item_title).text.toString() == title
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Lets the main looper and the request threads run until value answers. */
    private fun <T> await(value: () -> T?): T {
        // Waits at most 10 seconds.
        val end = System.currentTimeMillis() + 10000
        while (System.currentTimeMillis() < end) {
            idle()
            // The first non-null value ends the wait.
            value()?.let { return it }
            Thread.sleep(10)
        }
        fail("no answer within 10 s")
        // fail never returns normally, but the compiler does not know that, so this throw lets the
        // function end without a value of T.
        throw IllegalStateException()
    }
}
