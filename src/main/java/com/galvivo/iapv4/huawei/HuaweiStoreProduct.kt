package com.galvivo.iapv4.huawei

import com.galvivo.iapv4.MarketProduct
import com.huawei.hms.iap.entity.ProductInfo
import org.json.JSONObject

/** A Huawei catalogue entry; prices and texts come from the IAP server's product list. */
class HuaweiStoreProduct(val productInfo: ProductInfo) : MarketProduct() {
    /**
     * Only the pid is set here; price, title and description are not taken from HMS.
     */
    init {
        setMarketPid(productInfo.productId)
    }

    override fun toJSONObject(): JSONObject = JSONObject()
        .put("productId", productInfo.productId)
        .put("priceType", productInfo.priceType)
}
