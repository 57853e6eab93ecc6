/*
 * Adapts each provider callback of a social request into one JSONObject for a
 * SocialHive.SocialRequestListener. The adapters cover the facebook, googleplus and China scheme
 * listeners. Most adapters start from socialJson, which writes service, type, error_code and
 * error_msg. They then add the provider's answer text, profile fields or invited ids. The numbered
 * classes only fix the type string, or choose single-profile or friends layout, on a few shared
 * base classes. The ResultAPI given to the listener is the provider's own, unchanged.
 */
package com.galvivo

import com.galvivo.social.provider.SocialV4ProviderAdapter
import com.galvivo.social.provider.SocialV4ProviderAdapter.SocialV4FacebookProfile
import com.galvivo.social.provider.SocialV4ProviderAdapter.SocialV4GoogleProfile
import org.json.JSONArray
import org.json.JSONObject

// The answers of SocialHive.socialRequest's provider calls, as the JSON its listener gets:
// service, type, error_code (0, 2001 canceled, -9 failed), error_msg and the answer's fields.

private fun socialJson(service: String, type: String, result: ResultAPI, into: JSONObject = JSONObject()): JSONObject = into
    .put("service", service)
    .put("type", type)
    .put("error_code", if (result.isSuccess) 0 else if (result.errorCode == ResultAPI.CANCELED) 2001 else -9)
    .put("error_msg", result.errorMessage)

/** The provider's answer text (JSON) with the request's fields added. */
private fun socialJson(service: String, type: String, result: ResultAPI, responseData: String): JSONObject =
    socialJson(service, type, result, runCatching { JSONObject(responseData) }.getOrElse { JSONObject() })

/**
 * Returns the receiver, so it can fill a new object inside map or write into an existing one.
 */
private fun JSONObject.putProfile(uid: String, email: String, username: String, picture: String) =
    put("uid", uid).put("email", email).put("username", username).put("picture", picture)

internal open class SocialHiveFacebookRequest(private val type: String, private val listener: SocialHive.SocialRequestListener) :
    SocialV4ProviderAdapter.SocialV4RequestListener {
    // The answer text is parsed as a JSON object. Text that is not one, such as "" or an array,
    // gives an empty object, so only the four common fields remain. The common fields overwrite
    // same-named keys of the answer. On failure, errorCode CANCELED (-8) is written as error_code
    // 2001, and any other failure, such as NETWORK (-4), as -9.
    override fun onComplete(resultAPI: ResultAPI, responseData: String) =
        listener.onComplete(resultAPI, socialJson("facebook", type, resultAPI, responseData))
}

/**
 * friends picks the layout: true puts every profile in a "friends" array, false puts the first
 * profile's fields at the top level.
 */
internal open class SocialHiveFacebookProfileRequest(private val type: String, private val listener: SocialHive.SocialRequestListener, private val friends: Boolean) :
    SocialV4ProviderAdapter.SocialV4FacebookProfileListener {
    override fun onProfile(resultAPI: ResultAPI, profileList: ArrayList<SocialV4FacebookProfile>) {
        val json = socialJson("facebook", type, resultAPI)
        if (friends) {
            // One object per profile, in list order; an empty list gives "friends": [].
            json.put("friends", JSONArray(profileList.map { JSONObject().putProfile(it.uid, it.email, it.username, it.profileImageUrl) }))
        } else {
            // Profiles after the first are ignored. An empty list leaves only the four common
            // fields.
            profileList.firstOrNull()?.let { json.putProfile(it.uid, it.email, it.username, it.profileImageUrl) }
        }
        // The listener is called on failure too; error_code in the JSON then tells the kind of
        // failure.
        listener.onComplete(resultAPI, json)
    }
}

/** social/request_user_profile */
internal class SocialHiveSocialRequestFacebook1(apiName: String, listener: SocialHive.SocialRequestListener) : SocialHiveFacebookProfileRequest(apiName, listener, false)

/** social/invite_dialog: the users invited go in "to". */
internal class SocialHiveSocialRequestFacebook2(
    private val callbackData: JSONObject, private val apiName: String, private val listener: SocialHive.SocialRequestListener
) : SocialV4ProviderAdapter.ShowInvitationDialogListener {
    /**
     * callbackData itself is the base object, so the fields and "to" are written into that same
     * instance before it is passed on. A null list gives an empty "to" array.
     */
    override fun onShowInvitationDialog(resultAPI: ResultAPI, invitedUserList: List<String>?) =
        listener.onComplete(resultAPI, socialJson("facebook", apiName, resultAPI, callbackData).put("to", JSONArray(invitedUserList.orEmpty())))
}

/** social/received_invite */
internal class SocialHiveSocialRequestFacebook3(listener: SocialHive.SocialRequestListener) : SocialHiveFacebookRequest("social/received_invite", listener)

/** social/request_friends */
internal class SocialHiveSocialRequestFacebook4(apiName: String, listener: SocialHive.SocialRequestListener) : SocialHiveFacebookProfileRequest(apiName, listener, true)

/** social/user_profile_image */
internal class SocialHiveSocialRequestFacebook5(listener: SocialHive.SocialRequestListener) : SocialHiveFacebookRequest("social/user_profile_image", listener)

/** social/share_app_activity */
internal class SocialHiveSocialRequestFacebook6(private val apiName: String, private val listener: SocialHive.SocialRequestListener) :
    SocialV4ProviderAdapter.PostFacebookListener {
    /**
     * Nothing from the post reaches the listener beyond the four common fields.
     */
    override fun onPostFacebook(resultAPI: ResultAPI) = listener.onComplete(resultAPI, socialJson("facebook", apiName, resultAPI))
}

/** social/is_authorized */
internal class SocialHiveSocialRequestFacebook7(listener: SocialHive.SocialRequestListener) : SocialHiveFacebookRequest("social/is_authorized", listener)

/** social/connect */
internal class SocialHiveSocialRequestFacebook8(apiName: String, listener: SocialHive.SocialRequestListener) : SocialHiveFacebookRequest(apiName, listener)

/** social/request_user_token */
internal class SocialHiveSocialRequestFacebook9(listener: SocialHive.SocialRequestListener) : SocialHiveFacebookRequest("social/request_user_token", listener)

/** social/set_permission */
internal class SocialHiveSocialRequestFacebook10(listener: SocialHive.SocialRequestListener) : SocialHiveFacebookRequest("social/set_permission", listener)

/** social/request_user_profile of Google */
internal class SocialHiveSocialRequestGoogle1(private val apiName: String, private val listener: SocialHive.SocialRequestListener) :
    SocialV4ProviderAdapter.SocialV4GoogleProfileListener {
    /**
     * Google profiles are written under the same keys as Facebook ones: userId goes to uid and
     * displayName to username.
     */
    override fun onProfile(resultAPI: ResultAPI, profileList: ArrayList<SocialV4GoogleProfile>) {
        val json = socialJson("googleplus", apiName, resultAPI)
        profileList.firstOrNull()?.let { json.putProfile(it.userId, it.email, it.displayName, it.profileImageUrl) }
        listener.onComplete(resultAPI, json)
    }
}

/**
 * Same as SocialHiveFacebookRequest except that service is "googleplus".
 */
internal open class SocialHiveGoogleRequest(private val type: String, private val listener: SocialHive.SocialRequestListener) :
    SocialV4ProviderAdapter.SocialV4RequestListener {
    override fun onComplete(resultAPI: ResultAPI, responseData: String) =
        listener.onComplete(resultAPI, socialJson("googleplus", type, resultAPI, responseData))
}

/** social/is_authorized of Google */
internal class SocialHiveSocialRequestGoogle2(listener: SocialHive.SocialRequestListener) : SocialHiveGoogleRequest("social/is_authorized", listener)

/** social/connect of Google */
internal class SocialHiveSocialRequestGoogle3(apiName: String, listener: SocialHive.SocialRequestListener) : SocialHiveGoogleRequest(apiName, listener)

/** social/appexit of a China store: the provider's scheme answer as it is. */
internal class SocialHiveSocialRequestChina1(private val listener: SocialHive.SocialRequestListener) : SocialV4ProviderAdapter.SocialSchemeListener {
    /**
     * Always reported as a success with no message. The provider's object is passed on as it is,
     * without service, type or error fields.
     */
    override fun onResult(jsonObject: JSONObject) = listener.onComplete(ResultAPI(), jsonObject)
}
