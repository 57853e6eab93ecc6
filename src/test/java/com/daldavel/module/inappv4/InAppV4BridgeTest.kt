/*
 * Checks that an IAP v4 market connect started from either bridge comes back with a success result
 * and a market list of just 2. The native path uses the InAppV4 held in MainActivity's static
 * inappV4 field and waits for the JSON that IapTestSupport.toNative returns under the notifier
 * prefix. The Unity path calls the plugin singleton and waits for the first UnityPlayer message.
 * Before each test, start signs in.
 */
package com.daldavel.module.inappv4

import com.daldavel.towerdefenseplus.normal2.freefull.google.global.android.common.MainActivity
import com.galvivo.iapv4.IapTestSupport
import com.galvivo.iapv4.IapTestSupport.Companion.await
import com.unity3d.player.UnityPlayer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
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
        // A fresh support object per test, signed in before any market call and closed again in
        // stop.
        app = IapTestSupport()
        app.signIn()
    }

    @After
    fun stop() = app.close()

    @Test
    fun nativeMarketConnectAnswersThroughTheNotifier() {
        // The bridge MainActivity made at its start, as native code reaches it.
        val inAppV4 = MainActivity::class.java.getDeclaredField("inappV4").apply { isAccessible = true }.get(null) as InAppV4

        inAppV4.marketConnect(0x1234L)
        // firstOrNull gives null while nothing has reached the notifier, which await treats as no
        // answer yet.
        val answer = JSONObject(await { IapTestSupport.toNative("[InAppV4] notifyNative: ").firstOrNull() })

        assertEquals(0, answer.getJSONObject("iapResult").getInt("result"))
        assertEquals("[2]", answer.getJSONArray("marketList").toString())
        // The connect also sets the selected market, so the getter agrees with the one market
        // listed.
        assertEquals(2, inAppV4.getSelectedMarket())
    }

    @Test
    fun unityMarketConnectAnswersThroughUnitySendMessage() {
        // Cleared first, so firstOrNull below can only see this call's message.
        UnityPlayer.sentMessages.clear()

        InAppV4UnityPlugin.getInstance().CS_IapV4MarketConnectUnity("IAPV4Object", "OnMarketConnect")
        val message = await { UnityPlayer.sentMessages.firstOrNull() }

        assertEquals("IAPV4Object", message[0])
        assertEquals("OnMarketConnect", message[1])
        val answer = JSONObject(message[2])
        assertEquals(0, answer.getJSONObject("iapResult").getInt("result"))
        assertEquals("[2]", answer.getJSONArray("marketList").toString())
    }
}
