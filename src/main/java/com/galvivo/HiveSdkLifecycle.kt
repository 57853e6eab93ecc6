/*
 * Relays Android activity callbacks and SDK lifecycle events to the SDK's feature modules: push,
 * auth, social, in-app purchase, analytics, promotion and platform helper. As an
 * OnActivityLifecycle, each activity callback forwards to several modules in a fixed order. As a
 * HiveLifecycleListener, it reacts to setup or initialize completion, sign-in, sign-out, URI and
 * reset events. onCreate records the activity in Configuration.context and chains an
 * uncaught-exception hook. onNewIntent and onResume pass an intent's data URI or "action" extra to
 * PromotionImpl and clear whatever it accepts. Analytics, promotion and push are started only in
 * onSetupFinished or onInitializeFinished.
 */
package com.galvivo

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.PersistableBundle
import android.os.Process
import com.facebook.FacebookSdk
import com.prilerex.hivecore.HiveContext
import com.prilerex.hivecore.NetworkObserver
import com.galvivo.analytics.AnalyticsImpl
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.analytics.logger.RemoteLoggerV2
import com.galvivo.auth.AuthImpl
import com.galvivo.authv4.AuthV4Impl
import com.galvivo.authv4.provider.AuthV4ProviderAdapter
import com.galvivo.base.Android
import com.galvivo.base.MarketProviderAdapter
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.iapv2.IAPV2Adapter
import com.galvivo.platformhelper.PlatformHelperImpl
import com.galvivo.promotion.PromotionImpl
import com.galvivo.push.PushImpl
import com.galvivo.social.provider.SocialV4ProviderAdapter
import com.galvivo.standalone.HiveLifecycle
import com.galvivo.ui.OnActivityLifecycle
import com.galvivo.ui.Util
import kotlin.system.exitProcess

/**
 * A singleton holds no state of its own; every effect lives in the static modules it calls.
 */
object HiveSdkLifecycle : OnActivityLifecycle(), HiveLifecycle.HiveLifecycleListener {

    override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
        Util.setOnSystemUiVisibilityChangeListener(activity.window?.decorView)

        // This is reassigned on every activity onCreate, so it always refers to the most recently
        // created activity.
        Configuration.context = activity

        PushImpl.onCreate(activity, savedInstanceState)
        AuthV4ProviderAdapter.onActivityCreated(activity, savedInstanceState)
        SocialV4ProviderAdapter.onActivityCreated(activity, savedInstanceState)

        // callback exist default uncaught exception handler
        val defaultUncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler()

        // The previous handler is captured before replacing it. Each onCreate wraps whatever
        // handler is current at that moment, so handlers installed by earlier calls remain in the
        // chain. Analytics is paused first so its pause work runs before the crash is handed on.
        Thread.setDefaultUncaughtExceptionHandler { t, e ->
            AnalyticsImpl.onPause(activity)
            if (defaultUncaughtExceptionHandler != null) {
                defaultUncaughtExceptionHandler.uncaughtException(t, e)
            } else {
                e?.printStackTrace()
                // With no earlier handler to delegate to, the process is killed directly.
                // exitProcess only runs if killProcess has not already ended it.
                Process.killProcess(Process.myPid())
                exitProcess(0)
            }
        }

        // The analytics network observer stays attached from activity creation until onSignIn
        // detaches it.
        NetworkObserver.attach(AnalyticsImpl.networkResponseObserver)
    }

    override fun onNewIntent(activity: Activity, intent: Intent?) {
        RemoteLoggerV2.onNewIntent(activity, intent)
        // Promotion
        if (intent?.dataString != null) {
            LoggerImpl.d("MainActivity","onNewIntent::intent.getDataString : ${intent.dataString}")
            val dataString = intent.dataString
            if (dataString != null && PromotionImpl.processURI(dataString)) {
                // The URI is cleared only when PromotionImpl.processURI accepts it. This prevents
                // the same URI from being processed again on a later onResume that reads the same
                // intent.
                intent.data = null
            }
        } else if (intent?.getStringExtra("action") != null) {
            LoggerImpl.d("MainActivity","onNewIntent::intent.getStringExtra(\"action\") : ${intent.getStringExtra("action")}")
            val stringExtra = intent.getStringExtra("action")
            if (stringExtra != null && PromotionImpl.processURI(stringExtra)) {
                intent.removeExtra("action")
            }
        } else {
            LoggerImpl.d("MainActivity","onNewIntent::intent has no value")
        }
        // Auth, social and push receive the intent after promotion has handled it, so they may see
        // data or the extra already removed.
        AuthV4ProviderAdapter.onActivityNewIntent(intent)
        SocialV4ProviderAdapter.onActivityNewIntent(intent)
        PushImpl.onNewIntent(activity, intent)
    }

    override fun onStart(activity: Activity) {
        AuthImpl.onStart(activity)
        AuthV4Impl.onStart(activity)
        AuthV4ProviderAdapter.onActivityStarted()
        SocialV4ProviderAdapter.onActivityStarted()
        PushImpl.onStart(activity)
    }

    override fun onResume(activity: Activity) {
        AnalyticsImpl.onResume(activity)
        // getInstance can return null, in which case IAP lifecycle forwarding is skipped here and
        // in onPause, onDestroy and onActivityResult.
        IAPV2Adapter.getInstance()?.onResume(activity)
        // The advertising info result is only logged; nothing is stored from this callback.
        MarketProviderAdapter.getInstance(MarketProviderAdapter.ProviderType.GOOGLE_PLAY)
            ?.getAdvertisingClientInfo(activity) { result, advertisingClientInfo ->
                LoggerImpl.d("MainActivity", "getAdvertisingClientInfo result: $result, advertisingClientInfo: $advertisingClientInfo")
            }
        AuthV4ProviderAdapter.onActivityResumed(activity)
        SocialV4ProviderAdapter.onActivityResumed(activity)

        PushImpl.onResume(activity)
        PromotionImpl.onResume(activity)
        RemoteLoggerV2.onResume(activity)
        // Promotion
        val intent = activity.intent
        if (intent?.dataString != null) {
            LoggerImpl.d("MainActivity","onResume::intent.getDataString : ${intent.dataString}")
            val dataString = intent.dataString
            if (dataString != null && PromotionImpl.processURI(dataString)) {
                intent.data = null
            }
        } else if (intent?.getStringExtra("action") != null) {
            LoggerImpl.d("MainActivity","onResume::intent.getStringExtra(\"action\") :${intent.getStringExtra("action")}")
            val stringExtra = intent.getStringExtra("action")
            if (stringExtra != null && PromotionImpl.processURI(stringExtra)) {
                intent.removeExtra("action")
            }
        } else {
            LoggerImpl.d("MainActivity","onResume::intent has no value")
        }
    }

    override fun onSaveInstanceState(activity: Activity, outState: Bundle) {
        AuthV4ProviderAdapter.onActivitySaveInstanceState(outState)
        SocialV4ProviderAdapter.onActivitySaveInstanceState(outState)
    }

    override fun onPause(activity: Activity) {
        AnalyticsImpl.onPause(activity)
        IAPV2Adapter.getInstance()?.onPause(activity)
        PushImpl.onPause(activity)
    }

    override fun onStop(activity: Activity) {
        AuthImpl.onStop(activity)
        AuthV4Impl.onStop(activity)
        AuthV4ProviderAdapter.onActivityStopped()
        SocialV4ProviderAdapter.onActivityStopped()
        PushImpl.onStop(activity)
    }

    override fun onDestroy(activity: Activity) {
        PushImpl.onDestroy(activity)
        IAPV2Adapter.getInstance()?.onDestroy(activity)
        AuthV4ProviderAdapter.onActivityDestroyed()
        SocialV4ProviderAdapter.onActivityDestroyed()
    }

    override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
        AuthImpl.onActivityResult(activity, requestCode, resultCode, data)
        IAPV2Adapter.getInstance()?.onActivityResult(activity, requestCode, resultCode, data)
        PlatformHelperImpl.onActivityResult(activity, requestCode, resultCode, data)
        PromotionImpl.onActivityResult(activity, requestCode, resultCode, data)
        AuthV4ProviderAdapter.onActivityResult(requestCode, resultCode, data)
        SocialV4ProviderAdapter.onActivityResult(requestCode, resultCode, data)
    }

    override fun onRequestPermissionsResult(activity: Activity, requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        AuthImpl.onRequestPermissionsResult(activity, requestCode, permissions, grantResults)
        PlatformHelperImpl.onRequestPermissionsResult(activity, requestCode, permissions, grantResults)
    }

    override fun onConfigurationChanged(activity: Activity, newConfig: android.content.res.Configuration) {
        // HiveContext is updated only when the orientation actually differs from the one its
        // resource context holds.
        if (HiveContext.resourceContext.resources.configuration.orientation != newConfig.orientation) {
            HiveContext.updateOrientation(newConfig.orientation)
        }
        PromotionImpl.onConfigurationChanged(activity, newConfig)
    }

    override fun onSetupFinished() {
        // When Hercules is enabled, its provider class must load. If it doesn't, Class.forName
        // throws, the failure is logged and Android.finish() is called, but the rest of this
        // method still runs.
        if (ConfigurationImpl.useHercules) {
            try {
                Class.forName("com.galvivo.hercules.HerculesInitProvider")
            } catch (e: Exception) {
                LoggerImpl.e("MainActivity", "[onSetupFinished] Hercules is not found. $e")
                Android.finish()
            }
        }

        // Facebook automatic event logging and advertiser ID collection are switched on only for
        // users outside the under-13 age gate. Each setting is set only if it is currently off.
        if(!ConfigurationImpl.getAgeGateU13()) {
            // Facebook SDK is optional; only touch it when it is on the classpath
            kotlin.runCatching {
                Class.forName("com.facebook.FacebookSdk")
            }.onSuccess {
                if (!FacebookSdk.getAutoLogAppEventsEnabled())  FacebookSdk.setAutoLogAppEventsEnabled(true)
                if (!FacebookSdk.getAdvertiserIDCollectionEnabled())  FacebookSdk.setAdvertiserIDCollectionEnabled(true)
            }
        }

        // The transfer-ready flag is set before initialize, matching the order used in
        // onInitializeFinished.
        AnalyticsImpl.transferReadyState = true
        AnalyticsImpl.initialize(HiveLifecycle.account.did, com.prilerex.hivecore.Configuration.analyticsId)
        PromotionImpl.initialize()
        // Push is also age-gated, using the device-token variant of the check.
        // onInitializeFinished has no age-gate checks at all and always initializes push.
        if(!ConfigurationImpl.getAgeGateU13(Android.HW_IDS_DEVICE_TOKEN)) {
            PushImpl.initialize(null, HiveLifecycle.recentHiveAccount)
        }
    }

    /**
     * Repeats the Hercules check and the analytics, promotion and push start-up from
     * onSetupFinished, but without the Facebook step and without the age gates.
     */
    override fun onInitializeFinished() {
        if (ConfigurationImpl.useHercules) {
            try {
                Class.forName("com.galvivo.hercules.HerculesInitProvider")
            } catch (e: Exception) {
                LoggerImpl.e("MainActivity", "[onInitializeFinished] Hercules is not found. $e")
                Android.finish()
            }
        }

        AnalyticsImpl.transferReadyState = true
        AnalyticsImpl.initialize(HiveLifecycle.account.did, com.prilerex.hivecore.Configuration.analyticsId)
        PromotionImpl.initialize()
        PushImpl.initialize(null, HiveLifecycle.recentHiveAccount)
    }

    override fun onSignIn(hiveAccount: HiveLifecycle.HiveAccount) {
        PushImpl.onLogin()
        PromotionImpl.setLoggedIn(true)
        PromotionImpl.requestNavigation()
        // From here the user id is chosen: a non-blank vid wins over a non-blank uid. For example,
        // vid="" and uid="42" sets "42". If both are blank or null, setCustomUserId is not called
        // at all.
        NetworkObserver.detach(AnalyticsImpl.networkResponseObserver)

        (hiveAccount.vid?.takeIf { !it.isNullOrBlank() } ?: hiveAccount.uid?.takeIf { !it.isNullOrBlank() })
            ?.let { AnalyticsImpl.setCustomUserId(it) }
        // The login funnel log and concurrent-user logging run on every sign-in, whether or not a
        // user id was set.
        AnalyticsImpl.sendUserEntryFunnelsLogs(AnalyticsImpl.FunnelsTrack.LOGIN)
        AnalyticsImpl.activateConCurrentUserLog()
    }

    override fun onSignOut() {
        PushImpl.onLogout()
        PromotionImpl.setLoggedIn(false)
        // Passing null clears the custom user id set at sign-in.
        AnalyticsImpl.setCustomUserId(null)
        AnalyticsImpl.deactivateConcurrentUserLog()
    }

    override fun onProcessUri(uri: String) {
        // Whether processURI accepted the URI is ignored here.
        PromotionImpl.processURI(uri)
    }

    override fun onReset() {
        // Only in-memory state of the two auth modules is reset.
        AuthImpl.memoryReset()
        AuthV4Impl.memoryReset()
    }

    /**
     * These callbacks are required by the base type but forward nothing.
     */
    override fun onMultiWindowModeChanged(
        activity: Activity, isInMultiWindowMode: Boolean, newConfig: android.content.res.Configuration
    ) {}
    override fun onRestart(activity: Activity) {}
    override fun onRestoreInstanceState(activity: Activity, savedInstanceState: Bundle?, persistentState: PersistableBundle?) {}
    override fun onWindowFocusChanged(activity: Activity, hasFocus: Boolean) {}
}
