/*
 * Stores an install referrer passed in an intent and reports it to the server. onHandleIntent
 * takes the "referrer" extra, saves it under "auth.referrer" in Property, writes the properties to
 * disk, and then calls SendToReferrer. SendToReferrer does not use the intent. It builds a
 * "referrer" protocol request from the stored property, the package name and the app version. On
 * Android O and later, onCreate first puts the service in the foreground under a minimal
 * notification channel.
 */
package com.galvivo.installreferrer

import android.app.IntentService
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import com.prilerex.hivecore.HiveKeys
import com.prilerex.hiveprotocol.Protocol
import com.prilerex.hiveprotocol.activeuser.Referrer
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.base.Android
import com.galvivo.base.Property

class ReferrerService : IntentService {

    /**
     * The name passed to IntentService becomes the name of its worker thread.
     */
    constructor() : super("HiveReferrerService")

    constructor(name: String) : super(name)

    companion object {

        // Reads the referrer back from Property rather than taking it as an argument, so the
        // request carries whatever value was stored last, which may be null.
        private fun referrer(): Protocol<Referrer> {

            val field: Protocol<Referrer> = Protocol<Referrer>()
            // Network params.
            var referrer: String? = Property.INSTANCE.getValue("auth.referrer")

            // protocol variable setting.
            try {

                // 매개변수 설정.
                field.setParam(HiveKeys.KEY_api, "referrer")

                // A null package name is sent as an empty string.
                field.setParam(HiveKeys.KEY_appid, Android.getPackageName() ?: "")
                field.setParam(HiveKeys.KEY_appversion, Android.getAppVersion())

                field.setParam(HiveKeys.KEY_referrer, referrer)
            } catch (ex: Exception) {
                // If setting a parameter throws, the error is only logged, and the request is
                // still returned with the parameters set before the failure.
                LoggerImpl.w("[ReferrerService Network] referrer Exception: $ex")
            }

            return field
        }

        fun SendToReferrer(context : Context){
            Log.i("Hive", "request Send Referrer")
            // The callback is empty, so the response and any error are ignored.
            referrer().request { }
        }
    }

    override fun onCreate() {
        super.onCreate()
        // Below O, no channel is created and the service never calls startForeground.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            val channel = NotificationChannel("HIVE_SERVICE", "HIVE_SERVICE", NotificationManager.IMPORTANCE_NONE)
            manager.createNotificationChannel(channel)
            val context = applicationContext

            // getIdentifier returns 0 when no drawable has that name, which is what drives the
            // fallbacks below.
            var stat_ice_sdk = context.resources.getIdentifier(
                "ic_c2s_notification_small_icon",
                "drawable",
                context.packageName
            )

            if (stat_ice_sdk == 0) {
                stat_ice_sdk = context.resources.getIdentifier(
                    "ic_stat_ic_notification",
                    "drawable",
                    context.packageName
                )
            }

            if (stat_ice_sdk == 0) {
                // An application icon of 0 means the app declares none, so the platform's default
                // app icon is used.
                stat_ice_sdk = if (context.applicationInfo.icon == 0) {
                    android.R.drawable.sym_def_app_icon
                } else {
                    context.applicationInfo.icon
                }
            }

            val notification = NotificationCompat.Builder(this, "HIVE_SERVICE")
                .setPriority(NotificationCompat.PRIORITY_MIN)
                .setAutoCancel(true)
                .setSmallIcon(stat_ice_sdk)
                .build()
            // The id comes from the class's simple name, so every start of this service reuses the
            // same notification id.
            startForeground(this.javaClass.simpleName.hashCode(), notification)
        }
    }

    override fun onHandleIntent(intent: Intent?) {
        Log.i("Hive", "ReferrerService onHandleIntent")
        val referrer = intent?.getStringExtra("referrer")
        // A null intent, a missing extra, or a blank value such as "  " stops here, and nothing is
        // stored or sent.
        if (referrer.isNullOrBlank()) {
            Log.w("Hive", "ReferrerService - referrer is empty")
            return
        }

        val context = applicationContext

        // This must happen before SendToReferrer, because the request reads the referrer from this
        // property.
        Property.INSTANCE.setValue("auth.referrer", referrer)
        Property.INSTANCE.writeProperties()
        SendToReferrer(context)
    }
}
