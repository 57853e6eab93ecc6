package com.galvivo.authv4.provider

import com.prilerex.hivecore.Network
import com.prilerex.hivecore.Request
import org.json.JSONObject

/** A query parameter: `"name" with value`. */
internal infix fun String.with(value: Any?): Pair<String, Any?> = Pair(this, value)

/** "true"/"1"/"y" (any case) read as true, anything else as false. */
internal fun String.decodeToBoolean(): Boolean = when (trim().lowercase()) {
    "true", "1", "y", "yes" -> true
    else -> false
}

/**
 * Plain HTTP GET of an open API that answers JSON, through hivecore Network.
 */
internal class HttpManager(private val url: String) {

    class Call(val code: Int, val responseMessage: String, val responseObject: JSONObject?) {
        /**
         * Both are needed: a 2xx status whose body did not parse as a JSON object still counts as
         * failure.
         */
        fun isSuccessful(): Boolean = code in 200..299 && responseObject != null
    }

    fun doGet(vararg params: Pair<String, Any?>): Call {
        val request = Request(url, Request.MethodType.GET, contentType = Request.ContentType.URL_ENCODING)
        // A null value is sent as an empty string, so "id" with null becomes id= and the parameter
        // is still present.
        params.forEach { (key, value) -> request.addUrlParam(key, value?.toString() ?: "") }
        val response = Network.sync(request)
        val body = response.content?.let { String(it) } ?: ""
        // A non-success response and a body that fails to parse both leave the object null.
        val json = try { if (response.isSuccess) JSONObject(body) else null } catch (e: Exception) { null }
        // When the result carries no message, the raw body is used instead.
        return Call(response.httpStatusCode, response.result.message ?: body, json)
    }
}
