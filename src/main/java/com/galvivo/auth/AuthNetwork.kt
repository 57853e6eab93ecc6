package com.galvivo.auth

import com.galvivo.configuration.ConfigurationImpl
import com.prilerex.hivecore.HiveKeys
import com.prilerex.hiveprotocol.Protocol
import com.prilerex.hiveprotocol.logincenter.GetUid
import com.prilerex.hiveprotocol.logincenter.GetVid
import org.json.JSONArray

/**
 * The login-center requests of Auth v1, returned unsent: the caller sends them.
 */
internal object AuthNetwork {
    object LoginCenter {
        /** The uids of the given vids, in the same order. */
        fun getUid(vidList: ArrayList<String>): Protocol<GetUid> = Protocol<GetUid>().apply {
            // appId is read when the request is built, so a later change doesn't reach a request
            // built earlier.
            setParam(HiveKeys.KEY_appid, ConfigurationImpl.appId)
            // JSONArray copies the list when it is built, so later changes to vidList don't reach
            // the request.
            setParam(HiveKeys.KEY_vid, JSONArray(vidList))
        }

        /** The vids of the given uids, in the same order. */
        fun getVid(uidList: ArrayList<String>): Protocol<GetVid> = Protocol<GetVid>().apply {
            setParam(HiveKeys.KEY_appid, ConfigurationImpl.appId)
            setParam(HiveKeys.KEY_uid, JSONArray(uidList))
        }
    }
}
