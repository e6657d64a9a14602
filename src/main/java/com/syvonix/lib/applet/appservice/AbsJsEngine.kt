/*
 * Runs the service-side JavaScript bridge. It takes calls coming from script (invoke, publish,
 * webPublish) and either handles reserved events itself or passes them to the API manager and the
 * event listener. It also starts loading the applet's packages. Every accessor re-reads its value
 * through appService.activity.finAppletContainer, so the engine holds no copies of container state
 * apart from the lazily computed vConsole flag. The service-ready flag lives on AppServiceView.
 * Loading runs in a fixed order: injectPageFrameAndPackageJs resolves a start path, fetches its
 * packages in the background, and then calls the subclass's onPackagesLoaded on the UI thread.
 */
package com.syvonix.lib.applet.appservice

import android.webkit.ValueCallback
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.config.AppConfig
import com.syvonix.lib.applet.remotedebug.RemoteDebugManager
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.interfaces.OnEventListener
import com.syvonix.lib.applet.main.AppletRuntimeHolder
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.main.FinAppletContainer
import com.syvonix.lib.applet.model.Event
import com.syvonix.lib.applet.modules.debug.AppletDebugHelper
import com.syvonix.lib.applet.ext.async.doAsync
import com.syvonix.lib.applet.modules.ext.orElse
import com.syvonix.lib.applet.display.JsonUtils
import com.syvonix.lib.applet.modules.ext.toIterable
import com.syvonix.lib.applet.preload.PreloadController
import com.syvonix.lib.applet.page.view.console.VConsoleManager
import com.syvonix.lib.applet.page.view.webview.PageWebView
import com.syvonix.lib.applet.rest.model.Package
import com.syvonix.xlog.XLog
import org.json.JSONException
import org.json.JSONObject
import java.io.File
import java.util.concurrent.ExecutionException

/**
 *  Fin小程序的服务模块的jsSdk实现方式
 */
internal abstract class AbsJsEngine(
    val appService: AppServiceView
) : ServiceEngine {

    override fun start() {
        // do nothing
    }

    /**
     * The asynchronous bridge entry point. "applyUpdate" goes straight to the event listener;
     * every other event is wrapped with its callbackId and given to ApisManager, with this engine
     * passed along as the bridge.
     */
    override fun invoke(event: String?, params: String?, callbackId: String?) {
        FinAppTrace.d(
            "AbsJSEngine", String.format("api invoke, event=%s, params=%s, callbackId=%s", event, params, callbackId)
        )
        XLog.logBridgeCall(finAppInfo.appId, "invoke", event, params)
        if ("applyUpdate" == event) {
            notifyApplyUpdate()
        } else {
            appService.mApisManager.callApi(Event(event, params, callbackId), this)
        }
    }

    private fun createRequestHelper(): AppletDebugHelper {
        return AppletDebugHelper(appService.context, finAppInfo.appId)
    }

    /**
     * The synchronous variant has no callbackId and returns the API result directly. The declared
     * interrupt, execution and JSON exceptions reach the caller unchanged.
     */
    @Throws(InterruptedException::class, ExecutionException::class, JSONException::class)
    override fun invoke(event: String?, params: String?): String? {
        XLog.logBridgeCall(finAppInfo.appId, "invoke", event, params)
        return appService.mApisManager.callApiSync(Event(event, params))
    }

    override fun callback(callbackId: String?, result: String?) {
        XLog.logBridgeCall(finAppInfo.appId, "callback", null, result)
        // Both values are inserted without quoting, so result must already be a valid JS literal.
        // For example, callbackId 3 and result {"a":1} give
        // ServiceJSBridge.invokeCallbackHandler(3,{"a":1}).
        val script = String.format("javascript:ServiceJSBridge.invokeCallbackHandler(%s,%s)", callbackId, result)
        evaluateJavascriptLogged(script, false)
    }

    override fun publish(event: String?, params: String?, viewIds: String?) {
        FinAppTrace.d(
            "AbsJSEngine", String.format("service publish(), event=%s, params=%s, viewIds=%s", event, params, viewIds)
        )
        XLog.logBridgeCall(finAppInfo.appId, "publish", event, params)
        // When a standalone vConsole is supported, its interceptor sees the event first. If it
        // consumes the event, nothing else runs.
        if (useStandaloneVConsole) {
            if (finAppletContainer.getVConsoleInterceptor().handleSubscribe(event, params, viewIds)) {
                return
            }
        }
        // Only the lifecycle and log events listed here are handled by the engine. Everything else
        // reaches page subscribers, with viewIds parsed by JsonUtils into an int array, for
        // example "[1,2]".
        when (event) {
            "custom_event_H5_LOG_MSG" -> {
                FinAppTrace.d(params)
            }
            "custom_event_serviceStart" -> notifyServiceStart(params)
            "custom_event_serviceReady" -> notifyServiceReady(params)
            "custom_event_onLaunchCalled" -> notifyLaunchCalled()
            "custom_event_appDataChange", "custom_event_initLogs" ->
                notifyPageSubscribe(event, params, viewIds)
            else -> {
                if (event?.contains("custom_event_canvas") == true) {
                    notifyPageSubscribe(event, params, viewIds)
                } else {
                    notifyPageSubscribe(event, params, viewIds)
                }
            }
        }
    }

    private fun notifyServiceStart(params: String?) {
        finAppletContainer.getEventHandlers().getServiceEventHandler().onServiceStart(eventListener, params)
    }

    private fun notifyServiceReady(params: String?) {
        // This check makes the handler idempotent: only the first serviceReady event notifies
        // listeners, and later duplicates return early because the flag is kept on AppServiceView.
        if (appService.isServiceReady()) {
            return
        }
        appService.setServiceReady(true)
        finAppletContainer.getEventHandlers().getServiceEventHandler().onServiceReady(eventListener, params)

        // Remote-debug applets additionally attach the debugger, keyed by this engine's type.
        if (finAppInfo.appType == "remoteDebug") {
            RemoteDebugManager.attachToWebView(getEngineType())
        }
    }

    private fun notifyLaunchCalled() {
        eventListener.onLaunchCalled()
    }

    private fun notifyApplyUpdate() {
        eventListener.onApplyUpdate()
    }

    private fun notifyPageSubscribe(event: String?, params: String?, viewIds: String?) {
        eventListener.notifyPageSubscribeHandler(event, params, JsonUtils.parseIntArray(viewIds))
    }

    override fun webPublish(event: String?, params: String?, viewIds: String?) {
        FinAppTrace.d(
            "AbsJSEngine",
            String.format("service webPublish(), event=%s, params=%s, viewIds=%s", event, params, viewIds)
        )
        XLog.logBridgeCall(finAppInfo.appId, "webPublish", event, params)
        notifyWebSubscribe(event, params, viewIds)
    }

    private fun notifyWebSubscribe(event: String?, params: String?, viewIds: String?) {
        eventListener.notifyWebSubscribeHandler(event, params, JsonUtils.parseIntArray(viewIds))
    }

    override fun webCallback(callbackId: String?, result: String?) {
        XLog.logBridgeCall(finAppInfo.appId, "webCallback", null, result)
        val script = String.format("javascript:FinChatJSBridge.webInvokeCallbackHandler(%s,%s)", callbackId, result)
        evaluateJavascriptLogged(script, false)
    }

    override fun webInvoke(event: String?, params: String?, callbackId: String?) {
        // Only logged; web invocations are not dispatched here.
        XLog.logBridgeCall(finAppInfo.appId, "webInvoke", event, params)
    }

    override fun setWebViewBackgroundColor(colorId: Int) {
        // do nothing
    }

    /**
     * These are getters, not stored fields, so each read walks appService to the activity and its
     * container again.
     */
    val activity: FinAppHomeActivity
        get() = appService.activity

    val eventListener: OnEventListener
        get() = appService.mEventListener

    val appDataSource: AppletRuntimeHolder
        get() = finAppletContainer.getAppDataSource()

    val webView: PageWebView
        get() = appDataSource.getPageWebView()

    val finAppInfo: FinAppInfo
        get() = finAppletContainer.getFinAppInfo()

    val finAppConfig: FinAppConfig
        get() = finAppletContainer.getFinAppConfig()

    val appConfig: AppConfig
        get() = finAppletContainer.getAppConfig()

    val finAppletContainer: FinAppletContainer
        get() = activity.finAppletContainer

    fun notifyGetPackageFailed(path: String, finPackage: Package?, errorCode: Int, msg: String?) {
        eventListener.onGetPackageFailed(path, finPackage, errorCode, msg)
    }

    override fun evaluateJavascript(script: String?, resultCallback: ValueCallback<String>?) {
        XLog.logJavascript(finAppInfo.appId, script)
    }

    override fun evaluateJavascriptLogged(js: String, verbose: Boolean) {
        if (verbose) {
            XLog.logJavascript(finAppInfo.appId, js)
        }
    }

    /**
     * The check runs once per engine, on first use, and the result is reused for every later
     * publish.
     */
    private val useStandaloneVConsole by lazy {
        VConsoleManager.isSupported(activity)
    }

    /**
     * An explicit DEBUG or RELEASE setting decides the result. Any other mode asks a newly created
     * AppletDebugHelper for the app's id.
     */
    fun isAppletDebugMode(): Boolean {
        return when (finAppConfig.appletDebugMode) {
            FinAppConfig.AppletDebugMode.DEBUG -> true
            FinAppConfig.AppletDebugMode.RELEASE -> false
            else -> createRequestHelper().isDebugEnabled()
        }
    }

    /**
     * For each package, this reads its descriptor JSON from the preload directory and keeps the
     * "links" entries that are not yet loaded. It then passes that list to recordPackageJss. If a
     * package's file is missing or its JSON is invalid, the error is printed, that package yields
     * null and the remaining packages still load. For example, package A has links [a,b] with a
     * already loaded, and package B has no file; the result is [b].
     */
    fun loadPackageJs(packages: List<Package>): List<String> {
        val preloadController = packageLoader
        val directory = preloadController.getPackageDir()
        val allLinks = packages.map { pack ->
            try {
                val filename = PreloadController.getPackageFileName(pack)
                val file = File("$directory/$filename")
                val json = file.readText()
                val jsObj = JSONObject(json)
                val jsLinks = jsObj.optJSONArray("links")

                // Only links that are not loaded yet
                val links = jsLinks
                    ?.let { toIterable(it) }
                    ?.filterNot { preloadController.isJsLoaded(it) }

                FinAppTrace.d("AbsJSEngine", "loadPackageJs links : $links")
                preloadController.recordPackageJss(links)
                links
            } catch (e: Exception) {
                e.printStackTrace()
                null
            }
        }

        // Null entries, from failed packages or packages without a "links" array, become empty
        // lists, so the flattened result keeps package order.
        return allLinks.flatMap { it ?: emptyList() }
    }

    fun injectPageFrameAndPackageJs() {
        val appConfig = appConfig
        val rootPath = appConfig.rootPath

        // The start path is the root path without its leading slash, for example "/pages/index"
        // becomes "pages/index". A non-blank startParams.pageURL overrides it the same way.
        val defaultPath = rootPath.removePrefix("/")
        var path = defaultPath

        val startParams = finAppInfo.startParams
        FinAppTrace.d("AbsJSEngine", "injectPageFrameAndPackageJs startParams : $startParams")
        if (startParams != null) {
            val pageUrl = startParams.pageURL
            if (!pageUrl.isNullOrBlank()) {
                path = pageUrl.removePrefix("/")
            }
        }

        val packageLoader = packageLoader
        var pack = packageLoader.getPackageByPath(path)
        // If no package owns the path, the main package is used, and the path becomes its first
        // non-blank page, passed through orElse with defaultPath.
        if (pack == null) {
            // Fall back to the first non-blank page of the main package
            pack = packageLoader.getMainPackage()
            val firstPage = pack?.pages?.first {
                !it.isNullOrBlank()
            }
            path = orElse(firstPage) { defaultPath }
        }

        FinAppTrace.d("AbsJSEngine", "injectPageFrameAndPackageJs path : $path, pack : $pack")

        // Fetching runs off the main thread. Both outcomes return to the UI thread because they
        // touch the WebView and the listener. On success, webView.prepare() runs before
        // onPackagesLoaded. On failure, the resolved path and pack are reported, and pack may be
        // null.
        doAsync {
            packageLoader.getPackages(path, object : FinCallback<List<Package>> {
                override fun onError(errorCode: Int, msg: String?) {
                    FinAppTrace.e("AbsJSEngine", "getPageFile onError $errorCode, $msg")
                    activity.runOnUiThread {
                        notifyGetPackageFailed(path, pack, errorCode, msg)
                    }
                }

                override fun onSuccess(result: List<Package>) {
                    FinAppTrace.d("AbsJSEngine", "injectPageFrameAndPackageJs getPackages result : $result")
                    activity.runOnUiThread {
                        webView.prepare()
                        onPackagesLoaded(result)
                    }
                }

                override fun onProgress(status: Int, info: String?) {
                }
            })
        }
    }

    abstract fun onPackagesLoaded(packages: List<Package>)

    val packageLoader: PreloadController
        get() = appDataSource.getPreloadController()

    fun subscribeHandler(event: String?, params: String?) {
        appService.subscribeHandler(event, params)
    }

    fun buildStartParamsJson(params: FinAppInfo.StartParams?): JSONObject? {
        // The params are stored on the data source before the null check, so a null argument also
        // replaces any stored value.
        appDataSource.setStartParams(params)
        params ?: return null
        val startParams = JSONObject()
        // Only a trailing ".html" is removed, so "pages/a.html" becomes "pages/a".
        startParams.put("path", params.pageURL?.removeSuffix(".html"))
        val launchParams = params.launchParams
        if (launchParams?.isBlank() == false) {
            val ja = launchParams.split("&")
            val query = JSONObject()
            ja.forEach {
                val index = it.indexOf("=")
                // This skips pairs with an empty key or an empty value and splits on the first
                // "=", with no decoding. For example, "x=1&y=&=2&k=a=b" gives query
                // {"x":"1","k":"a=b"}.
                if (index > 0 && index < it.length - 1) {
                    val key = it.substring(0, index)
                    val value = it.substring(index + 1)
                    query.put(key, value)
                }
            }
            startParams.put("query", query)
        }
        val referrerInfo = params.referrerInfo
        if (referrerInfo != null) {
            startParams.put("referrerInfo", referrerInfo)
        }
        return startParams
    }
}
