package com.prilerex.hivecore

import android.app.Activity
import android.content.Context
import android.content.Intent
import org.json.JSONArray
import org.json.JSONObject
import com.galvivo.ui.putCI as putUiCI

/**
 * Under org.json a null value removes the key, and NaN or infinite numbers throw.
 */
fun put(json: JSONObject, key: String, value: Any?): JSONObject = json.put(key, value)

/** Like [put], but a value JSON can't take is logged and left out. */
@JvmName("putCheckInto")
fun putCheck(json: JSONObject, key: String, value: Any?): JSONObject = json.putCheck(key, value)

fun JSONObject.putCheck(key: String, value: Any?): JSONObject = try {
    // For example, Double.NaN is refused, and the object comes back unchanged.
    put(key, value)
} catch (e: Exception) {
    Logger.coreLog("putCheck($key) exception : $e", Logger.LogType.Warning)
    this
}

/** Adds the common client information (see com.galvivo.ui.putCI). */
fun JSONObject.putCI(): JSONObject = putUiCI()

/**
 * The extension and this function would both compile to putCI(JSONObject), so each needs its own
 * JVM name.
 */
@JvmName("putCIInto")
fun putCI(json: JSONObject): JSONObject = json.putCI()

/** True when both hold the same keys with similar values, in any key order. */
fun JSONObject.similar(other: Any?): Boolean {
    // Once the key counts match, checking this side's keys covers the other side too.
    if (other !is JSONObject || length() != other.length()) return false
    return keys().asSequence().all { other.has(it) && similarValue(opt(it), other.opt(it)) }
}

private fun similarValue(a: Any?, b: Any?): Boolean = when {
    // A JSONObject never matches a value of another type.
    a is JSONObject -> a.similar(b)
    // Arrays must match element by element, in the same order.
    a is JSONArray -> b is JSONArray && a.length() == b.length() && (0 until a.length()).all { similarValue(a.opt(it), b.opt(it)) }
    // Numbers compare as doubles, so 1 and 1.0 match.
    a is Number && b is Number -> a.toDouble() == b.toDouble()
    else -> a == b
}

/** Starts the activity; when no activity can take the intent, [onError] is called instead of throwing. */
fun Context.startActivityCatching(intent: Intent, onError: (Exception) -> Unit = {}) {
    try {
        startActivity(intent)
    } catch (e: Exception) {
        Logger.coreLog("startActivity($intent) exception : $e", Logger.LogType.Warning)
        onError(e)
    }
}

fun Activity.startActivityForResultCatching(intent: Intent, requestCode: Int, onError: (Exception) -> Unit = {}) {
    try {
        startActivityForResult(intent, requestCode)
    } catch (e: Exception) {
        Logger.coreLog("startActivityForResult($intent) exception : $e", Logger.LogType.Warning)
        onError(e)
    }
}
