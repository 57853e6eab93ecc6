package com.galvivo.authv4.provider

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import com.galvivo.AuthV4
import com.galvivo.HiveActivity
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.ui.HiveUiActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Weverse Provider
 */
object AuthV4ProviderWeverse : AuthV4ProviderAdapter(AuthV4.ProviderType.WEVERSE) {

    /** Provisional key 설정을 위한 manifest key 명 */
    private const val KEY_clientId = "@clientId"

    /** Production / Test mode 설정을 위한 manifest key 명 */
    private const val KEY_isTest = "@isTest"

    /**
     * Provisional key - clientId
     */
    val CLIENT_ID: String by lazy {
        getManifest(KEY_clientId)
    }

    /**
     * Production / Test Mode 설정
     * * Weverse에서 production / test 에 따라 API 주소가 다름
     */
    private val isTest: Boolean by lazy {
        getManifest(KEY_isTest).decodeToBoolean()
    }

    /**
     * Weverse 로그인 webview 주소
     */
    val weverseLoginUrl: String get() = if (isTest) "https://account-stage.weversedev.io/login/webview" else "https://account.weverse.io/login/webview"

    /**
     * accessToken 을 검증하고, 유저 정보를 가져오는 API 주소
     */
    val weverseOpenApiUrl: String get() = if (isTest) "https://accountapis.weversedev.io/openapi/v1/user/me" else "https://accountapi.weverse.io/openapi/v1/user/me"

    /**
     * This blocks a second login while one is running. verifyAccessToken clears it when it ends,
     * and so does the cancel path in the login screen's onDestroy.
     */
    internal var isLoginProgress = false

    /**
     * 로그인
     */
    override fun login(listener: ProviderLoginListener) {
        LoggerImpl.i("[Provider Weverse] Weverse Login")

        // Provisional key 체크
        if (!isProvisionalKey()) {
            toMainThread(ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.AuthV4ProviderMissingKey, "Provisional key does not exist"), listener)
            return
        }

        // 이미 로그인이 진행 중인지 checking
        if (isLoginProgress) {
            "[Provider Weverse] login in progress".let { msg ->
                LoggerImpl.w(msg)
                toMainThread(ResultAPI(ResultAPI.IN_PROGRESS, ResultAPI.Code.AuthV4WeverseInProgressLoginLogout, msg), listener)
            }
            return
        }

        // 이미 로그인 중인 상태인지 체크하여, 토큰이 만료되지 않았는지 확인한다.
        userToken?.let { accessToken ->
            if (isLogIn() && accessToken.isNotBlank()) {
                LoggerImpl.d("[Provider Weverse] login userToken exist.")
                // This is set before verifying, and verifyAccessToken clears it on both success
                // and failure.
                isLoginProgress = true
                verifyAccessToken(accessToken, listener)
                return
            }
        }

        // ui activity를 이용하여 인-앱 로그인 WebView 화면을 구성한다.
        isLoginProgress = true
        Intent().apply {
            putExtra("hive_ui_clear_background", true)
        }.let { intent ->
            HiveUiActivity.launch(HiveActivity.getRecentActivity(),
                intent, AuthV4ProviderWeverseLoginLifecycle(listener))
        }
    }

    /**
     * 로그아웃
     * * 유저 토큰을 제거 합니다. 추가적인 로그아웃 로직은 없습니다.
     * @param listener = 로그아웃 후처리
     */
    override fun logout(listener: ProviderLogoutListener) {
        LoggerImpl.i("[Provider Weverse] Weverse Logout")

        // Logout does not touch isLoginProgress, so a running login still completes and may set
        // the logged-in state again.
        setUserToken(null)
        myProviderInfo.providerUserId = ""
        setLogIn(false)
        toMainThread(ResultAPI(), listener)
    }

    /**
     * 로그아웃
     * @param logoutListener = 로그아웃 후처리
     * @param bRemoveProviderAlso = 사용하지 않음
     */
    override fun logout(logoutListener: ProviderLogoutListener, bRemoveProviderAlso: Boolean) {
        logout(logoutListener)
    }

    /**
     * 유저 프로파일 정보 취득은 지원하지 않습니다. (not supported)
     *
     * @param listener 프로파일 결과 콜백
     */
    override fun getProfile(listener: ProviderGetProfileListener?) {
        "[Provider Weverse] getProfile() - not supported.".let { msg ->
            LoggerImpl.w(msg)
            mainThreadHandler.post {
                listener?.onProviderGetProfileListener(ResultAPI(ResultAPI.NOT_SUPPORTED, ResultAPI.Code.AuthV4WeverseNotSupported, msg))
            }
        }
    }

    override fun getFriends(listener: ProviderFriendsListener) {
        "[Provider Weverse] getFriends() - not supported.".let { msg ->
            LoggerImpl.w(msg)
            mainThreadHandler.post {
                listener.onProviderFriendsListener(ResultAPI(ResultAPI.NOT_SUPPORTED, ResultAPI.Code.AuthV4WeverseNotSupported, msg), null)
            }
        }
    }

    /**
     * accessToken 검증
     */
    fun verifyAccessToken(accessToken: String, listener: ProviderLoginListener) {
        LoggerImpl.i("[Provider Weverse] verifyAccessToken")
        LoggerImpl.iL("""
            |    clientId: $CLIENT_ID
            """.trimMargin())

        // The network call runs off the main thread. The listener is still called on the main
        // thread through toMainThread.
        CoroutineScope(Dispatchers.Default).launch {

            var resultAPI = ResultAPI()

            /** weverse OpenAPI URL call */
            HttpManager(weverseOpenApiUrl).doGet("access_token" with accessToken, "client_id" with CLIENT_ID).let { call ->
                if (call.isSuccessful()) {

                    // The response is merged into resultAPI, and providerUserId is read from it
                    // below.
                    resultAPI.putResultList(call.responseObject)

                } else {

                    resultAPI = ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.AuthV4WeverseVerifyAccessTokenError, "verifyAccessToken() is Fail. ${call.code} / ${call.responseMessage}")

                }
            }

            (resultAPI.responseCode == ResultAPI.RESPONSE_SUCCESS).let {
                if (it)
                    setUserToken(accessToken)

                myProviderInfo.apply {
                    // A failed check clears the user id and app id, so the previous user's values
                    // are not kept.
                    providerUserId = if (it) resultAPI.providerUserId ?: "" else ""
                    providerAppId = if (it) CLIENT_ID else ""
                }

                // The logged-in flag follows the check result, so a failed check logs out a
                // session that was already logged in.
                setLogIn(it)
            }

            isLoginProgress = false
            toMainThread(resultAPI, listener)
        }
    }

    /**
     * provisional key 존재 여부 판단 (null or blank checking)
     */
    override fun isProvisionalKey(): Boolean {
        return !CLIENT_ID.isNullOrBlank()
    }

    /**
     * Bitmap을 근거로 color 를 black & white 로 변경
     */
    fun convertBlackNWhite(bitmap: Bitmap): Bitmap {

        // A mutable input is changed in place, so the caller's bitmap changes too. An immutable
        // one is copied as ARGB_8888 first.
        val outBitmap: Bitmap = if (bitmap.isMutable) bitmap else bitmap.copy(Bitmap.Config.ARGB_8888, true)

        val w = bitmap.width
        val h = bitmap.height
        var a: Int
        var red: Int
        var green: Int
        var blue: Int

        for (wi in 0 until w) {

            for (hi in 0 until h) {
                val pixel = outBitmap.getPixel(wi, hi)
                a = Color.alpha(pixel)
                red = Color.red(pixel)
                green = Color.green(pixel)
                blue = Color.blue(pixel)

                // Luma weighting, for example pure red (255,0,0) gives avg 76.
                var avg: Int = ((0.2999 * red.toDouble()) + (0.587 * green.toDouble()) + (0.114 * blue.toDouble())).toInt()
                // Alpha is raised by 200 and capped at 255, so alpha 30 becomes 230 and alpha 100
                // becomes 255.
                var alpha = a + 200
                alpha = if (alpha > 0xFF) 0xFF else alpha
                // Dark pixels (avg below 128) turn white and light ones turn black, which inverts
                // the image into two tones.
                outBitmap.setPixel(wi, hi, Color.argb(alpha, if (avg < 0x80) 0xFF else 0, if (avg < 0x80) 0xFF else 0, if (avg < 0x80) 0xFF else 0))
            }
        }

        return outBitmap
    }
}
