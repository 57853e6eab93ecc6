/*
 * Static helpers that read values from an Activity and from network timeout properties: screen
 * geometry from the default display, the status bar height, and an HTTP read timeout. Both
 * display-size methods return a (0, 0) Point for a null Activity, and getRealDisplaySize falls
 * back to getDisplaySize on older platforms. The nested ViewAppearance turns an appearance JSON
 * object into colour strings. It keeps built-in hex defaults for any key the JSON lacks, and the
 * custom view classes read those strings to tint their navigation bars and buttons.
 */
package com.daldavel.module.mercury;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.daldavel.module.manager.NetworkTimeChecker;
import com.daldavel.module.manager.NetworkTimeoutProperties;

import org.json.JSONException;
import org.json.JSONObject;

public class MercuryConfiguration {
    // Returns the display area the app can use, excluding on-screen soft keys
    public static Point getDisplaySize(Activity act) {
        // A null Activity yields (0, 0) instead of an exception, so callers must treat a zero size
        // as unknown.
        if (act == null){
            return new Point(0, 0);
        }
        
        Point size = new Point();
        WindowManager wm = act.getWindowManager();
        Display display = wm.getDefaultDisplay();

        int width = 0;
        int height = 0;

        // HONEYCOMB_MR2 is API 13, where Display.getSize appeared; older platforms read the same
        // width and height from DisplayMetrics.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            display.getSize(size);
            width = size.x;
            height = size.y;
        } else {
            DisplayMetrics dm = new DisplayMetrics();
            display.getMetrics(dm);
            width = dm.widthPixels;
            height = dm.heightPixels;
        }
        return new Point(width, height);
    }

    @SuppressLint("NewApi")
    // getRealSize was added in API 17
    public static Point getRealDisplaySize(Activity act) {
        // Returns the complete screen resolution, including the area taken by soft keys.
        if (act == null){
            return new Point(0, 0);
        }
        
        Point size = new Point();
        WindowManager wm = act.getWindowManager();
        Display display = wm.getDefaultDisplay();

        if (Build.VERSION.SDK_INT >= 17) {
            display.getRealSize(size);
            return new Point(size.x, size.y);
        } else {
            // no way to get the real size below API 17, so fall back to the usable size
            return getDisplaySize(act);
        }
    }
    
    /**
     * Unlike the display helpers, this has no null guard, so act must be non-null. Returns 0 on
     * extra-large screens or when the platform dimension cannot be found.
     */
    public static int getStatusBarHeight(Activity act){
        int result = 0;
        // Only SCREENLAYOUT_SIZE_XLARGE counts as a tablet here; a LARGE screen still gets the
        // status bar height.
        boolean isTablet = ((act.getApplicationContext().getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE);
        if(!isTablet){
            // getIdentifier returns 0 when no such resource exists, and the check below then
            // leaves the result at 0.
            int resourceId = act.getApplicationContext().getResources().getIdentifier("status_bar_height", "dimen", "android");        
            if (resourceId > 0)
            {
                result = act.getApplicationContext().getResources().getDimensionPixelSize(resourceId);
            }
        }
        return result;        
    }
    
    /**
     * Reloads the properties on each call and returns NetworkTimeChecker.MIN_TIME_TO_WAIT when the
     * "mercury_wb" key is absent.
     */
    public static long getHttpReadTimeout(){
    	NetworkTimeoutProperties.loadProperties();
    	if(NetworkTimeoutProperties.getProperty("mercury_wb") == null){
    		return NetworkTimeChecker.MIN_TIME_TO_WAIT;
    	}
    	// The value must parse as an int, e.g. "15000" gives 15000L; a non-numeric value makes
    	// Integer.parseInt throw NumberFormatException to the caller.
    	return (long)Integer.parseInt(NetworkTimeoutProperties.getProperty("mercury_wb"));
    }
    
    /**
     * The colour fields hold strings for Color.parseColor; rawdata keeps the whole JSON text,
     * which toString leaves out.
     */
    public static class ViewAppearance {
        public String type = null;
        public String rawdata = null;
        public String frame_color = "#ff9030";
        public String navbar_color = "#ba9d81";
        public String navbar_button_inactive_color = "#f9f9f9";

        public ViewAppearance (JSONObject appearance) {
            // The JSON object must be non-null, since toString is called on it before the try
            // block.
            this.rawdata = appearance.toString();
            try {
                // "type" is required. If it is missing, getString throws and the catch only prints
                // the error. The optional colour keys after it are then never read, so type stays
                // null and every colour keeps its default.
                this.type = appearance.getString("type");
                if (appearance.has("frame_color")) {
                    this.frame_color = appearance.getString("frame_color");
                }
                if (appearance.has("navbar_color")) {
                    this.navbar_color = appearance.getString("navbar_color");
                }
                if (appearance.has("navbar_button_inactive_color")) {
                    this.navbar_button_inactive_color = appearance.getString("navbar_button_inactive_color");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public String toString() {
            return "type=" + type
                    + ", frame_color=" + frame_color
                    + ", navbar_color=" + navbar_color
                    + ", navbar_button_inactive_color=" + navbar_button_inactive_color;
        }
    }
}
