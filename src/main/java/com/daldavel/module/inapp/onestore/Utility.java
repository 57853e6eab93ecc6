/*
 * Builds the OneStore billing server's verify, log and init addresses through InApp.getServerUrl,
 * choosing the server state and api name from the index.
 */
package com.daldavel.module.inapp.onestore;

import com.daldavel.module.inapp.InApp;
import com.daldavel.module.manager.ModuleManager;

/**
 * The OneStore billing server's addresses by index: verification 3/4/23, logs 5/6/24 and the
 * licence key 25/26/27 for live, staging and sandbox.
 */
class Utility {
    static String getString(int index) {
        switch (index) {
            case 3: return InApp.getServerUrl(ModuleManager.SERVER_STATE.LIVE_SERVER, "onestore_verify");
            case 4: return InApp.getServerUrl(ModuleManager.SERVER_STATE.STAGING_SERVER, "onestore_verify");
            case 23: return InApp.getServerUrl(ModuleManager.SERVER_STATE.SANDBOX_SERVER, "onestore_verify");
            case 5: return InApp.getServerUrl(ModuleManager.SERVER_STATE.LIVE_SERVER, "onestore_log");
            case 6: return InApp.getServerUrl(ModuleManager.SERVER_STATE.STAGING_SERVER, "onestore_log");
            case 24: return InApp.getServerUrl(ModuleManager.SERVER_STATE.SANDBOX_SERVER, "onestore_log");
            case 25: return InApp.getServerUrl(ModuleManager.SERVER_STATE.LIVE_SERVER, "onestore_init");
            case 26: return InApp.getServerUrl(ModuleManager.SERVER_STATE.STAGING_SERVER, "onestore_init");
            // Covers index 27 and every index not listed, so an unknown index yields the sandbox
            // init address instead of failing.
            default: return InApp.getServerUrl(ModuleManager.SERVER_STATE.SANDBOX_SERVER, "onestore_init");
        }
    }
}
