/*
 * Follows the SDK from the app's start through the game's lifecycle, with each test launching the
 * game against its own server. The first test checks what startup set. It then uses local pushes
 * fired by the shadow AlarmManager to show that a resumed game holds pushes back and a paused one
 * posts them. The second test runs HiveLifecycle.onSetupFinished with useHercules off and then on.
 * The third registers a Play Store referrer service and waits for its referrer to reach the server
 * in an activeuser request. The default exception handler and useHercules outlive a test, so they
 * are restored in tearDown and finally.
 */
package com.galvivo

import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Bundle
import android.os.Looper
import androidx.test.platform.app.InstrumentationRegistry
import com.daldavel.towerdefenseplus.normal2.freefull.google.global.android.common.StartApp
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.standalone.HiveLifecycle
import com.google.android.finsky.externalreferrer.IGetInstallReferrerService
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
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager
import standin.server.HiveStandInServer
import java.time.Duration

/** The SDK starts with the app (HiveInitProvider) and hears the game activity's lifecycle (HiveSdkLifecycle). */
@RunWith(RobolectricTestRunner::class)
class SdkStartTest {
    private val handler = Thread.getDefaultUncaughtExceptionHandler()
    private val server = HiveStandInServer.start()
    private val app = RuntimeEnvironment.getApplication()

    @After
    fun tearDown() {
        Thread.setDefaultUncaughtExceptionHandler(handler)
        server.stop()
    }

    /**
     * Registers a local push due after 10, keyed by its id; the test later looks up the
     * notification by that same id. The listener ignores the answer.
     */
    private fun localPush(id: Int) = Push.registerLocalPush(Push.LocalPush(noticeID = id, title = "t$id", after = 10),
        object : Push.LocalPushListener {
            override fun onRegisterLocalPush(result: ResultAPI, localPush: Push.LocalPush) {}
        })

    @Test
    fun theAppsStartStartsTheSdkAndTheGamesLifecycleReachesIt() {
        val game = StartApp.launch(server)
        // The init context is the application, while Configuration.context is the game activity.
        assertSame(app, HiveCoreInitProvider.initContext)
        // MainActivity's onCreate reached HiveSdkLifecycle.onCreate, which puts its crash handler in place.
        assertSame(game, Configuration.context)
        assertNotSame(handler, Thread.getDefaultUncaughtExceptionHandler())

        // While the game is resumed a local push is held back (the foreground setting is off);
        // once Android pauses it, a push is shown.
        Push.setForegroundPush(Push.PushSetting(false, false), object : Push.PushSettingListener {
            override fun onPushSetting(result: ResultAPI, pushSetting: Push.PushSetting) {}
        })
        // With auto-schedule on, alarms fire as the looper clock moves forward. Idling 11 s passes
        // the 10 s delay.
        ShadowAlarmManager.setAutoSchedule(true)
        val notifications = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        localPush(1)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11))
        // Push 1 fired while the game was resumed and was not posted.
        assertNull(notifications.getNotification(1))
        // Runs the activity's onPause, which the SDK hears. A push that fires after this is
        // posted.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(game)
        localPush(2)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11))
        assertNotNull(notifications.getNotification(2))
    }

    @Test
    fun setupFinishesTheAppOnlyWhenHerculesIsWantedButMissing() {
        val game = StartApp.launch(server)
        // The app's hive_config.xml says it ships no Hercules.
        assertFalse(ConfigurationImpl.useHercules)
        // With useHercules false, setup finishing leaves the game running. The idle runs whatever
        // the call posted to the main thread.
        HiveLifecycle.onSetupFinished()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(game.isFinishing)

        // Set by hand to the case where Hercules is wanted but not shipped: the game must then be
        // finishing. The flag is static, so finally resets it.
        ConfigurationImpl.useHercules = true
        try {
            HiveLifecycle.onSetupFinished()
            shadowOf(Looper.getMainLooper()).idle()
            assertTrue(game.isFinishing)
        } finally {
            ConfigurationImpl.useHercules = false
        }
    }

    @Test
    fun theInstallReferrerGoesToTheServer() {
        // Registered before launch, so the service already exists when the app starts.
        playStoreWithReferrer("utm_source=tower")
        StartApp.launch(server)
        val end = System.currentTimeMillis() + 10000
        // The referrer is sent in the background. Polls for up to 10 s, idling the main looper
        // each pass, until the server has recorded an activeuser request with a referrer.
        while (server.lastRequest("activeuser", "referrer") == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        assertEquals("utm_source=tower", server.lastRequest("activeuser", "referrer")!!.getString("referrer"))
    }

    /** The device's part: a Play Store that knows the referrer the app was installed from. */
    private fun playStoreWithReferrer(referrer: String) {
        // The package, the service class and the bind action below together let the package
        // manager resolve this service.
        val play = ComponentName("com.android.vending", "com.google.android.finsky.externalreferrer.GetInstallReferrerService")
        val packages = shadowOf(app.packageManager)
        // The service needs an installed package entry alongside it to resolve.
        packages.installPackage(PackageInfo().apply {
            packageName = play.packageName
            versionCode = 80837300
            applicationInfo = ApplicationInfo().apply { packageName = play.packageName }
        })
        packages.addServiceIfNotPresent(play)
        packages.addIntentFilterForService(play, IntentFilter("com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE"))
        // Binding returns this in-process stub. It answers every request with the given referrer
        // under "install_referrer".
        shadowOf(app).setComponentNameAndServiceForBindService(play, object : IGetInstallReferrerService.Stub() {
            override fun getInstallReferrer(request: Bundle) = Bundle().apply { putString("install_referrer", referrer) }
        })
    }
}
