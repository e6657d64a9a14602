/*
 * Loads the service layer into a V8 runtime. preLoad reads script/service.js from the framework
 * folder for the store and framework version. start reads app-service.js from the applet's source
 * folder. Each package's scripts are read from the package folder in the order loadPackageJs
 * gives. Subclasses decide how a script reaches the runtime through executeScript and
 * executeScriptDeferred. setUserAgent is where the runtime gets stored, so it must run before
 * v8Runtime, and onDestroy clears it.
 */
package com.syvonix.lib.applet.service.j2v8

import android.webkit.ValueCallback
import com.eclipsesource.v8.V8
import com.syvonix.lib.applet.appservice.AbsJsEngine
import com.syvonix.lib.applet.appservice.AppServiceView
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.rest.model.Package
import com.syvonix.lib.applet.utils.AppletDirs
import java.io.File

/**
 * Runs the service layer in a V8 runtime instead of a web view: the base library's service.js,
 * then the applet's service code, each posted to the runtime as a script.
 */
internal abstract class J2V8Engine(appService: AppServiceView) : AbsJsEngine(appService) {

    private var runtime: V8? = null

    /**
     * Throws if called before setUserAgent or after onDestroy, because runtime is null then.
     */
    fun v8Runtime(): V8 = runtime!!

    /** Gives the runtime a navigator with the web view's user agent; keeps the runtime. */
    fun setUserAgent(v8: V8, userAgent: String) {
        runtime = v8
        // JSONObject.quote escapes the agent into a JS string literal, so a quote or backslash in
        // it cannot break the script; for example, a"b becomes "a\"b".
        v8.executeVoidScript("var navigator = {userAgent: ${org.json.JSONObject.quote(userAgent)}};")
    }

    open fun setupEngine() {
    }

    abstract fun addLaunchOption(params: FinAppInfo.StartParams?)

    abstract fun executeScript(js: String?, callback: ValueCallback<String>?)

    abstract fun executeScriptDeferred(js: String, deferred: Boolean)

    override fun initialize() {
        setupEngine()
    }

    override fun getEngineType() = "j2v8"

    override fun preLoad() {
        val framework = AppletDirs.getFrameworkDir(activity, finAppInfo.finStoreConfig.storeName, finAppInfo.frameworkVersion)
        executeScriptDeferred(File(framework, "script/service.js").readText(), false)
    }

    override fun start() {
        executeScriptDeferred(File(appConfig.getMiniAppSourcePath(activity), "app-service.js").readText(), false)
    }

    override fun setStartParams(params: FinAppInfo.StartParams?) = addLaunchOption(params)

    override fun onPackagesLoaded(packages: List<Package>) {
        loadPackages(packages) { }
    }

    override fun loadPackages(packages: List<Package>, resultCallback: ValueCallback<String>) {
        loadPackageJs(packages).forEach {
            executeScriptDeferred(File(packageLoader.getPackageDir(), it).readText(), false)
        }
        // Answers with null as soon as every package script has been handed to
        // executeScriptDeferred.
        resultCallback.onReceiveValue(null)
    }

    override fun evaluateJavascript(script: String?, resultCallback: ValueCallback<String>?) {
        super.evaluateJavascript(script, resultCallback)
        // Strips the javascript: prefix that web-view calls carry, so the runtime receives plain
        // script.
        executeScript(script?.removePrefix("javascript:"), resultCallback)
    }

    override fun evaluateJavascriptLogged(js: String, verbose: Boolean) {
        super.evaluateJavascriptLogged(js, verbose)
        executeScriptDeferred(js.removePrefix("javascript:"), false)
    }

    override fun onDestroy() {
        runtime = null
    }
}
