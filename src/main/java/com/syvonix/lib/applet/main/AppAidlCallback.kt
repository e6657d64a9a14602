/*
 * Turns calls arriving over Binder from the applet server into actions on the owning
 * FinAppBaseActivity. Calls that carry AppCreateParams are wrapped as a lambda or action object
 * and passed to activity.checkFinAppProcess, which decides whether they run. Those that touch the
 * WebView or take a picture then post their work with runOnUiThread. Results go back through the
 * caller's AppletIpc or CapturePictureCallback. The activity registers this instance when its
 * service connects and unregisters it in onDestroy.
 */
package com.syvonix.lib.applet.main

import android.os.Process
import android.webkit.ValueCallback
import com.syvonix.lib.applet.ipc.AppCreateParams
import com.syvonix.lib.applet.ipc.AppletIpc
import com.syvonix.lib.applet.ipc.CapturePictureCallback
import com.syvonix.lib.applet.ipc.IFinAppAidlCallback
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.sdk.model.Performance

class AppAidlCallback(val activity: FinAppBaseActivity) : IFinAppAidlCallback.Stub() {

    override fun navigateBackApp(finAppProcess: AppCreateParams, appId: String, result: String) {
        // Runs only if activity.checkFinAppProcess invokes the lambda, and the base activity's
        // version of that method is empty.
        checkProcess(finAppProcess) {
            activity.onNavigateBackApp(appId, result)
        }
    }

    /**
     * The Boolean goes to activity.capturePicture unchanged; the base class returns null, so the
     * callback then receives null.
     */
    override fun capturePicture(finAppProcess: AppCreateParams, z: Boolean, callback: CapturePictureCallback) {
        checkProcess(finAppProcess) {
            activity.runOnUiThread {
                callback.onResult(activity.capturePicture(z))
            }
        }
    }

    override fun evaluateWebView(finAppProcess: AppCreateParams, name: String, s: String?, callback: AppletIpc?) {
        // Uses the same gate as the lambdas, but through a WebViewEvaluateAction object; callback
        // may be null, and then no result is sent back.
        checkProcess(finAppProcess, WebViewEvaluateAction(this, name, s, callback))
    }

    override fun webSubscribeCallbackHandler(finAppProcess: AppCreateParams, s: String?, s1: String?, i: Int, callback: AppletIpc) {
        checkProcess(finAppProcess) {
            activity.runOnUiThread {
                activity.webSubscribeCallbackHandler(s, s1, i,
                        ValueCallback<String> { value ->
                            try {
                                // The catch stops a failed reply, such as a RemoteException from a
                                // caller that died, from escaping into the activity's WebView
                                // callback.
                                callback.onSuccess(value)
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        }
                )
            }
        }
    }

    override fun getCurrentWebViewURL(finAppProcess: AppCreateParams, callback: AppletIpc) {
        checkProcess(finAppProcess, GetCurrentUrlAction(this, callback))
    }

    override fun getAppId(): String {
        return activity.getAppId()
    }

    override fun getPerformanceList(callback: AppletIpc) {
        // Answers on the calling thread with the list serialized as JSON, with no process gate and
        // no catch around onSuccess.
        callback.onSuccess(gSon.toJson(activity.getAppContext().performanceManager.getPerformanceList()))
    }

    override fun serviceSubscribeCallbackHandler(finAppProcess: AppCreateParams, s: String?, s1: String?, i: Int, callback: AppletIpc) {
        checkProcess(finAppProcess) {
            activity.runOnUiThread {
                activity.serviceSubscribeCallbackHandler(s, s1, i,
                        ValueCallback<String> { value ->
                            try {
                                callback.onSuccess(value)
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        }
                )
            }
        }
    }

    override fun tracePerformance(event: String, params: String) {
        // params is parsed into one Performance record. "start" and "end" mark an event's bounds,
        // and any other event name, even an empty one, adds the record directly.
        val performance = gSon.fromJson(params, Performance::class.java)
        when (event) {
            "start" -> {
                activity.getAppContext().performanceManager.traceEventStart(performance)
            }
            "end" -> {
                activity.getAppContext().performanceManager.traceEventEnd(performance)
            }
            else -> {
                activity.getAppContext().performanceManager.addPerformance(performance)
            }
        }
    }

    override fun getProcessId(): Int {
        // Reports the pid of the process hosting this activity, so the caller on the other side of
        // Binder can identify it.
        return Process.myPid()
    }

    override fun closeApplet(finAppProcess: AppCreateParams) {
        checkProcess(finAppProcess) {
            activity.closeApplet()
        }
    }

    override fun killDuplicateApplet(finAppProcess: AppCreateParams) {
        // Passed straight through without the process gate.
        activity.killDuplicateApplet(finAppProcess)
    }

    override fun ifLoadingStatusMoveTaskToFront(appId: String?): Boolean {
        return activity.ifLoadingStatusMoveTaskToFront(appId)
    }

    override fun moveTaskToFront() {
        activity.moveTaskToFront()
    }

    override fun syncApp() {
        activity.syncApp()
    }

    override fun getFinAppInfoJson(): String {
        return gSon.toJson(activity.getAppContext().finAppInfo)
    }


    /**
     * Every gated call above goes through here, so changing how gating works means changing
     * checkFinAppProcess.
     */
    private fun checkProcess(finAppProcess: AppCreateParams, action: () -> Unit) {
        activity.checkFinAppProcess(finAppProcess, action)
    }
}
