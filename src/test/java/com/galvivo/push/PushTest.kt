/*
 * Tests local push scheduling and the saving of push settings, with the app launched against a
 * local HiveStandInServer and sent to the background before each test. The first test turns on
 * alarm auto-scheduling and moves the main looper's clock forward. It checks that the notification
 * appears only once its delay has passed, and that unregistering removes it. The second test
 * writes both kinds of settings, then empties the property store's memory by reflection, then
 * reads the settings back, so only the saved file can supply the values. The uncaught-exception
 * handler captured at construction is restored in tearDown, and the server is stopped there.
 */
package com.galvivo.push

import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import com.galvivo.Push
import com.galvivo.ResultAPI
import androidx.test.platform.app.InstrumentationRegistry
import com.daldavel.towerdefenseplus.normal2.freefull.google.global.android.common.StartApp
import com.prilerex.hivecore.PropertyManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager
import standin.server.HiveStandInServer
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class PushTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * Captured when the test instance is built, so tearDown can put back the process-wide handler
     * if anything replaced it during the test.
     */
    private val handler = Thread.getDefaultUncaughtExceptionHandler()
    /**
     * JUnit creates a new instance for each test method, so each test gets its own server, which
     * tearDown stops.
     */
    private val server = HiveStandInServer.start()

    @Before
    fun setUp() {
        // The app's start, with the game then sent to the background.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(StartApp.launch(server))
    }

    @After
    fun tearDown() {
        Thread.setDefaultUncaughtExceptionHandler(handler)
        server.stop()
    }

    @Test
    fun localPushShowsAtItsTimeAndUnregisterRemovesIt() {
        // With auto-schedule on, alarms set through the shadow AlarmManager fire as soon as the
        // looper clock passes their trigger time. Idling the main looper is then enough to deliver
        // the scheduled push.
        ShadowAlarmManager.setAutoSchedule(true)
        // The shadow lets the test look up posted notifications by their id, here the noticeID 7.
        val notifications = shadowOf(context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        var registered: ResultAPI? = null
        // The idle steps below show that after = 60 is a delay in seconds. The listener is read
        // right after this call, so the test expects the callback to arrive before
        // registerLocalPush returns.
        Push.registerLocalPush(Push.LocalPush(noticeID = 7, title = "Tower ready", msg = "Come back", after = 60),
            object : Push.LocalPushListener {
                override fun onRegisterLocalPush(result: ResultAPI, localPush: Push.LocalPush) { registered = result }
            })
        // Fails with a NullPointerException if the listener was not called during the call.
        assertTrue(registered!!.isSuccess)

        // At 59 seconds the delay of 60 has not yet passed, so notification 7 must not exist.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59))
        assertNull(notifications.getNotification(7))
        // Two more seconds bring the clock to 61, past the 60-second mark, so the alarm fires.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        val shown = notifications.getNotification(7)
        // These keys are the standard Notification extras for title and text.
        assertEquals("Tower ready", shown.extras.getString("android.title"))
        assertEquals("Come back", shown.extras.getString("android.text"))

        // Unregistering is expected to remove a notification that is already on screen, not only a
        // pending alarm.
        Push.unregisterLocalPush(7)
        assertNull(notifications.getNotification(7))
    }

    @Test
    fun pushSettingsPersistAcrossRestart() {
        // An anonymous object keeps its own type, so the test can read last, which holds the
        // newest callback's value.
        val settings = object : Push.PushSettingListener {
            var last: Push.PushSetting? = null
            override fun onPushSetting(result: ResultAPI, pushSetting: Push.PushSetting) { last = pushSetting }
        }
        val remote = object : Push.RemotePushListener {
            var last: Push.RemotePush? = null
            override fun onPushToken(result: ResultAPI, remotePush: Push.RemotePush) { last = remotePush }
        }
        // Each pair mixes false and true, so an ignored or swapped field makes one of the
        // assertions fail.
        Push.setForegroundPush(Push.PushSetting(isRemotePushEnabledWhileRunning = false, isLocalPushEnabledWhileRunning = true), settings)
        Push.setRemotePush(Push.RemotePush(isAgreeNotice = false, isAgreeNight = true), remote)

        // After this, the getters can only answer from what was written to the settings file.
        forgetSettingsInMemory()

        Push.getForegroundPush(settings)
        Push.getRemotePush(remote)
        // last now holds the getter's answer, which replaced the one the setter reported.
        assertEquals(false, settings.last!!.isRemotePushEnabledWhileRunning)
        assertEquals(true, settings.last!!.isLocalPushEnabledWhileRunning)
        assertEquals(false, remote.last!!.isAgreeNotice)
        assertEquals(true, remote.last!!.isAgreeNight)
    }

    /** What a restarted process has: only the settings file, nothing in memory. */
    private fun forgetSettingsInMemory() {
        // The settings store is looked up by this file name.
        val store = PropertyManager.getInstance("hiveproperty.dat")
        (store.javaClass.getDeclaredField("properties").apply { isAccessible = true }.get(store) as java.util.Properties).clear()
        // With loaded reset to false, the next read must go back to the file instead of the
        // emptied properties.
        store.javaClass.getDeclaredField("loaded").apply { isAccessible = true }.setBoolean(store, false)
    }
}
