package com.daldavel.module.inappv4

import android.view.SurfaceView
import com.daldavel.module.view.SurfaceViewWrapper
import com.galvivo.iapv4.IapTestSupport
import com.unity3d.player.UnityPlayer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The game's native code and Unity drive IAP v4 through their bridges and hear back on their own channel. */
@RunWith(RobolectricTestRunner::class)
class InAppV4BridgeTest {
    private lateinit var app: IapTestSupport

    @Before
    fun start() {
        app = IapTestSupport()
        app.setUpAndSignIn()
    }

    @After
    fun stop() = app.close()

    @Test
    fun nativeMarketConnectAnswersOnTheGameQueue() {
        System.loadLibrary("game")
        // The game's view, as MainActivity.ViewEx: events queued for the game's thread.
        val queued = mutableListOf<Runnable>()
        val view = object : SurfaceViewWrapper(SurfaceView(app.activity)) {
            override fun queueEvent(r: Runnable) {
                queued += r
            }
        }
        val inAppV4 = InAppV4(view)

        inAppV4.marketConnect(0x1234L)
        IapTestSupport.await { queued.firstOrNull() }.run()

        assertEquals(1, queued.size)
    }

    @Test
    fun unityMarketConnectAnswersThroughUnitySendMessage() {
        UnityPlayer.sentMessages.clear()

        InAppV4UnityPlugin.getInstance().CS_IapV4MarketConnectUnity("IAPV4Object", "OnMarketConnect")
        val message = IapTestSupport.await { UnityPlayer.sentMessages.firstOrNull() }

        assertEquals("IAPV4Object", message[0])
        assertEquals("OnMarketConnect", message[1])
        val answer = JSONObject(message[2])
        assertEquals(0, answer.getJSONObject("iapResult").getInt("result"))
        assertTrue(answer.getJSONArray("marketList").length() == 1 && answer.getJSONArray("marketList").getInt(0) == 2)
    }
}
