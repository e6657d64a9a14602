package com.syvonix.lib.applet.modules.log_delegate

import android.os.Process
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinAppTrace

/** Notes which process runs the applet, under the user the host names. */
object FinAppProcessMonitor {

    fun init(config: FinAppConfig) {
        FinAppTrace.d("FinAppProcessMonitor", "applet process ${Process.myPid()} for user ${config.userId}")
    }
}
