package com.prilerex.hiveprotocol.membership

import com.prilerex.hiveprotocol.ProtocolApi
import com.prilerex.hiveprotocol.ProtocolResponse

/** The membership server's requests (family "membership"); GetSession answers session_key. */
abstract class Membership(api: String) : ProtocolApi("membership", api) {
    /**
     * There is no parse. session_key is read from contentJSONObject.
     */
    override val response = MembershipResponse()

    class MembershipResponse : ProtocolResponse()
}

class GetSession : Membership("get_session")
