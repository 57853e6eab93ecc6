package com.galvivo.v1;

import android.app.Activity;
import android.content.Context;

import com.galvivo.v1.impl.ConfigurationImpl;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

/**
 * Static facade. Most settings go to the ConfigurationImpl singleton, while the activity, the
 * context and the landscape flag live in this class's own static fields.
 */
public class Configuration {

    /**
     * The string is what getValue returns, e.g. REAL gives "real".
     */
    public enum ZoneType {
        SANDBOX("sandbox"),
        TEST("test"),
        REAL("real");

        private String value = "";

        ZoneType(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    private static Activity activity;
    private static Context context;
    /**
     * Written only by setActivity, so it stays false until then.
     */
    private static boolean isLandscapeForHivePromotion;
    /**
     * Get SDK version
     *
     * @return Hive SDK Version
     */
    public static String getReferenceSDKVersion() {
        return ConfigurationImpl.getInstance().getReferenceSDKVersion();
    }

    /**
     * get context
     *
     * @return context
     */
    public static Context getContext() {
        // Returns the activity given to setActivity, unless setContext was called afterwards with
        // another context.
        return context;
    }

    /**
     * set context
     *
     * @param context context
     */
    public static void setContext(Context context) {
        Configuration.context = context;
    }

    /**
     * get activity
     *
     * @return activity
     */
    public static Activity getActivity() {
        return activity;
    }

    /**
     * The activity must be non-null because its resources are read for the orientation. The
     * context is stored before ConfigurationImpl.getInstance() is called, and that call is made
     * only to create the singleton.
     */
    public static void setActivity(Activity activity) {
        Configuration.activity = activity;
        Configuration.setContext(activity);
        ConfigurationImpl.getInstance();
        // set isLandscape
        if (activity.getResources().getConfiguration().orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE) {
            isLandscapeForHivePromotion = true;
        } else {
            isLandscapeForHivePromotion = false;
        }
    }

    /**
     * Get App ID
     *
     * @return Game App ID (HIVE ID)
     */
    public static String getAppId() {
        return ConfigurationImpl.getInstance().getAppId();
    }

    /**
     * Set App ID
     *
     * @param appId Game App ID
     */
    public static void setAppId(String appId) {
        ConfigurationImpl.getInstance().setAppId(appId);
    }

    /**
     * Get Zone Sign
     *
     * @return Zone Sign for distinguishing between development / live
     */
    public static ZoneType getZone() {
        return ConfigurationImpl.getInstance().getZone();
    }

    /**
     * Set Zone Sign
     *
     * @param zone zone
     */
    public static void setZone(ZoneType zone) {
        ConfigurationImpl.getInstance().setZone(zone);
    }

    /**
     * Get Server Id
     *
     * @return ServerId unique server ID
     */
    public static String getServerId() {
        return ConfigurationImpl.getInstance().getServerId();
    }

    /**
     * log on/off flag
     *
     * @return log on/off flag
     */
    public static Boolean getUseLog() {
        return ConfigurationImpl.getInstance().getUseLog();
    }

    /**
     * log on/off flag
     *
     * @param useLog log on/off flag
     */
    public static void setUseLog(Boolean useLog) {
        ConfigurationImpl.getInstance().setUseLog(useLog);
    }

    /**
     * http connect time out (seconds)
     *
     * @return http connect time out (seconds)
     */
    public static int getHttpConnectTimeout() {
        return ConfigurationImpl.getInstance().getHttpConnectTimeout();
    }

    /**
     * http connect time out (seconds)
     *
     * @param httpConnectTimeout http connect time out (seconds)
     */
    public static void setHttpConnectTimeout(int httpConnectTimeout) {
        ConfigurationImpl.getInstance().setHttpConnectTimeout(httpConnectTimeout);
    }

    /**
     * http read time out (seconds)
     *
     * @return http read time out (seconds)
     */
    public static long getHttpReadTimeout() {
        return ConfigurationImpl.getInstance().getHttpReadTimeout();
    }

    /**
     * http read time out (seconds)
     *
     * @param httpReadTimeout http read time out (seconds)
     */
    public static void setHttpReadTimeout(int httpReadTimeout) {
        ConfigurationImpl.getInstance().setHttpReadTimeout(httpReadTimeout);
    }

    /**
     * Get uid
     *
     * @return UID
     */
    public static String getUid() {
        return ConfigurationImpl.getInstance().getUid();
    }

    /**
     * Set UID
     *
     * @param uid uid
     */
    public static void setUid(String uid) {
        ConfigurationImpl.getInstance().setUid(uid);
    }

    /**
     * Get did
     *
     * @return DID
     */
    public static String getDid() {
        return ConfigurationImpl.getInstance().getDid();
    }

    /**
     * Get vid
     *
     * @return VID
     */
    public static String getVid() {
        return ConfigurationImpl.getInstance().getVid();
    }

    /**
     * Set VID
     *
     * @param vid vid
     */
    public static void setVid(String vid) {
        ConfigurationImpl.getInstance().setVid(vid);
    }

    /**
     * Get AdvertisingId
     *
     * @return AdvertisingID
     */
    public static String getAdvertisingId() {
        return ConfigurationImpl.getInstance().getAdvertisingId();
    }


    /**
     * Get IsLimitAdTracking
     *
     * @return IsLimitAdTracking
     */
    public static int getIsLimitAdTracking() {
        return ConfigurationImpl.getInstance().getIsLimitAdTracking();
    }


    /**
     * get Configuration's isLandscape flag
     *
     * @return isLandscape
     */
    public static boolean getIsLandscape() {
        return isLandscapeForHivePromotion;
    }

    /**
     * Returns Youtube Developer Id.
     */
    public static String getYoutubeDeveloperId() {
        return ConfigurationImpl.getInstance().getYoutubeDeveloperId();
    }


    public static void setEngagementQueryData(String data) {
        ConfigurationImpl.getInstance().setEngagementQueryData(data);
    }

    public static String getEngagementQueryData() {
        return ConfigurationImpl.getInstance().getEngagementQueryData();
    }

    public static void setUseCutout(Boolean useCutout) {
        ConfigurationImpl.getInstance().setUseCutout(useCutout);
    }
    public static Boolean getUseCutout() {
        return ConfigurationImpl.getInstance().getUseCutout();
    }

    public static void setPromotionDownloadInfoVersion() {
        ConfigurationImpl.getInstance().setPromotionDownloadInfoVersion();
    }

    public static String getPromotionDownloadInfoVersion() {
        return ConfigurationImpl.getInstance().getPromotionDownloadInfoVersion();
    }

    /**
     * Does nothing until a context has been set through setContext or setActivity.
     */
    public static void setImageLoaderConfiguration() {
        if (Configuration.getContext() == null) {
            return;
        }
        ImageLoaderConfiguration.Builder builder = new ImageLoaderConfiguration.Builder(Configuration.getContext());
        // Thread.NORM_PRIORITY is 5, so loader threads run at priority 3, below normal work.
        builder.threadPriority(Thread.NORM_PRIORITY - 2);
        // Keeps only one decoded size of each image in the memory cache.
        builder.denyCacheImageMultipleSizesInMemory();
        // Disk cache files are named by the MD5 of the image URI, so every name has the same
        // length.
        builder.diskCacheFileNameGenerator(new Md5FileNameGenerator());
        // 50 * 1024 * 1024 = 52,428,800 bytes of disk cache.
        builder.diskCacheSize(50 * 1024 * 1024); // 50 MiB
        // Images are loaded in the order they were requested.
        builder.tasksProcessingOrder(QueueProcessingType.FIFO);

        // Initialize ImageLoader with configuration.
        ImageLoader.getInstance().init(builder.build());
    }
}
