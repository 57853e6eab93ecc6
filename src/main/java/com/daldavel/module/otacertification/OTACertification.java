package com.daldavel.module.otacertification;

import android.util.Log;

/**
 * OTA certification: OTAView hands it the LDAP credentials typed into its login dialog. The OTA
 * certification server is not part of this app, so every login is refused, as a licence check
 * refuses without its server.
 */
public class OTACertification implements Constants {
    private static OTACertification instance;

    public static synchronized OTACertification getInstance() {
        if (instance == null) {
            instance = new OTACertification();
        }
        return instance;
    }

    /**
     * This never signs in. It only logs the LDAP id; the password is neither logged nor kept.
     */
    public void login(String ldapId, String ldapPw) {
        Log.d("OTACertification", "login refused for " + ldapId + ": no certification server");
    }
}
