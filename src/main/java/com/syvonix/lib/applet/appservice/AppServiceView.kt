/*
 * Hosts the applet's service layer as a view and chooses one ServiceEngine when the view is
 * constructed. J2V8 is used when the preload controller allows it and the V8 class can be loaded.
 * Its debug variant is used only in debug mode when the debugger is present on API 23 or later.
 * Otherwise a WebViewEngine is used. The engine is initialized in init and destroyed when the view
 * detaches. Every other method forwards to the engine, apart from the service-ready flag, which
 * the engine reads and sets here.
 */
package com.syvonix.lib.applet.appservice

import android.annotation.SuppressLint
import android.os.Build
import android.webkit.ValueCallback
import android.widget.LinearLayout
import com.syvonix.lib.applet.api.ApisManager
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.interfaces.OnEventListener
import com.syvonix.lib.applet.main.AppletRuntimeHolder
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.rest.model.Package
import com.syvonix.lib.applet.service.j2v8.J2V8AsyncEngine
import com.syvonix.lib.applet.service.j2v8.J2V8DebugEngine

@SuppressLint("ViewConstructor")
internal class AppServiceView(
    val activity: FinAppHomeActivity,
    val mEventListener: OnEventListener,
    val mApisManager: ApisManager
) : LinearLayout(activity) {

    /**
     * AbsJsEngine sets this on the first serviceReady event and uses it to ignore later
     * duplicates.
     */
    private var serviceReady: Boolean = false

    private val appDataSource: AppletRuntimeHolder
        get() = activity.finAppletContainer.getAppDataSource()

    /**
     * This selection runs once. The engine is a val, so it cannot be switched later, even after
     * onDestroy.
     */
    private val engine: ServiceEngine =
        if (appDataSource.getPreloadController().supportsJ2V8() && v8Available()) {
            if (appDataSource.finAppConfig.isDebugMode && j2v8DebuggerAvailable()) {
                J2V8DebugEngine(
                    this
                )
            } else {
                J2V8AsyncEngine(this)
            }
        } else {
            WebViewEngine(this)
        }

    init {
        engine.initialize()
    }

    /**
     * The check uses reflection, and any Throwable, including a linkage error, counts as V8 being
     * absent.
     */
    private fun v8Available(): Boolean {
        return try {
            Class.forName("com.eclipsesource.v8.V8")
        } catch (e: Throwable) {
            null
        } != null
    }

    private fun j2v8DebuggerAvailable(): Boolean {
        // Below Android 6.0 (API 23), the debugger is treated as unavailable without trying to
        // load its class.
        return if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            false
        } else {
            try {
                Class.forName("com.alexii.j2v8debugger.V8Debugger")
            } catch (e: Throwable) {
                null
            } != null
        }
    }

    fun isServiceReady(): Boolean {
        return serviceReady
    }

    fun setServiceReady(serviceReady: Boolean) {
        this.serviceReady = serviceReady
    }

    fun start() {
        engine.start()
    }

    fun preLoad() {
        FinAppTrace.d("AppService", "preLoadService")
        engine.preLoad()
    }

    /**
     * Children are removed before the engine is destroyed. Nothing here creates a new engine
     * afterwards.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        removeAllViews()
        engine.onDestroy()
    }

    fun setWebViewBackgroundColor(color: Int) {
        engine.setWebViewBackgroundColor(color)
    }

    fun loadPackages(packages: List<Package>, valueCallback: ValueCallback<String>) {
        engine.loadPackages(packages, valueCallback)
    }

    fun setStartParams(params: FinAppInfo.StartParams?) {
        engine.setStartParams(params)
    }

    fun subscribeHandler(event: String?, params: String?) {
        // Uses viewId 0 when no page is targeted.
        subscribeHandlerWithId(event, params, 0)
    }

    fun subscribeHandlerWithId(event: String?, params: String?, viewId: Int?) {
        FinAppTrace.d(
            "AppService",
            String.format("service subscribeHandler('%s',%s,%s)", event, params, viewId)
        )
        // Only the event is quoted. For example, event "onShow", params {"a":1} and viewId 0 give
        // ServiceJSBridge.subscribeHandler('onShow',{"a":1},0), and a null viewId is printed as
        // null.
        val script = "javascript:ServiceJSBridge.subscribeHandler('%s',%s,%s)".format(event, params, viewId)

        evaluateJavascriptLogged(script)
    }

    fun subscribeHandlerWithCallback(
        event: String?,
        params: String?,
        viewId: Int?,
        resultCallback: ValueCallback<String>?
    ) {
        FinAppTrace.d(
            "AppService",
            String.format("service subscribeHandler('%s',%s,%s)", event, params, viewId)
        )
        val script = "javascript:ServiceJSBridge.subscribeHandler('%s',%s,%s)".format(event, params, viewId)
        evaluateJavascript(script, resultCallback)
    }

    fun evaluateJavascript(script: String?, resultCallback: ValueCallback<String>?) {
        engine.evaluateJavascript(script, resultCallback)
    }

    fun evaluateJavascriptLogged(js: String, verbose: Boolean = true) {
        engine.evaluateJavascriptLogged(js, verbose)
    }
}
