package com.galvivo.authv4.provider

import com.galvivo.AuthV4
import com.galvivo.HiveActivity
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.ui.HiveUiActivity
import android.content.Intent

/**
 * VK Provider: the login runs in a HiveUiActivity driven by AuthV4ProviderVKLoginLifecycle, which
 * stores the token and user here and answers providerLoginListener.
 */
internal object AuthV4ProviderVK : AuthV4ProviderAdapter(AuthV4.ProviderType.VK) {

    /** The VK app id configured for this app. */
    val VK_ID: String get() = ConfigurationImpl.vkAppId

    var providerLoginListener: ProviderLoginListener? = null

    /**
     * Login needs a non-blank VK app id; without one it answers at once with
     * AuthV4ProviderMissingKey and no activity is started.
     */
    override fun isProvisionalKey(): Boolean = VK_ID.isNotBlank()

    override fun login(listener: ProviderLoginListener) {
        LoggerImpl.i(AuthV4.TAG, "[Provider VK] login")
        if (!isProvisionalKey()) {
            toMainThread(ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.AuthV4ProviderMissingKey, "Provisional key does not exist"), listener)
            return
        }
        // Stored before the activity starts so the lifecycle can answer it; a second login before
        // the first ends replaces it.
        providerLoginListener = listener
        HiveUiActivity.launch(HiveActivity.getRecentActivity(), Intent(), AuthV4ProviderVKLoginLifecycle())
    }

    override fun logout(listener: ProviderLogoutListener) {
        LoggerImpl.i(AuthV4.TAG, "[Provider VK] logout")
        // Logout only clears local state (token, user id, logged-in flag) and always reports
        // success.
        setUserToken(null)
        myProviderInfo.providerUserId = ""
        setLogIn(false)
        toMainThread(ResultAPI(), listener)
    }
}
