package com.prilerex.hiveprotocol.profileapi

import com.prilerex.hiveprotocol.ProtocolApi
import com.prilerex.hiveprotocol.ProtocolResponse

/** The profile server's requests (family "profile"); GetPlayer answers data [{player_id, player_name, player_img_url}]. */
abstract class ProfileApi(api: String) : ProtocolApi("profile", api) {
    /**
     * There is no parse. GetPlayer's list is read through data.
     */
    override val response = ProfileApiResponse()

    class ProfileApiResponse : ProtocolResponse()
}

class GetPlayer : ProfileApi("get_player")
class Upload : ProfileApi("upload")
class UploadFile : ProfileApi("upload_file")
