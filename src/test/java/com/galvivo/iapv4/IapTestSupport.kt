package com.galvivo.iapv4

import android.app.Activity
import android.os.Looper
import com.galvivo.HiveActivity
import com.galvivo.IAPV4
import com.galvivo.ResultAPI
import com.galvivo.standalone.HiveLifecycle
import com.prilerex.hivecore.Configuration
import com.prilerex.hivecore.HiveCoreInitProvider
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import standin.server.HiveStandInServer

/**
 * The app's side of an IAP test: the stand-in server behind the SDK's server setting, a started
 * activity, the SDK set up and a signed-in player. close() brings the SDK back to a fresh start.
 */
class IapTestSupport : AutoCloseable {
    val server: HiveStandInServer = HiveStandInServer.start()
    private val mirrorUrl = Configuration.mirrorUrl
    private val appId = Configuration.appId
    val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    init {
        // What the app's init provider and hive_config do at start.
        HiveCoreInitProvider.setInitContext(activity)
        Configuration.mirrorUrl = server.url()
        Configuration.appId = "com.daldavel.towerdefenseplus.normal2.freefull.google.global.android.common"
        HiveActivity.onCreate(activity, null)
        HiveActivity.onResume(activity)
    }

    fun setUpAndSignIn() {
        HiveLifecycle.onSetupFinished()
        HiveLifecycle.onSignIn(HiveLifecycle.HiveAccount().apply {
            vid = "10000001"
            did = "device-1"
            vidType = "v4"
        })
    }

    /** Runs marketConnect and returns its (first) answer. */
    fun marketConnect(): Pair<ResultAPI, ArrayList<IAPV4.IAPV4Type>?> {
        var answer: Pair<ResultAPI, ArrayList<IAPV4.IAPV4Type>?>? = null
        IAPV4.marketConnect(object : IAPV4.IAPV4MarketInfoListener {
            override fun onIAPV4MarketInfo(result: ResultAPI, iapV4TypeList: ArrayList<IAPV4.IAPV4Type>?) {
                if (answer == null) answer = result to iapV4TypeList
            }
        })
        return await { answer }
    }

    fun productInfo(): Pair<ResultAPI, ArrayList<IAPV4.IAPV4Product>?> {
        var answer: Pair<ResultAPI, ArrayList<IAPV4.IAPV4Product>?>? = null
        IAPV4.getProductInfo(object : IAPV4.IAPV4ProductInfoListener {
            override fun onIAPV4ProductInfo(result: ResultAPI, iapV4ProductList: ArrayList<IAPV4.IAPV4Product>?, balance: Int) {
                answer = result to iapV4ProductList
            }
        })
        return await { answer }
    }

    fun purchase(marketPid: String): Pair<ResultAPI, IAPV4.IAPV4Receipt?> {
        var answer: Pair<ResultAPI, IAPV4.IAPV4Receipt?>? = null
        IAPV4.purchase(marketPid, "info", object : IAPV4.IAPV4PurchaseListener {
            override fun onIAPV4Purchase(result: ResultAPI, iapV4Receipt: IAPV4.IAPV4Receipt?) {
                answer = result to iapV4Receipt
            }
        })
        return await { answer }
    }

    fun restore(): Pair<ResultAPI, ArrayList<IAPV4.IAPV4Receipt>?> {
        var answer: Pair<ResultAPI, ArrayList<IAPV4.IAPV4Receipt>?>? = null
        IAPV4.restore(object : IAPV4.IAPV4RestoreListener {
            override fun onIAPV4Restore(result: ResultAPI, iapv4ReceiptList: ArrayList<IAPV4.IAPV4Receipt>?) {
                answer = result to iapv4ReceiptList
            }
        })
        return await { answer }
    }

    fun transactionFinish(marketPid: String): ResultAPI {
        var answer: ResultAPI? = null
        IAPV4.transactionFinish(marketPid, object : IAPV4.IAPV4TransactionFinishListener {
            override fun onIAPV4TransactionFinish(result: ResultAPI, marketPid: String) {
                answer = result
            }
        })
        return await { answer }
    }

    override fun close() {
        HiveActivity.onDestroy(activity)
        HiveLifecycle.onReset()
        idle()
        Configuration.mirrorUrl = mirrorUrl
        Configuration.appId = appId
        server.stop()
    }

    companion object {
        fun idle() = shadowOf(Looper.getMainLooper()).idle()

        /** Lets the main looper and the SDK's worker threads run until value answers. */
        fun <T> await(timeoutMs: Long = 10000, value: () -> T?): T {
            val end = System.currentTimeMillis() + timeoutMs
            while (System.currentTimeMillis() < end) {
                idle()
                value()?.let { return it }
                Thread.sleep(10)
            }
            fail("no answer within $timeoutMs ms")
            throw IllegalStateException()
        }
    }
}
