package com.galvivo.iapv4

import com.amazon.device.iap.PurchasingService
import com.amazon.device.iap.model.UserData
import com.galvivo.IAPV4
import com.galvivo.IAPV4.IAPV4Type
import com.galvivo.ResultAPI
import com.galvivo.base.Property
import com.huawei.hms.iap.IapClient
import com.samsung.android.sdk.iap.lib.helper.IapHelper
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.FixMethodOrder
import org.junit.Test
import org.junit.runner.RunWith
import org.junit.runners.MethodSorters
import org.robolectric.RobolectricTestRunner

/**
 * Each market the server may list is reached through marketConnect, from the app's start: its
 * adapter asks its store (stand-in or real SDK), and with nothing bought there a product query and
 * a purchase get the unpaid answer; a purchase a test put in a store is bought and restored.
 */
@RunWith(RobolectricTestRunner::class)
// The adapters keep the products their stores listed for the process: the unpaid answers come first.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
class OtherMarketsTest {

    @Test
    fun everyMarketAnswersUnpaid() {
        // Each list holds the codes of marketConnect, then getProductInfo, then the purchase of
        // gem_100, in that order.
        val connected = listOf(ResultAPI.Code.Success, ResultAPI.Code.IAPV4ProductNotExist, ResultAPI.Code.IAPV4ProductNotExist)
        // Markets refused at connect are never connected, so the product query and the purchase
        // that follow both ask for a connect.
        val notSupported = listOf(ResultAPI.Code.IAPV4NotSupportedMarket, ResultAPI.Code.IAPV4NeedMarketConnect, ResultAPI.Code.IAPV4NeedMarketConnect)
        val expected = mapOf(
            // Under Robolectric the Play Store service is absent: the billing client can't list products.
            IAPV4Type.GOOGLE_PLAYSTORE to listOf(ResultAPI.Code.Success, ResultAPI.Code.IAPV4PlayStoreQueryInventoryFail, ResultAPI.Code.IAPV4ProductNotExist),
            // Lebi's store is the IAP server: its products are listed, the purchase finds no balance.
            IAPV4Type.HIVE_LEBI to listOf(ResultAPI.Code.Success, ResultAPI.Code.Success, ResultAPI.Code.IAPV4FailPayment),
            IAPV4Type.AMAZON_APPSTORE to connected,
            IAPV4Type.SAMSUNG_GALAXYSTORE to connected,
            IAPV4Type.HUAWEI_APPGALLERY to connected,
            IAPV4Type.HUAWEI_APPGALLERY_CHINA to connected,
            IAPV4Type.ONESTORE to notSupported,
            IAPV4Type.OPPO_APPMARKET to notSupported,
            IAPV4Type.VIVO_APPSTORE to notSupported,
            IAPV4Type.XIAOMI_APPSTORE to notSupported,
            // Outside Facebook's cloud the Facebook SDK is not set up.
            IAPV4Type.FACEBOOK_CLOUD_GAME to listOf(ResultAPI.Code.IAPV4FailMarketConnect, ResultAPI.Code.IAPV4NeedMarketConnect, ResultAPI.Code.IAPV4NeedMarketConnect)
        )

        // One app and one guest sign-in serve every market, visited in the map's insertion order.
        // The result map uses the same keys, so assertEquals compares the two key by key.
        val answers = IapTestSupport().use { app ->
            app.signIn()
            expected.keys.associateWith { market ->
                app.server.setMarketIds(market.value)
                val connect = app.marketConnect().first
                listOf(connect.code, app.productInfo().first.code, app.purchase("gem_100").first.code)
            }
        }
        assertEquals(expected, answers)
    }

    @Test
    fun hookedPurchasesAreBoughtRestoredAndApprovedByTheServer() {
        val hooks = mapOf<IAPV4Type, () -> Unit>(
            IAPV4Type.AMAZON_APPSTORE to { PurchasingService.setTestPurchase(UserData("amzn-user", "US"), "gem_100") },
            IAPV4Type.SAMSUNG_GALAXYSTORE to { IapHelper.setTestPurchase("gem_100", IapHelper.PRODUCT_TYPE_ITEM) },
            IAPV4Type.HUAWEI_APPGALLERY to { IapClient.setTestPurchase("gem_100", IapClient.PriceType.IN_APP_CONSUMABLE) })
        IapTestSupport().use { app ->
            app.signIn()
            val answers = hooks.mapValues { (market, hook) ->
                hook()
                app.server.setMarketIds(market.value)
                app.marketConnect()
                // Each market must give gem_100 three times: as the listed product, as the bought
                // receipt and as the only restored receipt. A null at any step fails the equality.
                listOf(app.productInfo().second?.map { it.marketPid }, app.purchase("gem_100").second?.product?.marketPid,
                    app.restore().second?.map { it.product.marketPid })
            }
            assertEquals(hooks.mapValues { listOf(listOf("gem_100"), "gem_100", listOf("gem_100")) }, answers)
            // The IAP server answered every purchase and restore log, and approved each receipt.
            IapTestSupport.await { JSONArray(Property.INSTANCE.getValue("iapv4.purchase_log_queue") ?: "[]").takeIf { it.length() == 0 } }
            // Compared as a set, this proves every log the bridge passed said sent, but not how
            // many logs there were.
            assertEquals(setOf("sent"), IapTestSupport.toNative("[HiveIAP] REQUEST_PURCHASE log ").toSet())
        }
    }

    @Test
    fun lebiPurchaseStaysUnfinishedAndBlocksTheNextUntilFinished() {
        IapTestSupport().use { app ->
            app.server.setMarketIds(IAPV4Type.HIVE_LEBI.value)
            // Set before sign-in and connect, so the first balance read already sees it. 5.0 comes
            // back as the Int 5.
            app.server.setLebiBalance(5.0)
            app.signIn()
            app.marketConnect()
            app.productInfo()
            val shown = arrayOfNulls<Int>(1)
            IAPV4.getBalanceInfo(object : IAPV4.IAPV4BalanceInfoListener {
                override fun onIAPV4Balance(result: ResultAPI, balance: Int) {
                    shown[0] = balance
                }
            })
            assertEquals(5, IapTestSupport.await { shown[0] })

            assertTrue(app.purchase("gem_100").first.isSuccess())
            // An unfinished purchase blocks the next one. Restore lists it, and gem_100 can be
            // bought again only after transactionFinish.
            assertEquals(ResultAPI.Code.IAPV4NeedRestore, app.purchase("gem_100").first.code)
            assertEquals(listOf("gem_100"), app.restore().second!!.map { it.product.marketPid })
            assertTrue(app.transactionFinish("gem_100").isSuccess())
            assertTrue(app.purchase("gem_100").first.isSuccess())
        }
    }
}
