package com.prilerex.hivecore

import java.net.URLEncoder

/**
 * One HTTP call for Network.sync: the address, method, headers and body. Timeouts start from the
 * core Configuration; url carries the parameters added with addUrlParam as its query string.
 */
class Request(url: String, val method: MethodType, val contentType: ContentType = ContentType.URL_ENCODING) {

    private val baseUrl = url
    private val urlParams = StringBuilder()

    /**
     * The url is recomputed on each read. The join is "&" when baseUrl already has a query:
     * "h?a=1" plus b=2 gives "h?a=1&b=2".
     */
    val url: String
        get() = if (urlParams.isEmpty()) baseUrl else baseUrl + (if (baseUrl.contains('?')) "&" else "?") + urlParams

    /**
     * Copied once at construction; later Configuration changes don't reach this request.
     */
    var readTimeoutSeconds: Int = Configuration.readTimeoutSeconds
    var connectTimeoutSeconds: Int = Configuration.connectTimeoutSeconds
    val header: MutableMap<String, String> = mutableMapOf()
    var body: ByteArray = ByteArray(0)

    fun addUrlParam(key: String, value: String) {
        if (urlParams.isNotEmpty()) urlParams.append('&')
        // URLEncoder form-encodes both parts. A space becomes "+", so "a b" becomes "a+b".
        urlParams.append(URLEncoder.encode(key, "UTF-8")).append('=').append(URLEncoder.encode(value, "UTF-8"))
    }

    override fun toString(): String = "Request(${method.value} $url, ${contentType.value}, ${body.size} bytes)"

    enum class MethodType(val value: String) {
        GET("GET"),
        POST("POST")
    }

    enum class ContentType(val value: String) {
        URL_ENCODING("application/x-www-form-urlencoded"),
        JSON("application/json; charset=utf-8")
    }
}
