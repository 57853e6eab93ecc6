/*
 * Tests PlatformHelper's share and permission requests from the running game. Each test launches
 * the app against its own server and asks PlatformHelper for a job. It then reads what Android was
 * asked to start or request through shadows, and feeds a result back through the game's activity.
 * Listeners answer only after that result, or straight away when the request is refused. tearDown
 * restores the default uncaught-exception handler, which the app's start replaces, and stops the
 * server.
 */
package com.galvivo

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import com.daldavel.towerdefenseplus.normal2.freefull.google.global.android.common.StartApp
import com.galvivo.platformhelper.PlatformShare
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.server.HiveStandInServer

/** PlatformHelper's jobs, with the game's activity forwarding its results to the SDK (HiveActivity). */
@RunWith(RobolectricTestRunner::class)
class PlatformHelperTest {
    private val handler = Thread.getDefaultUncaughtExceptionHandler()
    /**
     * JUnit builds a new instance for each test method, so each test gets a new server; tearDown
     * stops it.
     */
    private val server = HiveStandInServer.start()

    @After
    fun tearDown() {
        Thread.setDefaultUncaughtExceptionHandler(handler)
        server.stop()
    }

    private fun startGame() = StartApp.launch(server)

    @Test
    fun shareOpensTheChooserAndItsResultReachesTheListener() {
        val activity = startGame()
        val shared = mutableListOf<Boolean?>()
        val share = PlatformShare().apply { shareType = PlatformShare.SHARE_TEXT; setText("My tower") }
        PlatformHelper.share(share, object : PlatformHelper.PlatformHelperListener {
            override fun onShare(isSuccess: Boolean?) { shared += isSuccess }
        })

        // The share starts a chooser for a result. The real send intent sits inside it as
        // EXTRA_INTENT.
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_CHOOSER, started.intent.action)
        @Suppress("DEPRECATION")
        val send = started.intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("My tower", send.getStringExtra(Intent.EXTRA_TEXT))

        // Returning RESULT_OK for the chooser reaches onShare exactly once, with true.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, null)
        assertEquals(listOf<Boolean?>(true), shared)
    }

    @Test
    fun shareWithoutTypeFailsAndMediaShareWithoutMediaStillOpensTheChooser() {
        val activity = startGame()
        val shared = mutableListOf<Boolean?>()
        val listener = object : PlatformHelper.PlatformHelperListener {
            override fun onShare(isSuccess: Boolean?) { shared += isSuccess }
        }

        // No share type chosen: failure is reported and nothing is started.
        PlatformHelper.share(PlatformShare().apply { setText("My tower") }, listener)
        // The failure arrives before share returns: false is already in the list.
        assertEquals(listOf<Boolean?>(false), shared)
        assertNull(shadowOf(activity).nextStartedActivityForResult)

        // A media share without media still opens the chooser.
        PlatformHelper.share(PlatformShare().apply { shareType = PlatformShare.SHARE_MEDIA; setText("My tower") }, listener)
        // Only the chooser action is checked here. No result is fed back, so the listener is not
        // called a second time.
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).nextStartedActivityForResult.intent.action)
    }

    @Test
    fun permissionRequestReportsGrantedAndDenied() {
        val activity = startGame()
        val answers = mutableListOf<Pair<List<String?>?, List<String?>?>>()
        PlatformHelper.requestUserPermissions(listOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.POST_NOTIFICATIONS),
            object : PlatformHelper.RequestUserPermissionsListener {
                override fun onRequestUserPermissions(result: ResultAPI?, granted: List<String?>?, denied: List<String?>?) {
                    answers += granted to denied
                }
            })

        // The user allows storage and refuses notifications; the game's activity forwards the answer.
        val request = shadowOf(activity).lastRequestedPermission
        // Both permissions are asked for in one request, in the order given.
        assertEquals(listOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.POST_NOTIFICATIONS), request.requestedPermissions.toList())
        // The result goes through the game activity's own onRequestPermissionsResult, as Android
        // delivers it, with one grant code per permission in request order.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            intArrayOf(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED))

        // The listener is called once and splits the list: storage is granted, notifications are
        // denied.
        assertEquals(listOf(listOf(Manifest.permission.READ_EXTERNAL_STORAGE) to listOf(Manifest.permission.POST_NOTIFICATIONS)), answers)
    }
}
