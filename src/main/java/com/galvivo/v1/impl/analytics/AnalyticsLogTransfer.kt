package com.galvivo.v1.impl.analytics

import com.prilerex.hivecore.HiveCoreInitProvider
import com.prilerex.hivecore.Network
import com.prilerex.hivecore.Request
import com.prilerex.hiveprotocol.UrlManager
import com.galvivo.analytics.AnalyticsImpl
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.v1.ConfigurationV1
import com.galvivo.v1.base.LogPersisterV2
import org.json.JSONArray
import org.json.JSONObject
import java.util.Timer
import kotlin.concurrent.fixedRateTimer

/**
 * The analytics log queue of both SDK generations. Logs wait in a LogPersisterV2 queue (saved to
 * files while the app is paused) and, once the transfer is ready, go to the analytics server in
 * batches of ConfigurationV1's send limit, one batch per send cycle. A batch that does not
 * arrive is put back at the front of the queue.
 */
object AnalyticsLogTransfer {
    private const val LOG_ROOT = "hive_analytics/"

    /** Set when the SDK has started; until then logs only queue up. */
    @Volatile
    var isReady = false

    private var timer: Timer? = null

    private val persister: LogPersisterV2 by lazy {
        // The persister is built on first use, and it needs a context. The init context fills in
        // when none has been set.
        if (ConfigurationV1.getContext() == null) ConfigurationV1.setContext(HiveCoreInitProvider.initContext)
        LogPersisterV2(LOG_ROOT)
    }

    /** The analytics server's address. */
    val url: String
        get() = UrlManager.api("analytics", "log")

    @JvmStatic
    fun getInstance(): AnalyticsLogTransfer = this

    /** Marks the transfer ready and starts the send cycle. */
    @Synchronized
    fun initialize() {
        // This is set before the timer check, so calling initialize again still marks the transfer
        // ready.
        isReady = true
        if (timer != null) return
        // For example, 5 seconds gives 5000 ms. Anything under 0.1 s, 0 included, becomes 100 ms,
        // because the timer takes no period of zero or less.
        val cycleMs = (ConfigurationV1.getAnalyticsSendCycleSeconds() * 1000).toLong().coerceAtLeast(100)
        // A daemon timer keeps no process alive for sending. The first send comes one cycle after
        // this call.
        timer = fixedRateTimer("HiveAnalytics", true, cycleMs, cycleMs) { sendQueuedLogs() }
    }

    fun sendAnalyticsLog(log: Map<String, Any?>): Boolean = sendAnalyticsLog(JSONObject(log))

    /** Queues a game log; false when the queue is full. */
    fun sendAnalyticsLog(log: JSONObject): Boolean = queue("game", log)

    /** Queues a log of the SDK itself; false when the queue is full. */
    fun sendAnalyticsHiveLog(log: JSONObject): Boolean = queue("hive", log)

    private fun queue(type: String, log: JSONObject): Boolean {
        // Full means at or above the limit, and the dropped log is never queued.
        if (persister.logCount >= ConfigurationV1.getAnalyticsQueueLimit()) {
            LoggerImpl.wL("[AnalyticsLogTransfer] queue is full, log dropped : $log")
            return false
        }
        // The copy keeps log_type out of the caller's object.
        val entry = JSONObject(log.toString()).put("log_type", type)
        // A log_time set by the caller is kept.
        if (!entry.has("log_time")) entry.put("log_time", System.currentTimeMillis())
        return persister.pushBackLogs(entry)
    }

    fun remainLogCount(): Int = persister.logCount

    fun loadSavedLog() = persister.loadLogFile(true)

    fun saveAndClearLog(): Boolean = persister.saveLogFile(true)

    /** Sends one batch now; true when there was nothing to send or the batch arrived. */
    fun sendQueuedLogs(): Boolean {
        // Before the transfer is ready, logs stay queued and the call still reports true.
        if (!isReady || persister.logCount == 0) return true
        val transaction = persister.getLogTransaction(ConfigurationV1.getAnalyticsSendLimit())
        // Every batch carries the common data as it is at send time.
        val body = JSONObject().put("common", AnalyticsImpl.commonData()).put("logs", JSONArray(transaction.logs))
        val request = Request(url, Request.MethodType.POST, Request.ContentType.JSON).apply {
            this.body = body.toString().toByteArray()
        }
        val delivered = Network.sync(request).isSuccess
        // A failed batch goes back to the front, so the next cycle sends the same logs first.
        if (delivered) transaction.commit() else transaction.rollback()
        return delivered
    }
}
