/*
 * Exposes the social-server operations of the SDK as one singleton. Most public methods first
 * check AuthImpl.isInitialize() and, if it fails, report NEED_INITIALIZE through the caller's
 * listener; otherwise they hand the request to HiveGraph with a callback wrapper built from that
 * listener. The Int-returning variants give 0 once a request is handed off and -9 in most failure
 * paths, while the four auth and guest hub flows return -8 when isAuthHubInProgress is already
 * set. Profile lookups by vid consult HiveUserCache first, resolve the rest through
 * AuthNetwork.LoginCenter on a background thread, and keep a uid-to-vid map so results carry the
 * caller's vids. asyncRequest routes a path string to the matching method, and the dialog methods
 * open HiveUiActivity with a lifecycle object that shows and dismisses the page.
 */
package com.galvivo.social

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils

import androidx.collection.ArrayMap

import com.prilerex.hiveprotocol.UrlManager
import com.prilerex.hiveprotocol.logincenter.GetUid
import com.prilerex.hiveprotocol.logincenter.GetVid
import com.galvivo.HiveActivity
import com.galvivo.ResultAPI
import com.galvivo.SocialHive
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.auth.AuthImpl
import com.galvivo.auth.AuthNetwork
import com.galvivo.base.Property
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.ui.HiveUiActivity
import com.galvivo.ui.OnActivityLifecycle

import java.util.ArrayList
import java.util.HashMap

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object SocialHiveImpl {
    /**
     * Starts false and is only read and written through getGuestLoginButton and
     * setGuestLoginButton.
     */
    private var isShowGuestLoginButton: Boolean = false
    /**
     * authHub, logoutHub, guestAcquireUid and guestBind check this flag first and set it before
     * launching their UI, so while it is true any of them returns -8 without opening a second
     * screen.
     */
    internal var isAuthHubInProgress: Boolean = false
    /**
     * Set only by setAuthDialogClear. While it is true, authHub leaves the
     * hive_ui_clear_background extra off its intent.
     */
    internal var isClear: Boolean = false

    /**
     * Largest number of uids sent in one profileGetUser or profileGetUserEx call. getPagedUidList
     * cuts the uid keys into slices of this size, so 650 uids go out as pages of 300, 300 and 50.
     */
    internal val profileListPageSize: Int = 300

    /**
     * Shared uid-to-vid map, filled only by sendMessageWithParam from LoginCenter answers and read
     * by getVidFromUidWithMap. Entries are added or overwritten across calls but never removed in
     * this object.
     */
    private val uidToVid = HashMap<String, String>()

    fun peppermintInitialize(appId: String, gameIndex: String, serverType: Int) {
        ConfigurationImpl.peppermintInitAppId = appId
    }

    @Deprecated("")
    fun peppermintUnInitialize() {

    }

    fun setAuthDialogClear() {
        isClear = true
    }

    fun getAuthDialogClear(): Boolean {
        return isClear
    }

    fun getGuestLoginButton(): Boolean {
        return isShowGuestLoginButton
    }

    fun setGuestLoginButton(isShow: Boolean) {
        isShowGuestLoginButton = isShow
    }

    /**
     * Returns nothing; every outcome, the not-initialized case included, reaches the caller only
     * through listener.onProfile.
     */
    fun getMyProfile(listener: SocialHive.ProfileListener) {
        if (AuthImpl.isInitialize() == false) {
            listener.onProfile(ResultAPI(ResultAPI.NEED_INITIALIZE, ResultAPI.Code.SocialHIVENotInitialized, ""), null)
            return
        }

        HiveGraph.userMe(getMyProfileCallback(listener))
    }

    fun setMyProfile(displayName: String?, listener: SocialHive.ProfileListener) {
        if (AuthImpl.isInitialize() == false) {
            listener.onProfile(ResultAPI(ResultAPI.NEED_INITIALIZE, ResultAPI.Code.SocialHIVENotInitialized, ""), null)
            return
        }

        // isNullOrBlank smart-casts displayName to non-null for the HiveGraph.userModify call
        // below. A null, empty or whitespace-only name is reported as INVALID_PARAM and no request
        // is made.
        if (displayName.isNullOrBlank()) {
            listener.onProfile(ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.SocialHIVEResponseFailSetMyProfile, ""), null)
            return
        }

        HiveGraph.userModify(displayName, setMyProfileCallback(listener))
    }

    /**
     * Runs the same checks as setMyProfile but also returns a status. It gives -9 only when not
     * initialized, and 0 both after handing off the request and after reporting a blank name, so
     * the listener result is what tells those two apart. asyncRequest returns this value for
     * user/modify_info.
     */
    fun setMyProfileEx(displayName: String?, listener: SocialHive.ProfileListener) : Int{
        if (AuthImpl.isInitialize() == false) {
            listener.onProfile(ResultAPI(ResultAPI.NEED_INITIALIZE, ResultAPI.Code.SocialHIVENotInitialized, ""), null)
            return -9
        }

        if (displayName.isNullOrBlank()) {
            listener.onProfile(ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.SocialHIVEResponseFailSetMyProfile, ""), null)
            return 0
        }

        HiveGraph.userModify(displayName, setMyProfileExCallback(listener))
        return 0
    }

    fun getFriends(friendType: SocialHive.FriendType, listener: SocialHive.ProfileListener) {
        // Forwards with no GetFriendsParam.
        getFriends(friendType, null, listener)
    }

    fun getFriends(friendType: SocialHive.FriendType, getFriendsParam: SocialHive.GetFriendsParam?, listener: SocialHive.ProfileListener) {
        if (AuthImpl.isInitialize() == false) {
            listener.onProfile(ResultAPI(ResultAPI.NEED_INITIALIZE, ResultAPI.Code.SocialHIVENotInitialized, ""), null)
            return
        }

        // The leading false is what separates this call from getFriendsEx, which passes true along
        // with a different callback wrapper.
        HiveGraph.getFriends(false, friendType, getFriendsParam, getFriendsCallback(listener))
    }

    fun getFriendsEx(friendType: SocialHive.FriendType, listener: SocialHive.ProfileListener) : Int {
        return getFriendsEx(friendType, null, listener)
    }

    /**
     * Returns -9 when not initialized and 0 once the request is handed to HiveGraph; asyncRequest
     * calls it for the three friends paths.
     */
    fun getFriendsEx(friendsType: SocialHive.FriendType, getFriendsParam: SocialHive.GetFriendsParam?, listener: SocialHive.ProfileListener) : Int {
        if (AuthImpl.isInitialize() == false) {
            listener.onProfile(ResultAPI(ResultAPI.NEED_INITIALIZE, ResultAPI.Code.SocialHIVENotInitialized, ""), null)
            return -9
        }

        HiveGraph.getFriends(true, friendsType, getFriendsParam, getFriendsExCallback(listener))
        return 0
    }

    /**
     * Reports through AsyncRequestListener.onComplete, not a ProfileListener. asyncRequest reaches
     * it with message/get_invitations, wrapping the caller's listener.
     */
    fun getInvitations(getFriendsParam: SocialHive.GetFriendsParam?, listener: SocialHive.AsyncRequestListener) : Int {
        if (AuthImpl.isInitialize() == false) {
            listener.onComplete(ResultAPI(ResultAPI.NEED_INITIALIZE, ResultAPI.Code.SocialHIVENotInitialized, ""), null)
            return -9
        }

        HiveGraph.getInvitations(getFriendsParam, getInvitationsCallback(listener))
        return 0
    }

    /**
     * Get profile with Vid(+) - Request uid list from Login Center
     */
    fun getProfiles(vidLists: Array<String>?, listener: SocialHive.ProfileListener?) {
        // Both guard checks run on the caller's thread and report before any thread is started.
        if (AuthImpl.isInitialize() == false) {
            listener?.onProfile(ResultAPI(ResultAPI.NEED_INITIALIZE, ResultAPI.Code.SocialHIVENotInitialized, ""), null)
            return
        }

        // isNullOrEmpty also smart-casts vidLists to non-null for the thread body. An array of
        // blank strings still passes and is sent on for lookup.
        if (vidLists.isNullOrEmpty()) {
            listener?.onProfile(ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.SocialHIVEInvalidParamGetProfiles, "Request vidLists is null or empty"), null)
            return
        }

        // The rest runs on a new Thread because LoginCenter.getUid is called through request() and
        // its response is used at once. As a result the listener is invoked off the caller's
        // thread.
        val function = Thread {
            // notFoundVids starts as every requested vid and shrinks as vids are matched, first
            // against the cache and then against the returned profiles. Whatever is left at the
            // end comes back as placeholder profiles.
            val notFoundVids = ArrayList(vidLists.toMutableList())
            // Keys are uids and values are the vid each came from. Two vids that map to the same
            // uid therefore collapse into one entry that keeps the later vid.
            val uidToVidMap = ArrayMap<String, String>()
            for (vid in vidLists) {
                // A cache hit removes one occurrence of the vid from notFoundVids and records the
                // cached uid. Misses are left for the server lookup below.
                val profile = HiveUserCache.getProfileByVID(vid) ?: continue
                notFoundVids.remove(vid)
                uidToVidMap.put(profile.uid, vid)
            }

            if (notFoundVids.isNotEmpty()) {
                // Only the vids the cache missed are sent to LoginCenter.
                val request = AuthNetwork.LoginCenter.getUid(notFoundVids)
                val response = request.request() as GetUid
                if (!response.response.isSuccess) {
                    listener?.onProfile(ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.SocialHIVEResponseFailGetProfiles, response.response.error), null)
                    return@Thread
                }

                // The returned uids are paired with notFoundVids by position, so any length
                // mismatch ends the call with INVALID_PARAM rather than pairing a uid with the
                // wrong vid.
                if (notFoundVids.size != response.response.uidList.size) {
                    listener?.onProfile(ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.SocialHIVEInvalidParamGetProfiles, "Request vidLists has not vaild vid"), null)
                    return@Thread
                }
                for ((index, uid) in response.response.uidList.withIndex()) {
                    val vid = notFoundVids[index]
                    // A blank or "0" uid is skipped: its vid gets no map entry and stays in
                    // notFoundVids. For example, vids [a, b] answered with ["17", "0"] put only
                    // 17→a in the map.
                    if (uid.isBlank() || uid == "0") continue
                    uidToVidMap.put(uid, vid)
                }
            }

            // The key set mixes cached and server-resolved uids. When every vid was cached,
            // LoginCenter is not called at all.
            HiveGraph.users(uidToVidMap.keys, { result, users, profileList ->
                if (result.isFailure) {
                    listener?.onProfile(ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.SocialHIVEResponseFailGetProfiles, users.response.errorMsg), null)
                    return@users
                }
                // The profile count must equal the number of distinct uids requested; otherwise
                // the whole call fails instead of returning a partial list.
                if (profileList.size != uidToVidMap.size) {
                    listener?.onProfile(ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.SocialHIVEResponseFailGetProfiles, "Response profile does not match vid count"), null)
                    return@users
                }
                val mListReturn = ArrayList<SocialHive.ProfileHive>()
                for (profile in profileList) {
                    // Each profile gets back the vid the caller used, found by its uid, and that
                    // vid is removed from notFoundVids.
                    profile.vid = uidToVidMap.get(profile.uid)
                    mListReturn.add(profile)
                    notFoundVids.remove(profile.vid)
                }

                // Only server profiles are cached; the placeholders are appended to mListReturn
                // after this call.
                HiveUserCache.addProfiles(mListReturn)

                if (notFoundVids.isNotEmpty()) {
                    for (vid in notFoundVids) {
                        // Each unresolved vid becomes a ProfileHive with only vid set and a null
                        // uid, which is how callers see which vids failed.
                        val notFoundProfile = SocialHive.ProfileHive()
                        notFoundProfile.vid = vid
                        notFoundProfile.uid = null
                        mListReturn.add(notFoundProfile)
                    }
                }

                // A default ResultAPI() serves as the success result.
                listener?.onProfile(ResultAPI(), mListReturn)
            })
        }
        function.start()
    }

    /**
     * Get profile with Vid(+) - Request uid list from Login Center
     */
    fun requestUsersInfo(vidLists: Array<String>?, listener: SocialHive.ProfileListener?) : Int {
        // This variant returns -9 for both guard failures and 0 as soon as the background thread
        // is started; results still arrive only through the listener.
        if (AuthImpl.isInitialize() == false) {
            listener?.onProfile(ResultAPI(ResultAPI.NEED_INITIALIZE, ResultAPI.Code.SocialHIVENotInitialized, ""), null)
            return -9
        }

        if (vidLists.isNullOrEmpty()) {
            listener?.onProfile(ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.SocialHIVEInvalidParamGetProfiles, "Request vidLists is null or empty"), null)
            return -9
        }

        val function = Thread {
            val notFoundVids = ArrayList(vidLists.toMutableList())
            //innerly use uidToVidMap to match uid and vid
            val uidToVidMap = ArrayMap<String, String>()
            
            for (vid in vidLists) {
                val profile = HiveUserCache.getProfileByVID(vid) ?: continue
                notFoundVids.remove(vid)
                uidToVidMap.put(profile.uid, vid)
            }

            // Cache misses are resolved exactly as in getProfiles: uids are matched by position,
            // any length mismatch fails the call, and blank or "0" uids are skipped.
            if (notFoundVids.isNotEmpty()) {
                val request = AuthNetwork.LoginCenter.getUid(notFoundVids)
                val response = request.request() as GetUid
                if (!response.response.isSuccess) {
                    listener?.onProfile(ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.SocialHIVEResponseFailGetProfiles, response.response.error), null)
                    return@Thread
                }

                if (notFoundVids.size != response.response.uidList.size) {
                    listener?.onProfile(ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.SocialHIVEInvalidParamGetProfiles, "Request vidLists has not vaild vid"), null)
                    return@Thread
                }
                for ((index, uid) in response.response.uidList.withIndex()) {
                    val vid = notFoundVids[index]
                    if (uid.isBlank() || uid == "0") continue
                    uidToVidMap.put(uid, vid)
                }
            }
            // HiveGraph.usersInfo supplies the base profiles. Their picture, image URL and name
            // are then filled page by page from profileGetUser below.
            HiveGraph.usersInfo(uidToVidMap.keys, { result, users, profileList ->
                if (result.isFailure) {
                    listener?.onProfile(ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.SocialHIVEResponseFailGetProfiles, users.response.errorMsg), null)
                    return@usersInfo
                }
                // As in getProfiles, any mismatch between profile count and distinct uid count
                // fails the whole call.
                if (profileList.size != uidToVidMap.size) {
                    listener?.onProfile(ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.SocialHIVEResponseFailGetProfiles, "Response profile does not match vid count"), null)
                    return@usersInfo
                }
                val mListReturn = ArrayList<SocialHive.ProfileHive>()
                // Page count is the ceiling of uidToVidMap.size / profileListPageSize. 300 uids
                // give 1 page, 301 give 2, 600 give 2 and 601 give 3. An empty map keeps 0, so the
                // paging loop below is skipped.
                var uidListPages = 0

                if ( uidToVidMap.size > 0 ) {
                    if (uidToVidMap.size > profileListPageSize) {
                        if (uidToVidMap.size % profileListPageSize == 0) {
                            uidListPages = uidToVidMap.size / profileListPageSize
                        }
                        else {
                            uidListPages = uidToVidMap.size / profileListPageSize + 1
                        }
                    }
                    else {
                        uidListPages = 1
                    }
                }

                // Paging and the final listener call run on another thread, started from inside
                // the usersInfo callback.
                val function = Thread {
                    if (uidListPages > 0) {
                        var pageCnt = 0
                        do {
                            // Page n covers key positions n*300 up to (n+1)*300. The key array is
                            // rebuilt each pass, and its order is stable because the map is not
                            // changed during paging.
                            val targetUidList = getPagedUidList(uidToVidMap.keys.toTypedArray(), pageCnt, profileListPageSize)

                            HiveGraph.profileGetUser(targetUidList, { result, profileGetUser, profileGetUserList ->
                                if (profileGetUser.response.resultCode != 0) {
                                    return@profileGetUser
                                }

                                // The match compares profile.uid with user.userId
                                // case-sensitively. A match copies profileImg into both picture
                                // and profileImageUrl, sets userName, restores the vid and adds
                                // the profile to mListReturn.
                                for (user in profileGetUserList) {
                                    for (profile in profileList) {
                                        if (profile.uid.equals(user.userId, false)) {
                                            profile.picture = user.profileImg
                                            profile.profileImageUrl = user.profileImg
                                            profile.userName = user.profileName
                                            profile.vid = uidToVidMap.get(profile.uid)
                                            mListReturn.add(profile)
                                            notFoundVids.remove(profile.vid)
                                        }
                                    }
                                }
                            })

                            pageCnt += 1

                        } while (pageCnt < uidListPages)
                    }


                    // Caching and placeholder handling match getProfiles: only matched profiles
                    // are cached, then each vid still in notFoundVids is appended with a null uid.
                    HiveUserCache.addProfiles(mListReturn)

                    if (notFoundVids.isNotEmpty()) {
                        for (vid in notFoundVids) {
                            val notFoundProfile = SocialHive.ProfileHive()
                            notFoundProfile.vid = vid
                            notFoundProfile.uid = null
                            mListReturn.add(notFoundProfile)
                        }
                    }

                    listener?.onProfile(ResultAPI(), mListReturn)
                }
                function.start()
            })
        }
        function.start()

        return 0
    }

    /**
     * Get profile with uid(+)
     */
    fun requestUsersInfoWithUidList(uidLists: Array<String>?, listener: SocialHive.ProfileListener?) : Int {
        LoggerImpl.i("requestUsersInfoWithUidList")
        if (AuthImpl.isInitialize() == false) {
            listener?.onProfile(ResultAPI(ResultAPI.NEED_INITIALIZE, ResultAPI.Code.SocialHIVENotInitialized, ""), null)
            return -9
        }

        if (uidLists.isNullOrEmpty()) {
            listener?.onProfile(ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.SocialHIVEInvalidParamGetProfiles, "Request uidLists is null or empty"), null)
            return -9
        }

        // Values are empty strings because this path has no vids to restore. The map only removes
        // duplicate uids and gives a fixed key order for paging.
        val uidToVidMap = ArrayMap<String, String>()
        val function = Thread {
            val notFoundUids = ArrayList(uidLists.toMutableList())

            for (uid in uidLists) {
                uidToVidMap.put(uid, "")
            }

            // Unlike requestUsersInfo, there is no check that the profile count matches the uid
            // count.
            HiveGraph.usersInfo(uidToVidMap.keys, { result, users, profileList ->
                if (result.isFailure) {
                    listener?.onProfile(ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.SocialHIVEResponseFailGetProfiles, users.response.errorMsg), null)
                    return@usersInfo
                }

                val mListReturn = ArrayList<SocialHive.ProfileHive>()
                // Above 300 uids the count is size / pageSize + 1, so 301 uids give 2 pages and
                // 650 give 3. At or below 300 it is 1. uidLists was checked non-empty, so there is
                // always at least one page.
                val uidListPages = when {
                    uidToVidMap.size > profileListPageSize -> uidToVidMap.size / profileListPageSize + 1
                    else -> 1
                }

                LoggerImpl.i("[SocialHiveImpl] requestUsersInfoWithUidList, uidToVidMap.size : ${uidToVidMap.size}")
                LoggerImpl.i("[SocialHiveImpl] requestUsersInfoWithUidList, uidListPages : $uidListPages")

                val function = Thread {
                    if (uidListPages > 0) {
                        var pageCnt = 0
                        do {
                            LoggerImpl.i("[SocialHiveImpl] requestUsersInfoWithUidList, pageCnt : $pageCnt")
                            val targetUidList = getPagedUidList(uidToVidMap.keys.toTypedArray(), pageCnt, profileListPageSize)
                            LoggerImpl.dL("[SocialHiveImpl] requestUsersInfoWithUidList, targetUidList.size : ${targetUidList.size}")
                            // The first callback argument is compared with 0, and any other value
                            // skips that page's matching.
                            HiveGraph.profileGetUserEx(targetUidList, { param, profileGetUser, profileGetUserList ->
                                if (param != 0) {
                                    return@profileGetUserEx
                                }

                                for (user in profileGetUserList) {
                                    for (profile in profileList) {
                                        if (profile.uid.equals(user.userId, false)) {
                                            profile.picture = user.profileImg
                                            profile.profileImageUrl = user.profileImg
                                            profile.userName = user.profileName
                                            mListReturn.add(profile)
                                            notFoundUids.remove(profile.uid)
                                        }
                                    }
                                }
                            })
                            pageCnt += 1
                        } while (pageCnt < uidListPages)
                    }

                    // Only uids that matched a profile appear in mListReturn; unlike the vid-based
                    // variants, no placeholders are appended for the rest.
                    HiveUserCache.addProfiles(mListReturn)

                    listener?.onProfile(ResultAPI(), mListReturn)
                }
                function.start()
            })
        }
        function.start()

        return 0
    }

    /**
     * Request "user/me/notifications"
     */
    fun requestUserMeNotification(listener: SocialHive.AsyncRequestListener) : Int {
        if (AuthImpl.isInitialize() == false) {
            listener.onComplete(ResultAPI(ResultAPI.NEED_INITIALIZE, ResultAPI.Code.SocialHIVENotInitialized), null)
            return -9
        }

        HiveGraph.userMeNotification(requestUserMeNotificationCallback(listener))
        return 0
    }

    /**
     * Get self profile
     */
    fun getMyProfileEx(listener: SocialHive.ProfileListener) : Int {
        if (AuthImpl.isInitialize() == false) {
            listener.onProfile(ResultAPI(ResultAPI.NEED_INITIALIZE, ResultAPI.Code.SocialHIVENotInitialized, ""), null)
            return -9
        }

        HiveGraph.userMeEx(getMyProfileExCallback(listener))
        return 0
    }

    /**
     * Get user profile with the given sub path
     */
    fun getUserProfile(subPath : String, jsonData: JSONObject?, listener: SocialHive.ProfileListener) : Int {
        if (AuthImpl.isInitialize() == false) {
            listener.onProfile(ResultAPI(ResultAPI.NEED_INITIALIZE, ResultAPI.Code.SocialHIVENotInitialized, ""), null)
            return -9
        }

        // subPath is passed on unchanged. asyncRequest calls this method for paths of the form
        // user/<integer>.
        HiveGraph.userEx(subPath, jsonData, getUserProfileCallback(listener))
        return 0
    }

    /**
     * Put profile data into the given JSON object.
     */
    fun getJSONFromProfileHive(type: String, jsonData: JSONObject?, profileList : ArrayList<SocialHive.ProfileHive>?) : JSONObject? {
        LoggerImpl.i("[SocialHiveImpl] getJSONFromProfileHive")
        // The caller's object is filled in place and returned. With a null jsonData every put is
        // skipped and null is returned.
        var response = jsonData
        try {
            // The array form is used for more than one profile, or at any size for type "friend"
            // or "users". Otherwise one profile's fields go straight onto the top-level object.
            // For example, "friend" with one profile fills friend_list, and "user/me" with one
            // profile takes the flat branch. An empty list with any other type reaches
            // profileList[0], which throws; the catch below swallows it.
            if ( profileList != null && (profileList.size > 1 || type == "friend" || type == "users")) {
                LoggerImpl.i("[SocialHiveImpl] getJSONFromProfileHive, profileList size : ${profileList.size}")
                var jsonArray = JSONArray()
                for( i in 0 until profileList.size) {
                    val item = JSONObject()
                    // Friend entries carry game_friend and the relation flags in place of the
                    // email, birthday, gender, cached and comment fields written for other types.
                    if (type == "friend") {
                        item.put("uid", profileList[i].uid)
                        item.put("id", profileList[i].identifier)
                        item.put("name", profileList[i].userName)
                        item.put("fbid", profileList[i].facebookId)
                        item.put("picture", profileList[i].profileImageUrl)
                        item.put("country", profileList[i].country)
                        item.put("game_friend", profileList[i].gameFriend)
                        item.put("is_test_account", profileList[i].testAccount)
                        // All four is_* flags start false, so at most one becomes true, depending
                        // on relationRoute; an unlisted route leaves all four false.
                        item.put("is_facebook", false)
                        item.put("is_hive", false)
                        item.put("is_game", false)
                        item.put("is_contact", false)

                        when (profileList[i].relationRoute) {
                            SocialHive.HiveRelationRoute.HIVE -> item.put("is_hive", true)
                            SocialHive.HiveRelationRoute.FACEBOOK -> item.put("is_facebook", true)
                            SocialHive.HiveRelationRoute.GAME -> item.put("is_game", true)
                            SocialHive.HiveRelationRoute.CONTACT -> item.put("is_contact", true)
                            else -> {
                            }
                        }
                    }
                    else {
                        item.put("uid", profileList[i].uid)
                        item.put("id", profileList[i].identifier)
                        item.put("name", profileList[i].userName)
                        item.put("fbid", profileList[i].facebookId)
                        item.put("googleplus_id", profileList[i].googleplusId)
                        // org.json's put removes the name when the value is null. sinaweibo_id,
                        // and any other null field here, therefore ends up with no key at all
                        // rather than a JSON null.
                        item.put("sinaweibo_id", null)
                        item.put("email", profileList[i].email)
                        item.put("picture", profileList[i].profileImageUrl)
                        item.put("country", profileList[i].country)
                        item.put("birthday", profileList[i].birthday)
                        item.put("gender", profileList[i].gender)
                        item.put("cached", profileList[i].cached)
                        item.put("is_test_account", profileList[i].testAccount)
                        item.put("comment", profileList[i].comment)
                    }

                    jsonArray.put(item)
                }
                LoggerImpl.i("[SocialHiveImpl] getJSONFromProfileHive, jsonArr set")

                // The array key depends only on type: friend_list for "friend" and user_list for
                // everything else.
                if (type == "friend") {
                    response?.put("friend_list", jsonArray)
                }
                else {
                    response?.put("user_list", jsonArray)
                }
            }
            else if (profileList != null) {
                LoggerImpl.i("[SocialHiveImpl] getJSONFromProfileHive, profileList size is 1")
                response?.put("uid", profileList[0].uid)
                response?.put("id", profileList[0].identifier)
                response?.put("name", profileList[0].userName)
                response?.put("fbid", profileList[0].facebookId)
                response?.put("googleplus_id", profileList[0].googleplusId)
                response?.put("sinaweibo_id", null)
                response?.put("email", profileList[0].email)
                response?.put("picture", profileList[0].profileImageUrl)
                response?.put("country", profileList[0].country)
                response?.put("birthday", profileList[0].birthday)
                response?.put("gender", profileList[0].gender)
                response?.put("cached", profileList[0].cached)
                response?.put("is_test_account", profileList[0].testAccount)
                response?.put("comment", profileList[0].comment)
                LoggerImpl.i("[SocialHiveImpl] getJSONFromProfileHive, jsonData set")
            }
        }
        catch (e : Exception) {
            // A JSONException from put, or the index error above, is printed and swallowed.
            // Whatever was written before it stays in the returned object.
            e.printStackTrace()
        }

        return response
    }


    internal fun getPagedUidList(fullUidList : Array<String>, pageNum : Int, pageSize : Int) : ArrayList<String> {
        LoggerImpl.i("[SocialHiveImpl] getPageUidList, fullUidList.size : ${fullUidList.size}")
        // Pages are zero-based, so page 0 covers indices 0 to pageSize-1.
        var startIndex = pageNum * pageSize
        // exclusive end of the page
        var endIndex = (pageNum + 1) * pageSize

        // Clamping shortens the last page. For 650 uids, page 2 with size 300 has start 600 and
        // end 650, so it holds 50 uids.
        if (endIndex > fullUidList.size) {
            endIndex = fullUidList.size
        }

        val pagedUidList = ArrayList<String>()
        // A start at or past the end, such as page 3 of 650, yields an empty list instead of an
        // index error. The guard is needed because a do-while runs its body once before testing.
        if (startIndex < endIndex) {
            var cnt = startIndex
            do {
                pagedUidList.add(fullUidList[cnt])
                LoggerImpl.i("[SocialHiveImpl] getPageUidList, cnt : $cnt")
                cnt += 1
            } while (cnt < endIndex)
        }

        LoggerImpl.i("[SocialHiveImpl] getPageUidList, pagedUidList.size : ${pagedUidList.size}")

        return pagedUidList
    }

    /**
     * Upload cloud saved data
     */
    fun requestUploadSaveData(uploadSaveData: SocialHive.UploadSaveDataParam, listener: SocialHive.AsyncRequestListener) : Int {
        if (AuthImpl.isInitialize() == false) {
            listener.onComplete(ResultAPI(ResultAPI.NEED_INITIALIZE, ResultAPI.Code.SocialHIVENotInitialized), null)
            return -9
        }

        // As in the other request* wrappers, 0 only means the request was handed to HiveGraph; the
        // server outcome arrives through the listener.
        HiveGraph.uploadSaveData(uploadSaveData, requestUploadSaveDataCallback(listener))
        return 0
    }

    /**
     * Download cloud saved data
     */
    fun requestDownloadSaveData(listener: SocialHive.AsyncRequestListener) : Int {
        if (AuthImpl.isInitialize() == false) {
            listener.onComplete(ResultAPI(ResultAPI.NEED_INITIALIZE, ResultAPI.Code.SocialHIVENotInitialized), null)
            return -9
        }

        HiveGraph.downloadSaveData(requestDownloadSaveDataCallback(listener))
        return 0
    }

    /**
     * Delete cloud saved data
     */
    fun requestDeleteSaveData(listener: SocialHive.AsyncRequestListener) : Int {
        if (AuthImpl.isInitialize() == false) {
            listener.onComplete(ResultAPI(ResultAPI.NEED_INITIALIZE, ResultAPI.Code.SocialHIVENotInitialized), null)
            return -9
        }

        HiveGraph.deleteSaveData(requestDeleteSaveDataCallback(listener))
        return 0
    }

    /**
     * Upload image to server
     */
    fun requestUploadImage(uploadImageParam: SocialHive.UploadImageParam, listener: SocialHive.AsyncRequestListener) : Int {
        if (AuthImpl.isInitialize() == false) {
            listener.onComplete(ResultAPI(ResultAPI.NEED_INITIALIZE, ResultAPI.Code.SocialHIVENotInitialized), null)
            return -9
        }

        HiveGraph.uploadImage(uploadImageParam, requestUploadImageCallback(listener))
        return 0
    }

    /**
     * Write data to wall
     */
    fun requestWallWrite(wallWriteParam: SocialHive.WallWriteParam, listener: SocialHive.AsyncRequestListener) : Int {
        if (AuthImpl.isInitialize() == false) {
            listener.onComplete(ResultAPI(ResultAPI.NEED_INITIALIZE, ResultAPI.Code.SocialHIVENotInitialized), null)
            return -9
        }

        HiveGraph.wallWrite(wallWriteParam, requestWallWriteCallback(listener))
        return 0
    }

    /**
     * Send request to hive-server about message Notification count
     */
    fun requestMessageNotiCount(listener: SocialHive.AsyncRequestListener) : Int {
        if (AuthImpl.isInitialize() == false) {
            listener.onComplete(ResultAPI(ResultAPI.NEED_INITIALIZE, ResultAPI.Code.SocialHIVENotInitialized), null)
            return -9
        }

        HiveGraph.messageNotiCount(requestMessageNotiCountCallback(listener))
        return 0
    }

    /**
     * Reject other user's friend request
     */
    fun requestFriendsReject(friendsRejectRequestParam: SocialHive.FriendsRejectRequestParam, listener: SocialHive.AsyncRequestListener) : Int {
        if (AuthImpl.isInitialize() == false) {
            listener.onComplete(ResultAPI(ResultAPI.NEED_INITIALIZE, ResultAPI.Code.SocialHIVENotInitialized), null)
            return -9
        }

        HiveGraph.rejectRequest(friendsRejectRequestParam, requestFriendsRejectCallback(listener))
        return 0
    }

    /**
     * Send friend request to other user
     */
    fun requestFriends(friendsRequestParam: SocialHive.FriendsRequestParam, listener: SocialHive.AsyncRequestListener) : Int {
        if (AuthImpl.isInitialize() == false) {
            listener.onComplete(ResultAPI(ResultAPI.NEED_INITIALIZE, ResultAPI.Code.SocialHIVENotInitialized), null)
            return -9
        }

        HiveGraph.friendsRequest(friendsRequestParam, requestFriendsCallback(listener))
        return 0
    }

    /**
     * Request facebook friends
     */
    fun requestFriendsFacebook(friendsFacebookRequestParam: SocialHive.FriendsFacebookRequestParam, listener: SocialHive.AsyncRequestListener) : Int {
        if (AuthImpl.isInitialize() == false) {
            listener.onComplete(ResultAPI(ResultAPI.NEED_INITIALIZE, ResultAPI.Code.SocialHIVENotInitialized), null)
            return -9
        }

        HiveGraph.friendsFacebookRequest(friendsFacebookRequestParam, requestFriendsFacebookCallback(listener))
        return 0
    }

    /**
     * Get friend requests received from others
     */
    fun requestFriendsReceiveList(friendsReceiveListParam: SocialHive.FriendsReceiveListParam, listener: SocialHive.AsyncRequestListener) : Int {
        if (AuthImpl.isInitialize() == false) {
            listener.onComplete(ResultAPI(ResultAPI.NEED_INITIALIZE, ResultAPI.Code.SocialHIVENotInitialized), null)
            return -9
        }

        HiveGraph.friendsReceiveList(friendsReceiveListParam, requestFriendsReceiveListCallback(listener))
        return 0
    }

    /**
     * Request guest status save data
     */
    fun requestGuestStatusSaveData(guestStatusSaveDataParam: SocialHive.GuestStatusSaveDataParam, listener: SocialHive.AsyncRequestListener) : Int {
        if (AuthImpl.isInitialize() == false) {
            listener.onComplete(ResultAPI(ResultAPI.NEED_INITIALIZE, ResultAPI.Code.SocialHIVENotInitialized), null)
            return -9
        }

        HiveGraph.guestStatusSaveData(guestStatusSaveDataParam, requestGuestStatusSaveDataCallback(listener))
        return 0
    }

    /**
     * Send message to others with uid
     */
    fun sendMessageExWithUid(messageContent: SocialHive.MessageContent, listener: SocialHive.SendMessageListenerEx) : Int {
        if (AuthImpl.isInitialize() == false) {
            listener.onSendMessage(ResultAPI(ResultAPI.NEED_INITIALIZE, ResultAPI.Code.SocialHIVENotInitialized, ""), null)
            return -9
        }

        // uid and message must both be non-blank. No vid resolution happens on this path, which
        // asyncRequest uses for message/write.
        if (messageContent.uid.isBlank() || messageContent.message.isBlank()) {
            listener.onSendMessage(ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.SocialHIVEInvalidParamSendMessage, "uid and text must input."), null)
            return -9
        }

        sendMessageWithUidParam(messageContent, listener)

        return 0
    }

    /**
     * Send message to others with uid - async
     */
    private fun sendMessageWithUidParam(messageContent: SocialHive.MessageContent, listener: SocialHive.SendMessageListenerEx) {
        // On success the listener gets the response's contentJSONObject. On failure the original
        // ResultAPI is replaced by SocialHIVENetworkErrorSendMessage with null data.
        val function = Thread {
            // messageContent.invite is passed through unchanged, whereas sendMessage always passes
            // false and sendInvitationMessage always passes true.
            HiveGraph.messageWrite(messageContent, messageContent.invite) { resultApi, messageWrite ->
                if (resultApi.isSuccess) {
                    listener.onSendMessage(resultApi, messageWrite.response.contentJSONObject)
                } else {
                    listener.onSendMessage(ResultAPI(ResultAPI.Code.SocialHIVENetworkErrorSendMessage, ""), null)
                }
            }
        }
        function.start()
    }

    /**
     * Send message to others with uid or vid
     */
    fun sendMessage(messageContent: SocialHive.MessageContent, listener: SocialHive.SendMessageListener) {
        if (AuthImpl.isInitialize() == false) {
            listener.onSendMessage(ResultAPI(ResultAPI.NEED_INITIALIZE, ResultAPI.Code.SocialHIVENotInitialized, ""))
            return
        }

        // All checks and lookups run on this background thread, so even the blank uid/vid error
        // below is reported asynchronously.
        val function = Thread {
            // A non-blank uid is used as given; vid is consulted only when uid is blank.
            if (messageContent.uid.isBlank()) {
                if (messageContent.vid.isBlank()) {
                    listener.onSendMessage(ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.SocialHIVEInvalidParamSendMessage, "uid or vid must input."))
                    return@Thread
                }

                // vid is split on commas without trimming, so each piece is looked up exactly as
                // written.
                val vidList = ArrayList<String>(messageContent.vid.split(","))
                val notFoundVids = ArrayList<String>(vidList)
                val uidList = ArrayList<String>()

                for (vid in vidList) {
                    val profile = HiveUserCache.getProfileByVID(vid) ?: continue
                    notFoundVids.remove(vid)
                    // Each cache hit adds its uid, or an empty string if the cached uid is null,
                    // in the order the vids were given.
                    uidList.add(profile.uid ?: "")
                }

                if (notFoundVids.isNotEmpty()) {
                    val request = AuthNetwork.LoginCenter.getUid(notFoundVids)
                    val responseUid = request.request() as GetUid
                    val response = responseUid.response

                    if (response.isSuccess == false) {
                        listener.onSendMessage(ResultAPI(ResultAPI.Code.SocialHIVEResponseFailSendMessage, ""))
                        return@Thread
                    }

                    // Server uids are appended only when one comes back per missing vid; on a
                    // length mismatch none are added. The joined list therefore holds cache hits
                    // first and server results after them, not the caller's vid order.
                    if (notFoundVids.size == response.uidList.size) {
                        for (uid in response.uidList) {
                            uidList.add(uid)
                        }
                    }
                }

                // The caller's MessageContent is modified: its uid now holds the resolved
                // comma-joined list.
                messageContent.uid = uidList.joinToString(",")
            }

            // An empty join, for example no cache hits and a server length mismatch, stops here
            // with INVALID_PARAM before messageWrite is called.
            if (messageContent.uid.isBlank()) {
                listener.onSendMessage(ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.SocialHIVEInvalidParamSendMessage, "uid can not found in cache or at server. you may correct value"))
                return@Thread
            }

            HiveGraph.messageWrite(messageContent, false) { resultApi, messageWrite ->
                if (resultApi.isSuccess) {
                    // SendMessageListener receives only the result; the response body is not
                    // passed on.
                    listener.onSendMessage(resultApi)
                } else {
                    listener.onSendMessage(ResultAPI(ResultAPI.Code.SocialHIVENetworkErrorSendMessage, ""))
                }
            }
        }
        function.start()
    }

    /**
     * Send message to others with uid or vid
     */
    fun sendMessageEx(messageContent: SocialHive.MessageContent, listener: SocialHive.SendMessageListenerEx) : Int {
        if (AuthImpl.isInitialize() == false) {
            listener.onSendMessage(ResultAPI(ResultAPI.NEED_INITIALIZE, ResultAPI.Code.SocialHIVENotInitialized, ""), null)
            return -9
        }

        // Only one of uid or vid has to be set. When both are, sendMessageWithParam resolves from
        // vid and ignores the given uid.
        if (messageContent.uid.isBlank() && messageContent.vid.isBlank()) {
            listener.onSendMessage(ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.SocialHIVEInvalidParamSendMessage, "uid or vid must input."), null)
            return -9
        }

        sendMessageWithParam(messageContent, listener)

        return 0
    }

    /**
     * Send message to others with uid or vid - async
     */
    private fun sendMessageWithParam(messageContent: SocialHive.MessageContent, listener: SocialHive.SendMessageListenerEx) {
        val function = Thread {
            // resolve uid list from vid if given, otherwise look up vid for the given uid list
            val uidList = ArrayList<String>()
            // Unlike sendMessage, this path never consults HiveUserCache. vids always go to
            // LoginCenter.getUid, and a uid-only message is checked through getVid.
            val isVidEmpty = messageContent.vid.isBlank()
            if (!isVidEmpty) {
                val vidList = ArrayList(messageContent.vid.split(","))
                val request = AuthNetwork.LoginCenter.getUid(vidList)
                val responseUid = request.request() as GetUid
                val response = responseUid.response
                if (!response.isSuccess) {
                    listener.onSendMessage(ResultAPI(ResultAPI.Code.SocialHIVEResponseFailSendMessage, ""), null)
                    return@Thread
                }

                // Every returned uid is added to the recipients, but only non-blank, non-"0" ones
                // are stored in the shared uidToVid map. A length mismatch adds nothing, which
                // leads to the INVALID_PARAM result below.
                if (response.uidList.size > 0 && response.uidList.size == vidList.size) {
                    for (index in 0 until response.uidList.size) {
                        uidList.add(response.uidList[index])
                        if (TextUtils.isEmpty(response.uidList[index])
                                || response.uidList[index] == "0") {
                            continue
                        }

                        uidToVid.put(response.uidList[index], vidList[index])
                    }
                }
            }
            else if (!messageContent.uid.isBlank()) {
                val splittedUidList = ArrayList(messageContent.uid.split(","))
                val request = AuthNetwork.LoginCenter.getVid(splittedUidList)
                val responseVid = request.request() as GetVid
                val response = responseVid.response

                if (!response.isSuccess) {
                    listener.onSendMessage(ResultAPI(ResultAPI.Code.SocialHIVEResponseFailSendMessage, ""), null)
                    return@Thread
                }

                // On the uid path, a blank or "0" vid drops that uid from the recipients. For
                // example, uids [u1, u2] with vids [v1, "0"] send only to u1. If the vid list has
                // the wrong length, the uids are used unchanged and uidToVid is not updated.
                if (response.vidList.size > 0 && response.vidList.size == splittedUidList.size) {
                    for (index in 0 until response.vidList.size) {
                        if (TextUtils.isEmpty(response.vidList[index])
                                || response.vidList[index] == "0") {
                            continue
                        }

                        uidToVid.put(splittedUidList[index], response.vidList[index])
                        uidList.add(splittedUidList[index])
                    }
                } else {
                    for (uid in splittedUidList) {
                        uidList.add(uid)
                    }
                }
            }
            try {
                messageContent.uid = uidList.joinToString(",")
            }
            catch (e : Exception) {
                e.printStackTrace()
                listener.onSendMessage(ResultAPI(ResultAPI.Code.SocialHIVEResponseFailSendMessage, "invalid uid list"), null)
                return@Thread
            }

            // A recipient list that ends up empty is reported as INVALID_PARAM, and messageWrite
            // is not called.
            if (messageContent.uid.isBlank()) {
                listener.onSendMessage(ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.SocialHIVEInvalidParamSendMessage, "uid can not found in cache or at server. you may correct value"), null)
                return@Thread
            }

            HiveGraph.messageWrite(messageContent, messageContent.invite) { resultApi, messageWrite ->
                if (resultApi.isSuccess) {
                    listener.onSendMessage(resultApi, messageWrite.response.contentJSONObject)
                } else {
                    listener.onSendMessage(ResultAPI(ResultAPI.Code.SocialHIVENetworkErrorSendMessage, ""), null)
                }
            }
        }
        function.start()
    }

    /**
     * Asks LoginCenter.getVid for the vids of the given uids on a background thread and hands them
     * back in the same order.
     */
    fun getUidFromVid(uidList: ArrayList<String>, listener: SocialHive.GetVidListener) {
        val function = Thread {
            val vidList = ArrayList<String>()
            val request = AuthNetwork.LoginCenter.getVid(uidList)
            val responseUid = request.request() as GetVid
            val response = responseUid.response

            // A failed request is reported as INVALID_PARAM, while a length mismatch after a
            // successful request is reported as RESPONSE_FAIL.
            if (response.isSuccess)
            {
                //response에 있는 vid 리스트가 전달한 uid 리스트와 일치하는지 확인한다.
                if (uidList.size == response.vidList.size)
                {
                    // vids are copied as returned, so a blank or "0" vid stays in the list at its
                    // uid's position.
                    for (vid in response.vidList)
                    {
                        vidList.add(vid)
                    }
                    listener.onComplete(ResultAPI(ResultAPI.SUCCESS, ResultAPI.Code.Success), vidList)
                }
                else
                {
                    listener.onComplete(ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.SocialHIVEResponseFail, "invalid vid included"), null)
                }
            }
            else
            {
                listener.onComplete(ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.SocialHIVEResponseFail, "getVid response fail"), null)
            }
        }
        function.start()
    }

    /**
     * Reads only uidToVid, which sendMessageWithParam fills. A uid not found there yields the
     * string "0", not null.
     */
    fun getVidFromUidWithMap(uid: String) : String? {
        if (uidToVid.containsKey(uid)) {
            return uidToVid.get(uid)
        }

        return "0"
    }

    /**
     * Send invitation message to others
     */
    fun sendInvitationMessage(messageContent: SocialHive.MessageContent, listener: SocialHive.SendMessageListener) {
        if (AuthImpl.isInitialize() == false) {
            listener.onSendMessage(ResultAPI(ResultAPI.NEED_INITIALIZE, ResultAPI.Code.SocialHIVENotInitialized, ""))
            return
        }

        if (messageContent.uid.isBlank()) {
            listener.onSendMessage(ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.SocialHIVEInvalidParamSendInvitationMessage, "You must input uid value."))
            return
        }

        // uid is required directly, with no vid resolution. messageWrite is called on the caller's
        // thread with the invite flag true.
        HiveGraph.messageWrite(messageContent, true, sendInvitationMessageCallback(listener))
    }

    /**
     * Has no initialization check and always returns 0.
     */
    fun getDeviceRegistered(listener: SocialHive.AsyncRequestListener) : Int {
        HiveGraph.requestDeviceRegistered(getDeviceRegisteredCallback(listener))

        return 0
    }

    fun requestGuestCreate(listener: SocialHive.AsyncRequestListener) : Int {
        if (AuthImpl.isInitialize() == false) {
            listener.onComplete(ResultAPI(ResultAPI.NEED_INITIALIZE, ResultAPI.Code.SocialHIVENotInitialized, ""), null)
            return -9
        }

        // Guest creation goes through requestGuestKey with an empty guestUid and the
        // requestGuestCreateRetCallback wrapper. requestGuestKey repeats the initialization check,
        // and its return value is passed back.
        return requestGuestKey("", requestGuestCreateRetCallback(listener))
    }



    fun requestGuestKey(guestUid: String, listener: SocialHive.AsyncRequestListener) : Int {
        if (AuthImpl.isInitialize() == false) {
            listener.onComplete(ResultAPI(ResultAPI.NEED_INITIALIZE, ResultAPI.Code.SocialHIVENotInitialized, ""), null)
            return -9
        }

        HiveGraph.requestGuestKey(guestUid, requestGuestKeyCallback(listener))
        return 0
    }

    fun requestGuestGenerate(guestGenerateParam: SocialHive.GuestGenerateParam, listener: SocialHive.AsyncRequestListener) {
        if (AuthImpl.isInitialize() == false) {
            listener.onComplete(ResultAPI(ResultAPI.NEED_INITIALIZE, ResultAPI.Code.SocialHIVENotInitialized, ""), null)
            return
        }

        HiveGraph.requestGuestGenerate(guestGenerateParam, requestGuestGenerateCallback(listener))
    }

    fun requestGuestAuth(guestAuthParam: SocialHive.GuestAuthParam, listener: SocialHive.AsyncRequestListener) : Int {
        if (AuthImpl.isInitialize() == false) {
            listener.onComplete(ResultAPI(ResultAPI.NEED_INITIALIZE, ResultAPI.Code.SocialHIVENotInitialized, ""), null)
            return -9
        }

        // A non-empty guestUid leads to a guest key request whose callback is built with
        // guestAuthParam as well as the listener, and requestGuestKey's 0 or -9 is returned. An
        // empty guestUid is reported as SocialHIVENetworkErrorGuestAuth and the method returns -9.
        if (TextUtils.isEmpty(guestAuthParam.guestUid) == false) {
            return requestGuestKey(guestAuthParam.guestUid, requestGuestAuthCallback(guestAuthParam, listener))
        }
        else {
            listener.onComplete(ResultAPI(ResultAPI.Code.SocialHIVENetworkErrorGuestAuth, ""), null)
        }

        return -9
    }

    fun requestGuestLogin(guestLoginParam: SocialHive.GuestLoginParam, listener: SocialHive.AsyncRequestListener) {
        if (AuthImpl.isInitialize() == false) {
            listener.onComplete(ResultAPI(ResultAPI.NEED_INITIALIZE, ResultAPI.Code.SocialHIVENotInitialized, ""), null)
            return
        }

        // The callback wrapper is built with guestLoginParam as well as the listener.
        HiveGraph.requestGuestLogin(guestLoginParam, requestGuestLoginCallback(listener, guestLoginParam))
    }

    fun requestSocialConnect(jsonData: JSONObject?, listener: SocialHive.AsyncRequestListener) : Int {
        if (AuthImpl.isInitialize() == false) {
            listener.onComplete(ResultAPI(ResultAPI.NEED_INITIALIZE, ResultAPI.Code.SocialHIVENotInitialized, ""), null)
            return -9
        }

        HiveGraph.requestSocialConnect(jsonData, requestSocialConnectCallback(listener))

        return 0
    }

    fun requestAcaLoginPlayGamesService(jsonData: JSONObject?, listener: SocialHive.AsyncRequestListener) : Int {
        if (AuthImpl.isInitialize() == false) {
            listener.onComplete(ResultAPI(ResultAPI.NEED_INITIALIZE, ResultAPI.Code.SocialHIVENotInitialized), null)
            return -9
        }

        HiveGraph.requestAcaLoginPlayGamesService(jsonData, requestAcaLoginPlayGamesServiceCallback(listener))

        return 0
    }

    fun requestAcaLoginPlayGamesServiceSet(jsonData: JSONObject?, listener: SocialHive.AsyncRequestListener) : Int {
        if (AuthImpl.isInitialize() == false) {
            listener.onComplete(ResultAPI(ResultAPI.NEED_INITIALIZE, ResultAPI.Code.SocialHIVENotInitialized), null)
            return -9
        }

        HiveGraph.requestAcaLoginPlayGamesServiceSet(jsonData, requestAcaLoginPlayGamesServiceSetCallback(listener))

        return 0
    }

    fun requestUserDelete(listener: SocialHive.AsyncRequestListener) : Int {
        LoggerImpl.i("requestUserDelete")
        if (AuthImpl.isInitialize() == false) {
            // Unlike the other guards, the not-initialized result carries a JSON body
            // {"type":"user/delete"} instead of null.
            val jsonObject = JSONObject()
            try {
                jsonObject.put("type", "user/delete")
            } catch (e: JSONException) {
                e.printStackTrace()
            }

            listener.onComplete(ResultAPI(ResultAPI.NEED_INITIALIZE, ResultAPI.Code.SocialHIVENotInitialized), jsonObject)
            return -9
        }

        HiveGraph.requestUserDelete(requestUserDeleteCallback(listener))

        return 0
    }

    fun requestUndefinedRequest(subPath: String, listener: SocialHive.AsyncRequestListener) : Int {
        // Has no initialization check. subPath is forwarded as given, and asyncRequest sends every
        // unmatched path here.
        HiveGraph.requestUndefinedRequest(subPath, requestUndefinedRequestCallback(listener))

        return 0
    }


    fun asyncRequest(subPath: String, jsonData: JSONObject?, listener: SocialHive.AsyncRequestListener) : Int {
        // Each val is assigned in only one when branch, which Kotlin allows for a val declared
        // without an initializer.
        val friendsRequestParam: SocialHive.FriendsRequestParam
        val guestAuthParam: SocialHive.GuestAuthParam
        val friendsRejectRequestParam: SocialHive.FriendsRejectRequestParam
        val uploadImageParam: SocialHive.UploadImageParam
        val uploadSaveDataParam: SocialHive.UploadSaveDataParam
        val friendsFacebookRequestParam: SocialHive.FriendsFacebookRequestParam
        val wallWriteParam: SocialHive.WallWriteParam
        val friendsReceiveListParam: SocialHive.FriendsReceiveListParam
        val guestStatusSaveDataParam: SocialHive.GuestStatusSaveDataParam
        val messageContent: SocialHive.MessageContent
        val getFriendsParam: SocialHive.GetFriendsParam

        // Matching branches return directly from asyncRequest. The trailing -9 values are the
        // result only when a branch falls through: jsonData is null, a required key is missing, or
        // parsing threw. In those cases this method does not call the listener.
        return when (subPath) {
            "message/noticount" -> {
                return requestMessageNotiCount(listener)
            }
            "device/registered" -> {
                return getDeviceRegistered(listener)
            }
            "user/modify_info" -> {
                try {
                    jsonData?.apply {
                        // Whenever the key exists, its string is passed to setMyProfileEx. An
                        // empty comment is then rejected through the wrapped listener, and 0 is
                        // returned.
                        if (has("comment") && optString("comment") != null) {
                            return setMyProfileEx(this.optString("comment"), asyncRequestModifyInfoCallback(subPath, this, listener))
                        }
                    }
                }
                catch (e : Exception) {
                    e.printStackTrace()
                }

                -9
            }
            "aca_login_play_games_service" -> {
                return requestAcaLoginPlayGamesService(jsonData, listener)
            }
            "guest/create" -> {
                return requestGuestCreate(listener)
            }
            "aca_login_play_games_service_set" -> {
                return requestAcaLoginPlayGamesServiceSet(jsonData, listener)
            }
            "aca_user_quit_request" -> {
                return requestUserDelete(listener)
            }
            "user/me" -> {
                return getMyProfileEx(asyncRequestUserMeCallback(subPath, listener))
            }
            "friends/other" -> {
                // friends/other, friends/game and friends map to OUT_GAME, IN_GAME and ALL_GAME
                // respectively, each with its own callback wrapper keyed by subPath.
                return getFriendsEx(SocialHive.FriendType.OUT_GAME, asyncRequestFriendsOtherCallback(subPath, listener))
            }
            "friends/game" -> {
                return getFriendsEx(SocialHive.FriendType.IN_GAME, asyncRequestFriendsGameCallback(subPath, listener))
            }
            "friends" -> {
                return getFriendsEx(SocialHive.FriendType.ALL_GAME, asyncRequestFriendsCallback(subPath, listener))
            }
            "users" -> {
                try {
                    jsonData?.apply {
                        if (has("uid_list")) {
                            // getJSONArray throws if uid_list is not an array; the catch below
                            // turns that into -9. Elements are read with optString, so non-string
                            // entries become their string form.
                            val uidJsonArray = getJSONArray("uid_list")
                            val uidList = Array(uidJsonArray.length(),{""})
                            for (i in 0 until uidJsonArray.length()) {
                                uidList.set(i, uidJsonArray.optString(i))
                            }
                            return requestUsersInfoWithUidList(uidList, asyncRequestUsersCallback(subPath, listener))
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }

                -9
            }
            "guest/auth" -> {
                // Each Param-backed branch follows the same pattern: a fresh Param object is
                // filled by toDataModel from jsonData and passed to the matching request method. A
                // null jsonData, or an exception from toDataModel, falls through to -9.
                guestAuthParam = SocialHive.GuestAuthParam()
                jsonData?.apply {
                    try {
                        guestAuthParam.toDataModel(this)

                        return requestGuestAuth(guestAuthParam, listener)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }

                -9
            }
            "social/connect" -> {
                return requestSocialConnect(jsonData, listener)
            }
            "friends/reject_request" -> {
                friendsRejectRequestParam = SocialHive.FriendsRejectRequestParam()
                jsonData?.apply {
                    try {
                        friendsRejectRequestParam.toDataModel(this)

                        return requestFriendsReject(friendsRejectRequestParam, listener)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }

                -9
            }
            "savedata/download" -> {
                return requestDownloadSaveData(listener)
            }
            "savedata/upload" -> {
                uploadSaveDataParam = SocialHive.UploadSaveDataParam()
                jsonData?.apply {
                    try {
                        uploadSaveDataParam.toDataModel(this)

                        return requestUploadSaveData(uploadSaveDataParam, listener)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }

                -9
            }
            "upload/image_with_json" -> {
                uploadImageParam = SocialHive.UploadImageParam()
                jsonData?.apply {
                    try {
                        uploadImageParam.toDataModel(this)

                        return requestUploadImage(uploadImageParam, listener)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }

                -9
            }
            "wall/write" -> {
                wallWriteParam = SocialHive.WallWriteParam()
                jsonData?.apply {
                    try {
                        wallWriteParam.toDataModel(this)

                        return requestWallWrite(wallWriteParam, listener)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }

                -9
            }
            "friends/facebook" -> {
                friendsFacebookRequestParam = SocialHive.FriendsFacebookRequestParam()
                jsonData?.apply {
                    try {
                        friendsFacebookRequestParam.toDataModel(this)

                        return requestFriendsFacebook(friendsFacebookRequestParam, listener)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }

                -9
            }
            "user/me/notifications" -> {
                return requestUserMeNotification(listener)
            }
            "friends/receive_list" -> {
                friendsReceiveListParam = SocialHive.FriendsReceiveListParam()
                jsonData?.apply {
                    try {
                        friendsReceiveListParam.toDataModel(this)

                        return requestFriendsReceiveList(friendsReceiveListParam, listener)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }

                -9
            }
            "friends/request" -> {
                friendsRequestParam = SocialHive.FriendsRequestParam()
                jsonData?.apply {
                    try {
                        friendsRequestParam.toDataModel(this)

                        return requestFriends(friendsRequestParam, listener)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }

                -9
            }
            "savedata/delete" -> {
                return requestDeleteSaveData(listener)
            }
            "message/get_invitations" -> {
                getFriendsParam = SocialHive.GetFriendsParam()
                jsonData?.apply {
                    try {
                        getFriendsParam.toDataModel(this)

                        // jsonData is parsed into a GetFriendsParam, the same type getFriends
                        // takes, and the listener is wrapped with a subPath-keyed callback.
                        return getInvitations(getFriendsParam, asyncRequestInvitationsCallback(subPath, listener))
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }

                -9
            }
            "message/write" -> {
                messageContent = SocialHive.MessageContent()
                jsonData?.apply {
                    try {
                        messageContent.toDataModel(this)

                        // Routes to sendMessageExWithUid, so the parsed content must already carry
                        // uid and message; vids are not resolved on this path.
                        return sendMessageExWithUid(messageContent, asyncRequestMessageWriteCallback(subPath, listener))
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }

                -9
            }
            "guest/status_savedata" -> {
                guestStatusSaveDataParam = SocialHive.GuestStatusSaveDataParam()
                jsonData?.apply {
                    try {
                        guestStatusSaveDataParam.toDataModel(this)

                        return requestGuestStatusSaveData(guestStatusSaveDataParam, listener)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }

                -9
            }
            else -> {
                // Remaining paths of the form user/<integer> go to getUserProfile with a hub
                // callback. Everything else is forwarded unchanged to requestUndefinedRequest.
                if (isUserHubUidApi(subPath))
                {
                    return getUserProfile(subPath, jsonData, asyncRequestUserHubCallback(subPath, listener))
                }
                else {
                    return requestUndefinedRequest(subPath, listener)
                }
            }
        }
    }

    private fun isUserHubUidApi(subPath: String): Boolean {
        LoggerImpl.i("isUserHubUidApi")
        val paramList = subPath.split("/")
        // True only when the first segment is exactly "user" and the second parses as an Int.
        // "user/123" and "user/123/x" match; "user/me" and "users/1" do not. A second segment
        // outside Int range, such as 9999999999, also fails toIntOrNull.
        return if (paramList.size >= 2 && paramList[0] == "user" && paramList[1].toIntOrNull() != null) {
            true
        } else {
            false
        }
    }

    internal fun getSocialDialogResultJson(result: ResultAPI, jsonData: JSONObject?) : JSONObject {
        LoggerImpl.i("getSocialDialogResultJson")
        // A jsonData passed in is modified in place and returned; when it is null, a fresh object
        // is used.
        var resultJson = jsonData ?: JSONObject()
        try {
            // error_msg is written first, so it is present even on the early return below.
            resultJson.put("error_msg", result.errorMessage)
            if (resultJson.has("error_code")) {
                // An existing error_code of 1801 is returned untouched. Any other existing code
                // can still be overwritten below.
                if (resultJson.optInt("error_code", -1) == 1801) {
                    return resultJson
                }
            }

            // Only SUCCESS, UNKNOWN and CANCELED are translated, to 0, 1100 and 2001 respectively.
            // Any other result keeps whatever error_code jsonData already had, or none.
            if (result.errorCode == ResultAPI.SUCCESS) {
                resultJson.put("error_code", 0)
            } else if (result.errorCode == ResultAPI.UNKNOWN) {
                resultJson.put("error_code", 1100)
            } else if (result.errorCode == ResultAPI.CANCELED) {
                resultJson.put("error_code", 2001)
            }
        } catch (e: Exception) {
            LoggerImpl.i("getSocialDialogResultJson, exception : $e")
        }

        return resultJson
    }

    /**
     * Show Auth/Hub dialog.
     * @param loginType - login web view type.
     * @param jsonData - Parameters for the dialog. (Nullable, Optional)
     * @param listener - Callback after Auth/Hub is closed.
     */
    fun authHub(loginType: AuthLoginWebviewType, jsonData: JSONObject?, listener: SocialHive.ShowPeppermintDialogListener) : Int {
        // A call made while any hub flow holds the shared flag returns -8 without launching
        // anything and without calling the listener.
        if (isAuthHubInProgress) {
            LoggerImpl.i("authHub is already process")
            return -8
        }

        isAuthHubInProgress = true

        // needToLoginCheck is true when Property holds no PEPPERMINT value, either null or empty.
        // It becomes the hive_ui_clear_background extra.
        var needToLoginCheck = TextUtils.isEmpty(Property.INSTANCE.getValue(SocialKeys.PEPPERMINT))
        val intent = Intent().apply {
            // After setAuthDialogClear has been called, the extra is not put on the intent at all.
            if (!getAuthDialogClear()) {
                putExtra("hive_ui_clear_background", needToLoginCheck)
            }
        }

        // 0 only means the launch was requested; the outcome reaches listener through
        // authHubLifecycle together with loginType and jsonData.
        HiveUiActivity.launch(HiveActivity.recentActivity as Context, intent, authHubLifecycle(loginType, jsonData, listener))
        LoggerImpl.i("authHub return ResultAPI.PeppermintErrCode.HUB_E_SUCCESS")
        return 0
    }

    fun logoutHub(listener: SocialHive.ShowPeppermintDialogListener) : Int {
        if (isAuthHubInProgress) {
            LoggerImpl.i("logoutHub is already process")
            return -8
        }

        isAuthHubInProgress = true

        // Unlike authHub, the clear-background extra is always put here, whatever
        // getAuthDialogClear returns.
        var needToLoginCheck = TextUtils.isEmpty(Property.INSTANCE.getValue(SocialKeys.PEPPERMINT))
        val intent = Intent().apply {
            putExtra("hive_ui_clear_background", needToLoginCheck)
        }

        HiveUiActivity.launch(HiveActivity.recentActivity as Context, intent, logoutHubLifecycle(listener))
        LoggerImpl.i("logoutHub return ResultAPI.PeppermintErrCode.HUB_E_SUCCESS")
        return 0
    }

    private fun showTransparentView(jsonData: JSONObject?) : Boolean {
        if (jsonData == null) {
            return false
        }

        if (jsonData.has("showGuestLogin")) {
            return true
        }

        return false
    }

    fun guestAcquireUid(listener: SocialHive.ShowPeppermintDialogListener) : Int {
        if (isAuthHubInProgress) {
            LoggerImpl.i("guestAcquireUid is already process")
            return -8
        }

        isAuthHubInProgress = true

        // Goes through showGuestApiDialog, which sets hive_ui_clear_background to false, and holds
        // the same in-progress flag as authHub.
        showGuestApiDialog(UrlManager.SocialWeb.guestAcquire, guestAcquireUidCallback(listener))
        LoggerImpl.i("logoutHub return ResultAPI.PeppermintErrCode.HUB_E_SUCCESS")

        return 0
    }

    fun guestBind(guestUid: String, candidateUid: String, listener: SocialHive.ShowPeppermintDialogListener) : Int {
        if (isAuthHubInProgress) {
            LoggerImpl.i("guestBind is already process")
            return -8
        }

        isAuthHubInProgress = true

        // The URL is UrlManager.SocialWeb.guestBind followed by /<guestUid>/<candidateUid>, with
        // both ids appended as given.
        showGuestApiDialog(UrlManager.SocialWeb.guestBind + "/" + guestUid + "/" + candidateUid, guestBindCallback(listener))
        LoggerImpl.i("guestBind return ResultAPI.PeppermintErrCode.HUB_E_SUCCESS")

        return 0
    }

    /**
     * Show social dialog for the given sub path.
     */
    fun showHiveDialog(subpath: String, listener: SocialHive.ShowHiveDialogDataListener) : Int {
        if (AuthImpl.isInitialize() == false) {
            listener.onShowHiveDialogWithData(ResultAPI(ResultAPI.NEED_INITIALIZE, ResultAPI.Code.SocialHIVENotInitialized, ""), null)
            return -9
        }

        LoggerImpl.i("showHiveDialog subpath : $subpath")
        // Launches on the caller's thread, unlike the typed showHiveDialog overloads below, and
        // does not touch isAuthHubInProgress.
        showHiveSocialDialog(subpath, listener)

        return 0
    }

    internal fun getUrlWithSubpath(subpath: String) : String {
        // Only "message" has its own URL; any other subpath is appended to
        // UrlManager.SocialWeb.undefinedRequest.
        return when (subpath) {
            "message" -> {
                UrlManager.SocialFriendWeb.message
            }
            else -> {
                UrlManager.SocialWeb.undefinedRequest + subpath
            }
        }
    }

    private fun showHiveSocialDialog(subpath: String, listener: SocialHive.ShowHiveDialogDataListener) {
        val intent = Intent().apply {
            // Socially launched dialogs always request a cleared background, while
            // showGuestApiDialog below always requests the opposite.
            putExtra("hive_ui_clear_background", true)
        }
        HiveUiActivity.launch(HiveActivity.recentActivity as Context, intent, showHiveSocialDialogLifecycle(subpath, listener))
    }

    private fun showGuestApiDialog(url: String, listener: SocialHive.ShowHiveDialogDataListener) {
        val intent = Intent().apply {
            putExtra("hive_ui_clear_background", false)
        }
        HiveUiActivity.launch(HiveActivity.recentActivity as Context, intent, showGuestApiDialogLifecycle(url, listener))
    }

    fun showHiveDialog(hiveDialogType: SocialHive.HiveDialogType, vid: String, additionalInfo: String?, listener: SocialHive.ShowHiveDialogListener) {
        if (!AuthImpl.isInitialize()) {
            LoggerImpl.d("[SocialHiveImpl] Need Auth initialize first.")
            listener.onShowHiveDialog(ResultAPI(ResultAPI.NEED_INITIALIZE, ResultAPI.Code.SocialHIVENotInitialized, ""))
            return
        }

        var peppermintToken = Property.INSTANCE.getValue(SocialKeys.PEPPERMINT)
        // Only MYINQUIRY needs the stored PEPPERMINT value. When it is blank, INVALID_SESSION is
        // reported on the caller's thread and no thread is started.
        if (hiveDialogType == SocialHive.HiveDialogType.MYINQUIRY) {
            if(peppermintToken.isNullOrBlank()) {
                LoggerImpl.d("[SocialHiveImpl] Need account log in first.")
                listener.onShowHiveDialog(ResultAPI(ResultAPI.INVALID_SESSION, ResultAPI.Code.SocialHIVEInvalidSession))
                return
            }
        }

        // findShowHiveDialogUrl may call LoginCenter and use the response at once, so URL lookup
        // and the launch run on this background thread.
        val function = Thread {
            val hiveDialogUrl = findShowHiveDialogUrl(hiveDialogType, vid)

            val intent = Intent().apply {
                putExtra("hive_ui_clear_background", true)
            }

            HiveUiActivity.launch(HiveActivity.recentActivity as Context, intent, object : OnActivityLifecycle() {
                // lateinit: the dialog is assigned in onCreate and used in onDestroy, so onDestroy
                // relies on onCreate having run first.
                lateinit var dialog: SocialDialog

                override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
                    super.onCreate(activity, savedInstanceState)
                    // This overload adapts to a result-only listener: the dialog's JSON data is
                    // dropped, and the hosting activity is finished right after the callback.
                    val socialDialogListener = object : SocialHive.ShowHiveDialogDataListener {
                        override fun onShowHiveDialogWithData(result: ResultAPI, data: JSONObject?) {
                            listener.onShowHiveDialog(result)
                            activity.finish()
                        }
                    }

                    // With no additionalInfo, CHATBOT passes an empty string as the extra
                    // argument, MYINQUIRY passes the dialog type instead of a URL, and every other
                    // type uses the plain URL constructor. Any non-null additionalInfo takes the
                    // string-extra constructor for every type.
                    dialog = if (additionalInfo == null) {
                        when (hiveDialogType) {
                            SocialHive.HiveDialogType.CHATBOT -> SocialDialog(activity, hiveDialogUrl, "", true, socialDialogListener)
                            SocialHive.HiveDialogType.MYINQUIRY -> SocialDialog(activity, hiveDialogType, true, socialDialogListener)
                            else -> SocialDialog(activity, hiveDialogUrl, true, socialDialogListener)
                        }
                    } else {
                        SocialDialog(activity, hiveDialogUrl, additionalInfo, true, socialDialogListener)
                    }
                    dialog.show()
                }

                override fun onDestroy(activity: Activity) {
                    // The dialog is dismissed here only while isCalledFinish, inherited from
                    // OnActivityLifecycle, is false.
                    if (!isCalledFinish) {
                        dialog.dismiss()
                    }
                    super.onDestroy(activity)
                }
            })
        }
        function.start()
    }

    /**
     * Same checks, threading and dialog choice as the overload above, but the listener also
     * receives the dialog's JSON data.
     */
    fun showHiveDialog(hiveDialogType: SocialHive.HiveDialogType, vid: String, additionalInfo: String?, listener: SocialHive.ShowHiveDialogDataListener) {
        if (!AuthImpl.isInitialize()) {
            LoggerImpl.d("[SocialHiveImpl] Need Auth initialize first.")
            listener.onShowHiveDialogWithData(ResultAPI(ResultAPI.NEED_INITIALIZE, ResultAPI.Code.SocialHIVENotInitialized, ""), null)
            return
        }

        var peppermintToken = Property.INSTANCE.getValue(SocialKeys.PEPPERMINT)
        if (hiveDialogType == SocialHive.HiveDialogType.MYINQUIRY) {
            if(peppermintToken.isNullOrBlank()) {
                LoggerImpl.d("[SocialHiveImpl] Need account log in first.")
                listener.onShowHiveDialogWithData(ResultAPI(ResultAPI.INVALID_SESSION, ResultAPI.Code.SocialHIVEInvalidSession), null)
                return
            }
        }

        val function = Thread {
            val hiveDialogUrl = findShowHiveDialogUrl(hiveDialogType, vid)

            val intent = Intent().apply {
                putExtra("hive_ui_clear_background", true)
            }

            HiveUiActivity.launch(HiveActivity.recentActivity as Context, intent, object : OnActivityLifecycle() {
                lateinit var dialog: SocialDialog

                override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
                    super.onCreate(activity, savedInstanceState)
                    val socialDialogListener = object : SocialHive.ShowHiveDialogDataListener {
                        override fun onShowHiveDialogWithData(result: ResultAPI, data: JSONObject?) {
                            // Both result and data are passed on unchanged before the hosting
                            // activity is finished.
                            listener.onShowHiveDialogWithData(result, data)
                            activity.finish()
                        }
                    }

                    dialog = if (additionalInfo == null) {
                        when (hiveDialogType) {
                            SocialHive.HiveDialogType.CHATBOT -> SocialDialog(activity, hiveDialogUrl, "", true, socialDialogListener)
                            SocialHive.HiveDialogType.MYINQUIRY -> SocialDialog(activity, hiveDialogType, true, socialDialogListener)
                            else -> SocialDialog(activity, hiveDialogUrl, true, socialDialogListener)
                        }
                    } else {
                        SocialDialog(activity, hiveDialogUrl, additionalInfo, true, socialDialogListener)
                    }
                    dialog.show()
                }

                override fun onDestroy(activity: Activity) {
                    if (!isCalledFinish) {
                        dialog.dismiss()
                    }
                    super.onDestroy(activity)
                }
            })
        }
        function.start()
    }

    private fun findShowHiveDialogUrl(hiveDialogType: SocialHive.HiveDialogType, vid: String) : String {
        // Types not listed below, MYINQUIRY among them, leave the URL empty; the MYINQUIRY dialog
        // is built from the type rather than a URL.
        var hiveDialogUrl = ""
        when (hiveDialogType) {
            SocialHive.HiveDialogType.HOME -> {
                hiveDialogUrl = UrlManager.SocialWeb.home
            }

            SocialHive.HiveDialogType.INQUIRY, SocialHive.HiveDialogType.CHATBOT -> {
                hiveDialogUrl = UrlManager.CustomerCenter.inquiry
            }

            SocialHive.HiveDialogType.GAME -> {
                hiveDialogUrl = UrlManager.SocialWeb.game
            }

            SocialHive.HiveDialogType.USER -> {
                hiveDialogUrl = UrlManager.SocialWeb.profile
            }

            SocialHive.HiveDialogType.MESSAGE -> {
                val messageUrl = UrlManager.SocialFriendWeb.message

                // For MESSAGE with a vid, hiveDialogUrl briefly holds a uid taken from the cache
                // or from LoginCenter. The URL then becomes messageUrl/view/<uid>, or the plain
                // message URL if no uid was found. For example, a cached profile with uid 42 gives
                // messageUrl + "/view/42".
                if (vid.isNotBlank()) {
                    val profileHive = HiveUserCache.getProfileByVID(vid)
                    if (profileHive == null) {
                        val request = AuthNetwork.LoginCenter.getUid(arrayListOf(vid))
                        val response = request.request() as GetUid
                        // The server uid is used only when the request succeeds and exactly one
                        // uid comes back.
                        if (response.response.isSuccess && response.response.uidList.size == 1) {
                            hiveDialogUrl = response.response.uidList.get(0)
                        }
                    } else {
                        hiveDialogUrl = profileHive.uid ?: ""
                    }

                    if (hiveDialogUrl.isNotBlank()) {
                        hiveDialogUrl = messageUrl + "/view/" + hiveDialogUrl
                    }
                    else {
                        hiveDialogUrl = messageUrl
                    }
                    LoggerImpl.i("SOCIAL_URL_TEST", hiveDialogUrl)
                }
                else {
                    hiveDialogUrl = messageUrl
                }
            }

            else -> {}
        }

        LoggerImpl.i("SOCIAL_URL_TEST", hiveDialogUrl)
        return hiveDialogUrl
    }

    /**
     * Get SOCIAL badgeCount.
     * @param listener - Callback with the badge count result.
     */
    fun getBadgeInfo(listener: SocialHive.SocialBadgeListener) {
        // Sends the same messageNotiCount request as requestMessageNotiCount, but without an
        // initialization check and with a badge-specific callback.
        HiveGraph.messageNotiCount(getBadgeInfoCallback(listener))
    }

    /**
     * Passed to authHub, which hands it on to authHubLifecycle to pick the login web view.
     */
    enum class AuthLoginWebviewType {
        HIVE,
        PGS
    }
}
