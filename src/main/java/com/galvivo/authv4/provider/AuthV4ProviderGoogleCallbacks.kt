package com.galvivo.authv4.provider

import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.authv4.AuthV4Impl
import com.google.android.gms.auth.api.signin.GoogleSignInAccount

/**
 * Ends a Google login: the signed-in account becomes the provider's user, and the pending login
 * listener gets the result.
 */
internal class AuthV4ProviderGoogleLogin1 : AuthV4ProviderGoogle.InternalConnectedListener {
    override fun onSuccess(googleSignInAccount: GoogleSignInAccount?) {
        // A null account leaves the user id empty instead of keeping the previous one.
        AuthV4ProviderGoogle.myProviderInfo.providerUserId = googleSignInAccount?.id ?: ""
        AuthV4ProviderGoogle.myProviderInfo.providerAppId = AuthV4ProviderGoogle.GOOGLE_PLAY_APP_ID
        AuthV4ProviderAdapter.toMainThread(ResultAPI(), AuthV4ProviderGoogle.mLoginListener)
        // toMainThread already holds the listener reference, so clearing it only stops a later
        // callback from answering this login a second time.
        AuthV4ProviderGoogle.mLoginListener = null
    }

    override fun onFailure() {
        AuthV4ProviderAdapter.toMainThread(
            ResultAPI(ResultAPI.CANCELED, ResultAPI.Code.AuthV4GoogleLoginCancel, "Google sign-in failed or was canceled."),
            AuthV4ProviderGoogle.mLoginListener
        )
        // Cleared for the same reason as on success: one answer per login.
        AuthV4ProviderGoogle.mLoginListener = null
    }
}

/**
 * Silent sign-in when the app comes back: the provider-changed listener hears the account the
 * device now has (an empty user id when it has none).
 */
internal class AuthV4ProviderGoogleOnStart2 : AuthV4ProviderGoogle.InternalConnectedListener {
    override fun onSuccess(googleSignInAccount: GoogleSignInAccount?) {
        AuthV4ProviderGoogle.myProviderInfo.providerUserId = googleSignInAccount?.id ?: ""
        report()
    }

    /**
     * The user id is not touched on failure, so report sends the last known id.
     */
    override fun onFailure() {
        report()
    }

    private fun report() {
        // Built before posting so the listener gets the id as it was at this callback.
        val providerInfo = AuthV4.ProviderInfo(AuthV4.ProviderType.GOOGLE, AuthV4ProviderGoogle.myProviderInfo.providerUserId)
        AuthV4ProviderGoogle.mainThreadHandler.post {
            AuthV4Impl.providerChangedListener?.onDeviceProviderInfo(ResultAPI(), providerInfo)
        }
    }
}

/**
 * Hands the reCAPTCHA outcome (code, token) to the caller of executeRecaptcha on the main thread.
 */
internal class AuthV4ProviderGoogleExecuteRecaptcha1(private val listener: (Int, String?) -> Unit) : (Int, String?) -> Unit {
    override fun invoke(code: Int, token: String?) {
        // Handler.post always queues, even on the main thread, so the listener runs after this
        // callback has returned.
        AuthV4ProviderGoogle.mainThreadHandler.post { listener(code, token) }
    }
}
