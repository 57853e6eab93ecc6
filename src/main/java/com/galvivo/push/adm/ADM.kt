/*
 * Connects Amazon Device Messaging to the shared remote push base class. The init block enables
 * push only when checkForAvailability accepts the ADM class name. initialize then registers with
 * ADM if needed and sets isInitializedPush, which every lifecycle hook checks first. onResume and
 * onPause tell ADMMessageHandler whether the app is in the foreground, and onDestroy unregisters
 * from ADM.
 */
package com.galvivo.push.adm

import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import com.galvivo.Push
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.base.Property
import com.galvivo.push.BaseRemotePush
import com.galvivo.push.PushImpl
import com.galvivo.push.PushKeys
import com.galvivo.standalone.HiveLifecycle

class ADM(context: Context, remotePushType: PushImpl.RemotePushType) :
    BaseRemotePush(context, remotePushType) {
    init {
        isEnablePush = checkForAvailability("com.amazon.device.messaging.ADM")
        packageName = "com.amazon.device.messaging.ADM"
    }

    override fun initialize(userSenderIDs: Array<out String>?, cachedAccount: HiveLifecycle.HiveAccount?) {
        super.initialize(userSenderIDs, cachedAccount)
        if (isEnablePush) {
            try {
                LoggerImpl.d(Push.TAG, "AmazonPush initialize;")
                val adm = com.amazon.device.messaging.ADM(context)
                // If ADM reports no support, isInitializedPush stays false, so the lifecycle hooks
                // below do nothing.
                if (adm.isSupported) {
                    LoggerImpl.d(Push.TAG, "AmazonPush adm isSupported true")
                    val registrationId = adm.registrationId
                    // Register only when there is no registration id yet or none has been stored
                    if (registrationId == null ||
                        Property.INSTANCE.getValue(PushKeys.REGID_AMAZON).isNullOrBlank()
                    ) {
                        LoggerImpl.d(Push.TAG, "AmazonPush adm startRegister")
                        adm.startRegister()
                    }
                    isInitializedPush = true
                }
            } catch (e: Exception) {
                // Any exception during setup turns off both flags, so later hooks never touch ADM.
                isEnablePush = false
                isInitializedPush = false
                LoggerImpl.d(Push.TAG, "AmazonPush initialize exception : $e")
            }
        }
    }

    override fun onResume(activity: Activity) {
        super.onResume(activity)
        if (isInitializedPush) {
            LoggerImpl.d(Push.TAG, "AmazonPush onResume;")
            val count: Int = ADMMessageHandler.getNumberOfMissedMessages()
            // The foreground flag is cleared on every resume, whether or not messages were missed.
            ADMMessageHandler.setInBackground(false)
            if (count > 0) {
                val savedMsg: String = ADMMessageHandler.getMostRecentMissedMessage()
                LoggerImpl.i(Push.TAG, "savedMsg : $savedMsg")
                val nm =
                    context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                // The notification id used here is the resource id of that drawable, so this
                // cancels only a notification posted with that id.
                nm.cancel(
                    context.resources.getIdentifier(
                        "ic_c2s_notification_small_icon",
                        "drawable",
                        context.packageName
                    )
                )
            }
        }
    }

    override fun onPause(activity: Activity) {
        if (isInitializedPush) {
            LoggerImpl.d(Push.TAG, "AmazonPush onPause;")
            // The background flag is set before the base class handles the pause.
            ADMMessageHandler.setInBackground(true)
        }
        super.onPause(activity)
    }

    override fun onDestroy() {
        super.onDestroy()
        if (isInitializedPush) {
            LoggerImpl.d(Push.TAG, "AmazonPush disablePush;")
            // The flag is reset before unregistering, so a second onDestroy call skips the
            // unregister.
            isInitializedPush = false
            com.amazon.device.messaging.ADM(context).startUnregister()
        }
    }
}
