// Stand-in for the VK SDK's VK entry point: login fails as on a device where VK sign-in is not available, unless a test sets the account's token with setTestToken.
package com.vk.api.sdk;

import android.os.Handler;
import android.os.Looper;

import androidx.activity.ComponentActivity;

import com.vk.api.sdk.auth.VKAccessToken;
import com.vk.api.sdk.auth.VKAuthenticationResult;
import com.vk.api.sdk.auth.VKScope;

import java.util.Collection;

public final class VK {
    public interface AuthCallback {
        void onResult(VKAuthenticationResult result);
    }

    /** Starts the login screen that answers the callback. */
    public static final class LoginLauncher {
        private final AuthCallback callback;

        private LoginLauncher(AuthCallback callback) {
            this.callback = callback;
        }

        /**
         * Scopes are ignored here; the VK SDK's login asks the user for them.
         */
        public void launch(Collection<VKScope> scopes) {
            VKAccessToken token = testToken;
            VKAuthenticationResult result = token != null ? new VKAuthenticationResult.Success(token)
                    : new VKAuthenticationResult.Failed(new IllegalStateException("VK sign-in is not available"));
            new Handler(Looper.getMainLooper()).post(() -> callback.onResult(result));
        }
    }

    private static volatile VKAccessToken testToken;

    private VK() {
    }

    /** Test hook: the VK account signed in on this device (null: none). */
    public static void setTestToken(VKAccessToken token) {
        testToken = token;
    }

    public static LoginLauncher login(ComponentActivity activity, AuthCallback callback) {
        return new LoginLauncher(callback);
    }
}
