package com.daldavel.module.manager;

import android.content.Context;
import android.text.TextUtils;

import com.galvivo.base.Android;
import com.galvivo.base.Property;
import com.galvivo.standalone.HiveLifecycle;
import com.prilerex.hivecore.Configuration;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The data that the game modules share (the older SDK's module data), read from where the SDK
 * keeps it now: the app and server settings from the SDK configuration, the device and the signed-in
 * account from the SDK's lifecycle, the hub session cookies from its Property store.
 */
public class ModuleData {
    /**
     * Created eagerly; every getter reads the SDK's current state, so nothing here is cached.
     */
    private static final ModuleData instance = new ModuleData();

    /**
     * A null context is allowed: the same instance comes back, and only the hand-off to
     * ModuleDataProperties is skipped.
     */
    public static ModuleData getInstance(Context context) {
        if (context != null) {
            ModuleDataProperties.setContext(context);
        }
        return instance;
    }

    public String getAppID() {
        return Configuration.INSTANCE.getAppId();
    }

    public String getServerId() {
        return Configuration.INSTANCE.getServerId();
    }

    public String getGameLanguage() {
        return Configuration.INSTANCE.getGameLanguage();
    }

    public String getLanguage() {
        return Android.INSTANCE.getLanguage();
    }

    public String getHiveCountry() {
        return Configuration.INSTANCE.getHiveCountry();
    }

    public JSONObject getTimezone() {
        return Configuration.INSTANCE.getTimezone();
    }

    public String getDID() {
        return HiveLifecycle.INSTANCE.getAccount().getDid();
    }

    public String getVID() {
        return HiveLifecycle.INSTANCE.getAccount().getVid();
    }

    public String getSyncAdvertisingID() {
        return Android.INSTANCE.getAdvertisingId();
    }

    public Boolean getSyncIsLimitAdTracking() {
        return Android.INSTANCE.isLimitAdTracking();
    }

    public String getAppVersion() {
        return Android.INSTANCE.getAppVersion();
    }

    public String getMobileDeviceNumber() {
        return Android.INSTANCE.getMobileDeviceNumber();
    }

    /** Apps cannot read the device's MAC address any more, so there is none. */
    public String getMacAddress() {
        return null;
    }

    public String getDeviceModel() {
        return Android.INSTANCE.getDeviceModel();
    }

    public String getOSVersion() {
        return Android.INSTANCE.getOSVersion();
    }

    public String getCountry() {
        return Android.INSTANCE.getCountry();
    }

    public String getAndroidID() {
        return Android.INSTANCE.getAndroidId();
    }

    /** The hub session cookies ("peppermint", "peppermint_guest"), or null when there are none. */
    public JSONObject getCookiesTypeDataToProp() {
        JSONObject cookies = new JSONObject();
        try {
            String peppermint = Property.Companion.getINSTANCE().getValue("peppermint");
            String guest = Property.Companion.getINSTANCE().getValue("peppermint_guest");
            // Null and empty values are both left out, so a stored empty cookie counts as absent.
            if (!TextUtils.isEmpty(peppermint)) {
                cookies.put("peppermint", peppermint);
            }
            if (!TextUtils.isEmpty(guest)) {
                cookies.put("peppermint_guest", guest);
            }
        } catch (JSONException e) {
            // A JSON failure gives null, the same as having no cookies, rather than a partial
            // object.
            return null;
        }
        // Null rather than an empty object, so addCookiesTypeData leaves out the "cookies" key
        // altogether.
        return cookies.length() == 0 ? null : cookies;
    }

    /** Adds the common identifiers of a module request: app, device, account and settings. */
    public JSONObject addNetworkDataFromJson(JSONObject json) {
        // Changes and returns the object it is given. If a put fails, the keys before it stay set
        // and the rest are missing.
        try {
            // With org.json, putting a null value removes the key, so an unset identifier is left
            // out rather than written as null.
            json.put("appid", getAppID());
            json.put("did", getDID());
            json.put("vid", getVID());
            json.put("server_id", getServerId());
            json.put("game_language", getGameLanguage());
            json.put("language", getLanguage());
            json.put("hive_country", getHiveCountry());
            json.put("app_version", getAppVersion());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    public JSONObject addCookiesTypeData(JSONObject json) {
        // "cookies" is added only when at least one session cookie is set.
        JSONObject cookies = getCookiesTypeDataToProp();
        if (cookies != null) {
            try {
                json.put("cookies", cookies);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return json;
    }
}
