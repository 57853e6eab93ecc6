package com.galvivo.permission

import android.os.Looper
import android.view.ViewGroup
import android.widget.TextView
import com.daldavel.towerdefenseplus.normal2.freefull.google.global.android.common.StartApp
import com.galvivo.AuthV4
import com.galvivo.Permission
import com.galvivo.ResultAPI
import com.galvivo.auth.AuthKeys
import com.galvivo.auth.UserAgreeDialog
import com.galvivo.authv4.AuthV4Impl
import com.galvivo.base.Property
import com.prilerex.hivecore.Configuration.HIVELanguage
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.server.HiveStandInServer

/** The permission notice before sign-in, for the permissions the app's manifest asks for (storage). */
@RunWith(RobolectricTestRunner::class)
class CheckPermissionTest {
    /**
     * Taken when the test instance is built, before the app starts, and put back in cleanUp so a
     * handler set during the test doesn't outlive it.
     */
    private val handler = Thread.getDefaultUncaughtExceptionHandler()
    /**
     * JUnit builds a new instance per test method, so each test gets its own server, stopped in
     * cleanUp.
     */
    private val server = HiveStandInServer.start()

    @After
    fun cleanUp() {
        Thread.setDefaultUncaughtExceptionHandler(handler)
        // Back to on, because the first test turns the view off.
        com.galvivo.Configuration.setHivePermissionViewOn(true)
        AuthV4Impl.reset()
        server.stop()
        // The stored flag is removed and written out, so the next launch again finds a player who
        // has not seen the notice.
        Property.INSTANCE.removeValue(AuthKeys.IS_CHECKED_PERMISSION)
        Property.INSTANCE.writeProperties()
    }

    /** The app's start for a player who has not seen the notice yet (StartApp.launch begins past it). */
    private fun launchUnseen() = StartApp.launch(server).also { Property.INSTANCE.removeValue(AuthKeys.IS_CHECKED_PERMISSION) }

    /** AuthV4 setup as the game calls it; the answer reads its result once it came (null before). */
    private fun setup(): () -> ResultAPI? {
        // Set by the listener whenever it answers; the returned lambda reads it, so a caller can
        // poll without waiting here.
        var answer: ResultAPI? = null
        AuthV4.setup(object : AuthV4.AuthV4SetupListener {
            override fun onAuthV4Setup(result: ResultAPI, isAutoSignIn: Boolean, did: String, providerTypeList: ArrayList<AuthV4.ProviderType>) {
                answer = result
            }
        })
        return { answer }
    }

    /**
     * Polls up to 10 s, idling the main looper between 5 ms sleeps; true only for a successful
     * answer, so a timeout or a failed setup gives false rather than throwing.
     */
    private fun finished(answer: () -> ResultAPI?): Boolean {
        val end = System.currentTimeMillis() + 10_000
        while (answer() == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        return answer()?.isSuccess == true
    }

    @Test
    fun setupShowsTheNoticeOnceAndGoesOnFromItsButtonButNotWithTheViewOff() {
        val game = launchUnseen()
        // With the view off, setup must succeed without starting any screen.
        com.galvivo.Configuration.setHivePermissionViewOn(false)
        assertTrue(finished(setup()))
        assertNull(shadowOf(game).nextStartedActivity)

        // Clears what setup kept in memory so setup runs again; the stored flag is still unset
        // because no notice was shown.
        AuthV4Impl.memoryReset()
        com.galvivo.Configuration.setHivePermissionViewOn(true)
        val answer = setup()
        // One idle lets setup start the notice; setup has not answered yet, as checked below.
        shadowOf(Looper.getMainLooper()).idle()
        val started = shadowOf(game).nextStartedActivity
        assertEquals(CheckPermission.CHECK_PERMISSION_ACTION, started.action)
        // Robolectric records started intents but doesn't run their activities, so the notice is
        // built from the recorded intent.
        val notice = Robolectric.buildActivity(UserAgreeDialog::class.java, started).setup().get()
        val res = notice.resources
        fun view(name: String) = notice.findViewById<android.view.View>(res.getIdentifier(name, "id", notice.packageName))
        val list = view("hive_permission_scroll_content_linear") as ViewGroup
        // One row, matching the single permission (storage) the manifest asks for.
        assertEquals(1, list.childCount)
        val row = list.getChildAt(0).findViewById<TextView>(res.getIdentifier("hive_permission_string_text_view", "id", notice.packageName))
        assertTrue(row.text.toString(), row.text.startsWith("Storage"))
        assertNull(answer())

        // The main button must finish the notice and let the waiting setup answer with success.
        view("hive_permission_dialog_main_button").performClick()
        assertTrue(notice.isFinishing)
        assertTrue(finished(answer))
        // After the notice was accepted, a fresh setup succeeds without starting it again.
        AuthV4Impl.memoryReset()
        assertTrue(finished(setup()))
        assertNull(shadowOf(game).nextStartedActivity)
    }

    @Test
    fun theNoticeTextsGoToAGameThatShowsItsOwn() {
        launchUnseen()
        // Reads the English texts; !! fails the test if Configuration has none.
        val data = com.galvivo.Configuration.getPermissionViewData(HIVELanguage.LanguageEN)!!
        assertEquals("The game asks for these permissions:", data.contents)
        assertEquals(listOf("Storage"), data.permissions.map { it.title })
        assertEquals(Permission.PermissionCategory.Storage, data.permissions[0].permissionCategory)
        assertEquals(listOf(Permission.PermissionCategory.Common), data.commons.map { it.permissionCategory })
    }
}
