/*
 * Runs the applet service layer inside a hidden ServiceWebView and injects package scripts into
 * it. The view is loaded from a service.html file, with either start() or preLoad(). It gets
 * window globals from createRequestHelper at each load stage. Package scripts are added as script
 * tags through window.injectHtml, and each request is stored under a UUID passed to JS as the
 * callback id. Completion comes either from the page's injectHtmlCallback event, which goes
 * through invoke and notifyServiceReady, or from a blank evaluation result, which fires after a
 * 200 ms delay. Requests whose scripts are already in flight wait in a pending map until
 * packageLoader reports them all loaded.
 */
package com.syvonix.lib.applet.appservice

import android.graphics.Bitmap
import android.util.Log
import android.view.ViewGroup
import android.webkit.ConsoleMessage
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.LinearLayout

import com.syvonix.lib.applet.appservice.view.ServiceWebView
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.display.JsonUtils
import com.syvonix.lib.applet.preload.PreloadController
import com.syvonix.lib.applet.rest.model.Package
import com.syvonix.lib.applet.utils.AppletDirs
import com.syvonix.lib.applet.utils.FileHashUtil
import com.syvonix.lib.applet.utils.FinFileResourceUtil
import com.syvonix.xlog.FLog

import org.json.JSONObject

import java.io.File
import java.util.UUID

/**
 * Every JS call is routed to the single ServiceWebView owned by this engine, which initialize()
 * attaches to appService.
 */
internal class WebViewEngine(appService: AppServiceView) : AbsJsEngine(appService) {

    /**
     * Created on first access, using the context of the appService passed to the constructor.
     */
    private val mServiceWebView: ServiceWebView by lazy {
        ServiceWebView(appService.context)
    }

    /**
     * Injection requests waiting for the page's injectHtmlCallback, keyed by the UUID embedded as
     * the third argument of window.injectHtml; notifyServiceReady removes an entry once it is
     * matched.
     */
    private val injectHtmlRecords: HashMap<String, ServiceInjectPackageJsRecord> by lazy {
        HashMap<String, ServiceInjectPackageJsRecord>()
    }

    /**
     * Requests whose scripts were all marked as requested but not yet loaded, keyed by a UUID that
     * is never sent to JS; these are only released by useStandaloneVConsole.
     */
    private val pendingInjectPackageJsRecords: HashMap<String, ServiceInjectPackageJsRecord> by lazy {
        HashMap<String, ServiceInjectPackageJsRecord>()
    }

    /**
     * Releases every pending record whose script list packageLoader now reports as fully loaded,
     * calling its callback with null. Records that are still incomplete stay in the map for the
     * next check.
     */
    private fun useStandaloneVConsole() {
        FLog.d(TAG, "checkPendingInjectPackageJsRecords start: $pendingInjectPackageJsRecords")
        if (pendingInjectPackageJsRecords.isNotEmpty()) {
            // An explicit iterator is used so that entries can be removed during the loop without
            // a ConcurrentModificationException.
            val iterator = pendingInjectPackageJsRecords.iterator()
            while (iterator.hasNext()) {
                val next = iterator.next().value
                if (packageLoader.areAllPackagesLoaded(next.packageJss)) {
                    next.valueCallback.onReceiveValue(null)
                    iterator.remove()
                }
            }
        }
        FLog.d(TAG, "checkPendingInjectPackageJsRecords end: $pendingInjectPackageJsRecords")
    }

    private fun isInjectCompleted() = packageLoader.isLoadCompleted()

    /**
     * The engine type is the view's viewId as text, which initialize() also writes into
     * document.title.
     */
    override fun getEngineType(): String {
        return mServiceWebView.viewId.toString()
    }

    /**
     * The page reports each finished injectHtml call as the event injectHtmlCallback; all other
     * events go to the base engine.
     */
    override fun invoke(event: String?, paramsString: String?, callbackId: String?) {
        when (event) {
            "injectHtmlCallback" -> {
                onInjectHtmlCallback(paramsString)
            }
            else -> super.invoke(event, paramsString, callbackId)
        }
    }

    override fun onDestroy() {
        mServiceWebView.destroy()
    }

    /**
     * Sets window globals on the current document, including the page count limit from
     * finAppConfig, the start params and the debug flag. Globals vanish when a new document loads,
     * so the clients below call this again at page start, at each progress change and at page
     * finish.
     */
    fun createRequestHelper() {
        val evaluateString = "javascript:window.__fcjs_user_data_path ='finfile://usr'; javascript:window.isSupportFinclipWebsocket='true'; " +
                "javascript:window.__pageCountLimit=${finAppConfig.pageCountLimit}"
        Log.d(TAG, "injectJsIntoWindow,$evaluateString")
        evaluateJavascriptLogged(evaluateString)

        // 传递启动参数到service层
        setStartParams(appDataSource.getStartParams())
        evaluateJavascriptLogged("javascript:window.__enableDebug = ${isAppletDebugMode()};")
    }

    /**
     * Clears history, form data and cache before setting up the handler and clients, so nothing
     * from an earlier load carries over; the view is then added to appService at full size.
     */
    override fun initialize() {
        mServiceWebView.clearHistory()
        mServiceWebView.clearFormData()
        mServiceWebView.clearCache(true)
        mServiceWebView.evaluateJavascript("document.title = ${getEngineType()}", null)
        mServiceWebView.setJsHandler(this@WebViewEngine)
        createRequestHelper()
        mServiceWebView.webChromeClient = object : WebChromeClient() {
            override fun onConsoleMessage(consoleMessage: ConsoleMessage?): Boolean {
                // Only ERROR-level console messages are traced; the super call still decides the
                // return value.
                if (consoleMessage?.messageLevel() == ConsoleMessage.MessageLevel.ERROR) {
                    FinAppTrace.d(
                        TAG,
                        "onConsoleMessage ${consoleMessage?.lineNumber()}, ${consoleMessage?.messageLevel()}, ${consoleMessage?.message()}, ${consoleMessage?.sourceId()}"
                    )
                }
                return super.onConsoleMessage(consoleMessage)
            }

            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                createRequestHelper()
                eventListener.onServiceLoading()
                FinAppTrace.d(TAG, "onProgressChanged $newProgress")
            }

            // Sets the title back to the view's hashCode text whenever the page changes it to
            // anything else.
            override fun onReceivedTitle(view: WebView?, title: String?) {
                val viewId = view.hashCode().toString()
                if (title != viewId) {
                    view?.evaluateJavascript("document.title = $viewId", null)
                }
            }
        }
        mServiceWebView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                eventListener.onServiceLoading()
                createRequestHelper()
                FinAppTrace.d(TAG, "onPageFinished")
                // Page-frame and package injection runs only once packageLoader reports that
                // loading is complete.
                if (isInjectCompleted()) {
                    injectPageFrameAndPackageJs()
                }
            }

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                eventListener.onServiceLoading()
                createRequestHelper()
                FinAppTrace.d(TAG, "onPageStarted")
            }

            // Resources that FinFileResourceUtil can resolve are served from it; when it returns
            // null, the WebView's default loading is used.
            override fun shouldInterceptRequest(view: WebView, url: String?): WebResourceResponse? {
                FinAppTrace.d(TAG, "shouldInterceptRequest $url")
                return FinFileResourceUtil.getFinFileResource(activity, url) ?: super.shouldInterceptRequest(
                    view,
                    url
                )
            }
        }
        appService.addView(mServiceWebView, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
    }

    /**
     * Builds one script tag for pageframe.js and one for each package's "<name>.js" that is not
     * yet marked. Each name is marked at once, so a later call never adds it again. For example,
     * if pageframe.js is unmarked and package a is marked, packages a and b produce tags for
     * pageframe.js and b.js only.
     */
    override fun onPackagesLoaded(packages: List<Package>) {
        val pkgDir = packageLoader.getPackageDir()
        val pkgFolderUrl = FileHashUtil.getFileUrl(pkgDir)
        var scripts = ""
        val packageJss = mutableListOf<String>()
        if (!packageLoader.isJsLoaded("pageframe.js")) {
            packageLoader.markJsLoaded("pageframe.js")
            packageJss.add("pageframe.js")
            scripts += "<script charset=\"utf-8\" src=\"$pkgFolderUrl/pageframe.js\" type=\"text/javascript\"></script>\n"
        }

        packages.forEach {
            // A package with a null name yields the file name ".js".
            val name = it.name ?: ""
            val jsName = "$name.js"
            if (!packageLoader.isJsLoaded(jsName)) {
                packageLoader.markJsLoaded(jsName)
                packageJss.add(jsName)
                scripts += "<script charset=\"utf-8\" src=\"$pkgFolderUrl/$name.js\" type=\"text/javascript\"></script>\n"
            }
        }
        FinAppTrace.d(TAG, "injectPageFrameAndPackageJs content: $scripts")
        // When every script is already marked, nothing is injected and no record is created.
        if (scripts.isBlank().not()) {
            // The tags are wrapped in a JSONObject so that their quotes and newlines are escaped
            // into a valid JS object literal.
            val json = JSONObject().put("content", scripts).toString()
            // This callback only logs, so nothing waits on this injection.
            val resultCallback = ValueCallback<String> { value ->
                FLog.d(TAG, "injectPageFrameAndPackageJs value: $value")
            }
            val codeStr = "javascript:window.injectHtml(document.head, $json, \"${
                createInjectHtmlRecord(
                    packageJss, resultCallback
                )
            }\")"
            injectPackagesJs(packageJss, codeStr, resultCallback)
        }
    }

    override fun start() {
        val file = FileHashUtil.getFileUrl(File(appConfig.getMiniAppSourcePath(activity), "service.html"))
        mServiceWebView.loadUrl(file)
        createRequestHelper()
    }

    private fun createPendingInjectPackageJsRecord(
        packageJss: List<String>,
        resultCallback: ValueCallback<String>
    ) {
        val id = UUID.randomUUID().toString()
        val record =
            ServiceInjectPackageJsRecord(id, packageJss, resultCallback)
        pendingInjectPackageJsRecords[id] = record
        FLog.d(TAG, "createPendingInjectPackageJsRecord: $record")
    }

    private fun onInjectHtmlCallback(paramsString: String?) {
        FLog.d(TAG, "onInjectHtmlCallback $paramsString")
        notifyServiceReady(paramsString)
        useStandaloneVConsole()
    }

    /**
     * Reads each package's file in the package dir as JSON and collects its "links" array. A
     * missing array, unreadable file or bad JSON contributes an empty list.
     */
    override fun loadPackages(packages: List<Package>, resultCallback: ValueCallback<String>) {
        val pkgDir = packageLoader.getPackageDir()
        val pkgFolderUrl = FileHashUtil.getFileUrl(pkgDir)
        val packageJsList = packages.map {
            try {
                val pkgFileName = PreloadController.getPackageFileName(it)
                val content = File("$pkgDir/$pkgFileName").readText()
                val obj = JSONObject(content)
                var links = obj.optJSONArray("links")?.let {
                    JsonUtils.parseLinks(it)
                }
                FLog.d(TAG, "loadPackageJs links : $links")
                links ?: emptyList<String>()
            } catch (e: Exception) {
                e.printStackTrace()
                emptyList<String>()
            }
        }
        val allPackageJss = packageJsList.flatten()
        FLog.d(TAG, "loadPackageJs allPackageJss: $allPackageJss")
        // With no links at all, the caller is answered at once with null.
        if (allPackageJss.isEmpty()) {
            FLog.d(TAG, "loadPackageJs allPackageJss is empty")
            resultCallback.onReceiveValue(null)
            return
        }
        // Keeps only the scripts that are not yet marked. For example, links [x.js, y.js] with
        // x.js marked leave [y.js], and only y.js is injected and bound to the callback.
        val packageJss = allPackageJss.filter { !packageLoader.isJsLoaded(it) }
        Log.d(TAG, "loadPackageJs packageJss: $packageJss")

        // Every link was already requested elsewhere. The callback fires now if all of them are
        // loaded; otherwise it waits as a pending record until a later check finds them loaded.
        if (packageJss.isEmpty()) {
            FLog.d(TAG, "loadPackageJs packageJss is empty")
            if (packageLoader.areAllPackagesLoaded(allPackageJss)) {
                FLog.d(TAG, "loadPackageJs all packages js is load completed")
                resultCallback.onReceiveValue(null)
            } else {
                createPendingInjectPackageJsRecord(allPackageJss, resultCallback)
            }
            return
        }

        packageLoader.recordPackageJss(packageJss)
        // Each tag already ends in a newline, so the join separator leaves a blank line between
        // tags.
        val content = packageJss.joinToString("\n") { packageJs ->
            "<script charset=\"utf-8\" src=\"$pkgFolderUrl/$packageJs\" type=\"text/javascript\"></script>\n"
        }
        FLog.d(TAG, "loadPackageJs content: $content")
        val json = JSONObject().put("content", content).toString()
        val codeStr =
            "javascript:window.injectHtml(document.head, $json, \"${
                createInjectHtmlRecord(
                    packageJss,
                    resultCallback
                )
            }\")"
        injectPackagesJs(packageJss, codeStr, resultCallback)
    }

    /**
     * Writes a fixed service.html into the framework directory given by AppletDirs before loading
     * it. The write comes first so that the URL points to an existing file.
     */
    override fun preLoad() {
        val file = AppletDirs.getServiceHtmlFile(activity, finAppInfo.finStoreConfig.storeName, finAppInfo.frameworkVersion)
        val filePath = file.absolutePath
        notifyServiceStart(filePath)
        mServiceWebView.loadUrl(FileHashUtil.getFileUrl(file))
    }

    /**
     * Overwrites any existing file at filePath. The page loads service.js through the relative
     * path ../script/service.js, so it depends on where the file sits.
     */
    private fun notifyServiceStart(filePath: String) {
        val content = """<!DOCTYPE html>
<html>
<head>
  <meta name="content-type" content="text/html; charset=utf-8">
  <meta http-equiv="Content-Type" content="text/html; charset=utf-8" />
  <script charset="utf-8" src="../script/service.js" type="text/javascript"></script>
</head>
<body>
</body>
</html>"""
        File(filePath).writeText(content)
    }

    /**
     * Registers the callback under a fresh UUID and returns that id, which is embedded in the
     * injectHtml call and later returned by the page as callbackId.
     */
    private fun createInjectHtmlRecord(
        packageJss: List<String>,
        resultCallback: ValueCallback<String>
    ): String {
        val id = UUID.randomUUID().toString()
        val record =
            ServiceInjectPackageJsRecord(id, packageJss, resultCallback)
        injectHtmlRecords[id] = record
        FLog.d(TAG, "createInjectHtmlRecord: $record")
        return id
    }

    /**
     * Runs the injectHtml call and inspects its immediate result as well as relying on the later
     * page event. The same resultCallback can therefore be reached through both paths.
     */
    private fun injectPackagesJs(
        packageJss: List<String>,
        codeStr: String,
        resultCallback: ValueCallback<String>
    ) {
        FLog.d(TAG, "injectPackagesJs $codeStr")
        mServiceWebView.evaluateJavascript(codeStr, object : ValueCallback<String> {
            override fun onReceiveValue(value: String?) {
                FLog.d(TAG, "injectPackagesJs $codeStr, $value")
                // evaluateJavascript returns JSON-encoded text, so one pair of surrounding quotes
                // is removed; for example, "\"\"" becomes an empty string.
                val result = value?.removePrefix("\"")?.removeSuffix("\"")
                // 注入结果为空时视为注入成功
                if (result.isNullOrBlank()) {
                    // After 200 ms on the view's thread, the scripts are marked loaded, pending
                    // records are rechecked and the caller gets null. A non-blank result skips
                    // this path entirely.
                    mServiceWebView.postDelayed({
                        packageLoader.markPackageJssLoaded(packageJss)
                        useStandaloneVConsole()
                        resultCallback.onReceiveValue(null)
                    }, 200)
                }
            }
        })
    }

    /**
     * Matches the page's callbackId to a stored injection record, marks that record's scripts as
     * loaded, passes the id to its callback and removes it. Blank params, bad JSON, a missing id
     * or an unknown id are ignored.
     */
    private fun notifyServiceReady(paramsString: String?) {
        FLog.d(TAG, "checkInjectHtmlRecords paramsString: $paramsString")
        if (paramsString.isNullOrBlank()) {
            return
        }
        val obj = try {
            JSONObject(paramsString)
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
        if (obj != null) {
            val id = obj.optString("callbackId")
            if (id.isNullOrBlank()) {
                return
            }
            FLog.d(TAG, "checkInjectHtmlRecords injectHtmlCallbacks: $injectHtmlRecords")
            val serviceInjectPackageJsRecord = injectHtmlRecords[id]
            FLog.d(TAG, "checkInjectHtmlRecords serviceInjectPackageJsRecord: $serviceInjectPackageJsRecord")
            if (serviceInjectPackageJsRecord != null) {
                packageLoader.markPackageJssLoaded(serviceInjectPackageJsRecord.packageJss)
                serviceInjectPackageJsRecord.valueCallback.onReceiveValue(id)
                injectHtmlRecords.remove(id)
            }
        }
    }

    /**
     * A null JSON from buildStartParamsJson falls back to an empty object, so _launchOption is
     * always set.
     */
    override fun setStartParams(startParams: FinAppInfo.StartParams?) {
        val startParamsStr = buildStartParamsJson(startParams) ?: "{}"
        evaluateJavascriptLogged("javascript:window._launchOption=$startParamsStr")
    }

    /**
     * A null script is run in the view as an empty string after the base class has seen the call.
     */
    override fun evaluateJavascript(js: String?, callback: ValueCallback<String>?) {
        super.evaluateJavascript(js, callback)
        mServiceWebView.evaluateJavascript(js.orEmpty(), callback)
    }

    /**
     * The view runs the script through loadJavaScript rather than evaluateJavascript, so no result
     * is returned here.
     */
    override fun evaluateJavascriptLogged(js: String, isLogEnabled: Boolean) {
        super.evaluateJavascriptLogged(js, isLogEnabled)
        mServiceWebView.loadJavaScript(js)
    }

    override fun setWebViewBackgroundColor(color: Int) {
        mServiceWebView.setBackgroundColor(color)
    }

    companion object {
        private const val TAG = "WebViewEngine"
    }
}
