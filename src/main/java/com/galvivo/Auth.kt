/*
 * Exposes authentication as one facade: each public method writes a call log through
 * LoggerImpl.apiCalledLog, hands the work to AuthImpl, writes a return log through
 * LoggerImpl.apiReturnLog and passes AuthImpl's result back unchanged. The nested classes carry
 * data between AuthImpl and callers: the login type, the initialization result, the account
 * identifiers and the server maintenance popup with its extra buttons. Work that finishes later is
 * reported through the listener interfaces declared at the bottom rather than through return
 * values. showTerms and showAdultConfirm route their AuthImpl call through
 * Android.runOnMainThread, while every other method calls AuthImpl on the caller's thread.
 */
package com.galvivo

import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.auth.AuthImpl
import com.galvivo.base.Android
import com.galvivo.base.DataModel
import com.galvivo.standalone.HiveLifecycle

object Auth {
    /**
     * Shared log tag passed to every LoggerImpl call in this object.
     */
    val TAG = "Auth"

    /**
     * 로그인 타입
     */
    enum class LoginType(val value: String) {
        /**
         * 게스트 로그인
         */
        GUEST("guest"),
        /**
         * 계정 로그인
         */
        ACCOUNT("account"),
        /**
         * 로그인 선택
         */
        SELECT("select"),
        /**
         * 자동 로그인
         */
        AUTO("auto");

        /**
         * The map is built once, the first time the companion is used, by keying every constant on
         * its value string.
         */
        companion object {
            private val map: HashMap<String, LoginType> = HashMap()

            init {
                for (e in values()) {
                    map[e.value] = e
                }
            }

            /**
             * The lookup is exact: getLoginType("guest") gives GUEST, while "Guest" or any unknown
             * key gives null, so callers must handle the missing case.
             */
            fun getLoginType(key: String) = map[key]
        }
    }

    /**
     * Auth 초기화 결과
     */
    class AuthInitResult : DataModel {
        /**
         * Defaults to GUEST, so the no-argument constructor yields an unauthorized guest result
         * with a null did and null player fields.
         */
        var loginType: LoginType = LoginType.GUEST

        /**
         * 현재 did 정보
         */
        var did: String? = null

        var isAuthorized: Boolean = false

        var isPGSLogin: Boolean = false

        var playerName: String? = null

        var playerId: String? = null

        constructor()

        /**
         * @param did 현재 did 정보
         */
        constructor(did: String?) {
            // Sets only the login type and did; isAuthorized, isPGSLogin and the player fields
            // keep their defaults of false and null.
            loginType = LoginType.GUEST
            this.did = did
        }

        /**
         * Assigns every field from its arguments, so the resulting loginType is the one passed in.
         */
        constructor(
            isAuthorized: Boolean,
            loginType: LoginType,
            did: String?,
            isPGSLogin: Boolean,
            playerName: String?,
            playerId: String?
        ) {
            this.loginType = LoginType.GUEST
            this.isAuthorized = isAuthorized
            this.loginType = loginType
            this.did = did
            this.isPGSLogin = isPGSLogin
            this.playerName = playerName
            this.playerId = playerId
        }
    }

    /**
     * 계정 정보
     */
    open class Account: HiveLifecycle.HiveAccount {
        /**
         * Leaves all five identifiers null until the setters are called.
         */
        constructor()

        /**
         * 계정 정보 설정
         * @param vid
         * @param uid
         * @param did
         * @param accessToken
         */
        constructor(
                vid: String?,
                uid: String?,
                did: String?,
                accessToken: String?
        ) {
            // With no primary constructor, the field initializers further down run before this
            // body, so these setter calls are not overwritten by the null defaults even though the
            // fields are declared after the constructors.
            setVid(vid)
            setUid(uid)
            setDid(did)
            setAccessToken(accessToken)
        }

        /**
         * 계정 정보 설정
         * @param vid
         * @param uid
         * @param did
         * @param accessToken
         * @param uidSession
         */
        constructor(
                vid: String?,
                uid: String?,
                did: String?,
                accessToken: String?,
                uidSession: String?
        ) {
            // Same as the four-argument constructor plus the session value; with the four-argument
            // form uidSession stays null.
            setVid(vid)
            setUid(uid)
            setDid(did)
            setAccessToken(accessToken)
            setUidSession(uidSession)
        }

        /**
         * 계정 정보
         */
        private var vid: String? = null
        private var uid: String? = null
        private var did: String? = null
        private var accessToken: String? = null
        private var uidSession: String? = null

        /**
         * Each get/set pair overrides HiveLifecycle.HiveAccount and just reads or writes its
         * private field with no checks, so null and empty strings are stored as given.
         */
        override fun getVid(): String? {
            return vid
        }

        override fun setVid(vid: String?) {
            this.vid = vid
        }

        override fun getUid(): String? {
            return uid
        }

        override fun setUid(uid: String?) {
            this.uid = uid
        }

        override fun getDid(): String? {
            return did
        }

        override fun setDid(did: String?) {
            this.did = did
        }

        override fun getAccessToken(): String? {
            return accessToken
        }

        override fun setAccessToken(accessToken: String?) {
            this.accessToken = accessToken
        }

        override fun getUidSession(): String? {
            return uidSession
        }

        override fun setUidSession(uidSession: String?) {
            this.uidSession = uidSession
        }
    }

    /**
     * 점검 리스너
     * @param result 결과
     * @param authMaintenanceInfo 점검 정보
     */
    fun interface AuthMaintenanceListener {
        /**
         * The info argument is nullable, so handlers must check it before reading the popup
         * fields.
         */
        fun onAuthMaintenance(result: ResultAPI, authMaintenanceInfo: AuthMaintenanceInfo?)
    }

    /**
     * 클라이언트 액션 타입
     */
    enum class AuthMaintenanceActionType(val value: Int) {
        /**
         * 정의되지 않은 경우
         */
        UNDEFINED(-1),

        TIMEOVER(0),

        OPEN_URL(1),

        EXIT(2),

        DONE(3);

        /**
         * Decimal text of the numeric code, for example EXIT gives "2" and UNDEFINED gives "-1".
         */
        val stringValue: String
            get() = value.toString()

        companion object {
            // Only codes 0 to 3 map to a constant; -1 and every other number return null, so
            // findValue(-1) does not give UNDEFINED.
            fun findValue(value: Int): AuthMaintenanceActionType? {
                return when (value) {
                    0 -> TIMEOVER
                    1 -> OPEN_URL
                    2 -> EXIT
                    3 -> DONE
                    else -> null
                }
            }
        }
    }

    class AuthMaintenanceExtraButton {
        /**
         * Leaves action null and url and button as empty strings.
         */
        constructor() {
            this.url = ""
            this.button = ""
        }

        constructor(action: AuthMaintenanceActionType, url: String, button: String) {
            this.action = action
            this.url = url
            this.button = button
        }

        /**
         * 클라이언트 액션 타입
         */
        var action: AuthMaintenanceActionType? = null

        /**
         * 버튼 링크
         */
        var url: String = ""

        /**
         * 버튼 이름
         */
        var button: String = ""
    }

    /**
     * 서버 점검 정보
     */
    open class AuthMaintenanceInfo : DataModel {
        /**
         * Produces an empty popup: all strings empty, remainingTime 0, action null and exButtons
         * null.
         */
        constructor() {
            this.title = ""
            this.message = ""
            this.button = ""
            this.url = ""
            this.customerButton = ""
            this.customerLink = ""
            this.originResponse = ""
            this.remainingTime = 0
            this.action = null
        }

        /**
         * Customer fields and originResponse are set empty and exButtons stays null.
         */
        constructor(
                title: String,
                message: String,
                button: String,
                action: AuthMaintenanceActionType,
                url: String,
                remainingTime: Int
        ) {
            this.title = title
            this.message = message
            this.button = button
            this.action = action
            this.url = url
            this.customerButton = ""
            this.customerLink = ""
            this.originResponse = ""
            this.remainingTime = remainingTime
        }

        /**
         * Stores the passed list reference itself, so later changes to that list show up in this
         * object.
         */
        constructor(
                title: String,
                message: String,
                button: String,
                action: AuthMaintenanceActionType,
                url: String,
                remainingTime: Int,
                exButtons: MutableList<AuthMaintenanceExtraButton?>
        ) {
            this.title = title
            this.message = message
            this.button = button
            this.action = action
            this.url = url
            this.customerButton = ""
            this.customerLink = ""
            this.originResponse = ""
            this.remainingTime = remainingTime
            this.exButtons = exButtons
        }

        /**
         * The only constructor that keeps the raw server response in originResponse; the others
         * set it to an empty string.
         */
        constructor(
                title: String,
                message: String,
                button: String,
                action: AuthMaintenanceActionType,
                url: String,
                remainingTime: Int,
                exButtons: MutableList<AuthMaintenanceExtraButton?>,
                originResponse: String
        ) {
            this.title = title
            this.message = message
            this.button = button
            this.action = action
            this.url = url
            this.customerButton = ""
            this.customerLink = ""
            this.originResponse = originResponse
            this.remainingTime = remainingTime
            this.exButtons = exButtons
        }

        /**
         * The only constructor that fills customerButton and customerLink; exButtons stays null
         * here.
         */
        constructor(
                title: String,
                message: String,
                button: String,
                action: AuthMaintenanceActionType,
                url: String,
                remainingTime: Int,
                customerButton: String,
                customerLink: String
        ) {
            this.title = title
            this.message = message
            this.button = button
            this.action = action
            this.url = url
            this.customerButton = customerButton
            this.customerLink = customerLink
            this.originResponse = ""
            this.remainingTime = remainingTime
        }

        /**
         * 팝업 제목
         */
        var title: String = ""

        /**
         * 팝업 메시지
         */
        var message: String = ""

        /**
         * 팝업 버튼
         */
        var button: String = ""

        /**
         * 팝업 링크
         */
        var url: String = ""

        /**
         * Customer Button
         */
        var customerButton: String = ""

        /**
         * Customer Link
         */
        var customerLink: String = ""

        /**
         * 클라이언트 액션 타입
         */
        var action: AuthMaintenanceActionType? = null

        /**
         * 서버 점검 남은 시간
         */
        var remainingTime: Int = 0

        /**
         * 이외 버튼 정보
         */
        var exButtons: MutableList<AuthMaintenanceExtraButton?>? = null

        /**
         * 원본 응답 데이타
         */
        var originResponse: String? = ""
    }

    /**
     * Logs the returned type in the return log, for example "LoginType : GUEST".
     */
    fun getLoginType(): LoginType {
        val tag = TAG
        LoggerImpl.apiCalledLog(tag, "")
        val loginType = AuthImpl.getLoginType()
        LoggerImpl.apiReturnLog(tag, "LoginType : $loginType")
        return loginType
    }

    /**
     * May return null, which appears as "Account : null" in the log.
     */
    fun getAccount(): Account? {
        val tag = TAG
        LoggerImpl.apiCalledLog(tag, "")
        val account = AuthImpl.getAccount()
        LoggerImpl.apiReturnLog(tag, "Account : $account")
        return account
    }

    /**
     * Auth 초기화.
     * @param listener 리스너
     */
    fun initialize(listener: AuthInitializeListener) {
        // Passes null as the second argument to initializeV4; the initialization outcome reaches
        // the caller through listener.onAuthInitialize.
        AuthImpl.initializeV4(listener, null)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    fun login(loginType: LoginType, listener: AuthLoginListener) {
        // Logs the type's value string, for example "authType = guest" for GUEST.
        LoggerImpl.apiCalledLog(TAG, String.format("authType = %s, listener = %s", loginType.value, listener))
        AuthImpl.login(loginType, listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * Both maps are forwarded unchanged to AuthImpl; only the listener appears in the log.
     */
    fun showLoginSelection(
        currentVidData: Map<String, Any?>,
        usedVidData: Map<String, Any?>,
        listener: AuthLoginListener
    ) {
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))
        AuthImpl.showLoginSelection(currentVidData, usedVidData, listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * The chosen vid is forwarded as given; only the listener is logged.
     */
    fun bindLogin(selectedVid: String, listener: AuthLoginListener) {
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))
        AuthImpl.bindLogin(selectedVid, listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * The logout outcome is delivered through onAuthLogout.
     */
    fun logout(listener: AuthLogoutListener) {
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))
        AuthImpl.logout(listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    fun showTerms(listener: AuthShowTermsListener) {
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))
        // The AuthImpl call is posted through Android.runOnMainThread, so the return log below
        // marks the end of this method, not of the terms flow, whose outcome arrives through
        // onAuthShowTerms.
        Android.runOnMainThread { AuthImpl.showTerms(listener) }
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * 서버 점검 여부를 확인한다.
     *
     * @param isShow UI 팝업을 띄울지 여부.
     * @param listener 콜백 함수
     */
    fun checkMaintenance(isShow: Boolean, listener: AuthMaintenanceListener) {
        // Only the listener is logged; isShow is forwarded to AuthImpl without being logged.
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))
        AuthImpl.checkMaintenance(isShow, listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * 디바이스 권한 정보를 요청한다.
     * @param listener 콜백 함수
     * @see PermissionViewDataListener
     */
    @Deprecated("kotlin version")
    fun requestPermissionViewData(listener: Permission.PermissionViewDataListener) {
        // Kept for compatibility; it forwards the listener to AuthImpl like the other calls.
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))
        AuthImpl.requestPermissionViewData(listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * 긴급 모드를 설정한다.
     * @return 결과
     */
    fun setEmergencyMode(): Boolean {
        LoggerImpl.apiCalledLog(TAG, "")
        // Returns AuthImpl's Boolean as is and records it, for example "result = true".
        val result = AuthImpl.setEmergencyMode()
        LoggerImpl.apiReturnLog(TAG, "result = $result")
        return result
    }

    /**
     * 긴급 모드를 설정한다.
     * @param uid 유저 아이디
     * @return 결과
     */
    fun setEmergencyModeWithUid(uid: String?): Boolean {
        // The uid is written to the call log as given, so a null uid logs as "uid = null".
        LoggerImpl.apiCalledLog(TAG, "uid = $uid")
        val result = AuthImpl.setEmergencyModeWithUid(uid)
        LoggerImpl.apiReturnLog(TAG, "result = $result")
        return result
    }

    /**
     * 성인 인증을 메인 스레드에서 진행한다.
     * @param listener 콜백 함수
     */
    fun showAdultConfirm(listener: AuthAdultConfirmListener) {
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))
        // Like showTerms, the work is posted to the main thread and the result comes back through
        // onAuthAdultConfirm.
        Android.runOnMainThread { AuthImpl.showAdultConfirm(listener) }
        LoggerImpl.apiReturnLog(TAG, "")
    }

    fun reset() {
        LoggerImpl.apiCalledLog(TAG, "")
        // Delegates straight to AuthImpl.reset with call and return logs around it.
        AuthImpl.reset()
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * 페이스북 로그인에 추가 퍼미션을 설정한다.
     * @param permission 페이스북 퍼미션 문자열 목록
     */
    fun setFacebookPermission(permission: List<String>) {
        // Unlike the other calls here, this one writes no call or return log.
        AuthImpl.setFacebookPermission(permission)
    }

    /**
     * Hive 인증 초기화 리스너
     */
    fun interface AuthInitializeListener {
        /**
         * authInitResult is nullable, so handlers must check it before reading its fields; as a
         * fun interface this listener, like AuthLoginListener and AuthMaintenanceListener, can be
         * given as a lambda, whereas the logout, terms and adult-confirm listeners below are plain
         * interfaces and need an object expression in Kotlin.
         */
        fun onAuthInitialize(result: ResultAPI, authInitResult: AuthInitResult?)
    }

    /**
     * Hive 인증 리스너
     */
    fun interface AuthLoginListener {
        /**
         * Hive 인증 로그인 완료.
         * @param result 결과
         * @param loginType 인증 종류
         * @param currentAccount 현재 계정 정보
         * @param usedAccount 이전 계정 정보
         */
        fun onAuthLogin(result: ResultAPI, loginType: LoginType?, currentAccount: Account?, usedAccount: Account?)
    }

    /**
     * Hive 로그아웃 리스너
     */
    interface AuthLogoutListener {
        /**
         * Hive 로그아웃 완료
         * @param result 결과
         */
        fun onAuthLogout(result: ResultAPI)
    }

    /**
     * Hive 약관 리스너
     */
    interface AuthShowTermsListener {
        /**
         * Hive 약관보기 완료
         * @param result 결과
         */
        fun onAuthShowTerms(result: ResultAPI)
    }

    /**
     * Hive 성인 인증 리스너
     */
    interface AuthAdultConfirmListener {
        /**
         * Hive 성인 인증 완료
         * @param result 결과
         */
        fun onAuthAdultConfirm(result: ResultAPI)
    }
}
