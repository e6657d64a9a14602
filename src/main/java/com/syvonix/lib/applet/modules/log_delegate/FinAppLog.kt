package com.syvonix.lib.applet.modules.log_delegate

import com.syvonix.lib.applet.client.FinAppConfig

/** Turns the SDK's debug log on in the applet process when the host runs in debug mode. */
object FinAppLog {

    var isDebugMode = false
        private set

    fun init(config: FinAppConfig) {
        isDebugMode = config.isDebugMode
    }
}
