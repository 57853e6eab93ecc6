package com.daldavel.module.push;

import android.content.Context;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * The push settings that the older Push module kept in app-private storage (registration ids,
 * push on/off, sound, vibration, agreements), read when they are migrated to the SDK's Property
 * store.
 */
public class PropertyUtil {
    private static final String PROPERTIES_FILE = "push.props";
    private static PropertyUtil instance;

    private final Context context;
    private final Properties properties = new Properties();

    private PropertyUtil(Context context) {
        this.context = context;
    }

    public static synchronized PropertyUtil getInstance(Context context) {
        if (instance == null) {
            // The application context is kept, so the singleton never holds an activity. Later
            // calls ignore their context argument.
            instance = new PropertyUtil(context.getApplicationContext());
        }
        return instance;
    }

    /** A missing or unreadable file leaves the settings empty. */
    public void loadProperty() {
        try (FileInputStream fis = context.openFileInput(PROPERTIES_FILE)) {
            // Loading merges into the keys already held, so calling it twice re-reads the same
            // file.
            properties.load(fis);
        } catch (IOException e) {
            // nothing stored by the older module
        }
    }

    public String getProperty(String key) {
        // Null for a key the file lacks, or before loadProperty has run.
        return properties.getProperty(key);
    }
}
