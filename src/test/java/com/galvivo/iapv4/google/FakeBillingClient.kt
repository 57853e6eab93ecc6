/*
 * Puts a test-driven Play Billing client in place of the one the app's Play Store helper holds, so
 * a test decides whether billing connects, which products are listed, what the next billing flow
 * buys and what the user owns. install gets the helper's real client first and takes the purchases
 * listener from inside it, then swaps the fake into the helper's field; purchases the fake makes
 * are then reported to that listener as the real client would. Every call answers at once, on the
 * caller's thread, before it returns. The companion builds ProductDetails and Purchase objects
 * from JSON for the test to put in products, owned or nextPurchase.
 */
package com.galvivo.iapv4.google

import android.app.Activity
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.AlternativeBillingOnlyAvailabilityListener
import com.android.billingclient.api.AlternativeBillingOnlyInformationDialogListener
import com.android.billingclient.api.AlternativeBillingOnlyReportingDetailsListener
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingConfigResponseListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.ConsumeResponseListener
import com.android.billingclient.api.ExternalOfferAvailabilityListener
import com.android.billingclient.api.ExternalOfferInformationDialogListener
import com.android.billingclient.api.ExternalOfferReportingDetailsListener
import com.android.billingclient.api.GetBillingConfigParams
import com.android.billingclient.api.InAppMessageParams
import com.android.billingclient.api.InAppMessageResponseListener
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.ProductDetailsResponseListener
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchaseHistoryResponseListener
import com.android.billingclient.api.PurchasesResponseListener
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchaseHistoryParams
import com.android.billingclient.api.QueryPurchasesParams
import com.android.billingclient.api.SkuDetailsParams
import com.android.billingclient.api.SkuDetailsResponseListener
import org.json.JSONObject

/**
 * The Play Store's billing service as a test sets it up: the products it sells, the purchase the
 * next billing flow makes, and what the user owns. It answers to the app's own purchases listener.
 */
class FakeBillingClient(private val updates: PurchasesUpdatedListener) : BillingClient() {
    /**
     * Read by getConnectionState, isReady and startConnection; set to false, setup answers
     * BILLING_UNAVAILABLE and the client reports DISCONNECTED.
     */
    var connected = true
    /**
     * Returned whole for every product query: the ids the app asks for are not used to filter it.
     */
    val products = mutableListOf<ProductDetails>()
    /**
     * Grows on each successful billing flow and shrinks on consume by purchase token;
     * acknowledging leaves it unchanged.
     */
    val owned = mutableListOf<Purchase>()
    /**
     * Used once: the next billing flow takes it and clears it, so a second flow without a new
     * value fails.
     */
    var nextPurchase: Purchase? = null

    /**
     * Only the response code is set, and every answer the fake gives is built here.
     */
    private fun result(code: Int) = BillingResult.newBuilder().setResponseCode(code).build()

    override fun getConnectionState() = if (connected) ConnectionState.CONNECTED else ConnectionState.DISCONNECTED
    override fun isReady() = connected
    /**
     * The listener is called before startConnection returns, with OK or BILLING_UNAVAILABLE
     * depending on connected.
     */
    override fun startConnection(listener: BillingClientStateListener) =
        listener.onBillingSetupFinished(result(if (connected) BillingResponseCode.OK else BillingResponseCode.BILLING_UNAVAILABLE))
    override fun endConnection() {}

    /**
     * A copy is handed over, so later changes to products don't alter a list the app already
     * holds.
     */
    override fun queryProductDetailsAsync(params: QueryProductDetailsParams, listener: ProductDetailsResponseListener) =
        listener.onProductDetailsResponse(result(BillingResponseCode.OK), products.toMutableList())

    /**
     * The activity and params are not read, so whatever product the app asks for, it gets
     * nextPurchase; e.g. with nextPurchase = purchase("gem_100", "t1"), the first flow returns OK
     * and leaves owned = [t1], the next returns ITEM_UNAVAILABLE without calling the listener.
     */
    override fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
        val purchase = nextPurchase ?: return result(BillingResponseCode.ITEM_UNAVAILABLE)
        nextPurchase = null
        // Added before the listener runs, so a purchases query made from inside the listener
        // already sees it.
        owned += purchase
        updates.onPurchasesUpdated(result(BillingResponseCode.OK), mutableListOf(purchase))
        return result(BillingResponseCode.OK)
    }

    override fun queryPurchasesAsync(params: QueryPurchasesParams, listener: PurchasesResponseListener) =
        listener.onQueryPurchasesResponse(result(BillingResponseCode.OK), owned.toMutableList())

    override fun consumeAsync(params: ConsumeParams, listener: ConsumeResponseListener) {
        // An unknown token removes nothing and is still answered with OK and that token.
        owned.removeAll { it.purchaseToken == params.purchaseToken }
        listener.onConsumeResponse(result(BillingResponseCode.OK), params.purchaseToken)
    }

    /**
     * Answers OK without touching owned or the Purchase, whose JSON keeps acknowledged as it was
     * built.
     */
    override fun acknowledgePurchase(params: AcknowledgePurchaseParams, listener: AcknowledgePurchaseResponseListener) =
        listener.onAcknowledgePurchaseResponse(result(BillingResponseCode.OK))

    /**
     * History is always empty, however many purchases were made.
     */
    override fun queryPurchaseHistoryAsync(params: QueryPurchaseHistoryParams, listener: PurchaseHistoryResponseListener) =
        listener.onPurchaseHistoryResponse(result(BillingResponseCode.OK), mutableListOf())

    override fun showInAppMessages(activity: Activity, params: InAppMessageParams, listener: InAppMessageResponseListener) =
        result(BillingResponseCode.OK)

    override fun isFeatureSupported(feature: String) = result(BillingResponseCode.OK)
    override fun showAlternativeBillingOnlyInformationDialog(a: Activity, l: AlternativeBillingOnlyInformationDialogListener) = unused()
    override fun showExternalOfferInformationDialog(a: Activity, l: ExternalOfferInformationDialogListener) = unused()
    override fun createAlternativeBillingOnlyReportingDetailsAsync(l: AlternativeBillingOnlyReportingDetailsListener) = unused()
    override fun createExternalOfferReportingDetailsAsync(l: ExternalOfferReportingDetailsListener) = unused()
    override fun getBillingConfigAsync(p: GetBillingConfigParams, l: BillingConfigResponseListener) = unused()
    override fun isAlternativeBillingOnlyAvailableAsync(l: AlternativeBillingOnlyAvailabilityListener) = unused()
    override fun isExternalOfferAvailableAsync(l: ExternalOfferAvailabilityListener) = unused()
    override fun queryPurchaseHistoryAsync(type: String, l: PurchaseHistoryResponseListener) = unused()
    override fun queryPurchasesAsync(type: String, l: PurchasesResponseListener) = unused()
    override fun querySkuDetailsAsync(p: SkuDetailsParams, l: SkuDetailsResponseListener) = unused()

    /**
     * Returning Nothing lets it stand in for any return type, so each override that calls it
     * throws UnsupportedOperationException when used.
     */
    private fun unused(): Nothing = throw UnsupportedOperationException()

    companion object {
        /** Puts a fake in PlayStore's helper, answering to the listener the helper gave its own client. */
        fun install(): FakeBillingClient {
            // The private getBillingClient is called first so the helper's real client exists; the
            // listener must come from it before the field is overwritten.
            val helper = PlayStore.playStoreHelper
            val getClient = PlayStoreHelper::class.java.getDeclaredMethod("getBillingClient").apply { isAccessible = true }
            // A depth of 3 lets the search look inside the client and two levels of
            // billing-library objects below it; if no listener is found, !! makes install throw.
            val fake = FakeBillingClient(findListener(getClient.invoke(helper), 3)!!)
            // Replaces the helper's private billingClient field, so every later billing call the
            // helper makes reaches the fake.
            PlayStoreHelper::class.java.getDeclaredField("billingClient").apply { isAccessible = true }.set(helper, fake)
            return fake
        }

        // Returns the first non-static, non-primitive field value that is a
        // PurchasesUpdatedListener, walking each class up to but not including Any, and returns
        // null on a null target or when depth reaches 0.
        private fun findListener(target: Any?, depth: Int): PurchasesUpdatedListener? {
            if (target == null || depth == 0) return null
            var type: Class<*>? = target.javaClass
            while (type != null && type != Any::class.java) {
                for (field in type.declaredFields) {
                    if (field.type.isPrimitive || java.lang.reflect.Modifier.isStatic(field.modifiers)) continue
                    field.isAccessible = true
                    val value = field.get(target)
                    if (value is PurchasesUpdatedListener && value !is FakeBillingClient) return value
                    // Only objects whose class is in the billing library's package are searched,
                    // each one level deeper; e.g. depth 3 on the client reaches a nested object at
                    // 2 and its own nested object at 1, while a call at 0 returns null.
                    if (value != null && value.javaClass.name.startsWith("com.android.billingclient")) {
                        findListener(value, depth - 1)?.let { return it }
                    }
                }
                type = type.superclass
            }
            return null
        }

        // The ProductDetails constructor that takes its JSON text is not public, so it is opened
        // by reflection; e.g. priceMicros 1990000 with "USD" gives formattedPrice "USD 1.99".
        fun product(id: String, priceMicros: Long, currency: String, title: String): ProductDetails =
            ProductDetails::class.java.getDeclaredConstructor(String::class.java).apply { isAccessible = true }.newInstance(
                JSONObject()
                    .put("productId", id).put("type", ProductType.INAPP).put("title", title).put("name", title)
                    .put("description", "$title from Play").put("skuDetailsToken", "token-$id")
                    .put("oneTimePurchaseOfferDetails", JSONObject()
                        .put("priceAmountMicros", priceMicros).put("priceCurrencyCode", currency)
                        .put("formattedPrice", "$currency ${priceMicros / 1000000.0}").put("offerIdToken", "offer-$id"))
                    .toString()
            )

        // The token also names the order and signature: purchase("gem_100", "t1") has orderId
        // "GPA.t1" and signature "signature-t1", and consumeAsync removes it from owned by "t1".
        fun purchase(id: String, token: String): Purchase = Purchase(
            JSONObject().put("orderId", "GPA.$token").put("packageName", "com.example").put("productId", id)
                .put("purchaseTime", 1700000000000L).put("purchaseState", 0).put("purchaseToken", token)
                .put("acknowledged", false).put("quantity", 1).toString(),
            "signature-$token"
        )
    }
}
