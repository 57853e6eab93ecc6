/*
 * Keeps a process-wide key/value store in a static Properties object and saves it to a private
 * file in the app's internal storage. setContext must run first: until then getProperty returns
 * null, and loadProperties and storeProperties do nothing. loadProperties merges the file into
 * memory and creates an empty file when none exists. storeProperties rewrites the whole file from
 * memory, so changes made in memory, removals included, reach the file only when it is next
 * called.
 */
package com.daldavel.module.manager;

import android.content.Context;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

public class ModuleDataProperties {

    public static final String MODULE_DATA_HIVE_COUNTRY = "hive_country";
    public static final String MODULE_DATA_WHITE_LIST_DOMAIN = "whitelist_domain";
    public static final String MODULE_DATA_TIMEZONE = "timezone";
    public static final String MODULE_DATA_REFERRER  = "referrerData";
    public static final String MODULE_DATA_COOKIE_TYPE_PROP_DATA = "cookieTypePropData";
    public static final String MODULE_DATA_COOKIE_TYPE_PROP_DATA_FOR_PEPPERMINT = "cookieTypePropDataForPeppermint";
    public static final String MODULE_DATA_PUSH_SCHEME_DATA = "pushSchemeData_";
    
    /**
     * Shared by all callers; load adds entries without clearing first, so keys already in memory
     * but absent from the file survive a reload.
     */
    private static Properties moduleDataProp = new Properties();
    private static String moduleDataPropName = "moduleData.props";
    
    /**
     * Null until setContext runs; it acts as the initialised flag for every method except
     * removeProperties.
     */
    private static Context context = null;
    
    public static void setContext(final Context con) {
        // Only the first call takes effect and later contexts are ignored; keeping the application
        // context stops this static field from holding an Activity alive.
        if (context == null) {
            context = con.getApplicationContext();
        }
    }
    
    public static String getProperty(final String key) {
        if (context == null) {
            return null;
        }

        return moduleDataProp.getProperty(key);
    }
    
    public static void loadProperties() {
        if (context == null) {
            return;
        }
        FileInputStream fis = null;
        try {
            fis = context.openFileInput(moduleDataPropName);
            moduleDataProp.load(fis);
        } catch (FileNotFoundException fnfe) {
            // Create an empty file so later loads find it
            try {
                // Opening the file for output creates it, and closing it at once leaves it empty;
                // the in-memory properties stay unchanged.
                FileOutputStream fos = context.openFileOutput(moduleDataPropName, Context.MODE_PRIVATE);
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
            // MODE_PRIVATE without append truncates the file, so only the keys now in memory end
            // up in it.
            fos = context.openFileOutput(moduleDataPropName, Context.MODE_PRIVATE);
            moduleDataProp.store(fos, null);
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
    
    public static void removeProperties(final String key) {
        // Works even without a context and changes memory only; the key stays in the file until
        // storeProperties runs.
        moduleDataProp.remove(key);
    }
    
}
