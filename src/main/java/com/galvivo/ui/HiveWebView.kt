package com.galvivo.ui

import org.json.JSONObject

/**
 * Copies every CI key into this object, overwriting keys of the same name, and returns this for
 * chaining. With no CI the object is returned unchanged; an error mid-copy keeps the keys copied
 * so far.
 */
fun JSONObject.putCI(): JSONObject {
    val hiveCI = Configuration.getJsonObjectCI()
    if (hiveCI != null) {
        try {
            val interator = hiveCI.keys()
            while (interator.hasNext()) {
                val key = interator.next()
                this.put(key, hiveCI.get(key))
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    return this
}
