/*
 * Reports a player's Google state from the last sign-in the Google sign-in library remembers:
 * whether someone is signed in, their profile with the Play Games player id, and a sign-in screen
 * when nobody is. The account is read afresh on each use and never stored, so requestSocialConnect
 * and disconnect show at once in isConnected and playerName. Each of the four methods that take a
 * listener answers through it and returns 0. getMyProfile answers later from a Play Games task,
 * and requestSocialConnect from a HiveUiActivity that runs the sign-in screen.
 */
package com.galvivo.social

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.galvivo.HiveActivity
import com.galvivo.ResultAPI
import com.galvivo.SocialGoogle
import com.galvivo.ui.HiveUiActivity
import com.galvivo.ui.OnActivityLifecycle
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.games.Games
import com.prilerex.hivecore.HiveCoreInitProvider
import org.json.JSONObject

/**
 * The player's Google account for Play Games: the signed-in account (Google sign-in) and its
 * Play Games player. Play Games v1 keeps no friend list.
 */
class SocialGoogleImpl private constructor() {

    companion object {
        /**
         * The only instance, reached through getInstance because the constructor is private.
         */
        private val instance = SocialGoogleImpl()

        fun getInstance(): SocialGoogleImpl = instance

        /**
         * Marks the sign-in screen's result, so onActivityResult can ignore any other result that
         * reaches the helper activity.
         */
        private const val REQUEST_SIGN_IN = 47617
    }

    /** A Google player: the Play Games player id, e-mail, name and picture address. */
    class ProfileGoogle(val userId: String, val email: String, val displayName: String, val profileImageUrl: String)

    fun interface SocialProfileGoogleListener {
        fun onProfile(result: ResultAPI, profileList: List<ProfileGoogle>?)
    }

    /**
     * Evaluated on every access, so it is null before any sign-in and after a completed signOut.
     */
    private val account: GoogleSignInAccount?
        get() = GoogleSignIn.getLastSignedInAccount(HiveCoreInitProvider.initContext)

    val isConnected: Boolean
        get() = account != null

    val playerName: String
        get() = account?.displayName.orEmpty()

    private fun needSignIn() = ResultAPI(ResultAPI.INVALID_SESSION, ResultAPI.Code.AuthV4GoogleNeedSignIn, "Google not signed in")

    fun getMyProfile(listener: SocialProfileGoogleListener): Int {
        // With no remembered account, the listener gets INVALID_SESSION at once. The let turns the
        // listener's Unit into the 0 that is returned.
        val signedIn = account ?: return listener.onProfile(needSignIn(), null).let { 0 }
        // The player id comes from an asynchronous task, so the listener is called after this
        // method has already returned 0.
        Games.getPlayersClient(HiveCoreInitProvider.initContext, signedIn).currentPlayerId.addOnCompleteListener { task ->
            if (task.isSuccessful) {
                // A missing id, e-mail, name or photo becomes an empty string, and the list holds
                // exactly one profile.
                listener.onProfile(ResultAPI(), listOf(ProfileGoogle(task.result.orEmpty(), signedIn.email.orEmpty(),
                    signedIn.displayName.orEmpty(), signedIn.photoUrl?.toString().orEmpty())))
            } else {
                // Failure reports RESPONSE_FAIL with the task's exception message, which may be
                // null.
                listener.onProfile(ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.AuthV4GoogleNeedSignIn, task.exception?.message), null)
            }
        }
        return 0
    }

    fun getFriends(listener: SocialProfileGoogleListener): Int {
        // Answers synchronously and unconditionally, with a null list.
        listener.onProfile(ResultAPI(ResultAPI.NOT_SUPPORTED, ResultAPI.Code.AuthV4GoogleNotSupported, "no friend list in Play Games"), null)
        return 0
    }

    fun isAuthorized(listener: SocialGoogle.SocialRequestListener): Int {
        // Answers a string such as {"is_authorized":1} when an account is remembered and
        // {"is_authorized":0} otherwise; it never fails.
        listener.onComplete(ResultAPI(), JSONObject().put("is_authorized", if (isConnected) 1 else 0).toString())
        return 0
    }

    /** Signs the player in with Google for Play Games, unless already; answers the account. */
    fun requestSocialConnect(listener: SocialGoogle.SocialRequestListener): Int {
        // An already signed-in player is answered from the remembered account without showing any
        // screen.
        account?.let { listener.onComplete(ResultAPI(), accountJson(it)); return 0 }
        HiveUiActivity.launch(HiveActivity.recentActivity, object : OnActivityLifecycle() {
            override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
                val client = GoogleSignIn.getClient(activity, GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN)
                activity.startActivityForResult(client.signInIntent, REQUEST_SIGN_IN)
            }

            override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
                if (requestCode != REQUEST_SIGN_IN) return
                // Closes the helper activity before the task completes; the listener still gets
                // its answer from the task.
                activity.finish()
                GoogleSignIn.getSignedInAccountFromIntent(data).addOnCompleteListener { task ->
                    if (task.isSuccessful) listener.onComplete(ResultAPI(), accountJson(task.result))
                    else listener.onComplete(ResultAPI(ResultAPI.CANCELED, ResultAPI.Code.SocialGoogleCancelConnect, task.exception?.message), null)
                }
            }
        })
        return 0
    }

    /**
     * Android's JSONObject.put drops the key when the value is null, so a missing e-mail or name
     * is left out of the string.
     */
    private fun accountJson(account: GoogleSignInAccount) =
        JSONObject().put("uid", account.id).put("email", account.email).put("username", account.displayName).toString()

    /**
     * Sign-out runs asynchronously; once it completes, account reads null and isConnected turns
     * false.
     */
    fun disconnect() {
        GoogleSignIn.getClient(HiveCoreInitProvider.initContext, GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN).signOut()
    }
}
