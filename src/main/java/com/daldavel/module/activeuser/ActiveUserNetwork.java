package com.daldavel.module.activeuser;

import org.json.JSONObject;

import java.util.List;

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

    /**
     * A maintenance or update notice from the server: its texts, the action of its button, the
     * seconds left (-1: none) and, when it has several buttons, each button's JSON (url, button,
     * action).
     */
    public static class ReceivedNotice extends Received {
        public int remaining_time = -1;
        public int notice_action = 0;
        public String notice_title = null;
        public String notice_message = null;
        public String notice_button = null;
        public String notice_url = null;
        public List<JSONObject> buttonListInfo = null;
    }

    /** The notice that came with the app's configuration. */
    public static class ReceivedConfigurationData extends ReceivedNotice {
    }

    /** The notice that the notice request returned. */
    public static class ReceivedGetNoticeData extends ReceivedNotice {
    }

}
