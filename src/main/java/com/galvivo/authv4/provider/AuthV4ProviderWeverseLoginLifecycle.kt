/*
 * Shows the Weverse account login page in a WebView, with a white close bar above it, and turns
 * the page's JavaScript callback into a login result. The page calls weverseAccountResult through
 * the "weverseWebkit" bridge. That call stores the code, message and tokens, and it finishes the
 * activity only for code 200. onDestroy then reads the stored access token. If finish() was called
 * and the token is not blank, it passes the token to AuthV4ProviderWeverse.verifyAccessToken,
 * which reports to the listener. Otherwise it sends a cancel result that includes the stored code
 * and message.
 */
package com.galvivo.authv4.provider

import android.app.Activity
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.LinearLayout
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.ui.OnActivityLifecycle

/**
 * Weverse 로그인 Ui Activity Lifecycle
 * - 다른 provider 와는 다르게 weverse는 webview를 이용하기 때문에, 로그인 결과는 JavaScriptExtension 을 통해 전달된다.
 */
internal class AuthV4ProviderWeverseLoginLifecycle(private val listener: AuthV4ProviderAdapter.ProviderLoginListener): OnActivityLifecycle() {

    override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {

        /** close 버튼 */
        val closeButton = ImageView(activity).apply {
            // convertBlackNWhite turns pixels with luma below 128 white and all other pixels
            // black. It raises alpha by 200, capped at 255, so a pixel with alpha 100 ends up at
            // 255.
            setImageBitmap(AuthV4ProviderWeverse.convertBlackNWhite(BitmapFactory.decodeResource(activity.resources, android.R.drawable.ic_menu_close_clear_cancel)))
            setPadding(20, 20, 20, 20)
            setOnClickListener {
                // Closing here stores no token, so onDestroy reports a cancel unless a code 200
                // result arrived earlier.
                activity.finish()
            }
        }

        val closeComponentLayout = LinearLayout(activity).apply {
            layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            gravity = Gravity.END
            setBackgroundColor(Color.WHITE)
            addView(closeButton)
        }

        /** weverse webview (account login) */
        val weverseWebView = WebView(activity).apply {
            layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            // Exposes JavaScriptExtension to the page as weverseWebkit; the page can only call it
            // because JavaScript is enabled above.
            addJavascriptInterface(JavaScriptExtension(activity), "weverseWebkit")
            webChromeClient = WebChromeClient()
            webViewClient = WebViewClient()
            // AuthV4ProviderWeverse picks the stage or production URL from isTest, and CLIENT_ID
            // is passed as the client_id query parameter.
            loadUrl("${AuthV4ProviderWeverse.weverseLoginUrl}?client_id=${AuthV4ProviderWeverse.CLIENT_ID}")
        }

        /** root layout 구성 */
        LinearLayout(activity).apply {
            layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            orientation = LinearLayout.VERTICAL
            addView(closeComponentLayout)
            addView(weverseWebView)
        }.let {
            activity.setContentView(it)
        }
    }

    /**
     * 추가 구성
     */
    var inStorageCode: Int? = null
    var inStorageMessage: String? = null
    /**
     * This is non-null only after the page reports code 200, and it is the value onDestroy checks.
     */
    var inStorageAccessToken: String? = null
    var inStorageRefreshToken: String? = null

    /**
     * ui activity의 life hook
     * - finish() 로 종료되었고 accessToken 이 있다면 accessToken 검증을 진행하고, 그 외에는 취소 처리한다.
     */
    override fun onDestroy(activity: Activity) {

        val aT = inStorageAccessToken
        val pListener = listener
        val result: ResultAPI

        // For example, code 200 with a non-blank token leads to verification. Code 401 leaves the
        // token null, so the cancel message reads "401 / <message>".
        if (isCalledFinish() && aT?.isNotBlank() == true) {

            /** listener 는 verifyAccessToken 메소드 내부에서 처리한다. */
            AuthV4ProviderWeverse.verifyAccessToken(aT, pListener)

        } else {

            result = ResultAPI(ResultAPI.CANCELED, ResultAPI.Code.AuthV4WeverseLoginCancel, "Weverse Login canceled due to other error. - $inStorageCode / $inStorageMessage")
            // This is reset only here, because verifyAccessToken resets isLoginProgress itself in
            // the other branch.
            AuthV4ProviderWeverse.isLoginProgress = false
            AuthV4ProviderAdapter.toMainThread(result, pListener)
        }
    }

    /**
     * JavaScript - Weverse Account (login)
     * 인-앱 로그인 결과
     */
    inner class JavaScriptExtension(val activity: Activity) {

        /**
         * 인-앱 로그인 결과를 담은 콜백
         * @param code 코드
         * @param message 메세지
         * @param accessToken 유저 토큰
         * @param refreshToken refresh 토큰
         */
        @JavascriptInterface
        fun weverseAccountResult(code: Int, message: String, accessToken: String, refreshToken: String) {
            // Android calls JavascriptInterface methods on a WebView background thread, not on the
            // main thread.
            LoggerImpl.i("[Provider Weverse] weverseAccountResult :     \n" +
                    "code: $code,     \n" +
                    "message: $message")

            inStorageCode = code
            inStorageMessage = message
            // Any code other than 200 keeps the page open and stores no token. The stored code and
            // message then show up in the cancel result when the user closes the screen.
            inStorageAccessToken = if (code == 200) {
                                        activity.finish()
                                        accessToken
                                    } else {
                                        null
                                    }
            // The refresh token is stored whatever the code is.
            inStorageRefreshToken = refreshToken
        }
    }

}
