/*
 * Sends performance records for the applet named by appId to that applet's process, and hands
 * records to registered listeners. Each record is turned into JSON with gSon and sent through
 * FinAppProcessManager with an action string. When no process runs, the send methods only log. The
 * list query goes over an AppletIpc stub and parses the JSON reply. dispatchPerformance gives
 * records to listeners according to their entry-type filters.
 */
package com.syvonix.lib.applet.performance

import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.ipc.AppletIpc
import com.syvonix.lib.applet.ipc.FinAppProcessManager
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.sdk.api.IAppletPerformanceManager
import com.syvonix.lib.applet.sdk.api.IAppletPerformanceManager.PerformanceListener
import com.syvonix.lib.applet.sdk.model.Performance
import com.syvonix.xlog.FLog
import com.google.gson.reflect.TypeToken

internal class AppletPerformanceManager(private val appId: String) : IAppletPerformanceManager {

    companion object {
        private const val TAG = "MainPerformance"
    }

    /**
     * Each entry pairs the entry types a listener asked for with that listener, so one listener
     * can appear in several entries.
     */
    private val listeners = mutableListOf<Pair<List<String>, PerformanceListener>>()

    override fun addPerformance(performance: Performance) {
        val params = gSon.toJson(performance)
        FinAppProcessManager.runInAppProcess(appId, {
            // This is the same call that the start and end methods make, with an empty action
            // string in place of "start" or "end".
            FinAppProcessManager.sendPerformance(it, "", params)
        }, {
            FLog.e(TAG, "traceEvent no process")
        })
    }

    override fun traceEventStart(performance: Performance) {
        val params = gSon.toJson(performance)
        FinAppProcessManager.runInAppProcess(appId, {
            FinAppProcessManager.sendPerformance(it, "start", params)
        }, {
            FLog.e(TAG, "traceEventStart no process")
        })
    }

    override fun traceEventEnd(performance: Performance) {
        val params = gSon.toJson(performance)
        FinAppProcessManager.runInAppProcess(appId, {
            FinAppProcessManager.sendPerformance(it, "end", params)
        }, {
            FLog.e(TAG, "traceEventEnd no process")
        })
    }

    override fun getPerformanceList(): List<Performance> {
        return emptyList()
    }

    override fun getPerformanceList(callback: FinCallback<List<Performance>>) {
        FinAppProcessManager.runInAppProcess(appId, {
            FinAppProcessManager.getPerformanceList(it, object : AppletIpc.Stub() {
                override fun onSuccess(result: String) {
                    callback.onSuccess(result.let {
                        // The TypeToken keeps the List<Performance> element type, which erasure
                        // would lose, so the items come back as Performance objects.
                        gSon.fromJson<List<Performance>>(
                            it,
                            object :
                                TypeToken<List<Performance>>() {
                            }.type
                        )
                    })
                }

                override fun onError(errCode: Int, errMsg: String?) {
                    callback.onError(errCode, errMsg)
                }

                override fun onCancel() {
                }

            })
        }, {
            // With no process for appId the callback still gets an answer, code -1, rather than
            // waiting.
            callback.onError(-1, "no applet process")
        })
    }

    fun dispatchPerformance(performance: Performance) {
        listeners.forEach {
            // Matching is exact string membership. A listener added with ["mark"] gets a record
            // whose entryType is "mark" as a one-item list, once for each entry it holds.
            if (it.first.contains(performance.entryType)) {
                it.second.onPerformanceEvents(listOf(performance))
            }
        }
    }

    override fun addPerformanceListener(entryTypes: List<String>, performanceListener: PerformanceListener) {
        listeners.add(Pair(entryTypes, performanceListener))
    }

    override fun removePerformanceListener(performanceListener: PerformanceListener) {
        // Drops every entry for this listener, whatever entry types it was added with.
        listeners.removeIf { it.second == performanceListener }
    }
}
