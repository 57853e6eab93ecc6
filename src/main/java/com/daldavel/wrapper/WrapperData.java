/*
 * Holds process-wide app data in one static instance: package name, user and APK paths, the
 * AssetManager and a running flag. Each value is set by its setter and read by other wrapper
 * classes such as SoundManager.
 */
package com.daldavel.wrapper;

import android.content.res.AssetManager;

import com.prilerex.hivecore.Configuration;

public class WrapperData
{    
    /**
     * Public and not final, so the asset folder and the suffix that SoundCreate appends to every
     * asset name can be changed at runtime.
     */
    public static String GAME_ASSETS_PATH = "common/game_res";    
    public static String RES_NAME_APPEND = ".jpg";
    
    private static WrapperData wrapperData = new WrapperData();
    
    private String 				packageName = null;
    private String        		userDir = null;
    private String 				apkFilePath = null;
    private AssetManager 		assetmgr = null;
    /**
     * False until setAppRunning(true); while it is false, SoundPlay plays at volume 0.
     */
    private boolean				bAppRunning = false;
    
    public static WrapperData getInstance() {
        return wrapperData;
    }
    
    public void setPackageName(String s) { packageName = s; }
    public void setUserDir(String s) { userDir = s; }
    public void setApkFilePath(String s) { apkFilePath = s; }
    public void setAssetManager(AssetManager a) { assetmgr = a; }
    
    public String getPackageName() { return packageName; }
    public String getUserDir() { return userDir; }
    public String getApkFilePath() { return apkFilePath; }
    public AssetManager getAssetManager() { return assetmgr; }
    
    public void setAppRunning(boolean b) { bAppRunning = b; }
    public boolean isAppRunning() { return bAppRunning; }
    
    /**
     * The address of a server of the wrapper's modules (Notice, WrapperProtection): the same path
     * under the SDK's mirror URL (Configuration.mirrorUrl) when that is set, else the address itself.
     */
    public static String serverUrl(String url) {
        String mirror = Configuration.INSTANCE.getMirrorUrl();
        // The mirror is prefixed as-is to the decoded path, which drops the original scheme, host,
        // query and fragment. URI.create throws IllegalArgumentException on a malformed address,
        // but only when a mirror is set.
        return mirror == null || mirror.isEmpty() ? url : mirror + java.net.URI.create(url).getPath();
    }
}
