package com.galvivo.v1;

import android.app.Activity;
import android.content.Context;

import com.daldavel.module.manager.ModuleManager;

/**
 * Holds SDK settings in static fields with in-code defaults. App ID, server ID, language and
 * country are read from ModuleManager data.
 */
public class ConfigurationV1 {
    private static Activity mainActivity;
    /** 가장 최근에 설정된 액티비티를 저장하는 곳 */
    private static Activity activityContext;

    /** 액티비티가 아닌 컨텍스트를 저장하는 곳 */
    private static Context context;
    /**
     * This is a Boolean wrapper, so setUseLog(null) stores null and any caller that unboxes it
     * will throw.
     */
    private static Boolean useLog = false;
    private static String company = "DALDAVEL";
    private static int company_index = 1;
    private static String channel = "C2S";
    private static String market = "GO";
    /**
     * Plain fields with no range checks, so the setters store zero or negative values as given.
     */
    private static int httpConnectTimeout = 10; // seconds
    private static int httpReadTimeout = 15; // seconds
    private static int maxGameLogSize = 50;
    private static int analyticsSendLimit = 5;
    private static int analyticsQueueLimit = 50;
    private static float analyticsSendCycleSeconds = 1.0f;

    /**
     * Prefers the most recently set activity over the plain context.
     */
    public static Context getContext() {
        return (activityContext != null) ? activityContext : context;
    }

    public static Activity getActivityContext() {
        return activityContext;
    }

    /**
     * Activities and plain contexts go to separate fields. A null argument matches neither branch
     * and changes nothing.
     */
    public static void setContext(Context context) {
        if (context instanceof Activity) {
            activityContext = (Activity) context;
        } else if (context instanceof Context) {
            ConfigurationV1.context = context;
        }
    }

    /**
     * Get AppId
     *
     * @return APP ID
     */
    public static String getAppId() {
        // Uses the context field, which only setContext fills with a non-activity context. It does
        // not use getContext().
        return ModuleManager.getDatas(context).getAppID();
    }

    /**
     * Get Server Id
     *
     * @return ServerId unique server ID
     */
    public static String getServerId() {
        return ModuleManager.getDatas(context).getServerId();
    }

    /**
     * Get Game Language Code
     *
     * @return Game language code
     */
    public static String getGameLanguage() {
        return ModuleManager.getDatas(context).getGameLanguage();
    }

    /**
     * 1이면 daldavel, 2이면 gamevil로 응답 보낸다.
     */
    public static int getCompanyIndex() {
        // The app ID must be non-null. If it matches neither prefix, the last cached index is
        // returned, which is 1 by default.
        String appid = ModuleManager.getDatas(context).getAppID();
        if (appid.startsWith("com.daldavel")) {
            company_index = 1;
        } else if (appid.startsWith("com.gamevil")) {
            company_index = 2;
        }
        return company_index;
    }

    /**
     * Get Company name
     *
     * @return Game company name
     */
    public static String getCompany() {
        // If the app ID matches neither prefix, this returns whatever was stored last, including a
        // value from setCompnay.
        String appid = ModuleManager.getDatas(context).getAppID();
        if (appid.startsWith("com.daldavel")) {
            company = "DALDAVEL";
        } else if (appid.startsWith("com.gamevil")) {
            company = "GAMEVIL";
        }
        return company;
    }

    /**
     * Set Company name
     *
     * @param company Game company name
     */
    public static void setCompnay(String company) {
        // Overwritten by the next getCompany call whenever the app ID has one of the two known
        // prefixes.
        ConfigurationV1.company = company;
    }

    /**
     * Get Channel Id
     *
     * @return Channel ID
     */
    public static String getChannel() {
        return channel;
    }

    /**
     * Get Market name
     *
     * @return Market name
     */
    public static String getMarket() {
        return market;
    }

    /**
     * Set Market name
     *
     * @param market Market name
     */
    public static void setMarket(String market) {
        ConfigurationV1.market = market;
    }

    /**
     * Get Country
     *
     * @return Hive country
     */
    public static String getHiveCountry() {
        return ModuleManager.getDatas(context).getHiveCountry();
    }

    /**
     * log on/off flag
     *
     * @return log on/off flag
     */
    public static Boolean getUseLog() {
        return useLog;
    }

    /**
     * log on/off flag
     *
     * @param useLog log on/off flag
     */
    public static void setUseLog(Boolean useLog) {
        ConfigurationV1.useLog = useLog;
    }

    /**
     * http connect time out (seconds)
     *
     * @return http connect time out (seconds)
     */
    public static int getHttpConnectTimeout() {
        return httpConnectTimeout;
    }

    /**
     * http connect time out (seconds)
     *
     * @param httpConnectTimeout http connect time out (seconds)
     */
    public static void setHttpConnectTimeout(int httpConnectTimeout) {
        ConfigurationV1.httpConnectTimeout = httpConnectTimeout;
    }

    /**
     * http read time out (seconds)
     *
     * @return http read time out (seconds)
     */
    public static int getHttpReadTimeout() {
        return httpReadTimeout;
    }

    /**
     * http read time out (seconds)
     *
     * @param httpReadTimeout http read time out (seconds)
     */
    public static void setHttpReadTimeout(int httpReadTimeout) {
        ConfigurationV1.httpReadTimeout = httpReadTimeout;
    }

    /**
     * max game log size
     *
     * @return max game log size
     */
    public static int getMaxGameLogSize() {
        return maxGameLogSize;
    }

    /**
     * max game log size
     */
    public static void setMaxGameLogSize(int maxGameLogSize) {
        ConfigurationV1.maxGameLogSize = maxGameLogSize;
    }

    public static int getAnalyticsSendLimit() {
        return analyticsSendLimit;
    }

    public static void setAnalyticsSendLimit(int limits) {
        analyticsSendLimit = limits;
    }

    public static int getAnalyticsQueueLimit() {
        return analyticsQueueLimit;
    }

    public static void setAnalyticsQueueLimit(int limitQueue) {
        analyticsQueueLimit = limitQueue;
    }

    public static float getAnalyticsSendCycleSeconds() {
        return analyticsSendCycleSeconds;
    }

    public static void setAnalyticsSendCycleSeconds(float time) {
        analyticsSendCycleSeconds = time;
    }

    /**
     * 메인 액티비티를 설정하고 컨텍스트로도 설정함.
     *
     * @param activity main activity
     */
    public static void setMainActivity(Activity activity) {
        // setContext also stores the activity as activityContext, so getContext returns it until
        // another activity is set.
        mainActivity = activity;
        setContext(mainActivity);
    }

    /**
     * @return 메인 액티비티 return
     */
    public static Activity getMainActivity() {
        return mainActivity;
    }

    /**
     * HIVE SDK Version
     */
    public static String getHiveSDKVersion() {
        // Fixed string. JSONObjectCI writes it as "sdk_version" into every object it builds.
        return "1.0.0";
    }


}
