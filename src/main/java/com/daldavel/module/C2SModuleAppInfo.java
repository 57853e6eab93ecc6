package com.daldavel.module;

import com.prilerex.hivecore.Configuration;

/**
 * The app as the C2SModule calls know it.
 */
public class C2SModuleAppInfo {
    private static final C2SModuleAppInfo instance = new C2SModuleAppInfo();

    public static C2SModuleAppInfo getInstance() {
        return instance;
    }

    /**
     * Read from the SDK's Configuration on every call and never cached here.
     */
    public String getAppId() {
        return Configuration.INSTANCE.getAppId();
    }
}
