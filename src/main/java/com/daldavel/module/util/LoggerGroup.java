package com.daldavel.module.util;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

/**
 * One Logger per module name, shared by every class of that module.
 */
public class LoggerGroup {
    private static final Map<String, Logger> loggers = new HashMap<>();

    /**
     * The same name always returns the same Logger. Entries are never removed.
     */
    public static synchronized Logger createLogger(String name) {
        Logger logger = loggers.get(name);
        if (logger == null) {
            logger = new Logger(name);
            loggers.put(name, logger);
        }
        return logger;
    }

    /**
     * The activity is ignored, and the logger of the plain name is shared.
     */
    public static Logger createLogger(String name, Activity activity) {
        return createLogger(name);
    }
}
