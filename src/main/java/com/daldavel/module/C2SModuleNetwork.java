package com.daldavel.module;

/**
 * Holder for the replies of the social server's login and account-update requests; the private
 * constructor keeps it from being instantiated.
 */
public final class C2SModuleNetwork {

    private C2SModuleNetwork() {
    }

    public static class Response {
        /** Stays -1 until a response fills it in. */
        public int errno = -1;
        public String vid = null;
        public String sessionkey = null;
        /** The block notice shown when the account is blocked. */
        public String block_title = null;
        public String block_message = null;
        public String block_button = null;
        /**
         * 0 unless a response sets it.
         */
        public int block_action = 0;
        public String block_customerLink = null;
        public String block_customerButton = null;
    }

    /**
     * Empty subclasses: login and update replies share the fields and differ only by type.
     */
    public static class ResponseLoginData extends Response {
    }

    public static class ResponseUpdateData extends Response {
    }
}
