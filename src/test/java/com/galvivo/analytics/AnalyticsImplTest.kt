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
        HiveCoreInitProvider.setInitContext(RuntimeEnvironment.getApplication())
        server = HiveStandInServer.start()
        mirrorUrl = Configuration.mirrorUrl
        Configuration.mirrorUrl = server.url()
        AnalyticsImpl.transferReadyState = true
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
        // A funnel step goes out once per process; the app's own steps (LOGIN...) may have gone
        // already in tests before this one, so this one is a step the app never sends.
        com.galvivo.v1.impl.AnalyticsImpl.getInstance().sendUserEntryFunnelsLogs("990", null)
        com.galvivo.v1.impl.AnalyticsImpl.getInstance().sendUserEntryFunnelsLogs("990", null)
        assertEquals(2, AnalyticsLogTransfer.remainLogCount())

        assertTrue(AnalyticsLogTransfer.sendQueuedLogs())
        val sent = server.lastRequest("analytics", "log")
        assertEquals("vid-7", sent.getJSONObject("common").getString("custom_user_id"))
        val logs = sent.getJSONArray("logs")
        assertEquals(3, logs.getJSONObject(0).getInt("stage"))
        assertEquals(990, logs.getJSONObject(1).getInt("sectionId"))
        assertEquals(0, AnalyticsLogTransfer.remainLogCount())

        server.stop()
        AnalyticsImpl.sendAnalyticsLog(JSONObject().put("category", "game_stage_fail"))
        assertFalse(AnalyticsLogTransfer.sendQueuedLogs())
        assertEquals(1, AnalyticsLogTransfer.remainLogCount())
        server = HiveStandInServer.start()
        Configuration.mirrorUrl = server.url()
        assertTrue(AnalyticsLogTransfer.sendQueuedLogs())
        assertEquals("game_stage_fail", server.lastRequest("analytics", "log").getJSONArray("logs").getJSONObject(0).getString("category"))
    }
}
