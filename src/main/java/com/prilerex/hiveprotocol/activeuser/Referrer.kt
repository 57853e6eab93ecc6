package com.prilerex.hiveprotocol.activeuser

import com.prilerex.hiveprotocol.ProtocolApi
import com.prilerex.hiveprotocol.ProtocolResponse

/** Reports the install referrer of the app (family "activeuser"). */
class Referrer : ProtocolApi("activeuser", "referrer") {
    /**
     * There is no parse; callers read only the result and result_code.
     */
    override val response = ProtocolResponse()
}
