// Stand-in for the Samsung IAP library's ConsumeVo: the result of consuming one purchase (status 0 = consumed).
package com.samsung.android.sdk.iap.lib.vo;

public class ConsumeVo extends BaseVo {
    /**
     * The status as a number. The v4 Kotlin callers read it as the property statusCode (this
     * field); the older Java callers read getStatusCode() as a String.
     */
    public final int statusCode;
    private final String statusString;

    public ConsumeVo(String purchaseId, int statusCode, String statusString) {
        super("{\"mPurchaseId\":" + org.json.JSONObject.quote(purchaseId) + ",\"mStatusCode\":" + statusCode
                + ",\"mStatusString\":" + org.json.JSONObject.quote(statusString) + "}");
        this.statusCode = statusCode;
        this.statusString = statusString;
    }

    public String getStatusCode() {
        return String.valueOf(statusCode);
    }

    public String getStatusString() {
        return statusString;
    }
}
