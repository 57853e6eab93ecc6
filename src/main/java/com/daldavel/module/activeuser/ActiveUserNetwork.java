package com.daldavel.module.activeuser;

/**
 * Holder for the reply types; the private constructor keeps it from being instantiated.
 */
public final class ActiveUserNetwork {

    private ActiveUserNetwork() {
    }

    public static class Received {
        /**
         * Stays -1 until a response fills it in, so -1 marks an unset result.
         */
        public int errno = -1;
        public String error = null;
    }

    public static class ReceivedDownloadData extends Received {
        public String did = null;
        public int session_max_num = 1;
        public int session_max_time = 0;

        public String toString() {
            return "errno=" + errno + ", error=" + error + ", did=" + did + ", session_max_num=" + session_max_num + ", session_max_time=" + session_max_time;
        }
    }

}
