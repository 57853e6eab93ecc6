/*
 * Exercises provider sign-in and AuthV4.Helper against a local server. Huawei and VK are replaced
 * by test accounts and tokens set through their SDK classes. Each test begins after a successful
 * setup. Before the server goes down, stop() clears the Huawei test account, the helper's conflict
 * info and AuthV4Impl, so no account or conflict carries over. The conflict tests build a device
 * whose Huawei account is linked to one player while the game is signed in as another, then sync,
 * switch or decline through the conflict dialog.
 */
package com.galvivo.authv4.helper

import android.app.Activity
import android.os.Looper
import android.widget.Button
import com.galvivo.AuthV4
import com.galvivo.ProviderGoogle
import com.galvivo.ResultAPI
import com.galvivo.authv4.AuthV4Impl
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.ui.HiveUiActivity
import com.huawei.hms.support.account.AccountAuthManager
import com.huawei.hms.support.account.result.AuthAccount
import com.daldavel.towerdefenseplus.normal2.freefull.google.global.android.common.StartApp
import com.vk.api.sdk.VK
import com.vk.api.sdk.auth.VKAccessToken
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import standin.server.HiveStandInServer

/** Provider sign-in, the helper's conflict handling and the Google game services, from AuthV4's public API. */
@RunWith(RobolectricTestRunner::class)
class AuthV4HelperTest {

    private val handler = Thread.getDefaultUncaughtExceptionHandler()
    private lateinit var server: HiveStandInServer
    private lateinit var game: Activity

    @Before
    fun start() {
        server = HiveStandInServer.start()
        game = StartApp.launch(server)
        // Setup is awaited here so every test starts with AuthV4 set up; only the result is kept.
        await<ResultAPI> { done ->
            AuthV4.setup(object : AuthV4.AuthV4SetupListener {
                override fun onAuthV4Setup(result: ResultAPI, isAutoSignIn: Boolean, did: String, providerTypeList: ArrayList<AuthV4.ProviderType>) = done(result)
            })
        }
    }

    @After
    fun stop() {
        AccountAuthManager.setTestAccount(null)
        AuthV4HelperImpl.cleanUpConflictInfo()
        AuthV4Impl.reset()
        Thread.setDefaultUncaughtExceptionHandler(handler)
        server.stop()
    }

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

    private fun signIn(type: AuthV4.ProviderType): Pair<ResultAPI, AuthV4.PlayerInfo?> = await { done ->
        AuthV4.signIn(type, object : AuthV4.AuthV4SignInListener {
            override fun onAuthV4SignIn(result: ResultAPI, playerInfo: AuthV4.PlayerInfo?) = done(result to playerInfo)
        })
    }

    private fun helper(call: (AuthV4.Helper.AuthV4HelperListener) -> Unit): Pair<ResultAPI, AuthV4.PlayerInfo?> = await { done ->
        call(object : AuthV4.Helper.AuthV4HelperListener {
            override fun onAuthV4Helper(result: ResultAPI, playerInfo: AuthV4.PlayerInfo?) = done(result to playerInfo)
        })
    }

    /**
     * Installs a Huawei account whose union id becomes the provider user id, with a token derived
     * from it. Calling again replaces the account that the next sign-in or connect sees.
     */
    private fun huaweiAccount(unionId: String) = AccountAuthManager.setTestAccount(AuthAccount(unionId, "Hu $unionId", "", "token-$unionId"))

    @Test
    fun providerSignInAndConnectLinkTheProviderAccountOnTheServer() {
        huaweiAccount("hw-1")
        val (result, player) = signIn(AuthV4.ProviderType.HUAWEI)
        assertTrue(result.toString(), result.isSuccess)
        assertEquals("hw-1", player!!.providerInfoData[AuthV4.ProviderType.HUAWEI]!!.providerUserId)

        // Helper sign-out ends the Huawei player's session so that a new guest player can be made
        // next.
        helper { AuthV4.Helper.signOut(it) }
        val guest = signIn(AuthV4.ProviderType.GUEST).second!!
        huaweiAccount("hw-2")
        // Connect links the hw-2 account to the signed-in guest instead of signing in as someone
        // else.
        val (connected, linked) = helper { AuthV4.Helper.connect(AuthV4.ProviderType.HUAWEI, it) }
        assertTrue(connected.toString(), connected.isSuccess)
        assertEquals("hw-2", linked!!.providerInfoData[AuthV4.ProviderType.HUAWEI]!!.providerUserId)
        // The server now signs the Huawei account in as that player.
        helper { AuthV4.Helper.signOut(it) }
        // The connect made the server link hw-2 to the guest, so Huawei sign-in now returns the
        // guest's player id.
        assertEquals(guest.playerId, signIn(AuthV4.ProviderType.HUAWEI).second!!.playerId)
    }

    @Test
    fun vkSignInRunsVksLoginInTheSdkScreen() {
        val vkAppId = ConfigurationImpl.vkAppId
        ConfigurationImpl.vkAppId = "vk-app"
        // A test token with user id 42 lets VK's login succeed here; finally restores both the
        // token and the VK app id.
        VK.setTestToken(VKAccessToken(42L, "vk-token"))
        try {
            val (result, player) = await<Pair<ResultAPI, AuthV4.PlayerInfo?>> { done ->
                AuthV4.signIn(AuthV4.ProviderType.VK, object : AuthV4.AuthV4SignInListener {
                    override fun onAuthV4SignIn(result: ResultAPI, playerInfo: AuthV4.PlayerInfo?) = done(result to playerInfo)
                })
                // VK's login runs inside the SDK's HiveUiActivity, so the activity the SDK started
                // must be created before the listener can answer.
                Robolectric.buildActivity(HiveUiActivity::class.java, shadowOf(game).nextStartedActivity).setup()
            }
            assertTrue(result.toString(), result.isSuccess)
            assertEquals("42", player!!.providerInfoData[AuthV4.ProviderType.VK]!!.providerUserId)
        } finally {
            VK.setTestToken(null)
            ConfigurationImpl.vkAppId = vkAppId
        }
    }

    @Test
    fun unavailableProviderReportsItsCode() {
        // Google and Facebook are not available in this run, and each reports a different code:
        // Google its own not-supported code, Facebook the one for an unsupported provider type.
        val (result, player) = signIn(AuthV4.ProviderType.GOOGLE)
        assertEquals(ResultAPI.Code.AuthV4GoogleNotSupported, result.code)
        assertEquals(null, player)
        val (facebook, _) = signIn(AuthV4.ProviderType.FACEBOOK)
        assertEquals(ResultAPI.Code.AuthV4NotSupportedProviderType, facebook.code)
    }

    /** A Huawei account of another player is on the device: Huawei is linked to "other", the game's player to "mine". */
    private fun deviceAccountOfAnotherPlayer(): Pair<AuthV4.PlayerInfo, AuthV4.PlayerInfo> {
        huaweiAccount("other")
        val other = signIn(AuthV4.ProviderType.HUAWEI).second!!
        helper { AuthV4.Helper.signOut(it) }
        val mine = signIn(AuthV4.ProviderType.GUEST).second!!
        assertNotEquals(other.playerId, mine.playerId)
        // The game's player gets Huawei account "mine"; the device account then goes back to
        // "other", which the server links to the first player.
        huaweiAccount("mine")
        assertTrue(helper { AuthV4.Helper.connect(AuthV4.ProviderType.HUAWEI, it) }.first.isSuccess)
        huaweiAccount("other")
        return other to mine
    }

    @Test
    fun syncReportsTheConflictingPlayerAndSwitchMovesToIt() {
        val (other, _) = deviceAccountOfAnotherPlayer()
        // Syncing with the device account finds its Huawei user linked to a different player, and
        // reports CONFLICT_PLAYER with that player.
        val (conflict, conflictPlayer) = helper { AuthV4.Helper.syncAccount(AuthV4.ProviderType.HUAWEI, it) }
        assertEquals(ResultAPI.CONFLICT_PLAYER, conflict.errorCode)
        assertEquals(other.playerId, conflictPlayer!!.playerId)

        // switchAccount uses the conflict info kept from the sync and signs in as the conflicting
        // player.
        val (switched, player) = helper { AuthV4.Helper.switchAccount(it) }
        assertTrue(switched.toString(), switched.isSuccess)
        assertEquals(other.playerId, player!!.playerId)
        assertEquals(other.playerId, AuthV4.getPlayerInfo()!!.playerId)
    }

    @Test
    fun conflictDialogKeepsTheCurrentPlayerOnNo() {
        val (_, mine) = deviceAccountOfAnotherPlayer()
        // The sync stores the conflict info that showConflict displays.
        helper { AuthV4.Helper.syncAccount(AuthV4.ProviderType.HUAWEI, it) }
        val (result, player) = helper { listener ->
            AuthV4.Helper.showConflict(listener)
            // The dialog is shown inside the SDK's activity, which has to be built before the
            // dialog can be found.
            Robolectric.buildActivity(HiveUiActivity::class.java, shadowOf(game).nextStartedActivity).setup()
            val dialog = ShadowDialog.getLatestDialog()
            assertTrue(dialog is AuthV4HelperConflictDialog && dialog.isShowing)
            dialog.findViewById<Button>(com.galvivo.ui.R.id.hive_authv4helper_dialog_no).performClick()
        }
        assertTrue(result.isSuccess)
        assertEquals(mine.playerId, player!!.playerId)
        // Choosing No also drops the conflict info, so a later switch has nothing to switch to and
        // reports AuthV4InvalidConflictInfo.
        assertEquals(ResultAPI.Code.AuthV4InvalidConflictInfo, helper { AuthV4.Helper.switchAccount(it) }.first.code)
    }

    @Test
    fun achievementsAndLeaderboardsReachTheGoogleProvider() {
        val achievement: ResultAPI? = await { done ->
            ProviderGoogle.achievementsUnlock("ach-1", object : ProviderGoogle.GoogleAchievementsListener {
                override fun onAchievementsResult(resultAPI: ResultAPI?) = done(resultAPI)
            })
        }
        // With no Google sign-in, both the achievement call and the leaderboard submit answer
        // AuthV4GoogleNeedSignIn.
        assertEquals(ResultAPI.Code.AuthV4GoogleNeedSignIn, achievement!!.code)
        val (leaderboard, _) = helper { AuthV4.Helper.leaderboardsSubmitScore("board-1", 10L, it) }
        assertEquals(ResultAPI.Code.AuthV4GoogleNeedSignIn, leaderboard.code)
    }
}
