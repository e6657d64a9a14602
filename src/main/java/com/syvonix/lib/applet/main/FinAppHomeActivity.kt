package com.syvonix.lib.applet.main

import android.app.ProgressDialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Bundle
import android.view.View
import android.webkit.ValueCallback
import android.widget.RelativeLayout
import androidx.annotation.StringRes
import androidx.core.app.NotificationManagerCompat
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.api.ApiListener
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.config.AppConfig
import com.syvonix.lib.applet.ipc.IFinAppAidlServer
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.ipc.AppCreateParams
import com.syvonix.lib.applet.lifecycle.ActivityLifecycleRegistry
import com.syvonix.lib.applet.main.state.FinAppStateManagerImpl
import com.syvonix.lib.applet.page.PageInfo
import com.syvonix.lib.applet.remotedebug.RemoteDebugManager
import com.syvonix.lib.applet.sdk.location.FinAppLocationForegroundService
import org.json.JSONObject
import org.json.JSONTokener

/**
 * The applet activity: it runs one applet from its start intent. The state manager drives the
 * start (ColdStartState); the container holds the running applet.
 */
class FinAppHomeActivity : FinAppBaseActivity(), ApiListener {

    lateinit var finAppletContainer: FinAppletContainer

    internal val stateManager by lazy { FinAppStateManagerImpl(this) }

    val mFinAppInfo: FinAppInfo
        get() = finAppletContainer.getFinAppInfo()

    /** The page the applet shows, if any. */
    val currentPage: PageInfo?
        get() = finAppletContainer.getCurrentPage()

    val capsuleLayout: View
        get() = findViewById<View>(R.id.capsuleLayout)!!

    private var stopped = false

    /** What hears the activity pause and resume, such as the pages' video players. */
    val lifecycleRegistry = ActivityLifecycleRegistry()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        finAppletContainer = FinAppletContainer(this)
        FinAppConfigSource.add(this)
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
        lifecycleRegistry.onResume()
        stateManager.state.onContainerResume()
    }

    override fun onPause() {
        super.onPause()
        finAppletContainer.onPause()
        lifecycleRegistry.onPause()
        stateManager.state.onContainerPause()
    }

    override fun onStop() {
        super.onStop()
        stopped = true
        stateManager.state.onContainerStop()
    }

    override fun onDestroy() {
        stateManager.state.onContainerDestroy()
        finAppletContainer.getHost().onDestroy()
        // The debug session goes with its applet.
        if (finAppletContainer.isInitialized() && mFinAppInfo.appType == "remoteDebug") RemoteDebugManager.disable()
        FinAppConfigSource.remove(this)
        super.onDestroy()
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        finAppletContainer.apisManager.onActivityResult(requestCode, resultCode, data)
    }

    override fun getAppContext(): FinAppContext = finAppletContainer.getFinAppContext()

    override fun getAppConfig(): AppConfig = finAppletContainer.getAppConfig()

    override fun invokeIpc(name: String, block: (IFinAppAidlServer) -> Unit) = invokeAidlServerApi(name) { block(this) }

    override fun callIpc(name: String, block: (IFinAppAidlServer) -> Unit) = invokeIpc(name, block)

    override fun getAppId(): String = getAppContext().appId

    /** Sends an event to the service layer, with the page it concerns, and hands back its answer. */
    fun subscribeHandler(event: String?, params: String?, viewId: Int, callback: ValueCallback<String>?) {
        finAppletContainer.getHost().subscribeHandler(event, params, viewId, callback)
    }

    fun notifyServiceSubscribeHandler(event: String?, params: String?, viewId: Int) {
        subscribeHandler(event, params, viewId, null)
    }

    /** Shows, under [id], that the applet is using the location, until [cancelUsing] takes it away. */
    fun notifyUsingLocation(id: Int) {
        val text = getString(R.string.fin_applet_location_in_use, mFinAppInfo.appTitle.orEmpty())
        NotificationManagerCompat.from(this).notify(id, FinAppLocationForegroundService.notification(this, text))
    }

    fun cancelUsing(id: Int) = NotificationManagerCompat.from(this).cancel(id)

    private var waitingDialog: ProgressDialog? = null

    /**
     * A waiting dialog with the text that the user can't close; [dismissStickyWaitingDialog] closes
     * it. Both may be called from any thread.
     */
    @Suppress("DEPRECATION")
    fun showStickyWaitingDialog(@StringRes text: Int) = runOnUiThread {
        dismissStickyWaitingDialog()
        waitingDialog = ProgressDialog(this).apply {
            setMessage(getString(text))
            setCancelable(false)
            show()
        }
    }

    fun dismissStickyWaitingDialog() = runOnUiThread {
        waitingDialog?.dismiss()
        waitingDialog = null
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

    /** The host's event for the page whose web view has this id; the callback gets what the page's handler returns. */
    override fun webSubscribeCallbackHandlerCompat(name: String?, data: String?, id: Int, callback: OnValueCallback<String>?) {
        finAppletContainer.getPageManager()?.getPage(id)?.pageCores?.firstOrNull { it.pageWebView.viewId == id }
            ?.subscribeHandler(name, data) { callback?.onValue(it) }
    }

    /** The host's event for the service layer; the callback gets what its handler returns. */
    override fun serviceSubscribeCallbackHandlerCompat(name: String?, data: String?, id: Int, callback: OnValueCallback<String>?) {
        subscribeHandler(name, data, id) { callback?.onValue(it) }
    }

    /** A picture of the page the applet shows, as it is drawn now; none before a page is laid out. */
    override fun capturePicture(): Bitmap? = currentPage?.takeIf { it.width > 0 && it.height > 0 }?.let { page ->
        Bitmap.createBitmap(page.width, page.height, Bitmap.Config.ARGB_8888).also { page.draw(Canvas(it)) }
    }

    override fun capturePicture(z: Boolean): Bitmap? = capturePicture()

    /** Only the calls meant for this applet, in this process and task, run. */
    override fun checkFinAppProcess(finAppProcess: AppCreateParams, action: () -> Unit) {
        if (finAppProcess.appId == getAppId() && finAppProcess.taskId == taskId) {
            action()
        }
    }
}
