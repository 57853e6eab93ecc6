/*
 * Promotion facade: each public call logs its inputs with LoggerImpl.apiCalledLog, hands the work
 * to PromotionImpl, then logs the outcome with apiReturnLog. The exceptions are
 * setEngagementListener, which logs only the call, and updatePromotionData, which logs nothing.
 * Most results come back later through the listener interfaces declared here, each receiving a
 * ResultAPI plus a nullable payload. The nested enums hold the strings exchanged with
 * PromotionImpl, five of them with a string-to-constant lookup. The invitation data classes build
 * themselves from server JSON and turn back into JSONObject through toJson, which their toString
 * also uses.
 */
package com.galvivo

import com.prilerex.hivecore.StringUtil
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.base.DataModel
import com.galvivo.promotion.PromotionImpl
import com.galvivo.promotion.PromotionKeys
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object Promotion {
    
    /**
     * Tag passed as the first argument to every LoggerImpl call in this object.
     */
    val TAG = "Promotion"
    
    /**
     * Passes the URI unchanged to PromotionImpl and returns its Boolean answer synchronously,
     * logging both the input and the result.
     */
    fun processURI(uri: String): Boolean {
        LoggerImpl.apiCalledLog(TAG, String.format("uri = %s", uri))
        val ret = PromotionImpl.processURI(uri)
        LoggerImpl.apiReturnLog(TAG, "return : $ret")
        return ret
    }
    
    /**
     * Always passes null as the menu argument, so a menu can only be chosen through showNews;
     * isForced is forwarded exactly as given.
     */
    fun showPromotion(
        promotionType: PromotionViewType,
        isForced: Boolean,
        listener: PromotionViewListener
    ) {
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))
        PromotionImpl.showPromotion(promotionType, isForced, null, listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }
    
    /**
     * Always opens the NEWS view type with the forced flag set to true. Because the defaulted
     * giftPidList sits before the required listener, a caller that omits it must pass listener by
     * name, e.g. showNews("m", listener = l).
     */
    fun showNews(menu: String, giftPidList : ArrayList<Int>? = null, listener: PromotionViewListener) {
        // The menu is inlined by string templating before format runs, so only the listener fills
        // the single %s.
        LoggerImpl.apiCalledLog(TAG, String.format("menu = $menu" + ", listener = %s", listener))
        PromotionImpl.showPromotion(PromotionViewType.NEWS, true, menu, giftPidList, listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }
    
    /**
     * The third argument to PromotionImpl.showCustomContents is true here and false in
     * showCustomContentsOnGameWindow. That flag is the only difference between the two methods.
     */
    fun showCustomContents(
        promotionCustomType: PromotionCustomType,
        contentsKey: String,
        listener: PromotionViewListener
    ) {
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))
        PromotionImpl.showCustomContents(promotionCustomType, contentsKey, true, listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }
    
    /**
     * 이면창 콘텐츠를 게임창 위에 호출하도록 한다.
     */
    fun showCustomContentsOnGameWindow(
        promotionCustomType: PromotionCustomType,
        contentsKey: String,
        listener: PromotionViewListener
    ) {
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))
        
        // Passing false is the only thing that separates this call from showCustomContents.
        PromotionImpl.showCustomContents(promotionCustomType, contentsKey, false, listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }
    
    /**
     * 현재 오퍼월의 활성화 상태를 반환한다.
     * Enabled, Disabled, Unknown 상태로 반환하게 된다.
     */
    fun getOfferwallState(): OfferwallState {
        LoggerImpl.apiCalledLog(TAG, "")
        // Reads the state property from PromotionImpl synchronously, with no listener involved;
        // the enum's string value is what gets logged.
        val ret = PromotionImpl.offerwallState
        LoggerImpl.apiReturnLog(TAG, ret.value)
        return ret
    }
    
    /**
     * 오퍼월을 출력한다.
     */
    fun showOfferwall(listener: PromotionViewListener) {
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))
        PromotionImpl.showOfferwall(listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }
    
    /**
     * native app review
     */
    fun showNativeReview() {
        LoggerImpl.apiCalledLog(TAG, "")
        // No listener is taken, so this facade gives the caller no result callback; showReview
        // below forwards one.
        PromotionImpl.showNativeReview()
        LoggerImpl.apiReturnLog(TAG, "")
    }
    
    /**
     * alert app review popup
     */
    fun showReview(listener: PromotionViewListener) {
        LoggerImpl.apiCalledLog(TAG, "")
        PromotionImpl.showReview(listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }
    
    fun showExit(listener: PromotionViewListener) {
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))
        PromotionImpl.showExit(listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }
    
    /**
     * Shows nothing itself; the answer arrives through PromotionViewInfoListener as a nullable
     * list of url/postString pairs.
     */
    fun getViewInfo(
        promotionCustomType: PromotionCustomType,
        content_key: String,
        listener: PromotionViewInfoListener
    ) {
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))
        PromotionImpl.getViewInfo(promotionCustomType, content_key, listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }
    
    fun getBadgeInfo(listener: PromotionBadgeInfoListener) {
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))
        PromotionImpl.getBadgeInfo(listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }
    
    /**
     * Typed form of the banner query; PromotionImpl receives the enum constants.
     */
    fun getBannerInfo(
        campaignType: PromotionCampaignType,
        bannerType: PromotionBannerType,
        listener: PromotionBannerInfoListener
    ) {
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))
        PromotionImpl.getBannerInfo(campaignType, bannerType, listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }
    
    /**
     * String form of the same query, taking raw values such as "event" and "rolling" that match
     * the value fields of PromotionCampaignType and PromotionBannerType. Both forms report through
     * PromotionBannerInfoListener.
     */
    fun getBannerInfoString(
        campaignType: String,
        bannerType: String,
        listener: PromotionBannerInfoListener
    ) {
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))
        PromotionImpl.getBannerInfoString(campaignType, bannerType, listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }
    
    /**
     * The result reaches the listener as an AppInvitationData, which can be parsed by the String
     * constructor further down.
     */
    fun getAppInvitationData(listener: AppInvitationDataListener) {
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))
        PromotionImpl.getAppInvitationData(listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }
    
    fun getAppInvitationSenderInfo(listener: AppInvitationSenderInfoListener) {
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))
        PromotionImpl.getAppInvitationSenderInfo(listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }
    
    
    /**
     * Message and link are forwarded unchanged; PromotionShareListener receives only a ResultAPI.
     */
    fun showUAShare(
        inviteMessage: String,
        inviteLink: String,
        listener: PromotionShareListener
    ) {
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))
        PromotionImpl.showUAShare(inviteMessage, inviteLink, listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }
    
    /**
     * The additional info is kept out of the call log; format is given an empty pattern, so an
     * empty entry is recorded.
     */
    fun setAdditionalInfo(additionalInfo: String) {
        LoggerImpl.apiCalledLog(TAG, String.format(""))
        PromotionImpl.setAdditionalInfo(additionalInfo)
        LoggerImpl.apiReturnLog(TAG, "")
    }
    
    /**
     * Returns PromotionImpl's ResultAPI synchronously and logs it before returning.
     */
    fun setEngagementReady(bReady: Boolean) : ResultAPI {
        LoggerImpl.apiCalledLog(TAG, String.format("bReady = %s", bReady))
        val ret = PromotionImpl.setEngagementReady(bReady)
        LoggerImpl.apiReturnLog(TAG, "result : $ret")
        return ret
    }
    
    /**
     * Stores the listener directly on PromotionImpl, replacing any earlier one; no return entry is
     * logged.
     */
    fun setEngagementListener(listener: EngagementListener) {
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))
        PromotionImpl.engagementListener = listener
    }
    
    /**
     * Triggers PromotionImpl.requestNavigation with no logging and no callback.
     */
    fun updatePromotionData() {
        PromotionImpl.requestNavigation()
    }
    
    /**
     * Each constant's value is the string exchanged with PromotionImpl.
     */
    enum class PromotionViewType constructor(val value: String) {
        BANNERLEGACY("bannerlegacy"),
        BANNER("banner"),
        NEWS("news"),
        NOTICE("notice");
        
        companion object {
            /**
             * Scans the constants in declaration order and returns the first whose value equals
             * the argument exactly. The match is case-sensitive, so PromotionViewType["news"]
             * gives NEWS, while "NEWS", " news" or an unknown string give null.
             */
            operator fun get(value: String): PromotionViewType? {
                for (ty in values()) {
                    if (value == ty.value) return ty
                }
                return null
            }
        }
    }
    
    
    /**
     * Same value-and-lookup pattern as PromotionViewType, for the custom contents calls.
     */
    enum class PromotionCustomType constructor(val value: String) {
        VIEW("view"),
        BOARD("board"),
        SPOT("spot"),
        DIRECT("direct");
        
        companion object {
            operator fun get(value: String): PromotionCustomType? {
                for (ty in values()) {
                    if (value == ty.value) return ty
                }
                return null
            }
        }
    }
    
    
    /**
     * Pairs each badge target with a PromotionKeys constant. Unlike its neighbours, it has no
     * lookup from string.
     */
    enum class PromotionBadgeTarget constructor(val value: String, val promotionKey: String) {
        NEWS("news", PromotionKeys.TIME_REQUESTED_NEWS),
        NOTICE("notice", PromotionKeys.TIME_REQUESTED_NOTICE),
        CUSTOMVIEW("customview", PromotionKeys.TIME_REQUESTED_CUSTOMVIEW),
        CUSTOMBOARD("customboard", PromotionKeys.TIME_REQUESTED_CUSTOMBOARD)
    }
    
    /**
     * @brief webview 타입
     */
    enum class PromotionWebviewType constructor(val value: String) {
        ALL("all"),             //!< 모든 webview
        NEWS("news"),        //!< 소식
        NOTICE("notice"),    //!< 공지사항
        BANNER("banner"),    //!< 배너
        SPOT("spot"),            //!< 이벤트 전단지
        CUSTOM_BOARD("custom_board"),    //!< 사용자 정의 게시판
        CUSTOM_VIEW("custom_view"),        //!< 사용자 정의 페이지
        OFFERWALL("offerwall"),        //!< Offerwall
        UA("ua"),                //!< 프로모션 UA
        DIRECT("direct"),        //!< 직접지정한 URL
        COMPANION("companion"),    //!> 길벗
        BANNER_DETAIL("banner_detail");    //!> 소식홍보 배너 상세
        
        companion object {
            /**
             * Exact-match lookup: "custom_board" gives CUSTOM_BOARD, but "customboard", the
             * PromotionBadgeTarget spelling, gives null.
             */
            operator fun get(value: String): PromotionWebviewType? {
                for (ty in values()) {
                    if (value == ty.value) return ty
                }
                return null
            }
        }
    }
    
    
    /**
     * Campaign filter for the banner queries; getBannerInfoString takes these values as raw
     * strings.
     */
    enum class PromotionCampaignType constructor(val value: String) {
        EVENT("event"),
        NOTICE("notice"),
        ALL("all"),
        CROSS("cross");
        
        companion object {
            /**
             * Same exact, case-sensitive scan as the other lookups; unknown strings give null.
             */
            operator fun get(value: String): PromotionCampaignType? {
                for (ty in values()) {
                    if (value == ty.value) return ty
                }
                return null
            }
        }
    }
    
    
    /**
     * Banner layout filter, paired with PromotionCampaignType in the banner queries.
     */
    enum class PromotionBannerType constructor(val value: String) {
        GREAT("great"),
        SMALL("small"),
        ROLLING("rolling");
        
        companion object {
            operator fun get(value: String): PromotionBannerType? {
                for (ty in values()) {
                    if (value == ty.value) return ty
                }
                return null
            }
        }
    }
    
    /**
     * The state of the offerwall.
     */
    enum class OfferwallState constructor(val value: String) {
        
        /**
         * Enabled
         */
        ENABLED("enabled"),
        
        /**
         * Disabled
         */
        DISABLED("disabled"),
        
        /**
         * Unknown
         */
        UNKNOWN("unknown");
    }
    
    /**
     * Every value carries the "engagement" prefix. EVENT_TYPE holds the bare prefix, and the
     * others add an underscore and a suffix. There is no lookup from string.
     */
    enum class EngagementEventType constructor(val value: String)
    {
        EVENT_TYPE("engagement"),
        PROMOTION_VIEW("engagement_promotion_view"),
        OFFERWALL_VIEW("engagement_offerwall_view"),
        USERACQUISTION("engagement_useracquistion"),
        COUPON("engagement_coupon"),
        AUTH_LOGIN_VIEW("engagement_login"),
        SOCIAL_INQUIRY_VIEW("engagement_social_inquiry"),
        SOCIAL_MYINQUIRY_VIEW("engagement_social_myinquiry"),
        SOCIAL_PROFILE_VIEW("engagement_social_profile"),
        EVENT("engagement_event"),
        IAP_UPDATED("engagement_iapupdated"),           // 결제 내역 조회
        IAP_PURCHASE("engagement_iappurchase"),         // 결제 결과
        IAP_PROMOTE("engagement_iappromote"),           // 제품 홍보
        COMPANION("engagement_companion"),              // 길벗
        COMMUNITY_VIEW("engagement_community_view")
    }
    
    /**
     * Supplied alongside an EngagementEventType in EngagementListener callbacks. It only carries
     * the strings and has no lookup.
     */
    enum class EngagementEventState constructor(val value: String)
    {
        BEGIN("engagement_begin"),
        FINISH("engagement_finish"),
        START("engagement_start"),
        END("engagement_end")
    }
    
    /**
     * Has no string values; listeners receive the constant itself.
     */
    enum class PromotionViewResultType {
        /**
         * @brief 홍보창이 열림
         */
        OPENED,
        
        /**
         * @brief 홍보창이 닫힘
         */
        CLOSED,
        
        /**
         * @brief 트레일러 재생 시작
         */
        START_PLAYBACK,
        
        // @brief 트레일러 재생 완료
        FINISH_PLAYBACK,
        
        /**
         * @brief 종료가 필요함
         */
        NEED_TO_EXIT,
        
        /**
         * @brief 뒤로 가기
         */
        GOBACK
    }
    
    /**
     * Called with a ResultAPI and the stage the promotion view has reached.
     */
    interface PromotionViewListener {
        fun onPromotionView(result: ResultAPI, promotionEventType: PromotionViewResultType)
    }
    
    /**
     * The param object may be null, so implementations must check it before reading keys.
     */
    interface EngagementListener {
        fun onEngagement(result: ResultAPI, engagementEventType: EngagementEventType, engagementEventState : EngagementEventState, param : JSONObject?)
    }
    
    interface PromotionViewInfoListener {
        fun onReceiveInfo(result: ResultAPI, viewInfo: ArrayList<PromotionViewInfo>?)
    }
    
    interface PromotionViewInfoWithJSONListener {
        fun onReceiveInfo(result: ResultAPI, viewData: JSONObject?)
    }
    
    interface PromotionBadgeInfoListener {
        fun onReceiveInfo(result: ResultAPI, badgeInfoList: ArrayList<PromotionBadge>?)
    }
    
    interface PromotionBannerInfoListener {
        fun onReceiveInfo(result: ResultAPI, bannerInfoList: ArrayList<PromotionBanner>?)
    }
    
    interface AppInvitationDataListener {
        fun onAppInvitationData(
            result: ResultAPI,
            appInvitationData: AppInvitationData?
        )
    }
    
    interface AppInvitationSenderInfoListener {
        fun onAppInvitationSenderInfo(
            result: ResultAPI,
            appInvitationSenderInfo: AppInvitationSenderInfo?
        )
    }
    
    interface PromotionShareListener {
        fun onPromotionShare(result: ResultAPI)
    }
    
    
    /**
     * Both fields are mutable and both are required at construction.
     */
    class PromotionViewInfo constructor(var url: String, var postString: String) : DataModel()
    /**
     * Target, contents key and badge type are all required; badgeType stays a plain string.
     */
    class PromotionBadge constructor(
        var target: PromotionBadgeTarget,
        var contentsKey: String,
        var badgeType: String
    
    ) : DataModel()
    
    /**
     * Every field has a default of zero or empty, so a banner made by the no-argument constructor
     * is complete but blank, with originBannerJsonObj null.
     */
    class PromotionBanner : DataModel {
        var pid = 0
        var imageUrl: String = ""
        var linkUrl: String = ""
        var displayStartDate: String = ""
        var displayEndDate: String = ""
        var utcStartDate: Long = 0
        var utcEndDate: Long = 0
        var typeLink: String = ""
        var typeBanner: String = ""
        var typeCampaign: String = ""
        var interworkData: String = ""    // 인터워크 데이터는 json string
    
        // 생성에 사용한 원본 json object
        var originBannerJsonObj: JSONObject? = null
        
        constructor(bannerJsonObj: JSONObject) {
            // Opt getters fall back instead of throwing on missing keys. For example,
            // {"pid":7,"image":"a.png"} gives pid 7, imageUrl "a.png", linkUrl "" and utcStartDate
            // 0.
            pid = bannerJsonObj.optInt("pid", 0)
            imageUrl = bannerJsonObj.optString("image")
            linkUrl = bannerJsonObj.optString("link")
            displayStartDate =
                bannerJsonObj.optString("start_date")
            displayEndDate =
                bannerJsonObj.optString("end_date")
            utcStartDate =
                bannerJsonObj.optLong("start_unixtimstamp")
            utcEndDate =
                bannerJsonObj.optLong("end_unixtimstamp")
            
            typeLink = bannerJsonObj.optString("type_link")
            typeBanner = bannerJsonObj.optString("type_banner")
            typeCampaign = bannerJsonObj.optString("type_camp")
            interworkData = bannerJsonObj.optString("interwork_data")
            // Stores a reference to the argument itself, so later changes to that JSONObject show
            // through this field.
            originBannerJsonObj = bannerJsonObj
        }
        
        /**
         * Leaves every field at its declared default.
         */
        constructor() {
        }
    }
    
    /**
     * Open so that AppInvitationCampaignStage can reuse the parsing and override toJson.
     */
    open class AppInvitationCampaign {
        var title: String
        var description: String
        var imageUrl: String
        var order: Int = 0
        var item: JSONObject? = null
        var count: Int = 0
        var limit: Int = 0
    
        /**
         * All values are stored as given, with no range check on order, count or limit.
         */
        constructor(
            title: String,
            description: String,
            imageUrl: String,
            order: Int,
            item: JSONObject,
            count: Int,
            limit: Int
        ) {
            this.title = title
            this.description = description
            this.imageUrl = imageUrl
            this.order = order
            this.item = item
            this.count = count
            this.limit = limit
        }
    
        /**
         * Blank input, whether empty or whitespace, throws JSONException before parsing, and
         * malformed JSON throws from the JSONObject constructor. Missing keys give "" for strings,
         * 0 for numbers and null for item. Note that the "img" key feeds imageUrl.
         */
        constructor(jsonCampaignInfo: String) {
            if (jsonCampaignInfo.isBlank()) {
                throw JSONException("jsonCampaignInfo is blank")
            } else {
                val json = JSONObject(jsonCampaignInfo)
                this.title = json.optString("title")
                this.description = json.optString("description")
                this.imageUrl = json.optString("img")
                this.order = json.optInt("order")
                this.item = json.optJSONObject("item")
                this.count = json.optInt("count")
                this.limit = json.optInt("limit")
            }
        }
    
        /**
         * Keys follow the property names, e.g. "imageUrl" where the parser reads "img". A null
         * item makes put drop the "item" key instead of writing a value.
         */
        open fun toJson(): JSONObject {
            val json = JSONObject()
            try {
                json.put("title", title)
                json.put("description", description)
                json.put("imageUrl", imageUrl)
                json.put("order", order)
                json.put("item", item)
                json.put("count", count)
                json.put("limit", limit)
            } catch (e: JSONException) {
                // The error is printed, and whatever keys were already put are still returned.
                e.printStackTrace()
            }
            return json
        }
    
        /**
         * Output is "Campaign " followed by the JSON and a newline. Stages inherit this method, so
         * they print the same prefix but include the goal keys through their overridden toJson.
         */
        override fun toString(): String {
            val simpleName = "Campaign "
            val sb = StringBuffer(simpleName)
            sb.append(toJson().toString()).append("\n")
            return sb.toString()
        }
    }
    
    /**
     * Adds goal progress to a campaign.
     */
    class AppInvitationCampaignStage : AppInvitationCampaign {
        var goalCount: Int = 0
        var goalTotal: Int = 0
    
        constructor(
            title: String,
            description: String,
            imageUrl: String,
            order: Int,
            item: JSONObject,
            count: Int,
            limit: Int,
            goalCount: Int,
            goalTotal: Int
        ) : super(title, description, imageUrl, order, item, count, limit) {
            this.goalCount = goalCount
            this.goalTotal = goalTotal
        }
    
        /**
         * The superclass first parses the string and rejects blank input; the string is then
         * parsed again here to reach "goal". getJSONObject and getInt are strict, so a missing
         * goal or a non-numeric count throws JSONException. Example:
         * {"title":"t","goal":{"count":2,"total":5}} gives goalCount 2 and goalTotal 5.
         */
        constructor(jsonCampaignInfo: String) : super(jsonCampaignInfo) {
            val json = JSONObject(jsonCampaignInfo)
            val goal: JSONObject = json.getJSONObject("goal")
            this.goalCount = goal.getInt("count")
            this.goalTotal = goal.getInt("total")
        }
    
        /**
         * Starts from the base campaign JSON and adds the two goal keys.
         */
        override fun toJson(): JSONObject {
            val json = super.toJson()
            try {
                json.put("goalCount", goalCount)
                json.put("goalTotal", goalTotal)
            } catch (e: JSONException) {
                e.printStackTrace()
            }
            return json
        }
    
    }
    
    class AppInvitationData {
        var inviteMessage: String = ""
        var qrcode: ByteArray? = null
        var inviteCommonLink: String = ""
        var inviteHivemsgLink: String = ""
        var inviteFacebookLink: String = ""
    
        /**
         * Both lists start empty and are replaced wholesale by either constructor, never appended
         * to here.
         */
        var eachCampaignList: ArrayList<AppInvitationCampaign> = ArrayList<AppInvitationCampaign>()
        var stageCampaignList: ArrayList<AppInvitationCampaignStage> = ArrayList<AppInvitationCampaignStage>()
    
        constructor(
            inviteCommonlink: String,
            inviteHivemsgLink: String,
            inviteFacebookLink: String,
            inviteMessage: String,
            qrcode: ByteArray,
            eachCampaignList: ArrayList<AppInvitationCampaign>,
            stageCampaignList: ArrayList<AppInvitationCampaignStage>
        ) {
            this.qrcode = qrcode
            this.inviteCommonLink = inviteCommonlink
            this.inviteHivemsgLink = inviteHivemsgLink
            this.inviteFacebookLink = inviteFacebookLink
            this.inviteMessage = inviteMessage
            this.eachCampaignList = eachCampaignList
            this.stageCampaignList = stageCampaignList
        }
    
        /**
         * Blank input throws. Otherwise the links and the hex qrcode string come from the nested
         * "invite_link" object, and the campaigns come from the "each" and "stage" arrays inside
         * "campaigns".
         */
        constructor(jsonUaDataInfo: String) {
            if (jsonUaDataInfo.isBlank()) {
                throw JSONException("jsonCampaignInfo is null")
            } else {
                val json = JSONObject(jsonUaDataInfo)
                val inviteLink = json.optJSONObject("invite_link")
                this.inviteMessage = json.optString("invite_message")
                // The qrcode text becomes bytes through StringUtil.toHexByteArray; toJson writes
                // it back through StringUtil.toHexString.
                this.qrcode = StringUtil.toHexByteArray(inviteLink.optString("qrcode"))
                this.inviteCommonLink = inviteLink.optString("common")
                this.inviteHivemsgLink = inviteLink.optString("hivemsg")
                this.inviteFacebookLink = inviteLink.optString("facebook")
    
                val campaigns = json.optJSONObject("campaigns")
                // If either array is absent, its helper throws JSONException, so both "each" and
                // "stage" must be present, though either may be empty.
                this.eachCampaignList = createCampaignList(campaigns.optJSONArray("each"))
                this.stageCampaignList =
                    createCampaignStageList(campaigns.optJSONArray("stage"))
            }
        }
    
        /**
         * Builds one campaign per element by re-serializing the element and parsing it again
         * through the String constructor. A null array throws, and a zero-length array skips the
         * loop and gives an empty list.
         */
        internal fun createCampaignList(campaignJsonArray: JSONArray?): ArrayList<AppInvitationCampaign> {
            if (campaignJsonArray == null) {
                throw JSONException("Invalid campaign list")
            } else {
                val campaignList = ArrayList<AppInvitationCampaign>()
                val length = campaignJsonArray.length()
                if (length > 0) {
                    var i = 0
                    while (true) {
                        // Reads the index and then increments it, breaking once i reaches length;
                        // for length 3 this reads indexes 0, 1 and 2. A non-object element makes
                        // getJSONObject throw.
                        val idx = i++
                        val jsonStr = campaignJsonArray.getJSONObject(idx).toString()
                        campaignList.add(AppInvitationCampaign(jsonStr))
                        if (i >= length) {
                            break
                        }
                    }
                }
                return campaignList
            }
        }
    
        /**
         * Same walk as createCampaignList, but every element must also carry a goal object or the
         * stage constructor throws.
         */
        internal fun createCampaignStageList(campaignJsonArray: JSONArray?): ArrayList<AppInvitationCampaignStage> {
            if (campaignJsonArray == null) {
                throw JSONException("Invalid campaign stage list")
            } else {
                val campaignStageList = ArrayList<AppInvitationCampaignStage>()
                val length = campaignJsonArray.length()
                if (length > 0) {
                    var i = 0
                    while (true) {
                        val idx = i++
                        val jsonStr = campaignJsonArray.getJSONObject(idx).toString()
                        campaignStageList.add(AppInvitationCampaignStage(jsonStr))
                        if (i >= length) {
                            break
                        }
                    }
                }
                return campaignStageList
            }
        }
    
        /**
         * Serializes the links, the hex qrcode and both campaign lists.
         */
        fun toJson(): JSONObject {
            val json = JSONObject()
            try {
                json.put("inviteMessage", inviteMessage)
                json.put("inviteCommonLink", inviteCommonLink)
                json.put("inviteHivemsgLink", inviteHivemsgLink)
                json.put("inviteFacebookLink", inviteFacebookLink)
                // A null qrcode makes let produce null, and put with null drops the "qrcode" key.
                json.put("qrcode", qrcode?.let { StringUtil.toHexString(it) })
    
                // The campaign arrays are always written, empty when their lists are empty.
                val eachCampaignArray = JSONArray()
                if (eachCampaignList.size > 0) {
                    for (eachCampaign in eachCampaignList) {
                        eachCampaignArray.put(eachCampaign.toJson())
                    }
                }
                json.put("eachCampaignList", eachCampaignArray)
    
                val stageCampaignArray = JSONArray()
                if (stageCampaignList.size > 0) {
                    for (stageCampaign in stageCampaignList) {
                        stageCampaignArray.put(stageCampaign.toJson())
                    }
                }
                json.put("stageCampaignList", stageCampaignArray)
    
            } catch (e: JSONException) {
                // Either way, the error is printed and the partially filled object is returned.
                e.printStackTrace();
            } catch (e: Exception) {
                // Also catches failures from a campaign's toJson or the hex conversion, so
                // toString never throws from here.
                e.printStackTrace()
            }
            return json
        }
    
        override fun toString(): String {
            val simpleName = "AppInvitationData "
            val sb = StringBuffer(simpleName)
            sb.append(toJson().toString()).append("\n")
            return sb.toString()
        }
    }
    
    /**
     * Sender details for an app invitation, with JSON output for logging.
     */
    class AppInvitationSenderInfo {
        /**
         * Delegates to the two-argument constructor with an empty senderVid. The property
         * initializers run before that body, so the assigned values win.
         */
        constructor(resultStatus: Int) : this(resultStatus, "")
    
        var resultStatus: Int = 0
        var senderVid: String = ""
    
        constructor(resultStatus: Int, senderVid: String) {
            this.resultStatus = resultStatus
            this.senderVid = senderVid
        }
    
        /**
         * Writes both fields; an empty senderVid is written as an empty string, not dropped.
         */
        fun toJson(): JSONObject {
            val json = JSONObject()
            try {
                json.put("resultStatus", resultStatus)
                json.put("senderVid", senderVid)
            } catch (e: JSONException) {
                e.printStackTrace();
            }
            return json
        }
        
        /**
         * Output is "AppInvitationSenderInfo " followed by the JSON and a newline, built the same
         * way as the other toString methods.
         */
        override fun toString(): String {
            val simpleName = "AppInvitationSenderInfo "
            val sb = StringBuffer(simpleName)
            sb.append(toJson().toString()).append("\n")
            return sb.toString()
        }
    }
    
}
