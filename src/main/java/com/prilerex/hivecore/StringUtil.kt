package com.prilerex.hivecore

import android.util.Base64

object StringUtil {
    /**
     * Answers null when encoding throws.
     */
    fun toBase64Encode(data: ByteArray, flags: Int): ByteArray? = try {
        Base64.encode(data, flags)
    } catch (e: Exception) {
        null
    }

    /**
     * Unlike encoding, bad input throws IllegalArgumentException to the caller.
     */
    fun toBase64Decode(data: ByteArray, flags: Int): ByteArray = Base64.decode(data, flags)

    /** Lower-case hex, two digits a byte. */
    fun toHexString(data: ByteArray): String = data.joinToString("") { "%02x".format(it) }

    /** The reverse of [toHexString]; an odd last digit is dropped. */
    fun toHexByteArray(hex: String): ByteArray = ByteArray(hex.length / 2) { hex.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
}
