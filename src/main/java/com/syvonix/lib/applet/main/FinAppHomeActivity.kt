package com.syvonix.lib.applet.main

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.webkit.ValueCallback
import android.widget.RelativeLayout
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.ipc.AppCreateParams
import com.syvonix.lib.applet.main.state.FinAppStateManagerImpl
import org.json.JSONObject
import org.json.JSONTokener

/**
 * The applet activity: it runs one applet from its start intent. The state manager drives the
 * start (ColdStartState); the container holds the running applet.
 */
class FinAppHomeActivity : FinAppBaseActivity() {

    lateinit var finAppletContainer: FinAppletContainer

    internal val stateManager by lazy { FinAppStateManagerImpl(this) }

    val mFinAppInfo: FinAppInfo
        get() = finAppletContainer.getFinAppInfo()

    val capsuleLayout: View
        get() = findViewById<View>(R.id.capsuleLayout)!!

    private var stopped = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        finAppletContainer = FinAppletContainer(this)
        stateManager.enterStopping()
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        finAppletContainer.onNewIntent(intent)
    }

    override fun onStart() {
        super.onStart()
        // Coming back from the background is a warm start.
        if (stopped) {
            stopped = false
            stateManager.enterSuspended()
        }
        stateManager.state.onContainerStart()
    }

    override fun onResume() {
        super.onResume()
        finAppletContainer.onResume()
        stateManager.state.onContainerResume()
    }

    override fun onPause() {
        super.onPause()
        finAppletContainer.onPause()
        stateManager.state.onContainerPause()
    }

    override fun onStop() {
        super.onStop()
        stopped = true
        stateManager.state.onContainerStop()
    }

    override fun onDestroy() {
        stateManager.state.onContainerDestroy()
        finAppletContainer.onDestroy()
        super.onDestroy()
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        finAppletContainer.apisManager.onActivityResult(requestCode, resultCode, data)
    }

    override fun getAppContext(): FinAppContext = finAppletContainer.getFinAppContext()

    override fun getAppId(): String = finAppletContainer.getFinAppInfo().appId

    /** Sends an event to the service layer, with the page it concerns, and hands back its answer. */
    fun subscribeHandler(event: String?, params: String?, viewId: Int, callback: ValueCallback<String>?) {
        finAppletContainer.getHost().subscribeHandler(event, params, viewId, callback)
    }

    fun notifyServiceSubscribeHandler(event: String?, params: String?, viewId: Int) {
        subscribeHandler(event, params, viewId, null)
    }

    /** A floating applet window keeps the size the host gives it; a full-screen one takes all. */
    fun configFloatWindow(root: RelativeLayout) {
        if (!finAppletContainer.getFinAppConfig().isFloatModel) {
            return
        }
        root.layoutParams?.let { root.layoutParams = it }
    }

    /** The applet this one opened went back to it: the service hears it is shown again, with that applet's data. */
    override fun onNavigateBackApp(appId: String, result: String?) {
        super.onNavigateBackApp(appId, result)
        val referrerInfo = JSONObject().put("appId", appId).put("extraData", result?.let { JSONTokener(it).nextValue() })
        runOnUiThread {
            notifyServiceSubscribeHandler("onAppEnterForeground", JSONObject().put("referrerInfo", referrerInfo).toString(), 0)
        }
    }

    override fun closeApplet() {
        finAppletContainer.closeApplet()
    }

    override fun evaluateWebView(name: String, script: String?, callback: FinCallback<String>) {
        finAppletContainer.getHost().evaluateScript(name, script.orEmpty(), 0) { callback.onSuccess(it) }
    }

    override fun getCurrentWebViewURLCompat(callback: OnValueCallback<String>?) {
        callback?.onValue(finAppletContainer.getCurrentPageUrl())
    }

    /** Only the calls meant for this applet, in this process and task, run. */
    override fun checkFinAppProcess(finAppProcess: AppCreateParams, action: () -> Unit) {
        if (finAppProcess.appId == getAppId() && finAppProcess.taskId == taskId) {
            action()
        }
    }
}
