package com.daldavel.module.manager;

import android.content.Context;

import com.daldavel.module.activeuser.ActiveUser;
import com.prilerex.hivecore.Configuration;

/**
 * The game modules' common manager: the server the modules work against, their shared data, and
 * the game's clet (game loop) lifecycle, which it passes on to the modules that need it.
 */
public class ModuleManager {

    public enum SERVER_STATE { LIVE_SERVER, SANDBOX_SERVER, STAGING_SERVER, DEV_SERVER }

    private static final ModuleManager instance = new ModuleManager();

    private ActiveUser activeUser = null;

    public static ModuleManager getInstance() {
        return instance;
    }

    /**
     * Same as ModuleData.getInstance: context may be null.
     */
    public static ModuleData getDatas(Context context) {
        return ModuleData.getInstance(context);
    }

    /**
     * The modules' server addresses are kept encoded in the code; they stay as they are here: the
     * SDK's own settings decide which server it talks to.
     */
    public String getUrlFromEncoding(String encoded) {
        // Returns its input unchanged, so callers get the encoded string back as the address.
        return encoded;
    }

    /** The server of the SDK's zone, as ActiveUser.start set it. */
    public SERVER_STATE getServerState() {
        // The zone is compared with ==, so null and any zone other than SANDBOX, TEST or DEV count
        // as live. TEST maps to STAGING_SERVER.
        Configuration.ZoneType zone = Configuration.INSTANCE.getZone();
        if (zone == Configuration.ZoneType.SANDBOX) {
            return SERVER_STATE.SANDBOX_SERVER;
        } else if (zone == Configuration.ZoneType.TEST) {
            return SERVER_STATE.STAGING_SERVER;
        } else if (zone == Configuration.ZoneType.DEV) {
            return SERVER_STATE.DEV_SERVER;
        }
        return SERVER_STATE.LIVE_SERVER;
    }

    /** The ActiveUser that the game created; told when the game loop resumes. */
    public void setActiveUser(ActiveUser activeUser) {
        // Holds one ActiveUser; a later call replaces it, and null stops the forwarding.
        this.activeUser = activeUser;
    }

    /**
     * Of the clet events, only resume is passed on; the others do nothing.
     */
    public void onCletStarted() {
    }

    public void onCletPaused() {
    }

    public void onCletResumed() {
        if (activeUser != null) {
            activeUser.onCletResumed();
        }
    }

    public void onCletDestroyed() {
    }
}
