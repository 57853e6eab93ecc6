package com.galvivo.base

import android.os.Build
import android.util.Log
import com.prilerex.hivecore.Configuration
import com.prilerex.hivecore.HiveCoreInitProvider
import com.google.android.gms.security.ProviderInstaller
import com.galvivo.HiveActivity
import com.galvivo.HiveSdkLifecycle
import com.galvivo.standalone.HiveLifecycle
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class HiveInitProvider : HiveCoreInitProvider() {
	private val TAG: String = "HiveInitProvider"
    override fun onCreate(): Boolean {
	    super.onCreate()
        // Set before anything else runs so later setup sees this version.
        Configuration.sdkVersion = "4.16.3.2"



		/**
		 *  HiveActivity startHiveActivity() , finish(Or destroy), Publish context, lifecycle
		 * */
		HiveActivity.registerHiveActivityLifecycleListeners(HiveSdkLifecycle)

		/**
		 *  Activity start (before hive sdk activity) onStart intent , screenStatus, redrawn
		 * */
		HiveLifecycle.registerHiveLifecycleListeners(HiveSdkLifecycle)

        /**
		 *  initialization applicationContext
         */
		context?.let {
            Log.i(TAG, "$TAG  initialization successful")

			// Older devices may lack current TLS support, so the Play Services provider is
			// installed there; any failure is ignored and startup continues.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
				// Below Android SDK L, ProviderInstall
				// SSL Security Provider
				try {
					ProviderInstaller.installIfNeeded(it)
				} catch (e: Exception) {
					// Do Nothing
				}
			}

			// play services referrer
			Property.INSTANCE.getValue("auth.referrer")?.let {
				Log.d(TAG, "Already have referrer.")
			} ?: run {
				Log.d(TAG, "No referrer yet. Call playServiceReferrerStart()")
				// Runs off the main thread because this provider's onCreate happens during app
				// startup.
				CoroutineScope(Dispatchers.Default).launch {
					// Here `it` is the context from the outer let, since the run block takes no
					// parameter.
					referrerStartTask(it, this@HiveInitProvider)
				}
			}
        }

        return false
    }
}
