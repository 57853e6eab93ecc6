/*
 * Checks that HiveActivity's static lifecycle methods reach the listeners registered with it and
 * record the current activity. Setting up HiveInitProvider, as the system does before any
 * activity, sets the init context. The test then registers one listener twice and forwards create,
 * resume, a result and pause for a plain Activity. SDK startup replaces the default
 * uncaught-exception handler and sets Network.observer, so restore() puts both back after each
 * test.
 */
package com.galvivo

import android.app.Activity
import com.prilerex.hivecore.HiveCoreInitProvider
import com.prilerex.hivecore.Network
import com.galvivo.analytics.AnalyticsImpl
import com.galvivo.base.HiveInitProvider
import com.galvivo.ui.OnActivityLifecycle
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HiveActivityTest {
    /**
     * Captured when the test instance is built, before the provider runs, so restore() can
     * reinstate this handler.
     */
    private val uncaughtHandler = Thread.getDefaultUncaughtExceptionHandler()

    @After
    fun restore() {
        Thread.setDefaultUncaughtExceptionHandler(uncaughtHandler)
        // Network.observer is static. Clearing it keeps the observer set in this test from
        // reaching later tests.
        Network.observer = null
    }

    @Test
    fun sdkStartsWithTheProcessAndLifecycleCallsReachTheRegisteredListeners() {
        // What the system does before the app's first activity: the manifest's provider starts the SDK.
        Robolectric.setupContentProvider(HiveInitProvider::class.java)
        assertTrue(HiveCoreInitProvider.isInitContextInitialized())

        val calls = mutableListOf<String>()
        val listener = object : OnActivityLifecycle() {
            override fun onCreate(activity: Activity, savedInstanceState: android.os.Bundle?) { calls += "create" }
            override fun onResume(activity: Activity) { calls += "resume" }
            override fun onPause(activity: Activity) { calls += "pause" }
            override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: android.content.Intent?) { calls += "result $requestCode" }
        }
        HiveActivity.registerHiveActivityLifecycleListeners(listener)
        // Registering the same listener a second time must not double its calls: the expected list
        // holds each event once.
        HiveActivity.registerHiveActivityLifecycleListeners(listener)

        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        HiveActivity.onCreate(activity, null)
        HiveActivity.onResume(activity)
        HiveActivity.onActivityResult(activity, 7, Activity.RESULT_OK, null)
        HiveActivity.onPause(activity)

        // Calls are recorded in forwarding order, and request code 7 passes through unchanged.
        assertEquals(listOf("create", "resume", "result 7", "pause"), calls)
        // recentActivity holds the activity last forwarded.
        assertSame(activity, HiveActivity.recentActivity)
        // The SDK's own listener got onCreate too: it hands network responses to analytics.
        assertSame(AnalyticsImpl.networkResponseObserver, Network.observer)
    }
}
