package com.galvivo

/**
 * Types of the Facebook side of the social module (SocialFacebookImpl): its listeners, the
 * profiles it reads and the message of a game request.
 */
object SocialFacebook {

    /** A Facebook user: the app-scoped id, e-mail (when granted), name and picture address. */
    class ProfileFacebook(val uid: String, val email: String, val username: String, val profileImageUrl: String)

    class SocialFacebookMessage {
        /**
         * Only recipients may be null; the other fields start as empty strings.
         */
        var recipients: Array<String>? = null
        var data: String = ""
        var dialogTitle: String = ""
        var message: String = ""
    }

    fun interface ProfileListener {
        /**
         * profileList is nullable; read it only after checking result.
         */
        fun onProfile(result: ResultAPI, profileList: List<ProfileFacebook>?)
    }

    /** resultData is the answer's JSON text, or null when there is none. */
    fun interface SocialRequestListener {
        fun onComplete(result: ResultAPI, resultData: String?)
    }

    /** One map per request sent: recipient id to status (1 = sent). */
    fun interface SendMessageFacebookListener {
        fun onSendMessageFacebook(result: ResultAPI, sendingResults: List<Map<String, Int>>?)
    }

    /** postings are the ids of the users the request went to. */
    fun interface ShowInvitationDialogListener {
        fun onShowInvitationDialog(result: ResultAPI, postings: List<String>?)
    }

    fun interface PostFacebookListener {
        /**
         * postingId is nullable, so check it along with result.
         */
        fun onPostFacebook(result: ResultAPI, postingId: String?)
    }
}
