package com.galvivo.push

/** Keys of the push settings in the SDK's Property file. */
object PushKeys {
    /**
     * The registration ids of Firebase Cloud Messaging and Amazon Device Messaging are stored
     * under separate keys, so each service's id is kept apart.
     */
    val REGID_FCM = "push.regid_fcm"
    val REGID_AMAZON = "push.regid_amazon"
    /** "1": push on, "0": off. */
    val USE_PUSH = "push.use_push"
    val USE_SOUND = "push.use_sound"
    val USE_VIB = "push.use_vib"
    /** "true" / "false". */
    val IS_AGREE_NOTICE = "push.is_agree_notice"
    val IS_AGREE_NIGHT = "push.is_agree_night"
    /** "1" when a push is shown while the app runs. */
    val IS_LOCAL_ENABLED_ON_RUNNING = "push.is_local_enabled_on_running"
    val IS_REMOTE_ENABLED_ON_RUNNING = "push.is_remote_enabled_on_running"
    /** The local pushes still waiting for their time: a JSON object of LocalPush JSON by noticeID. */
    val LOCAL_PUSHES = "push.local_pushes"
}
