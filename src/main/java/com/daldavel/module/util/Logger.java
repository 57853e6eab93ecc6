package com.daldavel.module.util;

import android.util.Log;

/**
 * Debug log of one module, written to the Android log under the module's tag.
 */
public class Logger {
    private final String tag;

    /**
     * Package-private, so loggers come from LoggerGroup.
     */
    Logger(String tag) {
        this.tag = tag;
    }

    public void d(String message) {
        Log.d(tag, message);
    }

    /**
     * Logs under the given tag, not this logger's own.
     */
    public void d(String tag, String message) {
        Log.d(tag, message);
    }
}
