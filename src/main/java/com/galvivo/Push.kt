package com.galvivo

import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.base.DataModel
import com.galvivo.push.PushImpl

/**
 * 이 클래스는 PUSH에 대한 API를 제공합니다.
 */
object Push {
    val TAG: String = "Push"

    /**
     * Defaults give marketing consent on and night-time consent off, so a bare RemotePush() asks
     * for notices but not night ads.
     */
    class RemotePush(
        /**
         * false : 마케팅 수신 거부, true : 마케팅 수신 동의 (default true)
         */
        var isAgreeNotice: Boolean = true,

        /**
         * 야간 광고 동의 여부 (default false)
         * false : 야간 광고 수신 거부
         * true : 야간 광고 동의
         */
        var isAgreeNight: Boolean = false
    ) : DataModel()

    /**
     * Both flags default to false, so a default PushSetting disables remote and local push while
     * the app is running.
     */
    class PushSetting(
        /**
         * 앱 실행 중 원격 푸시 수신 여부 (default : false)
         */
        var isRemotePushEnabledWhileRunning: Boolean = false,

        /**
         * 앱 실행 중 로컬 푸시 수신 여부 (default : false)
         */
        var isLocalPushEnabledWhileRunning: Boolean = false
    ) : DataModel()

    /**
     * after counts seconds from the current time, so after = 3600 schedules the push one hour
     * later. noticeID is the key that unregisterLocalPush(noticeID) uses to cancel it.
     */
    class LocalPush(
        /**
         * Local Push 예약 아이디
         * Default : 0
         */
        var noticeID: Int = 0,

        /**
         * Local Push 메세지의 최상단 타이틀
         * Default : ""
         */
        var title: String = "",

        /**
         * Local Push 노출 메세지
         * Default : ""
         */
        var msg: String = "",

        /**
         * 현재 시간이 기준 시간이며, 특정 시간(초)이 지난 후 Local Push를 등록합니다.
         * Default : 0
         */
        var after: Long = 0,

        /**
         * Android 인 경우에만 해당
         * Local Push가 노출될 때, Local Push 전용 메세지(Summary)
         */
        var bigmsg: String = "",

        /**
         * Android 인 경우에만 해당
         * status bar에 표시될 message
         */
        var ticker: String = "",

        /**
         * 알림 방식 (none, vibration, sound)
         */
        var type: String = "",

        /**
         * Android 인 경우에만 해당
         * Local Push가 도착할 때 표시될 작은 아이콘
         */
        var icon: String = "",

        /**
         * 재생할 알림음
         * Default : ""
         */
        var sound: String = "",

        /**
         * 알림 클릭 시 동작
         * Default : ""
         */
        var active: String = "",

        /**
         * 해당 액션을 갖는 등록된 리시버를 통해, LocalPush의 정보를 broadcast로 전송합니다.
         * default : ""
         */
        var broadcastAction: String = "",

        /**
         * Local Push 버킷 타입
         */
        var buckettype: Int = 0,

        /**
         * Local Push 버킷 크기
         */
        var bucketsize: Int = 0,

        /**
         * Android 인 경우에만 해당
         * Local Push가 노출될 때, Local Push에 표시될 이미지의 url
         */
        var bigpicture: String = "",

        /**
         * Android 인 경우에만 해당
         * Local Push의 아이콘 color
         */
        var icon_color: String = ""
    ) : DataModel()

    /**
     * Push Setting 설정을 확인하는 Listener
     */
    interface PushSettingListener {
        /**
         * Receive Push Setting
         *
         * @param result 결과 데이터
         * @param pushSetting Push Setting 데이터.
         */
        fun onPushSetting(result: ResultAPI, pushSetting: PushSetting)
    }

    /**
     * 앱 실행 중 수신할 푸시 설정을 요청합니다.
     */
    fun getForegroundPush(listener: PushSettingListener) {
        // Each public call is wrapped by apiCalledLog before delegation and apiReturnLog after it.
        // The return log only marks that delegation has returned, since any result comes later
        // through the listener.
        val LOG = "listener = %s"
        LoggerImpl.apiCalledLog(TAG, String.format(LOG, listener))
        PushImpl.getForegroundPush(listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * pushSetting.toString() is called directly, so a caller passing a platform null from Java
     * fails here before PushImpl is reached.
     */
    fun setForegroundPush(pushSetting: PushSetting, listener: PushSettingListener) {
        val LOG = "pushSetting = %s, listener = %s"
        LoggerImpl.apiCalledLog(TAG, String.format(LOG, pushSetting.toString(), listener))
        PushImpl.setForegroundPush(pushSetting, listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * HIVE Remote Push 설정 값을 전달받는 Listener
     */
    interface RemotePushListener {
        /**
         * Receive Push Token
         *
         * @param remotePush RemotePush Model 데이터
         */
        fun onPushToken(result: ResultAPI, remotePush: RemotePush)
    }

    /**
     * HIVE Remote Push 설정 값을 요청합니다.
     */
    fun getRemotePush(listener: RemotePushListener) {
        val LOG = "listener = %s"
        LoggerImpl.apiCalledLog(TAG, String.format(LOG, listener))
        PushImpl.getRemotePush(listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * HIVE Remote Push 설정 값을 등록합니다.
     */
    fun setRemotePush(remotePush: RemotePush?, listener: RemotePushListener) {
        // The label reads "pushToken" but the value is the RemotePush settings. With a null
        // remotePush the safe call yields null, and String.format prints "null".
        val LOG = "pushToken = %s, listener = %s"
        LoggerImpl.apiCalledLog(TAG, String.format(LOG, remotePush?.toString(), listener))
        PushImpl.setRemotePush(remotePush, listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * Local Push 등록 Listener
     */
    interface LocalPushListener {
        /**
         * Receive RegisterLocalPush
         *
         * @param localPush LocalPush Model 데이터
         */
        fun onRegisterLocalPush(result: ResultAPI, localPush: LocalPush)
    }

    /**
     * 지정된 ID로 Local Push 등록을 예약합니다.
     */
    fun registerLocalPush(localPush: LocalPush, listener: LocalPushListener) {
        val LOG = "localPush = %s, listener = %s"
        LoggerImpl.apiCalledLog(TAG, String.format(LOG, localPush.toString(), listener))
        PushImpl.registerLocalPush(localPush, listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * 지정된 id로 예약된 Local Push를 취소합니다.
     */
    fun unregisterLocalPush(noticeID: Int) {
        // Unlike the other logging calls, the format labels the bare id as "localPush". The value
        // is the Int passed in, so the logged text is just the number, e.g. "localPush = 7".
        val LOG = "localPush = %s"
        LoggerImpl.apiCalledLog(TAG, String.format(LOG, noticeID))
        PushImpl.unregisterLocalPush(noticeID)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * 지정된 id 목록으로 예약된 Local Push를 취소합니다.
     */
    fun unregisterLocalPushes(noticeIDs: ArrayList<Int>?) {
        // Nothing is logged for the ids here. The list, which may be null, is passed on to
        // PushImpl unchanged, with no null or empty check in this method.
        val LOG = ""
        LoggerImpl.apiCalledLog(TAG, LOG)
        PushImpl.unregisterLocalPushes(noticeIDs)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * 예약된 모든 Local Push를 취소합니다.
     */
    fun unregisterAllLocalPushes() {
        val LOG = ""
        LoggerImpl.apiCalledLog(TAG, LOG)
        // The public name is plural, but it delegates to PushImpl.unregisterAllLocalPush.
        PushImpl.unregisterAllLocalPush()
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * 푸시 권한 요청
     */
    fun requestPushPermission() {
        val LOG = ""
        LoggerImpl.apiCalledLog(TAG, LOG)
        PushImpl.requestPushPermission()
        LoggerImpl.apiReturnLog(TAG, "")
    }
}
