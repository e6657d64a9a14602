/*
 * Bridges calls from a web view into native applet features. Calls arrive through invoke under two
 * API names. "invokeMiniProgramAPI" is routed by dispatchApi on its "name" field to private
 * handlers, which unpack the nested "arg" object and hand it to lazily built file, download,
 * media, navigation, storage and request handlers, or to a delegate plugin. "jssdkConfig" is sent
 * over IPC, and its reply is posted back on the main thread. Delegate plugins are indexed at
 * construction by the API names they report, and every lifecycle event is forwarded to all of them
 * in list order.
 */
package com.syvonix.lib.applet.api.webmodule

import android.content.Intent
import android.net.Uri
import com.syvonix.lib.applet.api.ApiCallbacks
import com.syvonix.lib.applet.api.ApiCallbacks.ApiCallback
import com.syvonix.lib.applet.api.ApiListener
import com.syvonix.lib.applet.api.ApisManager.WebViewCallback
import com.syvonix.lib.applet.api.applet.AppletNavigateModuleHandler
import com.syvonix.lib.applet.api.file.FileModuleHandler
import com.syvonix.lib.applet.api.media.ImageModuleHandler
import com.syvonix.lib.applet.api.request.DownloadFileHandler
import com.syvonix.lib.applet.api.request.RequestHandler
import com.syvonix.lib.applet.api.storage.StorageModule
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.interfaces.IApi
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.ipc.AppletIpc
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.page.PageBridge
import com.syvonix.lib.applet.utils.MainHandler
import org.json.JSONException
import org.json.JSONObject

/**
 * The constructor's init block fills apiHandlers from delegatePlugins, so the set of plugin-served
 * names is fixed once the object exists; plugins added to the list later are not indexed.
 */
class WebModuleApi(
    private val activity: FinAppHomeActivity,
    private val delegatePlugins: List<IApi>,
    private val apiListener: ApiListener
) : ApiCallbacks(activity) {

    /**
     * Each handler below is built on first use only, so a page that never calls, for example,
     * request never creates a RequestHandler.
     */
    private val fileModule by lazy { FileModuleHandler(activity, this, apiListener) }
    private val downloadModule by lazy { DownloadFileHandler(activity, apiListener) }
    private val mediaModule by lazy { ImageModuleHandler(activity, apiListener) }
    private val navigateModule by lazy { AppletNavigateModuleHandler(activity, apiListener) }
    private val storageModule by lazy { StorageModule(activity, this, apiListener) }
    private val requestModule by lazy { RequestHandler(activity, apiListener.getAppContext()) }

    /**
     * Keyed by API name. If two plugins report the same name, the one later in delegatePlugins
     * wins, because the init loop overwrites earlier entries.
     */
    private val apiHandlers = mutableMapOf<String, IApi>()

    init {
        delegatePlugins.forEach { plugin ->
            plugin.apis().forEach { api ->
                apiHandlers[api] = plugin
            }
        }
    }

    /**
     * Absent applet fields are sent as empty strings, and "path" comes from the current page, or
     * is empty when there is none. Any exception inside the try turns the reply into onFail.
     */
    private fun getAppletInfo(callback: ICallback) {
        val appInfo = activity.mFinAppInfo
        try {
            callback.onSuccess(JSONObject().apply {
                put("appId", appInfo.appId ?: "")
                put("appTitle", appInfo.appTitle ?: "")
                put("appAvatar", appInfo.appAvatar ?: "")
                put("appDescription", appInfo.appDescription ?: "")
                put("appThumbnail", appInfo.appThumbnail ?: "")
                put("userId", appInfo.userId ?: "")
                put("path", activity.currentPage?.pagePath ?: "")
            })
        } catch (e: Exception) {
            e.printStackTrace()
            callback.onFail()
        }
    }

    /**
     * Always reports miniprogram=true, so the web page can tell it is running inside the applet
     * container.
     */
    private fun getEnv(callback: ICallback) {
        try {
            callback.onSuccess(JSONObject().apply {
                put("miniprogram", true)
            })
        } catch (e: Exception) {
            e.printStackTrace()
            callback.onFail()
        }
    }

    private fun navigateBack(params: JSONObject, callback: ICallback) {
        navigateWithUrl("navigateBack", params, callback)
    }

    /**
     * Fails immediately unless the request carries an "arg" object; that object is passed
     * unchanged to the navigation handler.
     */
    private fun navigateBackMiniProgram(params: JSONObject, callback: ICallback) {
        val navigateBackMiniProgramParam = params.optJSONObject("arg")
        if (navigateBackMiniProgramParam == null) {
            callback.onFail()
            return
        }
        try {
            navigateModule.navigateBackMiniProgram(navigateBackMiniProgramParam, callback)
        } catch (e: Exception) {
            e.printStackTrace()
            callback.onFail()
        }
    }

    private fun navigateTo(params: JSONObject, callback: ICallback) {
        navigateWithUrl("navigateTo", params, callback)
    }

    /**
     * Same shape as navigateBackMiniProgram: a missing "arg" fails, and exceptions from the
     * handler are caught and reported as onFail.
     */
    private fun navigateToMiniProgram(params: JSONObject, callback: ICallback) {
        val navigateToMiniProgramParam = params.optJSONObject("arg")
        if (navigateToMiniProgramParam == null) {
            callback.onFail()
            return
        }
        try {
            navigateModule.navigateToMiniProgram(navigateToMiniProgramParam, callback)
        } catch (e: Exception) {
            e.printStackTrace()
            callback.onFail()
        }
    }

    /**
     * Only filePath and fileType are copied into a fresh object, so any other keys in "arg" are
     * dropped; a missing key becomes an empty string through optString.
     */
    private fun openDocument(params: JSONObject, callback: ICallback) {
        val openDocumentParam = params.optJSONObject("arg")

        if (openDocumentParam == null) {
            callback.onFail()
            return
        }

        try {
            val fileParam = JSONObject()
            fileParam.put("filePath", openDocumentParam.optString("filePath"))
            fileParam.put("fileType", openDocumentParam.optString("fileType"))
            fileModule.openDocument(fileParam, callback)
        } catch (e: Exception) {
            e.printStackTrace()
            callback.onFail()
        }
    }

    /**
     * The web view id is found by unwrapping an ApiCallback to its original callback, then
     * checking whether that is a WebViewCallback whose bridge is a PageBridge. Any step that does
     * not match leaves the id at 0.
     */
    private fun postMessage(params: JSONObject, callback: ICallback) {
        var targetCallback = callback
        if (targetCallback is ApiCallback) {
            targetCallback = targetCallback.getOriginalCallback()
        }
        var webViewCallback: WebViewCallback? = null
        if (targetCallback is WebViewCallback) {
            webViewCallback = targetCallback as? WebViewCallback
        }
        var webViewBridge: PageBridge? = null
        if (webViewCallback != null) {
            val bridge = webViewCallback.getBridge()
            webViewBridge = bridge as? PageBridge
        }
        // With no page bridge, the message is sent with web view id 0.
        val webViewId = webViewBridge?.getWebViewId() ?: 0
        // "arg" is read as a string here, not as an object, because the payload may be any text.
        val dataStr = params.optString("arg")
        var data: JSONObject? = null
        try {
            // Example: arg {"a":1} parses and is forwarded as that JSON text; arg hello fails to
            // parse, the exception is only logged, and it is forwarded as "hello" with quotes.
            data = JSONObject(dataStr)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        // A payload that is not a JSON object is passed on as a quoted string
        val param = if (data != null) {
            data.toString()
        } else {
            JSONObject.quote(dataStr)
        }
        // The message goes to the service side as an "onBindMessage" event. Success is then
        // reported without waiting for any reply.
        activity.notifyServiceSubscribeHandler("onBindMessage", param, webViewId)
        callback.onSuccess(null)
    }

    private fun reLaunch(params: JSONObject, callback: ICallback) {
        navigateWithUrl("reLaunch", params, callback)
    }

    private fun redirectTo(params: JSONObject, callback: ICallback) {
        navigateWithUrl("redirectTo", params, callback)
    }

    /**
     * The outer API name is passed in place of "removeStorage", so the storage handler works under
     * invokeMiniProgramAPI.
     */
    private fun removeStorage(params: JSONObject, callback: ICallback) {
        val removeStorageParam = params.optJSONObject("arg")
        if (removeStorageParam == null) {
            callback.onFail()
            return
        }
        storageModule.removeStorage("invokeMiniProgramAPI", removeStorageParam, callback)
    }

    /**
     * Like the storage calls, the request is made under the outer API name, and the "arg" object
     * is passed through unchanged.
     */
    private fun request(params: JSONObject, callback: ICallback) {
        val requestParam = params.optJSONObject("arg")
        if (requestParam == null) {
            callback.onFail()
            return
        }
        requestModule.request("invokeMiniProgramAPI", requestParam, callback)
    }

    /**
     * Unlike the other handlers, this forwards the whole params object, "name" and "arg" included,
     * as a string to the container's own setNavigationBarTitle.
     */
    private fun setNavigationBarTitle(params: JSONObject, callback: ICallback) {
        activity.finAppletContainer
            .invokeApi("setNavigationBarTitle", params.toString(), false, callback)
    }

    private fun setStorage(params: JSONObject, callback: ICallback) {
        val setStorageParam = params.optJSONObject("arg")
        if (setStorageParam == null) {
            callback.onFail()
            return
        }
        storageModule.setStorage("invokeMiniProgramAPI", setStorageParam, callback)
    }

    private fun switchTab(params: JSONObject, callback: ICallback) {
        navigateWithUrl("switchTab", params, callback)
    }

    /**
     * Only these two names are registered for this handler; plugin API names are reached through
     * the "name" field of invokeMiniProgramAPI, not listed here.
     */
    override fun apis(): Array<String> =
        arrayOf(
            "invokeMiniProgramAPI",
            "jssdkConfig"
        )

    /**
     * Results with request code 1017 or 1018 go to the media handler, which is created here if it
     * was not yet used. Every result, these included, is then also passed to all delegate plugins
     * with the same callback.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?, callback: ICallback) {
        if (requestCode == 1017 ||
            requestCode == 1018
        ) {
            mediaModule.onActivityResult(requestCode, resultCode, data, callback)
        }

        delegatePlugins.forEach { api ->
            api.onActivityResult(requestCode, resultCode, data, callback)
        }
    }

    /**
     * onCreate and the lifecycle methods below only fan out to the plugins; the lazily built
     * handlers receive none of these events.
     */
    override fun onCreate() {
        delegatePlugins.forEach { api ->
            api.onCreate()
        }
    }

    override fun onDestroy() {
        delegatePlugins.forEach { api ->
            api.onDestroy()
        }
    }

    override fun onNewIntent(intent: Intent?) {
        delegatePlugins.forEach { api ->
            api.onNewIntent(intent)
        }
    }

    override fun onPause() {
        delegatePlugins.forEach { api ->
            api.onPause()
        }
    }

    override fun onResume() {
        delegatePlugins.forEach { api ->
            api.onResume()
        }
    }

    /**
     * Wraps the callback given to a delegate plugin so that every outcome reaches the web side
     * tagged as invokeMiniProgramAPI rather than the plugin's own API name.
     */
    private class ApiCallbackWrapper(private val callback: ApiCallback, private val apiName: String) : ICallback {

        /**
         * Example: a null result with status "ok" becomes {"errMsg":"invokeMiniProgramAPI:ok"}. A
         * plugin result whose errMsg is "scanCode:fail", with apiName "scanCode", becomes
         * "invokeMiniProgramAPI:fail"; every occurrence of apiName in the message is replaced. A
         * JSONException is only traced, and the result is returned as it stands.
         */
        private fun assembleResult(result: JSONObject?, apiName: String, statusName: String): JSONObject? {
            var result = result
            if (result == null) {
                result = JSONObject()
            }
            try {
                if (!result.has("errMsg")) {
                    val errMsg = String.format("%s:%s", "invokeMiniProgramAPI", statusName)
                    result.put("errMsg", errMsg)
                } else {
                    val errMsg = result.getString("errMsg")
                    result.put("errMsg", errMsg.replace(apiName, "invokeMiniProgramAPI"))
                }
            } catch (e: JSONException) {
                FinAppTrace.e("Api", "assemble result exception!")
            }

            return result
        }

        override fun onSuccess(result: JSONObject?) {
            callback.onSuccess(assembleResult(result, apiName, "ok"))
        }

        /**
         * The no-argument variants delegate to the result-taking ones, so they also get an errMsg
         * instead of passing null through.
         */
        override fun onCancel() {
            onCancel(null)
        }

        override fun onCancel(result: JSONObject?) {
            callback.onCancel(assembleResult(result, apiName, "cancel"))
        }

        override fun onFail(result: JSONObject?) {
            callback.onFail(assembleResult(result, apiName, "fail"))
        }

        override fun onFail() {
            onFail(null)
        }

        /**
         * Activity launches pass straight through, so plugins can start screens whose results come
         * back via onActivityResult.
         */
        override fun startActivity(intent: Intent) {
            callback.startActivity(intent)
        }

        override fun startActivityForResult(intent: Intent, requestCode: Int) {
            callback.startActivityForResult(intent, requestCode)
        }

    }

    /**
     * Here apiName is always "invokeMiniProgramAPI", as passed by dispatchApi.
     */
    private fun downloadFile(apiName: String, params: JSONObject, callback: ICallback) {
        val fileParam = params.optJSONObject("arg")

        if (fileParam == null) {
            callback.onFail()
            return
        }

        try {
            val mediaParam = JSONObject()
            mediaParam.put("url", fileParam.optString("url"))
            // When "header" is absent or not an object, optJSONObject yields null, and org.json's
            // put with null leaves the key out rather than storing null.
            mediaParam.put("header", fileParam.optJSONObject("header"))
            downloadModule.download(apiName, mediaParam, callback)
        } catch (e: Exception) {
            e.printStackTrace()
            callback.onFail()
        }
    }

    /**
     * A null name or null params returns without calling the callback at all, so the caller gets
     * no reply.
     */
    override fun invoke(apiName: String?, params: JSONObject?, callback: ApiCallback) {
        if (params == null || apiName == null) return
        when (apiName) {
            "invokeMiniProgramAPI" -> {
                dispatchApi(apiName, params, callback)
            }
            "jssdkConfig" -> {
                // The lambda receives the IPC endpoint and sends the raw params text. Each reply
                // is posted to the main thread because the IPC reply can arrive on another thread.
                apiListener.invokeIpc("getJSSDKConfig") {
                    it.call(params.toString(), object : AppletIpc.Stub() {
                        // An IPC error is still delivered through onSuccess, with the failure
                        // carried in errMsg. Example: code 2 and message "x" give
                        // "jssdkConfig:fail, code=2, message=x".
                        override fun onError(code: Int, message: String?) {
                            MainHandler.get().post {
                                callback.onSuccess(JSONObject().put(
                                    "errMsg",
                                    StringBuilder("jssdkConfig:fail, code=")
                                        .append(code)
                                        .append(", message=")
                                        .append(message)
                                        .toString()
                                ))
                            }
                        }

                        // A null reply is sent as an empty data object; otherwise the reply text
                        // is parsed into a JSON object and placed under "data".
                        override fun onSuccess(data: String?) {
                            MainHandler.get().post {
                                callback.onSuccess(JSONObject()
                                    .put("errMsg", "jssdkConfig:ok")
                                    .put("data", if (data != null) {
                                        JSONObject(data)
                                    } else {
                                        JSONObject()
                                    })
                                )
                            }
                        }

                        override fun onCancel() {
                            MainHandler.get().post {
                                callback.onCancel()
                            }
                        }

                    })
                }
            }
        }
    }

    /**
     * Empty params, or a missing or blank "name", fail at once. Built-in names are checked before
     * plugin names, so a plugin that reports one of them, such as "request", never receives it.
     * Only plugin calls are wrapped in ApiCallbackWrapper; built-in handlers report through the
     * original callback.
     */
    private fun dispatchApi(apiName: String, params: JSONObject, callback: ApiCallback) {
        if (params.length() < 1) {
            callback.onFail()
            return
        }

        val name = params.optString("name")

        if (name.isNullOrBlank()) {
            callback.onFail()
            return
        }

        if (name == "navigateTo") {
            navigateTo(params, callback)
        } else if (name == "navigateBack") {
            navigateBack(params, callback)
        } else if (name == "redirectTo") {
            redirectTo(params, callback)
        } else if (name == "switchTab") {
            switchTab(params, callback)
        } else if (name == "reLaunch") {
            reLaunch(params, callback)
        } else if (name == "getEnv") {
            getEnv(callback)
        } else if (name == "postMessage") {
            postMessage(params, callback)
        } else if (name == "getAppletInfo") {
            getAppletInfo(callback)
        } else if (name == "downloadFile") {
            downloadFile(apiName, params, callback)
        } else if (name == "openDocument") {
            openDocument(params, callback)
        } else if (name == "chooseImage") {
            chooseImage(params, callback)
        } else if (name == "getLocalImgData") {
            getLocalImgData(params, callback)
        } else if (name == "close" || name == "exitMiniProgram") {
            close(callback)
        } else if (name == "navigateToMiniProgram") {
            navigateToMiniProgram(params, callback)
        } else if (name == "navigateBackMiniProgram") {
            navigateBackMiniProgram(params, callback)
        } else if (name == "canGoBack") {
            canGoBack(params, callback)
        } else if (name == "canNavigateBack") {
            canNavigateBack(params, callback)
        } else if (name == "setNavigationBarTitle") {
            setNavigationBarTitle(params, callback)
        } else if (name == "setStorage") {
            setStorage(params, callback)
        } else if (name == "getStorageInfo") {
            getStorageInfo(callback)
        } else if (name == "getStorage") {
            getStorage(params, callback)
        } else if (name == "removeStorage") {
            removeStorage(params, callback)
        } else if (name == "clearStorage") {
            clearStorage(callback)
        } else if (name == "request") {
            request(params, callback)
        } else if (apiHandlers.keys.contains(name)) {
            apiHandlers[name]?.invoke(name, params, ApiCallbackWrapper(callback, name))
        } else {
            callback.onFail()
        }
    }

    private fun getStorageInfo(callback: ICallback) {
        storageModule.getStorageInfo("invokeMiniProgramAPI", callback)
    }

    private fun getStorage(params: JSONObject, callback: ICallback) {
        val getStorageParam = params.optJSONObject("arg")

        if (getStorageParam == null) {
            callback.onFail()
            return
        }

        storageModule.getStorage("invokeMiniProgramAPI", getStorageParam, callback)
    }

    /**
     * "count" defaults to 0 when absent, through optInt. A missing or non-array sizeType or
     * sourceType is left out of the media parameters.
     */
    private fun chooseImage(params: JSONObject, callback: ApiCallback) {
        FinAppTrace.d("WebModule", "chooseImage param=$params")
        val chooseImageParam = params.optJSONObject("arg")
        if (chooseImageParam == null) {
            callback.onFail()
            return
        }
        try {
            val mediaParam = JSONObject()
            mediaParam.put("count", chooseImageParam.optInt("count"))
            mediaParam.put("sizeType", chooseImageParam.optJSONArray("sizeType"))
            mediaParam.put("sourceType", chooseImageParam.optJSONArray("sourceType"))
            mediaModule.chooseImage("invokeMiniProgramAPI", mediaParam, callback)
        } catch (e: Exception) {
            e.printStackTrace()
            callback.onFail()
        }
    }

    /**
     * Only "path" is forwarded; an absent path becomes an empty string.
     */
    private fun getLocalImgData(params: JSONObject, callback: ICallback) {
        val getLocalImgDataParam = params.optJSONObject("arg")

        if (getLocalImgDataParam == null) {
            callback.onFail()
            return
        }
        try {
            val mediaParam = JSONObject()
            mediaParam.put("path", getLocalImgDataParam.optString("path"))
            mediaModule.getLocalImgData(mediaParam, callback)
        } catch (e: Exception) {
            e.printStackTrace()
            callback.onFail()
        }
    }

    /**
     * This asks the current page, and is false when no page is shown; canNavigateBack asks the
     * applet container instead.
     */
    private fun canGoBack(params: JSONObject, callback: ICallback) {
        val currentPage = activity.currentPage
        val canGoBack = currentPage?.canGoBack() ?: false
        val json = JSONObject()
        json.put("canGoBack", canGoBack)
        callback.onSuccess(json)
    }

    private fun clearStorage(callback: ICallback) {
        storageModule.clearStorage("invokeMiniProgramAPI", callback)
    }

    /**
     * For every navigation except navigateBack, "url" is rewritten to a page path ending in
     * ".html" before the container is asked to navigate. navigateBack skips the rewrite and
     * forwards "arg" unchanged.
     */
    private fun navigateWithUrl(apiName: String, params: JSONObject, callback: ICallback) {
        val navigateParam = params.optJSONObject("arg")

        if (navigateParam == null) {
            callback.onFail()
            return
        }
        if (apiName != "navigateBack") {
            var url = navigateParam.optString("url")
            FinAppTrace.d("WebModule", "onPageEvent url : $url")

            if (url.isNullOrBlank()) {
                callback.onFail()
                return
            }

            // Example: "/pages/index?id=1" loses its one leading slash and becomes
            // "pages/index?id=1". Its encoded path is "pages/index", the rest is "?id=1", and the
            // result is "pages/index.html?id=1".
            url = url.removePrefix("/")
            val uri = Uri.parse(url)
            val path = uri.encodedPath
            FinAppTrace.d("WebModule", "onPageEvent path : $path")
            if (path.isNullOrBlank()) {
                callback.onFail()
                return
            }
            // The rest is the query and fragment text after the path. "pages/a.html#top" keeps its
            // path, has rest "#top", and comes out unchanged.
            val rest = url.removePrefix(path)
            FinAppTrace.d("WebModule", "onPageEvent rest : $rest")
            // Page paths are expected to end with ".html"; the query/fragment part is appended after it
            val fullPath = (if (!path.endsWith(".html")) path + ".html" else path) + rest
            try {
                // If the put fails, the exception is only logged and the original "arg" is still
                // sent.
                navigateParam.put("url", fullPath)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        // The container receives the navigation kind together with the possibly rewritten "arg" as
        // a JSON string, and replies through the callback itself.
        activity.finAppletContainer.navigate(callback, apiName, navigateParam.toString())
    }

    /**
     * The applet is closed first, and success is reported right after, without waiting for the
     * close to finish.
     */
    private fun close(callback: ICallback) {
        FinAppTrace.e("invoke mini-close")
        activity.closeApplet()
        callback.onSuccess(null)
    }

    /**
     * The answer comes from the container's navigation stack and is always returned as a success
     * with a boolean "canNavigateBack" field.
     */
    private fun canNavigateBack(params: JSONObject, callback: ICallback) {
        val canNavigateBack = activity.finAppletContainer.canNavigateBack()
        val json = JSONObject()
        json.put("canNavigateBack", canNavigateBack)
        callback.onSuccess(json)
    }

    companion object
}
