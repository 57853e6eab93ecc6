package com.prilerex.hivecore

/**
 * What Network.sync got back for a request: the transport result, status, headers and body.
 */
class Response(val request: Request, val result: Result) {
    /**
     * Stays 0 when no status came back; content stays null when there was no body.
     */
    var httpStatusCode: Int = 0
    val header: MutableMap<String, String> = mutableMapOf()
    var content: ByteArray? = null
    var latency: Long = 0

    /**
     * This is the transport outcome only. The server's own verdict is read by ProtocolResponse.
     */
    val isSuccess: Boolean
        get() = result.isSuccess

    override fun toString(): String = "Response($httpStatusCode, $result, ${content?.size ?: 0} bytes, $latency ms)"
}
