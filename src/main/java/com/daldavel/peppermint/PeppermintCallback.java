package com.daldavel.peppermint;

import org.json.JSONObject;

/**
 * Receives the reply of a Peppermint hub call as JSON.
 */
public interface PeppermintCallback {
    /**
     * data is the whole reply; reading its fields is up to the implementation.
     */
    void run(JSONObject data);
}
