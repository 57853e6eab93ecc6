/*
 * Abstract base that holds each provider's session state (token, login flag, name, image) and
 * routes calls by provider type. The constructor registers each instance in the static
 * providerMap. The static activity hooks then reach every registered provider for start, stop and
 * result, and reach WeChat alone for create and new-intent when it is registered. getInstance maps
 * a type to its singleton, and login(type, listener) uses it or reports NOT_SUPPORTED. Default
 * implementations report profile success, friends unsupported and reCAPTCHA -3.
 */
package com.galvivo.authv4.provider;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.galvivo.AuthV4;
import com.galvivo.ResultAPI;
import com.galvivo.configuration.ConfigurationImpl;

import java.util.ArrayList;
import java.util.HashMap;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

/**
 * Base of every AuthV4 identity provider: it keeps the provider's login state and user, and fans
 * the activity callbacks out to the providers that are in use. Written in Java so that the
 * providers can use its state both as properties and as get/set calls.
 */
public abstract class AuthV4ProviderAdapter {

    public interface ProviderLoginListener {
        void onProviderLoginListener(ResultAPI result);
    }

    public interface ProviderLogoutListener {
        void onProviderLogoutListener(ResultAPI result);
    }

    public interface ProviderGetProfileListener {
        void onProviderGetProfileListener(ResultAPI result);
    }

    public interface ProviderFriendsListener {
        void onProviderFriendsListener(ResultAPI result, ArrayList<String> providerUserIdList);
    }

    /** Every provider that has been created, so it gets the activity callbacks. */
    private static final HashMap<AuthV4.ProviderType, AuthV4ProviderAdapter> providerMap = new HashMap<>();

    /**
     * Fixed at construction. It picks the config entry read by getManifest and the offset used by
     * requestCodeValue.
     */
    private final AuthV4.ProviderType idpType;
    private final AuthV4.ProviderInfo myProviderInfo;
    /**
     * Lets the default getProfile and getFriends answer on the main thread, whatever thread called
     * them.
     */
    private final Handler mainThreadHandler = new Handler(Looper.getMainLooper());
    private String userToken;
    private boolean logIn = false;
    private boolean setCheckProviderListener = false;
    /**
     * Starts as an empty string, while userToken and userProfileImage start null.
     */
    private String userName = "";
    private String userProfileImage;

    protected AuthV4ProviderAdapter(AuthV4.ProviderType idpType) {
        this.idpType = idpType;
        this.myProviderInfo = new AuthV4.ProviderInfo(idpType);
        // A second instance of the same type replaces the first in the map. After that, only the
        // latest one receives the activity callbacks.
        providerMap.put(idpType, this);
    }

    public AuthV4.ProviderType getIdpType() { return idpType; }

    public AuthV4.ProviderInfo getMyProviderInfo() { return myProviderInfo; }

    /**
     * Reads through myProviderInfo, so user id and app id are whatever subclasses set on that
     * ProviderInfo.
     */
    public String getUserId() { return myProviderInfo.getProviderUserId(); }

    public String getIdpAppId() { return myProviderInfo.getProviderAppId(); }

    public String getUserToken() { return userToken; }

    public void setUserToken(String userToken) { this.userToken = userToken; }

    public boolean isLogIn() { return logIn; }

    public void setLogIn(boolean logIn) { this.logIn = logIn; }

    public boolean isSetCheckProviderListener() { return setCheckProviderListener; }

    public void setSetCheckProviderListener(boolean value) { this.setCheckProviderListener = value; }

    public String getUserName() { return userName; }

    public void setUserName(String userName) { this.userName = userName; }

    public String getUserProfileImage() { return userProfileImage; }

    public void setUserProfileImage(String userProfileImage) { this.userProfileImage = userProfileImage; }

    public Handler getMainThreadHandler() { return mainThreadHandler; }

    /** Play Games v2 values, sent only by a Google provider on PC; none by default. */
    public String getPgsPlayerIdWithGoogleV2() { return null; }

    public String getPgsServerAccessCodeWithGoogleV2() { return null; }

    /** A value of this provider's entry in the providers of hive_config.xml, or "". */
    public String getManifest(String key) {
        // optString's default turns a missing key into "".
        return ConfigurationImpl.INSTANCE.getProviderFromHiveConfig(idpType.getValue()).optString(key, "");
    }

    /** The activity request code of this provider's own screens. */
    public int requestCodeValue() {
        // Each type gets its own code from its enum position; for example, ordinal 2 gives 0x4a02.
        // Reordering ProviderType changes the codes. onActivityResult passes every result to every
        // provider, so each onResult must compare requestCode with its own value.
        return 0x4a00 + idpType.ordinal();
    }

    public abstract void login(ProviderLoginListener listener);

    public abstract void logout(ProviderLogoutListener listener);

    /**
     * The default ignores the flag; subclasses may override this to honor it.
     */
    public void logout(ProviderLogoutListener listener, boolean bRemoveProviderAlso) {
        logout(listener);
    }

    public void getProfile() {
        getProfile(null);
    }

    /** Reports the name and image the provider has set, on the main thread. */
    public void getProfile(final ProviderGetProfileListener listener) {
        mainThreadHandler.post(() -> {
            // The listener is null-checked inside the posted block. The default reports success
            // without fetching anything and leaves the name and image unchanged.
            if (listener != null) listener.onProviderGetProfileListener(new ResultAPI());
        });
    }

    public void getFriends(final ProviderFriendsListener listener) {
        // Unlike getProfile, there is no null check on the listener here. The answer is
        // NOT_SUPPORTED with a null id list.
        mainThreadHandler.post(() -> listener.onProviderFriendsListener(
                new ResultAPI(ResultAPI.Companion.getNOT_SUPPORTED(), ResultAPI.Code.AuthV4ProviderNotSupportGetFriends,
                        "[getFriends] " + idpType + " is not supported provider."), null));
    }

    public boolean isProvisionalKey() {
        return true;
    }

    /** Only Google runs reCAPTCHA; other providers report -3 and no token. */
    public void executeRecaptcha(Function2<? super Integer, ? super String, Unit> listener) {
        // Answers synchronously on the caller's thread, unlike the posted defaults above.
        listener.invoke(-3, null);
    }

    public void onStart() {}

    public void onStop() {}

    public void onResult(int requestCode, int responseCode, Intent intent) {}

    //--------------------------------------------------------------------------------------------
    // statics
    //--------------------------------------------------------------------------------------------

    public static void toMainThread(final ResultAPI result, final ProviderLoginListener listener) {
        // A null listener means no one is waiting, so nothing is posted. Otherwise the result
        // arrives in a later main-loop turn, even when called from the main thread.
        if (listener == null) return;
        new Handler(Looper.getMainLooper()).post(() -> listener.onProviderLoginListener(result));
    }

    public static void toMainThread(final ResultAPI result, final ProviderLogoutListener listener) {
        if (listener == null) return;
        new Handler(Looper.getMainLooper()).post(() -> listener.onProviderLogoutListener(result));
    }

    /** The provider of a type, or null for a type that has none. */
    public static AuthV4ProviderAdapter getInstance(AuthV4.ProviderType providerType) {
        // A null or unlisted type yields null rather than an exception; login(type, listener)
        // turns that into NOT_SUPPORTED.
        if (providerType == null) return null;
        switch (providerType) {
            // Each returned instance was registered in providerMap by the constructor, so it
            // receives the activity callbacks.
            case GOOGLE: return AuthV4ProviderGoogle.INSTANCE;
            case HUAWEI: return AuthV4ProviderHuawei.INSTANCE;
            case WECHAT: return AuthV4ProviderWeChat.INSTANCE;
            case WEVERSE: return AuthV4ProviderWeverse.INSTANCE;
            case VK: return AuthV4ProviderVK.INSTANCE;
            default: return null;
        }
    }

    public static void login(AuthV4.ProviderType providerType, ProviderLoginListener listener) {
        AuthV4ProviderAdapter provider = getInstance(providerType);
        if (provider == null) {
            toMainThread(new ResultAPI(ResultAPI.Companion.getNOT_SUPPORTED(), ResultAPI.Code.AuthV4NotSupportedProviderType,
                    "Not supported provider type: " + providerType), listener);
        } else {
            provider.login(listener);
        }
    }

    public static void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // The map check avoids touching WeChat's INSTANCE, and so creating it, just to forward a
        // callback.
        if (providerMap.containsKey(AuthV4.ProviderType.WECHAT)) AuthV4ProviderWeChat.INSTANCE.onActivityCreated(activity);
    }

    public static void onActivityNewIntent(Intent intent) {
        if (intent != null && providerMap.containsKey(AuthV4.ProviderType.WECHAT)) AuthV4ProviderWeChat.INSTANCE.onActivityNewIntent(intent);
    }

    public static void onActivityStarted() {
        // Providers are called in HashMap order, not creation order.
        for (AuthV4ProviderAdapter provider : providerMap.values()) provider.onStart();
    }

    public static void onActivityResumed(Activity activity) {}

    public static void onActivitySaveInstanceState(Bundle outState) {}

    public static void onActivityStopped() {
        for (AuthV4ProviderAdapter provider : providerMap.values()) provider.onStop();
    }

    public static void onActivityDestroyed() {}

    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Iterates a copy so that a provider registered during an onResult call cannot change the
        // map mid-loop.
        for (AuthV4ProviderAdapter provider : new ArrayList<>(providerMap.values())) provider.onResult(requestCode, resultCode, data);
    }
}
