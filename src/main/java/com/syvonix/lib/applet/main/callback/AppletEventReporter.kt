/*
 * Wraps event data into AppletEvent records and passes them to a performance profiler, with an
 * optional pack name.
 */
package com.syvonix.lib.applet.main.callback

import com.syvonix.lib.applet.modules.profiler.FinAppletPerformanceProfiler

internal class AppletEventReporter : AppletEventSink {

    /**
     * The profiler is created on first use and then shared by both record methods.
     */
    val finAppletPerformanceProfiler: FinAppletPerformanceProfiler by lazy { FinAppletPerformanceProfiler() }

    fun recordEvent(appId: String, eventName: String, timestamp: Long) {
        finAppletPerformanceProfiler.record(AppletEvent(appId, eventName, timestamp))
    }

    fun recordEventForPack(appId: String, packName: String, eventName: String, timestamp: Long) {
        finAppletPerformanceProfiler.record(AppletEvent(appId, eventName, timestamp), packName)
    }
}
