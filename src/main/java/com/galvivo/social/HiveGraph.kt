/*
 * Builds every social-graph request the same way and turns each answer into a ResultAPI, plus
 * parsed profiles or user rows where the call needs them. graph() fills in the path, the app id
 * and, when a player is signed in, the player id and Authorization header, followed by the call's
 * own params. send() and sendProfiles() issue the request with a callback, and sendProfiles() also
 * parses ProfileHive entries. profileGetUser and profileGetUserEx issue it without a callback and
 * parse ProfileGetUser rows. resultOf is the one place where a server answer becomes success or
 * failure, and getDefaultData gathers the same identity values as JSON text for web pages.
 */
package com.galvivo.social

import com.galvivo.ResultAPI
import com.galvivo.SocialHive
import com.galvivo.SocialHive.ProfileGetUser
import com.galvivo.SocialHive.ProfileHive
import com.galvivo.authv4.AuthV4Impl
import com.galvivo.authv4.AuthV4Keys
import com.galvivo.base.Property
import com.galvivo.configuration.ConfigurationImpl
import com.prilerex.hivecore.Configuration
import com.prilerex.hivecore.HiveKeys
import com.prilerex.hiveprotocol.Protocol
import com.prilerex.hiveprotocol.social.Graph
import org.json.JSONArray
import org.json.JSONObject

/**
 * The social graph's requests for SocialHive: each call sends one graph api of the signed-in
 * player to the social server and hands the answer to its callback on a worker thread. Only the
 * profile-of-users pages (profileGetUser) answer on the calling thread, since their callers merge
 * the pages right after the loop.
 */
internal object HiveGraph {

    /**
     * Builds one request without sending it. With no signed-in player, the request goes out with
     * only the path, the app id and the caller's params: it has no player id and no Authorization
     * header.
     */
    private fun graph(path: String, params: JSONObject? = null): Protocol<Graph> = Protocol<Graph>().apply {
        setParam("path", path)
        setParam(HiveKeys.KEY_appid, Configuration.appId)
        AuthV4Impl.getPlayerInfo()?.let {
            setParam(HiveKeys.KEY_player_id, it.playerId)
            setHeader("Authorization", it.playerToken)
        }
        // Each key of the call's own params is set after the fixed ones, with its value as stored
        // in the JSONObject, so numbers and booleans are not turned into text here.
        params?.keys()?.forEach { setParam(it, params.opt(it)) }
    }

    /**
     * Used by the calls whose caller only needs the verdict and the raw Graph; the callback gets
     * both from the same answer.
     */
    private fun send(path: String, params: JSONObject?, callback: (ResultAPI, Graph) -> Unit) {
        graph(path, params).request { callback(resultOf(it), it) }
    }

    /**
     * The same as send(), but it also hands over the profiles parsed from the answer, even when
     * the verdict is a failure; in that case the list is usually empty.
     */
    private fun sendProfiles(path: String, params: JSONObject?, callback: (ResultAPI, Graph, ArrayList<ProfileHive>) -> Unit) {
        graph(path, params).request { callback(resultOf(it), it, profilesOf(it)) }
    }

    /** The server's verdict as a ResultAPI: no answer, an invalid session, a refusal or success. */
    fun resultOf(graph: Graph): ResultAPI = graph.response.run {
        // The order matters: a request that got no answer is caught first, so its resultCode is
        // never read. For example, resultCode 7001 gives INVALID_SESSION, 5 gives RESPONSE_FAIL
        // with the server's errorMsg, and 0 gives a default (success) ResultAPI.
        when {
            result.isFailure -> ResultAPI(ResultAPI.NETWORK, ResultAPI.Code.SocialHIVEResponseFail, result.message ?: "network error")
            resultCode == 7001 -> ResultAPI(ResultAPI.INVALID_SESSION, ResultAPI.Code.SocialHIVEInvalidSession, errorMsg)
            resultCode != 0 -> ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.SocialHIVEResponseFail, errorMsg)
            else -> ResultAPI()
        }
    }

    /** The answer's own fields, for the listeners that hand JSON on. */
    fun contentOf(graph: Graph): JSONObject = JSONObject(graph.response.contentJSONObject.toString()).apply {
        // The copy is made through toString(), so removing the status keys leaves the response's
        // own object untouched.
        remove("result_code")
        remove("result_msg")
    }

    private fun profilesOf(graph: Graph): ArrayList<ProfileHive> {
        val json = graph.response.contentJSONObject
        // The profile list answers carry a "data" array. The single-user answers carry a "user"
        // object, which is wrapped into a one-element array. With neither, the list is empty.
        val list = json.optJSONArray("data") ?: JSONArray().apply { json.optJSONObject("user")?.let { put(it) } }
        // Entries that are not JSON objects are skipped rather than failing the whole list.
        return ArrayList((0 until list.length()).mapNotNull { list.optJSONObject(it)?.let(::profileOf) })
    }

    private fun profileOf(user: JSONObject) = ProfileHive().apply {
        // Only uid and vid turn an empty or missing value into null; every other text field keeps
        // an empty string.
        uid = user.optString("uid").takeIf { it.isNotEmpty() }
        vid = user.optString("vid").takeIf { it.isNotEmpty() }
        identifier = user.optString("id")
        userName = user.optString("name")
        gender = user.optString("gender")
        country = user.optString("country")
        birthday = user.optString("birthday")
        email = user.optString("email")
        facebookId = user.optString("fbid")
        googleplusId = user.optString("googleplus_id")
        picture = user.optString("picture")
        // The same "picture" value fills both picture and profileImageUrl.
        profileImageUrl = user.optString("picture")
        comment = user.optString("comment")
        testAccount = user.optBoolean("is_test_account")
        gameFriend = user.optBoolean("game_friend")
        // A relation text that matches no HiveRelationRoute value, including a missing one, leaves
        // relationRoute null.
        relationRoute = SocialHive.HiveRelationRoute.values().firstOrNull { it.value == user.optString("relation") }
    }

    private fun usersOf(graph: Graph): List<ProfileGetUser> {
        // With no "data" array in the answer, the result is an empty list rather than an error;
        // non-object entries are dropped.
        val list = graph.response.data ?: JSONArray()
        return (0 until list.length()).mapNotNull { list.optJSONObject(it) }.map {
            ProfileGetUser().apply {
                userId = it.optString("user_id")
                publisherId = it.optString("publisher_id")
                playerId = it.optString("player_id")
                idpIndex = it.optString("idp_index")
                idpId = it.optString("idp_id")
                status = it.optString("status")
                profileName = it.optString("profile_name")
                profileImg = it.optString("profile_img")
                imageType = it.optString("image_type")
                defaultImg = it.optString("default_img")
                moddate = it.optString("moddate")
                adddate = it.optString("adddate")
            }
        }
    }

    /**
     * Gives {"uid_list": [...]}, with the uids in the collection's iteration order; an empty
     * collection sends an empty array.
     */
    private fun uidList(uids: Collection<String>) = JSONObject().put("uid_list", JSONArray(uids))

    fun userMe(callback: (ResultAPI, Graph, ArrayList<ProfileHive>) -> Unit) = sendProfiles("user/me", null, callback)

    fun userMeEx(callback: (ResultAPI, Graph, ArrayList<ProfileHive>) -> Unit) = sendProfiles("user/me", null, callback)

    fun userModify(displayName: String, callback: (ResultAPI, Graph, ArrayList<ProfileHive>) -> Unit) =
        sendProfiles("user/modify_info", JSONObject().put("name", displayName), callback)

    fun userEx(subPath: String, jsonData: JSONObject?, callback: (ResultAPI, Graph, ArrayList<ProfileHive>) -> Unit) =
        sendProfiles(subPath, jsonData, callback)

    fun getFriends(isEx: Boolean, friendType: SocialHive.FriendType, param: SocialHive.GetFriendsParam?, callback: (ResultAPI, Graph, ArrayList<ProfileHive>) -> Unit) =
        sendProfiles("friends", JSONObject().put("type", friendType.value).put("limit", param?.limit ?: 0), callback)

    fun getInvitations(param: SocialHive.GetFriendsParam?, callback: (ResultAPI, Graph) -> Unit) =
        send("message/get_invitations", JSONObject().put("limit", param?.limit ?: 0), callback)

    fun users(uids: MutableSet<String>, callback: (ResultAPI, Graph, List<ProfileHive>) -> Unit) =
        sendProfiles("users", uidList(uids), callback)

    fun usersInfo(uids: MutableSet<String>, callback: (ResultAPI, Graph, List<ProfileHive>) -> Unit) =
        sendProfiles("users", uidList(uids), callback)

    fun profileGetUser(uids: ArrayList<String>, callback: (ResultAPI, Graph, List<ProfileGetUser>) -> Unit) {
        // The answer is read as soon as request() returns, so the callback has run by the time
        // profileGetUser itself returns.
        val answer = graph("profile/get_user", uidList(uids)).request()
        callback(resultOf(answer), answer, usersOf(answer))
    }

    fun profileGetUserEx(uids: ArrayList<String>, callback: (Int, Graph, List<ProfileGetUser>) -> Unit) {
        val answer = graph("profile/get_user", uidList(uids)).request()
        // Gives a plain code instead of a ResultAPI: -1 when no answer came, otherwise the
        // server's resultCode as is (0 on success, 7001 for an invalid session).
        callback(if (answer.response.result.isFailure) -1 else answer.response.resultCode, answer, usersOf(answer))
    }

    fun userMeNotification(callback: (ResultAPI, Graph) -> Unit) = send("user/me/notifications", null, callback)

    fun uploadSaveData(param: SocialHive.UploadSaveDataParam, callback: (ResultAPI, Graph) -> Unit) =
        send("savedata/upload", JSONObject().put("data", param.data).put("hash", param.hash), callback)

    fun downloadSaveData(callback: (ResultAPI, Graph) -> Unit) = send("savedata/download", null, callback)

    fun deleteSaveData(callback: (ResultAPI, Graph) -> Unit) = send("savedata/delete", null, callback)

    fun uploadImage(param: SocialHive.UploadImageParam, callback: (ResultAPI, Graph) -> Unit) =
        send("upload/image_with_json", JSONObject().put("image", param.image), callback)

    fun wallWrite(param: SocialHive.WallWriteParam, callback: (ResultAPI, Graph) -> Unit) =
        send("wall/write", JSONObject().put("text", param.text).put("picture", param.picture).put("video_link", param.videoLink), callback)

    fun messageNotiCount(callback: (ResultAPI, Graph) -> Unit) = send("message/noticount", null, callback)

    fun rejectRequest(param: SocialHive.FriendsRejectRequestParam, callback: (ResultAPI, Graph) -> Unit) =
        send("friends/reject_request", JSONObject().put("uid", param.uid), callback)

    fun friendsRequest(param: SocialHive.FriendsRequestParam, callback: (ResultAPI, Graph) -> Unit) =
        send("friends/request", JSONObject().put("friend_uid", param.friendUid).put("show_status", param.showStatus), callback)

    fun friendsFacebookRequest(param: SocialHive.FriendsFacebookRequestParam, callback: (ResultAPI, Graph) -> Unit) =
        send("friends/facebook", JSONObject().put("token", param.token).put("fb_appid", param.facebookAppId)
            .put("service", param.service).put("type", param.type), callback)

    fun friendsReceiveList(param: SocialHive.FriendsReceiveListParam, callback: (ResultAPI, Graph) -> Unit) =
        send("friends/receive_list", JSONObject().put("count", param.count), callback)

    fun guestStatusSaveData(param: SocialHive.GuestStatusSaveDataParam, callback: (ResultAPI, Graph) -> Unit) =
        send("guest/status_savedata", JSONObject().put("uid", param.uid), callback)

    fun messageWrite(content: SocialHive.MessageContent, invite: Boolean, callback: (ResultAPI, Graph) -> Unit) =
        send("message/write", JSONObject().put("uid", content.uid).put("text", content.message).put("picture", content.imageUrl)
            .put("thumbnail", content.thumbnailUrl).put("push", content.usePush).put("invite", invite), callback)

    fun requestDeviceRegistered(callback: (ResultAPI, Graph) -> Unit) =
        send("device/registered", JSONObject().put(HiveKeys.KEY_did, Property.INSTANCE.getValue(AuthV4Keys.DID)), callback)

    fun requestGuestKey(guestUid: String, callback: (ResultAPI, Graph) -> Unit) =
        send("guest/key", JSONObject().put("guest_uid", guestUid), callback)

    fun requestGuestGenerate(param: SocialHive.GuestGenerateParam, callback: (ResultAPI, Graph) -> Unit) =
        send("guest/generate", JSONObject().put("signature", param.signature).put("public_key", param.publicKey), callback)

    fun requestGuestLogin(param: SocialHive.GuestLoginParam, callback: (ResultAPI, Graph) -> Unit) =
        send("guest/login", JSONObject().put("guest_uid", param.guestUid).put("signature", param.signature)
            .put("public_key", param.publicKey), callback)

    fun requestSocialConnect(jsonData: JSONObject?, callback: (ResultAPI, Graph) -> Unit) = send("social/connect", jsonData, callback)

    fun requestAcaLoginPlayGamesService(jsonData: JSONObject?, callback: (ResultAPI, Graph) -> Unit) =
        send("aca_login_play_games_service", jsonData, callback)

    fun requestAcaLoginPlayGamesServiceSet(jsonData: JSONObject?, callback: (ResultAPI, Graph) -> Unit) =
        send("aca_login_play_games_service_set", jsonData, callback)

    fun requestUserDelete(callback: (ResultAPI, Graph) -> Unit) = send("aca_user_quit_request", null, callback)

    fun requestUndefinedRequest(subPath: String, callback: (ResultAPI, Graph) -> Unit) = send(subPath, null, callback)

    /** What the social web pages need to act for this player and device (their "cookies"), as JSON text. */
    fun getDefaultData(): String = JSONObject().apply {
        // org.json's put removes a key whose value is null, so any value missing from Property or
        // configuration is simply absent from the text.
        put(HiveKeys.KEY_appid, Configuration.appId)
        put(HiveKeys.KEY_did, Property.INSTANCE.getValue(AuthV4Keys.DID))
        // The player id and token are present only while a player is signed in; the uid entries
        // below come from Property regardless.
        AuthV4Impl.getPlayerInfo()?.let {
            put(HiveKeys.KEY_player_id, it.playerId)
            put(HiveKeys.KEY_player_token, it.playerToken)
        }
        put(HiveKeys.KEY_uid, Property.INSTANCE.getValue(SocialKeys.UID))
        put(HiveKeys.KEY_uid_sessionkey, Property.INSTANCE.getValue(SocialKeys.UID_SESSION_TOKEN))
        put("peppermint", Property.INSTANCE.getValue(SocialKeys.PEPPERMINT))
        put(HiveKeys.KEY_game_language, ConfigurationImpl.getHiveLanguage())
    }.toString()
}
