/*
 * Lets a page turn a before-unload alert on or off for the page identified by webviewId. Both
 * events go through setAlertBeforeUnload, which finds the page through the host activity's
 * container and reports whether a page took the request. The callback gets onSuccess(null) in that
 * case and onFail otherwise.
 */
package com.syvonix.lib.applet.api.ui

import android.content.Context
import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.FinAppHomeActivity
import org.json.JSONObject

class AlertModule(context: Context) : BaseApi(context) {

    companion object {
        private const val TAG = "AlertModule"
    }

    override fun apis(): Array<String> {
        return arrayOf("enableAlertBeforeUnload", "disableAlertBeforeUnload")
    }

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        FinAppTrace.d(TAG, "invoke event=$event param=$param")
        when (event) {
            "enableAlertBeforeUnload" -> {
                // optInt yields 0 when webviewId is absent, so a missing id is looked up as page 0
                // instead of being rejected.
                val webviewId = param.optInt("webviewId")
                val message = param.optString("message") ?: ""
                val result = setAlertBeforeUnload(webviewId, true, message)
                if (result) {
                    callback.onSuccess(null)
                } else {
                    callback.onFail()
                }
            }
            "disableAlertBeforeUnload" -> {
                val webviewId = param.optInt("webviewId")
                val result = setAlertBeforeUnload(webviewId, false)
                if (result) {
                    callback.onSuccess(null)
                } else {
                    callback.onFail()
                }
            }
        }
    }

    /**
     * Casting context to FinAppHomeActivity means this module has to be built with that activity,
     * or the cast throws ClassCastException. The message defaults to empty because the disable
     * path passes none.
     */
    private fun setAlertBeforeUnload(webviewId: Int, enable: Boolean, message: String = "") : Boolean {
        var result = false
        // result only becomes true when a page with the given webview id handled the block
        (context as FinAppHomeActivity).finAppletContainer.invokeOnPage(webviewId) {
            if (enable) {
                it.enableAlertBeforeUnload(message)
            } else {
                it.disableAlertBeforeUnload()
            }
            result = true
        }
        return result
    }

}
