package com.galvivo

/** Types of the Google side of the social module (SocialGoogleImpl). */
object SocialGoogle {

    /** resultData is the answer's JSON text, or null when there is none. */
    fun interface SocialRequestListener {
        /**
         * A separate type from SocialFacebook's listener of the same shape; the two are not
         * interchangeable.
         */
        fun onComplete(result: ResultAPI, resultData: String?)
    }
}
