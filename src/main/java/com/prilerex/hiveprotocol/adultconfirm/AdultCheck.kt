package com.prilerex.hiveprotocol.adultconfirm

import com.prilerex.hiveprotocol.ProtocolApi
import com.prilerex.hiveprotocol.ProtocolResponse
import org.json.JSONObject

/** Asks whether the account must confirm its age: result "Y" (with auth_url, the page to do it) or "N". */
class AdultCheck : ProtocolApi("adultconfirm", "adult_auth_check") {
    override val response = AdultCheckResponse()

    class AdultCheckResponse : ProtocolResponse() {
        var adultConfirmResult: String? = null
            private set
        var adultConfirmResultMsg: String? = null
            private set

        override fun parse(json: JSONObject) {
            // optString gives "" when the field is absent, so null means only that parse has not
            // run.
            adultConfirmResult = json.optString("result")
            // read sets resultMsg before it calls parse, so this copy is current.
            adultConfirmResultMsg = resultMsg
        }
    }
}
