/*
 * Shows the Sign in with Apple web flow in a full-screen translucent dialog and builds the
 * authorization URL for it. The constructor passes empty strings for three parent arguments and
 * fixes the close-button type to TYPE_SIGN_IN_APPLE. createWebViewDialog inflates the layout and
 * assigns the inherited webView, progressBar and dialogResizer fields. It also wires the close
 * button and applies the web view settings. getAppleLoginUrl combines the configured service id
 * with fixed query values, and onApplyWindowInsets sizes three spacer views to the display cutout
 * on Android P and later.
 */
package com.galvivo.authv4

import android.app.Activity
import android.app.Dialog
import android.os.Build
import android.text.TextUtils
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.ui.DialogResizer
import com.galvivo.ui.HiveWebView
import com.galvivo.ui.HiveWebViewClient
import com.galvivo.ui.R
import com.galvivo.ui.Resource
import com.galvivo.ui.view.HiveAnimationButton

class AuthV4SignInAppleDialog(
    activity: Activity,
    url: String,
    onPostWebViewListener: AuthV4WebViewDialogListener
) : AuthV4WebViewDialog(
    activity,
    url,
    "",
    "",
    "",
    CloseButtonType.TYPE_SIGN_IN_APPLE,
    onPostWebViewListener
) {
    // Apple defined
    private val APPLE_LOGIN_URL_DEFINED_NONCE = "xprodse8n21"
    /**
     * These values are appended verbatim into the query string by getAppleLoginUrl.
     */
    private val APPLE_LOGIN_URL_DEFINED_REDIRECT_URI = "https://www.login-redirect.example"
    private val APPLE_LOGIN_URL_DEFINED_RESPONSE_MODE = "query"
    private val APPLE_LOGIN_URL_DEFINED_RESPONSE_TYPE = "code"

    override fun createWebViewDialog(webViewClient: HiveWebViewClient): AuthV4Dialog {
        val authZendeskLoginWebViewDialog = AuthV4Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen)
        authZendeskLoginWebViewDialog.setContentView(Resource.getLayoutId(activity, "hive_authv4_signinapple_dialog"))
        dialogResizer = DialogResizer(authZendeskLoginWebViewDialog)
        webView = authZendeskLoginWebViewDialog.findViewById<View>(Resource.getViewId(activity, "hive_authv4_webview")) as HiveWebView
        // Hive theme support is turned off for this page's requests.
        webView.requestOptions.setSupportHiveTheme(false)
        progressBar = authZendeskLoginWebViewDialog.findViewById<View>(Resource.getViewId(activity, "hive_authv4_webview_spinner")) as ProgressBar
        // The spinner starts hidden; the safe call tolerates a null progressBar.
        progressBar?.visibility = View.GONE
        val findViewById = authZendeskLoginWebViewDialog.findViewById<HiveAnimationButton>(Resource.getViewId(activity, "hive_authv4_close_button"))
        // TYPE_NORMAL and TYPE_SIGN_IN_APPLE set identical dark close-button images, TYPE_NONE
        // hides the button, and any other type keeps the layout's defaults.
        when (closeButtonType) {
            CloseButtonType.TYPE_NONE -> findViewById.visibility = View.GONE
            CloseButtonType.TYPE_NORMAL -> findViewById.run {
                setImageResource(R.drawable.authv4_social_close_btn_down_to_up_dark)
                setOffAnimationResourcesId(R.drawable.authv4_social_close_btn_up_to_down_dark)
                setOnAnimationResourcesId(R.drawable.authv4_social_close_btn_down_to_up_dark)
            }
            CloseButtonType.TYPE_SIGN_IN_APPLE -> findViewById.run {
                setImageResource(R.drawable.authv4_social_close_btn_down_to_up_dark)
                setOffAnimationResourcesId(R.drawable.authv4_social_close_btn_up_to_down_dark)
                setOnAnimationResourcesId(R.drawable.authv4_social_close_btn_down_to_up_dark)
            }
            else -> {}
        }
        // The button cancels rather than dismisses, so any cancel listener on the dialog fires.
        findViewById.setOnClickedListener {
            authZendeskLoginWebViewDialog.cancel()
        }
        setWebViewSettings(webViewClient, null, null)
        onApplyWindowInsets(authZendeskLoginWebViewDialog)
        return authZendeskLoginWebViewDialog
    }

    /**
     * Returns null when no service id is configured. Otherwise, for service id X, the result is
     * the authorize endpoint followed by client_id=X, nonce, redirect_uri, response_mode=query and
     * response_type=code, joined by ampersands.
     */
    internal fun getAppleLoginUrl(): String? {
        if (TextUtils.isEmpty(ConfigurationImpl.signInAppleServiceId)) {
            return null
        }
        val appleLoginUrlBuilder = StringBuilder()
        appleLoginUrlBuilder.append("https://appleid.apple.com/auth/authorize?")
        appleLoginUrlBuilder.append("client_id").append("=").append(ConfigurationImpl.signInAppleServiceId).append("&")
        appleLoginUrlBuilder.append("nonce").append("=").append(APPLE_LOGIN_URL_DEFINED_NONCE).append("&")
        appleLoginUrlBuilder.append("redirect_uri").append("=").append(APPLE_LOGIN_URL_DEFINED_REDIRECT_URI).append("&")
        appleLoginUrlBuilder.append("response_mode").append("=").append(APPLE_LOGIN_URL_DEFINED_RESPONSE_MODE).append("&")
        appleLoginUrlBuilder.append("response_type").append("=").append(APPLE_LOGIN_URL_DEFINED_RESPONSE_TYPE)
        return appleLoginUrlBuilder.toString()
    }

    /**
     * Runs only on API 28 and later, where DisplayCutout exists; on older versions the three
     * spacers keep their layout sizes.
     */
    private fun onApplyWindowInsets(alertDialog: Dialog) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            alertDialog.findViewById<LinearLayout>(Resource.getViewId(activity, "topCutoutLayout")).setOnApplyWindowInsetsListener { v, windowInsets ->
                windowInsets.displayCutout?.let {
                    val params = v.layoutParams

                    // The top spacer's height becomes the cutout's safe top inset, e.g. an 80 px
                    // inset gives an 80 px spacer; with no cutout the size is left alone.
                    params.height = it.safeInsetTop
                    v.layoutParams = params
                }

                // The insets are returned unconsumed, so other views still receive them.
                windowInsets
            }

            alertDialog.findViewById<LinearLayout>(Resource.getViewId(activity, "leftCutoutLayout")).setOnApplyWindowInsetsListener { v, windowInsets ->
                windowInsets.displayCutout?.let {
                    val params = v.layoutParams
                    // The left and right spacers take the widths of the matching side insets in
                    // the same way.
                    params.width = it.safeInsetLeft
                    v.layoutParams = params
                }

                windowInsets
            }

            alertDialog.findViewById<LinearLayout>(Resource.getViewId(activity, "rightCutoutLayout")).setOnApplyWindowInsetsListener { v, windowInsets ->
                windowInsets.displayCutout?.let {
                    val params = v.layoutParams
                    params.width = it.safeInsetRight
                    v.layoutParams = params
                }

                windowInsets
            }
        }
    }
}
