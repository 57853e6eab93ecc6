/*
 * Drives each request family of the protocol layer against a local HiveStandInServer and checks
 * the typed response that comes back. Before every test a new server starts and the global
 * Configuration.mirrorUrl is pointed at it. After the test the earlier address is put back and the
 * server stops, so no test keeps another's address. Each test builds a Protocol of one request
 * type, sets parameters and headers, calls request() and reads fields of the response. Several
 * tests rely on the server keeping state between requests, such as a guest player, an uploaded
 * profile name or a recorded purchase.
 */
package com.prilerex.hiveprotocol

import android.content.Intent
import com.galvivo.base.Property
import com.galvivo.installreferrer.ReferrerService
import com.prilerex.hivecore.Configuration
import com.prilerex.hivecore.HiveCoreInitProvider
import com.prilerex.hiveprotocol.authv4.SignIn
import com.prilerex.hiveprotocol.authv4.SignInPlayer
import com.prilerex.hiveprotocol.iapv4.Market
import com.prilerex.hiveprotocol.iapv4.Purchase
import com.prilerex.hiveprotocol.profileapi.GetPlayer
import com.prilerex.hiveprotocol.profileapi.Upload
import com.prilerex.hiveprotocol.promotionv2.Badge
import com.prilerex.hiveprotocol.provision.GetMaintenance
import com.prilerex.hiveprotocol.provision.MetadataInitInteraction
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import standin.server.HiveStandInServer

/** Each request family reaches the stand-in server through the mirror URL setting, and its answer lands in the response. */
@RunWith(RobolectricTestRunner::class)
class ProtocolTest {

    private lateinit var server: HiveStandInServer
    /**
     * The address in force before the test, possibly null; stopServer puts it back so code run
     * after this suite keeps its own setting.
     */
    private var mirrorUrl: String? = null

    @Before
    fun startServer() {
        server = HiveStandInServer.start()
        mirrorUrl = Configuration.mirrorUrl
        // Every Protocol request made from here on goes to the local server, so the server has to
        // be started before its url is read.
        Configuration.mirrorUrl = server.url()
    }

    @After
    fun stopServer() {
        // Restored before stop() so the global setting comes back even if stopping the server
        // throws; this also undoes the null set by the no-address test.
        Configuration.mirrorUrl = mirrorUrl
        server.stop()
    }

    /**
     * A guest sign-in with a fixed device id; the auth test checks that a second call returns the
     * same player_id.
     */
    private fun signIn(): SignIn = Protocol<SignIn>().apply {
        setParam("appid", "app")
        setParam("did", "device-1")
    }.request()

    @Test
    fun authSignsInAGuestAndRefusesAWrongSessionToken() {
        val guest = signIn().response
        assertEquals(0, guest.resultCode)
        // Result code 0 is the success case here; the player_id and player_token from this answer
        // feed the later requests.
        val playerId = guest.contentJSONObject.getLong("player_id")

        // A local function capturing playerId, so each call sends a fresh request that differs
        // only in the Authorization header.
        fun signInPlayer(token: String) = Protocol<SignInPlayer>().apply {
            setParam("appid", "app")
            setParam("player_id", playerId)
            setHeader("Authorization", token)
        }.request().response

        val player = signInPlayer(guest.contentJSONObject.getString("player_token"))
        assertTrue(player.isSuccess)
        assertEquals(playerId, player.contentJSONObject.getLong("player_id"))
        // Signing in again from the same device returns the same player rather than a new guest.
        assertEquals(playerId, signIn().response.contentJSONObject.getLong("player_id"))

        val refused = signInPlayer("not-the-token")
        // The transport result succeeds while the server's code 7001 makes the response itself
        // unsuccessful, so these two checks test different layers.
        assertTrue(refused.result.isSuccess)
        assertEquals(7001, refused.resultCode)
        assertFalse(refused.isSuccess)
    }

    @Test
    fun provisionAnswersMaintenanceOfTheServerAndTheAppMetadata() {
        val maintenance = Protocol<GetMaintenance>().apply {
            setParam("appid", "app")
            // The server_id value MAINTENANCE is what makes the server answer with a maintenance
            // entry.
            setParam("server_id", "MAINTENANCE")
        }.request().response
        assertEquals("Maintenance", maintenance.maintenanceInfoJSONArray!!.getJSONObject(0).getString("title"))

        // Saved because the metadata request writes its answer into the global
        // Configuration.metaData, as the assertion below checks; the finally block restores it.
        val metaData = Configuration.metaData
        try {
            val metadata = Protocol<MetadataInitInteraction>().apply { setParam("appid", "app") }.request()
            assertEquals("0", metadata.opt("community"))
            assertEquals("0", Configuration.metaData!!.getString("community"))
        } finally {
            Configuration.metaData = metaData
        }
    }

    @Test
    fun promotionBadgeAnswerLandsInTheBadgeList() {
        val badge = Protocol<Badge>().apply { setParam("appid", "app") }.request().response
        assertFalse(badge.isFailure())
        assertEquals("notice", badge.badgeJsonArray!!.getJSONObject(0).getString("target"))

        // Sent without appid: the server is reached, so the result is not a failure, but it
        // refuses, so the response reports failure.
        val refused = Protocol<Badge>().request().response
        assertTrue(refused.isFailure())
        assertFalse(refused.result.isFailure())
    }

    @Test
    fun iapv4ListsMarketsAndApprovesOnlyAReceiptTheStoreSold() {
        val market = Protocol<Market>().apply { setParam("appid", "app") }.request().response
        assertTrue(market.isSuccess())
        assertEquals(2, market.marketList!!.getJSONObject(0).getInt("market_id"))

        fun purchase() = Protocol<Purchase>().apply {
            setParam("appid", "app")
            setParam("hiveiap_receipt", "receipt-1")
        }.request().response
        // Before the server knows the receipt the purchase is refused with 3001; once addPurchase
        // records receipt-1, the same request succeeds.
        assertEquals(3001, purchase().resultCode)
        server.addPurchase("receipt-1")
        assertTrue(purchase().isSuccess)
    }

    @Test
    fun profileUploadChangesWhatGetPlayerAnswers() {
        val guest = signIn().response.contentJSONObject
        val playerId = guest.getLong("player_id")
        val upload = Protocol<Upload>().apply {
            setParam("appid", "app")
            setParam("player_id", playerId)
            setParam("profile_name", "Ranger")
            // The upload is authorised with the guest's own player_token.
            setHeader("Authorization", guest.getString("player_token"))
        }.request().response
        assertTrue(upload.isSuccess)

        val players = Protocol<GetPlayer>().apply {
            setParam("appid", "app")
            // GetPlayer takes the ids as a JSONArray, here holding one id; the first entry of data
            // is that player, now carrying the uploaded name.
            setParam("player_id", JSONArray().put(playerId))
        }.request().response
        assertEquals("Ranger", players.data!!.getJSONObject(0).getString("player_name"))
    }

    @Test
    fun referrerServiceSendsTheInstallReferrer() {
        // The SDK's init provider keeps the app context, as at the app's start.
        Robolectric.setupContentProvider(HiveCoreInitProvider::class.java)
        val intent = Intent().putExtra("referrer", "utm_source=test")
        try {
            // The send may finish after startCommand returns, so the loop below polls the server
            // instead of asserting at once.
            Robolectric.buildService(ReferrerService::class.java, intent).create().startCommand(0, 1)
            var sent: JSONObject? = null
            // Up to 10 000 ms, checked every 20 ms, so about 500 checks; if nothing arrives, sent
            // stays null and sent!! fails the test.
            val deadline = System.currentTimeMillis() + 10_000
            while (sent == null && System.currentTimeMillis() < deadline) {
                Thread.sleep(20)
                sent = server.lastRequest("activeuser", "referrer")
            }
            assertEquals("utm_source=test", sent!!.getString("referrer"))
        } finally {
            // Removing the stored referrer and writing the properties back keeps it from carrying
            // into later runs.
            Property.INSTANCE.removeValue("auth.referrer")
            Property.INSTANCE.writeProperties()
        }
    }

    @Test
    fun withoutAServerAddressTheRequestFailsAsANetworkError() {
        // No server address at all; stopServer still restores the saved value afterwards.
        Configuration.mirrorUrl = null
        val response = signIn().response
        // The failure shows in the transport result, not in a server result code.
        assertTrue(response.result.isFailure)
        assertFalse(response.isSuccess)
    }
}
