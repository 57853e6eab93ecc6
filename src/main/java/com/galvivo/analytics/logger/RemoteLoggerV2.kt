package com.galvivo.analytics.logger

import android.app.Activity
import android.content.Intent
import com.galvivo.ui.LoggerContract.HiveLogType
import com.galvivo.v1.impl.analytics.AnalyticsLogTransfer
import org.json.JSONObject

/**
 * Remote logging: while it is switched on, the SDK's log lines also go to the analytics log. It is
 * switched by the boolean extra "hive_remote_logging" of the intent that
 * starts or resumes the game's activity.
 */
object RemoteLoggerV2 {
    private const val EXTRA_REMOTE_LOGGING = "hive_remote_logging"

    /**
     * Volatile, because activity callbacks set the switch while other threads read it when they
     * log, such as the IO coroutine of AuthV4 setup.
     */
    @Volatile
    var isEnabled: Boolean = false
        private set

    fun onNewIntent(activity: Activity, intent: Intent?) = readSwitch(intent)

    fun onResume(activity: Activity) = readSwitch(activity.intent)

    /** Reads the switch from the activity's intent and logs whether remote logging is on. */
    fun remoteLoggingValidation(activity: Activity?) {
        readSwitch(activity?.intent)
        LoggerImpl.iL("[RemoteLoggerV2] remote logging is ${if (isEnabled) "on" else "off"}")
    }

    private fun readSwitch(intent: Intent?) {
        // An intent without the extra leaves the switch as it is. It stays on across such intents
        // until one carries false.
        if (intent?.hasExtra(EXTRA_REMOTE_LOGGING) == true) {
            isEnabled = intent.getBooleanExtra(EXTRA_REMOTE_LOGGING, false)
        }
    }

    internal fun log(type: HiveLogType, text: String) {
        // The switch is checked here, so LoggerImpl sends every non-local line without checking
        // it.
        if (!isEnabled) return
        AnalyticsLogTransfer.sendAnalyticsHiveLog(
            JSONObject().put("category", "hive_remote_log").put("level", type.name).put("message", text)
        )
    }
}
