/*
 * Entries come in singly or as traced start and end pairs, and the recorded list can be read
 * directly or through a callback.
 */
package com.syvonix.lib.applet.sdk.api

import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.sdk.model.Performance

/** Records an applet's performance entries and tells the listeners of their entry types. */
interface IAppletPerformanceManager {

    fun addPerformance(performance: Performance)

    /**
     * A listener receives only entries whose type is in the list it registers with.
     */
    fun addPerformanceListener(entryTypes: List<String>, performanceListener: PerformanceListener)

    fun removePerformanceListener(performanceListener: PerformanceListener)

    fun getPerformanceList(): List<Performance>

    fun getPerformanceList(callback: FinCallback<List<Performance>>)

    fun traceEventStart(performance: Performance)

    fun traceEventEnd(performance: Performance)

    /**
     * Because this is a fun interface, a Kotlin lambda can serve as the listener.
     */
    fun interface PerformanceListener {

        fun onPerformanceEvents(performances: List<Performance>)
    }
}
