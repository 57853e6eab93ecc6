package com.galvivo.base

import android.app.Activity
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.prilerex.hivecore.HiveCoreInitProvider
import com.prilerex.hivecore.Platform
import com.prilerex.hivecore.StringUtil
import com.galvivo.HiveActivity
import com.galvivo.MarketGooglePlay
import com.galvivo.analytics.logger.LoggerImpl
import org.json.JSONObject
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

/**
 * Facts about the device and the app, and small platform helpers. Values that Kotlin callers read
 * both as properties and through getters are offered in both forms.
 */
object Android {
    /**
     * Key into the hwIds map.
     */
    const val HW_IDS_DEVICE_TOKEN = "device_token"

    private val context: Context
        get() = HiveCoreInitProvider.initContext

    private val packageInfo
        get() = context.packageManager.getPackageInfo(context.packageName, 0)

    /**
     * Without the renamed getter, the property's JVM getter getAppVersion() would clash with the
     * function of the same name; the same applies to the properties below.
     */
    @get:JvmName("appVersionProperty")
    val appVersion: String
        get() = getAppVersion()

    fun getAppVersion(): String = packageInfo.versionName ?: ""

    /**
     * longVersionCode exists from API 28; below that the int versionCode is read, which is
     * deprecated there.
     */
    @Suppress("DEPRECATION")
    val appVersionCode: Long
        get() = if (Build.VERSION.SDK_INT >= 28) packageInfo.longVersionCode else packageInfo.versionCode.toLong()

    @get:JvmName("countryProperty")
    val country: String
        get() = getCountry()

    /**
     * A null from Platform becomes an empty string, never null.
     */
    fun getCountry(): String = Platform.getCountry() ?: ""

    @get:JvmName("languageProperty")
    val language: String
        get() = getLanguage()

    fun getLanguage(): String = Platform.getLanguage() ?: ""

    @get:JvmName("deviceModelProperty")
    val deviceModel: String
        get() = getDeviceModel()

    fun getDeviceModel(): String = Platform.getDeviceModel()

    @get:JvmName("packageNameProperty")
    val packageName: String
        get() = getPackageName()

    fun getPackageName(): String = context.packageName

    fun getOSVersion(): String = Platform.getOsVersion()

    fun getOSVersionCode(): Int = Platform.getOsAPILevel()

    fun getAndroidId(): String? = Platform.getAndroidId()

    private val googlePlay: MarketGooglePlay?
        get() = MarketProviderAdapter.getInstance(MarketProviderAdapter.ProviderType.GOOGLE_PLAY) as? MarketGooglePlay

    /** The advertising id of the last lookup (made on each resume), or null before one succeeded. */
    fun getAdvertisingId(): String? = googlePlay?.getAdvertisingId(context)

    /**
     * Null when the Google Play market adapter cannot be created or is not a MarketGooglePlay.
     */
    fun isLimitAdTracking(): Boolean? = googlePlay?.getIsLimitAdTracking(context)

    /** The phone number is no longer read. */
    @Suppress("DEPRECATION")
    fun getMobileDeviceNumber(): String? = Platform.getMdn()

    @Suppress("DEPRECATION")
    fun internalGetMobileDeviceNumber(): String? = Platform.getMdn()

    /** True when an "su" binary is found on the usual paths. */
    fun isRooting(): Boolean =
        listOf("/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/sd/xbin/su", "/data/local/su")
            .any { File(it).exists() }

    /** "true" when the build looks like an emulator's, else "false". */
    fun isEmulator(): String = (Build.FINGERPRINT.startsWith("generic") || Build.FINGERPRINT.contains("emulator") ||
            Build.MODEL.contains("Emulator") || Build.MODEL.contains("Android SDK built for") ||
            Build.HARDWARE == "goldfish" || Build.HARDWARE == "ranchu" || Build.PRODUCT.startsWith("sdk")).toString()

    /**
     * Volatile so a map set on one thread is seen by readers on others; the map is replaced whole,
     * never changed in place.
     */
    @Volatile
    private var hwIds: Map<String, Boolean>? = null

    /** Per hardware id (such as [HW_IDS_DEVICE_TOKEN]) whether it may be collected, once the server said so. */
    fun getHwIds(): Map<String, Boolean>? = hwIds

    fun setHwIds(ids: Map<String, Boolean>?) {
        hwIds = ids
    }

    /**
     * Whether Google Play services (at least [minVersion], when above 0) are usable; with
     * [showErrorDialog] and an activity, the user is shown how to fix it.
     */
    fun isGooglePlayServicesAvailable(context: Context, showErrorDialog: Boolean, minVersion: Int = 0): Boolean {
        val api = GoogleApiAvailability.getInstance()
        val status = if (minVersion > 0) api.isGooglePlayServicesAvailable(context, minVersion) else api.isGooglePlayServicesAvailable(context)
        // The dialog appears only for an Activity and a user-resolvable error; the result is false
        // either way.
        if (status != ConnectionResult.SUCCESS && showErrorDialog && context is Activity && api.isUserResolvableError(status)) {
            runOnMainThread { api.getErrorDialog(context, status, 0)?.show() }
        }
        return status == ConnectionResult.SUCCESS
    }

    fun runOnMainThread(runnable: Runnable) {
        // On the main thread the runnable runs right away, before this returns; otherwise it is
        // queued.
        if (Looper.myLooper() == Looper.getMainLooper()) runnable.run() else Handler(Looper.getMainLooper()).post(runnable)
    }

    /** Runs [callable] on another thread; when it has not finished after [timeoutMs], [onTimeout] runs. */
    fun <T> executeAsync(callable: Callable<T>, timeoutMs: Int, onTimeout: () -> Unit) {
        // A fresh executor per call; shutting it down after submit lets its thread end once the
        // task is done, without stopping the task.
        val executor = Executors.newSingleThreadExecutor()
        val future = executor.submit(callable)
        executor.shutdown()
        // A separate thread waits so the caller is never blocked by the timeout.
        Thread {
            try {
                future.get(timeoutMs.toLong(), TimeUnit.MILLISECONDS)
            } catch (e: TimeoutException) {
                // cancel(true) interrupts the task, but a callable that ignores interruption keeps
                // running; onTimeout runs regardless.
                future.cancel(true)
                onTimeout()
            } catch (e: Exception) {
                // A failure inside the callable is only logged, and onTimeout is not called.
                LoggerImpl.w("[Android] executeAsync exception : $e")
            }
        }.start()
    }

    /** Java serialization of [obj] as hex text. */
    fun serialize(obj: Any): String = ByteArrayOutputStream().use { bytes ->
        ObjectOutputStream(bytes).use { it.writeObject(obj) }
        StringUtil.toHexString(bytes.toByteArray())
    }

    /**
     * Reverse of serialize; readObject throws when the hex is malformed or the stored class is not
     * on the classpath.
     */
    fun deserialize(hexString: String): Any? =
        ObjectInputStream(ByteArrayInputStream(StringUtil.toHexByteArray(hexString))).use { it.readObject() }

    /** Closes the game: finishes the recent activity and every activity of its task. */
    fun finish() {
        // Does nothing until an activity was initialized; finishAffinity is run on the main
        // thread.
        if (HiveActivity.isActivityInitialized()) HiveActivity.getRecentActivity().let { runOnMainThread { it.finishAffinity() } }
    }

    /** The string at [key], or [default] when it is missing or JSON null. */
    fun JSONObject.jsonOptString(key: String, default: String): String =
        if (isNull(key)) default else optString(key, default)
}
