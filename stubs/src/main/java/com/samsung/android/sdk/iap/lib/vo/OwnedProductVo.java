// Stand-in for the Samsung IAP library's OwnedProductVo: an owned item read from its JSON string.
package com.samsung.android.sdk.iap.lib.vo;

public class OwnedProductVo extends BaseVo {
    public OwnedProductVo(String jsonString) {
        super(jsonString);
    }
}
