/*
 * Signs users in and out through the HMS account service and exposes the account's token, union id
 * and profile through the adapter's shared fields (userToken, myProviderInfo, isLogIn, userName,
 * userProfileImage). The account service is created lazily the first time any operation needs it.
 * A login first tries silent sign-in, and only when that fails with an ApiException does it launch
 * the interactive sign-in activity. That activity's outcome comes back through onResult. Both
 * paths end in processLoginSuccess, or in an error sent to the listener stored by login, which is
 * cleared once it has been notified.
 */
package com.galvivo.authv4.provider

import android.content.Intent
import com.galvivo.AuthV4
import com.galvivo.HiveActivity
import com.galvivo.ResultAPI
import com.galvivo.ResultAPI.Code.*
import com.galvivo.analytics.logger.LoggerImpl
import com.huawei.hms.common.ApiException
import com.huawei.hms.support.account.AccountAuthManager
import com.huawei.hms.support.account.request.AccountAuthParams
import com.huawei.hms.support.account.request.AccountAuthParamsHelper
import com.huawei.hms.support.account.result.AuthAccount
import com.huawei.hms.support.account.service.AccountAuthService

object AuthV4ProviderHuawei : AuthV4ProviderAdapter(AuthV4.ProviderType.HUAWEI)
{
    /**
     * Stays null until isHuaweiInitialized obtains it; once set it is reused for every later call.
     */
    private var mAuthService: AccountAuthService? = null
    /**
     * Lazy, so requestCodeValue() is evaluated once and the same code is used both to launch
     * sign-in and to match it in onResult.
     */
    private val REQUEST_CODE by lazy { requestCodeValue().toInt() }
    private var isHuaweiInitialized = false
    /**
     * Cached by processLoginSuccess so getProfile can read the display name and avatar without
     * another request.
     */
    private var huaweiAccount : AuthAccount? = null

    private var providerLoginListener: AuthV4ProviderAdapter.ProviderLoginListener? = null

    override fun isProvisionalKey(): Boolean {
        return true
    }

    /**
     * Returns true once a service exists. If getService throws, the field stays null and false is
     * returned, so the next call tries again.
     */
    private fun isHuaweiInitialized(): Boolean {

        if (mAuthService == null) {
            try {
                mAuthService = AccountAuthManager.getService(HiveActivity.recentActivity, idParams)
            } catch (ex : Exception) {
                LoggerImpl.e(AuthV4.TAG, "[Provider Huawei] isHuaweiInitialized exception : $ex")
                return false
            }
        }
        return true
    }

    /**
     * A getter, so a new parameter set is built on each access. It requests id, access token,
     * profile and carrier id.
     */
    private val idParams: AccountAuthParams
        get() = AccountAuthParamsHelper(AccountAuthParams.DEFAULT_AUTH_REQUEST_PARAM)
            .setId()
            .setAccessToken()
            .setProfile()
            .setCarrierId()
            .createParams()

    override fun login(listener: ProviderLoginListener) {

        LoggerImpl.d(AuthV4.TAG, "[Provider Huawei] login")

        if (!isProvisionalKey()) {
            val apiResult = ResultAPI(
                ResultAPI.INVALID_PARAM,
                AuthV4ProviderMissingKey,
                "Provisional key does not exist"
            )
            toMainThread(apiResult, listener)
            return
        }

        if (!isHuaweiInitialized()) {
            val apiResult = ResultAPI(
                ResultAPI.NEED_INITIALIZE,
                AuthV4HuaweiNotInitialized,
                "Need initialize"
            )
            toMainThread(apiResult, listener)
            return
        }

        // Kept so the asynchronous success path or onResult can report to the caller after this
        // method returns.
        providerLoginListener = listener
        mAuthService?.silentSignIn()
            ?.addOnSuccessListener {
                LoggerImpl.d(AuthV4.TAG, "[Provider Huawei] silentSignInByHwId : isSuccess")
                processLoginSuccess(it)
            }
            ?.addOnFailureListener {
                // Only an ApiException falls back to the interactive flow. Its result is delivered
                // later to onResult under REQUEST_CODE.
                if (it is ApiException) {
                    LoggerImpl.d(AuthV4.TAG, "[Provider Huawei] silentSignInByHwId : fail ${it.statusCode}")
                    val intent = mAuthService!!.signInIntent
                    intent.putExtra("intent.extra.isfullscreen", true)
                    HiveActivity.recentActivity.startActivityForResult(intent, REQUEST_CODE)
                }
            }
    }

    override fun logout(listener: AuthV4ProviderAdapter.ProviderLogoutListener) {

        LoggerImpl.d(AuthV4.TAG, "[Provider Huawei] logout")

        if (!isProvisionalKey()) {
            val apiResult = ResultAPI(
                ResultAPI.INVALID_PARAM,
                AuthV4ProviderMissingKey,
                "Provisional key does not exist"
            )
            mainThreadHandler.post {
                listener.onProviderLogoutListener(apiResult)
            }
            return
        }

        if (!isHuaweiInitialized()) {
            mainThreadHandler.post {
                val apiResult = ResultAPI(
                    ResultAPI.NEED_INITIALIZE,
                    AuthV4HuaweiNotInitialized,
                    "Need initialize"
                )
                listener.onProviderLogoutListener(apiResult)
            }
            return
        }

        // Runs on a worker thread. The local state below is cleared and success is reported
        // without waiting for the signOut task, so a failed sign-out is only logged.
        Thread {
            mAuthService?.signOut()
                ?.addOnSuccessListener {
                    LoggerImpl.d(AuthV4.TAG, "[Provider Huawei] logout success")
                }
                ?.addOnFailureListener {
                    LoggerImpl.d(AuthV4.TAG, "[Provider Huawei] logout fail")
                }

            userToken = ""
            myProviderInfo.providerUserId = ""
            isLogIn = false

            toMainThread(ResultAPI(), listener)
        }.start()
    }

    /**
     * The flag is ignored; both overloads behave identically.
     */
    override fun logout(logoutListener: AuthV4ProviderAdapter.ProviderLogoutListener, bRemoveProviderAlso: Boolean) {

        logout(logoutListener)
    }

    override fun getProfile() {
        getProfile(null)
    }

    override fun getProfile(listener: ProviderGetProfileListener?) {
        LoggerImpl.d(AuthV4.TAG, "[Provider Huawei] getProfile")

        if(!isHuaweiInitialized()) {
            val apiResult = ResultAPI(
                ResultAPI.NEED_INITIALIZE,
                AuthV4HuaweiNotInitialized,
                ""
            )
            listener?.onProviderGetProfileListener(apiResult)
            return
        }

        // Values come from the account cached at the last successful login. Before any login, both
        // fields become empty strings.
        userName = huaweiAccount?.displayName ?: ""
        userProfileImage = huaweiAccount?.avatarUriString ?: ""

        LoggerImpl.d(AuthV4.TAG,"[Provider Huawei] getProfile userName : $userName, userProfileImage : $userProfileImage")
        super.getProfile(listener)
    }

    override fun getFriends(listener: AuthV4ProviderAdapter.ProviderFriendsListener) {

        LoggerImpl.w(AuthV4.TAG, "[getFriends] Huawei is not supported provider.")
        // Always reports NOT_SUPPORTED, posted to the main thread, with a null friend list.
        mainThreadHandler.post {
            val apiResult = ResultAPI(
                ResultAPI.NOT_SUPPORTED,
                AuthV4ProviderNotSupportGetFriends,
                "[getFriends] Huawei is not supported provider."
            )
            listener.onProviderFriendsListener(apiResult, null)
        }
    }

    override fun onResult(requestCode: Int, responseCode: Int, intent: Intent?) {

        LoggerImpl.d(
            AuthV4.TAG,
            "[Provider Huawei] Login : onResult requestCode= $requestCode, responseCode= $responseCode, intent=$intent"
        )

        // Results for other request codes skip this block but still reach super.onResult below.
        if (requestCode == REQUEST_CODE)
        {
            val task = AccountAuthManager.parseAuthResultFromIntent(intent)
            if (task.isSuccessful)
            {
                val apiResult = task.result
                processLoginSuccess(apiResult)
                LoggerImpl.d(AuthV4.TAG, "[Provider Huawei] Login : onResult isSuccess")
            }
            else
            {
                LoggerImpl.d(AuthV4.TAG, "[Provider Huawei] Login : onResult sign in falied : ${(task.exception as ApiException).statusCode}")

                // Huawei account sign-in status codes
                val errorResultApi = when (val code = (task.exception as ApiException).statusCode) {
                    2003 -> {
                        ResultAPI(ResultAPI.INVALID_PARAM, AuthV4HuaweiInvalidParam, "")
                    }
                    2012 -> {
                        ResultAPI(ResultAPI.CANCELED, AuthV4HuaweiLoginCancel, "")
                    }
                    2013 -> {
                        ResultAPI(ResultAPI.IN_PROGRESS, AuthV4HuaweiInProgress, "")
                    }
                    2005 -> {
                        ResultAPI(ResultAPI.NETWORK, AuthV4HuaweiNetworkError, "")
                    }
                    else -> {
                        ResultAPI(ResultAPI.RESPONSE_FAIL, AuthV4HuaweiResponseError, "($code)")
                    }
                }
                toMainThread(errorResultApi, providerLoginListener)
                // Cleared after notifying so a later result cannot reach the same caller twice.
                providerLoginListener = null
            }
        }
        super.onResult(requestCode, responseCode, intent)
    }

    /**
     * Shared end point of silent sign-in and the onResult path. It sets the adapter's login state
     * before notifying the stored listener.
     */
    private fun processLoginSuccess(authAccount : AuthAccount) {

        huaweiAccount = authAccount

        userToken = authAccount.accessToken
        myProviderInfo.providerUserId = authAccount.unionId
        isLogIn = true

        LoggerImpl.d(AuthV4.TAG, "[Provider Huawei] processLoginSuccess : unionid :${authAccount.unionId}")
        // Logs only the token's length, falling back to 0 when the token is null, rather than the
        // token itself.
        LoggerImpl.d(AuthV4.TAG, "[Provider Huawei] processLoginSuccess : accessToken length :${authAccount.accessToken?.length ?: 0}")

        toMainThread(ResultAPI(), providerLoginListener)
        // Cleared once notified; a second success without a new login call reports to a null
        // listener.
        providerLoginListener = null
    }
}
