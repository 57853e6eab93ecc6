/*
 * Completes an Amazon transaction once purchase updates have been gathered. From the unfulfilled
 * receipts passed in, it keeps those whose SKU equals marketPid, fulfills only the first match and
 * reports success to IAPV4Impl.onTransactionFinish. An AmazonReceipt is built only when
 * Amazon.getProductInfo knows the product, so a success can carry a null receipt. With no match,
 * nothing is fulfilled and IAPV4FinishMarketPidEmpty is reported.
 */
package com.galvivo.iapv4.amazon

import com.amazon.device.iap.internal.model.UserDataBuilder
import com.amazon.device.iap.model.PurchaseUpdatesResponse
import com.amazon.device.iap.model.Receipt
import com.galvivo.IAPV4
import com.galvivo.ResultAPI
import com.galvivo.iapv4.IAPV4Impl

internal class AmazonTransactionFinishListener(
    private val marketPid: String,
    private val listener: IAPV4.IAPV4TransactionFinishListener
) : (PurchaseUpdatesResponse, List<Receipt>) -> Unit {
    override fun invoke(purchaseUpdatesResponse: PurchaseUpdatesResponse, receipts: List<Receipt>) {
        val consumeList = receipts.filter {
            it.sku == marketPid
        }

        var receipt: AmazonReceipt? = null

        if (consumeList.isNotEmpty()) {
            // Fulfilling removes this receipt from the helper's inventory, while any further
            // receipt for the same SKU stays there for a later finish call.
            Amazon.amazonStoreHelper.notifyFulfillment(consumeList[0].receiptId)
            val product = Amazon.getProductInfo(marketPid)
            if (product != null) {
                val userData = UserDataBuilder()
                    .setUserId(Amazon.amazonStoreHelper.currentAmazonUserId)
                    .setMarketplace(Amazon.amazonStoreHelper.currentMarketPlace)
                    .build()
                receipt = AmazonReceipt(product, null, userData, consumeList[0])
            }
            IAPV4Impl.onTransactionFinish(ResultAPI(), marketPid, receipt, listener)
        } else {
            IAPV4Impl.onTransactionFinish(
                ResultAPI(
                    ResultAPI.RESPONSE_FAIL,
                    ResultAPI.Code.IAPV4FinishMarketPidEmpty,
                    "[HiveIAP] Amazon transactionFinish - not owned purchase item : $marketPid"
                ),
                marketPid,
                receipt,
                listener
            )
        }
    }
}
