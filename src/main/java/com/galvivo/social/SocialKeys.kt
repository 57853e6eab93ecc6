package com.galvivo.social

/**
 * Names under which the social hub (Peppermint) keeps its sign-in state in Property. Java reads
 * them through INSTANCE getters.
 */
object SocialKeys {
    /**
     * Renaming a key leaves values saved under the old name unread.
     */
    val PEPPERMINT = "social.peppermint"
    val PEPPERMINT_GUEST = "social.peppermint_guest"
    val UID = "social.uid"
    val UID_SESSION_TOKEN = "social.uid_session_token"
    val PGS_PLAYERID = "social.pgs_player_id"
}
