/*
 * Wraps Amazon's PurchasingService as its registered PurchasingListener and turns the service's
 * asynchronous callbacks into one-shot Kotlin callbacks. Each request method stores its callback
 * in a single slot and then calls the service; the matching on...Response override invokes that
 * slot. For purchases, purchase updates and the last product batch, the slot is then cleared, so
 * only one request of each kind should be outstanding at a time. The user id and marketplace come
 * from user-data responses. An inventory of unfulfilled receipts is kept across purchases, updates
 * and fulfillment. onPause and onResume drive a timer that answers a purchase still pending as
 * FAILED.
 */
package com.galvivo.iapv4.amazon

import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import com.amazon.a.a.f.a
import com.amazon.device.iap.PurchasingListener
import com.amazon.device.iap.PurchasingService
import com.amazon.device.iap.internal.model.PurchaseResponseBuilder
import com.amazon.device.iap.internal.model.UserDataBuilder
import com.amazon.device.iap.model.FulfillmentResult
import com.amazon.device.iap.model.ProductDataResponse
import com.amazon.device.iap.model.PurchaseResponse
import com.amazon.device.iap.model.PurchaseUpdatesResponse
import com.amazon.device.iap.model.Receipt
import com.amazon.device.iap.model.RequestId
import com.amazon.device.iap.model.UserDataResponse
import com.prilerex.hivecore.HiveCoreInitProvider
import com.galvivo.HiveActivity
import com.galvivo.analytics.logger.LoggerImpl

class AmazonStoreHelper : PurchasingListener {
    var currentAmazonUserId: String? = null
    var currentMarketPlace: String? = null

    private var purchaseListener: ((PurchaseResponse) -> Unit)? = null
    private var purchaseUpdateListener: ((PurchaseUpdatesResponse, List<Receipt>) -> Unit)? = null
    private var innerGetProductDataListener: ((ProductDataResponse) -> Unit)? = null

    /**
     * Accumulates product data across 100-SKU batches: the first batch's response object is kept,
     * and later batches are merged into its productData map.
     */
    private var innerGetProductResponse: ProductDataResponse? = null
    /**
     * Unfulfilled, uncancelled receipts keyed by receiptId, handed as a list to the
     * purchase-update callback.
     */
    private val inventory = mutableMapOf<String, Receipt>()

    private var isPause: Boolean = false
    /**
     * Bounds in milliseconds between which getCustomDelayTime clamps customDelayTime, the wait
     * before a pending purchase is answered as FAILED.
     */
    private var defaultDelayTime = 5000L
    private var maxDelayTime = 30000L
    private var customDelayTime = 5000L

    /**
     * The listener is registered before getUserData and getPurchaseUpdates so their replies reach
     * this object; no update callback is set yet, so the first update only fills the inventory.
     */
    init {
        PurchasingService.registerListener(HiveCoreInitProvider.initContext, this)
        a.a().onActivityStarted(HiveActivity.recentActivity)
        a.a().onActivityResumed(HiveActivity.recentActivity)

        PurchasingService.getUserData()
        PurchasingService.getPurchaseUpdates(false)

        customDelayTime = getCustomDelayTime()
        LoggerImpl.d(message = "[HiveIAP] Amazon init customDelayTime : $customDelayTime")
    }

    /**
     * Requests SKUs in batches of 100 and recurses on the remainder from each batch's callback.
     * For example, 250 PIDs become requests of 100, 100 and 50, and only the last batch calls
     * listener, with the merged data.
     */
    fun getProductData(pidList: List<String>, listener: (ProductDataResponse) -> Unit) {
        val number = 100
        if (pidList.size > number) {
            LoggerImpl.i(message = "[Amazon] more than $number PID lists.")
            innerGetProductData(pidList.take(number).toSet()) { response ->
                innerGetProductResponse = innerGetProductResponse?.run {
                    productData.putAll(response.productData)
                    this
                } ?: response
                getProductData(pidList.drop(number), listener)
            }
        } else {
            LoggerImpl.i(message = "[Amazon] less than $number PID lists.")
            innerGetProductData(pidList.toSet()) { response ->
                innerGetProductResponse?.apply {
                    productData.putAll(response.productData)
                    listener(this)
                }
                    ?: listener(response)

                // With the slot cleared, onProductDataResponse ignores further replies until the
                // next request.
                innerGetProductDataListener = null
            }
        }
    }

    private fun innerGetProductData(set: Set<String>, listener: (ProductDataResponse) -> Unit) {
        innerGetProductDataListener = listener
        PurchasingService.getProductData(set)
    }

    fun purchase(sku: String, listener: (PurchaseResponse) -> Unit) {
        purchaseListener = listener
        PurchasingService.purchase(sku)
    }

    fun getPurchaseUpdates(listener: (PurchaseUpdatesResponse, List<Receipt>) -> Unit) {
        purchaseUpdateListener = listener
        PurchasingService.getPurchaseUpdates(false)
    }

    /**
     * The receipt is removed before Amazon is told, so later purchase-update callbacks no longer
     * list it.
     */
    fun notifyFulfillment(receiptId: String) {
        inventory.remove(receiptId)
        PurchasingService.notifyFulfillment(receiptId, FulfillmentResult.FULFILLED)
    }

    fun onResume() {
        isPause = false

        PurchasingService.getUserData()
        PurchasingService.getPurchaseUpdates(false)

        // 결제 결과 없이 전면으로 돌아온 경우 일정 시간 뒤 FAILED 로 응답
        if (purchaseListener != null) {
            Handler(Looper.getMainLooper()).postDelayed(
                {
                    // Skips the synthetic failure if the app paused again during the delay or a
                    // real onPurchaseResponse already consumed the listener. For example, with a
                    // 5000 ms delay, a real reply after 3 s wins.
                    if (!isPause && purchaseListener != null) {
                        purchaseListener!!(
                            PurchaseResponseBuilder().apply {
                                requestId = RequestId()
                                requestStatus = PurchaseResponse.RequestStatus.FAILED
                                userData = UserDataBuilder().apply {
                                    userId = currentAmazonUserId
                                    marketplace = currentMarketPlace
                                }.build()
                            }.build()
                        )
                        purchaseListener = null
                    }
                },
                customDelayTime
            )
        }
    }

    fun onPause() {
        isPause = true
    }

    override fun onUserDataResponse(response: UserDataResponse) {
        if(response.requestStatus == UserDataResponse.RequestStatus.SUCCESSFUL){
            currentAmazonUserId = response.userData.userId
            currentMarketPlace = response.userData.marketplace
            LoggerImpl.i(message = "[HiveIAP] Amazon onUserDataResponse - \nuser id: ${currentAmazonUserId}\nmarket place: $currentMarketPlace")
        } else {
            LoggerImpl.w(message = "[HiveIAP] Amazon onUserDataResponse failed. statue code: ${response.requestStatus}")
        }
    }

    override fun onProductDataResponse(response: ProductDataResponse) {
        LoggerImpl.i(message = "[HiveIAP] Amazon onProductDataResponse: $response")
        innerGetProductDataListener?.invoke(response)
    }

    override fun onPurchaseResponse(response: PurchaseResponse) {
        LoggerImpl.i(message = "[HiveIAP] Amazon onPurchaseResponse: $response")
        // Only successful purchases enter the inventory, but the listener hears every status and
        // is then cleared so the onResume timer cannot answer a second time.
        if (response.requestStatus == PurchaseResponse.RequestStatus.SUCCESSFUL) {
            inventory[response.receipt.receiptId] = response.receipt
        }
        purchaseListener?.also {
            it(response)
            purchaseListener = null
        }
    }

    override fun onPurchaseUpdatesResponse(response: PurchaseUpdatesResponse) {
        LoggerImpl.i(message = "[HiveIAP] Amazon onPurchaseUpdatesResponse: $response")
        if (response.requestStatus == PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL) {
            // Cancelled receipts are dropped and others are added or replaced by receiptId, so a
            // receipt seen in several responses appears once.
            if (!response.receipts.isNullOrEmpty()) {
                for (receipt in response.receipts) {
                    if (receipt.isCanceled) {
                        inventory.remove(receipt.receiptId)
                    }
                    else {
                        inventory[receipt.receiptId] = receipt
                    }
                }
            }
        }

        // Each page of updates is folded into the inventory, and the callback fires only after the
        // last page with a copy of every unfulfilled receipt, including ones kept from earlier
        // calls.
        if (response.hasMore()) {
            PurchasingService.getPurchaseUpdates(false)
        }
        else {
            purchaseUpdateListener?.also {
                it(response, inventory.values.toMutableList())
                purchaseUpdateListener = null
            }
        }
    }

    /**
     * Reads the delay in seconds from the application metadata and converts it to milliseconds. A
     * value of 3 becomes 3000 and is raised to 5000, 12 stays 12000, and 45 is capped at 30000. A
     * negative value such as -1 reaches the else branch and gives 30000, and a missing key reads
     * as 0 and gives 5000.
     */
    private fun getCustomDelayTime(): Long {
        return try {
            val info = HiveCoreInitProvider.initContext.packageManager.getApplicationInfo(
                HiveCoreInitProvider.initContext.packageName,
                PackageManager.GET_META_DATA
            )
            val delayTime = info.metaData.getInt("com.galvivo.iapv4.amazon_purchase_delay") * 1000L

            when {
                delayTime in 0 until defaultDelayTime -> {
                    defaultDelayTime
                }

                delayTime >= maxDelayTime -> {
                    maxDelayTime
                }

                delayTime in defaultDelayTime until maxDelayTime -> {
                    delayTime
                }

                else -> {
                    maxDelayTime
                }
            }
        }
        catch (e: java.lang.Exception) {
            LoggerImpl.w(message = "[HiveIAP] Amazon getCustomDelayTime exception : $e")
            // On an exception the current value is kept, which during init is the 5000 ms
            // initializer.
            customDelayTime
        }
    }
}
