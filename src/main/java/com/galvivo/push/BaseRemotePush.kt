package com.galvivo.push

import android.app.Activity
import android.content.Context
import com.galvivo.standalone.HiveLifecycle

/** A remote push service (one per market's messaging SDK), driven by PushImpl. */
abstract class BaseRemotePush(val context: Context, val remotePushType: PushImpl.RemotePushType) {
    /** The class of the service's SDK. */
    var packageName: String = ""
    /** The service's SDK is in the app. */
    var isEnablePush = false
    /** Registration with the service has started. */
    var isInitializedPush = false

    /** True when the class [className] of the service's SDK is in the app. */
    fun checkForAvailability(className: String): Boolean = try {
        // Class.forName also initializes the class. Any Throwable, including linkage errors,
        // counts as absent.
        Class.forName(className)
        true
    } catch (e: Throwable) {
        false
    }

    /**
     * By default the hooks do nothing.
     */
    open fun initialize(userSenderIDs: Array<out String>?, cachedAccount: HiveLifecycle.HiveAccount?) {}

    open fun onResume(activity: Activity) {}

    open fun onPause(activity: Activity) {}

    open fun onDestroy() {}
}
