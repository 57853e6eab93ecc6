// Stand-in for the reCAPTCHA Android API entry point: the device has no reCAPTCHA service unless a test sets the token it answers with (setTestToken).
package com.google.android.gms.recaptcha;

import android.app.Activity;

public final class Recaptcha {
    private static volatile String testToken;

    private Recaptcha() {
    }

    /** Test hook: the token a verification answers with (null: the service is not available). */
    public static void setTestToken(String token) {
        testToken = token;
    }

    static String testToken() {
        return testToken;
    }

    public static RecaptchaClient getClient(Activity activity) {
        return new RecaptchaClient();
    }
}
