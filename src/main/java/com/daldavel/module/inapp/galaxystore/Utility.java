package com.daldavel.module.inapp.galaxystore;

import com.daldavel.module.inapp.InApp;
import com.daldavel.module.manager.ModuleManager;

/**
 * The Galaxy Store billing server's addresses by index: verification 6/7/8 and logs 9/10/11 for
 * live, staging and sandbox.
 */
class Utility {
    private static final ModuleManager.SERVER_STATE[] STATES = {
            ModuleManager.SERVER_STATE.LIVE_SERVER, ModuleManager.SERVER_STATE.STAGING_SERVER, ModuleManager.SERVER_STATE.SANDBOX_SERVER
    };

    static String getString(int index) {
        // Example: 7 gives (7-6)%3=1, staging verify; 10 gives 4%3=1, staging log. Indices below 6
        // throw.
        return InApp.getServerUrl(STATES[(index - 6) % 3], index <= 8 ? "galaxy_verify" : "galaxy_log");
    }
}
