package com.prilerex.hiveprotocol.logincenter

import com.prilerex.hiveprotocol.ProtocolApi
import com.prilerex.hiveprotocol.ProtocolResponse
import org.json.JSONArray
import org.json.JSONObject

/**
 * The login center's id lookups (family "logincenter"): GetUid sends vid (an array or a
 * comma-separated list of account ids) and answers uid_list; GetVid sends uid and answers vid_list.
 * An id without an account comes back as "0", in its place.
 */
open class LoginCenterResponse(private val listKey: String) : ProtocolResponse() {
    /**
     * The same text as result_msg.
     */
    val error: String
        get() = resultMsg

    /**
     * Empty until parse runs; set only by parse.
     */
    internal var list: List<String> = emptyList()

    override fun parse(json: JSONObject) {
        // A missing list reads as empty.
        val array = json.optJSONArray(listKey) ?: JSONArray()
        // Order and length are kept, so entry i answers the i-th id sent.
        list = (0 until array.length()).map { array.optString(it) }
    }
}

/**
 * This is not a family subclass; the family is named here directly.
 */
class GetUid : ProtocolApi("logincenter", "get_uid") {
    override val response = GetUidResponse()

    class GetUidResponse : LoginCenterResponse("uid_list") {
        val uidList: List<String> get() = list
    }
}

class GetVid : ProtocolApi("logincenter", "get_vid") {
    override val response = GetVidResponse()

    class GetVidResponse : LoginCenterResponse("vid_list") {
        val vidList: List<String> get() = list
    }
}
