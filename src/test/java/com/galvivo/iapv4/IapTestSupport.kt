package com.galvivo.iapv4

import android.app.Activity
import android.os.Looper
import com.daldavel.towerdefenseplus.normal2.freefull.google.global.android.common.MainActivity
import com.daldavel.towerdefenseplus.normal2.freefull.google.global.android.common.StartApp
import com.galvivo.AuthV4
import com.galvivo.Const
import com.galvivo.HiveActivity
import com.galvivo.IAPV4
import com.galvivo.ResultAPI
import com.galvivo.standalone.HiveLifecycle
import com.prilerex.hivecore.Configuration
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import standin.server.HiveStandInServer

/**
 * The app's side of an IAP test: the app started as the start command starts it, against the
 * stand-in server, and (signIn) the SDK set up with a guest signed in, as the game does before it
 * buys. close() brings the SDK back to a fresh start.
 */
class IapTestSupport : AutoCloseable {
    /**
     * Initialisers run in order: the server is up before the app is launched against it, and the
     * two values below are read before that launch.
     */
    val server: HiveStandInServer = HiveStandInServer.start()
    /**
     * Restored by close(), so a value changed while this app ran does not carry into the next test
     * in the process.
     */
    private val mirrorUrl = Configuration.mirrorUrl
    /**
     * Taken before the launch and reinstalled by close(), so a handler installed while the app
     * runs does not outlive the test.
     */
    private val handler = Thread.getDefaultUncaughtExceptionHandler()
    val activity: MainActivity = StartApp.launch(server)

    /**
     * Setup must succeed before the guest sign-in is asked for. Each step fails the test if it has
     * no answer within await's 10 seconds or if it answers with a failure.
     */
    fun signIn() {
        var setUp: ResultAPI? = null
        AuthV4.setup(object : AuthV4.AuthV4SetupListener {
            override fun onAuthV4Setup(result: ResultAPI, isAutoSignIn: Boolean, did: String, providerTypeList: ArrayList<AuthV4.ProviderType>) {
                setUp = result
            }
        })
        assertTrue(await { setUp }.isSuccess())
        var signedIn: ResultAPI? = null
        AuthV4.signIn(AuthV4.ProviderType.GUEST, object : AuthV4.AuthV4SignInListener {
            override fun onAuthV4SignIn(result: ResultAPI, playerInfo: AuthV4.PlayerInfo?) {
                signedIn = result
            }
        })
        assertTrue(await { signedIn }.isSuccess())
    }

    /** Runs marketConnect and returns its (first) answer. */
    fun marketConnect(): Pair<ResultAPI, ArrayList<IAPV4.IAPV4Type>?> {
        var answer: Pair<ResultAPI, ArrayList<IAPV4.IAPV4Type>?>? = null
        IAPV4.marketConnect(object : IAPV4.IAPV4MarketInfoListener {
            override fun onIAPV4MarketInfo(result: ResultAPI, iapV4TypeList: ArrayList<IAPV4.IAPV4Type>?) {
                // Only the first answer is kept, so a later callback cannot change what the test
                // sees after await has returned it.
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
        return await {
            // A store's payment screen answers with what its store gave it.
            shadowOf(activity).nextStartedActivityForResult?.let { shadowOf(activity).receiveResult(it.intent, Activity.RESULT_OK, it.intent) }
            answer
        }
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
        // The resets come before the looper runs, and the looper runs before the server stops, so
        // work they post still finds the server up.
        AuthV4.reset()
        HiveActivity.onDestroy(activity)
        HiveLifecycle.onReset()
        idle()
        Thread.setDefaultUncaughtExceptionHandler(handler)
        Configuration.mirrorUrl = mirrorUrl
        server.stop()
    }

    companion object {
        /**
         * What the app handed to the native game: its bridges log each answer as they pass it to
         * the native side (the app's hive_config, read at setup, turns logging on).
         */
        fun toNative(marker: String): List<String> =
            ShadowLog.getLogsForTag(Const.TAG).map { it.msg }.filter { it.contains(marker) }.map { it.substringAfter(marker) }

        fun idle() = shadowOf(Looper.getMainLooper()).idle()

        /** Lets the main looper and the SDK's worker threads run until value answers. */
        fun <T> await(timeoutMs: Long = 10000, value: () -> T?): T {
            // Polls about every 10 ms and runs the main looper before each try. Null means no
            // answer yet, so value cannot report a real null. With the default 10000 ms that is
            // roughly 1000 polls before the test fails.
            val end = System.currentTimeMillis() + timeoutMs
            while (System.currentTimeMillis() < end) {
                idle()
                value()?.let { return it }
                Thread.sleep(10)
            }
            fail("no answer within $timeoutMs ms")
            // fail() always throws. The compiler does not know that, so this throw only gives the
            // function an end of type Nothing.
            throw IllegalStateException()
        }
    }
}
