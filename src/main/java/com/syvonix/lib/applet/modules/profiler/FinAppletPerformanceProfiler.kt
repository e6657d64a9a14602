package com.syvonix.lib.applet.modules.profiler

import com.syvonix.lib.applet.main.FinAppConfigSource
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.main.callback.AppletEvent
import com.syvonix.lib.applet.sdk.model.Performance

/**
 * Turns an applet's launch steps into performance entries: a "<step>_done" event after its
 * "<step>_start" (of the same package, if one is named) becomes a "launch" entry named after the
 * step, timed from the start, and goes to the applet's performance manager.
 */
class FinAppletPerformanceProfiler {

    private val starts = mutableMapOf<Triple<String, String, String?>, Long>()

    @Synchronized
    fun record(event: AppletEvent, packName: String? = null) {
        val step = event.name.substringBeforeLast('_')
        when (event.name.substringAfterLast('_')) {
            "start" -> starts[Triple(event.appId, step, packName)] = event.timestamp
            "done" -> {
                val start = starts.remove(Triple(event.appId, step, packName)) ?: return
                val performance = Performance(ENTRY_TYPE, step, start, event.timestamp - start, packName)
                (FinAppConfigSource.getActivity(event.appId) as FinAppHomeActivity?)
                    ?.getAppContext()?.performanceManager?.addPerformance(performance)
            }
        }
    }

    companion object {
        const val ENTRY_TYPE = "launch"
    }
}
