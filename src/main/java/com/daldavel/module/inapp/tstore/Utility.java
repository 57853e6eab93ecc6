/*
 * Builds the T store billing server's verify and log addresses through InApp.getServerUrl from the
 * index.
 */
package com.daldavel.module.inapp.tstore;

import com.daldavel.module.inapp.InApp;
import com.daldavel.module.manager.ModuleManager;

/**
 * The T store billing server's addresses by index: verification 3/4/23 and logs 5/6/24 for live,
 * staging and sandbox.
 */
class Utility {
    static String getString(int index) {
        switch (index) {
            case 3: return InApp.getServerUrl(ModuleManager.SERVER_STATE.LIVE_SERVER, "tstore_verify");
            case 4: return InApp.getServerUrl(ModuleManager.SERVER_STATE.STAGING_SERVER, "tstore_verify");
            case 23: return InApp.getServerUrl(ModuleManager.SERVER_STATE.SANDBOX_SERVER, "tstore_verify");
            case 5: return InApp.getServerUrl(ModuleManager.SERVER_STATE.LIVE_SERVER, "tstore_log");
            case 6: return InApp.getServerUrl(ModuleManager.SERVER_STATE.STAGING_SERVER, "tstore_log");
            // Covers index 24 and every index not listed, so an unknown index yields the sandbox
            // log address.
            default: return InApp.getServerUrl(ModuleManager.SERVER_STATE.SANDBOX_SERVER, "tstore_log");
        }
    }
}
