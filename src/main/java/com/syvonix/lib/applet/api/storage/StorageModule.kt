/*
 * Stores each key as the JSON of its setStorage params minus the key, in one shared-preferences
 * file per applet and user, and keeps the byte total under LIMIT_SIZE KB. Each call has one core
 * method that returns a success flag and the answer. The callback methods pass that answer to
 * onSuccess or onFail, and the Sync methods return its JSON string either way.
 */
package com.syvonix.lib.applet.api.storage

import android.content.Context
import com.syvonix.lib.applet.api.ApiListener
import com.syvonix.lib.applet.api.SyncApi
import com.syvonix.lib.applet.api.apiFail
import com.syvonix.lib.applet.api.apiOk
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.utils.FileHashUtil
import org.json.JSONArray
import org.json.JSONObject

/**
 * The applet's key-value storage. Each applet has one store per host user (FinAppConfig.userId),
 * kept in shared preferences, so values outlive the applet. A key keeps what setStorage was given
 * besides the key (its "data" and "dataType"), and getStorage hands that back.
 */
class StorageModule(
    private val context: Context,
    api: SyncApi,
    private val apiListener: ApiListener
) {

    /**
     * Lazy, so the app context is read at first use; a null userId names the store from "<appId>/"
     * alone.
     */
    private val prefs by lazy {
        val appContext = apiListener.getAppContext()
        val name = FileHashUtil.md5("${appContext.appId}/${appContext.finAppConfig.userId.orEmpty()}")
        context.getSharedPreferences("applet_storage_$name", Context.MODE_PRIVATE)
    }

    /**
     * Size is the bytes of the key plus the value. A null value, as for a missing key, counts 0,
     * and currentSize counts any non-string entry as 0.
     */
    private fun sizeOf(key: String, value: String?) =
        if (value == null) 0L else (key.toByteArray().size + value.toByteArray().size).toLong()

    private fun currentSize() = prefs.all.entries.sumOf { sizeOf(it.key, it.value as? String) }

    private fun setCore(event: String, param: JSONObject): Pair<Boolean, JSONObject> {
        val key = param.optString("key")
        if (key.isEmpty()) {
            return Pair(false, apiFail(event, "key is empty"))
        }
        // For example, {"key":"k","data":"v","dataType":"String"} is stored as
        // {"data":"v","dataType":"String"}.
        val value = JSONObject(param.toString()).apply { remove("key") }.toString()
        // Replacing a key is checked by the net change: its old size is taken off before the new
        // one is added, against 10240 × 1024 = 10485760 bytes.
        if (currentSize() - sizeOf(key, prefs.getString(key, null)) + sizeOf(key, value) > LIMIT_SIZE * 1024) {
            return Pair(false, apiFail(event, "exceed storage max size ${LIMIT_SIZE}KB"))
        }
        // apply() writes to disk in the background, but the in-memory map is updated at once, so a
        // following get sees the value.
        prefs.edit().putString(key, value).apply()
        return Pair(true, apiOk(event))
    }

    private fun getCore(event: String, param: JSONObject): Pair<Boolean, JSONObject> {
        val value = prefs.getString(param.optString("key"), null)
            ?: return Pair(false, apiFail(event, "data not found"))
        val stored = JSONObject(value)
        val result = apiOk(event)
        // Every stored field is copied next to errMsg, so the page gets data and dataType back.
        stored.keys().forEach { result.put(it, stored.get(it)) }
        return Pair(true, result)
    }

    private fun infoCore(event: String): Pair<Boolean, JSONObject> {
        val result = apiOk(event)
            .put("keys", JSONArray(prefs.all.keys.toList()))
            .put("currentSize", (currentSize() + 1023) / 1024)
            .put("limitSize", LIMIT_SIZE)
        return Pair(true, result)
    }

    private fun removeCore(event: String, param: JSONObject): Pair<Boolean, JSONObject> {
        // Succeeds whether or not the key existed.
        prefs.edit().remove(param.optString("key")).apply()
        return Pair(true, apiOk(event))
    }

    private fun clearCore(event: String): Pair<Boolean, JSONObject> {
        prefs.edit().clear().apply()
        return Pair(true, apiOk(event))
    }

    private fun answer(result: Pair<Boolean, JSONObject>, callback: ICallback) {
        if (result.first) callback.onSuccess(result.second) else callback.onFail(result.second)
    }

    fun setStorage(event: String, param: JSONObject, callback: ICallback) = answer(setCore(event, param), callback)

    fun getStorage(event: String, param: JSONObject, callback: ICallback) = answer(getCore(event, param), callback)

    fun getStorageInfo(event: String, callback: ICallback) = answer(infoCore(event), callback)

    fun removeStorage(event: String, param: JSONObject, callback: ICallback) =
        answer(removeCore(event, param), callback)

    fun clearStorage(event: String, callback: ICallback) = answer(clearCore(event), callback)

    /**
     * The Sync forms return the answer string for failures too; for example, an empty key gives
     * "<event>:fail key is empty".
     */
    fun setStorageSync(event: String, param: JSONObject): String? = setCore(event, param).second.toString()

    fun getStorageSync(event: String, param: JSONObject): String? = getCore(event, param).second.toString()

    fun getStorageInfoSync(event: String): String? = infoCore(event).second.toString()

    fun removeStorageSync(event: String, param: JSONObject): String? = removeCore(event, param).second.toString()

    fun clearStorageSync(event: String): String? = clearCore(event).second.toString()

    companion object {
        /** What one applet may store for one user, in KB. */
        private const val LIMIT_SIZE = 10240L
    }
}
