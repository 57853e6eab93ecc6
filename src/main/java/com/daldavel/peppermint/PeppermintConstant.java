/*
 * Holds the integer request and result codes and the string keys used for JSON fields by the
 * Peppermint code. Most request codes are offsets from RESULT_CODE_RECONNECT_REQUIRED, so moving
 * that base shifts all of them together.
 */
package com.daldavel.peppermint;

/**
 * Every member is a static final constant set from a constant expression, so Java inlines the
 * values into the classes that use them, and changing one means recompiling those classes too.
 */
public class PeppermintConstant {

    /**
     * These three codes are literals in the 9000 to 9002 range and do not depend on the base
     * below.
     */
    public static final int REQUEST_CODE_RESOLVE_ERR = 9000;
    public static final int REQUEST_CODE_PLAY_SERVICE_ERR = 9001;
    public static final int REQUEST_CODE_RECOVER_PLAY_SERVICE_ERR = 9002;
    /**
     * This is the base for the derived codes that follow, so changing it moves every one of them;
     * the derived values given below all assume 10001, and with this base all the codes in this
     * class differ from one another.
     */
    public static final int RESULT_CODE_RECONNECT_REQUIRED = 10001;
    /**
     * With base 10001 this is 10001 + 9499 = 19500.
     */
    public static final int REQUEST_CODE_PICK_ACCOUNT = RESULT_CODE_RECONNECT_REQUIRED+9499;
    /**
     * This is 19501, one above REQUEST_CODE_PICK_ACCOUNT.
     */
    public static final int REQUEST_CODE_PICK_ACCOUNT_RECOVER_FROM_AUTH_ERROR = RESULT_CODE_RECONNECT_REQUIRED + 9500;
    /**
     * This is 10001 + 9000 = 19001.
     */
    public static final int REQUEST_CODE_RECOVER_FROM_AUTH_ERROR = RESULT_CODE_RECONNECT_REQUIRED + 9000;
    /**
     * This is 19002, directly after REQUEST_CODE_RECOVER_FROM_AUTH_ERROR.
     */
    public static final int REQUEST_CODE_RECOVER_FROM_PLAY_SERVICES_ERROR = RESULT_CODE_RECONNECT_REQUIRED + 9001;
    /**
     * This is 10001 + 8999 = 19000, just below the two recovery codes.
     */
    public static final int REQUEST_CODE_PLAY_GAME_SERVICE_ERR = RESULT_CODE_RECONNECT_REQUIRED + 8999;
    /**
     * This is 10001 + 15326994 = 15336995, far larger than any other code here.
     */
    public static final int REQUEST_CODE_REAUTH_ACTIVITY = RESULT_CODE_RECONNECT_REQUIRED + 15326994;
    /**
     * Subtracting gives 10001 - 998 = 9003, the value right after the three literal 900x codes
     * above.
     */
    public static final int REQUEST_CODE_GOOGLE_SIGN_IN = RESULT_CODE_RECONNECT_REQUIRED - 998;
    /**
     * This is 10001 + 2000 = 12001.
     */
    public static final int REQUEST_CODE_HUAWEI_SIGNIN = RESULT_CODE_RECONNECT_REQUIRED+2000;
    /**
     * This is 10001 + 1100 = 11101.
     */
    public static final int REQUEST_CODE_QQ_LOGIN = RESULT_CODE_RECONNECT_REQUIRED + 1100;
    /**
     * This is 10001 + 101 = 10102.
     */
    public static final int REQUEST_CODE_QQ_APPBAR = RESULT_CODE_RECONNECT_REQUIRED + 101;

    /**
     * This is 10001 + 31391 = 41392.
     */
    public static final int REQUEST_CODE_PICK_FROM_ALBUM = RESULT_CODE_RECONNECT_REQUIRED + 31391;
    /**
     * This is 10001 + 41711 = 51712.
     */
    public static final int REQUEST_CODE_PICK_FROM_CAMERA = RESULT_CODE_RECONNECT_REQUIRED + 41711;
    /**
     * This is 10001 + 817394 = 827395.
     */
    public static final int REQUEST_CODE_CROP_FROM_CAMERA = RESULT_CODE_RECONNECT_REQUIRED + 817394;

    /**
     * This is 10001 - 901 = 9100.
     */
    public static final int REQUEST_CODE_SHARE_APP_ACTIVITY = RESULT_CODE_RECONNECT_REQUIRED - 901;

    public static final String JSON_KEY_IS_ANDROID_PC = "is_android_pc";

    public static final String JSON_KEY_AUTH_BY = "auth_by";
    public static final String JSON_KEY_MAX_RETRY_PGS = "maxretrypgs";
    public static final String JSON_KEY_USE_PGS = "use_pgs";

    /**
     * This has the same value "appid" as JSON_KEY_APPID, so the two constants are interchangeable
     * in lookups.
     */
    public static final String JSON_KEY_APP_ID = "appid";
    public static final String JSON_KEY_TYPE = "type";
    public static final String JSON_KEY_ACTION = "action";

    public static final String JSON_KEY_SOCIAL_SERVICE_PGS = "googlepgs";

    public static final String JSON_KEY_AUTH = "auth";
    /**
     * Unlike most keys here, this value and JSON_KEY_CHECK_PRE_LOGIN, JSON_KEY_GUEST_ACQUIRE_UID
     * and JSON_KEY_GUEST_BIND use a slash-separated form.
     */
    public static final String JSON_KEY_AUTH_BY_PGS = "pgs/signup";
    public static final String JSON_KEY_RETRY_PGS = "retryPGS";
    public static final String JSON_KEY_GUEST_LOGIN_REPAYMENT_COMPLETE = "guest_login_repayment_complete";

    public static final String JSON_KEY_AUTHORIZATION = "is_authorized";
    public static final String JSON_KEY_CHECK_PRE_LOGIN = "pgs/check_login";
    public static final String JSON_KEY_PGS_PLAYERID = "google_player_id";

    // for PGS Guest Save / Load
    public static final String JSON_KEY_GUEST_ACQUIRE_UID = "guest/acquire_uid";
    public static final String JSON_KEY_GUEST_BIND = "guest/bind";
    public static final String JSON_KEY_GAME_NAME = "gamename";
    public static final String JSON_KEY_SYNC_COUNT = "sync_count";
    /**
     * This has the same value "token" as JSON_KEY_TOKEN.
     */
    public static final String JSON_KEY_PGS_ACCESS_TOKEN = "token";

    public static final String JSON_KEY_APPID = "appid";
    public static final String JSON_KEY_PLAYERID = "playerid";
    public static final String JSON_KEY_PHONE = "phone";
    public static final String JSON_KEY_COUNTRY = "country";

    public static final String JSON_KEY_ADDRESS = "address";
    public static final String JSON_KEY_NAME = "name";
    public static final String JSON_KEY_PHONE_PERMISSION = "phonepermission";
    public static final String JSON_KEY_ADDRESS_PERMISSION = "addresspermission";
    public static final String JSON_KEY_URL = "url";
    public static final String JSON_KEY_DIALOG = "dialog";

    public static final String JSON_KEY_DOWNLOAD_URL = "downloadurl";

    public static final String JSON_KEY_REALNAME_CHECK_APP_EXIT = "appexitRealNameCheck";
    public static final String JSON_KEY_REALNAME_CHECK_RETRY          = "retryRealNameCheck";
    public static final String JSON_KEY_REALNAME_CHECK_VIVO_STATUS    = "VivoRealNameStatus";
    public static final String JSON_KEY_REALNAME_CHECK_HUAWEI_NEED_NAME_VERIFY    = "need_name_verify";

    public static final String JSON_KEY_SERVER_TOAST = "servertoast";

    public static final String JSON_KEY_LOGOUT_HISTORY = "logoutHistory";
    public static final String JSON_KEY_LOGOUT = "logout";

    public static final String JSON_KEY_PGS_ACCOUNT= "pgsAccount";
    public static final String JSON_KEY_LAST_ACCOUNT = "lastAccount";
    public static final String JSON_KEY_DID = "did";
    public static final String JSON_KEY_LANGUAGE = "language";


    // Request Key
    public static final String JSON_KEY_SERVICE = "service";
    /**
     * These two keys name the request fields, while the keys under the response comment name the
     * reply fields.
     */
    public static final String JSON_KEY_PARAMS = "params";

    // Response Key
    public static final String JSON_KEY_ERROR_MSG = "error_msg";
    public static final String JSON_KEY_RESULT = "result";
    public static final String JSON_KEY_SESSION_KEY = "sessionkey";
    public static final String JSON_KEY_ERROR_CODE = "error_code";

    // DID 로그아웃 관련
    public static final String JSON_KEY_DID_LOGOUT  = "didLogout";


    // social service key
    public static final String JSON_KEY_EMAIL = "email";
    public static final String JSON_KEY_SECOND_EMAIL = "second_email";
    public static final String JSON_KEY_BIO = "bio";
    public static final String JSON_KEY_ABOUT = "about";
    public static final String JSON_KEY_PICTURE = "picture";
    public static final String JSON_KEY_REDIRECT_URI = "redirect_uri";
    public static final String JSON_KEY_IS_MDN = "is_mdn";
    public static final String JSON_KEY_LIMIT = "limit";
    public static final String JSON_KEY_RECEIVERS = "receivers";
    public static final String JSON_KEY_BODY = "body";
    public static final String JSON_KEY_BIRTHDAY = "birthday";
    public static final String JSON_KEY_USER_ID = "user_id";
    public static final String JSON_KEY_GENDER = "gender";
    public static final String JSON_KEY_UID = "uid";
    public static final String JSON_KEY_SCREEN_NAME = "screen_name";
    public static final String JSON_KEY_ID = "id";
    public static final String JSON_KEY_ACTION_KEY_TYPE = "ActionKeyType";
    public static final String JSON_KEY_ACTION_KEY_VALUE = "ActionKeyValue";

    // LoginType key
    public static final String JSON_KEY_LOGIN_TYPE = "loginType";

    public static final String JSON_KEY_DATA = "data";
    public static final String JSON_KEY_PLAYER_NAME = "playername";
    public static final String JSON_KEY_USERS = "users";
    public static final String JSON_KEY_FRIENDS = "friends";

    public static final String JSON_KEY_TOKEN = "token";
    public static final String JSON_KEY_USERNAME = "username";
}
