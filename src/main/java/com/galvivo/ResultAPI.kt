/*
 * Holds the outcome of an SDK call: a general errorCode from the companion constants, a detailed
 * Code and a non-null message. Some constructors derive one code from the other, so callers may
 * give either or both. A provider's JSON answer can be attached afterwards and read back as
 * responseCode and providerUserId. The general code of a detailed one is found by matching words
 * in the enum constant's name, so renaming a constant can change its general code.
 */
package com.galvivo

import org.json.JSONObject

/**
 * The result every SDK call reports: a general [errorCode] (the companion constants), a detailed
 * [code] and a message.
 */
class ResultAPI {
    val errorCode: Int
    val code: Code
    val errorMessage: String

    /** A success with no message. */
    constructor() : this(SUCCESS, Code.Success, "")

    /**
     * Same as the three-argument constructor with an empty message.
     */
    constructor(errorCode: Int, code: Code) : this(errorCode, code, "")

    constructor(errorCode: Int, code: Code, message: String?) {
        this.errorCode = errorCode
        this.code = code
        // A null message is stored as "", so errorMessage is never null.
        this.errorMessage = message ?: ""
    }

    /** The general error code is taken from the kind of the detailed code. */
    constructor(code: Code, message: String) : this(errorCodeOf(code), code, message)

    /** A general error with no detailed code. */
    constructor(errorCode: Int, message: String) : this(errorCode, if (errorCode == SUCCESS) Code.Success else Code.CommonUnknown, message)

    /**
     * A Kotlin property named isSuccess would get the JVM getter isSuccess(), clashing with the
     * function below. Renaming the getter to success() lets both exist, and Kotlin callers may
     * write either isSuccess or isSuccess().
     */
    @get:JvmName("success")
    val isSuccess: Boolean
        get() = errorCode == SUCCESS

    fun isSuccess(): Boolean = isSuccess

    @get:JvmName("failure")
    val isFailure: Boolean
        get() = !isSuccess

    fun isFailure(): Boolean = isFailure

    /**
     * Null until putResultList stores a JSONObject.
     */
    private var resultList: JSONObject? = null

    /** Keeps a provider's response object, read back through [responseCode] and [providerUserId]. */
    fun putResultList(response: Any?) {
        // Anything other than a JSONObject, including null, a JSONArray or JSON text, stores null
        // and drops an object kept earlier.
        resultList = response as? JSONObject
    }

    /**
     * RESPONSE_SUCCESS (0) only when a JSONObject was kept and errorCode is SUCCESS. Otherwise it
     * is RESPONSE_FAIL (-6). For example, a plain ResultAPI() with nothing kept gives -6.
     */
    val responseCode: Int
        get() = if (resultList != null && isSuccess) RESPONSE_SUCCESS else RESPONSE_FAIL

    /**
     * optString gives "" for a missing key, and takeIf turns that "" into null. So both "no object
     * kept" and "no userId" read as null.
     */
    val providerUserId: String?
        get() = resultList?.optString("userId")?.takeIf { it.isNotEmpty() }

    /**
     * For example, ResultAPI(Code.IAPV4FailPayment, "x") prints errorCode=-6,
     * code=IAPV4FailPayment(300005), message=x.
     */
    override fun toString(): String = "ResultAPI(errorCode=$errorCode, code=$code(${code.value}), message=$errorMessage)"

    /**
     * These are plain vals, not const, so Java reaches them through the Companion object's
     * getters. Several share a value, so an equality check cannot tell those apart.
     */
    companion object {
        val SUCCESS = 0
        val RESPONSE_SUCCESS = 0
        val INVALID_PARAM = -1
        val NOT_SUPPORTED = -2
        val IN_PROGRESS = -3
        val NETWORK = -4
        val NEED_INITIALIZE = -5
        val RESPONSE_FAIL = -6
        val TIMEOUT = -7
        val CANCELED = -8
        /**
         * Same value as CANCELED (-8), so a comparison with either matches the same results.
         */
        val CANCEL = -8
        val INVALID_SESSION = -9
        val NEED_RESTORE = -10
        val RESTORE_NOT_OWNED = -11
        val ITEM_PENDING = -12
        val AUTHORIZED = -13
        val BLACKLIST = -14
        val CONFLICT_PLAYER = -15
        val USER_OUT = -16
        val UNDEFINED = -17
        val RESULT_API_ERROR = -18
        val UNKNOWN = -99

        /**
         * The first matching test wins, so their order decides overlaps. AuthV4HuaweiNetworkError
         * holds both "Network" and "Error" and becomes NETWORK (-4), not RESPONSE_FAIL.
         * IAPV4CancelPayment becomes CANCELED (-8), and PromotionYTPlayerError becomes
         * RESPONSE_FAIL (-6). Names matching no word fall to UNKNOWN (-99): AuthV4UserInBlacklist,
         * AuthV4ConflictPlayer and AuthV4ProviderNotSupportGetFriends ("NotSupport" lacks "ed")
         * are examples. No detailed code maps to TIMEOUT, BLACKLIST or CONFLICT_PLAYER this way.
         */
        private fun errorCodeOf(code: Code): Int = code.name.let {
            when {
                // Success is tested by identity first because its name holds none of the words
                // below; otherwise it would map to UNKNOWN.
                code == Code.Success -> SUCCESS
                "Network" in it -> NETWORK
                "InvalidParam" in it -> INVALID_PARAM
                "InvalidSession" in it -> INVALID_SESSION
                "InProgress" in it -> IN_PROGRESS
                "NotInitialize" in it -> NEED_INITIALIZE
                "NotSupported" in it -> NOT_SUPPORTED
                "Cancel" in it -> CANCELED
                "Fail" in it || "Error" in it -> RESPONSE_FAIL
                else -> UNKNOWN
            }
        }
    }

    /** Detailed result codes, grouped by the module that reports them. */
    enum class Code(val value: Int) {
        /**
         * value is set by hand per module and does not follow declaration order. The common codes
         * are 0 to 2, AuthV4 uses 2000xx, Auth 1000xx, IAPV4 3000xx, Promotion 4000xx, Social
         * 5000xx, UserEngagement 6000xx and PlatformHelper 7000xx. Anything stored or sent should
         * use value, not ordinal.
         */
        Success(0),
        CommonUnknown(1),
        RefundUser(2),
        AuthV4AlreadyAuthorized(200001),
        AuthV4CancelDialog(200002),
        AuthV4ConflictPlayer(200003),
        AuthV4FacebookResponseError(200004),
        AuthV4FacebookUserCanceled(200005),
        AuthV4GoogleLoginCancel(200006),
        AuthV4GoogleLogout(200007),
        AuthV4GoogleNeedSignIn(200008),
        AuthV4GoogleNotSupported(200009),
        AuthV4GoogleResponseFailAchievementsIncrement(200010),
        AuthV4GoogleResponseFailAchievementsReveal(200011),
        AuthV4GoogleResponseFailAchievementsUnlock(200012),
        AuthV4GoogleResponseFailLeaderboardsSubmitScore(200013),
        AuthV4GoogleResponseFailLogout(200014),
        AuthV4GoogleResponseFailShowAchievements(200015),
        AuthV4GoogleResponseFailShowLeaderboards(200016),
        AuthV4GoogleResponseFailUploadProfile(200017),
        AuthV4HIVEDialogCancel(200018),
        AuthV4HelperImplifiedLoginFail(200019),
        AuthV4HuaweiInProgress(200020),
        AuthV4HuaweiInvalidParam(200021),
        AuthV4HuaweiLoginCancel(200022),
        AuthV4HuaweiNetworkError(200023),
        AuthV4HuaweiNotInitialized(200024),
        AuthV4HuaweiResponseError(200025),
        AuthV4InProgressSignIn(200026),
        AuthV4InvalidCertification(200027),
        AuthV4InvalidConflictInfo(200028),
        AuthV4InvalidResponseData(200029),
        AuthV4InvalidSession(200030),
        AuthV4NetworkError(200031),
        AuthV4NotInitialized(200032),
        AuthV4NotSupportedProviderType(200033),
        AuthV4ProviderLoginCancel(200034),
        AuthV4ProviderMissingKey(200035),
        AuthV4ProviderNotSupportGetFriends(200036),
        AuthV4QQCancelLogin(200037),
        AuthV4ResponseFailGetFriendList(200038),
        AuthV4ServerResponseError(200039),
        AuthV4SigninFirst(200040),
        AuthV4UserInBlacklist(200041),
        AuthV4VKCancelLogin(200042),
        AuthV4VKResponseError(200043),
        AuthV4WechatInProgress(200044),
        AuthV4WechatLoginCancel(200045),
        AuthV4WechatNotSupportedRequest(200046),
        AuthV4WechatResponseErrAuthDenied(200047),
        AuthV4WechatResponseErrBAN(200048),
        AuthV4WechatResponseErrUserCancel(200049),
        AuthV4WechatResponseError(200050),
        AuthV4WechatResponseFailLogin(200051),
        AuthV4WechatResponseFailUserInfo(200052),
        AuthV4WechatResponseNull(200053),
        AuthV4WeverseInProgressLoginLogout(200054),
        AuthV4WeverseLoginCancel(200055),
        AuthV4WeverseNotSupported(200056),
        AuthV4WeverseVerifyAccessTokenError(200057),
        /**
         * The Auth group (1000xx) is declared after AuthV4 (2000xx). Ordinal and value order
         * therefore differ here.
         */
        AuthInProgressRequestPermissionViewData(100001),
        AuthInvalidServerResponse(100002),
        AuthInvalidUser(100003),
        AuthMaintenanceActionDefault_DoExit(100004),
        AuthMaintenanceActionDone(100005),
        AuthMaintenanceActionExit_DoExit(100006),
        AuthMaintenanceActionOpenURL_DoExit(100007),
        AuthMaintenanceTimeover_DoExit(100008),
        AuthNetworkErrorCheckMaintenance(100009),
        AuthNetworkErrorGuestLogin(100010),
        AuthNetworkErrorRequestAdultConfirm(100011),
        AuthNetworkErrorRequestUpdate(100012),
        AuthResponseFailCheckMaintenance(100013),
        AuthServerResponseNotSuccessful(100014),
        AuthSkipPermissionView(100015),
        AuthUserCanceled(100016),
        AuthUserInBlacklist(100017),
        AuthUserInBlacklistActionDefault_DoExit(100018),
        IAPV4CancelPayment(300001),
        IAPV4EmptyMarketURL(300002),
        IAPV4EmptyParamMarketPID(300003),
        IAPV4FailMarketConnect(300004),
        IAPV4FailPayment(300005),
        IAPV4FailToRestore(300006),
        IAPV4FinishMarketPidEmpty(300007),
        IAPV4InProgressMarketConnect(300008),
        IAPV4InProgressMarketSelect(300009),
        IAPV4InProgressPurchasing(300010),
        IAPV4InProgressRestoring(300011),
        IAPV4NeedMarketConnect(300012),
        IAPV4NeedRestore(300013),
        IAPV4NeedSignIn(300014),
        IAPV4NetworkError(300015),
        IAPV4NotInitialize(300016),
        IAPV4NotSupportedMarket(300017),
        IAPV4NothingToRestore(300018),
        IAPV4PlayStorePending(300019),
        IAPV4PlayStoreQueryInventoryFail(300020),
        IAPV4ProductNotExist(300021),
        IAPV4PromoteMarketPidEmpty(300022),
        IAPV4PurchaseParamJsonException(300023),
        IAPV4ResponseError(300024),
        PromotionAlreadyShowing(400001),
        PromotionCancelPlayback(400002),
        PromotionFinishPlayback(400003),
        PromotionInvalidResponseData(400004),
        PromotionNetworkError(400005),
        PromotionNotInitialized(400006),
        PromotionServerResponseError(400007),
        PromotionShowDialogFail(400008),
        PromotionStartPlayback(400009),
        PromotionYTPlayerError(400010),
        SocialGoogleCancelConnect(500001),
        SocialHIVEInvalidParamGetProfiles(500002),
        SocialHIVEInvalidParamSendInvitationMessage(500003),
        SocialHIVEInvalidParamSendMessage(500004),
        SocialHIVEInvalidSession(500005),
        SocialHIVENetworkErrorGuestAuth(500006),
        SocialHIVENetworkErrorSendMessage(500007),
        SocialHIVENotInitialized(500008),
        SocialHIVEResponseFail(500009),
        SocialHIVEResponseFailGetPictureFromChooser(500010),
        SocialHIVEResponseFailGetProfiles(500011),
        SocialHIVEResponseFailSendMessage(500012),
        SocialHIVEResponseFailSetMyProfile(500013),
        SocialHIVESocialDialogClosed(500014),
        SocialInvalidParam(500015),
        SocialNeedSignIn(500016),
        UserEngagementAlreadySetReady(600001),
        UserEngagementEmptyCouponId(600002),
        UserEngagementEmptyMarketPid(600003),
        UserEngagementListenerNotRegistered(600004),
        UserEngagementNotLogined(600005),
        PlatformHelperEmptyPermissions(700001),
        PlatformHelperOSVersionNotSupported(700002);
    }
}
