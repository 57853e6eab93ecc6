/*
 * Sells products paid from the account's Lebi balance, with the product list and each purchase
 * coming from the IAP server through IAPV4Network. A successful purchase is stored in
 * IAPV4Impl.TransactionInfo, which restore reads and transactionFinish removes from, so that
 * stored entry is the client's only record of an unfinished Lebi purchase. A purchase refused for
 * low balance offers a charge dialog; showCharge and getBalanceInfo read balance and charge URL
 * from the server and deliver results on the main thread through mainHandler.
 */
package com.galvivo.iapv4.lebi

import android.os.Handler
import android.os.Looper
import com.galvivo.HiveActivity
import com.galvivo.IAPV4
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.iapv4.BaseMarketAPI
import com.galvivo.iapv4.IAPV4Impl
import com.galvivo.iapv4.IAPV4Network
import com.galvivo.iapv4.IAPWebViewDialog

/**
 * Hive Lebi: products bought with the account's Lebi balance on the IAP server, topped up on the
 * server's charge page (WeChat Pay, LebiOnWXPay). A bought product stays an unfinished
 * transaction (IAPV4Impl.TransactionInfo) until transactionFinish.
 */
object LebiStore : BaseMarketAPI() {
    /**
     * Null until a connect succeeds; getProductInfo treats null like an empty list.
     */
    private var lebiStoreItemList: LebiStoreItemList? = null
    /**
     * Dialogs and balance results are posted here so they run on the main looper.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    override fun marketConnect(listener: IAPV4.IAPV4MarketInfoListener) {
        val marketTypes = arrayListOf(IAPV4.IAPV4Type.HIVE_LEBI)
        // A response that does not parse as a LebiStoreItemList counts as a failed request and
        // leaves any previous list in place.
        IAPV4Network.product(IAPV4.IAPV4Type.HIVE_LEBI.value, IAPV4Network.PID_TYPE_CONSUMABLE, market.marketPidList) { result, products ->
            val itemList = products?.let { runCatching { LebiStoreItemList(it.toString()) }.getOrNull() }
            if (result.isFailure() || itemList == null) {
                setInitialized(false)
                listener.onIAPV4MarketInfo(ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPV4FailMarketConnect, "[HiveIAP] LebiStore item list failed: $result"), marketTypes)
                return@product
            }
            lebiStoreItemList = itemList
            setInitialized(true)
            listener.onIAPV4MarketInfo(ResultAPI(), marketTypes)
        }
    }

    override fun getProductInfo(listener: IAPV4.IAPV4ProductInfoListener) {
        val items = lebiStoreItemList?.lebiStoreProductList
        if (items.isNullOrEmpty()) {
            listener.onIAPV4ProductInfo(ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPV4ProductNotExist, "[HiveIAP] LebiStore item list is empty"), null, 0)
        } else {
            internalProductInfo("LebiStore", items, listener)
        }
    }

    override fun purchase(marketPid: String, additionalInfo: String?, listener: IAPV4.IAPV4PurchaseListener) {
        val product = getProductInfo(marketPid)
        if (product == null) {
            val message = "[HiveIAP] LebiStore purchase error: need product info for market pid"
            IAPV4Impl.onPurchaseFinish(ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.IAPV4EmptyParamMarketPID, message), null, listener)
            return
        }
        // The price sent to the server is the one in the shared product info.
        IAPV4Network.lebiPurchase(marketPid, product.price, additionalInfo) { result, body ->
            if (result.isSuccess() && body != null) {
                val receipt = LebiReceipt(product, body.optString("receipt"), body.optString("order_id"))
                // The transaction is stored before the purchase is reported, so a restore started
                // from the purchase callback already sees it.
                IAPV4Impl.TransactionInfo.add(IAPV4Impl.TransactionInfo.Transaction(IAPV4.IAPV4Type.HIVE_LEBI.value, marketPid).apply {
                    this.receipt = receipt.receiptId
                    this.serverId = receipt.orderId
                    this.additionalInfo = additionalInfo
                    this.purchaseVid = receipt.account.vid
                })
                IAPV4Impl.onPurchaseFinish(result, receipt, listener)
                return@lebiPurchase
            }
            LoggerImpl.w("[HiveIAP] LebiStore purchase failed: $result")
            // A missing body or balance gives -1, which skips the charge offer. Example: balance
            // 300 for a product priced 500 shows the dialog; balance 600 does not.
            val balance = body?.optInt("balance", -1) ?: -1
            if (balance >= 0 && balance < product.price) {
                mainHandler.post {
                    LebiStoreChargeDialog(HiveActivity.getRecentActivity(), balance, object : LebiStoreChargeDialog.LebiChargeListener {
                        override fun onCharge() {
                            // Charging from the dialog only logs the new balance; the purchase is
                            // not retried.
                            showCharge(object : IAPV4.IAPV4BalanceInfoListener {
                                override fun onIAPV4Balance(result: ResultAPI, balance: Int) {
                                    LoggerImpl.i("[HiveIAP] LebiStore balance after charge: $balance")
                                }
                            })
                        }

                        override fun onCancel() {}
                    }).show()
                }
            }
            // Reported whether or not the dialog was shown, since the dialog is only posted and
            // does not wait for the user.
            IAPV4Impl.onPurchaseFinish(ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPV4FailPayment, "[HiveIAP] LebiStore purchase failed: ${result.errorMessage}"), null, listener)
        }
    }

    /** Reports the Lebi purchases not finished yet. */
    override fun restore(listener: IAPV4.IAPV4RestoreListener) {
        val receipts = ArrayList<IAPV4.IAPV4Receipt>()
        // Only stored Lebi transactions whose pid still has product info become receipts; missing
        // receipt or server ids become empty text.
        IAPV4Impl.TransactionInfo.get().filter { it.marketId == IAPV4.IAPV4Type.HIVE_LEBI.value }.forEach { transaction ->
            getProductInfo(transaction.marketPid)?.let { receipts.add(LebiReceipt(it, transaction.receipt ?: "", transaction.serverId ?: "")) }
        }
        val result = if (receipts.isEmpty()) {
            ResultAPI(ResultAPI.RESTORE_NOT_OWNED, ResultAPI.Code.IAPV4NothingToRestore, "[HiveIAP] LebiStore restore: nothing to restore")
        } else ResultAPI()
        IAPV4Impl.onRestoreFinish(result, if (receipts.isEmpty()) null else receipts, listener)
    }

    override fun transactionFinish(marketPid: String, listener: IAPV4.IAPV4TransactionFinishListener) {
        // No server call is made here; finishing means removing the stored transaction before
        // reporting.
        val transaction = IAPV4Impl.TransactionInfo.get(IAPV4.IAPV4Type.HIVE_LEBI.value, marketPid)
        if (transaction == null) {
            val message = "[HiveIAP] LebiStore transactionFinish - not owned purchase item : $marketPid"
            IAPV4Impl.onTransactionFinish(ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPV4FinishMarketPidEmpty, message), marketPid, null, listener)
            return
        }
        IAPV4Impl.TransactionInfo.remove(transaction)
        // If the product info is gone the finish still succeeds, with a null receipt.
        val receipt = getProductInfo(marketPid)?.let { LebiReceipt(it, transaction.receipt ?: "", transaction.serverId ?: "") }
        IAPV4Impl.onTransactionFinish(ResultAPI(), marketPid, receipt, listener)
    }

    override fun getBalanceInfo(listener: IAPV4.IAPV4BalanceInfoListener) {
        IAPV4Network.lebiBalance { result, balance, _ ->
            mainHandler.post { listener.onIAPV4Balance(result, balance) }
        }
    }

    /** Opens the server's charge page; when it closes, reports the new balance. */
    override fun showCharge(listener: IAPV4.IAPV4BalanceInfoListener) {
        // Only the charge URL is used from this balance call; a failed request passes its own
        // result on, and a missing URL becomes IAPV4EmptyMarketURL, both with whatever balance
        // came back.
        IAPV4Network.lebiBalance { result, balance, chargeUrl ->
            if (result.isFailure() || chargeUrl.isNullOrBlank()) {
                mainHandler.post { listener.onIAPV4Balance(if (result.isFailure()) result else ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPV4EmptyMarketURL, "[HiveIAP] LebiStore charge url is empty"), balance) }
                return@lebiBalance
            }
            mainHandler.post {
                // Closing the charge page runs a fresh getBalanceInfo, so the listener gets the
                // balance after charging instead of the one read before.
                IAPWebViewDialog(HiveActivity.getRecentActivity(), IAPWebViewDialog.ACTION_TYPE.ACTION_CHARGE, chargeUrl, "") {
                    getBalanceInfo(listener)
                }.show()
            }
        }
    }
}
