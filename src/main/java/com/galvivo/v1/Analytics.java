package com.galvivo.v1;

import android.util.Log;

import com.galvivo.v1.impl.AnalyticsImpl;

import java.util.Map;

import org.json.JSONObject;

public class Analytics {

    public static final String TAG = Analytics.class.getSimpleName();

    /**
     * 사용자 행동 로그(사용자 ID, 레벨, 아이템 변동 등) 전송하는 메서드.
     */
    public static boolean sendAnalyticsLog(Map<String, Object> logData) {
        String.format("logData = %s", logData);

        return AnalyticsImpl.getInstance().sendAnalyticsLog(logData);
    }

    /**
     * 사용자 행동 로그(사용자 ID, 레벨, 아이템 변동 등) 전송하는 메서드.
     */
    public static boolean sendAnalyticsLog(JSONObject logData) {
        String.format("logData = %s", logData);

        return AnalyticsImpl.getInstance().sendAnalyticsLog(logData);
    }

    /**
     * Passes through the count reported by AnalyticsImpl.remainAnalyticsLogCount().
     */
    public static int getRemainAnalyticsLogCount() {
        return AnalyticsImpl.getInstance().remainAnalyticsLogCount();
    }


    /**
     * Sending log for user entry funnels
     *
     * @param data data to be sent (with JSON format)
     */
    public static void sendUserEntryFunnelsLogs(String data, String hiveLogToken) {
        String trackLog = String.format("funnelTrack = %s", data);
        // getUseLog returns a Boolean that is unboxed here, so a null flag stored through
        // setUseLog(null) throws NullPointerException before the send.
        if (ConfigurationV1.getUseLog())
            Log.d(TAG, trackLog);

        // The log above is written before the send and does not depend on its outcome.
        AnalyticsImpl.getInstance().sendUserEntryFunnelsLogs(data, hiveLogToken);
    }
}
