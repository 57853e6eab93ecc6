/*
 * Holds only string constants: keys for argument maps and fixed values that may be stored under
 * them, in blocks separated by blank lines and banner comments. The class has no methods and no
 * instance state. Every field is a public static final String set from a literal, so each one is a
 * compile-time constant that the compiler copies into any class using it. Changing a value here
 * therefore has no effect on other classes until they are recompiled as well. Several constants
 * share one value, and some values differ only by letter case, so lookups depend on the exact
 * string rather than on the constant's name.
 */
package com.daldavel.module.constant;

/**
 * Hive전용 Module Key Class
 */
public class C2SModuleArgKey {
	
	/**
	 * These first keys use snake_case ("user_msg", "post_id_list"), while most later keys are
	 * camelCase; string keys are matched with equals, so the spelling and separator must agree
	 * exactly with whatever reads or writes the map.
	 */
	public static final String USER_MSG = "user_msg";
	public static final String POST_ID = "post_id";
	public static final String POST_ID_LIST = "post_id_list";
	public static final String CONTENT_KEY = "contentKey";
	public static final String CUSTOM_WEBVIEW = "customWebview";
	public static final String REDIRECT_URL = "redirectURL";
	public static final String CHECK_AGREEMENT="checkAgreement";
	public final static String LINK_SHARE = "linkShare";
	public final static String LIST = "list";
	public final static String TYPE = "type";
	public final static String THUMBNAIL_URL = "thumbnailURL";
	public final static String VIDEO_URL = "videoURL";
	public final static String IMAGE = "image";
	/**
	 * The value "data" is also the value of DATA further down; identical literals are interned, so
	 * IMAGE_DATA == DATA is true and one map level cannot hold separate entries for the two.
	 */
	public final static String IMAGE_DATA = "data";
	public final static String TEMPLATE_ID = "templateId";
	public final static String LAUNCH_OPTIONS = "launchOptions";
	public final static String LINK_SHARE_URL = "linkShareURL";
	public final static String MESSAGE = "message";
	public final static String IS_CHECKED = "isChecked";
	public final static String FACEBOOK = "facebook";
	public final static String APP_LINK_URL = "appLinkURL";
	public final static String APP_ID = "appId";
	public final static String AUTH_DIALOG_CLEAR = "authDialogClear";
	public final static String BIRTHDAY = "birthDay";
	/**
	 * The value is plain "url", not a longer form like APP_LINK_URL ("appLinkURL") or
	 * LINK_SHARE_URL ("linkShareURL"), so raw payloads carry this entry under "url".
	 */
	public final static String LINK_URL = "url";
	public final static String LIMIT = "limit";
	public final static String FRIENDS_LIST = "friendsList";
	public final static String IS_CONTACT = "isContact";
	/**
	 * One key followed by three values meant to be stored under it; the "all" value is the same
	 * string as ALL further down, so a check against either constant succeeds for the same input.
	 */
	public final static String SOCIAL_INITIALIZE_HIVE_ORIENTATION = "hiveOrientation";
	public final static String SOCIAL_INITIALIZE_HIVE_ORIENTATION_LANDSCAPE = "landscape";
	public final static String SOCIAL_INITIALIZE_HIVE_ORIENTATION_PORTRAIT = "portrait";
	public final static String SOCIAL_INITIALIZE_HIVE_ORIENTATION_ALL = "all";
	public final static String SHOW = "show";

	public final static String IS_FACEBOOK = "isFacebook";
	public final static String VIBRATE = "vibrate";
	public final static String SOUND = "sound";
	/**
	 * GETNOTICE further down has this same value, "notice", so both names refer to one map key.
	 */
	public final static String NOTICE = "notice";
	public final static String BROADCAST_ACTION = "broadcastAction";
	public final static String TICKER = "ticker";
	public final static String BIG_MESSAGE = "bigMessage";
	public final static String BIG_PICTURE = "bigPicture";
	public final static String ICON_COLOR = "iconColor";
	public final static String JSON_META_DATA = "jsonMetaData";
	/**
	 * The L and P in these names stand for Landscape and Portrait in the values, for example
	 * DESC_L_URL is "descLandscapeImageUrl"; the values spell the words out in full.
	 */
	public final static String DESC_L_URL = "descLandscapeImageUrl";
	public final static String DESC_P_URL = "descPortraitImageUrl";
	public final static String TITLE_L_URL = "titleLandscapeImageUrl";
	public final static String TITLE_P_URL = "titlePortraitImageUrl";
	public final static String BADGE_URL = "badgeImageUrl";
	public final static String PRODUCT_URL = "productImageUrl";
	public final static String USE_PUSH = "usePush";
	/**
	 * The values drop "Push" from the names: USE_PUSH_NIGHT is "useNight" and USE_PUSH_NOTICE is
	 * "useNotice", so searching payloads for "Push" will not find them.
	 */
	public final static String USE_PUSH_NIGHT = "useNight";
	public final static String USE_PUSH_NOTICE = "useNotice";
	public final static String USE_DEVELOP = "useDevelop";
	public final static String USE_SANDBOX = "useSandbox";
	public final static String USE_STAGING = "useStaging";
	public final static String USE_AMAZONPUSH = "useAmazonPush";
	public final static String USE_THIRDPARTY_PUSH = "useThirdPartyPush";
	public final static String USE_JPUSH = "useJpush";
	public final static String USE_HERCULES = "useHercules";
	public final static String OPERATION_GCM = "operationGCM";
	public final static String OPERATION_LOCAL = "operationLocal";

	public final static String GUEST = "guest";
	public final static String HIVEUSER = "hiveuser";
	/**
	 * Upper-case value "GCM", unlike "operationGCM" above; the same care applies to "PGS", "Push",
	 * "Inapp", "Sns" and "HiveIAP", because equals is case-sensitive and "push" would not match
	 * PUSH.
	 */
	public final static String GCM = "GCM";
	public final static String DEVICE_TOKEN = "deviceToken";
	public final static String PGS = "PGS";
	public final static String GOOGLE_PLAY_GAMES = "googlePlayGames";
	public final static String RESULT_CODE = "resultCode";
	public final static String RESULT_MSG = "resultMsg";
	public static final String COUNTRY = "country";
	public static final String ALIAS = "alias";
	public static final String NICKNAME = "nickName";
	public static final String SINAWEIBO = "sinaweibo";
	public static final String SINAWEIBO_ID = "sinaweiboId";
	public static final String FACEBOOK_ID = "facebookId";
	public static final String GOOGLEPLUS_ID= "googleplusId";
	public static final String IS_GAME = "isGame";
	public static final String DIRECT = "direct";
	/**
	 * The value contains a hyphen, "e-mail", unlike every other key here, which uses only letters,
	 * digits and underscores.
	 */
	public static final String E_MAIL = "e-mail";
	public static final String LOCAL = "local";
	public static final String UID_SESSION = "uidSession";
	public static final String SESSION_TYPE = "sessionType";
	public static final String UPDATE_HIVE_USER_REPAYMENT = "updateHiveUserRepayment";
	public static final String SESSION_TOKEN = "sessionToken";
	public static final String GENDER = "gender";
	public static final String PROFILE_IMAGE_URL= "profileImageURL";
	public static final String IS_ADULT= "isAdult";
	public static final String LOGIN = "login";
	public static final String IS_DUPLICATE_LOGIN = "isDuplicateLogin";
	public static final String SHOWNOTICE = "showNotice";
	public static final String SHOWAGREEMENT = "showAgreement";
	public static final String AGREEMENT_COLOR_TYPE = "agreementColorType";
	public static final String SHOWPERMISSIONVIEW = "showHivePermissionView";
	public static final String AUTO_LOGIN_TYPE = "autoLoginType";
	public static final String LOCATION_CODE = "locationCode";
	public static final String HIVE_COUNTRY = "hiveCountry";
	public static final String SNS = "Sns";
	public static final String SHOW_GUEST_LOGIN = "showGuestLogin";
	public static final String ADULTAUTH = "adultAuth";
	public static final String AUTO_VERIFY = "autoVerify";
	public static final String UID = "uid";
	public static final String IS_HIVE = "isHive";
	public static final String SERVER_ID = "serverId";
	public static final String SERVICE = "service";
	public static final String WORLD_NAME = "worldName";
	public static final String TERMS = "terms";
	/**
	 * POPUP_STATE, STATE and REQUEST_PERMISSION_LIST_STATE all hold "state", so any two of them
	 * placed in the same map overwrite each other.
	 */
	public static final String POPUP_STATE = "state";
	public static final String SNS_FACEBOOK_PERMISSIONS = "facebookPermissions";
	public static final String ACQUISITION_SENDER_INFO = "senderInfo";
	public static final String SNS_LOGOUT_USER_EXIT = "userExit";
	public static final String USER_INFO = "userInfo";
	public static final String ADDITIONALINFO = "additionalInfo";
	public static final String HIVEIAP_SERIES_INFO = "seriesInfo";
	public static final String HIVEIAP_SERIES_SEQUENCE = "seriesSeq";
	public static final String HIVEIAP_SERIES_TOTAL_COUNT = "seriesTotalCount";
	public static final String HIVEIAP_SERIES_PURCHASE_STATUS = "seriesPurchaseStatus";
	public static final String HIVEIAP_PRODUCT_TYPE = "productType";

	/**
	 * Same interned value as IMAGE_DATA; reading DATA returns whatever was stored under
	 * IMAGE_DATA, and the reverse.
	 */
	public final static String DATA = "data";
	public final static String STATE = "state";
	public final static String OFFERWALL = "offerwall";
	public final static String OFFERWALLSTATE = "offerwallState";
	public final static String IMAGE_URL = "imageURL";
	public final static String RECEIVE = "receive";
	public final static String IS_AUTHORIZED = "isAuthorized";
	public final static String REMAIN = "remain";
	/**
	 * Same value as SOCIAL_INITIALIZE_HIVE_ORIENTATION_ALL, so either constant matches the string
	 * "all".
	 */
	public final static String ALL = "all";



	public final static String MESSAGE_COUNT = "messageCount";
	public final static String MESSAGE_BLOCKED = "messageBlocked";
	public final static String GET_INVITAIONS = "getInvitations";
	public final static String REQUEST_PERMISSION = "requestPermission";
	public final static String REQUEST_PERMISSION_LIST = "requestPermissionList";
	/**
	 * Shares "state" with POPUP_STATE and STATE; the two lists below use their own distinct keys,
	 * "grantedList" and "deniedList".
	 */
	public final static String REQUEST_PERMISSION_LIST_STATE = "state";
	public final static String REQUEST_PERMISSION_REQUESTS = "requests";
	public final static String REQUEST_PERMISSION_GRANTED_LIST = "grantedList";
	public final static String REQUEST_PERMISSION_DENIED_LIST = "deniedList";
	public final static String PERMISSION = "permission";
	public final static String SENDER_ID_LIST = "senderIdList";
	public final static String PRICE = "price";
	public final static String QUANTITY = "quantity";
	public final static String CURRENCY = "currency";

	public final static String GOOGLEPLUS= "googleplus";

	public final static String PID_LIST = "pidList";
	/**
	 * Formed by adding the suffix "_lebi" to PID_LIST's value ("pidList" becomes "pidList_lebi"),
	 * the same pattern GOOGLEPLAY_LEBI follows with "googleplay".
	 */
	public final static String PID_LIST_LEBI = "pidList_lebi";

	public final static String GIFT_PID_LIST = "giftPidList";
	public final static String CAMPAIGN_TYPE = "campaignType";
	public final static String PERMISSION_WRITE_EXTERNAL_STORAGE = "permissionWriteExternalStorage";
	/**
	 * "HivePromotion" and PROMOTION ("Promotion") near the end are different strings, so one
	 * cannot stand in for the other in a comparison.
	 */
	public static final String HIVE_PROMOTION = "HivePromotion";
	public static final String PROMOTION_CODE = "promotionCode";

	public final static String INAPP = "Inapp";
	public final static String INAPP_ID = "inappId";
	public final static String PID = "pid";
	public final static String MARKET_PID = "marketPid";
	public final static String MARKET_ID = "marketId";
	public final static String MARKET_ID_LIST = "marketIds";
	public final static String MARKET_TARGET = "marketTarget";
	public final static String IS_PURCHASE_SUCCESS = "isPurchaseSuccess";
	public final static String NEW_MESSAGE_COUNT = "newMessageCount";
	public final static String NEW_REQUEST_COUNT = "newRequestCount";
	public final static String NEW_FRIEND_COUNT = "newFriendCount";
	public final static String REVIEW = "review";
	public final static String REVIEW_EX = "reviewEx";
	
	/**
	 * These are values rather than keys, and each is a lowercase word; "forced" and "exit" are
	 * different strings, so a check must use the exact constant expected.
	 */
	public final static String ACTIVE = "active";
	public final static String CLOSE = "close";
	public final static String OPEN = "open";
	public final static String EXIT = "exit";
	public final static String FORCED = "forced";
	public static final String MENU = "menu";
	public static final String CUSTOM_BOARD = "customBoard";
	public static final String NOTICE_ONLY = "noticeOnly";
	/**
	 * The value is "main", shorter than the constant's name, so text searches for "main_page" or
	 * "mainPage" will not find it.
	 */
	public static final String MAIN_PAGE = "main";
	public static final String NEWS = "news";
	public static final String SPOT = "spot";
	public static final String SHOW_LOG = "showLog";
	public static final String EMERGENCY_MODE = "emergencyMode";
	
	public final static String GAME = "game";
	public final static String CHATBOT = "chatbot";
	public final static String OTHER = "other";

	public final static String TYPEWEBVIEW_COMPANION = "companion";
	public static final String LOCALIZED_TITLE = "localizedTitle";
	public static final String LOCALIZED_DESCRIPTION = "localizedDescription";
	public static final String AMOUNT_MICROS = "amountMicros";
	public static final String FORMATTED_STRING = "formattedString";
	public static final String PRODUCTS = "products";
	/**
	 * INAPP_V4_RECEIPT near the end has this same "receipt" value, so both names resolve to the
	 * same map key.
	 */
	public static final String RECEIPT = "receipt";
	public static final String CUSTOM_SELECT = "customSelect";
	
	public final static String VID = "vid";
	public final static String VID_SESSION = "vidSession";
	public final static String CUSTOM_VIEW = "customView";
	public final static String VIEW = "view";
	public final static String VIEW_ID = "viewId";
	/**
	 * Shares "notice" with NOTICE above; both names address one key.
	 */
	public final static String GETNOTICE = "notice";
	public final static String SHOP = "shop";
	public final static String SHOPINFO = "shopInfo";
	public final static String SHOP_TYPE = "shopType";
	public final static String PAYMENT = "payment";
	public final static String MBIZ = "mbiz";
	public final static String OZSTORE = "ozstore";
	
	public final static String SELECT = "select";
	/**
	 * Snake-case value "date_added", unlike the camelCase keys around it.
	 */
	public final static String DATE_ADDED = "date_added";
	public final static String CURRENT_VID = "currentVid";
	public final static String CURRENT_VID_DATA = "currentVidData";
	public final static String SELECT_VID = "selectVid";
	public final static String MM = "mm";
	public final static String REFRESH = "refresh";
	public final static String BALANCE = "balance";
	public final static String CHARGE = "charge";
	public final static String TSTORE = "tstore";
	public final static String HIVEIAP = "HiveIAP";
	public final static String HIVEIAP_GAME_PRODUCT = "gameProduct";
	public final static String HIVEIAP_GAME_PRODUCT_LIST = "gameProducts";
	public final static String HIVEIAP_GAME_TRANSACTIONID = "gameTransactionId";
	public final static String HIVEIAP_GAME_TRANSACTIONID_LIST = "gameTransactionIds";

	/**
	 * Both keys end in "UTC" in the values as well as the names: "salesStartUTC" and
	 * "salesExpireUTC".
	 */
	public final static String HIVEIAP_SALES_START_UTC = "salesStartUTC";
	public final static String HIVEIAP_SALES_EXPIRE_UTC = "salesExpireUTC";
	public final static String LEBI = "lebi";
	public final static String GOOGLEPLAY = "googleplay";
	public final static String GOOGLEPLAY_LEBI = "googleplay_lebi";

	public final static String OLLEHMARKET = "ollehmarket";
	public final static String KDDI = "kddi";
	public final static String AMAZON = "amazon";
	/**
	 * "samsungapps" and "galaxystore" are separate values, and INAPP_V4_MARKET_SAMSUNG_GALAXYSTORE
	 * below is yet another, "samsung_galaxystore", so matching a market name needs the constant
	 * from the same naming scheme.
	 */
	public static final String SAMSUNGAPPS = "samsungapps";
	public static final String SAMSUNG_GALAXYSTORE = "galaxystore";

	public  final static String THIRDPARTYBILLING = "thirdpartybilling";

	public final static String USED_VID = "usedVid";
	public final static String USED_VID_DATA = "usedVidData";
	public final static String PUSH = "Push";
	public final static String PUSH_ID = "pushId";
	public final static String PUSH_TOKEN = "pushToken";
	public final static String POSTBOX = "postbox";
	public final static String MESSAGES = "messages";
	public final static String CONNECT = "connect";
	public final static String DISPLAY_PRICE = "displayPrice";

	public final static String CURRENCY_CODE = "currencyCode";
	public final static String INVITE = "invite";
	public final static String DID = "did";
	public final static String ICON = "icon";
	/**
	 * The value is the full word "description", not "desc".
	 */
	public final static String DESC = "description";
	public final static String TITLE = "title";
	
	public final static String INVITE_DIALOG = "inviteDialog";
	public static final String RECEIVED_INVITE = "receivedInvite";
	public final static String MORE_GAMES = "moreGames";
	public final static String AFTER = "after";
	
	public final static String MORE_GAMES_FINISH_APP = "finishApp";
	public final static String ON_GAME_WINDOW = "onGameWindow";
	
	public final static String DATA_DEEPLINK = "deeplink";
	/**
	 * Two short lowercase keys, "cid" and "tid"; they are meant for use alongside DATA_DEEPLINK
	 * ("deeplink").
	 */
	public final static String DATA_DEEPLINK_CID = "cid";
	public final static String DATA_DEEPLINK_TID = "tid";
	
	public final static String FULLBANNER = "fullBanner";
	public final static String BANNER = "banner";
	
	/**
	 * The value is "market"; it is not to be confused with the market-list or market-id keys,
	 * whose values are "marketList", "marketId" and "marketIds".
	 */
	public final static String TYPE_MARKET = "market";
	
	/**
	 * 알림센터 넘어온 Inbox type(full_banner or banner) key값
	 */
	public final static String BANNER_TYPE = "bannerType";
	
	/**
	 * 핫뉴스 message type(full_banner or banner) key값
	 */
	public final static String MERCURY_SHOW_EVENT_USE_LEGACY_BANNER = "fullBannerLegacy";
	
	/**
	 * full banner 구간으로 판단할 param key값
	 */
	public final static String MERCURY_USE_IMAGE_BANNER = "useImageBanner";
	
	/**
	 * BADGE, BADGE_TYPE and IS_BADGE_EXIST are three distinct strings: "badge", "badgeType" and
	 * "isBadgeExist".
	 */
	public final static String BADGE = "badge";
	public final static String BADGE_TYPE = "badgeType";
	public final static String IS_BADGE_EXIST = "isBadgeExist";
	
	// ##################################################################################
	// BUCKET INFORMATION CONSTANTS
	// ##################################################################################
	/**
	 * Bucket type
	 */
	public final static String BUCKET_TYPE = "bucketType";
	
	/**
	 * Bucket Size
	 */
	public final static String BUCKET_SIZE = "bucketSize";
	
	// ##################################################################################
	// FUNNELS CONSTANTS
	// ##################################################################################
	public static final String FUNNELS_ID = "funnelsId";
	public static final String FUNNELS_LOGS = "funnelsLogs";
	public static final String FUNNELS_OPTION_TAG = "optionTag";
	/**
	 * These two values are digit strings, "700" and "800", not numbers; comparing them as text
	 * only orders them correctly while lengths match, since "1000".compareTo("700") is negative,
	 * so numeric ordering needs Integer.parseInt first.
	 */
	public static final String FUNNELS_ADDITIONAL_DOWNLOAD_START = "700";
	public static final String FUNNELS_ADDITIONAL_DOWNLOAD_END = "800";
	
	public static final String GAME_LANGUAGE = "gameLanguage";
	
	public static final String PGS_LOGIN_PROC = "PGSLoginProc";
	public static final String PGS_IS_LOGIN = "isPGSLogin";
	/**
	 * All lowercase ("playerid", "playername"), unlike the camelCase "isPGSLogin" just above, so
	 * the case of each letter must be kept as written.
	 */
	public static final String PGS_PLAYER_ID = "playerid";
	public static final String PGS_PLAYER_NAME = "playername";
	
	/**
	 * Analytics Information constants<br>
	 * key : ANALYTICS_LOG <br>
	 * info value : ANALYTICS_LOG_DATA
	 */
	public final static String ANALYTICS_LOG = "analyticsLog";
	/**
	 * Keys in a pair: the existing comment assigns ANALYTICS_LOG as the key and ANALYTICS_LOG_DATA
	 * as the info value.
	 */
	public final static String ANALYTICS_LOG_DATA = "analyticsLogData";

	/**
	 * Analytics engine Init 설정값을 위한 키 값
	 */
	public final static String ANALYTICS_QUEUE_LIMIT = "analyticsQueueLimit";
	/**
	 * The value "analyticsSendCycleSecond" names its unit, seconds, as the constant's name does.
	 */
	public final static String ANALYTICS_SEND_LIMIT = "analyticsSendLimit";
	public final static String ANALYTICS_SEND_CYCLE_SECOND = "analyticsSendCycleSecond";
	
	public static final String INAPP_V4 = "InappV4";
	public static final String INAPP_V4_ACCOUNT_UUID = "accountUuid";
	/**
	 * Same "_lebi" suffix pattern as GOOGLEPLAY_LEBI, here on "hive".
	 */
	public static final String INAPP_V4_MARKET_HIVE_LEBI = "hive_lebi";
	public static final String INAPP_V4_MARKET_LIST = "marketList";
	public static final String INAPP_V4_PRODUCT_LIST = "productList";
	public static final String INAPP_V4_SELECTED_MARKET = "selectedMarket";
	/**
	 * Values, not keys: "consumable" and "subscription", compared by exact lowercase spelling.
	 */
	public static final String INAPP_V4_ITEM_TYPE_CONSUMABLE = "consumable";
	public static final String INAPP_V4_ITEM_TYPE_SUBSCRIPTION = "subscription";
	public static final String INAPP_V4_SUBSCRIPTION_OLD_MARKET_PID = "oldMarketPid";
	public static final String EVENT = "event";
	
	/**
	 * Market identifiers in this block are lowercase snake_case ("google_playstore", "onestore");
	 * they differ from the older single-word values such as GOOGLEPLAY ("googleplay"), so the two
	 * naming schemes do not match each other.
	 */
	public static final String INAPP_V4_MARKET_GOOGLE_PLAYSTORE = "google_playstore";
	public static final String INAPP_V4_MARKET_ONESTORE = "onestore";
	public static final String INAPP_V4_MARKET_SAMSUNG_GALAXYSTORE = "samsung_galaxystore";
	public static final String INAPP_V4_MARKET_HUAWEI_APPGALLERY = "huawei_appgallery";
	public static final String INAPP_V4_MARKET_APPLE_APPSTORE = "apple_appstore";

	public static final String INAPP_V4_MARKET_AMAZON_APPSTORE = "amazon_appstore";
	public static final String INAPP_V4_MARKET_FACEBOOK_CLOUD_GAME = "facebook_cloud_game";

	public static final String INAPP_V4_MARKET_TENCENT_APPSTORE = "tencent_appstore";
	public static final String INAPP_V4_MARKET_OPPO_APPMARKET = "oppo_appmarket";
	public static final String INAPP_V4_MARKET_XIAOMI_APPSTORE = "xiaomi_appstore";
    public static final String INAPP_V4_MARKET_VIVO_APPSTORE = "vivo_appstore";
	/**
	 * "huawei_appgallery_china" is a distinct value from INAPP_V4_MARKET_HUAWEI_APPGALLERY's
	 * "huawei_appgallery", so equals keeps the two markets apart.
	 */
	public static final String INAPP_V4_MARKET_HUAWAI_APPGALLERY_CHINA = "huawei_appgallery_china";
	
	public static final String QRCODE_SAVE = "qrcodeSave";
	public static final String QRCODE_SHARE = "qrcodeShare";
	
    /**
     * Snake-case keys ("asset_code", "asset_amount"), unlike the camelCase keys around them.
     */
    public static final String ASSET_CODE = "asset_code";
    public static final String ASSET_AMOUNT = "asset_amount";
    
	public static final String COMMENT = "comment";
	public static final String TRANSACTION_ID = "transactionId";
	/**
	 * Same interned "receipt" as RECEIPT above; the list form is a separate key, "receiptList".
	 */
	public static final String INAPP_V4_RECEIPT = "receipt";
	public static final String INAPP_V4_RECEIPT_LIST = "receiptList";
	
	/**
	 * "Promotion" and "Tracking" start with a capital letter, unlike "channel" below, and must
	 * keep that case when compared.
	 */
	public static final String PROMOTION = "Promotion";
	public static final String TRACKING = "Tracking";
	public static final String CHANNEL = "channel";
	
}
