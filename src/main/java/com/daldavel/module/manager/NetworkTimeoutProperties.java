/*
 * Keeps string key/value pairs in one static Properties table, mirrored to the app-private file
 * networkTimeout.props, and all callers share that table. setContext has to run first: until then
 * getProperty returns null and loadProperties and storeProperties do nothing, while setProperty
 * still changes the in-memory table. loadProperties merges the file into the table and creates an
 * empty file when none exists. storeProperties rewrites the whole file from the table.
 */
package com.daldavel.module.manager;

import android.content.Context;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * The learned network wait times (e.g. "mercury_wb", in milliseconds), kept in a key/value file
 * in app-private storage; same shape as ModuleDataProperties.
 */
public class NetworkTimeoutProperties {

    private static Properties timeoutProp = new Properties();
    private static String timeoutPropName = "networkTimeout.props";
    
    private static Context context = null;
    
    public static void setContext(final Context con) {
        // Only the first context is kept and later calls are ignored; the application context is
        // stored rather than the one passed in, and con must not be null while none is set.
        if (context == null) {
            context = con.getApplicationContext();
        }
    }
    
    public static String getProperty(final String key) {
        if (context == null) {
            return null;
        }

        return timeoutProp.getProperty(key);
    }
    
    public static void setProperty(final String key, final String value) {
        timeoutProp.setProperty(key, value);
    }

    public static void loadProperties() {
        if (context == null) {
            return;
        }
        FileInputStream fis = null;
        try {
            fis = context.openFileInput(timeoutPropName);
            // load adds the file's entries to those already in the table rather than replacing
            // them; a key present in both ends up with the file's value.
            timeoutProp.load(fis);
        } catch (FileNotFoundException fnfe) {
            // Create an empty file so later loads find it
            try {
                FileOutputStream fos = context.openFileOutput(timeoutPropName, Context.MODE_PRIVATE);
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException e) {}
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {}
            }
        }
    }
    
    public static void storeProperties() {
        if (context == null) {
            return;
        }
        FileOutputStream fos = null;
        try {
            fos = context.openFileOutput(timeoutPropName, Context.MODE_PRIVATE);
            // Writes every entry of the table, with a date comment line first; MODE_PRIVATE
            // replaces the file's earlier contents.
            timeoutProp.store(fos, null);
        } catch (FileNotFoundException fnfe) {
            fnfe.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {}
            }
        }
    }
}
