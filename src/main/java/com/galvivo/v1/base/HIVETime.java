package com.galvivo.v1.base;

import android.os.SystemClock;

import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * 초기에 유저 타임을 받아서 그 시간을 기준으로 조작이 안되도록 시간을 처리함.
 */
public class HIVETime {
    /**
     * Set from SystemClock.elapsedRealtime, which counts since boot including sleep and is
     * unaffected by wall-clock changes.
     */
    static long baseTimeInterval;
    static Timestamp userTimestamp;

    private static long elapsedTimeFromOriginNetworkTime() {
        long currentTimeInterval = SystemClock.elapsedRealtime();
        return currentTimeInterval - baseTimeInterval;
    }

    /**
     * 초기에 최초 유저 타임을 구하면 무조건 셋팅해 줄 것.
     *
     * @param timestamp user time
     */
    public static void setBaseTime(Timestamp timestamp) {
        baseTimeInterval = SystemClock.elapsedRealtime();
        userTimestamp = timestamp;
    }

    /**
     * 기준 시간이 셋팅되었는지 여부를 반환한다.
     */
    public static boolean isSetBaseTime() {
        // Relies on elapsedRealtime not being 0 when setBaseTime runs.
        return (baseTimeInterval != 0);
    }

    public static Date HIVEGetHIVETime() {
        Date date = new Date(HIVECurrentTimestampTime());
        return date;
    }

    private static long HIVECurrentTimestampTime() {
        // Until setBaseTime has been called, this returns the device clock.
        if (userTimestamp == null) {
            Calendar now = Calendar.getInstance(TimeZone.getTimeZone("GMT"), Locale.US);
            return now.getTimeInMillis();
        }
        long currentTime = 0L;
        // For example, a user time of 1,000,000 ms plus 5,000 ms elapsed gives 1,005,000 ms.
        currentTime = userTimestamp.getTime() + elapsedTimeFromOriginNetworkTime();
        return currentTime;
    }

    public static Timestamp HIVEGetHIVETimeTimestamp() {
        Timestamp timestamp = new Timestamp(HIVECurrentTimestampTime());
        return timestamp;
    }

}
