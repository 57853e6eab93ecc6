/*
 * Keeps one shared Properties table in memory: loadProperties fills it from a file in the app's
 * files directory and writeProperties saves it back, while getValue and setValue touch only the
 * table. All methods lock on the single instance, so a load, a write and key changes never
 * interleave.
 */
package com.galvivo.v1.base;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Properties;

/** The v1 SDK's settings file: load, read and change in memory, then write. */
public class Property {
    private static final String FILE_NAME = "hive_v1.properties";
    private static final Property instance = new Property();
    private final Properties properties = new Properties();

    public static Property getInstance() {
        return instance;
    }

    public synchronized boolean loadProperties(Context context) {
        File file = new File(context.getFilesDir(), FILE_NAME);
        // A missing file returns false and keeps whatever is already in memory.
        if (!file.exists()) return false;
        try (FileInputStream in = new FileInputStream(file)) {
            // Cleared first so keys gone from the file do not linger from an earlier load.
            properties.clear();
            properties.load(in);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public synchronized boolean writeProperties(Context context) {
        try (FileOutputStream out = new FileOutputStream(new File(context.getFilesDir(), FILE_NAME))) {
            properties.store(out, null);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public synchronized String getValue(String key) {
        return properties.getProperty(key);
    }

    /** A null value removes the key. */
    public synchronized void setValue(String key, String value) {
        if (value == null) properties.remove(key);
        else properties.setProperty(key, value);
    }
}
