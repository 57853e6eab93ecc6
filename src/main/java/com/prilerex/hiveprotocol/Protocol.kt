package com.prilerex.hiveprotocol

import com.prilerex.hivecore.Network
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hivecore.Result
import org.json.JSONArray
import org.json.JSONObject
import kotlin.concurrent.thread

/**
 * Builds one server request of kind T: the parameters go out as a JSON object in a POST body to
 * UrlManager's address for T's family and api, the headers as HTTP headers. The answer is parsed
 * into T.response.
 */
class Protocol<T : ProtocolApi>(private val type: Class<T>) {

    /**
     * These values persist across request() calls. Each call sends what is set at that moment.
     */
    private val params = JSONObject()
    private val headers = mutableMapOf<String, String>()

    /** A null value leaves the key out; JSONObject.NULL sends an explicit null. */
    fun setParam(key: String, value: Any?) {
        params.put(key, value)
    }

    fun setHeader(key: String, value: String?) {
        // A null value is ignored, and an earlier value for the key stays.
        if (value != null) headers[key] = value
    }

    /** Sends on the calling thread and returns the answered T. */
    fun request(): T {
        // T needs a no-argument constructor that reflection can reach, or this throws. Each call
        // makes a new T, so answers never share a response object.
        val api = type.getDeclaredConstructor().newInstance()
        val request = Request(UrlManager.api(api.family, api.api), Request.MethodType.POST, Request.ContentType.JSON)
        request.header.putAll(headers)
        // Kotlin's toByteArray encodes UTF-8, matching the JSON content type's charset.
        request.body = params.toString().toByteArray()
        // Network.sync blocks, so read runs only once the call has finished.
        api.response.read(Network.sync(request))
        return api
    }

    /** Sends on a worker thread; the callback runs on that thread. */
    fun request(callback: (T) -> Unit) {
        // A new thread is started for each call. A callback that touches views must switch to the
        // main thread itself.
        thread(name = "HiveProtocol ${type.simpleName}") { callback(request()) }
    }
}

/**
 * Example: Protocol<SignIn>() stands for Protocol(SignIn::class.java).
 */
inline fun <reified T : ProtocolApi> Protocol(): Protocol<T> = Protocol(T::class.java)

/** A request kind: its family and api name, which make its address, and its answer. */
abstract class ProtocolApi(internal val family: String, internal val api: String) {
    abstract val response: ProtocolResponse

    override fun toString(): String = "${javaClass.simpleName} $response"
}

/**
 * The answer to a request. result is the transport outcome (failure: no answer came). The server's
 * own verdict is result_code (0 = success) and result_msg in the JSON body, whose other fields the
 * family response types read.
 */
open class ProtocolResponse {
    /**
     * These defaults read as a failure until read() has run.
     */
    var result: Result = Result(Result.Code.Failed)
        private set
    var resultCode: Int = -1
        private set
    var resultMsg: String = ""
        private set
    var contentJSONObject: JSONObject = JSONObject()
        private set

    val data: JSONArray?
        get() = contentJSONObject.optJSONArray("data")

    /**
     * Same renaming as in Result: it keeps the getter apart from isSuccess() below.
     */
    @get:JvmName("isSuccessValue")
    val isSuccess: Boolean
        get() = result.isSuccess && resultCode == 0

    fun isSuccess(): Boolean = isSuccess

    fun isFailure(): Boolean = !isSuccess

    internal fun read(response: Response) {
        result = response.result
        // After a transport failure, resultCode stays -1 and contentJSONObject stays empty.
        if (result.isFailure) return
        try {
            // A null or empty body becomes "", which JSONObject rejects, so it lands in the catch.
            contentJSONObject = JSONObject(String(response.content ?: ByteArray(0)))
            resultCode = contentJSONObject.optInt("result_code", -1)
            resultMsg = contentJSONObject.optString("result_msg")
            parse(contentJSONObject)
        } catch (e: Exception) {
            // Errors thrown by a subclass's parse land here too and turn the answer into a
            // failure. The fields parse set before the error keep their values.
            resultCode = -1
            resultMsg = "invalid response: $e"
        }
    }

    /** Reads the family's own fields from an answer that arrived. */
    protected open fun parse(json: JSONObject) {}

    override fun toString(): String = "result=$result, result_code=$resultCode, result_msg=$resultMsg, content=$contentJSONObject"
}
