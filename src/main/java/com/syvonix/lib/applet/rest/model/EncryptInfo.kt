package com.syvonix.lib.applet.rest.model

import android.util.Base64
import com.google.gson.Gson
import com.google.gson.JsonObject
import java.security.MessageDigest
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * An encrypted store reply: encryptData is Base64 of a 16-byte IV followed by the AES/CBC cipher
 * text of {"uuid": "...", "data": {...}}, keyed by the MD5 of the store's sdkSecret. The uuid is
 * the one the request sent.
 */
class EncryptInfo<T>(val encryptData: String? = null) {

    class DecryptInfo<T>(val uuid: String? = null, val data: T? = null)

    /**
     * A reply that does not decrypt gives an empty DecryptInfo, whose null uuid matches no request.
     */
    fun decryptInfo(secret: String, cls: Class<T>): DecryptInfo<T> {
        return try {
            val bytes = Base64.decode(encryptData, Base64.NO_WRAP)
            val key = SecretKeySpec(MessageDigest.getInstance("MD5").digest(secret.toByteArray()), "AES")
            val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
            cipher.init(Cipher.DECRYPT_MODE, key, IvParameterSpec(bytes, 0, 16))
            val json = Gson().fromJson(String(cipher.doFinal(bytes, 16, bytes.size - 16)), JsonObject::class.java)
            DecryptInfo(json.get("uuid")?.asString, Gson().fromJson(json.get("data"), cls))
        } catch (e: Exception) {
            DecryptInfo()
        }
    }
}
