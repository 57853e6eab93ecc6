/*
 * Tests the Configuration facade over the app's shipped config and over metadata fetched from a
 * server. Before each test, the Robolectric application is handed to HiveCoreInitProvider as the
 * init context. The first test reads the shipped values, then sets the server id, language and
 * timeout and calls getConfiguration again; the values set must survive that later read. The
 * second test points mirrorUrl at a local server and follows getMetaData through a fetch, a cached
 * answer and a forced reload. Both tests put the shared static settings back in finally blocks.
 */
package com.galvivo

import com.prilerex.hivecore.Configuration.ZoneType
import com.prilerex.hivecore.HiveCoreInitProvider
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.standalone.HiveLifecycle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import standin.server.HiveStandInServer

@RunWith(RobolectricTestRunner::class)
class ConfigurationTest {

    @Before
    fun context() = HiveCoreInitProvider.setInitContext(RuntimeEnvironment.getApplication())

    @Test
    fun readsTheShippedHiveConfigAndKeepsWhatTheGameSetsOverALaterRead() {
        assertEquals("com.daldavel.towerdefenseplus.normal2.freefull.google.global.android.common", Configuration.getAppId())
        assertEquals(ZoneType.SANDBOX, Configuration.getZone())
        assertEquals("GLOBAL", Configuration.getServerId())
        assertEquals("all", Configuration.hiveOrientation)
        assertEquals(listOf("public_profile"), Configuration.getFacebookPermissions())
        assertEquals("en", Configuration.getGameLanguage())
        // HiveLifecycle also keeps the raw provider config as JSON; the "facebook" object there
        // still has its permissions key.
        assertTrue(HiveLifecycle.getHiveConfigProviders()!!.getJSONObject("facebook").has("permissions"))

        Configuration.setServerId("KR")
        Configuration.setGameLanguage("zh")
        Configuration.setHttpConnectTimeout(3)
        // Reads the config again. The values set just above must survive this read, and the zone,
        // which was not set, stays SANDBOX.
        Configuration.getConfiguration()
        try {
            assertEquals("KR", Configuration.getServerId())
            // Setting "zh" reads back as "zh-hant", so the language is not stored as given.
            assertEquals("zh-hant", Configuration.getGameLanguage())
            assertEquals(3, Configuration.getHttpConnectTimeout())
            assertEquals(ZoneType.SANDBOX, Configuration.getZone())
        } finally {
            // These settings are static, so the shipped values are put back even when an assertion
            // fails.
            Configuration.setServerId("GLOBAL")
            Configuration.setGameLanguage("en")
            Configuration.setHttpConnectTimeout(8)
        }
    }

    @Test
    fun metadataComesFromTheServerOnceThenFromItsCacheUnlessReloadIsForced() {
        val server = HiveStandInServer.start()
        // The old mirrorUrl is saved here and restored in finally.
        val mirrorUrl = com.prilerex.hivecore.Configuration.mirrorUrl
        com.prilerex.hivecore.Configuration.mirrorUrl = server.url()
        // Answers arrive asynchronously, so they go through a blocking queue, and each step waits
        // up to 10 s for its own answer.
        val answers = java.util.concurrent.LinkedBlockingQueue<Pair<Boolean, String?>>()
        val listener = object : Configuration.GetMetaDataListener {
            override fun onGetMetaData(result: ResultAPI?, data: String?) { answers.put(result!!.isSuccess to data) }
        }
        try {
            Configuration.getMetaData("community", false, listener)
            assertEquals(true to "0", answers.poll(10, java.util.concurrent.TimeUnit.SECONDS))
            // With the server stopped, a second request without a forced reload still succeeds
            // with "0", so the first answer was cached. A forced reload then has to reach the
            // server and fails with an empty string.
            server.stop()
            Configuration.getMetaData("community", false, listener)
            assertEquals(true to "0", answers.poll(10, java.util.concurrent.TimeUnit.SECONDS))
            Configuration.getMetaData("community", true, listener)
            assertEquals(false to "", answers.poll(10, java.util.concurrent.TimeUnit.SECONDS))
        } finally {
            com.prilerex.hivecore.Configuration.mirrorUrl = mirrorUrl
            server.stop()
        }
    }
}
