/*
 * Forwards a script evaluation's success or error to the optional AppletIpc held by the runnable's
 * action. It sends nothing when that AppletIpc is null and prints any exception the reply throws.
 * Progress reports are ignored.
 */
package com.syvonix.lib.applet.main

import com.syvonix.lib.applet.interfaces.FinCallback

class WebViewEvaluateCallback(private val runnable: WebViewEvaluateRunnable) : FinCallback<String> {

    override fun onSuccess(data: String?) {
        try {
            runnable.action.callback?.onSuccess(data)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onError(code: Int, msg: String?) {
        try {
            runnable.action.callback?.onError(code, msg)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onProgress(code: Int, msg: String?) {

    }

}
