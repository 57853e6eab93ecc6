package com.daldavel.module.hivepromotion.base;

import com.galvivo.analytics.logger.LoggerImpl;

/**
 * Log of the promotion module, written through the SDK's logger.
 */
public class Logger {
    private static final String TAG = "HIVEPromotion";

    /**
     * Every message goes out at info level under the HIVEPromotion tag.
     */
    public static void i(String message) {
        LoggerImpl.INSTANCE.i(TAG, message);
    }
}
