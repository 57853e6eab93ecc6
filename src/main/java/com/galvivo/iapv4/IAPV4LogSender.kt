/*
 * Keeps purchase logs in a JSON array stored under a Property key and sends each one through the
 * matching hiveprotocol request. add appends an {api, data} entry and saves the queue. doWork
 * walks the saved queue and skips entries already in flight, using the in-memory sending set. When
 * an answer arrives, finish drops the key from sending and, if the server was reached, removes the
 * entry from the saved queue. add, reset, doWork and finish are synchronized on the object, so
 * each load-modify-save runs as one step.
 */
package com.galvivo.iapv4

import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.base.Property
import com.prilerex.hiveprotocol.Protocol
import com.prilerex.hiveprotocol.ProtocolApi
import com.prilerex.hiveprotocol.iapv4.PostPurchase
import com.prilerex.hiveprotocol.iapv4.PrePurchase
import com.prilerex.hiveprotocol.iapv4.Purchase
import org.json.JSONArray
import org.json.JSONObject

/**
 * The persistent queue of purchase logs (Property "iapv4.purchase_log_queue"). A log leaves the
 * queue once the server answered it; a log that could not reach the server stays for the next
 * doWork (IAPV4Impl runs it on every activity start).
 */
object IAPV4LogSender {
    private const val KEY_QUEUE = "iapv4.purchase_log_queue"
    private const val KEY_API = "api"
    private const val KEY_DATA = "data"

    /**
     * Keys are the entries' JSON text, so identical entries share one key. Only one of them is
     * sent at a time, and finish removes all of them from the queue.
     */
    private val sending = HashSet<String>()

    @Synchronized
    fun add(api: IAPV4Network.REQUEST_NETWORK_API, data: JSONObject) {
        save(load().put(JSONObject().put(KEY_API, api.name).put(KEY_DATA, data)))
    }

    @Synchronized
    fun reset() {
        sending.clear()
        save(JSONArray())
    }

    @Synchronized
    fun doWork() {
        val queue = load()
        for (i in 0 until queue.length()) {
            val entry = queue.optJSONObject(i) ?: continue
            val key = entry.toString()
            // Skips an entry whose send from an earlier doWork is still pending.
            if (!sending.add(key)) continue
            val api = runCatching { IAPV4Network.REQUEST_NETWORK_API.valueOf(entry.optString(KEY_API)) }.getOrNull()
            val data = entry.optJSONObject(KEY_DATA)
            if (api == null || data == null) {
                // An entry with an unknown api name or no data object can never be sent, so it is
                // dropped as if it had been delivered.
                finish(key, true)
                continue
            }
            send(api, data) { delivered -> finish(key, delivered) }
        }
    }

    @Synchronized
    private fun finish(key: String, delivered: Boolean) {
        sending.remove(key)
        // An undelivered entry stays queued, and because its key has already left sending, the
        // next doWork retries it.
        if (!delivered) return
        val queue = load()
        val kept = JSONArray()
        for (i in 0 until queue.length()) {
            if (queue.optJSONObject(i)?.toString() != key) kept.put(queue.opt(i))
        }
        save(kept)
    }

    /** Answers true when the server answered, whatever its result. */
    private fun send(api: IAPV4Network.REQUEST_NETWORK_API, data: JSONObject, done: (Boolean) -> Unit) {
        fun <T : ProtocolApi> Protocol<T>.fill(): Protocol<T> = apply {
            data.keys().forEach { setParam(it, data.opt(it)) }
        }
        when (api) {
            IAPV4Network.REQUEST_NETWORK_API.REQUEST_PRE_PURCHASE -> Protocol<PrePurchase>().fill().request {
                done(report(api, it.response.result, it.response.resultCode, it.response.resultMsg))
            }
            IAPV4Network.REQUEST_NETWORK_API.REQUEST_PURCHASE -> Protocol<Purchase>().fill().request {
                done(report(api, it.response.result, it.response.resultCode, it.response.resultMsg))
            }
            IAPV4Network.REQUEST_NETWORK_API.REQUEST_POST_PURCHASE -> Protocol<PostPurchase>().fill().request {
                done(report(api, it.response.result, it.response.resultCode, it.response.resultMsg))
            }
        }
    }

    private fun report(api: IAPV4Network.REQUEST_NETWORK_API, result: com.prilerex.hivecore.Result, resultCode: Int, resultMsg: String?): Boolean {
        val resultAPI = IAPV4Network.toResultAPI(result, resultCode, resultMsg)
        if (resultAPI.isSuccess()) {
            LoggerImpl.d("[HiveIAP] $api log sent")
        } else {
            LoggerImpl.w("[HiveIAP] $api log answer: $resultAPI")
        }
        // Delivery means only a transport success, so a server error code still counts as
        // delivered and removes the log.
        return !result.isFailure
    }

    /**
     * Stored text that is missing or cannot be parsed reads as an empty queue, and the next save
     * overwrites it.
     */
    private fun load(): JSONArray =
        Property.INSTANCE.getValue(KEY_QUEUE)?.let { runCatching { JSONArray(it) }.getOrNull() } ?: JSONArray()

    private fun save(queue: JSONArray) {
        Property.INSTANCE.setValue(KEY_QUEUE, queue.toString())
        Property.INSTANCE.writeProperties()
    }
}
