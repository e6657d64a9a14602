/*
 * Answers system-info requests both through a callback and synchronously, building each reply from
 * a lazily created SystemInfoHandler; the sync path returns the JSON text directly instead of
 * calling back.
 */
package com.syvonix.lib.applet.api.device

import com.syvonix.lib.applet.api.SyncApi
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.FinAppHomeActivity
import org.json.JSONObject

/**
 * System 事件
 */
class SystemInfoApi(
    activity: FinAppHomeActivity
) : SyncApi(activity) {

    private val systemInfoHandler by lazy {
        SystemInfoHandler(activity)
    }

    override fun apis(): Array<String> {
        return arrayOf("getSystemInfo", "getSystemInfoSync")
    }

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        if (event == "getSystemInfo") {
            getSystemInfo(callback)
        }
    }

    override fun invoke(event: String, param: JSONObject): String? {
        if (event == "getSystemInfoSync") {
            return this.getSystemInfoSync()
        }
        return null
    }

    private fun getSystemInfo(callback: ICallback) {
        val deviceInfo = systemInfoHandler.getSystemInfo()
        // A null result is reported as a cancellation rather than a failure.
        if (deviceInfo == null) {
            callback.onCancel()
        } else {
            callback.onSuccess(deviceInfo)
        }
    }

    private fun getSystemInfoSync(): String? {
        // Adds errMsg to the handler's object before serialising it; any exception yields null.
        return try {
            systemInfoHandler.getSystemInfo()?.put("errMsg","getSystemInfoSync:ok").toString()
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }
}
