package com.galvivo.userengagement

import android.app.Activity
import android.content.Context
import android.os.Bundle
import com.prilerex.hivecore.HiveCoreInitProvider

/**
 * Opened by an engagement link. It keeps the link for the install report and opens the app's
 * launcher activity with it, where the SDK hands it to the engagement queue.
 */
class DeferredDeeplinkActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        intent?.dataString?.let { link ->
            preferences(this)?.edit()?.putString(KEY_DEFERRED_DEEPLINK_INFO, link)?.apply()
            packageManager.getLaunchIntentForPackage(packageName)?.let {
                // The launcher receives the same data URI this activity was opened with.
                it.data = intent.data
                startActivity(it)
            }
        }
        // This activity always finishes, with or without a link.
        finish()
    }

    companion object {
        private const val PREFERENCES = "hive_deferred_deeplink"
        private const val KEY_DEFERRED_DEEPLINK_INFO = "deferred_deeplink_info"

        private fun preferences(context: Context?) = context?.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)

        /**
         * Before the init context exists this is null, so reads give "" and removals do nothing.
         */
        private fun initContext() = if (HiveCoreInitProvider.isInitContextInitialized()) HiveCoreInitProvider.getInitContext() else null

        /**
         * A missing key or context gives "".
         */
        fun getSharedPreferencesData(key: String): String =
            preferences(initContext())?.getString(key, "") ?: ""

        fun removeSharedPreferencesData(key: String) {
            preferences(initContext())?.edit()?.remove(key)?.apply()
        }
    }
}
