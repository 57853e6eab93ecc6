/*
 * Holds the Property key names (and a few stored values) that Auth v1 reads and writes.
 */
package com.galvivo.auth

/**
 * Names under which Auth (v1) keeps its state in Property. Java reads the first group as static
 * fields and the second through INSTANCE getters.
 */
object AuthKeys {
    /**
     * These five keys are written by AuthImpl.onSignedIn and set back to null by
     * AuthImpl.clearAccount.
     */
    const val IS_AUTHORIZED = "auth.is_authorized"
    const val GUEST_SESSION_KEY = "auth.guest_session_key"
    const val ACCOUNT_SESSION_KEY = "auth.account_session_key"
    const val ACCOUNT_VID = "auth.account_vid"
    const val GUEST_VID = "auth.guest_vid"

    /**
     * AuthImpl.getDID reads this key and defaults to the empty string.
     */
    val DID = "auth.did"
    val MIGRATION_COMPLETION = "auth.migration_completion"
    val IS_CHECKED_PERMISSION = "auth.is_checked_permission"
    val PERMISSION_VIEW_PAGE_SHOWN = "auth.permission_view_page_shown"
    val PERMISSION_VIEW_DATA_SHOWN = "auth.permission_view_data_shown"
    val DOWNLOAD_CHECK_APP_VERSION = "auth.download_check.app_version"
    val AGREEMENT_VERSION = "auth.agreement.version"
    val AGREEMENT_SCHEME_DATA = "auth.agreement.scheme_data"
    val AGREEMENT_EX_STATE = "auth.agreement.ex_state"
    val AGREEMENT_EX_SCHEME_DATA = "auth.agreement.ex_scheme_data"
    val AGREEMENT_PRIVACY_STATE = "auth.agreement.privacy_state"
    /**
     * This and the VALUE constants below are values stored under the key just before them, not key
     * names.
     */
    val AGREEMENT_PRIVACY_VALUE_AGREE = "agree"
    val AGREEMENT_PRIVACY_VALUE_COMPLETED = "completed"
    val AGREEMENT_LOG_PROPERTY = "auth.agreement.log"
    val AGREEMENT_LOG_VALUE_SENDING = "sending"
    val AGREEMENT_LOG_VALUE_COMPLETED = "completed"
    val AGREEMENT_COUNTRY_VERSION_WITH_VID = "auth.agreement.country_version_with_vid"
}
