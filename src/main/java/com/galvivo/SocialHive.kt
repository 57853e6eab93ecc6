/*
 * Exposes a singleton social API made of listener interfaces, parameter models that fill
 * themselves from JSON through toDataModel, string-valued enums, and request methods. Most request
 * methods follow one pattern: log the call, hand the work to SocialHiveImpl, log the return, and
 * pass back SocialHiveImpl's Int code when the method declares one. socialRequest follows a
 * different path. It picks a provider adapter by service name and calls that adapter directly with
 * SocialHiveSocialRequest callback objects, so its return codes come from this object or from the
 * adapter. Request outcomes are handed to the supplied listener by the delegate or the callback
 * object.
 */
package com.galvivo

import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.base.DataModel
import com.galvivo.social.SocialHiveImpl
import com.galvivo.social.provider.SocialV4ProviderAdapter
import java.util.ArrayList
import org.json.JSONObject

/**
 * The deprecation carries an empty message, so warnings at call sites give no replacement hint.
 */
@Deprecated("")
object SocialHive {

    /**
     * Resolves to "SocialHive" and serves as the log tag for the LoggerImpl calls in this object.
     */
    val TAG = SocialHive::class.java.simpleName

    /**
     * Receives socialRequest outcomes. The JSON argument is null on the provider-missing paths and
     * holds the error object on the Google share_app_activity path.
     */
    interface SocialRequestListener {
        fun onComplete(result: ResultAPI, responseJsonData: JSONObject?)
    }

    /**
     * Serves as the callback for the Int-returning wrappers and for asyncRequest; SocialHiveImpl
     * supplies the result and any response JSON.
     */
    interface AsyncRequestListener {
        fun onComplete(result: ResultAPI, responseJsonData: JSONObject?)
    }

    interface ShowHiveDialogListener {
        fun onShowHiveDialog(result: ResultAPI)
    }

    interface ShowPeppermintDialogListener {
        fun onPeppermintDialog(result: ResultAPI, responseJsonData: JSONObject?)
    }

    interface ShowHiveDialogDataListener {
        fun onShowHiveDialogWithData(result: ResultAPI, jsonData: JSONObject?)
    }

    /**
     * The profile list is nullable, so implementations must handle a null list as well as an empty
     * one.
     */
    interface ProfileListener {
        fun onProfile(result: ResultAPI, profileList: ArrayList<ProfileHive>?)
    }

    interface GetVidListener {
        fun onComplete(result: ResultAPI, vidList: ArrayList<String>?)
    }

    interface SendMessageListener {
        fun onSendMessage(result: ResultAPI)
    }

    interface SendMessageListenerEx {
        fun onSendMessage(result: ResultAPI, responseJsonData: JSONObject?)
    }

    /**
     * Receives a SocialBadge whose messageCount starts at 0 unless set.
     */
    interface SocialBadgeListener {
        fun onSocialBadge(result: ResultAPI, badge: SocialBadge)
    }

    /**
     * Every field starts as null, so a consumer can tell an unset value apart from an empty string
     * or false. relationRoute holds one of the HiveRelationRoute constants.
     */
    class ProfileHive : DataModel() {
        var vid: String? = null
        var identifier: String? = null
        var userName: String? = null
        var gender: String? = null
        var country: String? = null
        var birthday: String? = null
        var email: String? = null
        var testAccount: Boolean? = null

        var facebookId: String? = null
        var googleplusId: String? = null
        var assnet: String? = null
        var uid: String? = null

        var picture: String? = null
        var profileImageUrl: String? = null
        var comment: String? = null
        var cached: Boolean? = null
        var gameFriend: Boolean? = null
        var relationRoute: HiveRelationRoute? = null
    }

    /**
     * Keeps all fields, including the moddate and adddate values, as nullable raw strings; nothing
     * here parses them.
     */
    class ProfileGetUser : DataModel() {
        var userId: String? = null
        var publisherId: String? = null
        var playerId: String? = null
        var idpIndex: String? = null
        var idpId: String? = null
        var status: String? = null
        var profileName: String? = null
        var profileImg: String? = null
        var imageType: String? = null
        var defaultImg: String? = null
        var moddate: String? = null
        var adddate: String? = null
    }

    /**
     * Fields default to empty strings and false, so an instance built with the no-argument
     * constructor has no null fields.
     */
    class MessageContent : DataModel {
        var vid: String = ""
        var uid: String = ""
        var message: String = ""
        var imageUrl: String = ""
        var thumbnailUrl: String = ""
        var usePush: Boolean = false
        var invite: Boolean = false

        constructor() {}

        /**
         * Leaves invite at its default of false; only the seven-argument form sets invite.
         */
        constructor(vid: String,
                    uid: String,
                    message: String,
                    imageUrl: String,
                    thumbnailUrl: String,
                    usePush: Boolean) {
            this.vid = vid
            this.uid = uid
            this.message = message
            this.imageUrl = imageUrl
            this.thumbnailUrl = thumbnailUrl
            this.usePush = usePush
        }

        constructor(vid: String,
                    uid: String,
                    message: String,
                    imageUrl: String,
                    thumbnailUrl: String,
                    usePush: Boolean,
                    invite: Boolean) {
            this.vid = vid
            this.uid = uid
            this.message = message
            this.imageUrl = imageUrl
            this.thumbnailUrl = thumbnailUrl
            this.usePush = usePush
            this.invite = invite
        }

        /**
         * Fills uid from "uid" and message from "text". vid is never read, so it keeps its
         * previous value. Absent picture, thumbnail, push or invite keys reset those fields to ""
         * or false instead of keeping old values. Example: {"uid":"u1","text":"hi"} gives uid
         * "u1", message "hi", imageUrl "", thumbnailUrl "", usePush false and invite false. A
         * missing "uid" also becomes "", because optString returns an empty string for absent
         * keys.
         */
        override fun toDataModel(jsonData: JSONObject) {
            uid = jsonData.optString("uid")
            message = jsonData.optString("text")
            imageUrl = if (jsonData.has("picture")) jsonData.optString("picture") else ""
            thumbnailUrl = if (jsonData.has("thumbnail")) jsonData.optString("thumbnail") else ""
            usePush = if (jsonData.has("push")) jsonData.optBoolean("push") else false
            invite = if (jsonData.has("invite")) jsonData.optBoolean("invite") else false
        }
    }

    /**
     * messageCount starts at 0, so a badge that nothing updates reports zero messages.
     */
    class SocialBadge : DataModel() {
        var messageCount: Int = 0
    }

    class UploadSaveDataParam : DataModel {
        var data: String = ""
        var hash: String = ""

        constructor() {}

        constructor(data: String, hash: String) {
            this.data = data
            this.hash = hash
        }

        /**
         * Missing "data" or "hash" keys leave those fields as "" through optString, overwriting
         * any constructor values.
         */
        override fun toDataModel(jsonData: JSONObject) {
            data = jsonData.optString("data")
            hash = jsonData.optString("hash")
        }
    }

    class UploadImageParam : DataModel {
        var image: String = ""

        constructor() {}

        constructor(image: String) {
            this.image = image
        }

        /**
         * An absent "image" key sets image to "".
         */
        override fun toDataModel(jsonData: JSONObject) {
            image = jsonData.optString("image")
        }
    }

    class WallWriteParam : DataModel {
        var text: String = ""
        var picture: String = ""
        var videoLink: String = ""

        constructor() {}

        constructor(text: String, picture: String, videoLink: String) {
            this.text = text
            this.picture = picture
            this.videoLink = videoLink
        }

        /**
         * The JSON key "video_link" feeds videoLink. Each missing key yields "".
         */
        override fun toDataModel(jsonData: JSONObject) {
            text = jsonData.optString("text")
            picture = jsonData.optString("picture")
            videoLink = jsonData.optString("video_link")
        }
    }

    class GetFriendsParam : DataModel {
        var limit: Int = 0

        constructor() {}

        constructor(limit: Int) {
            this.limit = limit
        }

        /**
         * Yields 0 when "limit" is absent or cannot be read as a number, replacing any constructor
         * value.
         */
        override fun toDataModel(jsonData: JSONObject) {
            limit = jsonData.optInt("limit")
        }
    }

    class FriendsFacebookRequestParam : DataModel {
        var token: String = ""
        var facebookAppId: String = ""
        var service: String = ""
        var type: String = ""

        constructor() {}

        constructor(token: String, facebookAppId: String, service: String, type: String) {
            this.token = token
            this.facebookAppId = facebookAppId
            this.service = service
            this.type = type
        }

        /**
         * The JSON key is "appid", not the property name. Missing keys become "".
         */
        override fun toDataModel(jsonData: JSONObject) {
            token = jsonData.optString("token")
            facebookAppId = jsonData.optString("appid")
            service = jsonData.optString("service")
            type = jsonData.optString("type")
        }
    }

    class FriendsRejectRequestParam : DataModel {
        var uid: String = ""

        constructor() {}

        constructor(uid: String) {
            this.uid = uid
        }

        override fun toDataModel(jsonData: JSONObject) {
            uid = jsonData.optString("uid")
        }
    }

    class FriendsRequestParam : DataModel {
        var friendUid: String = ""
        /**
         * Defaults to true when built through either constructor.
         */
        var showStatus: Boolean = true

        constructor() {}

        constructor(friendUid: String, showStatus: Boolean) {
            this.friendUid = friendUid
            this.showStatus = showStatus
        }

        /**
         * optBoolean returns false for a missing key, so JSON without "show_status" turns the
         * default true into false. Example: {"friend_uid":"f1"} gives friendUid "f1" and
         * showStatus false.
         */
        override fun toDataModel(jsonData: JSONObject) {
            friendUid = jsonData.optString("friend_uid")
            showStatus = jsonData.optBoolean("show_status")
        }
    }

    class FriendsReceiveListParam : DataModel {
        /**
         * Defaults to 5 when built through either constructor.
         */
        var count: Int = 5

        constructor() {}

        constructor(count: Int) {
            this.count = count
        }

        /**
         * optInt returns 0 for a missing key, so {} sets count to 0, not to the default 5.
         */
        override fun toDataModel(jsonData: JSONObject) {
            count = jsonData.optInt("count")
        }
    }

    class GuestStatusSaveDataParam : DataModel {
        var uid: String = ""

        constructor() {}

        constructor(uid: String) {
            this.uid = uid
        }

        override fun toDataModel(jsonData: JSONObject) {
            uid = jsonData.optString("uid")
        }
    }

    /**
     * Unlike the other parameter classes, this one has no no-argument constructor; all four values
     * must be given up front.
     */
    class SocialConnectParam(var uid: String, var email: String, var screenName: String,
                             var picture: String) : DataModel() {
        /**
         * Only keys that are present overwrite the constructor values. Example:
         * {"screen_name":"n"} changes screenName to "n" and keeps uid, email and picture as
         * constructed. If an exception occurs, its stack trace is printed, fields already assigned
         * keep their new values, and the rest stay as they were.
         */
        override fun toDataModel(jsonData: JSONObject) {
            try {
                if (jsonData.has("uid")) uid = jsonData.optString("uid")
                if (jsonData.has("email")) email = jsonData.optString("email")
                if (jsonData.has("screen_name")) screenName = jsonData.optString("screen_name")
                if (jsonData.has("picture")) picture = jsonData.optString("picture")
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Has no toDataModel override of its own; its fields are set only through the constructor or
     * by writing the properties.
     */
    class GuestGenerateParam : DataModel {
        var signature: String = ""
        var publicKey: String = ""

        constructor() {}

        constructor(signature: String, publicKey: String) {
            this.signature = signature
            this.publicKey = publicKey
        }
    }

    /**
     * Like GuestGenerateParam, it has no toDataModel override, so only the constructors and
     * property writes set its fields.
     */
    class GuestLoginParam : DataModel {
        var guestUid: String = ""
        var signature: String = ""
        var publicKey: String = ""

        constructor() {}

        constructor(guestUid: String, signature: String, publicKey: String) {
            this.guestUid = guestUid
            this.signature = signature
            this.publicKey = publicKey
        }
    }

    class GuestAuthParam : DataModel {
        var guestUid: String = ""

        constructor() {}

        constructor(guestUid: String) {
            this.guestUid = guestUid
        }

        /**
         * Reads from the JSON key "guest_uid"; a missing key gives "".
         */
        override fun toDataModel(jsonData: JSONObject) {
            guestUid = jsonData.optString("guest_uid")
        }
    }

    /**
     * Each value string is the text written to the log by getFriends and getFriendsEx; for example
     * IN_GAME logs as "ingame".
     */
    enum class FriendType(val value: String) {
        IN_GAME("ingame"),
        OUT_GAME("outgame"),
        INVITED("invited"),
        ALL_GAME("allgame")
    }

    /**
     * Some values contain slashes, such as EDIT_PROFILE_PICTURE as "edit/profile/picture", so the
     * value is a path-like string and not only a single word.
     */
    enum class HiveDialogType(val value: String) {
        HOME("home"),
        GAME("game"),
        USER("user"),
        INQUIRY("inquiry"),
        MESSAGE("message"),
        CHATBOT("chatbot"),
        EDIT_PROFILE_PICTURE("edit/profile/picture"),
        EDIT_FACEBOOK("edit/facebook"),
        MYINQUIRY("myinquiry")
    }

    /**
     * Supplies the type of ProfileHive.relationRoute.
     */
    enum class HiveRelationRoute(val value: String) {
        DEFAULT("default"),
        HIVE("hive"),
        FACEBOOK("facebook"),
        GAME("game"),
        CONTACT("contact")
    }

    /**
     * Returns nothing, so the caller learns the outcome only through listener. getMyProfileEx
     * makes the same request but also returns SocialHiveImpl's code.
     */
    fun getMyProfile(listener: ProfileListener) {
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))
        SocialHiveImpl.getMyProfile(listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * Returns SocialHiveImpl's Int unchanged; the return log is written after the delegate call
     * comes back, not when the listener fires.
     */
    fun getMyProfileEx(listener: ProfileListener): Int {
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))
        val ret = SocialHiveImpl.getMyProfileEx(listener)
        LoggerImpl.apiReturnLog(TAG, "")
        return ret
    }

    /**
     * Sends displayName unchanged. Only the listener appears in the call log, not the name.
     */
    fun setMyProfile(displayName: String, listener: ProfileListener) {
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))
        SocialHiveImpl.setMyProfile(displayName, listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * Returns the code from SocialHiveImpl.setMyProfileEx as is.
     */
    fun setMyProfileEx(displayName: String, listener: ProfileListener): Int {
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))
        val ret = SocialHiveImpl.setMyProfileEx(displayName, listener)
        LoggerImpl.apiReturnLog(TAG, "")
        return ret
    }

    /**
     * Logs friendType.value, so a call with OUT_GAME records "outgame".
     */
    fun getFriends(friendType: FriendType, listener: ProfileListener) {
        LoggerImpl.apiCalledLog(TAG, String.format("friendType = %s, listener = %s", friendType.value, listener))
        SocialHiveImpl.getFriends(friendType, listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * getFriendsParam may be null and is passed through unchanged; its limit does not appear in
     * the log line.
     */
    fun getFriendsEx(friendType: FriendType, getFriendsParam: GetFriendsParam?, listener: ProfileListener): Int {
        LoggerImpl.apiCalledLog(TAG, String.format("friendType = %s, listener = %s", friendType.value, listener))
        val ret = SocialHiveImpl.getFriendsEx(friendType, getFriendsParam, listener)
        LoggerImpl.apiReturnLog(TAG, "")
        return ret
    }

    /**
     * Shares the nullable GetFriendsParam type with getFriendsEx but reports through
     * AsyncRequestListener, so the result arrives as raw JSON and not as ProfileHive objects.
     */
    fun getInvitations(getFriendsParam: GetFriendsParam?, listener: AsyncRequestListener): Int {
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))
        val ret = SocialHiveImpl.getInvitations(getFriendsParam, listener)
        LoggerImpl.apiReturnLog(TAG, "")
        return ret
    }

    /**
     * Returns nothing. usersInfo takes the same argument and listener but calls requestUsersInfo
     * and returns its code.
     */
    fun getProfiles(vidList: Array<String>, listener: ProfileListener) {
        LoggerImpl.apiCalledLog(TAG, String.format("vidList = %s, listener = %s", vidList, listener))
        SocialHiveImpl.getProfiles(vidList, listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    fun usersInfo(vidList: Array<String>, listener: ProfileListener): Int {
        LoggerImpl.apiCalledLog(TAG, String.format("vidList = %s, listener = %s", vidList, listener))
        val ret = SocialHiveImpl.requestUsersInfo(vidList, listener)
        LoggerImpl.apiReturnLog(TAG, "")
        return ret
    }

    /**
     * Takes uid strings instead of vid strings and delegates to requestUsersInfoWithUidList.
     */
    fun usersInfoWithUidList(uidList: Array<String>, listener: ProfileListener): Int {
        LoggerImpl.apiCalledLog(TAG, String.format("vidList = %s, listener = %s", uidList, listener))
        val ret = SocialHiveImpl.requestUsersInfoWithUidList(uidList, listener)
        LoggerImpl.apiReturnLog(TAG, "")
        return ret
    }

    /**
     * Passes the data and hash pair through to SocialHiveImpl.requestUploadSaveData without
     * checking it.
     */
    fun uploadSaveData(uploadSaveDataParam: UploadSaveDataParam, listener: AsyncRequestListener): Int {
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))
        val ret = SocialHiveImpl.requestUploadSaveData(uploadSaveDataParam, listener)
        LoggerImpl.apiReturnLog(TAG, "")
        return ret
    }

    /**
     * Needs only a listener; the downloaded data arrives in the listener's JSON.
     */
    fun downloadSaveData(listener: AsyncRequestListener): Int {
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))
        val ret = SocialHiveImpl.requestDownloadSaveData(listener)
        LoggerImpl.apiReturnLog(TAG, "")
        return ret
    }

    /**
     * Takes no parameter object, so which save data is deleted is decided inside SocialHiveImpl.
     */
    fun deleteSaveData(listener: AsyncRequestListener): Int {
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))
        val ret = SocialHiveImpl.requestDeleteSaveData(listener)
        LoggerImpl.apiReturnLog(TAG, "")
        return ret
    }

    fun uploadImage(uploadImageParam: UploadImageParam, listener: AsyncRequestListener): Int {
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))
        val ret = SocialHiveImpl.requestUploadImage(uploadImageParam, listener)
        LoggerImpl.apiReturnLog(TAG, "")
        return ret
    }

    /**
     * WallWriteParam fields left at "" are forwarded as they are.
     */
    fun wallWrite(wallWriteParam: WallWriteParam, listener: AsyncRequestListener): Int {
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))
        val ret = SocialHiveImpl.requestWallWrite(wallWriteParam, listener)
        LoggerImpl.apiReturnLog(TAG, "")
        return ret
    }

    fun messageNotiCount(listener: AsyncRequestListener): Int {
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))
        val ret = SocialHiveImpl.requestMessageNotiCount(listener)
        LoggerImpl.apiReturnLog(TAG, "")
        return ret
    }

    /**
     * Passes the uid wrapped in FriendsRejectRequestParam through to
     * SocialHiveImpl.requestFriendsReject.
     */
    fun friendsRejectRequest(friendsRejectRequestParam: FriendsRejectRequestParam, listener: AsyncRequestListener): Int {
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))
        val ret = SocialHiveImpl.requestFriendsReject(friendsRejectRequestParam, listener)
        LoggerImpl.apiReturnLog(TAG, "")
        return ret
    }

    fun friendsRequest(friendsRequestParam: FriendsRequestParam, listener: AsyncRequestListener): Int {
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))
        val ret = SocialHiveImpl.requestFriends(friendsRequestParam, listener)
        LoggerImpl.apiReturnLog(TAG, "")
        return ret
    }

    /**
     * Forwards the token, appid, service and type held in FriendsFacebookRequestParam to
     * requestFriendsFacebook.
     */
    fun friendFacebookRequest(friendsFacebookRequestParam: FriendsFacebookRequestParam, listener: AsyncRequestListener): Int {
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))
        val ret = SocialHiveImpl.requestFriendsFacebook(friendsFacebookRequestParam, listener)
        LoggerImpl.apiReturnLog(TAG, "")
        return ret
    }

    /**
     * A FriendsReceiveListParam built without arguments carries count 5.
     */
    fun friendsReceiveList(friendsReceiveListParam: FriendsReceiveListParam, listener: AsyncRequestListener): Int {
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))
        val ret = SocialHiveImpl.requestFriendsReceiveList(friendsReceiveListParam, listener)
        LoggerImpl.apiReturnLog(TAG, "")
        return ret
    }

    fun guestStatusSaveData(guestStatusSaveDataParam: GuestStatusSaveDataParam, listener: AsyncRequestListener): Int {
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))
        val ret = SocialHiveImpl.requestGuestStatusSaveData(guestStatusSaveDataParam, listener)
        LoggerImpl.apiReturnLog(TAG, "")
        return ret
    }

    fun userMeNotification(listener: AsyncRequestListener): Int {
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))
        val ret = SocialHiveImpl.requestUserMeNotification(listener)
        LoggerImpl.apiReturnLog(TAG, "")
        return ret
    }

    /**
     * Logs messageContent.toString() before delegating and returns nothing. sendMessageEx returns
     * a code, and its listener also receives response JSON.
     */
    fun sendMessage(messageContent: MessageContent, listener: SendMessageListener) {
        LoggerImpl.apiCalledLog(TAG, String.format("messageContent = %s, listener = %s", messageContent.toString(), listener))
        SocialHiveImpl.sendMessage(messageContent, listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    fun sendMessageEx(messageContent: MessageContent, listener: SendMessageListenerEx): Int {
        LoggerImpl.apiCalledLog(TAG, String.format("messageContent = %s, listener = %s", messageContent.toString(), listener))
        val ret = SocialHiveImpl.sendMessageEx(messageContent, listener)
        LoggerImpl.apiReturnLog(TAG, "")
        return ret
    }

    /**
     * Uses the same MessageContent type as sendMessage and hands it to
     * SocialHiveImpl.sendInvitationMessage.
     */
    fun sendInvitationMessage(messageContent: MessageContent, listener: SendMessageListener) {
        LoggerImpl.apiCalledLog(TAG, String.format("messageContent = %s, listener = %s", messageContent.toString(), listener))
        SocialHiveImpl.sendInvitationMessage(messageContent, listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    fun deviceRegistered(listener: AsyncRequestListener): Int {
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))
        val ret = SocialHiveImpl.getDeviceRegistered(listener)
        LoggerImpl.apiReturnLog(TAG, "")
        return ret
    }

    /**
     * Needs only a listener; any created guest data comes back in the listener's JSON.
     */
    fun guestCreate(listener: AsyncRequestListener): Int {
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))
        val ret = SocialHiveImpl.requestGuestCreate(listener)
        LoggerImpl.apiReturnLog(TAG, "")
        return ret
    }

    /**
     * guestUid is passed to requestGuestKey but is not written to the call log.
     */
    fun guestKey(guestUid: String, listener: AsyncRequestListener): Int {
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))
        val ret = SocialHiveImpl.requestGuestKey(guestUid, listener)
        LoggerImpl.apiReturnLog(TAG, "")
        return ret
    }

    /**
     * Unlike the other guest calls, it returns no code, so the caller sees the outcome only
     * through listener.
     */
    fun guestGenerate(guestGenereateParam: GuestGenerateParam, listener: AsyncRequestListener) {
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))
        SocialHiveImpl.requestGuestGenerate(guestGenereateParam, listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    fun guestAuth(guestAuthParam: GuestAuthParam, listener: AsyncRequestListener): Int {
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))
        val ret = SocialHiveImpl.requestGuestAuth(guestAuthParam, listener)
        LoggerImpl.apiReturnLog(TAG, "")
        return ret
    }

    // 요청은 보내지 않고 호출 로그만 남김.
    fun guestLogin(guestLoginParam: GuestLoginParam, listener: AsyncRequestListener) {
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * Takes raw nullable JSON instead of a SocialConnectParam and passes it to
     * requestSocialConnect unchanged.
     */
    fun socialConnect(jsonData: JSONObject?, listener: AsyncRequestListener): Int {
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))
        val ret = SocialHiveImpl.requestSocialConnect(jsonData, listener)
        LoggerImpl.apiReturnLog(TAG, "")
        return ret
    }

    /**
     * subPath is passed unchanged and is not included in the call log.
     */
    fun undefinedRequest(subPath: String, listener: AsyncRequestListener): Int {
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))
        val ret = SocialHiveImpl.requestUndefinedRequest(subPath, listener)
        LoggerImpl.apiReturnLog(TAG, "")
        return ret
    }

    /**
     * Unlike the other wrappers, it logs every argument. Example: subPath "a/b", null JSON and
     * listener L produce "subPath: a/b, jsonData: null, listener: L".
     */
    fun asyncRequest(subPath: String, jsonData: JSONObject?, listener: AsyncRequestListener): Int {
        val logInfoBuilder = StringBuilder()
        logInfoBuilder.append("subPath: ")
        logInfoBuilder.append(subPath)
        logInfoBuilder.append(", jsonData: ")
        // When jsonData is null, the safe call yields null and StringBuilder appends the literal
        // text "null".
        logInfoBuilder.append(jsonData?.toString())
        logInfoBuilder.append(", listener: ")
        logInfoBuilder.append(listener)
        LoggerImpl.apiCalledLog(TAG, logInfoBuilder.toString())
        val ret = SocialHiveImpl.asyncRequest(subPath, jsonData, listener)
        LoggerImpl.apiReturnLog(TAG, "")
        return ret
    }

    /**
     * Chooses a handler by exact, case-sensitive service name. The four strings in the third
     * branch all go to socialRequestChina. Any other service, such as "other", returns -9 at once
     * without calling listener.
     */
    fun socialRequest(service: String, apiName: String, jsonData: JSONObject?, listener: SocialRequestListener): Int {
        return when (service) {
            "facebook" -> socialRequestFacebook(service, apiName, jsonData, listener)
            "googleplus" -> socialRequestGoogle(service, apiName, jsonData, listener)
            "huawei", "oppo", "vivo", "xiaomi" -> socialRequestChina(service, apiName, jsonData, listener)
            else -> -9
        }
    }

    /**
     * Returns 0 for some calls whose work continues through a callback, the adapter's own code for
     * others, -9 for bad input, and -16 for unlisted API names.
     */
    fun socialRequestFacebook(service: String, apiName: String, jsonData: JSONObject?, listener: SocialRequestListener): Int {
        // If no Facebook adapter is registered, the listener is called synchronously with
        // INVALID_PARAM and AuthV4FacebookResponseError and the method returns -9.
        val socialProvider = SocialV4ProviderAdapter.getInstance(SocialV4.ProviderType.FACEBOOK)
        if (socialProvider == null) {
            listener.onComplete(ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.AuthV4FacebookResponseError, ""), null)
            return -9
        }

        // Every branch of the when below either assigns result or returns, so this initial -9 is
        // always replaced.
        var result = -9
        when (apiName) {
            "social/connect" -> result = SocialV4ProviderAdapter.getInstance(SocialV4.ProviderType.FACEBOOK)!!.requestConnect(SocialHiveSocialRequestFacebook8(apiName, listener))
            "social/is_authorized" -> result = SocialV4ProviderAdapter.getInstance(SocialV4.ProviderType.FACEBOOK)!!.isAuthorized(SocialHiveSocialRequestFacebook7(listener))
            "social/request_user_token" -> result = SocialV4ProviderAdapter.getInstance(SocialV4.ProviderType.FACEBOOK)!!.requestUserTokenWithResponseCallback(SocialHiveSocialRequestFacebook9(listener))
            "social/request_friends" -> {
                // The value from getFacebookFriends is not used; once the adapter is found, this
                // branch reports 0.
                if (SocialV4ProviderAdapter.getInstance(SocialV4.ProviderType.FACEBOOK) == null) return 0
                SocialV4ProviderAdapter.getInstance(SocialV4.ProviderType.FACEBOOK)!!.getFacebookFriends(SocialHiveSocialRequestFacebook4(apiName, listener))
                result = 0
            }
            "social/invite_dialog" -> {
                // A null jsonData gives 0 without showing a dialog. JSON without "message" gives
                // -9. Example: {"message":"join"} sets message.message to "join", opens the dialog
                // and gives 0.
                if (jsonData != null) {
                    val message = SocialV4ProviderAdapter.SocialV4FacebookMessage()
                    try {
                        // Starts empty and goes to the callback object, so whatever it holds later
                        // is filled there, not here.
                        val callbackData = JSONObject()
                        if (jsonData.has("message")) {
                            val text = jsonData.optString("message")
                            message.message = text
                            val socialV4Provider = SocialV4ProviderAdapter.getInstance(SocialV4.ProviderType.FACEBOOK)
                                    ?: return 0
                            socialV4Provider.showInvitationDialog(message, SocialHiveSocialRequestFacebook2(callbackData, apiName, listener))
                            result = 0
                        } else {
                            result = -9
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                        result = -9
                    }
                } else {
                    result = 0
                }
            }
            "social/received_invite" -> result = SocialV4ProviderAdapter.getInstance(SocialV4.ProviderType.FACEBOOK)!!.requestReceivedInvite(jsonData, SocialHiveSocialRequestFacebook3(listener))
            "social/request_user_profile" -> {
                val socialV4Provider = SocialV4ProviderAdapter.getInstance(SocialV4.ProviderType.FACEBOOK)
                        ?: return 0
                socialV4Provider.getMyFacebookProfile(SocialHiveSocialRequestFacebook1(apiName, listener))
                result = 0
            }
            "social/set_permission" -> result = SocialV4ProviderAdapter.getInstance(SocialV4.ProviderType.FACEBOOK)!!.setFacebookPermissions(jsonData, SocialHiveSocialRequestFacebook10(listener))
            "social/share_app_activity" -> {
                // Null JSON or JSON without a "link" key returns -9 without calling listener.
                // Otherwise the result is 0 regardless of what the post call does.
                if (jsonData == null || !jsonData.has("link")) return -9
                val link = jsonData.optString("link")
                SocialV4ProviderAdapter.getInstance(SocialV4.ProviderType.FACEBOOK)!!.postFacebookWithContentURL(link, SocialHiveSocialRequestFacebook6(apiName, listener))
                result = 0
            }
            "social/user_profile_image" -> {
                // A null jsonData gives 0 without a request. JSON without "user_id" gives -9. When
                // the key is present, the adapter's code is returned.
                if (jsonData != null) {
                    if (jsonData.has("user_id")) {
                        val socialV4Provider = SocialV4ProviderAdapter.getInstance(SocialV4.ProviderType.FACEBOOK)
                        result = socialV4Provider!!.requestUserProfileImage(jsonData, SocialHiveSocialRequestFacebook5(listener))
                    } else {
                        result = -9
                    }
                } else {
                    result = 0
                }
            }
            // social/logout 등 그 외 API 는 지원하지 않음
            else -> result = -16
        }
        return result
    }

    fun socialRequestGoogle(service: String, apiName: String, jsonData: JSONObject?, listener: SocialRequestListener): Int {

        // If no Google adapter is registered, the listener receives INVALID_PARAM with
        // AuthV4GoogleNotSupported, and -9 is returned.
        val socialProvider = SocialV4ProviderAdapter.getInstance(SocialV4.ProviderType.GOOGLE)
        if (socialProvider == null) {
            listener.onComplete(ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.AuthV4GoogleNotSupported, ""), null)
            return -9
        }

        // 아래에서 처리하지 않는 API 는 지원하지 않음
        var result = -16
        when (apiName) {
            "social/connect" -> result = SocialV4ProviderAdapter.getInstance(SocialV4.ProviderType.GOOGLE)!!.requestSocialConnect(SocialHiveSocialRequestGoogle3(apiName, listener))
            "social/is_authorized" -> result = SocialV4ProviderAdapter.getInstance(SocialV4.ProviderType.GOOGLE)!!.isAuthorized(SocialHiveSocialRequestGoogle2(listener))
            "social/request_user_profile" -> {
                // Returns 0 as soon as the profile request is handed off; the profile reaches
                // listener through the callback object.
                val googleProvider = SocialV4ProviderAdapter.getInstance(SocialV4.ProviderType.GOOGLE)!!
                googleProvider.getMyGoogleProfile(SocialHiveSocialRequestGoogle1(apiName, listener))
                return 0
            }
            "social/share_app_activity" -> {
                // Builds the error payload the listener gets. For this API name it is
                // {"service":"googleplus","type":"social/share_app_activity","error_code":-101,"error_msg":"not
                // supported"}.
                val result1 = JSONObject()
                try {
                    result1.put("service", "googleplus")
                    result1.put("type", apiName)
                    result1.put("error_code", -101)
                    result1.put("error_msg", "not supported")
                } catch (e: Exception) {
                    e.printStackTrace()
                }

                // The listener is called synchronously, before the method returns -16.
                listener.onComplete(ResultAPI(ResultAPI.NOT_SUPPORTED, ResultAPI.Code.SocialGoogleCancelConnect), result1)
                return -16
            }
        }
        // Any other API name, such as "social/request_friends", falls through with -16 and no
        // listener call.
        return result
    }

    /**
     * The adapter comes from getAddedChinaProvider and not from the service argument, so all four
     * service names reach the same adapter.
     */
    fun socialRequestChina(service: String, apiName: String, jsonData: JSONObject?, listener: SocialRequestListener): Int {
        val socialProvider: SocialV4ProviderAdapter? = SocialV4ProviderAdapter.getAddedChinaProvider()
        // A missing adapter is logged at debug level, reported to listener as SocialInvalidParam,
        // and returned as -9.
        if (socialProvider == null) {
            LoggerImpl.d(TAG, "Provider is null")
            listener.onComplete(ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.SocialInvalidParam), null)
            return -9
        }
        // Only "social/appexit" is handled here; it returns 0 once the callback is handed to the
        // adapter, and every other name returns -16 without a listener call.
        when (apiName) {
            "social/appexit" -> {
                LoggerImpl.i(TAG, "social/appexit handleSocialRequestAppExitScheme")
                socialProvider.handleSocialRequestAppExitScheme(SocialHiveSocialRequestChina1(listener))
                return 0
            }
            else -> return -16
        }
    }

    /**
     * This overload passes null as additionalInfo; otherwise it matches the four-argument form.
     */
    fun showHiveDialog(hiveDialogType: HiveDialogType, vid: String, listener: ShowHiveDialogListener) {
        LoggerImpl.apiCalledLog(TAG, String.format("vid = %s, listener = %s", vid, listener))
        SocialHiveImpl.showHiveDialog(hiveDialogType, vid, null, listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * additionalInfo is forwarded but not logged; only vid and listener appear in the call log.
     */
    fun showHiveDialog(hiveDialogType: HiveDialogType, vid: String, additionalInfo: String?, listener: ShowHiveDialogListener) {
        LoggerImpl.apiCalledLog(TAG, String.format("vid = %s, listener = %s", vid, listener))
        SocialHiveImpl.showHiveDialog(hiveDialogType, vid, additionalInfo, listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * Returns nothing; the count arrives through SocialBadgeListener as a SocialBadge.
     */
    fun getBadgeInfo(listener: SocialBadgeListener) {
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))
        SocialHiveImpl.getBadgeInfo(listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

}
