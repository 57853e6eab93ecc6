/*
 * Keeps push settings as strings in Property, schedules local pushes as AlarmManager broadcasts
 * and owns the remote push service. registerLocalPush sets an alarm whose PendingIntent carries
 * the push as JSON, and records the push under its noticeID in the LOCAL_PUSHES JSON.
 * LocalPushReceiver hands the push back to onLocalPushTime, which drops the record and then may
 * show a notification, send the push's broadcast and tell the game's callback. Whether the
 * notification shows depends on isRunning, which onResume and onPause toggle, and on the stored
 * on-running flag. The remote service is created on the first initialize and gets the resume,
 * pause and destroy calls after that.
 */
package com.galvivo.push

import android.app.Activity
import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import androidx.core.app.NotificationCompat
import com.prilerex.hivecore.HiveCoreInitProvider
import com.galvivo.PlatformHelper
import com.galvivo.Push
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.base.Property
import com.galvivo.platformhelper.PlatformHelperImpl
import com.galvivo.push.adm.ADM
import com.galvivo.standalone.HiveLifecycle
import org.json.JSONObject

/**
 * Push settings (kept in Property), local pushes (alarms that show a notification at their time,
 * through [LocalPushReceiver]) and the remote push service of the market.
 */
object PushImpl {

    enum class RemotePushType { AMAZON }

    enum class RemotePushInfoType { Notice, Night }

    /** The game's listener of pushes received while it runs. */
    interface PushCallback {
        fun onReceivedGCMPush(unPushID: Int, unremainPushMessage: Int)
        fun onReceivedLocalPush(unPushID: Int, unremainPushMessage: Int)
    }

    private const val CHANNEL_ID = "HIVE_PUSH"
    internal const val EXTRA_LOCAL_PUSH = "localPush"

    private var remotePush: BaseRemotePush? = null
    private var c2sPushCallback: PushCallback? = null
    /** An activity of the app is resumed. */
    private var isRunning = false

    /**
     * Both getters are read on every use rather than cached.
     */
    private val property get() = Property.INSTANCE
    private val context: Context get() = HiveCoreInitProvider.initContext

    /**
     * Every setting write flushes the whole property store.
     */
    private fun save(key: String, value: String) {
        property.setValue(key, value)
        property.writeProperties()
    }

    fun setC2SPushCallback(callback: PushCallback?) {
        c2sPushCallback = callback
    }

    // Push on/off: 0 and 2 (PUSH_FALSE, USER_FALSE) are off, anything else on.
    fun setPush(isPush: Int) = save(PushKeys.USE_PUSH, if (isPush == 0 || isPush == 2) "0" else "1")

    /**
     * Anything but "0", including an unset value, counts as on.
     */
    fun getPush(): Int = if (property.getValue(PushKeys.USE_PUSH) == "0") 0 else 1

    /**
     * The Amazon token wins when both are stored.
     */
    fun getRegistrationId(): String? =
        property.getValue(PushKeys.REGID_AMAZON) ?: property.getValue(PushKeys.REGID_FCM)

    // Whether pushes are shown while the app runs.
    private fun isOn(key: String) = property.getValue(key).let { it == "1" || it == "true" }

    /**
     * Sets both flags, each with its own write.
     */
    fun setOperationOnRunning(isOnRunning: Boolean) {
        setOperationLocalPushOnRunning(isOnRunning)
        setOperationRemotePushOnRunning(isOnRunning)
    }

    fun setOperationLocalPushOnRunning(isOnRunning: Boolean) =
        save(PushKeys.IS_LOCAL_ENABLED_ON_RUNNING, if (isOnRunning) "1" else "0")

    fun setOperationRemotePushOnRunning(isOnRunning: Boolean) =
        save(PushKeys.IS_REMOTE_ENABLED_ON_RUNNING, if (isOnRunning) "1" else "0")

    fun getOperationLocalPushOnRunning(): Int = if (isOn(PushKeys.IS_LOCAL_ENABLED_ON_RUNNING)) 1 else 0

    fun getOperationRemotePushOnRunning(): Int = if (isOn(PushKeys.IS_REMOTE_ENABLED_ON_RUNNING)) 1 else 0

    /**
     * isOn needs "1" or "true", so an unset flag reports off.
     */
    fun getForegroundPush(listener: Push.PushSettingListener) {
        val pushSetting = Push.PushSetting(
            isOn(PushKeys.IS_REMOTE_ENABLED_ON_RUNNING),
            isOn(PushKeys.IS_LOCAL_ENABLED_ON_RUNNING)
        )
        listener.onPushSetting(ResultAPI(), pushSetting)
    }

    /**
     * The values are written first and then read back, so the listener gets what was stored.
     */
    fun setForegroundPush(pushSetting: Push.PushSetting, listener: Push.PushSettingListener) {
        setOperationRemotePushOnRunning(pushSetting.isRemotePushEnabledWhileRunning)
        setOperationLocalPushOnRunning(pushSetting.isLocalPushEnabledWhileRunning)
        getForegroundPush(listener)
    }

    // Agreement to notices (default yes) and to night-time notices (default no).
    fun getRemotePush(type: RemotePushInfoType): Boolean = when (type) {
        // Anything but "false", including unset, counts as agreed; night needs an explicit "true".
        RemotePushInfoType.Notice -> property.getValue(PushKeys.IS_AGREE_NOTICE) != "false"
        RemotePushInfoType.Night -> property.getValue(PushKeys.IS_AGREE_NIGHT) == "true"
    }

    fun getRemotePush(listener: Push.RemotePushListener) {
        listener.onPushToken(
            ResultAPI(),
            Push.RemotePush(getRemotePush(RemotePushInfoType.Notice), getRemotePush(RemotePushInfoType.Night))
        )
    }

    fun setRemotePush(remotePush: Push.RemotePush?, listener: Push.RemotePushListener) {
        // A null setting stores nothing; the listener gets INVALID_PARAM with a default
        // RemotePush.
        if (remotePush == null) {
            listener.onPushToken(ResultAPI(ResultAPI.INVALID_PARAM, "remotePush is null"), Push.RemotePush())
            return
        }
        // Set without its own flush; the save on the next line writes both values at once.
        property.setValue(PushKeys.IS_AGREE_NOTICE, remotePush.isAgreeNotice.toString())
        save(PushKeys.IS_AGREE_NIGHT, remotePush.isAgreeNight.toString())
        getRemotePush(listener)
    }

    // Local pushes

    private fun localPushes(): JSONObject =
        property.getValue(PushKeys.LOCAL_PUSHES)?.let { runCatching { JSONObject(it) }.getOrNull() } ?: JSONObject()

    /**
     * The request code is the noticeID, so each notice has its own PendingIntent. A null push
     * leaves out the extra, which cancel does not need, since PendingIntent matching ignores
     * extras.
     */
    private fun alarmIntent(context: Context, noticeID: Int, localPush: Push.LocalPush?): PendingIntent {
        val intent = Intent(context, LocalPushReceiver::class.java)
        localPush?.let { intent.putExtra(EXTRA_LOCAL_PUSH, it.toJSON().toString()) }
        // FLAG_UPDATE_CURRENT puts the newest push's JSON into an existing intent; FLAG_IMMUTABLE
        // is added from API 23 on.
        val flags = PendingIntent.FLAG_UPDATE_CURRENT or (if (Build.VERSION.SDK_INT >= 23) PendingIntent.FLAG_IMMUTABLE else 0)
        return PendingIntent.getBroadcast(context, noticeID, intent, flags)
    }

    /** Shows [localPush] after its `after` seconds; a push with the same noticeID is replaced. */
    fun registerLocalPush(localPush: Push.LocalPush, listener: Push.LocalPushListener) {
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // after is in seconds on the elapsed-since-boot clock: after = 60 fires at
        // elapsedRealtime() + 60000 ms, waking the device if needed.
        alarmManager.set(
            AlarmManager.ELAPSED_REALTIME_WAKEUP,
            SystemClock.elapsedRealtime() + localPush.after * 1000,
            alarmIntent(context, localPush.noticeID, localPush)
        )
        // JSONObject.put replaces an earlier record with the same noticeID key.
        save(PushKeys.LOCAL_PUSHES, localPushes().put(localPush.noticeID.toString(), localPush.toJSON()).toString())
        listener.onRegisterLocalPush(ResultAPI(), localPush)
    }

    /** Cancels the local push [noticeID], and removes its notification if it was shown. */
    fun unregisterLocalPush(noticeID: Int) {
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // Cancels the alarm, then any notification already shown under the same id.
        alarmManager.cancel(alarmIntent(context, noticeID, null))
        (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).cancel(noticeID)
        val pushes = localPushes()
        // Storage is rewritten only when the id was actually recorded.
        if (pushes.remove(noticeID.toString()) != null) save(PushKeys.LOCAL_PUSHES, pushes.toString())
    }

    fun unregisterLocalPushes(noticeIDs: ArrayList<Int>?) {
        noticeIDs?.forEach { unregisterLocalPush(it) }
    }

    fun unregisterAllLocalPush() {
        // Keys are copied into a list first; keys that do not parse as an Int are skipped.
        localPushes().keys().asSequence().toList().forEach { key -> key.toIntOrNull()?.let { unregisterLocalPush(it) } }
    }

    /** The time of a local push has come (from [LocalPushReceiver]). */
    internal fun onLocalPushTime(context: Context, localPush: Push.LocalPush) {
        // The record is dropped before the checks below, so a fired push leaves storage even when
        // pushes are off.
        val pushes = localPushes()
        pushes.remove(localPush.noticeID.toString())
        save(PushKeys.LOCAL_PUSHES, pushes.toString())

        // With pushes off there is no notification, no broadcast and no callback.
        if (getPush() == 0) return
        // Shown when no activity is resumed, or while one is resumed only if the on-running flag
        // for local pushes is set.
        if (!isRunning || isOn(PushKeys.IS_LOCAL_ENABLED_ON_RUNNING)) showNotification(context, localPush)
        if (localPush.broadcastAction.isNotEmpty()) {
            // setPackage keeps the broadcast inside this app; each JSON field goes in as a string
            // extra.
            val broadcast = Intent(localPush.broadcastAction).setPackage(context.packageName)
            localPush.toJSON().let { json -> json.keys().forEach { broadcast.putExtra(it, json.opt(it)?.toString()) } }
            context.sendBroadcast(broadcast)
        }
        // The count is the pushes still recorded after this one was removed.
        c2sPushCallback?.onReceivedLocalPush(localPush.noticeID, pushes.length())
    }

    private fun showNotification(context: Context, localPush: Push.LocalPush) {
        // Notification channels exist from API 26; creating an existing channel again does not
        // create a second one.
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(NotificationChannel(CHANNEL_ID, CHANNEL_ID, NotificationManager.IMPORTANCE_DEFAULT))
        }
        // The push's own icon, else the SDK's notification icon, else the app's icon.
        val resources = context.resources
        // getIdentifier returns 0 when nothing is found, which moves the choice to the next
        // fallback.
        var icon = if (localPush.icon.isEmpty()) 0 else resources.getIdentifier(localPush.icon, "drawable", context.packageName)
        if (icon == 0) icon = resources.getIdentifier("ic_c2s_notification_small_icon", "drawable", context.packageName)
        if (icon == 0) icon = context.applicationInfo.icon
        if (icon == 0) icon = android.R.drawable.sym_def_app_icon

        // A tap opens the app; its "active" URI comes to the SDK as the intent's "action" extra.
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName) ?: Intent()
        // Added only when the push has an active URI.
        if (localPush.active.isNotEmpty()) launch.putExtra("action", localPush.active)
        val flags = PendingIntent.FLAG_UPDATE_CURRENT or (if (Build.VERSION.SDK_INT >= 23) PendingIntent.FLAG_IMMUTABLE else 0)

        var defaults = 0
        // A push gets either sound or vibration by its type, and an unset USE_SOUND or USE_VIB
        // counts as allowed.
        if (localPush.type == "sound" && property.getValue(PushKeys.USE_SOUND) != "0") defaults = defaults or NotificationCompat.DEFAULT_SOUND
        if (localPush.type == "vibration" && property.getValue(PushKeys.USE_VIB) != "0") defaults = defaults or NotificationCompat.DEFAULT_VIBRATE

        val builder = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(icon)
            .setContentTitle(localPush.title)
            .setContentText(localPush.msg)
            .setTicker(localPush.ticker)
            .setDefaults(defaults)
            .setAutoCancel(true)
            .setContentIntent(PendingIntent.getActivity(context, localPush.noticeID, launch, flags))
        // A long message expands the notification; otherwise only msg shows.
        if (localPush.bigmsg.isNotEmpty()) builder.setStyle(NotificationCompat.BigTextStyle().bigText(localPush.bigmsg))
        // parseColor throws on an empty or malformed color, and the default color is then kept.
        runCatching { builder.setColor(Color.parseColor(localPush.icon_color)) }
        // The noticeID as notification id lets unregisterLocalPush cancel it.
        manager.notify(localPush.noticeID, builder.build())
    }

    /** Asks the user to allow notifications (Android 13 and later). */
    fun requestPushPermission() {
        // POST_NOTIFICATIONS is a runtime permission only from API 33, so older versions ask
        // nothing.
        if (Build.VERSION.SDK_INT < 33) return
        PlatformHelperImpl.requestUserPermissions(
            listOf("android.permission.POST_NOTIFICATIONS"),
            object : PlatformHelper.RequestUserPermissionsListener {
                override fun onRequestUserPermissions(result: ResultAPI?, granted: List<String?>?, denied: List<String?>?) {
                    LoggerImpl.d(Push.TAG, "requestPushPermission: $result granted: $granted denied: $denied")
                }
            })
    }

    // Remote push

    fun initialize(userSenderIDs: Array<String>?, cachedAccount: HiveLifecycle.HiveAccount?) {
        // Created on the first call and reused after that; each call initializes it again.
        val push = remotePush ?: ADM(context, RemotePushType.AMAZON).also { remotePush = it }
        push.initialize(userSenderIDs, cachedAccount)
    }

    // The device token is registered with the push service only; this build sends it to no server
    // of its own, so sign-in, sign-out, server and language changes have nothing to update.
    fun onLogin() {}

    fun onLogout() {}

    fun onUpdateServerId() {}

    fun onUpdateGameLanguage() {}

    // Activity lifecycle

    fun onCreate(activity: Activity, savedInstanceState: Bundle?) {}

    fun onNewIntent(activity: Activity, intent: Intent?) {}

    fun onStart(activity: Activity) {}

    /**
     * Marks the app as in the foreground before the remote service hears of it.
     */
    fun onResume(activity: Activity) {
        isRunning = true
        remotePush?.onResume(activity)
    }

    fun onPause(activity: Activity) {
        isRunning = false
        remotePush?.onPause(activity)
    }

    fun onStop(activity: Activity) {}

    fun onDestroy(activity: Activity) {
        // The remote service is kept here, so a later initialize does not create a new one.
        remotePush?.onDestroy()
    }
}
