/*
 * Answers the Amazon billing's name indexes: server indexes build their address at call time
 * through InApp.getServerUrl, so the address follows the current mirror setting, and every other
 * index reads the fixed NAMES table.
 */
package com.daldavel.module.inapp.amazon;

import com.daldavel.module.inapp.InApp;
import com.daldavel.module.manager.ModuleManager;

/**
 * The Amazon billing's names by index: its database (0, sandbox 28), tables and columns, and the
 * billing server's addresses: verification 4/5/29 and logs 6/7/30 for live, staging and sandbox.
 */
class Utility {
    /**
     * The null slots are the server indexes the switch answers first; an index below 0 or above 31
     * throws ArrayIndexOutOfBoundsException.
     */
    private static final String[] NAMES = {
            "inapp_amazon.db", "purchase", "sended", "log", null, null, null, null,
            "order_id", "sended_id", "log_type", "user_id", "receipt_id", "sku", "state", "verify_response",
            "request_id", "quantity", "uid", "additional_info", "sended_user_id", "sended_state", "sended_sku", "sended_uid",
            "sended_receipt_id", "sended_status", "marketplace", "log_data", "inapp_amazon_sandbox.db", null, null, "price"
    };

    /**
     * For example, 8 gives "order_id" from the table, while 4 gives the live server's
     * amazon_verify address.
     */
    static String getString(int index) {
        switch (index) {
            case 4: return InApp.getServerUrl(ModuleManager.SERVER_STATE.LIVE_SERVER, "amazon_verify");
            case 5: return InApp.getServerUrl(ModuleManager.SERVER_STATE.STAGING_SERVER, "amazon_verify");
            case 29: return InApp.getServerUrl(ModuleManager.SERVER_STATE.SANDBOX_SERVER, "amazon_verify");
            case 6: return InApp.getServerUrl(ModuleManager.SERVER_STATE.LIVE_SERVER, "amazon_log");
            case 7: return InApp.getServerUrl(ModuleManager.SERVER_STATE.STAGING_SERVER, "amazon_log");
            case 30: return InApp.getServerUrl(ModuleManager.SERVER_STATE.SANDBOX_SERVER, "amazon_log");
            default: return NAMES[index];
        }
    }
}
