/*
 * Collects performance entries for one applet activity and pairs timed start and end events into
 * single entries. A start event waits in a pending list until an end event with the same entry
 * type and name arrives; the end entry then takes the start's time and a computed duration. Every
 * entry that is added, whether directly or from an end event, goes to the listeners whose type
 * filter includes it, to the activity's "onPerformanceEvent" AIDL call as JSON, and to
 * LogDelegateManager. End events with no earlier matching start are still added, but unchanged.
 */
package com.syvonix.lib.applet.performance

import android.os.RemoteException
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.modules.log_delegate.LogDelegateManager
import com.syvonix.lib.applet.sdk.api.IAppletPerformanceManager
import com.syvonix.lib.applet.sdk.model.Performance
import com.syvonix.xlog.FLog

class PerformanceManagerImpl(val activity: FinAppHomeActivity) :
    IAppletPerformanceManager {
    /**
     * Both getPerformanceList overloads hand out this same list, so callers see entries added
     * later.
     */
    private val performances = ArrayList<Performance>()
    /**
     * Start events waiting for their end; an entry leaves only when an end event matches it.
     */
    private val pendingTraces = ArrayList<Performance>()
    /**
     * Each pair is an entry-type filter and its listener; the same listener may be added several
     * times, and removal drops every pair that holds it.
     */
    private val listeners =
        ArrayList<Pair<List<String>, IAppletPerformanceManager.PerformanceListener>>()

    override fun addPerformance(performance: Performance) {
        FLog.d(
            "PerformanceManagerImpl",
            "addPerformance: ${performance.entryType} ${performance.name} ${performance.duration}"
        )
        performances.add(performance)
        notifyPerformance(performance)
    }

    override fun addPerformanceListener(
        entryTypes: List<String>,
        performanceListener: IAppletPerformanceManager.PerformanceListener
    ) {
        listeners.add(Pair(entryTypes, performanceListener))
    }

    override fun getPerformanceList(): List<Performance> {
        return performances
    }

    override fun getPerformanceList(callback: FinCallback<List<Performance>>) {
        callback.onSuccess(performances)
    }

    override fun removePerformanceListener(performanceListener: IAppletPerformanceManager.PerformanceListener) {
        listeners.removeAll {
            it.second == performanceListener
        }
    }

    override fun traceEventEnd(performance: Performance) {
        // The first pending start wins; the tag is only compared when the end event has one, so a
        // null-tag end matches a start with any tag.
        val start = pendingTraces.firstOrNull {
            it.entryType == performance.entryType &&
                    it.name == performance.name &&
                    ((performance.tag == null) || it.tag == performance.tag)
        }
        if (null != start) {
            // Missing times count as 0; with start 1000 and end 1250, duration becomes 250 and
            // startTime is reset to 1000.
            performance.duration = (performance.startTime ?: 0) - (start.startTime ?: 0)
            performance.startTime = start.startTime
            if (performance.entryType == "navigation"
                && performance.name == "route") {
                performance.referrerPageId = start.referrerPageId
                performance.referrerPath = start.referrerPath
            }
            pendingTraces.remove(start)
        }
        FLog.d(
            "PerformanceManagerImpl", "trace event end: " +
                    "${performance.entryType} ${performance.name} ${performance.duration}"
        )
        // Reached with or without a matched start, so an unmatched end keeps its own startTime and
        // duration.
        addPerformance(performance)
    }

    override fun traceEventStart(performance: Performance) {
        FLog.d(
            "PerformanceManagerImpl", "trace event start: " +
                    "${performance.entryType} ${performance.name} ${performance.startTime}"
        )
        pendingTraces.add(performance)
    }

    private fun notifyPerformance(performance: Performance) {
        listeners.forEach {
            // A listener with an empty type list never receives anything; matching listeners get a
            // one-element list per entry.
            if (it.first.contains(performance.entryType)) {
                it.second.onPerformanceEvents(listOf(performance))
            }
        }
        // The RemoteException is caught inside the block so the log delegate below is still
        // called.
        activity.invokeAidlServerApi("onPerformanceEvent") {
            try {
                dispatchEvent(
                    activity.getAppContext().appId,
                    gSon.toJson(performance)
                )
            } catch (e: RemoteException) {
                e.printStackTrace()
            }
        }
        LogDelegateManager.instance.logPerformance(
            activity.getAppContext().finAppInfo,
            performance
        )
    }
}
