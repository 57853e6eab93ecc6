/*
 * Forms the shared base of the store billings: the native game calls the public methods, each of
 * which forwards to one store hook, and a store subclass reports back through resultPostInApp,
 * which hands the result to the native pointer held in CallBackRef. Every field except autoVerify
 * and useRestoring is static, so the activity, module data, app id, callback pointer and
 * test-server flag are shared by all billing instances, and the most recently constructed billing
 * decides the activity. The static and protected helpers give subclasses logging prefixed with
 * VERSION, SHA-1 row ids, a network check, a JSON POST with ten-second timeouts, and the device
 * and VID ids.
 */
package com.daldavel.module.inapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;

import com.daldavel.module.manager.ModuleData;
import com.galvivo.analytics.logger.LoggerImpl;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;

/**
 * Base of the game's store billings (Amazon, Galaxy Store, OneStore, T store). The native game
 * creates the billing of its store and drives it through the public methods; every result goes
 * back through resultPostInApp to the native callback given at initialize. Result types: 1 product
 * list (ItemList[]), 2 bought, 3 error (ErrorStateValue), 4 cancelled, 5 restored.
 */
public abstract class DefaultBilling {
    private static final String LOG_TAG = "InApp";

    /**
     * Shown in brackets at the start of every LogI line; while it stays empty each line starts
     * with "[] ".
     */
    public static String VERSION = "";
    /**
     * Native pointer that receives results; while it is zero, resultPostInApp logs results but
     * drops them.
     */
    public static long CallBackRef = 0;
    public static String appid = "";
    /**
     * Static, so each new billing overwrites it, and every helper that reads it (network check,
     * device id) uses the last constructed billing's activity.
     */
    public static Activity activity;
    public static ModuleData moduleData;
    /**
     * Set only by the default iapUseTestServer in this class and never reset here.
     */
    public static boolean isUseTestServer = false;

    /**
     * Read and written only by store subclasses; nothing in this base reads either flag.
     */
    protected boolean autoVerify = false;
    protected boolean useRestoring = false;

    public DefaultBilling(Activity activity) {
        DefaultBilling.activity = activity;
        // ModuleData is taken from the application context, and getVID reads its VID.
        moduleData = ModuleData.getInstance(activity.getApplicationContext());
    }

    // Calls of the native game.

    public int initialize(String[] productIds, String appid, boolean autoVerify, long callBackRef) {
        // The return value is whatever the store's iapInitialize answers; this layer adds nothing.
        return iapInitialize(productIds, appid, autoVerify, callBackRef);
    }

    public void uninitialize() {
        iapUninitialize();
    }

    public void storeStart() {
        iapStoreStart();
    }

    public void storeEnd() {
        iapStoreEnd();
    }

    public void restoreItem(String uid) {
        iapRestoreItem(uid);
    }

    public void buyItem(String pid, int quantity, String uid, String additionalInfo) {
        iapBuyItem(pid, quantity, uid, additionalInfo);
    }

    public void buyFinish() {
        iapBuyFinish();
    }

    public void useTestServer() {
        iapUseTestServer();
    }

    /**
     * The lifecycle calls forward to hooks whose default bodies do nothing, so a store overrides
     * only the ones it needs.
     */
    public void onPause() {
        pause();
    }

    public void onResume() {
        resume();
    }

    public void onDestroy() {
        destroy();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        activityResult(requestCode, resultCode, data);
    }

    // Store hooks.

    protected abstract int iapInitialize(String[] productIds, String appid, boolean autoVerify, long callBackRef);

    protected abstract void iapUninitialize();

    protected abstract void iapStoreStart();

    protected abstract void iapStoreEnd();

    protected abstract void iapRestoreItem(String uid);

    protected abstract void iapBuyItem(String pid, int quantity, String uid, String additionalInfo);

    protected abstract void iapBuyFinish();

    protected void pause() {
    }

    protected void resume() {
    }

    protected void destroy() {
    }

    protected void activityResult(int requestCode, int resultCode, Intent data) {
    }

    protected void iapUseTestServer() {
        // An override that does not call super leaves this shared flag false.
        isUseTestServer = true;
    }

    // Helpers.

    public static void LogI(String message) {
        LoggerImpl.INSTANCE.i(LOG_TAG, "[" + VERSION + "] " + message);
    }

    /**
     * Tells the user that an earlier purchase is still being processed; confirming runs it.
     */
    public static void showPreviousProgressInfoDialog(final Activity activity, final Runnable onConfirm) {
        // The dialog is built inside runOnUiThread because Android dialogs must be shown from the
        // UI thread and callers may be on any thread; since it is not cancelable, the only way out
        // is OK, which runs onConfirm.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(activity)
                        .setMessage("A previous purchase is still being processed. It will be completed first.")
                        .setCancelable(false)
                        .setPositiveButton(android.R.string.ok, (dialog, which) -> onConfirm.run())
                        .show();
            }
        });
    }

    /** SHA-1 of the text as lowercase hex: the stores' row ids. */
    public static String makeHash(String text) {
        try {
            // String.valueOf turns a null text into the four letters "null", so null input hashes
            // that word instead of throwing.
            byte[] hash = MessageDigest.getInstance("SHA-1").digest(String.valueOf(text).getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder();
            for (byte b : hash) {
                // Each digest byte becomes two hex digits, so the 20-byte SHA-1 gives 40
                // characters; a negative byte such as -1 is formatted unsigned as "ff".
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            // Reached only if SHA-1 or UTF-8 is unavailable; the result is then the decimal
            // String.hashCode, which is shorter and can carry a minus sign, so these ids differ in
            // shape from the hex ones.
            return String.valueOf(String.valueOf(text).hashCode());
        }
    }

    protected boolean checkNetworkState() {
        ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing service or no active network both count as not connected.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        boolean connected = info != null && info.isConnected();
        if (!connected) {
            LogI("checkNetworkState: no network");
        }
        return connected;
    }

    /** POSTs the JSON body and answers the response body, or null when the server can't be reached. */
    protected String sendToServer(String json, String url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("POST");
            // Connect and read each time out after 10000 ms; a timeout raises an exception, which
            // the catch turns into null.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            // The output stream is closed before the response code is read, which ends the request
            // body.
            try (OutputStream out = connection.getOutputStream()) {
                out.write(json.getBytes("UTF-8"));
            }
            // Any status other than 200, including other 2xx codes, gives null.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                LogI("sendToServer: HTTP " + connection.getResponseCode());
                return null;
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                // Reading stops when read returns -1 at the end of the stream, and also if it
                // returns 0.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    body.write(buffer, 0, n);
                }
                // The body is decoded as UTF-8 whatever charset the response declares.
                return body.toString("UTF-8");
            }
        } catch (Exception e) {
            LogI("sendToServer exception: " + e);
            return null;
        } finally {
            // Runs on every path, including the early null returns.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    protected String GetUDID() {
        // Reads ANDROID_ID through the shared activity's content resolver.
        return Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    protected String getVID() {
        return moduleData.getVID();
    }

    /** Hands one result to the native game's callback; nothing is sent before initialize. */
    protected void resultPostInApp(int type, String pid, int quantity, String uid, String additionalInfo, Object data) {
        LogI("resultPostInApp type: " + type + ", pid: " + pid + ", quantity: " + quantity);
        // Results are logged before this check, so dropped ones still appear in the log.
        if (CallBackRef != 0) {
            nativeResultPostInApp(CallBackRef, type, pid, quantity, uid, additionalInfo, data);
        }
    }

    /**
     * Receives the pointer and the data object as given, for example an ItemList[] for type 1 or
     * an ErrorStateValue for type 3.
     */
    private static native void nativeResultPostInApp(long callBackRef, int type, String pid, int quantity, String uid, String additionalInfo, Object data);
}
