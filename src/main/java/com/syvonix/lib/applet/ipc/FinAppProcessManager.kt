package com.syvonix.lib.applet.ipc

import android.os.RemoteCallbackList
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.performance.AppletPerformanceManager
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.sdk.api.IAppletPerformanceManager
import com.syvonix.lib.applet.sdk.model.Performance
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The host's record of its running applets: the ones that told the server they were created, and
 * the callbacks their activities registered.
 */
object FinAppProcessManager {

    private const val TAG = "FinAppProcessManager"

    /** This host process's session; an applet started by an earlier host process holds another. */
    val sessionId: String = UUID.randomUUID().toString()

    internal val callbacks = RemoteCallbackList<IFinAppAidlCallback>()

    private val runningApplets = CopyOnWriteArrayList<AppCreateParams>()

    fun getRunningApplets(): List<AppCreateParams> = runningApplets.toList()

    internal fun onAppCreate(params: AppCreateParams) {
        FinAppTrace.d(TAG, "onAppCreate $params")
        runningApplets.removeAll { it.appId == params.appId }
        runningApplets.add(params)
    }

    /** An applet started by its code id learns its app id only once the store answers. */
    internal fun updateAppletId(codeId: String, appId: String) {
        runningApplets.filter { it.codeId == codeId }.forEach {
            runningApplets.remove(it)
            runningApplets.add(it.copy(appId = appId))
        }
    }

    internal fun removeApplet(appId: String?) {
        runningApplets.removeAll { it.appId == appId }
    }

    /** Asks the applet's activity to close; each activity checks whether the params are its own. */
    internal fun finishRunningApplet(appId: String?) {
        val params = runningApplets.firstOrNull { it.appId == appId } ?: return
        forEachCallback { it.closeApplet(params) }
        removeApplet(appId)
    }

    private val performanceManagers = mutableMapOf<String, AppletPerformanceManager>()

    /** The host's view of an applet's performance entries: what it traces and whom it tells. */
    @Synchronized
    fun getAppletPerformanceManager(appId: String): IAppletPerformanceManager =
        performanceManagers.getOrPut(appId) { AppletPerformanceManager(appId) }

    /** An entry the applet recorded (the JSON of a Performance) goes to the host's listeners of its type. */
    internal fun dispatchPerformance(appId: String, json: String) {
        val manager = synchronized(this) { performanceManagers[appId] } ?: return
        manager.dispatchPerformance(gSon.fromJson(json, Performance::class.java))
    }

    /** Runs [action] with the callback of [appId]'s running activity, else [onNoProcess]. */
    fun runInAppProcess(appId: String, action: (IFinAppAidlCallback) -> Unit, onNoProcess: () -> Unit) {
        val callback = synchronized(callbacks) {
            val count = callbacks.beginBroadcast()
            try {
                (0 until count).map { callbacks.getBroadcastItem(it) }.firstOrNull {
                    try {
                        it.appId == appId
                    } catch (e: Exception) {
                        false
                    }
                }
            } finally {
                callbacks.finishBroadcast()
            }
        }
        if (callback == null) onNoProcess() else action(callback)
    }

    /** mode "start" and "end" open and close a timed entry; any other records it as it is. */
    fun sendPerformance(callback: IFinAppAidlCallback, mode: String, json: String) = callback.tracePerformance(mode, json)

    fun getPerformanceList(callback: IFinAppAidlCallback, ipc: AppletIpc) = callback.getPerformanceList(ipc)

    /** The applet that opened [appId] hears that it came back, with its data. */
    internal fun navigateBackApp(appId: String?, extraData: String?, fromAppId: String?) {
        val params = runningApplets.firstOrNull { it.appId == fromAppId } ?: return
        forEachCallback { it.navigateBackApp(params, appId, extraData) }
    }

    private fun forEachCallback(action: (IFinAppAidlCallback) -> Unit) {
        synchronized(callbacks) {
            val count = callbacks.beginBroadcast()
            try {
                for (i in 0 until count) {
                    try {
                        action(callbacks.getBroadcastItem(i))
                    } catch (e: Exception) {
                        FinAppTrace.e(TAG, e.message)
                    }
                }
            } finally {
                callbacks.finishBroadcast()
            }
        }
    }
}
