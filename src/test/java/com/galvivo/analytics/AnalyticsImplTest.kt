/*
 * Checks the analytics path against a local server. Logs given to AnalyticsImpl wait in
 * AnalyticsLogTransfer's queue while transferReadyState is false. Once it is true, sendQueuedLogs
 * posts them as one batch whose common block carries the custom user id. A send that fails leaves
 * its logs queued for the next attempt. Mirror URL, ready flag and queue are process-wide, so
 * start() and stop() drain and restore them around each test.
 */
package com.galvivo.analytics

import com.prilerex.hivecore.Configuration
import com.prilerex.hivecore.HiveCoreInitProvider
import com.galvivo.v1.impl.analytics.AnalyticsLogTransfer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import standin.server.HiveStandInServer

@RunWith(RobolectricTestRunner::class)
class AnalyticsImplTest {
    private lateinit var server: HiveStandInServer
    private var mirrorUrl: String? = null

    @Before
    fun start() {
        // The Robolectric application is handed to the SDK as its init context before any SDK call
        // below.
        HiveCoreInitProvider.setInitContext(RuntimeEnvironment.getApplication())
        server = HiveStandInServer.start()
        // The previous mirror URL is kept for stop() to put back; pointing it at the local server
        // sends the SDK's requests there.
        mirrorUrl = Configuration.mirrorUrl
        Configuration.mirrorUrl = server.url()
        // Logs that earlier tests' SDK flows queued go out first; then the queue waits (once a test
        // has run the SDK's setup, the send cycle's timer would take the logs queued below).
        AnalyticsImpl.transferReadyState = true
        // Stops when the queue is empty or a send returns false, so a failing send cannot keep the
        // loop spinning.
        while (AnalyticsLogTransfer.remainLogCount() > 0 && AnalyticsLogTransfer.sendQueuedLogs()) Unit
        AnalyticsImpl.transferReadyState = false
    }

    @After
    fun stop() {
        AnalyticsImpl.transferReadyState = false
        Configuration.mirrorUrl = mirrorUrl
        server.stop()
    }

    @Test
    fun logsReachTheAnalyticsServerInBatchesAndComeBackWhenNotDelivered() {
        AnalyticsImpl.setCustomUserId("vid-7")
        AnalyticsImpl.sendAnalyticsLog(JSONObject().put("category", "game_stage_clear").put("stage", 3))
        AnalyticsImpl.sendUserEntryFunnelsLogs(AnalyticsImpl.FunnelsTrack.AGREEMENT_POPUP)
        AnalyticsImpl.sendUserEntryFunnelsLogs(AnalyticsImpl.FunnelsTrack.AGREEMENT_POPUP)
        // Three calls went in but only two logs are queued: the second identical AGREEMENT_POPUP
        // funnel call adds nothing.
        assertEquals(2, AnalyticsLogTransfer.remainLogCount())

        AnalyticsImpl.transferReadyState = true
        assertTrue(AnalyticsLogTransfer.sendQueuedLogs())
        val sent = server.lastRequest("analytics", "log")
        assertEquals("vid-7", sent.getJSONObject("common").getString("custom_user_id"))
        val logs = sent.getJSONArray("logs")
        assertEquals(3, logs.getJSONObject(0).getInt("stage"))
        // The funnel log for AGREEMENT_POPUP arrives with section id 430, after the game log in
        // the order they were queued.
        assertEquals(430, logs.getJSONObject(1).getInt("sectionId"))
        assertEquals(0, AnalyticsLogTransfer.remainLogCount())

        // With the server down, the send returns false and the new log stays queued until a later
        // send succeeds.
        server.stop()
        AnalyticsImpl.sendAnalyticsLog(JSONObject().put("category", "game_stage_fail"))
        assertFalse(AnalyticsLogTransfer.sendQueuedLogs())
        assertEquals(1, AnalyticsLogTransfer.remainLogCount())
        // A new server may listen at another address, so the mirror URL has to be set again before
        // the retry.
        server = HiveStandInServer.start()
        Configuration.mirrorUrl = server.url()
        assertTrue(AnalyticsLogTransfer.sendQueuedLogs())
        assertEquals("game_stage_fail", server.lastRequest("analytics", "log").getJSONArray("logs").getJSONObject(0).getString("category"))
    }
}
