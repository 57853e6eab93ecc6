package com.daldavel.module.activeuser.useragree;

/**
 * The user-agreement side of ActiveUser as native code holds it: one shared instance, handed to
 * the game library when ActiveUser starts.
 */
public class UserAgreeManager {
    private static final UserAgreeManager instance = new UserAgreeManager();

    /**
     * Private, so the shared instance from getInstance is the only one.
     */
    private UserAgreeManager() {
    }

    public static UserAgreeManager getInstance() {
        return instance;
    }
}
