/*
 * Checks what LoggerImpl writes under the "Hive" tag, as Robolectric's ShadowLog records it. Debug
 * and info lines follow Logger's enable flag, warnings print even when it is off, and an iR line
 * never reaches the log. Lines from the UI module's Logger come out through LoggerImpl too.
 */
package com.galvivo.analytics.logger

import com.prilerex.hivecore.Logger
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class LoggerImplTest {
    /**
     * Read when the test object is made, so restore() can put the shared flag back for later
     * tests.
     */
    private val enabled = Logger.logEnable

    @After
    fun restore() = Logger.setLogEnable(enabled)

    private fun hiveLogs() = ShadowLog.getLogsForTag("Hive").map { it.msg }

    @Test
    fun debugLinesFollowUseLogWhileWarningsAlwaysPrint() {
        Logger.setLogEnable(false)
        LoggerImpl.d("hidden")
        LoggerImpl.w("Auth", "always")
        Logger.setLogEnable(true)
        LoggerImpl.i("shown")
        LoggerImpl.iR("remote only")

        assertEquals(listOf("[Auth] always", "shown"), hiveLogs())
    }

    @Test
    fun uiLoggerWritesThroughLoggerImpl() {
        Logger.setLogEnable(true)
        LoggerImpl.toString() // loading LoggerImpl registers it with the UI logger
        com.galvivo.ui.Logger.dL("FileStorage", "read")

        assertEquals(listOf("[FileStorage] read"), hiveLogs())
    }
}
