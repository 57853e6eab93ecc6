/*
 * Wraps a Play Billing BillingClient so callers can connect, look up product details and owned
 * purchases, launch a purchase, and consume or acknowledge it, mostly through suspend functions.
 * Most operations check isReady and isConnected, reconnect through awaitStartConnection when
 * needed, and turn the library's listener callbacks into coroutine results with
 * suspendCancellableCoroutine, resuming only while the continuation is still active. A purchase
 * started by purchaseFlow parks its callback in purchaseListener, and the client's update listener
 * delivers the next update to it; updates that arrive with no parked callback go to
 * purchaseUpdateListener instead. onResume and onPause track whether the activity is in the
 * foreground, so a parked purchase that never gets a result is failed after a delay, and onDestroy
 * ends the connection.
 */
package com.galvivo.iapv4.google

import android.app.Activity
import android.os.Handler
import android.os.Looper
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.ConsumeResponseListener
import com.android.billingclient.api.InAppMessageParams
import com.android.billingclient.api.InAppMessageResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.ProductDetailsResponseListener
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchaseHistoryRecord
import com.android.billingclient.api.PurchaseHistoryResponseListener
import com.android.billingclient.api.PurchasesResponseListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchaseHistoryParams
import com.android.billingclient.api.QueryPurchasesParams
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.standalone.HiveLifecycle
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainCoroutineDispatcher
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

/**
 * The activity given here builds the client and shows in-app messages, while purchaseFlow takes
 * its own activity for the billing UI; purchaseUpdateListener runs on the main dispatcher for each
 * update that arrives while no purchaseFlow callback is parked, whatever its response code.
 */
class PlayStoreHelper(
    private val activity: Activity,
    private val purchaseUpdateListener: () -> Unit
) {

    /**
     * Set only by the awaitStartConnection callbacks and its catch block; callers skip
     * reconnecting only when this and the client's isReady are both true.
     */
    private var isConnected = false
    /**
     * Cached client, dropped when getBillingClient sees it CLOSED or DISCONNECTED, when
     * startConnection throws, or in onDestroy; the next getBillingClient call then builds a fresh,
     * unconnected one.
     */
    private var billingClient: BillingClient? = null

    /**
     * True from onPause until the next onResume; read only by the delayed check that onResume
     * posts.
     */
    private var isPause = false
    /**
     * When the activity comes back while a purchase callback is parked, posts a 5000 ms check on
     * the main looper; if the activity has not paused again and no update has cleared the
     * callback, the caller gets ERROR with a null purchase. For example, the user returns from the
     * billing sheet at t=0 and nothing arrives by t=5 s, so the purchase fails with the timeout
     * message.
     */
    fun onResume() {
        isPause = false
        purchaseListener?.let {
            Handler(Looper.getMainLooper()).postDelayed({
                if (!isPause) {
                    // Read again inside the delayed block because an update that arrives within
                    // the 5 s clears the field, and then this check does nothing.
                    purchaseListener?.let {
                        val result = BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.ERROR)
                            .setDebugMessage("PlayStoreHelper onResume purchase failed, timeout")
                            .build()
                        LoggerImpl.w("[HiveIAP] PlayStoreHelper onResume purchase failed, timeout")
                        it.invoke(
                            result,
                            null
                        )
                        // Clearing the field means a late update from the library goes to
                        // purchaseUpdateListener and does not reach this caller a second time.
                        purchaseListener = null
                    }
                }
            }, 5000L)
        }
    }
    /**
     * A check that is already posted is not cancelled, only made to skip; each later onResume
     * posts a new one if a callback is still parked.
     */
    fun onPause() {
        isPause = true
    }

    /**
     * Holds at most one pending purchase callback, set by purchaseFlow on the main dispatcher.
     * Each path that invokes it then sets it to null, so a caller hears from it once; a second
     * purchaseFlow before the first finishes replaces the earlier callback.
     */
    private var purchaseListener: ((BillingResult, Purchase?) -> Unit)? = null

    /**
     * Every CoroutineScope built from this context shares one SupervisorJob, so a failure in one
     * launched block does not cancel the others.
     */
    private val ioDispatcher = Dispatchers.IO + SupervisorJob()
    private val mainDispatcher: MainCoroutineDispatcher = Dispatchers.Main

    /**
     * The client is ended and dropped on the main dispatcher; any later operation builds and
     * connects a new client through getBillingClient.
     */
    fun onDestroy() {
        CoroutineScope(mainDispatcher).launch {
            billingClient?.endConnection()
            billingClient = null
        }
    }

    /**
     * Returns the cached client unless its state is CLOSED or DISCONNECTED. Otherwise it builds a
     * new client with pending purchases enabled and the shared purchase-update listener. A newly
     * built client is not connected, which is why callers test isReady and then call
     * awaitStartConnection.
     */
    private fun getBillingClient(): BillingClient {
        (billingClient?.connectionState).let {
            if (it == BillingClient.ConnectionState.CLOSED || it == BillingClient.ConnectionState.DISCONNECTED)
                billingClient = null
        }
        billingClient?.let { return it }

        val newBillingClient = BillingClient.newBuilder(activity).enablePendingPurchases()
            .setListener { billingResult, purchases ->
                CoroutineScope(ioDispatcher).launch {
                    LoggerImpl.i("[HiveIAP] PlayStoreHelper billingResult: ${billingResult.responseCode} (${billingResult.debugMessage})")

                    val responseCode = billingResult.responseCode

                    // The parked callback is captured once here; if it is present, this update is
                    // taken as the answer to the purchase that purchaseFlow launched.
                    purchaseListener?.let {
                        // result of a purchase started by purchaseFlow
                        withContext(mainDispatcher) {
                            if (responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
                                for (purchase in purchases) {
                                    LoggerImpl.dL("[HiveIAP] PlayStoreHelper Billing State Updated $purchase")
                                    LoggerImpl.dR("[HiveIAP] PlayStoreHelper Billing State Updated ")
                                }
                                // Only the first purchase in the list reaches the caller; any
                                // others are only logged.
                                it(billingResult, purchases.first())
                            } else {
                                it(billingResult, null)
                            }
                            // Cleared inside the same main-thread block, so the pending onResume
                            // timeout finds nothing and stays silent.
                            purchaseListener = null
                        }
                    } ?: run {
                        // purchase updated outside of purchaseFlow, e.g. a promotion purchase
                        if (responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
                            for (purchase in purchases) {
                                LoggerImpl.iL("[HiveIAP] PlayStoreHelper PurchaseUpdated queued interwork://iap/iapupdated : $purchase")
                                LoggerImpl.iR("[HiveIAP] PlayStoreHelper PurchaseUpdated queued interwork://iap/iapupdated")
                            }
                        }

                        withContext(mainDispatcher) {
                            // Called even when the response code is not OK or the purchase list is
                            // null, so the listener has to query for the current state itself.
                            purchaseUpdateListener()
                        }
                    }
                }
            }.build()
        billingClient = newBillingClient
        return newBillingClient
    }

    /**
     * Suspends until startConnection reports setup or a disconnect and returns true only for OK.
     * Because every resume checks isActive, only the first report counts: a disconnect after a
     * successful setup just sets isConnected to false and leaves the awaited result unchanged.
     */
    suspend fun awaitStartConnection() = suspendCancellableCoroutine<Boolean> { continuation ->
        LoggerImpl.i("[HiveIAP] PlayStoreHelper awaitStartConnection")
        // The connection is started on the main dispatcher, whatever dispatcher the caller
        // suspends on.
        CoroutineScope(mainDispatcher).launch {
            try {
                getBillingClient().startConnection(object : BillingClientStateListener {
                    override fun onBillingSetupFinished(billingResult: BillingResult) {
                        when (billingResult.responseCode) {
                            BillingClient.BillingResponseCode.OK -> {
                                isConnected = true
                                if (continuation.isActive) continuation.resume(true)
                            }

                            else -> {
                                isConnected = false
                                LoggerImpl.e("[HiveIAP] PlayStoreHelper connecting failed : $billingResult")
                                if (continuation.isActive) continuation.resume(false)
                            }
                        }
                    }

                    override fun onBillingServiceDisconnected() {
                        isConnected = false
                        LoggerImpl.e("[HiveIAP] PlayStoreHelper connection disconnected")
                        if (continuation.isActive) continuation.resume(false)
                    }
                })
            } catch (e: Throwable) {
                LoggerImpl.e("[HiveIAP] PlayStoreHelper connecting exception : $e")
                isConnected = false
                billingClient?.endConnection()
                billingClient = null
                if (continuation.isActive) continuation.resume(false)
            }
        }
    }

    /**
     * Queries product details of type INAPP for the given IDs.
     */
    suspend fun awaitQueryConsumableProductDetails(productList: ArrayList<String>) =
        queryProductDetailsAsync(productList, BillingClient.ProductType.INAPP)

    /**
     * Queries product details of type SUBS for the given IDs.
     */
    suspend fun awaitQuerySubsProductDetails(productList: ArrayList<String>) =
        queryProductDetailsAsync(productList, BillingClient.ProductType.SUBS)

    /**
     * Reconnects if needed and builds one Product entry per ID, all with the same productType. It
     * returns the library's list on OK, and null on reconnect failure, on any other response code,
     * or when the call throws, so callers cannot tell these failures apart from the return value.
     */
    private suspend fun queryProductDetailsAsync(
        productList: ArrayList<String>,
        productType: String
    ): List<ProductDetails>? {
        LoggerImpl.i("[HiveIAP] PlayStoreHelper queryProductDetailsAsync ProductType: ($productType)")
        if (!getBillingClient().isReady || !isConnected) {
            if (!awaitStartConnection()) {
                LoggerImpl.e("[HiveIAP] PlayStoreHelper queryProductDetailsAsync reconnect failed")
                return null
            }
        }
        val products = mutableListOf<QueryProductDetailsParams.Product>()
        productList.forEach { productId ->
            val ProductBuilder = QueryProductDetailsParams.Product.newBuilder()
            ProductBuilder.setProductId(productId)
            ProductBuilder.setProductType(productType)
            val product = ProductBuilder.build()
            products.add(product)
        }

        val params = QueryProductDetailsParams.newBuilder()
            .setProductList(products)
            .build()

        // Bridges the listener to the suspended caller; the isActive checks stop a cancelled
        // caller from being resumed.
        return suspendCancellableCoroutine {
            try {
                getBillingClient().queryProductDetailsAsync(
                    params,
                    object : ProductDetailsResponseListener {
                        override fun onProductDetailsResponse(
                            billingResult: BillingResult,
                            list: MutableList<ProductDetails>
                        ) {
                            when (billingResult.responseCode) {
                                BillingClient.BillingResponseCode.OK -> {
                                    val productDetailsString = StringBuilder()
                                    list?.forEach { productDetailsString.append("    $it\n") }
                                    LoggerImpl.i("[HiveIAP] PlayStoreHelper queryProductDetailsAsync onProductDetailsResponse: $productType\n    $productDetailsString\n$billingResult")
                                    if (it.isActive)
                                        it.resume(list)
                                }

                                else -> {
                                    LoggerImpl.w("[HiveIAP] PlayStoreHelper queryProductDetailsAsync response failed: $billingResult")
                                    if (it.isActive)
                                        it.resume(null)
                                }
                            }
                        }
                    }
                )
            } catch (e: Throwable) {
                LoggerImpl.e("[HiveIAP] PlayStoreHelper queryProductDetailsAsync exception: $e")
                if (it.isActive)
                    it.resume(null)
            }
        }
    }

    /**
     * Runs on IO. If reconnecting fails, the listener is called on that IO thread with
     * SERVICE_UNAVAILABLE and nothing is parked. Otherwise the flow parameters are built, the
     * callback is parked and the billing UI is launched on the main dispatcher. If the launch is
     * accepted, the result arrives later through the update listener or the onResume timeout.
     */
    fun purchaseFlow(
        activity: Activity,
        productDetails: ProductDetails,
        oldPurchase: Purchase?,
        obfuscatedAccountId: String?,
        listener: (BillingResult, Purchase?) -> Unit
    ) {
        LoggerImpl.i("[HiveIAP] PlayStoreHelper purchaseFlow: $productDetails\n    oldPurchase: $oldPurchase")
        CoroutineScope(ioDispatcher).launch {
            if (!getBillingClient().isReady || !isConnected) {
                if (!awaitStartConnection()) {
                    LoggerImpl.e("[HiveIAP] PlayStoreHelper purchaseFlow reconnect failed")
                    listener.invoke(
                        BillingResult.newBuilder()
                            .setResponseCode(BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE)
                            .setDebugMessage("PlayStoreHelper purchaseFlow reconnect failed").build(),
                        null
                    )
                    return@launch
                }
            }

            // Always takes the first offer listed. For products that are not SUBS the token is
            // ignored by the check below.
            val selectedOfferToken =
                productDetails.subscriptionOfferDetails?.get(0)
                    ?.offerToken

            val params = BillingFlowParams.newBuilder().apply {
                setProductDetailsParamsList(
                    listOf(
                        BillingFlowParams.ProductDetailsParams.newBuilder()
                            .apply {
                                setProductDetails(productDetails)
                                if (productDetails.productType == BillingClient.ProductType.SUBS && selectedOfferToken != null) {
                                    setOfferToken(selectedOfferToken)
                                }
                            }
                            .build()
                    )
                )

                // Passing a previous purchase turns this into a subscription replacement that uses
                // its token with WITH_TIME_PRORATION.
                oldPurchase?.let {
                    setSubscriptionUpdateParams(
                        BillingFlowParams.SubscriptionUpdateParams.newBuilder()
                            .setOldPurchaseToken(it.purchaseToken)
                            .setSubscriptionReplacementMode(BillingFlowParams.SubscriptionUpdateParams.ReplacementMode.WITH_TIME_PRORATION)
                            .build()
                    )
                }

                // Sent only when the caller supplies an ID; a null ID leaves the parameter unset.
                obfuscatedAccountId?.let { setObfuscatedAccountId(it) }
            }.build()

            withContext(mainDispatcher) {
                // Parked before launchBillingFlow. The update listener hands its callback to the
                // same main dispatcher, so the callback is in place before any update can reach
                // it.
                purchaseListener = listener
                val billingResult = getBillingClient().launchBillingFlow(activity, params)
                // If the launch is rejected, the caller gets the launch result right away and the
                // callback is cleared, so neither the update listener nor the timeout calls it
                // again.
                if (billingResult.responseCode != BillingClient.BillingResponseCode.OK) {
                    LoggerImpl.e("[HiveIAP] PlayStoreHelper launchBillingFlow failed: $billingResult")
                    listener.invoke(billingResult, null)
                    purchaseListener = null
                }
            }
        }
    }

    /**
     * Returns the library's result and purchases as they arrive, including a non-OK code with its
     * list. Only a failed reconnect yields SERVICE_UNAVAILABLE with a null list.
     */
    suspend fun queryPurchasesAsync(productType: String): Pair<BillingResult, List<Purchase>?> {
        LoggerImpl.i("[HiveIAP] PlayStoreHelper queryPurchasesAsync")
        if (!getBillingClient().isReady || !isConnected) {
            if (!awaitStartConnection()) {
                LoggerImpl.e("[HiveIAP] PlayStoreHelper queryPurchasesAsync reconnect failed")
                return Pair(
                    BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE)
                        .setDebugMessage("PlayStoreHelper queryPurchasesAsync reconnect failed").build(),
                    null
                )
            }
        }
        return suspendCancellableCoroutine {
            getBillingClient().queryPurchasesAsync(
                QueryPurchasesParams.newBuilder().setProductType(productType).build(),
                object : PurchasesResponseListener {
                    override fun onQueryPurchasesResponse(
                        billingResult: BillingResult,
                        purchases: MutableList<Purchase>
                    ) {
                        if (it.isActive)
                            it.resume(Pair(billingResult, purchases))
                    }
                }
            )
        }
    }

    /**
     * Finds an owned or past INAPP purchase for the product through awaitFindPurchase, consumes it
     * by token and returns the consume result with that purchase. If no purchase is found, it
     * returns ITEM_NOT_OWNED with a null purchase.
     */
    suspend fun awaitConsumePurchase(productId: String) =
        suspendCancellableCoroutine<Pair<BillingResult, Purchase?>> {
            LoggerImpl.i("[HiveIAP] PlayStoreHelper awaitConsumePurchase: $productId")
            CoroutineScope(ioDispatcher).launch {
                awaitFindPurchase(productId, BillingClient.ProductType.INAPP)?.let { purchase ->
                    getBillingClient().consumeAsync(
                        ConsumeParams.newBuilder().setPurchaseToken(purchase.purchaseToken)
                            .build(),
                        object : ConsumeResponseListener {
                            override fun onConsumeResponse(
                                billingResult: BillingResult,
                                purchaseToken: String
                            ) {
                                LoggerImpl.i("[HiveIAP] PlayStoreHelper onConsumeResponse\n    $billingResult\n    productId: $productId\n    $purchase")
                                if (it.isActive)
                                    it.resume(Pair(billingResult, purchase))
                            }
                        }
                    )
                } ?: run {
                    if (it.isActive)
                        it.resume(
                            Pair(
                                BillingResult.newBuilder()
                                    .setResponseCode(BillingClient.BillingResponseCode.ITEM_NOT_OWNED)
                                    .setDebugMessage("PlayStoreHelper awaitConsumePurchase item not owned: $productId")
                                    .build(), null
                            )
                        )
                }
            }
        }

    /**
     * The same as awaitConsumePurchase but for SUBS, and it acknowledges the purchase token
     * instead of consuming it. Not finding the product gives ITEM_NOT_OWNED with a null purchase.
     */
    suspend fun awaitAcknowledgePurchase(productId: String) =
        suspendCancellableCoroutine<Pair<BillingResult, Purchase?>> {
            LoggerImpl.i("[HiveIAP] PlayStoreHelper awaitAcknowledgePurchase: $productId")
            CoroutineScope(ioDispatcher).launch {
                awaitFindPurchase(productId, BillingClient.ProductType.SUBS)?.let { purchase ->
                    getBillingClient().acknowledgePurchase(
                        AcknowledgePurchaseParams.newBuilder()
                            .setPurchaseToken(purchase.purchaseToken).build()
                    ) { billingResult ->
                        LoggerImpl.i("[HiveIAP] PlayStoreHelper awaitAcknowledgePurchase\n    $billingResult\n    productId: $productId\n    $purchase")
                        if (it.isActive)
                            it.resume(Pair(billingResult, purchase))
                    }
                } ?: run {
                    if (it.isActive)
                        it.resume(
                            Pair(
                                BillingResult.newBuilder()
                                    .setResponseCode(BillingClient.BillingResponseCode.ITEM_NOT_OWNED)
                                    .setDebugMessage("PlayStoreHelper awaitAcknowledgePurchase item not owned: $productId")
                                    .build(), null
                            )
                        )
                }
            }
        }

    /**
     * Looks for a purchase whose first product ID equals productId: first among current purchases,
     * then in purchase history, where it rebuilds a Purchase from the record's original JSON and
     * signature. It resumes with null on reconnect failure, when nothing matches, or when the
     * history query throws. Only products[0] is compared, so an ID in a later position is not
     * matched.
     */
    private suspend fun awaitFindPurchase(
        productId: String,
        productType: String
    ) = suspendCancellableCoroutine<Purchase?> {
        LoggerImpl.d("[HiveIAP] PlayStoreHelper awaitFindPurchase: $productId")
        CoroutineScope(ioDispatcher).launch {
            if (!getBillingClient().isReady || !isConnected) {
                if (!awaitStartConnection()) {
                    LoggerImpl.e("[HiveIAP] PlayStoreHelper findPurchase reconnect failed")
                    if (it.isActive)
                        it.resume(null)
                    return@launch
                }
            }

            try {
                // query owned items first
                queryPurchasesAsync(productType).second?.firstOrNull {
                    it.products[0] == productId
                }?.let { purchase ->
                    LoggerImpl.d("[HiveIAP] PlayStoreHelper awaitFindPurchase find on queryPurchases: $productId")
                    if (it.isActive)
                        it.resume(purchase)
                    // Leaving here skips the history query once a current purchase is found.
                    return@launch
                }
            } catch (e: Throwable) {
            }

            // Reached when no current purchase matched or when the first query threw, since that
            // exception is dropped without logging.
            try {
                getBillingClient().queryPurchaseHistoryAsync(
                    QueryPurchaseHistoryParams.newBuilder().setProductType(productType).build(),
                    object : PurchaseHistoryResponseListener {
                        override fun onPurchaseHistoryResponse(
                            billingResult: BillingResult,
                            list: MutableList<PurchaseHistoryRecord>?
                        ) {
                            // Takes the first matching record in the order the library returns
                            // them; a null list gives a null record and so a null result.
                            val record = list?.firstOrNull { it.products[0] == productId }
                            LoggerImpl.d("[HiveIAP] PlayStoreHelper awaitFindPurchase queryPurchaseHistoryAsync $productType type: (${record?.products?.get(0)})\n    ${record?.originalJson}")
                            if (it.isActive)
                                it.resume(
                                    record?.let { Purchase(it.originalJson, it.signature) }
                                )
                        }
                    }
                )
            } catch (e: Throwable) {
                LoggerImpl.w("[HiveIAP] PlayStoreHelper awaitFindPurchase queryPurchaseHistoryAsync exception: $e")
                if (it.isActive)
                    it.resume(null)
            }
        }
    }

    /**
     * Asks the client to show messages of the TRANSACTIONAL category over the activity. It does
     * not check the connection first. A SUBSCRIPTION_STATUS_UPDATED result passes a fixed URI to
     * HiveLifecycle.onProcessUri, and other codes are only logged.
     */
    fun showInAppMessages(listener: (() -> Unit)? = null) {
        CoroutineScope(mainDispatcher).launch {
            val inAppMessageParams =
                InAppMessageParams.newBuilder()
                    .addInAppMessageCategoryToShow(
                        InAppMessageParams.InAppMessageCategoryId.TRANSACTIONAL
                    )
                    .build()

            getBillingClient().showInAppMessages(
                activity,
                inAppMessageParams
            ) { inAppMessageResult: InAppMessageResult ->
                when (inAppMessageResult.responseCode) {
                    InAppMessageResult.InAppMessageResponseCode.NO_ACTION_NEEDED -> {
                        LoggerImpl.d("[HiveIAP] PlayStoreHelper showInAppMessages NO_ACTION_NEEDED")
                    }

                    InAppMessageResult.InAppMessageResponseCode.SUBSCRIPTION_STATUS_UPDATED -> {
                        LoggerImpl.d("[HiveIAP] PlayStoreHelper showInAppMessages SUBSCRIPTION_STATUS_UPDATED")
                        HiveLifecycle.onProcessUri("interwork://hive/iapupdated")
                    }

                    else -> {
                        LoggerImpl.d("[HiveIAP] PlayStoreHelper showInAppMessages ${inAppMessageResult.responseCode}")
                    }
                }
                // Called after every result, whatever its response code.
                listener?.invoke()
            }
        }
    }
}
