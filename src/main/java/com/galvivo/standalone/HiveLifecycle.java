package com.galvivo.standalone;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;

/**
 * The SDK's sign-in state and milestones (setup finished, initialized, signed in or out, reset,
 * URI to process), shared with the modules that register a {@link HiveLifecycleListener}. The
 * module that signs the user in reports here; the account can also be filled in directly.
 * Written in Java so that Kotlin reads the account's getters as properties.
 */
public final class HiveLifecycle {
    /**
     * All state is static, and the private constructor keeps this the only instance.
     */
    public static final HiveLifecycle INSTANCE = new HiveLifecycle();

    /** The current account; never null, its values are null until someone fills them in. */
    public static HiveAccount account = new HiveAccount();

    /** The account of the last sign-in, or null before any. */
    public static HiveAccount recentHiveAccount;

    /** True when the host runs the SDK's modules without the SDK's own sign-in. */
    public static boolean isStandAlone = false;

    private static JSONObject hiveConfigProviders;
    private static boolean sdkSetup = false;
    /**
     * Reads and writes of the list lock on the list itself. Listeners are called from a copy, so
     * one may register another during a callback; the new one hears only later events.
     */
    private static final List<HiveLifecycleListener> listeners = new ArrayList<>();

    private HiveLifecycle() {
    }

    public static HiveAccount getAccount() {
        return account;
    }

    public static void registerHiveLifecycleListeners(HiveLifecycleListener listener) {
        synchronized (listeners) {
            // A listener registered twice (by equals) is kept once, so it hears each event once.
            if (!listeners.contains(listener)) listeners.add(listener);
        }
    }

    private static List<HiveLifecycleListener> listeners() {
        synchronized (listeners) {
            return new ArrayList<>(listeners);
        }
    }

    /** True once setup or initialization has finished. */
    public static boolean isSdkSetup() {
        return sdkSetup;
    }

    /** The "providers" settings of the app's hive_config, once the configuration has read them. */
    public static JSONObject getHiveConfigProviders() {
        return hiveConfigProviders;
    }

    public static void setHiveConfigProviders(JSONObject providers) {
        hiveConfigProviders = providers;
    }

    public static void onSetupFinished() {
        sdkSetup = true;
        // Listeners run on the caller's thread, after the state has changed, so they read the new
        // state.
        for (HiveLifecycleListener l : listeners()) l.onSetupFinished();
    }

    public static void onInitializeFinished() {
        // Either milestone counts as setup for isSdkSetup.
        sdkSetup = true;
        for (HiveLifecycleListener l : listeners()) l.onInitializeFinished();
    }

    /** The signed-in account becomes the current one. */
    public static void onSignIn(HiveAccount hiveAccount) {
        // account and recentHiveAccount become the same object. A value set on one shows through
        // the other until sign-out replaces account.
        account = hiveAccount;
        recentHiveAccount = hiveAccount;
        for (HiveLifecycleListener l : listeners()) l.onSignIn(hiveAccount);
    }

    public static void onSignOut() {
        // Sign-out empties the current account but keeps recentHiveAccount; only onReset clears
        // that too.
        account = new HiveAccount();
        for (HiveLifecycleListener l : listeners()) l.onSignOut();
    }

    public static void onProcessUri(String uri) {
        for (HiveLifecycleListener l : listeners()) l.onProcessUri(uri);
    }

    public static void onReset() {
        // Reset clears setup, the current account and the last sign-in before telling listeners.
        sdkSetup = false;
        account = new HiveAccount();
        recentHiveAccount = null;
        for (HiveLifecycleListener l : listeners()) l.onReset();
    }

    /** Every call does nothing unless overridden. */
    public interface HiveLifecycleListener {
        default void onSetupFinished() {
        }

        default void onInitializeFinished() {
        }

        default void onSignIn(HiveAccount account) {
        }

        default void onSignOut() {
        }

        default void onProcessUri(String uri) {
        }

        default void onReset() {
        }
    }

    /** A signed-in user: vid (player), uid (member), did (device) and their session tokens. */
    public static class HiveAccount {
        private String vid;
        private String uid;
        private String did;
        private String accessToken;
        private String uidSession;
        private String vidType;

        public String getVid() { return vid; }
        public void setVid(String vid) { this.vid = vid; }
        public String getUid() { return uid; }
        public void setUid(String uid) { this.uid = uid; }
        public String getDid() { return did; }
        public void setDid(String did) { this.did = did; }
        public String getAccessToken() { return accessToken; }
        public void setAccessToken(String accessToken) { this.accessToken = accessToken; }
        public String getUidSession() { return uidSession; }
        public void setUidSession(String uidSession) { this.uidSession = uidSession; }
        /** "v1", "v4" or "v0": which sign-in issued the vid. */
        public String getVidType() { return vidType; }
        public void setVidType(String vidType) { this.vidType = vidType; }

        /**
         * A stable id derived from the vid (or the uid when there is no vid) that does not reveal
         * it, for the store's obfuscated account id; null when there is neither.
         */
        public String getAccountUuid() {
            // An empty vid counts as missing. For example, vid "" with uid "123" gives the UUID of
            // "123".
            String id = getVid() != null && !getVid().isEmpty() ? getVid() : getUid();
            if (id == null || id.isEmpty()) return null;
            // A name-based UUID: the same id always gives the same 36-character string. UTF-8
            // keeps the bytes the same whatever the device's default charset.
            return UUID.nameUUIDFromBytes(id.getBytes(StandardCharsets.UTF_8)).toString();
        }
    }
}
