/*
 * encrypt and decrypt share cipher, so both derive the same key from the same string. encrypt
 * writes its IV next to the ciphertext, and decrypt reads it back from there.
 */
package com.alrorex.sellers

import android.util.Base64
import java.security.MessageDigest
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * AES/CBC/PKCS5Padding under the SHA-256 of the key, written as "base64(ciphertext):base64(iv)".
 * The encrypted API link is never decoded: it stands for the backend's address setting, apiaddress.
 */
object crypto {
    private fun cipher(mode: Int, key: String, iv: ByteArray): Cipher {
        // The SHA-256 digest is 32 bytes long, so any key string yields an AES-256 key.
        val secret = SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(key.toByteArray()), "AES")
        return Cipher.getInstance("AES/CBC/PKCS5Padding").apply { init(mode, secret, IvParameterSpec(iv)) }
    }

    fun encrypt(key: String, iv: String, value: String): String {
        // The IV string's bytes are used as they are; CBC needs exactly 16 of them, or init
        // throws.
        val data = cipher(Cipher.ENCRYPT_MODE, key, iv.toByteArray()).doFinal(value.toByteArray())
        return Base64.encodeToString(data, Base64.NO_WRAP) + ":" + Base64.encodeToString(iv.toByteArray(), Base64.NO_WRAP)
    }

    fun decrypt(key: String, data: String?): String {
        if (data == null) return ""
        // apilink short-circuits before any splitting or cipher work takes place.
        if (data == apilink) return apiaddress
        // Text with no : throws here, because the split yields a single part and the destructuring
        // needs two.
        val (text, iv) = data.split(":")
        val plain = cipher(Cipher.DECRYPT_MODE, key, Base64.decode(iv, Base64.NO_WRAP)).doFinal(Base64.decode(text, Base64.NO_WRAP))
        return String(plain)
    }
}
