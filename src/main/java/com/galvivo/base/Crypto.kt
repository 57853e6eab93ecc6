/*
 * Wraps the hivecore crypto library for AES encryption and decryption, and adds RSA public-key
 * encryption. AES calls hash the key with the chosen hash type and use the first 16 hex characters
 * of that hash as the key. Output ciphertext is Base64-encoded, and input ciphertext is
 * Base64-decoded. The String overloads convert through UTF-8 and fall back to an empty string. RSA
 * parses a PEM or bare Base64 public key and returns Base64 ciphertext.
 */
package com.galvivo.base

import android.util.Base64
import com.prilerex.hivecore.Logger
import com.prilerex.hivecore.StringUtil
import java.security.KeyFactory
import java.security.PublicKey
import java.security.spec.X509EncodedKeySpec
import javax.crypto.Cipher

object Crypto {
	/**
	 *  RSA, AES System
	 * */
	fun encryptAES(cryptoHashType: com.prilerex.hivecore.Crypto.HashType, cryptoKey: String, plainText: String) : String {
		// Returns an empty string when encryption fails, so an empty result may mean failure.
		return encryptAES(cryptoHashType, cryptoKey, plainText.toByteArray(Charsets.UTF_8), 4)?.toString(Charsets.UTF_8) ?: ""
	}
	fun encryptAES(cryptoHashType: com.prilerex.hivecore.Crypto.HashType, cryptoKey: String, plainText: ByteArray, base64Flag: Int): ByteArray? = encryptAES(cryptoHashType, cryptoKey.toByteArray(Charsets.UTF_8), plainText, base64Flag)
	fun encryptAES(cryptoHashType: com.prilerex.hivecore.Crypto.HashType, cryptoKey: ByteArray, plainText: ByteArray, base64Flag: Int): ByteArray? {
		try {
			// The hex digest is cut to 16 characters, which as UTF-8 gives 16 key bytes for
			// AES128. A digest shorter than 16 characters, such as the empty string from a failed
			// hash, makes substring throw, and the catch turns that into null.
			return createHash(cryptoHashType, cryptoKey).substring(0, 16).let {
				com.prilerex.hivecore.Crypto.encrypt(com.prilerex.hivecore.Crypto.CryptoType.AES128, it.toByteArray(Charsets.UTF_8), plainText)?.let { encrypted -> StringUtil.toBase64Encode(encrypted, base64Flag) }
			}
		} catch (e: Exception) {
			Logger.e("[Crypto] encryptAES()\ne: ${e.message}")
		}
		return null
	}

	fun decryptAES(cryptoHashType: com.prilerex.hivecore.Crypto.HashType, cryptoKey: String, cipherText: String) = decryptAES(cryptoHashType, cryptoKey, cipherText.toByteArray(Charsets.UTF_8))?.toString(Charsets.UTF_8) ?: ""
	fun decryptAES(cryptoHashType: com.prilerex.hivecore.Crypto.HashType, cryptoKey: String, cipherText: ByteArray) = decryptAES(cryptoHashType, cryptoKey.toByteArray(Charsets.UTF_8), cipherText)
	fun decryptAES(cryptoHashType: com.prilerex.hivecore.Crypto.HashType, cryptoKey: ByteArray, cipherText: ByteArray): ByteArray? {
		try {
			return createHash(cryptoHashType, cryptoKey).substring(0, 16).let {
				// Decoding uses the same flag as encryptAES, so this reverses encryptAES for the
				// same hash type and key.
				com.prilerex.hivecore.Crypto.decrypt(com.prilerex.hivecore.Crypto.CryptoType.AES128, it.toByteArray(Charsets.UTF_8), StringUtil.toBase64Decode(cipherText, 4))
			}
		} catch (e: Exception) {
			Logger.e("[Crypto] decryptAES()\ne: ${e.message}")
		}
		return null
	}

	/**
	 *  hash
	 * */
	fun createHash(cryptoHashType: com.prilerex.hivecore.Crypto.HashType, data: ByteArray) = com.prilerex.hivecore.Crypto.createHash(cryptoHashType.value, data)?.let { StringUtil.toHexString(it) } ?: ""

	/**
	 *  RSA
	 * */
	fun encryptRSA(data: String, key: String): String {
		val publicKey: PublicKey = key.toRsaPublicKey()
		// PKCS#1 padding allows at most the key size in bytes minus 11, so a 2048-bit key takes at
		// most 245 bytes. Longer input makes doFinal throw to the caller, since this method has no
		// catch.
		val cipher: Cipher = Cipher.getInstance("RSA/None/PKCS1Padding")
		cipher.init(Cipher.ENCRYPT_MODE, publicKey)
		return android.util.Base64.encodeToString(cipher.doFinal(data.toByteArray()), Base64.NO_WRAP)
	}

	/**
	 *  RSA
	 * */
	fun String.toRsaPublicKey(): PublicKey {
		val cleanKey: String = getOnlyKey(this)
		val base64key = Base64.decode(cleanKey, Base64.DEFAULT)
		return KeyFactory.getInstance("RSA").generatePublic(X509EncodedKeySpec(base64key))
	}
	/**
	 * Strips the PEM header, footer and newlines, so both PEM text and bare Base64 reach the
	 * decoder.
	 */
	fun getOnlyKey(key: String) = key.replace("-----BEGIN PUBLIC KEY-----".toRegex(), "").replace("-----END PUBLIC KEY-----".toRegex(), "").replace("\n", "").trim()
}
