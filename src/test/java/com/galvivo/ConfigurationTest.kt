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
        assertTrue(HiveLifecycle.getHiveConfigProviders()!!.getJSONObject("facebook").has("permissions"))

        Configuration.setServerId("KR")
        Configuration.setGameLanguage("zh")
        Configuration.setHttpConnectTimeout(3)
        Configuration.getConfiguration()
        try {
            assertEquals("KR", Configuration.getServerId())
            assertEquals("zh-hant", Configuration.getGameLanguage())
            assertEquals(3, Configuration.getHttpConnectTimeout())
            assertEquals(ZoneType.SANDBOX, Configuration.getZone())
        } finally {
            Configuration.setServerId("GLOBAL")
            Configuration.setGameLanguage("en")
            Configuration.setHttpConnectTimeout(8)
        }
    }
}
