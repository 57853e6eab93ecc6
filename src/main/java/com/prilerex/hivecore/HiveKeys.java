/*
 * Holds only string constants: each is the exact parameter name put on the wire, and the class has
 * no state or behaviour of its own. The constants are kept in code-point order of their names, so
 * the one capitalised name comes before all lower-case ones and "gameLanguage" sorts before
 * "game_language"; a new key keeps that order when it is placed by its name. Because every field
 * is a static final String set from a literal, Java copies each value into the code that reads it,
 * so changing a value takes effect there only after that code is compiled again.
 */
package com.prilerex.hivecore;

/**
 * Names of the parameters the SDK sends to its servers. Each value is the name without "KEY_".
 * A Java class, so that Kotlin files can import its members with HiveKeys.*.
 */
public final class HiveKeys {
    /**
     * The private constructor and the final class mean no instance or subclass can exist; the
     * class is only a holder for the constants.
     */
    private HiveKeys() {
    }

    /**
     * The only value here with a capital letter; it matches its name exactly, like every other
     * key.
     */
    public static final String KEY_Authorization = "Authorization";
    public static final String KEY_action = "action";
    public static final String KEY_advertising_id = "advertising_id";
    public static final String KEY_agreement = "agreement";
    public static final String KEY_analytics_id = "analytics_id";
    public static final String KEY_anchor = "anchor";
    public static final String KEY_android_id = "android_id";
    public static final String KEY_api = "api";
    /**
     * Three near-identical names follow: "app_version" and "appversion" are different strings, and
     * "appid" is separate from "idp_appid" further down, so each must stay as written and none can
     * stand in for another.
     */
    public static final String KEY_app_version = "app_version";
    public static final String KEY_appid = "appid";
    public static final String KEY_appversion = "appversion";
    public static final String KEY_chatbot = "chatbot";
    public static final String KEY_content_key = "content_key";
    public static final String KEY_cookies = "cookies";
    public static final String KEY_country = "country";
    public static final String KEY_currency = "currency";
    public static final String KEY_custom_auth_key = "custom_auth_key";
    public static final String KEY_device = "device";
    public static final String KEY_device_country = "device_country";
    public static final String KEY_device_model = "device_model";
    public static final String KEY_device_token = "device_token";
    public static final String KEY_did = "did";
    public static final String KEY_download = "download";
    public static final String KEY_emulator = "emulator";
    public static final String KEY_forced = "forced";
    /**
     * "gameLanguage" and "game_language" are two distinct parameter names; merging them would
     * change what the server receives under one of them.
     */
    public static final String KEY_gameLanguage = "gameLanguage";
    public static final String KEY_game_language = "game_language";
    public static final String KEY_hive_certification_key = "hive_certification_key";
    public static final String KEY_hive_country = "hive_country";
    public static final String KEY_hive_theme = "hive_theme";
    public static final String KEY_hive_timezone = "hive_timezone";
    public static final String KEY_hiveiap_receipt = "hiveiap_receipt";
    public static final String KEY_hivev4 = "hivev4";
    public static final String KEY_idp_appid = "idp_appid";
    public static final String KEY_idp_code = "idp_code";
    public static final String KEY_idp_id = "idp_id";
    public static final String KEY_idp_token = "idp_token";
    public static final String KEY_idp_user_id = "idp_user_id";
    public static final String KEY_image_data = "image_data";
    public static final String KEY_interface_version = "interface_version";
    /**
     * The three "is_" keys sort by the letter after "is_", which places them after
     * "interface_version" and before "language".
     */
    public static final String KEY_is_exist_mdn = "is_exist_mdn";
    public static final String KEY_is_hack = "is_hack";
    public static final String KEY_is_limit_ad_tracking = "is_limit_ad_tracking";
    public static final String KEY_language = "language";
    public static final String KEY_market_id = "market_id";
    public static final String KEY_market_pid = "market_pid";
    public static final String KEY_mdn = "mdn";
    public static final String KEY_module_version = "module_version";
    public static final String KEY_original_price = "original_price";
    public static final String KEY_os = "os";
    public static final String KEY_os_api_level = "os_api_level";
    public static final String KEY_os_version = "os_version";
    public static final String KEY_param = "param";
    public static final String KEY_pgs_code = "pgs_code";
    public static final String KEY_pgs_player_id = "pgs_player_id";
    public static final String KEY_pid = "pid";
    public static final String KEY_player = "player";
    public static final String KEY_player_id = "player_id";
    public static final String KEY_player_token = "player_token";
    public static final String KEY_policy_type = "policy_type";
    public static final String KEY_price = "price";
    public static final String KEY_profile_img = "profile_img";
    public static final String KEY_profile_name = "profile_name";
    public static final String KEY_promotion = "promotion";
    public static final String KEY_purchase_vid = "purchase_vid";
    public static final String KEY_recaptcha_token = "recaptcha_token";
    public static final String KEY_receipt_level = "receipt_level";
    public static final String KEY_redirect_uri = "redirect_uri";
    public static final String KEY_referrer = "referrer";
    /**
     * "request_time_ms" and "timestamp" are separate keys with separate constants; one never
     * replaces the other in a request.
     */
    public static final String KEY_request_time_ms = "request_time_ms";
    public static final String KEY_request_type = "request_type";
    public static final String KEY_sdk_version = "sdk_version";
    public static final String KEY_server_id = "server_id";
    public static final String KEY_signature = "signature";
    public static final String KEY_timestamp = "timestamp";
    public static final String KEY_timezone_offset = "timezone_offset";
    public static final String KEY_type_webview = "type_webview";
    /**
     * "uid" and "uid_sessionkey", like "vid" and "vid_sessionkey" below, are separate names even
     * though one begins with the other.
     */
    public static final String KEY_uid = "uid";
    public static final String KEY_uid_sessionkey = "uid_sessionkey";
    public static final String KEY_user_id_hash = "user_id_hash";
    public static final String KEY_vendor_id = "vendor_id";
    public static final String KEY_vid = "vid";
    public static final String KEY_vid_sessionkey = "vid_sessionkey";
    public static final String KEY_vid_type = "vid_type";
    public static final String KEY_world = "world";
    /**
     * The last constant in the ordering; a name sorting after "zone" goes below it.
     */
    public static final String KEY_zone = "zone";
}
