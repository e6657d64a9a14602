/*
 * A gated action that, when run, posts a CurrentUrlRunnable onto the activity's UI thread.
 */
package com.syvonix.lib.applet.main

import com.syvonix.lib.applet.ipc.AppletIpc

class GetCurrentUrlAction(val outer: AppAidlCallback, val callback: AppletIpc) : () -> Unit {

    override fun invoke() {
        outer.activity.runOnUiThread(CurrentUrlRunnable(this))
    }
}
