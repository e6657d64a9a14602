/*
 * Holds one evaluation request and, once the gate runs it, posts a WebViewEvaluateRunnable onto
 * the UI thread.
 */
package com.syvonix.lib.applet.main

import com.syvonix.lib.applet.ipc.AppletIpc

class WebViewEvaluateAction(val outer: AppAidlCallback, val name: String, val s: String?, val callback: AppletIpc?) : () -> Unit {

    override fun invoke() {
        outer.activity.runOnUiThread(WebViewEvaluateRunnable(this))
    }
}
