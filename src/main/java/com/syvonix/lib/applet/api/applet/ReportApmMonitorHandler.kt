/*
 * Handles reportApmMonitor: it checks eventType and eventName, fills in a timestamp, and passes
 * the event to eventRecorder. The event is sent with the hosting applet's id, version, group and
 * api server. That data is read only when the context is a FinAppHomeActivity; otherwise the call
 * fails.
 */
package com.syvonix.lib.applet.api.applet

import android.app.Activity
import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.display.JsonUtils
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.modules.common.eventRecorder
import org.json.JSONObject

/**
 * 自定义监控
 */
class ReportApmMonitorHandler constructor(activity: Activity) : BaseApi(activity) {
    override fun apis(): Array<String> {
        return arrayOf("reportApmMonitor")
    }

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        when (event) {
            "reportApmMonitor" -> reportApmMonitor(param, callback)
        }
    }

    private fun reportApmMonitor(param: JSONObject, callback: ICallback) {
        if (JsonUtils.isEmpty(param)) {
            callback.onFail()
            return
        }
        val eventType = param.optString("eventType")
        // optString returns "" for a missing key, so a missing or blank name fails.
        if (eventType.isNullOrBlank()) {
            callback.onFail()
            return
        }
        val eventName = param.optString("eventName")
        if (eventName.isNullOrBlank()) {
            callback.onFail()
            return
        }
        var timestamp = param.optLong("timestamp")
        // A missing, zero or negative timestamp makes optLong give a value below 1, so the current
        // time in milliseconds is used instead.
        if (timestamp < 1L) {
            timestamp = System.currentTimeMillis()
        }
        // payload must be a JSON object. Anything else becomes null and is reported as "".
        val payload = param.optJSONObject("payload")
        // Applet identity is available only from FinAppHomeActivity, so any other Activity context
        // fails without recording the event.
        val finAppHomeActivity = context as? FinAppHomeActivity
        if (finAppHomeActivity != null) {
            val finAppInfo = finAppHomeActivity.mFinAppInfo
            eventRecorder.reportCustomEvent(finAppInfo.appId ?: "",
                    finAppInfo.appVersion ?: "",
                    finAppInfo.sequence,
                    finAppInfo.isGrayVersion,
                    finAppInfo.frameworkVersion ?: "",
                    finAppInfo.groupId ?: "",
                    finAppHomeActivity.finAppletContainer.getStoreConfig().apiServer,
                    eventType,
                    eventName,
                    timestamp,
                    payload?.toString() ?: "")
            callback.onSuccess(null)
        } else {
            callback.onFail()
        }
    }
}
