package com.galvivo.iapv4

import com.galvivo.IAPV4.IAPV4MarketInfoListener
import com.galvivo.IAPV4.IAPV4ProductInfoListener
import com.galvivo.IAPV4.IAPV4PurchaseListener
import com.galvivo.IAPV4.IAPV4RestoreListener
import com.galvivo.IAPV4.IAPV4TransactionFinishListener

/**
 * Base of the market adapters this build has no store SDK for (OneStore, OPPO, VIVO, Xiaomi):
 * every call answers like NotSupportMarket.
 */
abstract class UnsupportedMarketAdapter : BaseMarketAPI() {
    /**
     * The calls not overridden here keep BaseMarketAPI's notSupported answers, which name this
     * adapter's class instead of NotSupportMarket.
     */
    override fun marketConnect(listener: IAPV4MarketInfoListener) = NotSupportMarket.marketConnect(listener)

    override fun getProductInfo(listener: IAPV4ProductInfoListener) = NotSupportMarket.getProductInfo(listener)

    override fun purchase(marketPid: String, additionalInfo: String?, listener: IAPV4PurchaseListener) =
        NotSupportMarket.purchase(marketPid, additionalInfo, listener)

    override fun restore(listener: IAPV4RestoreListener) = NotSupportMarket.restore(listener)

    /**
     * The inherited transactionMultiFinish waits for this answer once per pid.
     */
    override fun transactionFinish(marketPid: String, listener: IAPV4TransactionFinishListener) =
        NotSupportMarket.transactionFinish(marketPid, listener)
}
