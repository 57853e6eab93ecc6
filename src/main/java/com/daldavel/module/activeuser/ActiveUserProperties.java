package com.daldavel.module.activeuser;

import android.content.Context;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * The settings that the older ActiveUser module kept in app-private storage (agreement, referrer
 * and permission state), read once when they are migrated to the SDK's Property store. The
 * device id was kept in a file of its own.
 */
public class ActiveUserProperties {
    private static final String PROPERTIES_FILE = "activeUser.props";
    private static final String DID_PROPERTIES_FILE = "activeUserDID.props";

    /**
     * Starts empty, so getProperty returns null for every key until loadProperties runs.
     */
    private static Properties activeUserProp = new Properties();

    public static void loadProperties(final Context context) {
        // Replaces the whole set. A missing file leaves it empty rather than keeping the old
        // values.
        activeUserProp = load(context, PROPERTIES_FILE);
    }

    public static String getProperty(final String key) {
        return activeUserProp.getProperty(key);
    }

    /**
     * Reads the file on every call; nothing from it is cached.
     */
    public static String getDIDProperty(final Context context, final String key) {
        return load(context, DID_PROPERTIES_FILE).getProperty(key);
    }

    /** A missing or unreadable file gives an empty set. */
    private static Properties load(final Context context, final String name) {
        Properties properties = new Properties();
        // openFileInput throws FileNotFoundException, an IOException, when the file is absent, so
        // that case also lands in the catch.
        try (FileInputStream fis = context.openFileInput(name)) {
            properties.load(fis);
        } catch (IOException e) {
            // nothing stored by the older module
        }
        return properties;
    }
}
