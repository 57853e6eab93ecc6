/*
 * Logs setup diagnostics: the advertising ID or a fallback note, then a remote logging validation
 * on the recent activity, then the setup API call with its listener.
 */
package com.galvivo.authv4

import com.galvivo.AuthV4
import com.galvivo.HiveActivity
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.analytics.logger.RemoteLoggerV2
import com.galvivo.base.Android

/**
 * 셋업 함수 silent 호출 전에 필요한 정보들을 로그로 저장함.
 * 1. Device AdvertisingId
 * 2. Remote logging validation
 */
internal fun logSetupInfo(
    setupListener:AuthV4.AuthV4SetupListener?
) {
    // A null ID is not treated as an error; the fallback text is logged instead.
    val advertisingId = Android.getAdvertisingId()
    val stringBuilder = StringBuilder()
    stringBuilder.append("\n=== Advertising ID in setup ===\n")
    if (advertisingId != null) {
        stringBuilder.append(advertisingId)
    } else {
        stringBuilder.append("It could not obtained Advertising Id from com.galvivo.base.Android.getAdvertisingId()")
    }
    stringBuilder
        .append("\n=== Advertising ID ===\n")
        .append("\n")
    LoggerImpl.d(stringBuilder.toString())

val recentActiviy = HiveActivity.getRecentActivity()

  RemoteLoggerV2.remoteLoggingValidation(recentActiviy)
    //AuthV4.setup call log
 LoggerImpl.i(AuthV4.TAG, String.format("[API_CALL] ===  %s ===\nlistener = %s", "AuthV4.setup()", setupListener))

}
