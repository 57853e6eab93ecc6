/*
 * Wraps the Huawei HMS in-app purchase client for the app's current activity. It checks the
 * purchase environment, looks up product details, starts purchases, lists owned purchases and
 * consumes them. Every call is asynchronous and reports through a Kotlin callback. Calls that need
 * a user-facing page (sign-in or checkout) store their callback in a field and launch the page
 * with a request code, so the host activity must forward its results to onActivityResult to finish
 * them. Product queries and owned-purchase listing collect pages into shared mutable fields, so
 * each kind of query should run one at a time.
 */
package com.galvivo.iapv4.huawei

import android.app.Activity
import android.content.Intent
import android.content.IntentSender
import com.galvivo.HiveActivity
import com.galvivo.analytics.logger.LoggerImpl
import com.huawei.hms.iap.Iap
import com.huawei.hms.iap.IapApiException
import com.huawei.hms.iap.IapClient
import com.huawei.hms.iap.entity.ConsumeOwnedPurchaseReq
import com.huawei.hms.iap.entity.OrderStatusCode
import com.huawei.hms.iap.entity.OwnedPurchasesReq
import com.huawei.hms.iap.entity.ProductInfo
import com.huawei.hms.iap.entity.ProductInfoReq
import com.huawei.hms.iap.entity.PurchaseIntentReq
import com.huawei.hms.iap.entity.PurchaseResultInfo
import com.huawei.hms.iap.util.IapClientHelper

class HuaweiStoreHelper {
    // request code for bringing up the IAP Kit service page
    private val envReadyRequestCode by lazy { envReadyRequestCodeInit() }

    // request code for bringing up the purchase page
    private val purchaseRequestCode by lazy { purchaseRequestCodeInit() }

    /**
     * Callback of the isHuaweiEnvReady call whose sign-in page is open; onActivityResult invokes
     * it without clearing it, and a later pending call replaces it.
     */
    private var envReadyListener: ((Boolean) -> Unit)? = null
    /**
     * Callback of the purchase whose checkout page is open; like envReadyListener, it is replaced
     * by the next pending purchase and not cleared after use.
     */
    private var purchaseListener: ((Boolean, String, PurchaseResultInfo?) -> Unit)? = null


    // values reported by isEnvReady
    internal var accountFlag: Int? = null
        private set
    internal var carrierId: Int? = null
        private set
    internal var carrierCountry: Int? = null
        private set

    fun isHuaweiEnvReady(listener: ((Boolean) -> Unit)) {
        LoggerImpl.d("[Huawei] isHuaweiEnvReady")
        // Uses whichever activity HiveActivity.recentActivity holds at call time; that same
        // activity is used to launch any resolution page.
        val task = Iap.getIapClient(HiveActivity.recentActivity).isEnvReady()
        task.addOnSuccessListener { result ->
            LoggerImpl.d("[Huawei] isHuaweiEnvReady - success\n" +
                    "    accountFlag - ${result.accountFlag}}\n" +
                    "    carrierId - ${result.carrierId}\n" +
                    "    country - ${result.country}")
            // These three fields are written only here, so they stay null until an environment
            // check succeeds.
            accountFlag = result.accountFlag
            // Converted with toInt; a null value from the result leaves the field null.
            carrierId = result.carrierId?.toInt()
            carrierCountry = result.country?.toInt()
            listener(true)
        }
        task.addOnFailureListener { e ->
            if (e is IapApiException) {
                // Only a not-signed-in error that carries a resolution is recovered here, by
                // launching the sign-in page and deferring the callback until onActivityResult
                // receives envReadyRequestCode.
                if (e.statusCode == OrderStatusCode.ORDER_HWID_NOT_LOGIN && e.status.hasResolution()) {
                    try {
                        LoggerImpl.d("[Huawei] isHuaweiEnvReady - failure(resolution):\n ${e.status}")
                        // Call the startResolutionForResult method to display a page for the IAP Kit service automatically.
                        envReadyListener = listener
                        e.status.startResolutionForResult(HiveActivity.recentActivity, envReadyRequestCode)
                        // Returning skips listener(false) below, so the callback fires once, from
                        // onActivityResult.
                        return@addOnFailureListener
                    } catch (e: IntentSender.SendIntentException) {
                        // If the page cannot be launched, control falls through and false is
                        // reported.
                        LoggerImpl.w("[Huawei] isHuaweiEnvReady - failure(exception):\n $e")
                    }
                }
                LoggerImpl.w("[Huawei] isHuaweiEnvReady - failed(IapApiException):\n ${e.status}")

            } else {
                LoggerImpl.w("[Huawei] isHuaweiEnvReady - failed(unknown):\n $e")
            }
            // Reached for every other failure, including a failed page launch.
            listener(false)
        }
    }


    fun obtainProductInfo(consumableProductIdList: List<String>,
                          subscriptionProductIdList: List<String>,
                          listener: (Boolean, List<ProductInfo>, List<ProductInfo>) -> Unit) {

        val consumableTypeReq = ProductInfoReq().apply {
            priceType = IapClient.PriceType.IN_APP_CONSUMABLE
            productIds = consumableProductIdList
        }

        val autoSubscriptionTypeReq = ProductInfoReq().apply {
            priceType = IapClient.PriceType.IN_APP_SUBSCRIPTION
            productIds = subscriptionProductIdList
        }

        val consumablePidReq: List<String> = consumableTypeReq.productIds
        // Reset the shared page buffer so pages from an earlier query are not mixed into the
        // consumable results.
        innerGetProductResponse = mutableListOf<ProductInfo>()
        // Subscriptions are queried only after the consumable pass finishes, chained inside its
        // callback.
        internalObtainProductInfo(consumablePidReq, consumableTypeReq.priceType) { consumableSuccess, consumableList ->
            innerGetProductResponse = mutableListOf<ProductInfo>()
            // The buffer is replaced before this point, so consumableList, which may be the old
            // buffer object itself, is not extended by the subscription pages.
            val autoPidReq: List<String> = autoSubscriptionTypeReq.productIds
            // Captures the consumable flag so the final listener gets both lists and a flag that
            // is true only if both passes reported true; internalObtainProductInfo reports true on
            // every path, so a failed request shows up as missing products rather than false.
            val cbSuccess = consumableSuccess.let { cS ->
                { aS: Boolean, autoList: List<ProductInfo> -> listener(cS && aS, consumableList, autoList) }
            }
            internalObtainProductInfo(autoPidReq, autoSubscriptionTypeReq.priceType, cbSuccess)
        }
    }


    /**
     * Largest number of product IDs sent in one request; longer lists are split into pages of this
     * size.
     */
    private var reqProductCount = 200
    /**
     * Counts pages of the current split query for logging; it is reset when the last page returns.
     */
    private var reqCount = 0
    private fun internalObtainProductInfo(reqProductIds: List<String>,
                                          reqPriceType: Int,
                                          listener: (Boolean, List<ProductInfo>) -> Unit) {

        LoggerImpl.d("[Huawei] ObtainProductInfo, reqProductIds size : ${reqProductIds.size}, reqProductIds info: $reqProductIds")
        // Example: 450 IDs become requests of 200, 200 and 50; each of the first two appends to
        // innerGetProductResponse and recurses on the IDs past index 199, and the 50-ID request
        // ends the chain.
        if (reqProductIds.size > reqProductCount) { // more than reqProductCount PIDs
            LoggerImpl.i("[Huawei] more than 100(reqProductCount) PID lists. (request count : ${reqCount++}), type : $reqPriceType")
            // Keeps the first reqProductCount IDs, in their original order.
            reqProductIds.filterIndexed { index, _ -> index < reqProductCount }
                    .also {
                        innerGetProductData(it, reqPriceType) { response ->
                            innerGetProductResponse?.addAll(response) ?: run {
                                innerGetProductResponse = response
                            }
                            // The recursion runs inside the async callback, so pages are requested
                            // one after another, never at once.
                            internalObtainProductInfo(
                                    reqProductIds = reqProductIds.filterIndexed { index, _ -> index >= reqProductCount },
                                    reqPriceType = reqPriceType,
                                    listener = listener)
                        }
                    }
        } else { // at most reqProductCount PIDs

            LoggerImpl.i("[Huawei] less than 100(reqProductCount) PID lists. (request count : $reqCount), type : $reqPriceType")
            innerGetProductData(reqProductIds, reqPriceType) { response ->
                reqCount = 0
                // On the path from obtainProductInfo the buffer is never null, so the final page
                // is appended and the whole buffer is returned.
                val autoResponseData = innerGetProductResponse
                if (autoResponseData == null) {
                    // nothing collected so far
                    listener(true, response)

                } else {
                    // append this page to the pages collected so far
                    autoResponseData.addAll(response)
                    // The buffer object itself is handed out, not a copy.
                    listener(true, autoResponseData)
                }
            }
        }
    }

    /**
     * Issues one product-info request; a failed request yields an empty list, so callers cannot
     * tell a failure from having no matching products.
     */
    private fun innerGetProductData(productIds: List<String>, productPriceType: Int, listener: (MutableList<ProductInfo>) -> Unit) {

        LoggerImpl.d("[Huawei] innerGetProductData")
        val req = ProductInfoReq().also {
            it.priceType = productPriceType
            it.productIds = productIds
        }
        val task = Iap.getIapClient(HiveActivity.recentActivity).obtainProductInfo(req)
        task.addOnSuccessListener { result ->
            listener(result.productInfoList.toMutableList())

        }
        task.addOnFailureListener { _ ->
            listener(mutableListOf())
        }
    }

    internal var innerGetProductResponse: MutableList<ProductInfo>? = mutableListOf()
    /**
     * Each entry is (item, purchase data, signature) from an owned-purchases result; the list is
     * cleared at the start of every obtainOwnedPurchases call.
     */
    private val ownedPurchases = mutableListOf<Triple<String, String, String>>()

    fun createPurchaseIntent(product: ProductInfo,
                             additionalInfo: String?,
                             listener: ((Boolean, String, PurchaseResultInfo?) -> Unit)
    ) {

        LoggerImpl.d("[Huawei] createPurchaseIntent")
        val req = PurchaseIntentReq().apply {
            productId = product.productId
            priceType = product.priceType
            // developerPayload is set only when extra info is given.
            additionalInfo?.let { developerPayload = it}
        }


        val task = Iap.getIapClient(HiveActivity.recentActivity).createPurchaseIntent(req)
        task.addOnSuccessListener { result ->
            if (result.status.hasResolution()) {

                // Stored before launching checkout; the outcome arrives in onActivityResult under
                // purchaseRequestCode.
                purchaseListener = listener
                result.status.startResolutionForResult(HiveActivity.recentActivity, purchaseRequestCode)

            } else {
                val message = "createPurchaseIntent success but invalid status. ${result.status}"
                LoggerImpl.w(message)
                // Without a resolution there is no checkout page to show, so the purchase fails
                // immediately.
                listener(false, message, null)
            }

        }
        task.addOnFailureListener { exception ->
            var message = "obtainOwnedPurchases - failed(unknown):\n $exception"
            if (exception is IapApiException) {
                message = "obtainOwnedPurchases - failed(IapApiException):\n ${exception.status}"
            }
            LoggerImpl.w(message)
            listener(false, message, null)
        }
    }

    fun obtainOwnedPurchases(priceType: Int, listener: (Boolean, String, List<Triple<String, String, String>>) -> Unit) {
        // The same list object is handed to every caller, so clearing it here also empties the
        // list an earlier caller received.
        ownedPurchases.clear()
        val req = OwnedPurchasesReq().apply { this.priceType = priceType }
        internalObtainOwnedPurchases(req, listener)
    }

    private fun internalObtainOwnedPurchases(
            req: OwnedPurchasesReq,
            listener: (Boolean, String, List<Triple<String, String, String>>) -> Unit
    ) {

        LoggerImpl.d("[Huawei] obtainOwnedPurchases")
        val task = Iap.getIapClient(HiveActivity.recentActivity).obtainOwnedPurchases(req)
        task.addOnSuccessListener { result ->
                    if (result != null
                            && result.inAppPurchaseDataList != null) {

                        val dataList = result.inAppPurchaseDataList
                        // The three result lists are read at the same index, bounded by the size
                        // of the purchase data list.
                        dataList.size.let {
                            if (it > 0){
                                (0 .. (it-1)).forEach { index ->
                                    ownedPurchases.add(Triple(result.itemList[index], result.inAppPurchaseDataList[index], result.inAppSignature[index]))
                                }
                            }
                        }
                    }

                    // If continuationToken is not null, call obtainOwnedPurchases
                    // again and pass the continuationToken value in the request body
                    // to obtain all records.
                    val continuationToken = result.continuationToken
                    // The same request object is reused with the token set, and entries keep
                    // accumulating in ownedPurchases across pages.
                    if (!continuationToken.isNullOrBlank()) {
                        req.continuationToken = continuationToken
                        internalObtainOwnedPurchases(req, listener)
                    } else {
                        listener(true, "success", ownedPurchases)
                    }

                }
        task.addOnFailureListener { exception ->
                    var message = "obtainOwnedPurchases - failed(unknown):\n $exception"
                    if (exception is IapApiException) {
                        message = "obtainOwnedPurchases - failed(IapApiException):\n ${exception.status}"
                    }
                    // On failure the callback still receives the entries collected from earlier
                    // pages.
                    LoggerImpl.w(message)
                    // Operation after the task fails.
                    listener(false, message, ownedPurchases)
                }
    }

    fun consumeOwnedPurchase(purchaseToken:  String, listener: (Boolean, String) -> Unit) {
        LoggerImpl.d("[Huawei] consumeOwnedPurchase")
        val req = ConsumeOwnedPurchaseReq().apply { this.purchaseToken = purchaseToken }
        val task = Iap.getIapClient(HiveActivity.recentActivity).consumeOwnedPurchase(req)
        // A returnCode of 0 counts as consumed; any other code is reported with its message and
        // status.
        task.addOnSuccessListener { result ->
                   if (result.returnCode == 0) {
                       listener(true, "success")

                   } else {
                       listener(false, "consumeOwnedPurchase - failed.\n ${result.errMsg}\n ${result.status}")
                   }
                }
        task.addOnFailureListener { exception ->
                    var message = "consumeOwnedPurchase - failed(unknown):\n $exception"
                    if (exception is IapApiException) {
                        message = "consumeOwnedPurchase - failed(IapApiException):\n ${exception.status}"
                    }
                    LoggerImpl.w(message)
                    listener(false, message)
                }
    }


    fun onActivityResult(activity: Activity,
                         requestCode: Int,
                         resultCode: Int,
                         data: Intent?) {

        // Request codes other than these two are ignored; comparing against them forces their lazy
        // initialisation if it has not happened yet.
        when (requestCode) {
            envReadyRequestCode -> {
                // The sign-in page's response code is read from the intent, and only
                // ORDER_STATE_SUCCESS reports true to the waiting listener.
                val errorCode = IapClientHelper.parseRespCodeFromIntent(data)
                val errorMessage = IapClientHelper.parseRespMessageFromIntent(data)
                LoggerImpl.i("isHuaweiEnvReady - resolution result: $errorCode(${errorCode == OrderStatusCode.ORDER_STATE_SUCCESS}): $errorMessage")
                envReadyListener?.invoke(errorCode == OrderStatusCode.ORDER_STATE_SUCCESS)
            }

            purchaseRequestCode ->
                data?.let { intent ->
                    // Call the parsePurchaseResultInfoFromIntent method to parse the data returned after
                    // the payment operation is complete.
                    val purchaseResultInfo = Iap.getIapClient(HiveActivity.recentActivity).parsePurchaseResultInfoFromIntent(intent)
                    // Blank messages are replaced so the listener's String argument is never
                    // blank.
                    if (purchaseResultInfo.errMsg.isNullOrBlank()) purchaseResultInfo.errMsg = "unknown(null) error"

                    // The true flag only means result data came back; whether the purchase
                    // succeeded must be read from purchaseResultInfo.
                    purchaseListener?.invoke(true, purchaseResultInfo.errMsg, purchaseResultInfo)

                } ?: run {
                    // No intent came back, so only the activity result code is reported.
                    purchaseListener?.invoke(false, "purchase result data invalid.(${resultCode})", null)
                }
        }
    }
}
