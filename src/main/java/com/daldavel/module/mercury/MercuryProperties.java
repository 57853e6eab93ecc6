package com.daldavel.module.mercury;

import android.content.Context;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * Mercury's key/value file in app-private storage (the video promotion being played, engagement
 * query data for the next view).
 */
public class MercuryProperties {
    private static final String PROPERTIES_FILE = "mercury.props";
    /**
     * One table serves the whole process. Every access goes through the synchronized static
     * methods, so the class object is the lock.
     */
    private static final Properties properties = new Properties();

    /** Merges the file into the keys held; a missing file adds nothing. */
    public static synchronized void loadProperties(Context context) {
        try (FileInputStream fis = context.openFileInput(PROPERTIES_FILE)) {
            // Loading merges. Values from the file replace held ones, and held keys absent from
            // the file keep their values.
            properties.load(fis);
        } catch (IOException e) {
            // nothing stored yet
        }
    }

    public static synchronized String getProperty(String key) {
        return properties.getProperty(key);
    }

    public static synchronized void setProperty(String key, String value) {
        properties.setProperty(key, value);
    }

    public static synchronized void removeProperties(String key) {
        properties.remove(key);
    }

    public static synchronized void storeProperties(Context context) {
        // MODE_PRIVATE overwrites the file with every key held now, so a removed key is gone from
        // it after this store.
        try (FileOutputStream fos = context.openFileOutput(PROPERTIES_FILE, Context.MODE_PRIVATE)) {
            properties.store(fos, null);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
