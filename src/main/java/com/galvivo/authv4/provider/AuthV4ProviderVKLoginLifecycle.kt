/*
 * Runs the VK SDK login inside a UI activity and reports the outcome to the listener stored on
 * AuthV4ProviderVK. onCreate starts the login with four scopes. On success it stores the token,
 * user id and app id, marks the provider logged in, notifies the listener and finishes the
 * activity. On failure it notifies the listener with an error and finishes the activity. onDestroy
 * reports a cancel only when isCalledFinish() is false.
 */
package com.galvivo.authv4.provider

import android.app.Activity
import android.os.Bundle
import androidx.activity.ComponentActivity
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.ui.OnActivityLifecycle
import com.vk.api.sdk.VK
import com.vk.api.sdk.auth.VKAuthenticationResult
import com.vk.api.sdk.auth.VKScope

/**
 * VK 로그인 Ui Activity Lifecycle
 */
internal class AuthV4ProviderVKLoginLifecycle: OnActivityLifecycle() {

    override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
        super.onCreate(activity, savedInstanceState)

        // This activity should be ComponentActivity !!
        if (activity !is ComponentActivity) {
            // VK.login needs a ComponentActivity, so any other host is closed before any login
            // starts.
            activity.finish()
            return
        }

        VK.login(activity) {
            if (it is VKAuthenticationResult.Success) {
                LoggerImpl.i("VK", "login() is Success.")
                it.token.apply {
                    AuthV4ProviderVK.setUserToken(accessToken)
                    AuthV4ProviderVK.myProviderInfo.providerUserId = userId.toString()
                    AuthV4ProviderVK.myProviderInfo.providerAppId = AuthV4ProviderVK.VK_ID
                    AuthV4ProviderVK.setLogIn(true)
                    AuthV4ProviderAdapter.toMainThread(ResultAPI(), AuthV4ProviderVK.providerLoginListener)
                    // Cleared after reporting, so this listener is not called a second time.
                    AuthV4ProviderVK.providerLoginListener = null
                }
                activity.finish()
            } else if (it is VKAuthenticationResult.Failed) {
                "login() is Failed. exception: ${it.exception}".let { msg ->
                    LoggerImpl.i("VK", msg)
                    AuthV4ProviderAdapter.toMainThread(ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.AuthV4VKResponseError, msg), AuthV4ProviderVK.providerLoginListener)
                    AuthV4ProviderVK.providerLoginListener = null
                    activity.finish()
                }
            }
        }.launch(arrayListOf(VKScope.FRIENDS, VKScope.WALL, VKScope.EMAIL, VKScope.OFFLINE))
    }

    override fun onDestroy(activity: Activity) {

        // A false isCalledFinish() means neither login branch finished the activity, for example
        // because the user left the screen, so this is treated as a cancel.
        if (!isCalledFinish()) {
            AuthV4ProviderAdapter.toMainThread(ResultAPI(ResultAPI.CANCELED, ResultAPI.Code.AuthV4VKCancelLogin), AuthV4ProviderVK.providerLoginListener)
            AuthV4ProviderVK.providerLoginListener = null
        }

        super.onDestroy(activity)
    }

}
