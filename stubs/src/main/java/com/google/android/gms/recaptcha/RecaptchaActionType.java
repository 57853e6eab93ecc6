// Stand-in for the reCAPTCHA Android API's RecaptchaActionType: the name of a verified action.
package com.google.android.gms.recaptcha;

public final class RecaptchaActionType {
    private final String name;

    public RecaptchaActionType(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
