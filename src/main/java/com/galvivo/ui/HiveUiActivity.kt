/*
 * Hosts one SDK screen per launch. launch() stores the caller's OnActivityLifecycle in a static
 * map under a fresh id and puts that id in the intent, and onCreate looks it up again. Every
 * activity callback is forwarded to that object, so the screen's behaviour lives in it. The map
 * entry survives recreation and is dropped only when the activity is destroyed while finishing. An
 * activity started without a known id closes itself at once.
 */
package com.galvivo.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration as AndroidConfiguration
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.PersistableBundle
import androidx.activity.ComponentActivity
import com.galvivo.HiveActivity
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

/**
 * The activity that hosts an SDK screen: it passes its own lifecycle to the [OnActivityLifecycle]
 * it was launched with, which builds the screen in onCreate. Extras: "hive_ui_activity_orientation"
 * (a requested orientation) and "hive_ui_clear_background" (see-through instead of black). A
 * ComponentActivity, because some screens (VK sign-in) need one.
 */
class HiveUiActivity : ComponentActivity() {

    companion object {
        private const val EXTRA_LIFECYCLE_ID = "hive_ui_lifecycle_id"
        private const val EXTRA_ORIENTATION = "hive_ui_activity_orientation"
        private const val EXTRA_CLEAR_BACKGROUND = "hive_ui_clear_background"

        /**
         * Lifecycles keyed by launch id; a concurrent map, so launches and lookups from different
         * threads don't corrupt it.
         */
        private val lifecycles = ConcurrentHashMap<Int, OnActivityLifecycle>()
        /**
         * Starts at 0 and incrementAndGet returns 1 first, so 0, the default read when the extra
         * is missing, never names an entry.
         */
        private val nextId = AtomicInteger()

        @JvmStatic
        fun launch(context: Context, lifecycle: OnActivityLifecycle) = launch(context, Intent(), lifecycle)

        @JvmStatic
        fun launch(context: Context, intent: Intent, lifecycle: OnActivityLifecycle) {
            val id = nextId.incrementAndGet()
            lifecycles[id] = lifecycle
            intent.setClass(context, HiveUiActivity::class.java).putExtra(EXTRA_LIFECYCLE_ID, id)
            // Starting an activity from a non-activity context, such as the application, requires
            // FLAG_ACTIVITY_NEW_TASK.
            if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        }
    }

    private var lifecycle: OnActivityLifecycle? = null

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(HiveActivity.attachBaseContext(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        lifecycle = lifecycles[intent.getIntExtra(EXTRA_LIFECYCLE_ID, 0)]
        if (lifecycle == null) {
            // With no lifecycle, for example after the process restarted and the static map is
            // empty, the screen can't be built, so it closes.
            super.finish()
            return
        }
        // The default, UNSPECIFIED, leaves the orientation to the system.
        requestedOrientation = intent.getIntExtra(EXTRA_ORIENTATION, ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED)
        val background = if (intent.getBooleanExtra(EXTRA_CLEAR_BACKGROUND, false)) Color.TRANSPARENT else Color.BLACK
        // Transparent lets the screen beneath show through; black otherwise.
        window.setBackgroundDrawable(ColorDrawable(background))
        lifecycle?.onCreate(this, savedInstanceState)
    }

    override fun finish() {
        // Marked before finishing, so the lifecycle's later onPause, onStop and onDestroy can tell
        // a requested close from one by the system.
        lifecycle?.isCalledFinish = true
        super.finish()
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        lifecycle?.onNewIntent(this, intent)
    }

    override fun onStart() {
        super.onStart()
        lifecycle?.onStart(this)
    }

    override fun onRestart() {
        super.onRestart()
        lifecycle?.onRestart(this)
    }

    override fun onResume() {
        super.onResume()
        lifecycle?.onResume(this)
    }

    override fun onPause() {
        // Teardown calls reach the lifecycle before super, setup calls after it.
        lifecycle?.onPause(this)
        super.onPause()
    }

    override fun onStop() {
        lifecycle?.onStop(this)
        super.onStop()
    }

    override fun onDestroy() {
        lifecycle?.onDestroy(this)
        // Only when finishing: a destroy for recreation keeps the entry, so the new instance finds
        // the same lifecycle under the same id.
        if (isFinishing) lifecycles.remove(intent.getIntExtra(EXTRA_LIFECYCLE_ID, 0))
        super.onDestroy()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        lifecycle?.onSaveInstanceState(this, outState)
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle, persistentState: PersistableBundle?) {
        super.onRestoreInstanceState(savedInstanceState, persistentState)
        lifecycle?.onRestoreInstanceState(this, savedInstanceState, persistentState)
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        lifecycle?.onActivityResult(this, requestCode, resultCode, data)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        lifecycle?.onRequestPermissionsResult(this, requestCode, permissions, grantResults)
    }

    override fun onConfigurationChanged(newConfig: AndroidConfiguration) {
        super.onConfigurationChanged(newConfig)
        lifecycle?.onConfigurationChanged(this, newConfig)
    }

    override fun onMultiWindowModeChanged(isInMultiWindowMode: Boolean, newConfig: AndroidConfiguration) {
        super.onMultiWindowModeChanged(isInMultiWindowMode, newConfig)
        lifecycle?.onMultiWindowModeChanged(this, isInMultiWindowMode, newConfig)
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        lifecycle?.onWindowFocusChanged(this, hasFocus)
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // True from the lifecycle consumes the press. False, or no lifecycle, falls back to the
        // default handling, which finishes the activity.
        if (lifecycle?.onBackPressed() != true) super.onBackPressed()
    }
}
