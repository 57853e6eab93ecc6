// Stand-in for the Samsung IAP library's ProductVo: one catalogue entry read from its JSON string.
package com.samsung.android.sdk.iap.lib.vo;

public class ProductVo extends BaseVo {
    public ProductVo(String jsonString) {
        super(jsonString);
    }

    public String getItemName() {
        return json.optString("mItemName");
    }

    public String getItemPriceString() {
        return json.optString("mItemPriceString");
    }

    public String getItemDesc() {
        return json.optString("mItemDesc");
    }

    public String getCurrencyCode() {
        return json.optString("mCurrencyCode");
    }
}
