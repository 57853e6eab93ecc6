/*
 * Wraps the JDK cipher and digest factories so that any exception becomes a logged warning and a
 * null result. encrypt and decrypt share run and differ only in the cipher mode they pass.
 */
package com.prilerex.hivecore

import java.security.MessageDigest
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/** Hashes and AES-128 (CBC, zero IV, PKCS#5/7 padding). Failures give null. */
object Crypto {
    enum class HashType(val value: String) {
        MD5("MD5"),
        SHA1("SHA-1"),
        SHA256("SHA-256"),
        SHA384("SHA-384"),
        SHA512("SHA-512")
    }

    enum class CryptoType(val transformation: String) {
        AES128("AES/CBC/PKCS5Padding")
    }

    fun encrypt(type: CryptoType, key: ByteArray, plain: ByteArray): ByteArray? = run(type, Cipher.ENCRYPT_MODE, key, plain)

    fun decrypt(type: CryptoType, key: ByteArray, encrypted: ByteArray): ByteArray? = run(type, Cipher.DECRYPT_MODE, key, encrypted)

    private fun run(type: CryptoType, mode: Int, key: ByteArray, input: ByteArray): ByteArray? = try {
        Cipher.getInstance(type.transformation).run {
            // The IV is always 16 zero bytes, so decrypt needs only the same key. The key length
            // picks the AES size, and any length other than 16, 24 or 32 bytes fails.
            init(mode, SecretKeySpec(key, "AES"), IvParameterSpec(ByteArray(16)))
            // Padding rounds up to whole 16-byte blocks: 20 plain bytes give 32 encrypted ones.
            doFinal(input)
        }
    } catch (e: Exception) {
        Logger.coreLog("[Crypto] $type exception : $e", Logger.LogType.Warning)
        null
    }

    fun createHash(algorithm: String, data: ByteArray): ByteArray? = try {
        MessageDigest.getInstance(algorithm).digest(data)
    } catch (e: Exception) {
        Logger.coreLog("[Crypto] createHash($algorithm) exception : $e", Logger.LogType.Warning)
        null
    }
}
