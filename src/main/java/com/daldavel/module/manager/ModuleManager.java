package com.daldavel.module.manager;

/**
 * The game modules' common manager: the server the modules work against, their shared data, and
 * the game's clet (game loop) lifecycle, which it passes on to the modules that need it.
 */
public class ModuleManager {

    public enum SERVER_STATE { LIVE_SERVER, SANDBOX_SERVER, STAGING_SERVER, DEV_SERVER }

    private static final ModuleManager instance = new ModuleManager();

    public static ModuleManager getInstance() {
        return instance;
    }

    /**
     * The modules' server addresses are kept encoded in the code; they stay as they are here: the
     * SDK's own settings decide which server it talks to.
     */
    public String getUrlFromEncoding(String encoded) {
        return encoded;
    }

    public void onCletStarted() {
    }

    public void onCletPaused() {
    }

    public void onCletResumed() {
    }

    public void onCletDestroyed() {
    }
}
