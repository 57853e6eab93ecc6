package com.daldavel.module;

/**
 * The user signed in through the C2SModule social calls: set on login, cleared on logout and on
 * user delete.
 */
public class C2SModuleLoginUserInfo {
    private static final C2SModuleLoginUserInfo instance = new C2SModuleLoginUserInfo();

    private String uid;
    private String uidSession;
    private String vid;
    private String sessionToken;

    public static C2SModuleLoginUserInfo getInstance() {
        return instance;
    }

    /**
     * All four fields are replaced together under the lock, so they never hold a mix of two
     * logins.
     */
    public synchronized void setLoginUserInfo(String uid, String uidSession, String vid, String sessionToken) {
        this.uid = uid;
        this.uidSession = uidSession;
        this.vid = vid;
        this.sessionToken = sessionToken;
    }

    /**
     * Goes through the setter so that clearing takes the same lock.
     */
    public synchronized void clear() {
        setLoginUserInfo(null, null, null, null);
    }
}
