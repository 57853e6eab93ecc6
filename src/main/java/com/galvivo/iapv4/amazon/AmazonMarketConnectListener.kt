/*
 * Handles Amazon's product-data reply for a market connect. On a successful status it caches each
 * returned product by SKU in Amazon.amazonStoreProducts, marks Amazon as initialized and reports a
 * default ResultAPI with the caller's iapTypeList. Any other status, or an exception thrown inside
 * the try, sets Amazon.initialized to false and reports IAPV4FailMarketConnect.
 */
package com.galvivo.iapv4.amazon

import com.amazon.device.iap.model.ProductDataResponse
import com.galvivo.IAPV4
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl

internal class AmazonMarketConnectListener(
    private val listener: IAPV4.IAPV4MarketInfoListener,
    private val iapTypeList: ArrayList<IAPV4.IAPV4Type>
) : (ProductDataResponse) -> Unit {
    override fun invoke(response: ProductDataResponse) {
        if(response.requestStatus == ProductDataResponse.RequestStatus.SUCCESSFUL){
            try {
                LoggerImpl.i(message = "[HiveIAP] Amazon productData Size: ${response.productData.size}")
                for (product in response.productData.values){
                    // A SKU already cached is replaced by the newer product, and entries stored
                    // before an exception stay in the map.
                    Amazon.amazonStoreProducts[product.sku] = AmazonStoreProduct(product)
                    LoggerImpl.d(message = "[HiveIAP] Amazon AmazonStoreProduct: ${Amazon.amazonStoreProducts[product.sku]}")
                }
                Amazon.initialized = true
                listener.onIAPV4MarketInfo(ResultAPI(), iapTypeList)
            } catch (e: Exception) {
                Amazon.initialized = false
                listener.onIAPV4MarketInfo(
                    ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPV4FailMarketConnect, "Amazon response exception. $e"),
                    iapTypeList
                )
            }
        } else {
            Amazon.initialized = false
            listener.onIAPV4MarketInfo(
                ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPV4FailMarketConnect, "Amazon response failed. ${response.requestStatus}"),
                iapTypeList
            )
        }
    }
}
