/*
 * Shows a terms page in a full-screen dialog with an opaque white window background and a close
 * button that cancels it. createWebViewDialog inflates the terms layout and stores the web view,
 * spinner and resizer in the inherited fields. It then hides the spinner and applies the web view
 * settings using only the client.
 */
package com.galvivo.authv4

import android.app.Activity
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.widget.ProgressBar
import com.galvivo.ui.DialogResizer
import com.galvivo.ui.HiveWebView
import com.galvivo.ui.HiveWebViewClient
import com.galvivo.ui.Resource
import com.galvivo.ui.view.HiveAnimationButton

class AuthV4TermsDialog(
    activity: Activity, url: String,
    onPostWebViewListener: AuthV4WebViewDialogListener
) : AuthV4WebViewDialog(
    activity, url, "", "", "", CloseButtonType.TYPE_THEME, onPostWebViewListener
) {
    override fun createWebViewDialog(webViewClient: HiveWebViewClient): AuthV4Dialog {
        val authV4Dialog = AuthV4Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen)

        // The theme is translucent, so a white window background keeps the activity behind from
        // showing through.
        val drawable = ColorDrawable(Color.WHITE)
        val window = authV4Dialog.window
        window?.setBackgroundDrawable(drawable)

        authV4Dialog.setContentView(Resource.getLayoutId(activity, "hive_authv4_terms_dialog"))
        dialogResizer = DialogResizer(authV4Dialog)
        webView = authV4Dialog.findViewById<View>(Resource.getViewId(activity, "hive_authv4_webview")) as HiveWebView
        progressBar = authV4Dialog.findViewById<View>(Resource.getViewId(activity, "hive_authv4_webview_spinner")) as ProgressBar
        val closeButton = authV4Dialog.findViewById<HiveAnimationButton>(Resource.getViewId(activity, "hive_authv4_close_button"))
        progressBar?.let {
            it.visibility = View.GONE
        }

        // The button cancels rather than dismisses, so cancel listeners run.
        closeButton.setOnClickedListener {
            authV4Dialog.cancel()
        }

        // Uses the one-argument form, whereas the Apple dialog passes two extra nulls.
        setWebViewSettings(webViewClient)

        return authV4Dialog
    }
}
