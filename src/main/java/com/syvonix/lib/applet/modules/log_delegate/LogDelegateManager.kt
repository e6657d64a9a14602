/*
 * Logs each applet performance entry as one debug line, through a single shared instance.
 */
package com.syvonix.lib.applet.modules.log_delegate

import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.sdk.model.Performance
import com.syvonix.xlog.FLog

/** Writes the applet's performance entries to the SDK's log. */
class LogDelegateManager private constructor() {

    fun logPerformance(appInfo: FinAppInfo, performance: Performance) {
        // The line is the appId, a space, then the entry as Gson JSON.
        FLog.d("Performance", "${appInfo.appId} ${gSon.toJson(performance)}")
    }

    companion object {
        val instance = LogDelegateManager()
    }
}
