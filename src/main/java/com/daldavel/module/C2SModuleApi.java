/*
 * Declares one enum whose constants name operations in social, SNS, in-app purchase, push,
 * promotion, tracking, interwork and engagement groups.
 */
package com.daldavel.module;

public enum C2SModuleApi {
    SocialInitialize, SocialShow, SnsSession, SnsLogin, SnsLogout, SnsUnregister, SnsUser, SnsFriends, SnsMessage, SnsPost, SnsShow,
    InappPrepare, InappRestore, InappPurchase, InappFinish, InappDescription, PushRegister, PushUnregister, PushDescription, PromotionShow, InappUpdated,
    SnsPGSLoginProc, InappRequestBalance,
    TrackingSendEvent,
    TrackingSetEnable,
    PromotionInfo,
    SnsConnect,
    InterworkStart,
    InterworkDelegate,
    PromotionAcquisition,
    HiveIapInitialize, HiveIapInfo, HiveIapShow, HiveIapPurchase, HiveIapRestore,
    EngagementProcessScheme, EngagementGetEvents, EngagementConsumeCoupon,
    EngagementStart, EngagementEnd,
    SocialInfo,
    EngagementGameScheme,
    HivePromotionShow, HivePromotionInfo, HivePromotionGetOfferwallState,
    InappCheckPromotePurchase, HiveIapCheckPromotePurchase,
    PromotionCompanion, PromotionPlayback, HivePromotionPlayback,
    PromotionGetBannerInfo, HivePromotionGetBannerInfo,
    /**
     * Ordinals follow declaration order, so inserting a constant anywhere above MAX shifts the
     * ordinal of every constant after it.
     */
    InappV4Initialize, InappV4ItemInfo, InappV4Purchase, InappV4Restore, InappV4TransactionFinish, InappV4SelectMarket, InappV4RequestBalance, InappV4ChargeBalance, InappV4CheckPromotePurchase, InappV4GetSelectedMarket,
    SocialSetGameInfo,
    InappV4MarketConnect,
    SnsUserDelete,
    InappV4GetAccountUuid,
    /**
     * MAX is declared last, so its ordinal, 66, equals the number of constants before it; adding
     * one just above MAX raises it to 67.
     */
    MAX
}
