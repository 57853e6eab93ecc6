package com.galvivo.ui

import android.app.Activity
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.os.PersistableBundle

/**
 * Receives an activity's lifecycle calls: the game's activity through com.galvivo.HiveActivity, or
 * an SDK screen's own [HiveUiActivity]. Every call does nothing unless overridden.
 */
open class OnActivityLifecycle {
    /** Set when the hosting [HiveUiActivity] was finished by a call to finish(), not by the system. */
    @get:JvmName("calledFinish")
    var isCalledFinish: Boolean = false
        /**
         * Only HiveUiActivity in this module sets it, and it is never reset. A lifecycle launched
         * a second time keeps true.
         */
        internal set

    /**
     * The JvmName renames the property's getter to calledFinish for Java, so it doesn't clash on
     * the JVM with this function of the same name.
     */
    fun isCalledFinish(): Boolean = isCalledFinish

    open fun onCreate(activity: Activity, savedInstanceState: Bundle?) {}
    open fun onNewIntent(activity: Activity, intent: Intent?) {}
    open fun onStart(activity: Activity) {}
    open fun onRestart(activity: Activity) {}
    open fun onResume(activity: Activity) {}
    open fun onPause(activity: Activity) {}
    open fun onStop(activity: Activity) {}
    open fun onDestroy(activity: Activity) {}
    open fun onSaveInstanceState(activity: Activity, outState: Bundle) {}
    open fun onRestoreInstanceState(activity: Activity, savedInstanceState: Bundle?, persistentState: PersistableBundle?) {}
    open fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {}
    open fun onRequestPermissionsResult(activity: Activity, requestCode: Int, permissions: Array<String>, grantResults: IntArray) {}
    open fun onConfigurationChanged(activity: Activity, newConfig: Configuration) {}
    open fun onMultiWindowModeChanged(activity: Activity, isInMultiWindowMode: Boolean, newConfig: Configuration) {}
    open fun onWindowFocusChanged(activity: Activity, hasFocus: Boolean) {}

    /** Return true when the back press was handled. */
    open fun onBackPressed(): Boolean = false
}
