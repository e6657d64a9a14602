/*
 * Ties a running applet's launch machinery to its activity. Launch starts in `launch`, which
 * passes the info to the load handler. The handler reports each launch step through
 * `eventCallback`, which logs the step, times it for the profiler and passes its name to the state
 * manager. Events for the service layer go through the container's `appService`, and events for
 * pages go through its page manager. Failures go to the loading page's failure view and the error
 * state. APM reports are sent only once the container holds the applet's info.
 */
package com.syvonix.lib.applet.main

import android.app.AlertDialog
import android.content.Intent
import android.view.View
import android.webkit.ValueCallback
import android.widget.TextView
import android.widget.Toast
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.component.AppletComponent
import com.syvonix.lib.applet.download.AppletDownloader
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.callback.AppletEvent
import com.syvonix.lib.applet.main.callback.AppletEventCallback
import com.syvonix.lib.applet.main.callback.AppletEventReporter
import com.syvonix.lib.applet.main.load.AppletHost
import com.syvonix.lib.applet.main.load.AppletLoadHandler
import com.syvonix.lib.applet.main.state.FinAppStateManager
import com.syvonix.lib.applet.model.Error
import com.syvonix.lib.applet.modules.common.eventRecorder
import com.syvonix.lib.applet.report.EventReporter
import com.syvonix.lib.applet.rest.model.Package

/**
 * The running applet's host: it chooses how the applet launches, keeps its launch events, shows
 * its errors and passes events between the service layer and the pages.
 */
class FinAppletHost(private val activity: FinAppHomeActivity) : AppletHost {

    /**
     * Read from the activity on every access, so the host always works on the container the
     * activity holds at that moment.
     */
    private val container: FinAppletContainer
        get() = activity.finAppletContainer

    /** The launch steps' events, in the order they happened. */
    val events = mutableListOf<AppletEvent>()

    /** The launch steps' events go to the performance profiler as well. */
    private val appletEventReporter = AppletEventReporter()

    /**
     * Called by the load handler for each launch step. The step is first logged in `events`, then
     * timed for the profiler, and only then handed to the state manager, so a state that reacts to
     * the step already finds it recorded.
     */
    private val eventCallback = object : AppletEventCallback {
        override fun onEvent(name: String, success: Boolean, params: Map<String, Any?>?) {
            // Needs the container's info to be set, because `finAppInfo` is `lateinit` and reading
            // it earlier throws.
            val appId = container.getFinAppInfo().appId
            onFinAppletEvent(appId, name, success = success)
            appletEventReporter.recordEvent(appId, name, System.currentTimeMillis())
            getLauncher().dispatchEvent(name)
        }
    }

    /** Records one of the applet's APM events with its info (see modules.common.eventRecorder). */
    private fun report(block: EventReporter.(FinAppInfo) -> Unit) {
        // Before `initFinAppInfo` has run, the block is skipped and nothing is recorded.
        if (container.isInitialized()) eventRecorder.block(container.getFinAppInfo())
    }

    /**
     * Lazy, so the handler is first built by the first `launch` or `onApplyUpdate`.
     */
    private val loadHandler by lazy { AppletLoadHandler(activity, eventCallback) }

    private var checked = true
    private var loaded = true

    /** Starts the applet the way its info asks: handed in, by code, or from the store. */
    fun launch(appInfo: FinAppInfo) {
        when {
            // Local applets and applets marked as coming from the manager are opened from the info
            // handed in. Every other applet is started from the store.
            AppTypeChecker.isLocalApplet(appInfo) || appInfo.isFromManager -> loadHandler.open(appInfo)
            else -> loadHandler.start(appInfo)
        }
    }

    fun reset(checked: Boolean = true, loaded: Boolean = true) {
        // Passes `applicable = true`, so `checked` ends up equal to the argument.
        updateCheckState(checked, true)
        updateLoadState(loaded)
    }

    /** Whether the store was asked for a newer version yet, and whether that may still apply. */
    fun updateCheckState(checked: Boolean, applicable: Boolean) {
        // A check that can no longer apply counts as done. For example, (false, false) gives true,
        // (false, true) gives false, and (true, any) gives true.
        this.checked = checked || !applicable
    }

    fun updateLoadState(loaded: Boolean) {
        this.loaded = loaded
    }

    fun getUiHost() = container.serviceHost

    fun trackEvent(name: String, time: Long? = null, immediately: Boolean = true) {
        // The time defaults to now, and the event is always recorded as a success.
        onFinAppletEvent(container.getFinAppInfo().appId, name, time ?: System.currentTimeMillis(), true)
    }

    fun onNetworkChanged(isConnected: Boolean, networkType: String) {
        // Sent to the service with view id 0. For example, a connected "wifi" network gives
        // {"isConnected":true,"networkType":"wifi"}.
        notifyServiceSubscribeHandler(
            "onNetworkStatusChange", "{\"isConnected\":$isConnected,\"networkType\":\"$networkType\"}", 0
        )
    }

    fun openPage(route: String?, isReLaunch: Boolean) {
        container.openPage(route, isReLaunch)
    }

    /** A failure while the applet already runs from its stored copy is a dialog; else the loading page shows it. */
    override fun showDialog(fromUpdate: Boolean, title: String, content: String) {
        // Without `fromUpdate`, the message goes to the error handler with code 0 and package
        // errors off. With it, a dialog is shown that only its OK button can dismiss.
        if (!fromUpdate) return getErrorHandler().onError(Error(0, title, content), false)
        AlertDialog.Builder(activity).setTitle(title).setMessage(content)
            .setPositiveButton(android.R.string.ok, null)
            .setCancelable(false)
            .show()
    }

    /**
     * This and the two methods after it all end in `showDialog`, with the same rule on
     * `fromUpdate`.
     */
    fun showError(fromUpdate: Boolean, title: String, content: String) = showDialog(fromUpdate, title, content)

    fun showLoadError(fromUpdate: Boolean, title: String, content: String) = showError(fromUpdate, title, content)

    fun showInfoError(fromUpdate: Boolean, title: String, content: String) = showError(fromUpdate, title, content)

    fun getErrorHandler() = errorHandler

    private val errorHandler = ErrorHandler()

    /** Shows the error on the loading page's failure view and ends the launch in the error state. */
    inner class ErrorHandler {

        fun onError(error: Error, packageErrorEnable: Boolean) {
            FinAppTrace.e(TAG, "onError $error")
            // With no loading page set, only the state change and the report below happen.
            container.getLoadingPage()?.let { page ->
                page.loadingLayout.visibility = View.GONE
                page.failureLayout.visibility = View.VISIBLE
                page.failureLayout.findViewById<TextView>(R.id.fin_applet_failure_title)?.text = error.title
                page.failureLayout.findViewById<TextView>(R.id.fin_applet_failure_message)?.text = error.msg
            }
            // The error state is entered after the failure view is filled in, so that view is
            // already showing when the state takes over.
            getLauncher().enterError(error, packageErrorEnable)
            report {
                // Title and message are joined by a space and trimmed. An empty title with
                // "timeout" gives "timeout".
                reportAppletStartFail(it.appId, it.appVersion.orEmpty(), it.sequence, it.isGrayVersion, it.frameworkVersion,
                    it.groupId.orEmpty(), it.finStoreConfig.apiServer, "${error.title} ${error.msg}".trim(), System.currentTimeMillis())
            }
        }
    }

    fun subscribeHandler(event: String?, params: String?, viewId: Int, callback: ValueCallback<String>?) {
        val service = container.appService
        // With no service layer yet, the event is logged and dropped, and `callback` is never
        // called.
        if (service == null) {
            FinAppTrace.e(TAG, "no service for $event")
            return
        }
        service.subscribeHandlerWithCallback(event, params, viewId, callback)
    }

    override fun notifyServiceSubscribeHandler(event: String?, params: String?, viewId: Int) {
        subscribeHandler(event, params, viewId, null)
    }

    override fun notifyPageSubscribeHandler(event: String?, params: String?, viewIds: IntArray?) {
        container.getPageManager()?.subscribeHandler(event, params, viewIds)
    }

    override fun notifyWebSubscribeHandler(event: String?, params: String?, viewIds: IntArray?) {
        container.getPageManager()?.webSubscribeHandler(event, params, viewIds)
    }

    override fun notifyServiceLoadPackageJs(packages: List<Package>, callback: ValueCallback<String>) {
        // With no service layer, the callback receives null at once.
        val service = container.appService ?: return callback.onReceiveValue(null)
        service.loadPackages(packages, callback)
    }

    /** The service started the applet: its start is recorded, from when it was asked for. */
    override fun onLaunchCalled() {
        FinAppTrace.d(TAG, "onLaunchCalled")
        report {
            // Takes the start page from the start params when it is not blank, and otherwise the
            // config's root path. This is the same choice the container makes when it fetches
            // packages.
            val path = it.startParams?.pageURL?.takeIf { url -> url.isNotBlank() } ?: container.getAppConfig().rootPath
            reportAppletStart(it.appId, it.appVersion.orEmpty(), it.sequence, it.isGrayVersion, it.frameworkVersion,
                it.groupId.orEmpty(), it.finStoreConfig.apiServer, it.startTime, "", System.currentTimeMillis(), "cold_start", path)
        }
    }

    /** The service asks to run the newer version it was told of: start again from the store. */
    override fun onApplyUpdate() {
        // Restarts from the info the container currently holds.
        loadHandler.restart(container.getFinAppInfo())
    }

    override fun onGetPackageFailed(path: String, pack: Package?, code: Int, msg: String?) {
        // The failing path becomes the error's title, and package errors stay enabled.
        getErrorHandler().onError(Error(code, path, msg.orEmpty()), true)
    }

    override fun onServiceLoading() {
        FinAppTrace.d(TAG, "onServiceLoading")
    }

    override fun finish() {
        activity.finish()
    }

    override fun setForeground(foreground: Boolean) {
        if (foreground) activity.moveTaskToFront() else activity.moveTaskToBack(true)
    }

    override fun setNavigationVisible(visible: Boolean, requestLayout: Boolean) {
        container.getViewController().setNavigationVisible(visible, requestLayout)
    }

    override fun bindAppletInfo(appInfo: FinAppInfo?) {
        // A null info is ignored. Otherwise the container takes the info and puts the applet's
        // files in place again.
        appInfo?.let { container.launchApplet(it) }
    }

    override fun clearAll() {
        container.clearContent()
    }

    /**
     * Only the app ids are compared. The container's info must already be set.
     */
    override fun isAppletOpened(appInfo: FinAppInfo) = container.getFinAppInfo().appId == appInfo.appId

    override fun setAppletFlag(appId: String, success: Boolean) {
        onFinAppletEvent(appId, "applet_flag", success = success)
    }

    override fun showToast(success: Boolean, title: String) {
        Toast.makeText(activity, title, if (success) Toast.LENGTH_SHORT else Toast.LENGTH_LONG).show()
    }

    override fun showDialogForResult(confirm: Boolean, title: String, content: String) {
        // `confirm` takes the place of `fromUpdate`: true shows a dialog, and false goes to the
        // error handler.
        showDialog(confirm, title, content)
    }

    override fun runIfInitialized(callback: (AppletHost?) -> Unit, onNoInit: (() -> Unit)?) {
        // The callback receives this host itself.
        if (container.isInitialized()) callback(this) else onNoInit?.invoke()
    }

    override fun getStore(): AppletDownloader = container.appletManager.downloader

    override fun getLauncher(): FinAppStateManager = activity.stateManager

    override fun getComponent(): AppletComponent = container

    override fun dispatchEvent(packName: String, subscribe: String) {
        // The service gets the package name as {"package":"<name>"} under the given event name,
        // with view id 0.
        notifyServiceSubscribeHandler(subscribe, "{\"package\":\"$packName\"}", 0)
    }

    override fun onFinAppletEvent(appId: String, name: String?, timestamp: Long, success: Boolean, params: Map<String, Any>?) {
        FinAppTrace.d(TAG, "onFinAppletEvent $appId $name $success")
        // Only the app id, the name (null becomes "") and the timestamp are kept.
        events.add(AppletEvent(appId, name.orEmpty(), timestamp))
    }

    override fun evaluateScript(eventName: String?, script: String, type: Int, callback: ValueCallback<String>?) {
        // With no service layer, the callback receives null.
        container.appService?.evaluateJavascript(script, callback) ?: callback?.onReceiveValue(null)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?, callback: ICallback) {
        container.apisManager.onActivityResult(requestCode, resultCode, data)
    }

    override fun onDestroy() {
        report {
            // One timestamp is used both as the end and for the duration. A start at 1000 and an
            // end at 4000 give 3000.
            val end = System.currentTimeMillis()
            reportAppletClose(it.appId, it.appVersion.orEmpty(), it.sequence, it.isGrayVersion, it.frameworkVersion,
                it.groupId.orEmpty(), it.finStoreConfig.apiServer, end, it.startTime, end - it.startTime,
                container.getCurrentPageUrl().orEmpty())
        }
        // Runs after the close report, so the report still reads the current page URL before the
        // container's APIs are torn down.
        container.onDestroy()
    }

    override fun onNewIntent(intent: Intent?) = container.onNewIntent(intent)

    override fun onPause() = container.onPause()

    override fun onResume() = container.onResume()

    override fun onStart() {
        // Passed to whichever state the state manager holds at the time.
        activity.stateManager.state.onContainerStart()
    }

    override fun onStop() {
        activity.stateManager.state.onContainerStop()
    }

    companion object {
        private const val TAG = "FinAppletHost"
    }
}
