// Stand-in for the VK SDK's VKAuthenticationResult: a login's outcome, Success or Failed.
package com.vk.api.sdk.auth;

public abstract class VKAuthenticationResult {
    private VKAuthenticationResult() {
    }

    public static final class Success extends VKAuthenticationResult {
        private final VKAccessToken token;

        public Success(VKAccessToken token) {
            this.token = token;
        }

        public VKAccessToken getToken() {
            return token;
        }
    }

    public static final class Failed extends VKAuthenticationResult {
        private final Exception exception;

        /**
         * Failed here takes any Exception, unlike the VK SDK, whose Failed carries a
         * VKAuthException.
         */
        public Failed(Exception exception) {
            this.exception = exception;
        }

        public Exception getException() {
            return exception;
        }
    }
}
