// Stand-in for the reCAPTCHA Android API client: without the service (no test token) every call fails as not connected.
package com.google.android.gms.recaptcha;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class RecaptchaClient {
    RecaptchaClient() {
    }

    public Task<RecaptchaHandle> init(String siteKey) {
        return Recaptcha.testToken() == null ? notConnected() : Tasks.forResult(new RecaptchaHandle(siteKey));
    }

    /**
     * Ignores the handle and action and returns the test token; the real client fetches a new
     * token for each action.
     */
    public Task<RecaptchaResultData> execute(RecaptchaHandle handle, RecaptchaAction action) {
        String token = Recaptcha.testToken();
        return token == null ? notConnected() : Tasks.forResult(new RecaptchaResultData(token));
    }

    public Task<Boolean> close(RecaptchaHandle handle) {
        return Recaptcha.testToken() == null ? notConnected() : Tasks.forResult(true);
    }

    private static <T> Task<T> notConnected() {
        return Tasks.forException(new ApiException(new Status(CommonStatusCodes.API_NOT_CONNECTED)));
    }
}
