package com.galvivo.push

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.galvivo.Push
import org.json.JSONObject

/** Receives the alarm of a local push at its time (registered by PushImpl.registerLocalPush). */
class LocalPushReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Alarms that do not carry the serialized push are ignored.
        val json = intent.getStringExtra(PushImpl.EXTRA_LOCAL_PUSH) ?: return
        // A malformed JSON string makes JSONObject throw here.
        val localPush = Push.LocalPush().apply { toDataModel(JSONObject(json)) }
        PushImpl.onLocalPushTime(context, localPush)
    }
}
