/*
 * Exposes the applet storage operations as named events and forwards each one to a single
 * StorageModule. Every operation comes in two forms. The plain name goes through the callback
 * invoke, which passes the callback on for the result. The Sync name goes through the returning
 * invoke, which hands back the module's string. Both invoke methods only match the event name and
 * delegate, passing the event name itself along to the module.
 */
package com.syvonix.lib.applet.api.storage

import android.content.Context
import com.syvonix.lib.applet.api.ApiListener
import com.syvonix.lib.applet.api.SyncApi
import com.syvonix.lib.applet.interfaces.ICallback
import org.json.JSONObject

class StorageApi(
    context: Context,
    private val apiListener: ApiListener
) :
    SyncApi(context) {
    /**
     * Created on first use and then reused; it receives this api and the listener, so it is built
     * only after construction has finished.
     */
    private val storageModuleHandler: StorageModule by lazy {
        (StorageModule(context, this, apiListener))
    }

    /**
     * Each of the five operations is listed twice, plain and Sync; a name listed here without a
     * branch in the matching invoke does nothing.
     */
    override fun apis(): Array<String> {
        return arrayOf(
            "setStorage",
            "setStorageSync",
            "getStorage",
            "getStorageSync",
            "getStorageInfo",
            "getStorageInfoSync",
            "removeStorage",
            "removeStorageSync",
            "clearStorage",
            "clearStorageSync"
        )
    }

    /**
     * Sync names and unknown events match no branch, so the callback is never called for them.
     */
    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        when (event) {
            "setStorage" -> {
                setStorage(event, param, callback)
            }
            "getStorage" -> {
                getStorage(event, param, callback)
            }
            "getStorageInfo" -> {
                getStorageInfo(event, callback)
            }
            "removeStorage" -> {
                removeStorage(event, param, callback)
            }
            "clearStorage" -> {
                clearStorage(event, callback)
            }
        }
    }

    /**
     * Returns null for plain async names and unknown events, as well as any null the module itself
     * returns.
     */
    override fun invoke(event: String, param: JSONObject): String? {
        return when (event) {
            "setStorageSync" -> {
                setStorageSync(event, param)
            }
            "getStorageSync" -> {
                getStorageSync(event, param)
            }
            "getStorageInfoSync" -> {
                getStorageInfoSync(event)
            }
            "removeStorageSync" -> {
                removeStorageSync(event, param)
            }
            "clearStorageSync" -> {
                clearStorageSync(event)
            }
            else -> null
        }
    }

    private fun getStorageInfo(event: String, callback: ICallback) {
        storageModuleHandler.getStorageInfo(event, callback)
    }

    private fun setStorage(event: String, param: JSONObject, callback: ICallback) {
        storageModuleHandler.setStorage(event, param, callback)
    }

    private fun getStorage(event: String, param: JSONObject, callback: ICallback) {
        storageModuleHandler.getStorage(event, param, callback)
    }

    /**
     * The Sync wrappers return the module's string unchanged, null included.
     */
    private fun getStorageInfoSync(event: String): String? {
        return storageModuleHandler.getStorageInfoSync(event)
    }

    private fun setStorageSync(event: String, param: JSONObject): String? {
        return storageModuleHandler.setStorageSync(event, param)
    }

    private fun getStorageSync(event: String, param: JSONObject): String? {
        return storageModuleHandler.getStorageSync(event, param)
    }

    private fun removeStorage(event: String, param: JSONObject, callback: ICallback) {
        storageModuleHandler.removeStorage(event, param, callback)
    }

    private fun clearStorage(event: String, callback: ICallback) {
        storageModuleHandler.clearStorage(event, callback)
    }

    private fun removeStorageSync(event: String, param: JSONObject): String? {
        return storageModuleHandler.removeStorageSync(event, param)
    }

    private fun clearStorageSync(event: String): String? {
        return storageModuleHandler.clearStorageSync(event)
    }

}
