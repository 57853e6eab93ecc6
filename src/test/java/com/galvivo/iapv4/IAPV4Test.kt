/*
 * Checks IAP v4 on Google Play through IapTestSupport's wrappers and server, with
 * FakeBillingClient playing the store. Market connect has to come after sign-in and before product
 * info or purchase; connectWithBilling does both and stocks one product. A purchase goes from the
 * billing client to the IAP server, which approves the receipt. Finishing it leaves nothing owned,
 * and the purchase log queue kept in Property then empties as its logs are sent.
 */
package com.galvivo.iapv4

import com.galvivo.IAP
import com.galvivo.IAPV4
import com.galvivo.ResultAPI
import com.galvivo.base.Property
import com.galvivo.iapv4.google.FakeBillingClient
import com.galvivo.iapv4.google.PlayStoreReceipt
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** IAP v4 on Google Play, from the app's start through the stand-in server and the billing client. */
@RunWith(RobolectricTestRunner::class)
class IAPV4Test {
    private lateinit var app: IapTestSupport

    @Before
    fun start() {
        app = IapTestSupport()
    }

    @After
    fun stop() = app.close()

    /**
     * The billing client is installed after sign-in and before market connect; gem_100's price
     * 1_200_000 is in millionths, which productInfo reports as 1.2.
     */
    private fun connectWithBilling(): FakeBillingClient {
        app.signIn()
        val billing = FakeBillingClient.install()
        billing.products += FakeBillingClient.product("gem_100", 1_200_000, "EUR", "100 Gems")
        assertTrue(app.marketConnect().first.isSuccess())
        return billing
    }

    @Test
    fun marketConnectListsTheServersMarketsAndSelectsGooglePlay() {
        app.signIn()
        val (result, markets) = app.marketConnect()

        assertTrue(result.toString(), result.isSuccess())
        assertEquals(arrayListOf(IAPV4.IAPV4Type.GOOGLE_PLAYSTORE), markets)
        assertEquals(IAPV4.IAPV4Type.GOOGLE_PLAYSTORE, IAPV4.getSelectedMarket())
    }

    @Test
    fun callsBeforeMarketConnectAskForIt() {
        app.signIn()

        // With no market connect, both product info and purchase are refused with
        // IAPV4NeedMarketConnect.
        assertEquals(ResultAPI.Code.IAPV4NeedMarketConnect, app.productInfo().first.code)
        assertEquals(ResultAPI.Code.IAPV4NeedMarketConnect, app.purchase("gem_100").first.code)
    }

    @Test
    fun productInfoIsTheServersListPricedByTheBillingClient() {
        connectWithBilling()
        val (result, products) = app.productInfo()

        assertTrue(result.toString(), result.isSuccess())
        val product = products!!.single()
        assertEquals("gem_100", product.marketPid)
        assertEquals(1.2, product.price, 0.0)
        assertEquals("EUR", product.currency)
        // displayPrice is "$0.99" although the billing price is 1.2 EUR, so the display text does
        // not come from the billing client's price and currency.
        assertEquals("$0.99", product.displayPrice)
    }

    @Test
    fun purchaseWithoutBillingConnectionFails() {
        val billing = connectWithBilling()
        app.productInfo()
        // Dropping the billing connection after the product list is loaded makes the purchase fail
        // with IAPV4FailPayment and no receipt.
        billing.connected = false

        val (result, receipt) = app.purchase("gem_100")

        assertEquals(ResultAPI.RESPONSE_FAIL, result.errorCode)
        assertEquals(ResultAPI.Code.IAPV4FailPayment, result.code)
        assertEquals(null, receipt)
    }

    @Test
    fun purchaseSetByTheTestIsLoggedVerifiedAndFinished() {
        val billing = connectWithBilling()
        app.productInfo()
        val purchase = FakeBillingClient.purchase("gem_100", "token-1")
        billing.nextPurchase = purchase
        // The store sold it: the IAP server may approve its receipt.
        val sold = JSONObject().put("purchase_data", purchase.originalJson).put("signature", purchase.signature).toString()
        // This exact JSON string is what the purchase request must later carry as hiveiap_receipt.
        app.server.addPurchase(sold)

        val (result, receipt) = app.purchase("gem_100")
        assertTrue(result.toString(), result.isSuccess())
        assertEquals(purchase.purchaseToken, (receipt as PlayStoreReceipt).purchase.purchaseToken)

        assertTrue(app.transactionFinish("gem_100").isSuccess())
        assertTrue(billing.owned.isEmpty())
        // Waits until the stored purchase log queue is empty; a missing value counts as an empty
        // list.
        IapTestSupport.await { JSONArray(Property.INSTANCE.getValue("iapv4.purchase_log_queue") ?: "[]").takeIf { it.length() == 0 } }
        assertEquals(sold, app.server.lastRequest("iapv4", "purchase").getString("hiveiap_receipt"))
        assertEquals("gem_100", app.server.lastRequest("iapv4", "post_purchase").getString("market_pid"))
    }

    @Test
    fun restoreReportsTheUnfinishedPurchases() {
        val billing = connectWithBilling()
        // A purchase still owned, not finished, is what restore must report back.
        billing.owned += FakeBillingClient.purchase("gem_100", "token-2")

        val (result, receipts) = app.restore()

        assertTrue(result.toString(), result.isSuccess())
        assertEquals(listOf("token-2"), receipts!!.map { (it as PlayStoreReceipt).purchase.purchaseToken })
    }

    @Test
    fun iapV1ShopInfoComesFromIAPV4() {
        connectWithBilling()
        var markets: ArrayList<IAP.IAPType>? = null
        // The v1 callbacks only set variables; IapTestSupport.await then waits until the value is
        // non-null.
        IAP.initialize(object : IAP.IAPMarketInfoListener {
            override fun onIAPMarketInfo(result: ResultAPI, iapTypeList: ArrayList<IAP.IAPType>) {
                markets = iapTypeList
            }
        })
        assertEquals(listOf(IAP.IAPType.GOOGLE_PLAYSTORE), IapTestSupport.await { markets })

        var shop: IAP.IAPShop? = null
        IAP.getShopInfo("main", object : IAP.IAPShopInfoListener {
            override fun onIAPShopInfo(result: ResultAPI, iapShop: IAP.IAPShop, balance: Int) {
                shop = iapShop
            }
        })
        // The v1 shop's product list holds the same gem_100 that IAP v4 got from the server.
        assertEquals(listOf("gem_100"), IapTestSupport.await { shop }.productList!!.map { it.marketPid })
    }
}
