/*
 * String keys under which sign-in state is stored in Property, grouped by prefix: agreement,
 * download check, device check, hive account and helper. SignInProvisionCallback writes
 * AGREEMENT_SENT_PLAYER_LIST and AGREEMENT_IS_SENT, and SignInSessionCallback writes HIVE_SESSION.
 */
package com.galvivo.authv4

/**
 * Names under which AuthV4 keeps its state in Property.
 */
internal object AuthV4Keys {
    /**
     * Unlike the others, this key uses the "auth." prefix. Values are stored under the literal
     * string, so renaming any key leaves earlier values unread.
     */
    const val DID = "auth.did"

    const val AGREEMENT_AGREED_DATA = "authv4.agreement.agreed_data"
    /**
     * SignInProvisionCallback stores the string "true" here after a successful provision call.
     */
    const val AGREEMENT_IS_SENT = "authv4.agreement.is_sent"
    const val AGREEMENT_IS_SENT_BEFORE_LOGIN = "authv4.agreement.is_sent_before_login"
    /**
     * Holds JSON object text with player ids as names and true as values. The reader defaults to
     * "{}" and starts from an empty object if the text fails to parse.
     */
    const val AGREEMENT_SENT_PLAYER_LIST = "authv4.agreement.sent_player_list"

    const val DOWNLOAD_CHECK_APP_VERSION = "authv4.download_check.app_version"
    const val PREPARE_DOWNLOAD_CHECK_APP_VERSION = "authv4.download_check.prepare_app_version"

    const val DEVICECHECK_COUNTRY = "authv4.devicecheck.country"
    const val DEVICECHECK_LANGUAGE = "authv4.devicecheck.language"
    const val DEVICECHECK_GAME_LANGUAGE = "authv4.devicecheck.game_language"
    const val DEVICECHECK_DEVICE_MODEL = "authv4.devicecheck.device_model"
    const val DEVICECHECK_OS_VERSION = "authv4.devicecheck.os_version"
    const val DEVICECHECK_OS_API_LEVEL = "authv4.devicecheck.os_api_level"
    const val DEVICECHECK_IS_ROOTING = "authv4.devicecheck.is_rooting"
    const val DEVICECHECK_ADVERTISING_ID = "authv4.devicecheck.advertising_id"
    const val DEVICECHECK_ANDROID_ID = "authv4.devicecheck.android_id"
    const val DEVICECHECK_MDN = "authv4.devicecheck.mdn"
    const val DEVICECHECK_EMULATOR = "authv4.devicecheck.emulator"
    const val DEVICECHECK_ZONE = "authv4.devicecheck.zone"
    const val DEVICECHECK_DID = "authv4.devicecheck.did"
    const val DEVICECHECK_APP_VERSION = "authv4.devicecheck.app_version"

    const val HIVE_UID = "authv4.hive.uid"
    /**
     * SignInSessionCallback writes this only on success and only when the session key is
     * non-blank.
     */
    const val HIVE_SESSION = "authv4.hive.session"
    const val HIVE_MEMBER_SESSION = "authv4.hive.member_session"
    const val HIVE_PROFILE_NAME = "authv4.hive.profile_name"
    const val HIVE_PROFILE_IMG = "authv4.hive.profile_img"

    const val IMPLIFIED_SIGNED_IN_EVER = "authv4.helper.implified_signed_in_ever"
    const val PLAYER_INFO_SERIALIZE = "authv4.player_info"
}
