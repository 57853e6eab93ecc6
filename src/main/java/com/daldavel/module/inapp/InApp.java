package com.daldavel.module.inapp;

import com.daldavel.module.manager.ModuleManager;
import com.prilerex.hivecore.Configuration;

/**
 * The game billing module: its server (live, staging or sandbox) is the one the module manager
 * runs against, reached through the app's server setting (Configuration.mirrorUrl) in that
 * server's zone.
 */
public class InApp {
    public static ModuleManager.SERVER_STATE getServerState() {
        return ModuleManager.getInstance().getServerState();
    }

    /** The address of one billing server api for the given server state. */
    public static String getServerUrl(ModuleManager.SERVER_STATE state, String api) {
        // A null setting counts as empty. Trailing slashes are stripped, so "h/" and "h" give the
        // same address.
        String mirror = Configuration.INSTANCE.getMirrorUrl() == null ? "" : Configuration.INSTANCE.getMirrorUrl().trim();
        while (mirror.endsWith("/")) {
            mirror = mirror.substring(0, mirror.length() - 1);
        }
        // A direct mirror is used as is. Otherwise any state other than sandbox or staging, null
        // included, maps to the REAL zone.
        if (!Configuration.INSTANCE.isMirrorUrlDirect()) {
            Configuration.ZoneType zone = state == ModuleManager.SERVER_STATE.SANDBOX_SERVER ? Configuration.ZoneType.SANDBOX
                    : state == ModuleManager.SERVER_STATE.STAGING_SERVER ? Configuration.ZoneType.TEST : Configuration.ZoneType.REAL;
            mirror = mirror + "/" + zone.getValue();
        }
        return mirror + "/inapp/" + api;
    }
}
