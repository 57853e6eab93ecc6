package com.prilerex.hiveprotocol.social

import com.prilerex.hiveprotocol.ProtocolApi
import com.prilerex.hiveprotocol.ProtocolResponse

/**
 * The social graph server (family "social"). Graph sends path, the graph api ("user/me",
 * "friends/game", "message/write", "profile/get_user"...), with appid, player_id (the signed-in
 * player, whose player_token goes in the Authorization header) and the api's own parameters. A
 * profile answer carries user or data [user]: {uid, vid, name, picture, country, comment,
 * relation, game_friend, ...}; profile/get_user answers data [{user_id, player_id, profile_name,
 * profile_img, ...}]; the other apis answer their own fields. A refusal carries result_code and
 * result_msg.
 */
class Graph : ProtocolApi("social", "graph") {
    override val response = GraphResponse()

    class GraphResponse : ProtocolResponse() {
        // Computed on each read, so it always equals resultMsg from the parsed answer; Graph reads
        // no fields of its own.
        val errorMsg: String
            get() = resultMsg
    }
}
