package com.daldavel.module.mercury;

import org.json.JSONObject;

/**
 * The network side of a Mercury view. The views' pages are loaded by their web views; the image
 * banner's click and open logs are the only requests of its own.
 */
public class MercuryNetwork {

    /**
     * Sends the image banner's click or open log for the banner in webviewInfo and returns the
     * server's answer. This SDK's promotion protocol has no image banner log request, so no log is
     * sent and null is returned: the banner treats it as a log that did not go through.
     */
    public Object processNetworkTaskImageBannerLog(Mercury.IMAGE_BANNER_LOG_TYPE type, JSONObject webviewInfo) {
        Mercury.logger.d("Mercury", "image banner " + type + " log: no request in this protocol");
        // Always null; the type is only logged and nothing is queued or retried.
        return null;
    }
}
