/*
 * Encrypts and decrypts with AES in CBC mode, carrying the ciphertext as Base64 text. The AES key
 * comes from a hex digest of a caller-supplied string. The byte[] methods do the work, and the
 * String overloads wrap them using the platform default charset. Both directions derive the key
 * the same way and take their IV from createIv, so decryption needs the same hash type and key
 * string that encryption used.
 */
package com.galvivo.v1.base;

import android.util.Base64;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Crypto {

	public enum CryptoHashType {
		MD5("MD5"),
		SHA1("SHA-1"),
		SHA256("SHA-256"),
		SHA384("SHA-384"),
		SHA512("SHA-512");

		private String value = "";
		CryptoHashType(String value) { this.value = value; }
		public String getValue() { return value; }
	}

	public static String encryptAES(CryptoHashType hashType, String key, String plain) {
		return new String(encryptAES(hashType, key, plain.getBytes(), Base64.CRLF));
	}

	public static byte[] encryptAES(CryptoHashType hashType, String key, byte[] plain, int flags) {

		try {
			key = createHash(hashType, key.getBytes());
			// Hex digests give two characters per byte, so MD5 yields 32 characters and SHA-256
			// yields 64. Only the first 16 are kept, and as ASCII they become 16 key bytes, which
			// is AES-128.
			key = key.substring(0, 16);

			SecretKeySpec secretKeySpec = new SecretKeySpec(key.getBytes(), "AES");
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
			cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, createIv());
			byte[] encrypted = cipher.doFinal(plain);
			// flags is passed straight to Base64.encode. The String overload passes CRLF, the same
			// flag decryptAES uses when decoding.
			encrypted = Base64.encode(encrypted, flags);
			return encrypted;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public static String decryptAES(CryptoHashType hashType, String key, String encrypted) {
		return new String(decryptAES(hashType, key, encrypted.getBytes()));
	}

	public static byte[] decryptAES(CryptoHashType hashType, String key, byte[] encrypted) {

		try {
			key = createHash(hashType, key.getBytes());
			key = key.substring(0, 16);

			SecretKeySpec secretKeySpec = new SecretKeySpec(key.getBytes(), "AES");
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
			cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, createIv());
			// The input is Base64 text, so it is decoded before the cipher runs, undoing the last
			// step of encryptAES.
			byte[] decrypted = Base64.decode(encrypted, Base64.CRLF);
			decrypted = cipher.doFinal(decrypted);
			return decrypted;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public static String createHash(CryptoHashType hashType, byte[] key) {
		MessageDigest md = null;
		try {
			md = MessageDigest.getInstance(hashType.getValue());
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}

		md.update(key);
		byte[] bytes = md.digest();

		String hexKey = new String();

		if(bytes != null) {
			for(int i=0; i < bytes.length; ++i) {

				// %02x writes each byte as two lowercase hex digits, with negative bytes taken as
				// unsigned: 0x0a gives "0a" and -1 gives "ff".
				hexKey += String.format("%02x", bytes[i]);
			}
		}

		return hexKey;
	}

	// The IV is zeroed so that encryption and decryption use the same IV.
	private static AlgorithmParameterSpec createIv() {
		SecureRandom rand = new SecureRandom();
		byte[] iv = new byte[16];
		rand.nextBytes(iv);
		for(int i = 0; i < iv.length; ++i) {
			iv[i] ^= iv[i];
		}
		return new IvParameterSpec(iv);
	}
}
