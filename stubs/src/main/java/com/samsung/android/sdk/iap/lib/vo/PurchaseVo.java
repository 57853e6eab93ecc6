// Stand-in for the Samsung IAP library's PurchaseVo: a completed payment read from its JSON string.
package com.samsung.android.sdk.iap.lib.vo;

public class PurchaseVo extends BaseVo {
    public PurchaseVo(String jsonString) {
        super(jsonString);
    }
}
