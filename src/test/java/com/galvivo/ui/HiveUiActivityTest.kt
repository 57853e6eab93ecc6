/*
 * Checks that HiveUiActivity hosts the OnActivityLifecycle passed to launch. It applies the
 * orientation given in the launch intent and forwards create and destroy to that object. It also
 * marks the object as finished only once the activity's own finish was called.
 */
package com.galvivo.ui

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HiveUiActivityTest {

    @Test
    fun hostsTheScreenItWasLaunchedWithAndTellsWhoFinishedIt() {
        val calls = mutableListOf<String>()
        // Records each forwarded callback. onDestroy also records isCalledFinish, to show whether
        // the flag is already set when destroy arrives.
        val screen = object : OnActivityLifecycle() {
            override fun onCreate(activity: Activity, savedInstanceState: Bundle?) { calls += "create" }
            override fun onDestroy(activity: Activity) { calls += "destroy finish=$isCalledFinish" }
        }
        val game = Robolectric.buildActivity(Activity::class.java).setup().get()
        // The extra hive_ui_activity_orientation carries the orientation that the hosting activity
        // must request.
        HiveUiActivity.launch(game, Intent().putExtra("hive_ui_activity_orientation", ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT), screen)

        val started = shadowOf(game).nextStartedActivity
        // Built from the intent launch started, so the activity finds the screen object passed to
        // launch.
        val controller = Robolectric.buildActivity(HiveUiActivity::class.java, started).setup()
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, controller.get().requestedOrientation)
        // Creating and resuming the activity alone does not count as finishing.
        assertFalse(screen.isCalledFinish())

        // finish is called before destroy, so the destroy is seen as one caused by finish, and
        // isCalledFinish is already true inside onDestroy.
        controller.get().finish()
        controller.pause().stop().destroy()
        assertTrue(screen.isCalledFinish())
        // onCreate is forwarded once, and onDestroy sees the finish flag set.
        assertEquals(listOf("create", "destroy finish=true"), calls)
    }
}
