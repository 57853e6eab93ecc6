// Stand-in for the reCAPTCHA Android API's RecaptchaHandle: an open session for a site key.
package com.google.android.gms.recaptcha;

public final class RecaptchaHandle {
    private final String siteKey;

    RecaptchaHandle(String siteKey) {
        this.siteKey = siteKey;
    }

    @Override
    public String toString() {
        return "RecaptchaHandle(" + siteKey + ")";
    }
}
