package com.galvivo.analytics

import android.app.Activity
import com.prilerex.hivecore.Configuration
import com.prilerex.hivecore.Platform
import com.prilerex.hivecore.Response
import com.galvivo.Const
import com.galvivo.v1.ConfigurationV1
import com.galvivo.v1.impl.analytics.AnalyticsLogTransfer
import org.json.JSONObject
import java.util.Timer
import kotlin.concurrent.fixedRateTimer

/**
 * The SDK's analytics: game logs, the SDK's own logs (entry funnel, login server, network
 * responses before sign-in, concurrent users, remote log lines), all sent through
 * AnalyticsLogTransfer with the device's common data.
 */
object AnalyticsImpl {
    private const val CONCURRENT_USER_CYCLE_MS = 60_000L

    enum class FunnelsTrack(val value: Int) {
        CREATE_ANALYTICS_ID(400),
        PERMISSION_POPUP(410),
        NOTICE_POPUP(420),
        AGREEMENT_POPUP(430),
        SELECT_SERVER(500),
        SERVER_MAINTENANCE_POPUP(600),
        ADDITIONAL_DOWNLOAD(700),
        ADDITIONAL_DOWNLOAD_COMPLETE(800),
        LOGIN(900),
        PROMOTION_BANNER(1000)
    }

    /** A purchase, as the store reports it. */
    class AnalyticsRevenue {
        /**
         * Millionths of the currency unit: a price of 1.99 is 1_990_000.
         */
        var amountMicros: Long = 0
        var currency: String? = null
        var description: String? = null
        var price: String? = null
        var formattedString: String? = null
        var itemCount: Int = 0
        var pid: String? = null
        var title: String? = null
        var refId: String? = null
    }

    /**
     * Unset ids go into commonData as JSONObject.NULL, since put with a null value removes the key
     * instead of sending it.
     */
    private var did: String? = null
    private var analyticsId: String? = null
    private var customUserId: String? = null
    private var concurrentUserTimer: Timer? = null

    /** Whether queued logs may be sent. */
    var transferReadyState: Boolean
        get() = AnalyticsLogTransfer.isReady
        set(value) {
            // No copy is kept here; this property always reflects AnalyticsLogTransfer.isReady.
            AnalyticsLogTransfer.isReady = value
        }

    /** Logs each network response of the SDK (its address, status and time), except its own sends. */
    val networkResponseObserver: (Response) -> Unit = { response ->
        if (response.request.url != AnalyticsLogTransfer.url) {
            // Responses to the log transfer's own address are skipped; logging them would trigger
            // a send per send, without end. The query is cut off, so a/b?c=1 is logged as a/b.
            sendAnalyticsHiveLog(JSONObject().put("category", "hive_network_response_log")
                .put("url", response.request.url.substringBefore('?')).put("http_status", response.httpStatusCode)
                .put("result", response.result.code.name).put("latency", response.latency))
        }
    }

    fun initialize(did: String?, analyticsId: String) {
        this.did = did
        this.analyticsId = analyticsId
        AnalyticsLogTransfer.initialize()
    }

    /** The data sent with every batch of logs. */
    fun commonData(): JSONObject = JSONObject()
        .put("appid", Configuration.appId)
        .put("did", did ?: JSONObject.NULL)
        .put("analytics_id", analyticsId ?: JSONObject.NULL)
        .put("custom_user_id", customUserId ?: JSONObject.NULL)
        .put("sdk_version", Const.HIVE_SDK_VERSION)
        .put("os", Platform.getPlatform())
        .put("os_version", Platform.getOsVersion())
        .put("device_model", Platform.getDeviceModel())
        .put("country", Platform.getCountry() ?: "")
        .put("game_language", Configuration.gameLanguage)

    fun sendAnalyticsLog(log: JSONObject): Boolean = AnalyticsLogTransfer.sendAnalyticsLog(log)

    private fun sendAnalyticsHiveLog(log: JSONObject): Boolean = AnalyticsLogTransfer.sendAnalyticsHiveLog(log)

    /** Each step is sent once per process. */
    fun sendUserEntryFunnelsLogs(track: FunnelsTrack) =
        com.galvivo.v1.impl.AnalyticsImpl.getInstance().sendUserEntryFunnelsLogs(track.value.toString(), null)

    fun sendLoginServerSelectLog() = com.galvivo.v1.impl.AnalyticsImpl.getInstance().sendLoginServerSelectLog()

    /** Logs saved while the app was in the background are queued again. */
    fun onResume(activity: Activity) {
        AnalyticsLogTransfer.loadSavedLog()
    }

    /** Queued logs go to files while the app is in the background. */
    fun onPause(activity: Activity) {
        AnalyticsLogTransfer.saveAndClearLog()
    }

    /** The signed-in user's id sent with every log; null clears it. */
    fun setCustomUserId(userId: String?) {
        // Read by commonData on each batch, so the change applies to the next batch sent.
        customUserId = userId
    }

    /** Starts sending a concurrent-user log every minute. */
    @Synchronized
    fun activateConCurrentUserLog() {
        // A second call while the timer runs is ignored; both methods lock the object, so two
        // timers never run at once.
        if (concurrentUserTimer != null) return
        // Daemon thread, so it never keeps the process alive; delay 0 sends the first log at once,
        // then one every 60 s.
        concurrentUserTimer = fixedRateTimer("HiveConcurrentUser", true, 0, CONCURRENT_USER_CYCLE_MS) {
            sendAnalyticsHiveLog(JSONObject().put("category", "hive_concurrent_user_log"))
        }
    }

    @Synchronized
    fun deactivateConcurrentUserLog() {
        // A cancelled Timer cannot be reused, so it is dropped and the next activate creates a new
        // one.
        concurrentUserTimer?.cancel()
        concurrentUserTimer = null
    }

    fun getAnalyticsSendLimit(): Int = ConfigurationV1.getAnalyticsSendLimit()

    fun setAnalyticsSendLimit(limit: Int) = ConfigurationV1.setAnalyticsSendLimit(limit)

    fun getAnalyticsQueueLimit(): Int = ConfigurationV1.getAnalyticsQueueLimit()

    fun setAnalyticsQueueLimit(limit: Int) = ConfigurationV1.setAnalyticsQueueLimit(limit)

    fun getAnalyticsSendCycleSeconds(): Float = ConfigurationV1.getAnalyticsSendCycleSeconds()

    fun setAnalyticsSendCycleSeconds(seconds: Float) = ConfigurationV1.setAnalyticsSendCycleSeconds(seconds)
}
