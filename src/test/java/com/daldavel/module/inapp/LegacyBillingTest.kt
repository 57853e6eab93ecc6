package com.daldavel.module.inapp

import com.amazon.device.iap.PurchasingService
import com.amazon.device.iap.model.UserData
import com.daldavel.module.inapp.amazon.AmazonBilling
import com.daldavel.module.inapp.galaxystore.SamsungInAppBilling
import com.daldavel.module.inapp.onestore.OnestoreBilling
import com.daldavel.module.inapp.tstore.TstoreBilling
import com.galvivo.iapv4.IapTestSupport
import com.galvivo.iapv4.IapTestSupport.Companion.await
import com.onestore.iap.api.PurchaseClient
import com.samsung.android.sdk.iap.lib.helper.IapHelper
import com.skplanet.dodo.IapPlugin
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import com.daldavel.module.inapp.amazon.BillingDatabase as AmazonDatabase
import com.daldavel.module.inapp.galaxystore.BillingDatabase as GalaxyDatabase
import com.daldavel.module.inapp.onestore.BillingDatabase as OneStoreDatabase
import com.daldavel.module.inapp.tstore.BillingDatabase as TstoreDatabase

/**
 * The game billing module, created and driven from the app's start as the native game does it,
 * buys what a test put in the store stand-in: the billing server verifies it against the store's
 * record, the billing keeps it until the game finishes it, and the purchase log goes out.
 */
@RunWith(RobolectricTestRunner::class)
class LegacyBillingTest {
    private lateinit var app: IapTestSupport
    /**
     * Product ids given to each store's initialize; every test buys gem_100.
     */
    private val pids = arrayOf("gem_100")
    private val appId = "com.daldavel.towerdefenseplus.normal2.freefull.google.global.android.common"

    @Before
    fun start() {
        app = IapTestSupport()
        // The game sets the SDK up (it reads the app's id from hive_config) before it buys.
        app.signIn()
    }

    @After
    fun stop() = app.close()

    /**
     * Opens a billing database, runs the query and always closes it, even when the query throws.
     */
    private fun <T> read(open: () -> T, close: (T) -> Unit, query: (T) -> Array<Array<String?>>): Array<Array<String?>> {
        val db = open()
        try {
            return query(db)
        } finally {
            close(db)
        }
    }

    /** Waits until the billing hands the native game's callback a result of this type (1 list, 2 bought). */
    private fun heard(type: Int) = await { IapTestSupport.toNative("resultPostInApp type: ").firstOrNull { it.startsWith("$type,") } }

    @Test
    fun amazonPurchaseIsVerifiedRecordedAndFinished() {
        // The purchase the Amazon store returns must be registered before the billing starts.
        PurchasingService.setTestPurchase(UserData("amzn-user", "US"), "gem_100")
        val billing = AmazonBilling(app.activity)
        billing.initialize(pids, appId, true, 1L)
        billing.storeStart()

        billing.buyItem("gem_100", 1, "uid-1", "info")
        heard(2)
        val sent = read({ AmazonDatabase(app.activity) }, { it.close() }) { it.sendedData }
        // Column 3 of a sendedData row is the product id; one purchase leaves exactly one row.
        assertEquals("gem_100", sent.single()[3])

        billing.buyFinish()
        // takeIf turns a non-empty result into null, so await keeps polling until buyFinish has
        // emptied both the sent and log records.
        await { read({ AmazonDatabase(app.activity) }, { it.close() }) { it.sendedData + it.logData }.takeIf { it.isEmpty() } }
    }

    @Test
    fun galaxyStorePurchaseIsVerifiedAndFinished() {
        IapHelper.setTestPurchase("gem_100", IapHelper.PRODUCT_TYPE_ITEM)
        val billing = SamsungInAppBilling(app.activity)
        billing.initialize(pids, appId, true, 1L)
        billing.storeStart()
        // This store answers storeStart with a type 1 list before a purchase; the Amazon test does
        // not wait for one.
        heard(1)

        billing.buyItem("gem_100", 1, "uid-1", "info")
        heard(2)

        billing.buyFinish()
        await { read({ GalaxyDatabase(app.activity) }, { it.close() }) { it.purchaseData + it.logData }.takeIf { it.isEmpty() } }
    }

    @Test
    fun oneStorePurchaseIsVerifiedAndFinished() {
        PurchaseClient.setTestPurchase("gem_100")
        val billing = OnestoreBilling(app.activity)
        billing.initialize(pids, appId, true, 1L)
        billing.storeStart()
        heard(1)

        billing.buyItem("gem_100", 1, "uid-1", "info")
        heard(2)

        billing.buyFinish()
        await { read({ OneStoreDatabase(app.activity) }, { it.close() }) { it.purchaseData + it.logData }.takeIf { it.isEmpty() } }
    }

    @Test
    fun tStorePurchaseIsVerifiedAndFinished() {
        IapPlugin.setTestPurchase("gem_100")
        val billing = TstoreBilling(app.activity)
        billing.initialize(pids, appId, true, 1L)
        billing.storeStart()
        heard(1)

        billing.buyItem("gem_100", 1, "uid-1", "info")
        // The store answered the payment; its screen closes and the game is back in front.
        await { read({ TstoreDatabase(app.activity) }, { it.close() }) { it.purchaseData }.takeIf { it.isNotEmpty() } }
        // The purchase result reaches the game only after onResume, once the store's screen has
        // closed.
        billing.onResume()
        heard(2)

        billing.buyFinish()
        await { read({ TstoreDatabase(app.activity) }, { it.close() }) { it.purchaseData + it.logData }.takeIf { it.isEmpty() } }
    }
}
