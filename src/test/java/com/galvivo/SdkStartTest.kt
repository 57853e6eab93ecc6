package com.galvivo

import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import com.galvivo.base.HiveInitProvider
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.standalone.HiveLifecycle
import com.prilerex.hivecore.HiveCoreInitProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager
import java.time.Duration

/** The SDK starts with the app (HiveInitProvider) and hears the game activity's lifecycle (HiveSdkLifecycle). */
@RunWith(RobolectricTestRunner::class)
class SdkStartTest {
    private val handler = Thread.getDefaultUncaughtExceptionHandler()

    @After
    fun restoreHandler() {
        Thread.setDefaultUncaughtExceptionHandler(handler)
    }

    private fun localPush(id: Int) = Push.registerLocalPush(Push.LocalPush(noticeID = id, title = "t$id", after = 10),
        object : Push.LocalPushListener {
            override fun onRegisterLocalPush(result: ResultAPI, localPush: Push.LocalPush) {}
        })

    /** What Android does when the app's process starts (Robolectric 4.18 runs no manifest provider). */
    private fun startApp() = Robolectric.setupContentProvider(HiveInitProvider::class.java)

    @Test
    fun theAppsStartStartsTheSdkAndTheGamesLifecycleReachesIt() {
        val app = RuntimeEnvironment.getApplication()
        startApp()
        assertSame(app, HiveCoreInitProvider.initContext)
        assertEquals("4.16.3.2", com.prilerex.hivecore.Configuration.sdkVersion)

        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        HiveActivity.onCreate(activity, null)
        // HiveSdkLifecycle.onCreate puts its crash handler in place.
        assertNotSame(handler, Thread.getDefaultUncaughtExceptionHandler())

        // While the game is resumed a local push is held back (the foreground setting is off);
        // once it is paused, a push is shown.
        Push.setForegroundPush(Push.PushSetting(false, false), object : Push.PushSettingListener {
            override fun onPushSetting(result: ResultAPI, pushSetting: Push.PushSetting) {}
        })
        ShadowAlarmManager.setAutoSchedule(true)
        val notifications = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        HiveActivity.onResume(activity)
        localPush(1)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11))
        assertNull(notifications.getNotification(1))
        HiveActivity.onPause(activity)
        localPush(2)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11))
        assertNotNull(notifications.getNotification(2))
    }

    @Test
    fun setupFinishesTheAppOnlyWhenHerculesIsWantedButMissing() {
        startApp()
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        HiveActivity.onResume(activity)
        // The app's hive_config.xml says it ships no Hercules.
        ConfigurationImpl.parseXmlConfigurationFile()
        assertFalse(ConfigurationImpl.useHercules)
        HiveLifecycle.onSetupFinished()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(activity.isFinishing)

        ConfigurationImpl.useHercules = true
        try {
            HiveLifecycle.onSetupFinished()
            shadowOf(Looper.getMainLooper()).idle()
            assertTrue(activity.isFinishing)
        } finally {
            ConfigurationImpl.useHercules = false
        }
    }
}
