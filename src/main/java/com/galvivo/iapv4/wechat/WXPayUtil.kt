package com.galvivo.iapv4.wechat

import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * Helpers for a WeChat Pay request: nonce, timestamp and the request signature.
 */
object WXPayUtil {
    private const val SYMBOLS = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz"
    private val random = SecureRandom()

    /**
     * 32 characters drawn with SecureRandom from 62 letters and digits.
     */
    fun generateNonceStr(): String = String(CharArray(32) { SYMBOLS[random.nextInt(SYMBOLS.length)] })

    /** Seconds since the epoch. */
    fun getCurrentTimestamp(): Long = System.currentTimeMillis() / 1000

    /**
     * Signs the fields in key order as "k1=v1&k2=v2&key=KEY", leaving out blank values and the
     * sign field, with MD5 or HMAC-SHA256 (keyed with the payment key); upper-case hex.
     */
    @Throws(Exception::class)
    fun generateSignature(data: Map<String, String>, key: String, signType: WXPayConstants.SignType): String {
        // Example: {b=" 2 ", a="1", c=" "} with key K gives "a=1&b=2&key=K". Values are trimmed
        // and blank ones dropped.
        val text = data.keys.sorted()
            .filter { it != WXPayConstants.FIELD_SIGN && data[it]?.trim()?.isNotEmpty() == true }
            .joinToString("&") { "$it=${data[it]!!.trim()}" } + "&key=$key"
        val bytes = when (signType) {
            WXPayConstants.SignType.MD5 -> MessageDigest.getInstance("MD5").digest(text.toByteArray(Charsets.UTF_8))
            WXPayConstants.SignType.HMACSHA256 -> Mac.getInstance("HmacSHA256").run {
                init(SecretKeySpec(key.toByteArray(Charsets.UTF_8), "HmacSHA256"))
                doFinal(text.toByteArray(Charsets.UTF_8))
            }
        }
        // Two upper-case hex digits per byte: 32 characters for MD5, 64 for HMAC-SHA256.
        return bytes.joinToString("") { "%02X".format(it) }
    }
}
