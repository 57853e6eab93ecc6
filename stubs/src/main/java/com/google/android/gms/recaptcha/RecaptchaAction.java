// Stand-in for the reCAPTCHA Android API's RecaptchaAction.
package com.google.android.gms.recaptcha;

public final class RecaptchaAction {
    private final RecaptchaActionType type;

    public RecaptchaAction(RecaptchaActionType type) {
        this.type = type;
    }

    @Override
    public String toString() {
        return "RecaptchaAction(" + type + ")";
    }
}
