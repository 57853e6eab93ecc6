/*
 * Relays the game activity's lifecycle calls to the registered listeners and remembers the
 * activity last passed to onCreate or onResume. Each relay copies the listener list under its
 * lock, then calls the listeners in registration order outside the lock. The other calls,
 * onDestroy included, leave the remembered activity as it is. Reading it before the first onCreate
 * or onResume throws, so callers check isActivityInitialized first.
 */
package com.galvivo

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.prilerex.hivecore.HiveContext
import com.galvivo.ui.OnActivityLifecycle

/**
 * The game's activity forwards its lifecycle calls here; they are passed on to every registered
 * listener in the order of registration. The activity last created or resumed is the SDK's
 * recent activity.
 */
object HiveActivity {
    private val listeners = mutableListOf<OnActivityLifecycle>()
    private lateinit var activity: Activity

    fun registerHiveActivityLifecycleListeners(listener: OnActivityLifecycle) {
        synchronized(listeners) {
            // Registering a listener already in the list (by equals) does nothing, so no listener
            // hears an event twice.
            if (listener !in listeners) listeners.add(listener)
        }
    }

    fun isActivityInitialized(): Boolean = ::activity.isInitialized

    /**
     * The JVM getter is renamed so it does not clash with getRecentActivity() below. Both read the
     * same lateinit field.
     */
    @get:JvmName("recentActivity")
    val recentActivity: Activity
        get() = activity

    fun getRecentActivity(): Activity = activity

    /** [newBase] set to the game language, for an SDK activity's attachBaseContext. */
    fun attachBaseContext(newBase: Context): Context = HiveContext.wrap(newBase)

    private fun forEach(call: (OnActivityLifecycle) -> Unit) {
        // Because of the copy, a listener may register another during a relay without a
        // concurrent-modification error. The new listener hears only later events.
        synchronized(listeners) { listeners.toList() }.forEach(call)
    }

    @JvmStatic
    fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
        // Set before the listeners run, so a listener that reads recentActivity already gets this
        // activity.
        this.activity = activity
        forEach { it.onCreate(activity, savedInstanceState) }
    }

    @JvmStatic
    fun onNewIntent(activity: Activity, intent: Intent?) = forEach { it.onNewIntent(activity, intent) }

    @JvmStatic
    fun onStart(activity: Activity) = forEach { it.onStart(activity) }

    @JvmStatic
    fun onResume(activity: Activity) {
        this.activity = activity
        forEach { it.onResume(activity) }
    }

    @JvmStatic
    fun onPause(activity: Activity) = forEach { it.onPause(activity) }

    @JvmStatic
    fun onStop(activity: Activity) = forEach { it.onStop(activity) }

    @JvmStatic
    fun onDestroy(activity: Activity) = forEach { it.onDestroy(activity) }

    @JvmStatic
    fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) =
        forEach { it.onActivityResult(activity, requestCode, resultCode, data) }

    @JvmStatic
    fun onRequestPermissionsResult(activity: Activity, requestCode: Int, permissions: Array<String>, grantResults: IntArray) =
        forEach { it.onRequestPermissionsResult(activity, requestCode, permissions, grantResults) }

    @JvmStatic
    fun onWindowFocusChanged(activity: Activity, hasFocus: Boolean) = forEach { it.onWindowFocusChanged(activity, hasFocus) }
}
