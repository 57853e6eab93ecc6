/*
 * Connects the SocialV4 provider interface to SocialFacebookImpl for the Facebook provider type.
 * Most methods pass the caller's listener to the matching SocialFacebookImpl call through an
 * adapter lambda. Any Int that call returns is handed back unchanged, and profiles or message
 * results are converted on the way back. The handleSocial…Scheme methods build a JSONObject with
 * "service" and "type" keys, plus "error_code" unless an exception is caught first. The listener
 * always receives it, even when a put throws. Photo sharing first logs in if there is no
 * connection, then does its work inside a HiveUiActivity launched from the most recent activity.
 */
package com.galvivo.social.provider

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.util.Base64
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.login.LoginResult
import com.galvivo.HiveActivity
import com.galvivo.ResultAPI
import com.galvivo.SocialFacebook
import com.galvivo.SocialV4
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.social.SocialFacebookImpl
import com.galvivo.ui.HiveUiActivity
import com.galvivo.ui.OnActivityLifecycle
import org.json.JSONArray
import org.json.JSONObject

object SocialV4ProviderFacebook : SocialV4ProviderAdapter(SocialV4.ProviderType.FACEBOOK)
{
    init
    {
        // The object is created, and registers itself, only when it is first referenced. This puts
        // it in providerMap under its provider type and replaces any earlier entry for that key.
        providerMap[providerType] = this
    }

    override fun sharePhoto(listener: SharePhotoListener)
    {
        // The photos are shared from a separate UI activity, which finishes itself afterwards
        val sharePhotoLifecycle = object : OnActivityLifecycle()
        {
            override fun onCreate(activity: Activity, savedInstanceState: Bundle?)
            {
                // A null photo request becomes an empty array. The share call then gets zero
                // photos, and the listener receives that empty array rather than null.
                val photos = listener.requestFacebookPhoto() ?: emptyArray()
                LoggerImpl.i("ProviderFacebook sharePhoto images:${photos.size}")

                SocialFacebookImpl.getInstance().sharePhoto(*photos) { result, images ->
                    LoggerImpl.i("ProviderFacebook sharePhoto result:$result, images:${images?.size ?: 0}")

                    // The listener gets the photos that were requested alongside the images the
                    // share call reports. Finishing the activity after reporting closes the screen
                    // that was launched for the share.
                    listener.onResult(result, photos, images)
                    activity.finish()
                }
            }
        }

        // Without a connection, the share waits on a login. Only a successful connect launches the
        // share activity. Cancel or error reports RESULT_API_ERROR with null photo and image
        // arrays, and no activity is opened.
        if (SocialFacebookImpl.getInstance().isConnected == false)
        {
            LoggerImpl.i("ProviderFacebook is not connected")
            SocialFacebookImpl.getInstance().connect(object : FacebookCallback<LoginResult>
            {
                override fun onSuccess(result: LoginResult)
                {
                    // The launch uses HiveActivity.recentActivity as read when login completes, so
                    // the share screen opens over whichever activity is current at that moment.
                    HiveUiActivity.launch(HiveActivity.recentActivity, sharePhotoLifecycle)
                }

                override fun onCancel()
                {
                    listener.onResult(ResultAPI(ResultAPI.RESULT_API_ERROR, "Facebook connect cancelled"), null, null)
                }

                override fun onError(error: FacebookException)
                {
                    listener.onResult(ResultAPI(ResultAPI.RESULT_API_ERROR, "Facebook connect failed: ${error.message}"), null, null)
                }
            })
        }
        else
        {
            HiveUiActivity.launch(HiveActivity.recentActivity, sharePhotoLifecycle)
        }
    }

    override fun getServiceName(): String
    {
        return "facebook"
    }

    override fun getMyFacebookProfile(listener: SocialV4FacebookProfileListener)
    {
        // A null profile list stays null rather than becoming empty. Otherwise each profile is
        // converted by SocialFacebookProfileAdapter, keeping its order.
        SocialFacebookImpl.getInstance().getMyProfile(SocialFacebook.ProfileListener { result, profiles ->

            listener.onResult(result, profiles?.map(SocialFacebookProfileAdapter))
        })
    }

    override fun isRunningInCloud(): Boolean = false

    override fun requestUserTokenWithResponseCallback(listener: SocialV4RequestListener): Int
    {
        // The Int from SocialFacebookImpl is returned unchanged, as in every method here that
        // returns Int.
        return SocialFacebookImpl.getInstance().requestUserTokenWithResponseCallback(SocialFacebook.SocialRequestListener { result, resultData ->

            listener.onResult(result, resultData)
        })
    }

    override fun requestInvitationList(listener: SocialV4RequestListener)
    {
        SocialFacebookImpl.getInstance().requestInvitationList(SocialFacebook.SocialRequestListener { result, resultData ->

            listener.onResult(result, resultData)
        })
    }

    override fun setFacebookPermissions(jsonObject: JSONObject?, listener: SocialV4RequestListener): Int
    {
        return SocialFacebookImpl.getInstance().setFacebookPermissions(jsonObject, SocialFacebook.SocialRequestListener { result, json ->

            listener.onResult(result, json)
        })
    }

    override fun getFacebookFriends(listener: SocialV4FacebookProfileListener)
    {
        LoggerImpl.i("ProviderFacebook getFacebookFriends")
        // The result is logged before it is forwarded. Profiles are converted just as in
        // getMyFacebookProfile, and a null list stays null.
        SocialFacebookImpl.getInstance().getFriends(SocialFacebook.ProfileListener { result, profiles ->

            LoggerImpl.i("ProviderFacebook getFacebookFriends ProfileListener callback  result = ${result}")

            listener.onResult(result, profiles?.map(SocialFacebookProfileAdapter))
        })
    }

    override fun sendMessageFacebook(messageContents: SocialV4FacebookMessage, listener: SendMessageFacebookListener)
    {
        // Copies the four message fields into the SocialFacebookMessage type that
        // SocialFacebookImpl expects; no other fields are set.
        val socialFacebookMessage = SocialFacebook.SocialFacebookMessage().apply {
            this.recipients = messageContents.recipients
            this.data = messageContents.data
            this.dialogTitle = messageContents.dialogTitle
            this.message = messageContents.message
        }

        SocialFacebookImpl.getInstance().sendMessageFacebook(socialFacebookMessage, SocialFacebook.SendMessageFacebookListener { result, sendingResultFacebooks ->

            listener.onResult(result, sendingResultFacebooks?.map { invitation ->

                invitation.map {
                    JSONObject().put("socialId", it.key).put("status", it.value)
                }
            })
        })
    }

    override fun showInvitationDialog(inviteContents: SocialV4FacebookMessage, listener: ShowInvitationDialogListener)
    {
        // This is the same four-field copy as in sendMessageFacebook, so a change to the message
        // fields must be made in both places.
        val socialFacebookMessage = SocialFacebook.SocialFacebookMessage().apply {
            this.recipients = inviteContents.recipients
            this.data = inviteContents.data
            this.dialogTitle = inviteContents.dialogTitle
            this.message = inviteContents.message
        }

        SocialFacebookImpl.getInstance().showInvitationDialog(socialFacebookMessage, SocialFacebook.ShowInvitationDialogListener { result, postings ->

            listener.onResult(result, postings)
        })
    }

    override fun postFacebookWithContentURL(contentURL: String, listener: PostFacebookListener)
    {
        // The listener receives the result and posting id from postFacebook exactly as given.
        SocialFacebookImpl.getInstance().postFacebook(contentURL, SocialFacebook.PostFacebookListener { result, postingId ->

            listener.onResult(result, postingId)

        })
    }

    override fun queryWithParams(params: JSONObject?, listener: SocialV4RequestListener)
    {
        SocialFacebookImpl.getInstance().queryWithParams(params, SocialFacebook.SocialRequestListener { result, resultData ->

            listener.onResult(result, resultData)
        })
    }

    override fun sendBusinessModel(listener: SocialV4RequestListener)
    {
        SocialFacebookImpl.getInstance().sendBusinessModel(SocialFacebook.SocialRequestListener { result, resultData ->

            listener.onResult(result, resultData)
        })
    }

    override fun requestReceivedInvite(params: JSONObject?, listener: SocialV4RequestListener): Int {
        return SocialFacebookImpl.getInstance().requestReceivedInvite(params, SocialFacebook.SocialRequestListener { result, resultData ->

            listener.onResult(result, resultData)
        })
    }

    override fun requestUserProfileImage(params: JSONObject?, listener: SocialV4RequestListener): Int
    {
        return SocialFacebookImpl.getInstance().requestUserProfileImage(params, SocialFacebook.SocialRequestListener { result, resultData ->

            listener.onResult(result, resultData)
        })
    }

    override fun requestConnect(listener: SocialV4RequestListener): Int {
        return SocialFacebookImpl.getInstance().requestConnect(SocialFacebook.SocialRequestListener { result, resultData ->

            listener.onResult(result, resultData)
        })
    }

    override fun isLogin(): Boolean
    {
        return SocialFacebookImpl.isLogin()
    }

    override fun logout(listener: SocialV4RequestListener): Int
    {
        return SocialFacebookImpl.getInstance().logout(SocialFacebook.SocialRequestListener { result, resultData ->

            listener.onResult(result, resultData)
        })
    }

    override fun isConnected(): Boolean
    {
        return SocialFacebookImpl.getInstance().isConnected
    }

    override fun isAuthorized(listener: SocialV4RequestListener): Int
    {
        return SocialFacebookImpl.getInstance().isAuthorized(SocialFacebook.SocialRequestListener { result, resultData ->

            listener.onResult(result, resultData)
        })
    }

    override fun disconnect()
    {
        SocialFacebookImpl.getInstance().disconnect()
    }

    /**
     * Decodes Base64 text without line wrapping into bytes, then decodes those bytes into a
     * Bitmap. BitmapFactory returns null for bytes it cannot decode. Any exception thrown along
     * the way is logged at debug level and also gives null.
     */
    fun convertStringToBitmap(encodedString: String?): Bitmap?
    {
        return try
        {
            val decodedBytes = Base64.decode(encodedString, Base64.NO_WRAP)
            BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.size)
        }
        catch (e: Exception)
        {
            LoggerImpl.d("Failed convertStringToBitmap(). \nerror: ${e.message}")
            null
        }
    }

    override fun handleSocialIsAuthorizedScheme(listener: SocialSchemeListener)
    {
        // The reply is built synchronously from isConnected(). Its error_code is always 0, and
        // is_authorized is 1 when connected, else 0.
        val result = JSONObject()

        try
        {
            result.put("service", getServiceName())
            result.put("type", "social/is_authorized")
            result.put("error_code", 0)
            result.put("is_authorized", if (isConnected()) 1 else 0)
        }
        catch (e: Exception)
        { LoggerImpl.w("handleSocialIsAuthorizedScheme e:${e.message}")}

        listener.onResult(result)
    }

    override fun handleSocialLogoutScheme(listener: SocialSchemeListener)
    {
        val result = JSONObject()

        try
        {
            result.put("service", getServiceName())
            result.put("type", "social/logout")
            result.put("error_code", 0)

            // Only a connected session is disconnected, so result 1 means a disconnect was issued
            // and 0 means nothing was done. If a put throws, the keys already added are still
            // sent.
            if (isConnected())
            {
                disconnect()
                result.put("result", 1)
            }
            else
            { result.put("result", 0)}
        }
        catch (e: Exception)
        { LoggerImpl.w("handleSocialLogoutScheme e:${e.message}")}

        listener.onResult(result)
    }

    override fun handleSocialRequestUserTokenScheme(listener: SocialSchemeListener)
    {
        // Fetches the user's own profile only to test the session; the profile list itself is not
        // read. On success, the token and application id are read from SocialFacebookImpl at
        // callback time, with error_code 0. On failure, only error_code -9 is added.
        SocialFacebookImpl.getInstance().getMyProfile(SocialFacebook.ProfileListener { result, profiles ->
            val json = JSONObject()

            try
            {
                json.put("service", getServiceName())
                json.put("type", "social/request_user_token")

                if (result.isSuccess)
                {
                    json.put("token", SocialFacebookImpl.getInstance().accessToken)
                    json.put("appid", SocialFacebookImpl.getInstance().applicationId)
                    json.put("error_code", 0)
                }
                else
                { json.put("error_code", -9)}
            }
            catch (e: Exception)
            { LoggerImpl.w("handleSocialRequestUserTokenScheme e:${e.message}")}

            listener.onResult(json)
        })
    }

    override fun handleSocialRequestUserProfileScheme(listener: SocialSchemeListener)
    {
        SocialFacebookImpl.getInstance().getMyProfile(SocialFacebook.ProfileListener { result, profiles ->
            val json = JSONObject()

            try
            {
                json.put("service", getServiceName())
                json.put("type", "social/request_user_profile")

                // The reply requires exactly one profile. A null list, an empty list or two
                // profiles all give error_code -101, with no uid or email.
                if (result.isSuccess && !profiles.isNullOrEmpty() && profiles.size == 1)
                {
                    val profile = profiles[0]

                    json.put("uid", profile.uid)
                    json.put("email", profile.email)
                    json.put("error_code", 0)
                }
                else
                { json.put("error_code", -101)}
            }
            catch (e: Exception)
            { LoggerImpl.w("handleSocialRequestUserProfileScheme e:${e.message}")}

            listener.onResult(json)
        })
    }

    override fun handleSocialRequestFriendsScheme(listener: SocialSchemeListener)
    {
        SocialFacebookImpl.getInstance().getFriends(SocialFacebook.ProfileListener { result, profiles ->
            val json = JSONObject()

            try
            {
                json.put("service", getServiceName())
                json.put("type", "social/request_friends")

                // Every friend goes in "friends", as in the Google provider's friends scheme.
                if (result.isSuccess && profiles != null)
                {
                    // Each friend becomes one {"uid","email"} object, in order, so three friends
                    // give a three-element array. A failed result or a null list gives error_code
                    // -101 and no friends key.
                    json.put("friends", JSONArray(profiles.map { JSONObject().put("uid", it.uid).put("email", it.email) }))
                    json.put("error_code", 0)
                }
                else
                { json.put("error_code", -101)}
            }
            catch (e: Exception)
            { LoggerImpl.w("handleSocialRequestFriendsScheme e:${e.message}")}

            listener.onResult(json)
        })
    }
}
