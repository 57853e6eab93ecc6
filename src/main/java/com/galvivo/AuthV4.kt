package com.galvivo

import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.authv4.AuthV4Impl
import com.galvivo.authv4.helper.AuthV4HelperImpl
import com.galvivo.base.Android
import com.galvivo.base.DataModel
import java.io.Serializable
import org.json.JSONObject

/**
 * Each public call logs on entry, delegates to AuthV4Impl, and then logs on return. Results arrive
 * through the listener, not the return value.
 */
object AuthV4 {

    val TAG = AuthV4::class.java.simpleName

    /**
     * The value is read from Configuration each time, and each read is logged.
     */
    val ageGateU13: Boolean
        @Deprecated("4.10.1")
        get() {
            LoggerImpl.apiCalledLog(TAG, "")
            val result = Configuration.getAgeGateU13()
            LoggerImpl.apiReturnLog(TAG, "getAgeGateU13 : $result")
            return result
        }

    /**
     * 자동 로그인 여부 조회 API
     * @return 자동 로그인 여부
     */
    fun isAutoSignIn(): Boolean {
        LoggerImpl.apiCalledLog(TAG, "")
        val result = AuthV4Impl.isAutoSignIn()
        LoggerImpl.apiReturnLog(TAG, "isAutoSignIn : $result")
        return result
    }

    /**
     * Represents a Hive user including information such as user ID, username, avatar image URL and token.
     *
     * 현재 로그인된 플레이어 정보 조회 API
     * @return 플레이어 정보
     */
    fun getPlayerInfo(): PlayerInfo? {
        LoggerImpl.apiCalledLog(TAG, "")
        val result = AuthV4Impl.getPlayerInfo()
        // Only the player id is logged, so the token and did in PlayerInfo stay out of the log. A
        // null result logs "null".
        LoggerImpl.iL(TAG, "PlayerInfo : ${result?.playerId}")
        LoggerImpl.apiReturnLog(TAG, "getPlayerInfo : ${result?.playerId}")
        return result
    }

    /**
     * 하이브 계정 연동이 가능한 IDP 목록 반환
     *
     * @return IDP 목록
     */
    fun getIdpList(): List<ProviderType> {
        LoggerImpl.apiCalledLog(TAG, "")
        val result = AuthV4Impl.getIdpList()
        LoggerImpl.apiReturnLog(TAG, "getIDPList")
        return result
    }

    /**
     * 하이브 env 설정 및 현재 로그인된 login 정보 조회 등 SDK 초기화 API
     * @param listener 초기화 결과
     */
    fun setup(listener: AuthV4SetupListener?) {
        // Unlike the other calls, setup writes no call-start log, only the return log.
        AuthV4Impl.setup(listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * 연동한 provider 를 이용하여 로그인 API
     * @param providerType            연동 프로바이더 타입
     * @param listener                callback
     */
    fun signIn(providerType: ProviderType, listener: AuthV4SignInListener?) {
        // providerType must be non-null here, because .value is read before the call.
        val log = String.format("ProviderType = %s, listener = %s", providerType.value, listener)
        LoggerImpl.apiCalledLog(TAG, log)
        AuthV4Impl.signIn(providerType, listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * 외부에서 발급받은 authKey 을 이용하여 로그인 API
     * @param authKey                 서비스 인증 키
     * @param listener                callback
     */
    fun signInWithAuthKey(authKey: String?, listener: AuthV4SignInListener?) {
        // The authKey is left out of the log, and only the listener is written.
        val log = String.format("listener = %s", listener)
        LoggerImpl.apiCalledLog(TAG, log)
        AuthV4Impl.signInWithAuthKey(authKey, listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * 모든 계정에서 로그아웃 API
     * @param listener               callback
     */
    fun signOut(listener: AuthV4SignOutListener?) {
        val log = String.format("listener = %s", listener)
        LoggerImpl.apiCalledLog(TAG, log)
        AuthV4Impl.signOut(listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * 플레이어를 탈퇴시키는 API
     * @param listener               callback
     */
    fun playerDelete(listener: AuthV4SignOutListener?) {
        val log = String.format("listener = %s", listener)
        LoggerImpl.apiCalledLog(TAG, log)
        AuthV4Impl.playerDelete(listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * 계정연결 진행 API
     * @param providerType            연결하고자 하는 provider type
     * @param listener                callback
     */
    fun connect(providerType: ProviderType?, listener: AuthV4ConnectListener?) {
        // The text is built by the template before format is called. A '%' in that text would be
        // read as a format specifier.
        val log = String.format("ProviderType = $providerType, listener = $listener")
        LoggerImpl.apiCalledLog(TAG, log)
        AuthV4Impl.connect(providerType, listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * 계정연결 진행 API
     * @param authKey                authKey(로그인 토큰)
     * @param listener                callback
     */
    fun connectWithAuthKey(authKey: String?, listener: AuthV4ConnectListener?) {
        // Only the listener is logged, and the authKey is left out.
        val log = String.format("listener = $listener")
        LoggerImpl.apiCalledLog(TAG, log)
        AuthV4Impl.connectWithAuthKey(authKey, listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * 계정연결 해제 API
     * @param providerType            연결 해제하고자 하는 provider type
     * @param listener                callback
     */
    fun disconnect(providerType: ProviderType?, listener: AuthV4DisconnectListener?) {
        val log = String.format("ProviderType = $providerType, listener = $listener")
        LoggerImpl.apiCalledLog(TAG, log)
        AuthV4Impl.disconnect(providerType, listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * 계정연결 해제 API
     * @param providerName            연결 해제하고자 하는 provider name
     * @param listener                callback
     */
    fun disconnectWithName(providerName: String?, listener: AuthV4DisconnectListener?) {
        val log = String.format("providerName = $providerName, listener = $listener")
        LoggerImpl.apiCalledLog(TAG, log)
        // This uses the name-based disconnect overload. Unlike disconnect, it takes a free-form
        // name rather than a ProviderType.
        AuthV4Impl.disconnect(providerName, listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * 대리충성 방지 안내 UI 에서 플레이어를 선택한 이후에 로그인을 진행하는 API
     * @param selectedPlayerId           선택한 계정 플레이어 아이디
     * @param listener                callback
     */
    fun selectConflict(selectedPlayerId: Long, listener: AuthV4SignInListener?) {
        // The player id is logged under the label "PlayerInfo".
        val log = String.format("PlayerInfo = %s, listener = %s", selectedPlayerId, listener)
        LoggerImpl.apiCalledLog(TAG, log)
        AuthV4Impl.selectConflict(selectedPlayerId, listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * 대리충성 방지 계정 선택 UI 제거
     * @param listener         callback
     */
    fun resolveConflict(listener: AuthV4ResolveConflictListener?) {
        val log = String.format("listener = %s", listener)
        LoggerImpl.apiCalledLog(TAG, log)
        AuthV4Impl.resolveConflict(listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * 하이브 플레이어의 프로필 정보를 가져오는 API
     * @param playerIdList        하이브 플레이어 아이디 리스트
     * @param listener            callback
     */
    fun getProfile(
        playerIdList: ArrayList<Long>?,
        listener: AuthV4GetProfileListener?
    ) {
        val log = String.format("listener = %s", listener)
        LoggerImpl.apiCalledLog(TAG, log)
        AuthV4Impl.getProfile(playerIdList, listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * 로그인 UI 를 노출하는 API
     * @param listener                callback
     */
    fun showSignIn(listener: AuthV4SignInListener?) {
        val log = String.format("listener = %s", listener)
        LoggerImpl.apiCalledLog(TAG, log)
        AuthV4Impl.showSignIn(listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * 대리충성 방지 UI를 노출하는 API
     * @param currentPlayerData     현재 플레이어 정보
     * @param conflictPlayerData    충돌 플레이어 정보
     * @param listener              callback
     */
    fun showConflictSelection(
        currentPlayerData: Map<String, Any>?,
        conflictPlayerData: Map<String, Any>?,
        listener: AuthV4SignInListener?
    ) {
        val log = String.format("listener = %s", listener)
        LoggerImpl.apiCalledLog(TAG, log)
        AuthV4Impl.showConflictSelection(currentPlayerData, conflictPlayerData, listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * 프로필 관리 UI 를 노출하는 API
     * @param playerId          하이브 플레이어 아이디
     * @param listener          callback
     */
    fun showProfile(playerId: Long, listener: AuthV4ShowProfileListener?) {
        val log = String.format("playerId = %s, listener = %s", playerId, listener)
        LoggerImpl.apiCalledLog(TAG, log)
        AuthV4Impl.showProfile(playerId, listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * 1:1 문의 UI 를 노출하는 API
     * @param listener          callback
     */
    fun showInquiry(listener: AuthV4ShowInquiryListener?) {
        val log = String.format("listener = %s", listener)
        LoggerImpl.apiCalledLog(TAG, log)
        AuthV4Impl.showInquiry(listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * 나의 문의 UI 를 노출하는 API
     * @param listener          callback
     */
    fun showMyInquiry(listener: AuthV4ShowMyInquiryListener?) {
        val log = String.format("listener = %s", listener)
        LoggerImpl.apiCalledLog(TAG, log)
        AuthV4Impl.showMyInquiry(listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * 챗봇 상담사 연결 UI 를 노출하는 API
     * @param additionalInfo    추가 정보
     * @param listener          callback
     */
    fun showChatbotInquiry(additionalInfo: String, listener: AuthV4ShowChatbotInquiryListener?) {
        val log = String.format("listener = %s", listener)
        LoggerImpl.apiCalledLog(TAG, log)
        AuthV4Impl.showChatbotInquiry(additionalInfo, listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * 약관 UI 를 노출하는 API
     * @param listener          callback
     */
    fun showTerms(listener: AuthV4ShowTermsListener?) {
        val log = String.format("listener = %s", listener)
        LoggerImpl.apiCalledLog(TAG, log)
        AuthV4Impl.showTerms(listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    fun showAdultConfirm(listener: AuthV4AdultConfirmListener?) {
        val log = String.format("listener = %s", listener)
        LoggerImpl.apiCalledLog(TAG, log)
        AuthV4Impl.showAdultConfirm(listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * 현재 디바이스에 로그인된 하이브 provider, sns, 액세스토큰 정보 조회 API
     * @param providerType            디바이스에 저장된 로컬토큰 정보를 조회하고자 하는 provider type
     * @param listener                callback
     */
    fun checkProvider(providerType: ProviderType?, listener: AuthV4CheckProviderListener?) {
        val log = String.format("ProviderType = $providerType, listener = $listener")
        LoggerImpl.apiCalledLog(TAG, log)
        AuthV4Impl.checkProvider(providerType, listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * 하이브 서버 점검정보 확인하는 API
     * @param isShow          게임에서 notice 를 노출할 것인지 유무
     * @param listener        callback
     */
    fun checkMaintenance(isShow: Boolean, listener: AuthV4MaintenanceListener?) {
        val log = String.format("isShow = %b, listener = %s", isShow, listener)
        LoggerImpl.apiCalledLog(TAG, log)
        AuthV4Impl.checkMaintenance(isShow, listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * 권한 안내 UI 에 필요한 데이터를 요청하는 API
     * @param listener          callback
     */
    @Deprecated("kotlin version")
    fun requestPermissionViewData(
        listener: Permission.PermissionViewDataListener) {
        val log = String.format("listener = %s", listener)
        LoggerImpl.apiCalledLog(TAG, log)
        AuthV4Impl.requestPermissionViewData(listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * 하이브 블랙리스트 확인하는 API
     * @param isShow          게임에서 notice 를 노출할 것인지 유무
     * @param listener        callback
     */
    fun checkBlacklist(isShow: Boolean, listener: AuthV4MaintenanceListener?) {
        val log = String.format("isShow = %b, listener = %s", isShow, listener)
        LoggerImpl.apiCalledLog(TAG, log)
        AuthV4Impl.checkBlacklist(isShow, listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * 플레이어의 provider 상태가 변경되었을 때의 callback 설정 API
     * @param listener        callback
     */
    fun setProviderChangedListener(listener: AuthV4CheckProviderListener?) {
        val log = String.format("listener = %s", listener)
        LoggerImpl.apiCalledLog(TAG, log)
        AuthV4Impl.setProviderChangedListener(listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * 서비스 및 프로바이더 초기화 API(로그아웃)
     */
    fun reset() {
        // This call has no arguments to log, so an empty detail string is passed.
        val log = ""
        LoggerImpl.apiCalledLog(TAG, log)
        AuthV4Impl.reset()
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * 페이스북 로그인에 사용할 권한 목록을 설정하는 API
     *
     * @param permission 확인하고자 하는 퍼미션명
     */
    fun setFacebookPermission(permission: List<String>) {
        // The permission list is not logged.
        val log = ""
        LoggerImpl.apiCalledLog(TAG, log)
        AuthV4Impl.setFacebookPermission(permission)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * Provider의 친구 목록을 가져옵니다.
     *
     * @param providerType 연동서비스 타입
     * @param listener 친구 목록 콜백
     */
    fun getProviderFriendsList(providerType: ProviderType, listener: AuthV4ProviderFriendsListener?) {
        val log = String.format("listener = %s", listener)
        LoggerImpl.apiCalledLog(TAG, log)
        AuthV4Impl.getProviderFriendsList(providerType, listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    fun showDeviceManagement(listener: AuthV4ShowDeviceManagementListener) {
        val log = String.format("listener = %s", listener)
        LoggerImpl.apiCalledLog(TAG, log)
        AuthV4Impl.showDeviceManagement(listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * 하이브톡플러스 로그인 토큰 조회 API
     * @param listener          callback
     */
    fun getHiveTalkPlusLoginToken(listener: AuthV4GetHiveTalkPlusLoginTokenListener) {
        val log = String.format("listener = %s", listener)
        LoggerImpl.apiCalledLog(TAG, log)
        AuthV4Impl.getHiveTalkPlusLoginToken(listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    enum class ProviderType(val value: String) : Serializable {
        GUEST("GUEST"),            // 게스트 로그인
        HIVE("HIVE"),              // 하이브 로그인
        FACEBOOK("FACEBOOK"),      // 페이스북 로그인
        GOOGLE("GOOGLE"),          // 구글 로그인
        QQ("QQ"),                  // QQ 로그인
        WEIBO("WEIBO"),            // 웨이보 로그인
        VK("VK"),                  // VK 로그인
        WECHAT("WECHAT"),          // 위챗 로그인
        APPLE("APPLE"),            // 애플 로그인
        /**
         * APPLE and SIGNIN_APPLE are separate constants with different values, so each looks up on
         * its own.
         */
        SIGNIN_APPLE("SIGNIN_APPLE"),// 애플 로그인
        LINE("LINE"),              // Line 로그인
        TWITTER("TWITTER"),        // Twitter 로그인
        WEVERSE("WEVERSE"),        // Weverse 로그인
        HUAWEI("HUAWEI"),          // 화웨이 로그인
        CUSTOM("CUSTOM"),          // 커스텀 로그인
        AUTO("AUTO");              // 자동 로그인

        companion object {
            private val map = HashMap<String, ProviderType>()

            /**
             * This fills the lookup from every constant's value, so a new constant can be found
             * without changes here. Values must stay unique, or a later constant overwrites an
             * earlier one.
             */
            init {
                for (providerType in values()) {
                    map[providerType.value] = providerType
                }
            }

            /**
             * Matching is exact and case-sensitive. Unknown keys return null.
             */
            fun getProviderType(key: String): ProviderType? {
                return map[key]
            }
        }
    }

    enum class AuthV4MaintenanceActionType(val value: Int) {
        UNDEFINED(-1),
        TIMEOVER(0),
        OPEN_URL(1),
        EXIT(2),
        DONE(3);

        /**
         * This is the numeric code as text, for example "2" for EXIT.
         */
        val stringValue: String
            get() = value.toString()

        companion object {
            // UNDEFINED (-1) is never returned. Any value other than 0 to 3, -1 included, gives
            // null.
            fun findValue(value: Int): AuthV4MaintenanceActionType? =  when(value) {
                0 -> TIMEOVER
                1 -> OPEN_URL
                2 -> EXIT
                3 -> DONE
                else ->  null
            }
        }
    }

    /**
     * Adds the session fields (token, did and provider maps) to ProfileInfo. The class is
     * Serializable, so it can be round-tripped through serialize and deserialize.
     */
    class PlayerInfo : ProfileInfo, Serializable {

        constructor()

        constructor(playerId: Long, playerName: String, playerImageUrl: String,
            playerToken: String, did: String, providerInfoData: HashMap<ProviderType, ProviderInfo>) {
            this.playerId = playerId
            this.playerName = playerName
            this.playerImageUrl = playerImageUrl
            this.playerToken = playerToken
            this.did = did
            this.providerInfoData = providerInfoData
        }
        /**
         * This delegates to the six-argument constructor first and then sets the custom map. With
         * that constructor, customProviderInfoData starts as an empty map.
         */
        constructor(playerId: Long, playerName: String, playerImageUrl: String,
            playerToken: String, did: String,
            providerInfoData: HashMap<ProviderType, ProviderInfo>,
            customProviderInfoData: HashMap<String, ProviderInfo>
        ) : this(playerId, playerName, playerImageUrl, playerToken, did, providerInfoData){
            this.customProviderInfoData = customProviderInfoData
        }

        var playerToken: String = ""
        var did: String = ""
        var providerInfoData: HashMap<ProviderType, ProviderInfo> = hashMapOf()
        var customProviderInfoData: HashMap<String, ProviderInfo> = hashMapOf()

        companion object {
            // Strings from serialize() hold this UID. Changing it, or making incompatible field
            // changes, makes stored strings fail in deserialize, which then returns null.
            private const val serialVersionUID: Long = 3738492374234L
            // Returns null for null, empty or blank input, and when decoding fails or throws for
            // any reason. A result of another class makes the cast throw, so that also gives null.
            fun deserialize(hexString: String?): PlayerInfo? {
                if(!hexString.isNullOrBlank()){
                    try {
                        return Android.deserialize(hexString) as PlayerInfo?
                    }catch (e: Exception) {}
                }
                return null
            }
        }

        /**
         * @return java.io.Serializable 을 상속한 PlayerInfo 객체로 부터 String format으로 인코딩하는 함수
         */
        fun serialize(): String {
            return Android.serialize(this)
        }

        /**
         * A player counts as a guest only when both the typed and the custom provider maps are
         * empty. Adding one custom provider is enough to make isGuest false.
         */
        val isGuest: Boolean
            get() = (providerInfoData.isEmpty() && customProviderInfoData.isEmpty())

        override fun toString(): String {
            val sb = StringBuilder()
            sb.append(this.javaClass.simpleName).append(" =\n")
            sb.append("    ").append("playerId").append(" : ").append(playerId).append("\n")
            sb.append("    ").append("playerName").append(" : ").append(playerName).append("\n")
            sb.append("    ").append("playerImageUrl").append(" : ").append(playerImageUrl).append("\n")
            sb.append("    ").append("playerToken").append(" : ").append(playerToken).append("\n")
            sb.append("    ").append("did").append(" : ").append(did).append("\n")

            sb.append("    ").append("providerInfoData").append(" : ").append("\n\n")
            for (ptype in providerInfoData.keys) {
                sb.append("    ").append(ptype).append(" : ").append(providerInfoData[ptype]).append("\n")
            }

            sb.append("    ").append("customProviderInfoData").append(" : ").append("\n\n")
            for (ptype in customProviderInfoData.keys) {
                sb.append("    ").append(ptype).append(" : ").append(customProviderInfoData[ptype]).append("\n")
            }

            return sb.toString()
        }
    }

    /**
     * The defaults are 0 and empty strings, so an object built with no arguments has playerId 0.
     */
    open class ProfileInfo : DataModel, Serializable {

        companion object {
            private const val serialVersionUID: Long = 4839752348329L
        }

        constructor() {}

        constructor(playerId: Long, playerName: String, playerImageUrl: String) {
            this.playerId = playerId
            this.playerName = playerName
            this.playerImageUrl = playerImageUrl
        }

        var playerId: Long = 0L
        var playerName: String = ""
        var playerImageUrl: String = ""

        override fun toString(): String {
            val sb = StringBuilder()
            sb.append(this.javaClass.simpleName).append(" =\n")
            sb.append("    ").append("playerId").append(": ").append(playerId).append("\n")
            sb.append("    ").append("playerName").append(": ").append(playerName).append("\n")
            sb.append("    ").append("playerImageUrl").append(": ").append(playerImageUrl).append("\n")
            sb.append("\n")
            return sb.toString()
        }
    }

    class ProviderInfo : DataModel, Serializable {

        var providerName: String = ""
        var providerUserId: String = ""
        var providerType: ProviderType
        var providerAppId: String? = null

        constructor(providerType: ProviderType) : this(providerType, "", null)
        constructor(providerType: ProviderType, providerUserId: String) : this(providerType, providerUserId, null)
        constructor(providerName: String, providerUserId: String) : this(providerName, providerUserId, null)
        /**
         * providerName is always providerType.value here, so a CUSTOM built this way is named
         * "CUSTOM".
         */
        constructor(providerType: ProviderType, providerUserId: String, providerAppId: String?) {
            providerName = providerType.value
            this.providerType = providerType
            this.providerUserId = providerUserId
            this.providerAppId = providerAppId
        }
        /**
         * A name that matches no ProviderType value, case included, is typed CUSTOM but keeps its
         * own name. For example, "MYIDP" gives providerType CUSTOM and providerName "MYIDP", while
         * "GOOGLE" gives GOOGLE.
         */
        constructor(providerName: String, providerUserId: String, providerAppId: String?) {
            this.providerName = providerName
            this.providerType = ProviderType.getProviderType(providerName) ?: ProviderType.CUSTOM
            this.providerUserId = providerUserId
            this.providerAppId = providerAppId
        }

        override fun toString(): String {
            val sb = StringBuilder()
            sb.append("\n")
            sb.append("      ").append("providerName").append(": ").append(providerName).append("\n")
            sb.append("      ").append("providerType").append(": ").append(providerType).append("\n")
            sb.append("      ").append("providerUserId").append(": ").append(providerUserId).append("\n")
            sb.append("      ").append("providerAppId").append(": ").append(providerAppId).append("\n")
            return sb.toString()
        }

        companion object {
            private const val serialVersionUID: Long = 9834592837492L
        }
    }

    /**
     * customerButton, customerLink and exButtons are set only by their matching constructors.
     * Otherwise they stay empty or null.
     */
    open class AuthV4MaintenanceInfo : DataModel {

        var title: String
        var message: String
        var button: String
        var action: AuthV4MaintenanceActionType
        var url: String
        var remainingTime: Int = 0
        var startDate: String
        var endDate: String
        var customerButton: String = ""
        var customerLink: String = ""
        var exButtons: List<AuthV4MaintenanceExtraButton>? = null

        constructor(title: String, message: String, button: String, action: AuthV4MaintenanceActionType, url: String, remainingTime: Int, startDate: String, endDate: String) {
            this.title = title
            this.message = message
            this.button = button
            this.action = action
            this.url = url
            this.remainingTime = remainingTime
            this.startDate = startDate
            this.endDate = endDate
        }

        constructor(title: String, message: String, button: String, action: AuthV4MaintenanceActionType, url: String, remainingTime: Int, startDate: String, endDate: String, customerButton: String, customerLink: String) : this(title, message, button, action, url, remainingTime, startDate, endDate) {
            this.customerButton = customerButton
            this.customerLink = customerLink
        }

        constructor(title: String, message: String, button: String, action: AuthV4MaintenanceActionType, url: String, remainingTime: Int, startDate: String, endDate: String, exButtons: List<AuthV4MaintenanceExtraButton>) : this(title, message, button, action, url, remainingTime, startDate, endDate) {
            this.exButtons = exButtons
        }

        /**
         * exButtons is not included in this text.
         */
        override fun toString(): String {
            val sb = StringBuilder()
            sb.append("AuthV4MaintenanceInfo: \n")
            sb.append("    title: ").append(title)
            sb.append("\n    message: ").append(message)
            sb.append("\n    button: ").append(button)
            sb.append("\n    action: ").append(action)
            sb.append("\n    url: ").append(url)
            sb.append("\n    remainingTime: ").append(remainingTime)
            sb.append("\n    startDate: ").append(startDate)
            sb.append("\n    endDate: ").append(endDate)
            sb.append("\n    customerButton: ").append(customerButton)
            sb.append("\n    customerLink: ").append(customerLink)
            sb.append("\n\n")
            return sb.toString()
        }
    }

    /**
     * Holds one extra maintenance button with its own action, url and label.
     */
    class AuthV4MaintenanceExtraButton(var action: AuthV4MaintenanceActionType, var url: String, var button: String) {}

    // Callbacks
    interface AuthV4SetupListener {
        /**
         * Setup 을 수행결과를 조회하기 위한 콜백
         * 실패시 result 값에 따라 적절한 에러 처리 필요
         */
        fun onAuthV4Setup(
            result: ResultAPI,
            isAutoSignIn: Boolean,
            did: String,
            providerTypeList: ArrayList<ProviderType>
        )
    }

    interface AuthV4SignInListener {
        /**
         * 로그인을 수행결과를 조회하기 위한 콜백
         * 성공시 PlayerInfo 의 복호화된 데이터를 확인
         * 실패시 result 값에 따라 적절한 에러 처리 필요
         */
        fun onAuthV4SignIn(
            result: ResultAPI,
            playerInfo: PlayerInfo?
        )
    }

    interface AuthV4SignOutListener {
        /**
         * 로그아웃 수행결과를 조회하기 위한 콜백
         * 성공시 SUCCESS
         * 실패시 result 값에 따라 적절한 에러 처리 필요
         */
        fun onAuthV4SignOut(
            result: ResultAPI
        )
    }

    interface AuthV4ConnectListener {
        /**
         * 계정연결 수행결과를 조회하기 위한 콜백
         * 성공시 PlayerInfo 의 복호화된 데이터를 확인
         * 실패시 result 값에 따라 적절한 에러 처리 필요
         */
        fun onAuthV4Connect(
            result: ResultAPI,
            conflictPlayer: PlayerInfo
        )
    }

    interface AuthV4DisconnectListener {
        /**
         * 계정연결 해제 수행결과를 조회하기 위한 콜백
         * 성공시 SUCCESS
         * 실패시 result 값에 따라 적절한 에러 처리 필요
         */
        fun onAuthV4Disconnect(
            result: ResultAPI
        )
    }

    interface AuthV4GetProfileListener {
        /**
         * 프로필 정보 수행결과를 조회하기 위한 콜백
         * 성공시 ProfileInfo 의 데이터를 확인
         * 실패시 result 값에 따라 적절한 에러 처리 필요
         */
        fun onAuthV4GetProfile(
            result: ResultAPI,
            profileInfoList: ArrayList<ProfileInfo>?
        )
    }

    interface AuthV4ShowProfileListener {
        /**
         * 프로필 화면 수행결과를 조회하기 위한 콜백
         * 성공시 SUCCESS
         * 실패시 result 값에 따라 적절한 에러 처리 필요
         */
        fun onAuthV4ShowProfile(result: ResultAPI)
    }

    interface AuthV4ShowInquiryListener {
        /**
         * 1:1 문의 화면 수행결과를 조회하기 위한 콜백
         * 성공시 SUCCESS
         * 실패시 result 값에 따라 적절한 에러 처리 필요
         */
        fun onAuthV4ShowInquiry(result: ResultAPI)
    }

    interface AuthV4ShowMyInquiryListener {
        /**
         * 나의 문의 화면 수행결과를 조회하기 위한 콜백
         * 성공시 SUCCESS
         * 실패시 result 값에 따라 적절한 에러 처리 필요
         */
        fun onAuthV4ShowMyInquiry(result: ResultAPI)
    }

    interface AuthV4ShowChatbotInquiryListener {
        /**
         * 챗봇 상담사 연결 화면 수행결과를 조회하기 위한 콜백
         * 성공시 SUCCESS
         * 실패시 result 값에 따라 적절한 에러 처리 필요
         */
        fun onAuthV4ShowChatbotInquiry(result: ResultAPI)
    }

    interface AuthV4ShowTermsListener {
        /**
         * 약관 화면 수행결과를 조회하기 위한 콜백
         * 성공시 SUCCESS
         * 실패시 result 값에 따라 적절한 에러 처리 필요
         */
        fun onAuthV4ShowTerms(result: ResultAPI)
    }

    interface AuthV4AdultConfirmListener {
        fun onAuthV4AdultConfirm(result: ResultAPI)
    }

    interface AuthV4CheckProviderListener {
        /**
         * 디바이스의 로컬토큰 조회 수행결과를 조회하기 위한 콜백
         * 성공시 ProviderInfo 의 복호화된 데이터를 확인
         * 실패시 result 값에 따라 적절한 에러 처리 필요
         */
        fun onDeviceProviderInfo(
            result: ResultAPI,
            providerInfo: ProviderInfo
        )
    }

    interface AuthV4MaintenanceListener {
        /**
         * 서버 점검 정보를 조회하기 위한 콜백
         */
        fun onAuthV4Maintenance(
            result: ResultAPI,
            maintenanceInfo: ArrayList<AuthV4MaintenanceInfo>?
        )
    }

    interface AuthV4ProviderFriendsListener {

        /**
         * Provider 친구 정보를 조회하기 위한 콜백
         *
         * @param providerType         친구를 불러오려는 서비스
         * @param providerUserIdList   친구 리스트
         */
        fun  onGetProviderFriendsList(
            result: ResultAPI,
            providerType: ProviderType,
            providerUserIdList: Map<String, Long?>?
        )
    }

    interface AuthV4ResolveConflictListener {
        /**
         * 대리충성 방지 계정선택 UI 제거를 위한 콜백
         * 성공시 SUCCESS
         * 실패시 result 값에 따라 적절한 에러 처리 필요
         *
         */
        fun onAuthV4ResolveConflict(result: ResultAPI)
    }

    interface AuthV4ShowDeviceManagementListener {
        /**
         * 기기 관리 화면 수행결과를 조회하기 위한 콜백
         * 성공시 SUCCESS
         * 실패시 result 값에 따라 적절한 에러 처리 필요
         */
        fun onAuthV4ShowDeviceManagement(result: ResultAPI)
    }

    interface AuthV4GetHiveTalkPlusLoginTokenListener {
        /**
         * 하이브톡플러스 로그인 토큰 값 조회 콜백
         * 성공시 loginToken의 값을 확인
         * 실패시 result 값에 따라 적절한 에러 처리 필요
         */
        fun onAuthV4GetHiveTalkPlusLoginToken(
            resultApi: ResultAPI,
            loginToken: String
        )
    }

    /**
     * Mirrors the AuthV4 pattern: log, delegate to AuthV4HelperImpl, then log the return.
     */
    object Helper {

        val TAG = Helper::class.java.simpleName

        /**
         * 하이브 계정 연동 및 AuthV4 Provider 인증 시도 API.
         *
         * @param providerType            하이브 계정 또는 SNS Provider 의 연동값
         * @param listener                callback
         */
        fun syncAccount(providerType: ProviderType, listener: AuthV4HelperListener) {
            val log = String.format("listener = %s", listener)
            LoggerImpl.apiCalledLog(TAG, log)
            AuthV4HelperImpl.syncAccount(providerType, listener)
            LoggerImpl.apiReturnLog(TAG, "")
        }

        /**
         * 로그인 시도 API
         *
         * @param listener callback
         */
        fun signIn(listener: AuthV4HelperListener?) {
            val log = String.format("listener = %s", listener)
            LoggerImpl.apiCalledLog(TAG, log)
            AuthV4HelperImpl.signIn(listener)
            LoggerImpl.apiReturnLog(TAG, "")
        }

        /**
         * 로그아웃 시도 API
         *
         * @param listener callback
         */
        fun signOut(listener: AuthV4HelperListener) {
            val log = String.format("listener = %s", listener)
            LoggerImpl.apiCalledLog(TAG, log)
            AuthV4HelperImpl.signOut(listener)
            LoggerImpl.apiReturnLog(TAG, "")
        }

        /**
         * 플레이어 탈퇴 시도 API
         *
         * @param listener callback
         */
        fun playerDelete(listener: AuthV4HelperListener) {
            val log = String.format("listener = %s", listener)
            LoggerImpl.apiCalledLog(TAG, log)
            AuthV4HelperImpl.playerDelete(listener)
            LoggerImpl.apiReturnLog(TAG, "")
        }

        /**
         * 계정연결 진행 API
         *
         * @param providerType            연결하고자 하는 provider type
         * @param listener                callback
         */
        fun connect(providerType: ProviderType, listener: AuthV4HelperListener) {
            val log = String.format("listener = %s", listener)
            LoggerImpl.apiCalledLog(TAG, log)
            AuthV4HelperImpl.connect(providerType, listener)
            LoggerImpl.apiReturnLog(TAG, "")
        }

        /**
         * 계정연결 해제 API
         *
         * @param providerType providerType
         *            하이브 계정 또는 SNS Provider 의 연동값
         * @param listener     listener
         *            callback
         */
        fun disconnect(providerType: ProviderType, listener: AuthV4HelperListener) {
            val log = String.format("listener = %s", listener)
            LoggerImpl.apiCalledLog(TAG, log)
            AuthV4HelperImpl.disconnect(providerType, listener)
            LoggerImpl.apiReturnLog(TAG, "")
        }

        /**
         * Leaderboard의 리스트 UI를 보여준다
         *
         * @param listener callback
         */
        fun showLeaderboard(listener: AuthV4HelperListener) {
            val log = String.format("listener = %s", listener)
            LoggerImpl.apiCalledLog(TAG, log)
            AuthV4HelperImpl.showLeaderboard(listener)
            LoggerImpl.apiReturnLog(TAG, "")
        }

        /**
         * 단일 Leaderboard에 점수를 등록한다
         *
         * @param leaderboardId leaderboard id
         * @param score         player score
         */
        fun leaderboardsSubmitScore(leaderboardId: String, score: Long) {
            // The id alone is logged, not the score. This overload passes a null listener, so no
            // result is delivered.
            LoggerImpl.apiCalledLog(TAG, leaderboardId)
            AuthV4HelperImpl.leaderboardsSubmitScore(leaderboardId, score, null)
            LoggerImpl.apiReturnLog(TAG, "")
        }

        fun leaderboardsSubmitScore(leaderboardId: String, score: Long, listener: AuthV4HelperListener) {
            LoggerImpl.apiCalledLog(TAG, leaderboardId)
            AuthV4HelperImpl.leaderboardsSubmitScore(leaderboardId, score, listener)
            LoggerImpl.apiReturnLog(TAG, "")
        }

        /**
         * AuthV4에 의해 설정된 Achievements 리스트 UI를 보여준다
         *
         * @param listener callback
         */
        fun showAchievements(listener: AuthV4HelperListener) {
            val log = String.format("listener = %s", listener)
            LoggerImpl.apiCalledLog(TAG, log)
            AuthV4HelperImpl.showAchievements(listener)
            LoggerImpl.apiReturnLog(TAG, "")
        }

        /**
         * 단일 Achievement 를 공개한다<br></br>
         *
         * @param achievementId achievement id
         */
        fun achievementsReveal(achievementId: String) {
            // This overload passes a null listener, so no callback follows.
            LoggerImpl.apiCalledLog(TAG, achievementId)
            AuthV4HelperImpl.achievementsReveal(achievementId, null)
            LoggerImpl.apiReturnLog(TAG, "")
        }

        fun achievementsReveal(achievementId: String, listener: AuthV4HelperListener?) {
            LoggerImpl.apiCalledLog(TAG, achievementId)
            AuthV4HelperImpl.achievementsReveal(achievementId, listener)
            LoggerImpl.apiReturnLog(TAG, "")
        }

        /**
         * 단일 Achievement 달성여부를 업데이트한다<br></br>
         *
         * @param achievementId achievement id
         */
        fun achievementsUnlock(achievementId: String) {
            // This overload passes a null listener, so no callback follows.
            LoggerImpl.apiCalledLog(TAG, achievementId)
            AuthV4HelperImpl.achievementsUnlock(achievementId, null)
            LoggerImpl.apiReturnLog(TAG, "")
        }

        fun achievementsUnlock(achievementId: String, listener: AuthV4HelperListener?) {
            LoggerImpl.apiCalledLog(TAG, achievementId)
            AuthV4HelperImpl.achievementsUnlock(achievementId, listener)
            LoggerImpl.apiReturnLog(TAG, "")
        }

        /**
         * 단일 Achievement 진행상황을 업데이트한다<br></br>
         *
         * @param incrementalAchievementId the achievement id
         * @param value                    incremental value for updating the achievement
         */
        fun achievementsIncrement(incrementalAchievementId: String, value: Int) {
            // Both the id and the increment are logged, for example "ach_1, 5".
            LoggerImpl.apiCalledLog(TAG, "$incrementalAchievementId, $value")
            AuthV4HelperImpl.achievementsIncrement(incrementalAchievementId, value, null)
            LoggerImpl.apiReturnLog(TAG, "")
        }

        fun achievementsIncrement(incrementalAchievementId: String, value: Int, listener: AuthV4HelperListener?
        ) {
            LoggerImpl.apiCalledLog(TAG, "$incrementalAchievementId, $value")
            AuthV4HelperImpl.achievementsIncrement(incrementalAchievementId, value, listener)
            LoggerImpl.apiReturnLog(TAG, "")
        }

        /**
         * 대리충성 사건 발생시 해결을 위한 UI 를 보여준다.<br></br>
         *
         * @param listener callback
         */
        fun showConflict(listener: AuthV4HelperListener) {
            val log = String.format("listener = %s", listener)
            LoggerImpl.apiCalledLog(TAG, log)
            AuthV4HelperImpl.showConflict(listener)
            LoggerImpl.apiReturnLog(TAG, "")
        }

        /**
         * 대리충성 사건 발생시 해결을 위한 UI 를 보여준다.<br></br>
         *
         * @param conflictData conflict 데이터
         * @param listener     callback
         */
        fun showConflict(conflictData: ConflictSingleViewInfo, listener: AuthV4HelperListener) {
            val log = String.format("listener = %s", listener)
            LoggerImpl.apiCalledLog(TAG, log)
            AuthV4HelperImpl.showConflict(conflictData, listener)
            LoggerImpl.apiReturnLog(TAG, "")
        }

        /**
         * 계정 전환 API
         *
         * @param listener callback
         */
        fun switchAccount(listener: AuthV4HelperListener) {
            val log = String.format("listener = %s", listener)
            LoggerImpl.apiCalledLog(TAG, log)
            AuthV4HelperImpl.switchAccount(listener)
            LoggerImpl.apiReturnLog(TAG, "")
        }

        fun resolveConflict(listener: AuthV4HelperListener) {
            val log = String.format("listener = %s", listener)
            LoggerImpl.apiCalledLog(TAG, log)
            AuthV4HelperImpl.resolveConflict(listener)
            LoggerImpl.apiReturnLog(TAG, "")
        }

        /**
         * 하이브 계정 연동이 가능한 IDP 목록 반환
         *
         * @return IDP 목록
         */
        val idpList: ArrayList<ProviderType>
            get() {
                // The property is read again from AuthV4HelperImpl on every access, and each
                // access is logged.
                LoggerImpl.apiCalledLog(TAG, "")
                val result = AuthV4HelperImpl.getIdpList()
                LoggerImpl.apiReturnLog(TAG, "getIDPList")
                return result
            }

        // Callbacks
        interface AuthV4HelperListener {
            /**
             * Helper 를 수행결과를 조회하기 위한 콜백
             * 성공시 SUCCESS
             * 실패시 result 값에 따라 결과 타입에 따라서 PlayerInfo 의 데이터를 확인
             */
            fun onAuthV4Helper(result: ResultAPI, playerInfo: PlayerInfo? = null)
        }

        /**
         * Player data is kept in a LinkedHashMap, so keys come out in the order they were
         * inserted. Game data is nested under "game_data".
         */
        class ConflictSingleViewInfo(val playerId: Long) {
            private val mPlayerData: MutableMap<String, Any> = LinkedHashMap<String, Any>()
            private var mGameData: MutableMap<String, Any> = LinkedHashMap<String, Any>()

            /**
             * Numbers are stored as their toString text, so 1.5 becomes "1.5" and 7 becomes "7".
             * All game data values set this way end up as strings.
             */
            fun setValue(key: String , value: Double) {
                setValue(key, value.toString())
            }

            fun setValue(key: String, value: String) {
                mGameData[key] = value
            }

            fun setValue(key: String, value: Int) {
                setValue(key, value.toString())
            }

            /**
             * This replaces the map rather than copying it, so later changes the caller makes to
             * gameData show up here, and earlier setValue entries are dropped.
             */
            fun setGameData(gameData: MutableMap<String, Any>) {
                mGameData = gameData
            }

            /**
             * Each read stores the current game data map under "game_data" in the player data map,
             * so later setValue or setGameData calls show up on the next read. The map returned is
             * the internal one, not a copy.
             */
            val playerData: MutableMap<String, Any>
                get() {
                    mPlayerData["game_data"] = mGameData
                    return mPlayerData
                }

            /**
             * Only the entries now in the player data map are copied into
             * "conflictSingleViewInfo". "game_data" is always among them, because playerData is
             * read at the start of this call.
             */
            fun ToJSONObject(): JSONObject {
                val `object` = JSONObject()
                try {
                    `object`.put("playerId", playerId)
                    val playerInfo = JSONObject()
                    val key_iterator: MutableIterator<String> = playerData.keys.iterator()
                    while (key_iterator.hasNext()) {
                        val key: String = key_iterator.next()
                        playerInfo.put(key, mPlayerData[key])
                    }
                    `object`.put("conflictSingleViewInfo", playerInfo)
                } catch (e: Exception) {
                    return `object`
                }

                return `object`
            }
        }
    }
}
