// Stand-in for the reCAPTCHA Android API's RecaptchaResultData.
package com.google.android.gms.recaptcha;

public final class RecaptchaResultData {
    private final String tokenResult;

    RecaptchaResultData(String tokenResult) {
        this.tokenResult = tokenResult;
    }

    public String getTokenResult() {
        return tokenResult;
    }
}
