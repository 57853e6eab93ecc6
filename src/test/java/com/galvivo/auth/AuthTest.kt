/*
 * Runs the v1 Auth flow against a local server: initialize, a guest login, then logout. Each
 * callback is awaited by idling Robolectric's main looper. After login, the v1 account's vid
 * equals the player id that AuthV4Impl holds, so both layers see the same player.
 */
package com.galvivo.auth

import android.os.Looper
import com.galvivo.Auth
import com.galvivo.ResultAPI
import com.galvivo.authv4.AuthV4Impl
import com.daldavel.towerdefenseplus.normal2.freefull.google.global.android.common.StartApp
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.server.HiveStandInServer

/** Auth v1 from the app's start, the way the game's older modules call it, against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class AuthTest {

    /**
     * Saved so stop() can put back the handler the test began with, whatever the launched app
     * installs.
     */
    private val handler = Thread.getDefaultUncaughtExceptionHandler()
    private lateinit var server: HiveStandInServer

    @Before
    fun start() {
        server = HiveStandInServer.start()
        StartApp.launch(server)
    }

    @After
    fun stop() {
        Thread.setDefaultUncaughtExceptionHandler(handler)
        server.stop()
    }

    /**
     * Calls the API with a callback that records each answer, then idles the main looper every 5
     * ms for up to 10 seconds until an answer arrives. Asserting exactly one answer also catches a
     * second answer that came in before the wait ended.
     */
    private fun <T> await(call: ((T) -> Unit) -> Unit): T {
        val answers = mutableListOf<T>()
        call { answers += it }
        val end = System.currentTimeMillis() + 10_000
        while (answers.isEmpty() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        assertEquals(1, answers.size)
        return answers[0]
    }

    @Test
    fun guestLoginGivesAnAccountThatLogoutRemoves() {
        val init: Auth.AuthInitResult? = await { done -> Auth.initialize { result, initResult -> assertTrue(result.isSuccess); done(initResult) } }
        // A fresh start has no stored session, so initialize succeeds but reports the player as
        // not authorized.
        assertEquals(false, init!!.isAuthorized)

        val account: Auth.Account? = await { done ->
            Auth.login(Auth.LoginType.GUEST) { result, _, current, _ -> assertTrue(result.toString(), result.isSuccess); done(current) }
        }
        // The v1 account's vid is the v4 player id written as a string.
        assertEquals(AuthV4Impl.getPlayerInfo()!!.playerId.toString(), account!!.getVid())
        assertEquals(Auth.LoginType.GUEST, Auth.getLoginType())

        val result: ResultAPI = await { done ->
            Auth.logout(object : Auth.AuthLogoutListener {
                override fun onAuthLogout(result: ResultAPI) = done(result)
            })
        }
        assertTrue(result.isSuccess)
        assertNull(Auth.getAccount())
    }
}
