package com.galvivo.iapv4

import com.galvivo.IAPV4.IAPV4BalanceInfoListener
import com.galvivo.IAPV4.IAPV4MarketInfoListener
import com.galvivo.IAPV4.IAPV4ProductInfoListener
import com.galvivo.IAPV4.IAPV4PurchaseListener
import com.galvivo.IAPV4.IAPV4RestoreListener
import com.galvivo.IAPV4.IAPV4TransactionFinishListener
import com.galvivo.IAPV4.IAPV4TransactionMultiFinishListener
import com.galvivo.ResultAPI
import com.galvivo.ResultAPI.Code.IAPV4NotSupportedMarket
import com.galvivo.analytics.logger.LoggerImpl

internal object NotSupportMarket: BaseMarketAPI() {
    override fun marketConnect(listener: IAPV4MarketInfoListener) {
        LoggerImpl.w("[HiveIAP] NotSupportMarket initialize")
        listener.onIAPV4MarketInfo(
                ResultAPI(ResultAPI.NOT_SUPPORTED, IAPV4NotSupportedMarket, "[HiveIAP] HIVEIAP_NOT_SUPPORTED"),
                null
        )
    }
    /**
     * Reports no product list and zero as the numeric argument.
     */
    override fun getProductInfo(listener: IAPV4ProductInfoListener) {
        LoggerImpl.w("[HiveIAP] NotSupportMarket shopInfo")
        listener.onIAPV4ProductInfo(
                ResultAPI(ResultAPI.NOT_SUPPORTED, IAPV4NotSupportedMarket, "[HiveIAP] HIVEIAP_NOT_SUPPORTED"),
                null, 0
        )
    }
    override fun purchase(marketPid: String, additionalInfo: String?, listener: IAPV4PurchaseListener) {
        LoggerImpl.w("[HiveIAP] NotSupportMarket purchase")
        listener.onIAPV4Purchase(
                ResultAPI(ResultAPI.NOT_SUPPORTED, IAPV4NotSupportedMarket, "[HiveIAP] HIVEIAP_NOT_SUPPORTED"),
                null
        )
    }
    override fun restore(listener: IAPV4RestoreListener) {
        LoggerImpl.w("[HiveIAP] NotSupportMarket restore")
        listener.onIAPV4Restore(
                ResultAPI(ResultAPI.NOT_SUPPORTED, IAPV4NotSupportedMarket, "[HiveIAP] HIVEIAP_NOT_SUPPORTED"),
                null
        )
    }

    /**
     * Returns the given marketPid to the listener unchanged, so callers can match the failure to
     * their request.
     */
    override fun transactionFinish(
        marketPid: String,
        listener: IAPV4TransactionFinishListener
    ) {
        LoggerImpl.w("[HiveIAP] NotSupportMarket transactionFinish")
        listener.onIAPV4TransactionFinish(
                ResultAPI(ResultAPI.NOT_SUPPORTED, IAPV4NotSupportedMarket, "[HiveIAP] HIVEIAP_NOT_SUPPORTED"),
                marketPid
        )
    }

    /**
     * Produces one failure per pid, so results line up index by index with marketPidList. An empty
     * list still gets one result, which gives a one-element result list next to an empty pid list.
     */
    override fun transactionMultiFinish(
            marketPidList: ArrayList<String>,
            listener: IAPV4TransactionMultiFinishListener
    ) {
        LoggerImpl.w("[HiveIAP] NotSupportMarket transactionMultiFinish")
        val resultList = arrayListOf<ResultAPI>()
        if (marketPidList.isNotEmpty()) {
            repeat(marketPidList.size) {
                resultList.add(ResultAPI(ResultAPI.NOT_SUPPORTED, IAPV4NotSupportedMarket, "[HiveIAP] HIVEIAP_NOT_SUPPORTED"))
            }
        } else {
            resultList.add(ResultAPI(ResultAPI.NOT_SUPPORTED, IAPV4NotSupportedMarket, "[HiveIAP] HIVEIAP_NOT_SUPPORTED"))
        }
        listener.onIAPV4TransactionMultiFinish(resultList, marketPidList)
    }

    /**
     * Reports a balance of zero along with the failure.
     */
    override fun getBalanceInfo(listener: IAPV4BalanceInfoListener) {
        LoggerImpl.w("[HiveIAP] NotSupportMarket balance")
        listener.onIAPV4Balance(
                ResultAPI(ResultAPI.NOT_SUPPORTED, IAPV4NotSupportedMarket, "[HiveIAP] HIVEIAP_NOT_SUPPORTED"),
                0
        )
    }
    /**
     * Answers through the same market-info listener as marketConnect, with no market data.
     */
    override fun showMarketSelection(listener: IAPV4MarketInfoListener) {
        LoggerImpl.w("[HiveIAP] NotSupportMarket showPayment")
        listener.onIAPV4MarketInfo(
                ResultAPI(ResultAPI.NOT_SUPPORTED, IAPV4NotSupportedMarket, "[HiveIAP] HIVEIAP_NOT_SUPPORTED"),
                null
        )
    }
    /**
     * Reports the failure through the balance listener with a zero balance, the same way as
     * getBalanceInfo.
     */
    override fun showCharge(listener: IAPV4BalanceInfoListener) {
        LoggerImpl.w("[HiveIAP] NotSupportMarket showCharge")
        listener.onIAPV4Balance(
                ResultAPI(ResultAPI.NOT_SUPPORTED, IAPV4NotSupportedMarket, "[HiveIAP] HIVEIAP_NOT_SUPPORTED"),
                0
        )
    }

}
