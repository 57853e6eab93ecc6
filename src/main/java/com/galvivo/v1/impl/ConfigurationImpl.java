/*
 * Holds the SDK's runtime settings in one singleton and registers itself as the UI layer's
 * ConfigurationContract service. Most identifier getters (app id, server id, device and vendor
 * ids, advertising id, country, time zone) re-read ModuleData whenever Configuration has a
 * context. Without a context they fall back to a cached or default value, so a value stored by a
 * setter can be replaced on the next get. Timeouts come from NetworkTimeoutProperties and
 * NetworkTimeChecker. The promotion download version is kept through Property with a load, set,
 * write sequence. The nested HiveTimeZone wraps a time-zone JSON record and exposes its fields.
 */
package com.galvivo.v1.impl;

import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;

import com.daldavel.module.manager.ModuleData;
import com.daldavel.module.manager.ModuleManager;
import com.daldavel.module.manager.NetworkTimeChecker;
import com.daldavel.module.manager.NetworkTimeoutProperties;
import com.prilerex.hivecore.HiveContext;
import com.galvivo.ui.ConfigurationContract;
import com.galvivo.v1.Configuration;
import com.galvivo.v1.base.Android;
import com.galvivo.v1.base.Property;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ConfigurationImpl implements ConfigurationContract.Service {

	/**
	 * Created at class load, which runs the constructor and so registers this object with the UI
	 * configuration before getInstance can return it.
	 */
	private static final ConfigurationImpl configurationImpl = new ConfigurationImpl();

	private String appId = null;
	private Configuration.ZoneType zone = Configuration.ZoneType.REAL;
	private String serverId = "";
	private Boolean useLog = false;
	private int httpConnectTimeout = 10;

	private int httpReadTimeout = 15;
	private int maxGameLogSize = 50;
	private String uid = null;
	private String did = null;
	private String vid = null;
    private String advertisingId = "";
    private String youtubeDeveloperId = "41497a6153794373314e475875366a745676446a584f70376f35326a7059783770597341343038";
    private String engagementQueryData = "";
    private Boolean useCutout = false;
    private Map<String, Boolean> mapChangedByAPI;
    private Boolean promotionCpiApiRequestState = false;
    private Boolean useAgeGateU13 = false;

    /**
     * The constructor is public, so every new instance makes this registration call too.
     */
    public ConfigurationImpl() {
        com.galvivo.ui.Configuration.INSTANCE.setService(this);
    }

    ////////////////////////////////////////////////////////////////////
	// Constant

    static public final String HIVE_COUNTRY_DEFAULT = "UNKNOWN";

	////////////////////////////////////////////////////////////////////
	// Singleton instance method

	static public ConfigurationImpl getInstance() {

		return configurationImpl;
	}


    ////////////////////////////////////////////////////////////////////
    // Public Methods
	public String getReferenceSDKVersion()
    {
        // Builds up to two lines, e.g. "Facebook SDK=x\nGoogle Play Service SDK=y"; a section is
        // left out when its source is unavailable, and the newline is added only when both are
        // present.
        StringBuffer sb = new StringBuffer();

        // Looked up by class and method name at run time; a null result skips the Facebook
        // section.
        String str = (String)Android.invokeStaticMethod("com.facebook.FacebookSdk", "getSdkVersion", null);
        if (str != null) {
            sb.append("Facebook SDK=");
            sb.append(str);
        }

        try {
            Context context = Configuration.getContext();
            // Bundle.getInt returns 0 for a missing key, so without that entry the text reads
            // "Google Play Service SDK=0"; an unknown package or absent meta-data bundle throws
            // into the empty catch, leaving only the Facebook part.
            String gmsVersion = String.valueOf(context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData.getInt("com.google.android.gms.version"));
            if (gmsVersion != null && gmsVersion.length() > 0) {
                if (str != null) {
                    sb.append("\n");
                }
                sb.append("Google Play Service SDK=");
                sb.append(gmsVersion);
            }
        } catch (Exception e) {
        }

	    return sb.toString();
    }

    /**
     * Re-reads the id from ModuleData on every call, overwriting what setAppId stored; without a
     * context it logs an error and returns null, leaving the field as it was.
     */
    public String getAppId() {

	    Context  context = Configuration.getContext();

	    if (context == null) {

	        Log.e("HIVEConfiguration", "context is null, Call to com.daldavel.module.hivepromotion.Configuration.setContext() on Activity.onCreate()");
            return null;
	    }

        ModuleData module = ModuleData.getInstance(context);
        appId = module.getAppID();

        return appId;
    }

    public void setAppId(String str) {

        appId = str;
    }

    public Configuration.ZoneType getZone() {

	    return zone;
    }

    public void setZone(Configuration.ZoneType zoneType) {

        zone = zoneType;
    }

    public String getServerId() {

        // Without a context, the last value read is returned, or "" if none was ever read.
        if (Configuration.getContext() != null) {
            ModuleData module = ModuleData.getInstance(Configuration.getContext());
            serverId = module.getServerId();
        }
        return serverId;
    }

    /**
     * Returns null, not HIVE_COUNTRY_DEFAULT, when there is no context.
     */
    public String getHiveCountry() {
        return (Configuration.getContext() != null) ?
                ModuleData.getInstance(Configuration.getContext()).getHiveCountry()
                : null;
    }

    public JSONObject getHiveTimeZone() {
        // Without a context, the result is an empty object rather than null.
        JSONObject ret = new JSONObject();
        if (Configuration.getContext() != null) {
            ret = ModuleData.getInstance(Configuration.getContext()).getTimezone();
        }
        return ret;
    }

    public Boolean getUseLog() {

		return useLog;
	}

    public void setUseLog(Boolean flag) {

        useLog = flag;
    }

	public int getHttpConnectTimeout() {

		return httpConnectTimeout;
	}

    public void setHttpConnectTimeout(int timeoutSecond) {

        httpConnectTimeout = timeoutSecond;
    }

    /**
     * Reloads the properties on each call and parses "mercury_wb" as an int, or returns
     * NetworkTimeChecker.MIN_TIME_TO_WAIT when it is absent; a non-numeric entry throws
     * NumberFormatException to the caller.
     */
    public long getHttpReadTimeout() {
        NetworkTimeoutProperties.loadProperties();
        String propMerWB = NetworkTimeoutProperties.getProperty("mercury_wb");
        if (propMerWB == null) {
            return NetworkTimeChecker.MIN_TIME_TO_WAIT;
        } else {
            return Integer.parseInt(propMerWB);
        }

    }

    public void setHttpReadTimeout(int timeoutSecond) {

        httpReadTimeout = timeoutSecond;
    }

    public String getUid() {

		return uid;
	}

    public void setUid(String uuid) {

        uid = uuid;
    }

    /**
     * Like getVid and getAdvertisingId, refreshes the cached field when a context exists and
     * otherwise returns the last cached value, null until first read.
     */
    public String getDid() {

        if (Configuration.getContext() != null) {

            did = ModuleData.getInstance(Configuration.getContext()).getDID();
        }

        return did;
    }

    public String getVid() {
	    if (Configuration.getContext() != null) {
            vid = ModuleData.getInstance(Configuration.getContext()).getVID();
        }
        return vid;
    }

    /**
     * The stored value lasts only until the next getVid call made while a context exists.
     */
    public void setVid(String vid) {
        this.vid = vid;
    }

    public String getAdvertisingId() {

	    if (Configuration.getContext() != null) {
            advertisingId = ModuleData.getInstance(Configuration.getContext()).getSyncAdvertisingID();
        }

        return advertisingId;
    }

    /**
     * Returns what ModuleManager.getUrlFromEncoding makes of the stored field, computed anew on
     * every call, never the field itself.
     */
    public String getYoutubeDeveloperId() {
        return ModuleManager.getInstance().getUrlFromEncoding(youtubeDeveloperId);
    }

    /**
     * Maps the flag to 1 or 0; with no context the default true gives 1.
     */
    public int getIsLimitAdTracking() {

        Boolean state = true;
        if (Configuration.getContext() != null) {
            state = ModuleData.getInstance(Configuration.getContext()).getSyncIsLimitAdTracking();
        }
        return state ? 1 : 0;
    }

    public void setEngagementQueryData(String data) {
        engagementQueryData = data;
    }

    public String getEngagementQueryData() {
        return engagementQueryData;
    }

    public void setUseCutout(boolean use) {
        useCutout = use;
    }

    public boolean getUseCutout() {
        return useCutout;
    }

    /**
     * Load, set, write: the current app version from ModuleData is saved under
     * hivePromotionDownloadInfoVersion.
     */
    public void setPromotionDownloadInfoVersion() {

        Property.getInstance().loadProperties(Configuration.getContext());
        Property.getInstance().setValue("hivePromotionDownloadInfoVersion", ModuleData.getInstance(Configuration.getContext()).getAppVersion());
        Property.getInstance().writeProperties(Configuration.getContext());
    }

    /**
     * Reads after a fresh load; null and empty both come back as "".
     */
    public String getPromotionDownloadInfoVersion() {

        Property.getInstance().loadProperties(Configuration.getContext());
	    String value = Property.getInstance().getValue("hivePromotionDownloadInfoVersion");
	    if (TextUtils.isEmpty(value)) {
	        return "";
        } else {
	        return value;
        }
    }

    public boolean getAgeGateU13() {
        return useAgeGateU13;
    }

    @Override
    public String getServiceGameLanguage() {
        return com.prilerex.hivecore.Configuration.INSTANCE.getGameLanguage();
    }

    @Override
    public Context getServiceResourceContext() {
        return HiveContext.INSTANCE.getResourceContext();
    }

    @Override
    public JSONObject getServiceJSONObjectCI() {
        // Starts from an empty object and lets ModuleData add network data and then cookie-type
        // data, keeping each returned object for the next step.
        JSONObject ci = new JSONObject();
        ci = ModuleData.getInstance(Configuration.getContext()).addNetworkDataFromJson(ci);
        ci = ModuleData.getInstance(Configuration.getContext()).addCookiesTypeData(ci);
        return ci;
    }

    @Override
    public int getConnectTimeoutSeconds() {
        // Integer division by 1000 drops the remainder, e.g. 10000 becomes 10 and 10999 also
        // becomes 10.
        long timeOut = new NetworkTimeChecker(3, 10000).getTimeToWait();
        return (int)timeOut / 1000;
    }

////////////////////////////////////////////////////////////////////
    // HiveTimeZone Static Class

    public static class HiveTimeZone {
        /**
         * Source record. It is null when none was given or parsing failed, and every other field
         * is copied from it.
         */
        JSONObject mOriginal = null;
        /**
         * Filled by setMembers with optString, which gives "" for a missing key, so these stay
         * null only when there is no record.
         */
        String mZoneId = null;
        String mCountryCode = null;
        String mZoneName = null;
        String mCountryName = null;
        String mAbbreviation = null;
        String mGmtOffset = null;
        String mDst = null;

        /**
         * A null string or unparsable JSON leaves the object empty: the parse error is printed and
         * setMembers then finds no record.
         */
        @SuppressWarnings("unused")
        public HiveTimeZone(String strJSON) {
            if (strJSON != null) {
                try {
                    mOriginal = new JSONObject(strJSON);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                setMembers();
            }
        }

        /**
         * Keeps the given object itself, so later changes to it show in toString and toJSONObject
         * but not in the fields copied here.
         */
        public HiveTimeZone(JSONObject jsonTZ) {
            mOriginal = jsonTZ;
            setMembers();
        }

        private void setMembers() {
            if (mOriginal != null) {
                mZoneId = mOriginal.optString("zone_id");
                mCountryCode = mOriginal.optString("country_code");
                mZoneName = mOriginal.optString("zone_name");
                mCountryName = mOriginal.optString("country_name");
                mAbbreviation = mOriginal.optString("abbreviation");
                mGmtOffset = mOriginal.optString("gmt_offset");
                mDst = mOriginal.optString("dst");
            }
        }

        /**
         * Returns null, not a string, when there is no record.
         */
        @Override
        public String toString() {
            if (mOriginal != null) {
                return mOriginal.toString();
            } else {
                return null;
            }
        }

        /**
         * Gives JSONObject.NULL instead of null when empty, so the result can be put into another
         * JSON object as an explicit null.
         */
        public Object toJSONObject() {
            if (mOriginal != null) return mOriginal;
            return JSONObject.NULL;
        }

        /**
         * Rebuilds a record from the copied fields with putOpt, which skips nulls: an empty
         * wrapper gives {}, while a source lacking a key still writes it as "". Each key has its
         * own try, so one failure does not drop the rest.
         */
        public JSONObject generateJSONObject() {
            JSONObject ret = new JSONObject();
            try {
                ret.putOpt("zone_id", mZoneId);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                ret.putOpt("country_code", mCountryCode);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                ret.putOpt("zone_name", mZoneName);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                ret.putOpt("country_name", mCountryName);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                ret.putOpt("abbreviation", mAbbreviation);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                ret.putOpt("gmt_offset", mGmtOffset);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                ret.putOpt("dst", mDst);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return ret;
        }
    }

}
