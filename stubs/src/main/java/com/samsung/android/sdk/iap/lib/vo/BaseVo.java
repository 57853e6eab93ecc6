// Stand-in for the Samsung IAP library's value objects: each is read from the JSON string the store sends (keys mItemId, mType, ...).
package com.samsung.android.sdk.iap.lib.vo;

import org.json.JSONException;
import org.json.JSONObject;

abstract class BaseVo {
    private final String jsonString;
    final JSONObject json;

    BaseVo(String jsonString) {
        this.jsonString = jsonString;
        JSONObject parsed;
        try {
            parsed = new JSONObject(jsonString);
        } catch (JSONException | NullPointerException e) {
            parsed = new JSONObject();
        }
        json = parsed;
    }

    public String getJsonString() {
        return jsonString;
    }

    public String getItemId() {
        return json.optString("mItemId");
    }

    public String getType() {
        return json.optString("mType");
    }

    /** The purchase id, or null when the JSON has none. */
    public String getPurchaseId() {
        return json.has("mPurchaseId") ? json.optString("mPurchaseId") : null;
    }

    public boolean getIsConsumable() {
        return "Y".equalsIgnoreCase(json.optString("mConsumableYN"));
    }
}
