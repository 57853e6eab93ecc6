/*
 * Connects the SocialV4 provider interface to SocialGoogleImpl for the Google provider type, and
 * registers itself in providerMap when first referenced. Profile, friend, connect and
 * authorization calls pass an adapter lambda to SocialGoogleImpl and return its Int unchanged.
 * Profiles are converted through SocialGoogleProfileAdapter. The scheme handlers answer with a
 * JSONObject whose "service" is "googleplus", and the listener is always called, even after a
 * caught exception.
 */
package com.galvivo.social.provider

import com.galvivo.SocialGoogle
import com.galvivo.SocialV4
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.social.SocialGoogleImpl
import org.json.JSONArray
import org.json.JSONObject

object SocialV4ProviderGoogle: SocialV4ProviderAdapter(SocialV4.ProviderType.GOOGLE)
{
    init
    {
        providerMap[providerType] = this
    }

    /**
     * This name is sent as the "service" value in every scheme reply below.
     */
    override fun getServiceName(): String = "googleplus"

    override fun getPlayerName(): String = SocialGoogleImpl.getInstance().playerName

    override fun getMyGoogleProfile(listener: SocialV4GoogleProfileListener): Int
    {
        // A null profile list stays null rather than becoming empty; otherwise each profile is
        // converted in order.
        return SocialGoogleImpl.getInstance().getMyProfile(SocialGoogleImpl.SocialProfileGoogleListener { result, profiles ->

            listener.onResult(result, profiles?.map(SocialGoogleProfileAdapter))
        })
    }

    override fun getGoogleFriends(listener: SocialV4GoogleProfileListener): Int
    {
        return SocialGoogleImpl.getInstance().getFriends(SocialGoogleImpl.SocialProfileGoogleListener { result, profiles ->

            listener.onResult(result, profiles?.map(SocialGoogleProfileAdapter))
        })
    }

    override fun requestSocialConnect(listener: SocialV4RequestListener): Int
    {
        return SocialGoogleImpl.getInstance().requestSocialConnect(SocialGoogle.SocialRequestListener { result, resultData ->

            listener.onResult(result, resultData)
        })
    }

    override fun isConnected(): Boolean
    {
        return SocialGoogleImpl.getInstance().isConnected
    }

    override fun isAuthorized(listener: SocialV4RequestListener): Int
    {
        return SocialGoogleImpl.getInstance().isAuthorized(SocialGoogle.SocialRequestListener { result, resultData ->

            listener.onResult(result, resultData)
        })
    }

    override fun disconnect()
    {
        SocialGoogleImpl.getInstance().disconnect()
    }

    override fun handleSocialIsAuthorizedScheme(listener: SocialSchemeListener)
    {
        val result = JSONObject()

        try
        {
            result.put("service", getServiceName())
            result.put("type", "social/is_authorized")
            result.put("error_code", 0)
            // The reply is built synchronously with error_code 0, and is_authorized is 1 only
            // while SocialGoogleImpl reports a connection.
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

            // Disconnects only a connected session, so result 1 means a disconnect was issued and
            // 0 means there was nothing to do.
            if(isConnected())
            {
                disconnect()
                result.put("result", 1)
            }

            else
            {
                result.put("result", 0)
            }
        }
        catch (e: Exception)
        {
            LoggerImpl.w("handleSocialLogoutScheme e:${e.message}")
        }

        listener.onResult(result)
    }

    override fun handleSocialRequestUserProfileScheme(listener: SocialSchemeListener)
    {
        SocialGoogleImpl.getInstance().getMyProfile(SocialGoogleImpl.SocialProfileGoogleListener { result, profiles ->
            val json = JSONObject()

            try
            {
                json.put("service", getServiceName())
                json.put("type", "social/request_user_profile")

                // Exactly one profile gives uid, email, username and picture, all taken from it,
                // with error_code 0. A null list, an empty list or several profiles give -101
                // instead.
                if(result.isSuccess && !profiles.isNullOrEmpty() && profiles.size == 1)
                {
                    val profile = profiles[0]

                    json.put("uid", profile.userId)
                    json.put("email", profile.email)
                    json.put("username", profile.displayName)
                    json.put("picture", profile.profileImageUrl)

                    json.put("error_code", 0)
                }

                else
                {
                    json.put("error_code", -101)
                }
            }
            catch (e: Exception)
            {
                LoggerImpl.w("handleSocialRequestUserProfileScheme e:${e.message}")
            }
            listener.onResult(json)
        })
    }

    override fun handleSocialRequestFriendsScheme(listener: SocialSchemeListener)
    {
        // Answered synchronously without querying SocialGoogleImpl. The reply always has an empty
        // "friends" array and, unlike the other schemes here, no "error_code" key.
        val json = JSONObject()

        try
        {
            json.put("service", getServiceName())
            json.put("type", "social/request_friends")
            json.put("friends", JSONArray())
        }
        catch (e: Exception)
        { LoggerImpl.w("handleSocialRequestFriendsScheme e:${e.message}")}

        listener.onResult(json)
    }
}
