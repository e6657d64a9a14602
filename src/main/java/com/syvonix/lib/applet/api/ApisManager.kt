/*
 * Routes calls from the applet's pages and from native code to the API objects registered in the
 * init block, looked up by event name in one map. A web call is checked against the map on the
 * calling thread, then run on the main thread. Its answer goes back through a WebViewCallback,
 * which fills in errMsg and sends it over the bridge with the call's callbackId. A synchronous
 * call is answered only by SyncApi classes, as a returned string. Calls that start an activity are
 * kept by request code until onActivityResult hands the result to the API that started them, and
 * the lifecycle methods reach each registered object once.
 */
package com.syvonix.lib.applet.api

import android.content.Intent
import android.os.Looper

import com.syvonix.lib.applet.api.applet.AppletManageApi
import com.syvonix.lib.applet.api.applet.AuthorizeModuleHandler
import com.syvonix.lib.applet.api.applet.NavigateApi
import com.syvonix.lib.applet.api.applet.ReportApmMonitorHandler
import com.syvonix.lib.applet.api.canvas.CanvasModule
import com.syvonix.lib.applet.api.config.FinStoreConfigApi
import com.syvonix.lib.applet.api.file.FileApi
import com.syvonix.lib.applet.api.storage.StorageApi
import com.syvonix.lib.applet.api.request.DownloadFileApi
import com.syvonix.lib.applet.api.request.RequestApi
import com.syvonix.lib.applet.api.request.TaskDispatchApi
import com.syvonix.lib.applet.api.request.UploadFileApi
import com.syvonix.lib.applet.api.tcp.TcpSocketModule
import com.syvonix.lib.applet.api.udp.UdpApi
import com.syvonix.lib.applet.api.websocket.WebSocketApi
import com.syvonix.lib.applet.api.webmodule.AppInfoApi
import com.syvonix.lib.applet.api.webmodule.WebModuleApi
import com.syvonix.lib.applet.api.device.AccelerometerApi
import com.syvonix.lib.applet.api.device.AccessibilityApi
import com.syvonix.lib.applet.api.device.CompassApi
import com.syvonix.lib.applet.api.device.ScreenApi
import com.syvonix.lib.applet.api.device.SystemInfoApi
import com.syvonix.lib.applet.api.device.VibrateApi
import com.syvonix.lib.applet.api.location.LocationModule
import com.syvonix.lib.applet.api.media.ChooseMediaApi
import com.syvonix.lib.applet.api.media.ImageApi
import com.syvonix.lib.applet.api.media.InnerAudioContextModule
import com.syvonix.lib.applet.api.media.VideoApi
import com.syvonix.lib.applet.api.media.VoiceApi
import com.syvonix.lib.applet.api.media.EmptyApiModule
import com.syvonix.lib.applet.api.media.InvokeNativeViewTaskModule
import com.syvonix.lib.applet.api.applet.ScopeSettingApi
import com.syvonix.lib.applet.api.performance.PerformanceApi
import com.syvonix.lib.applet.api.media.CameraModule
import com.syvonix.lib.applet.api.supervise.SuperviseModule
import com.syvonix.lib.applet.capture.VisualEffectApi
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.config.AppConfig
import com.syvonix.lib.applet.interfaces.IApi
import com.syvonix.lib.applet.interfaces.IBridge
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.ipc.IFinAppAidlServer
import com.syvonix.lib.applet.main.FinAppContext
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.main.PageManager
import com.syvonix.lib.applet.api.menu.MenuButtonApi
import com.syvonix.lib.applet.api.share.ShareMenuApi
import com.syvonix.lib.applet.api.ui.AlertModule
import com.syvonix.lib.applet.api.ui.NavigationBarApi
import com.syvonix.lib.applet.api.ui.ButtonModule
import com.syvonix.lib.applet.api.ui.KeyboardModule
import com.syvonix.lib.applet.api.ui.PageScrollApi
import com.syvonix.lib.applet.api.ui.TabBarApi
import com.syvonix.lib.applet.api.vconsole.VConsoleApi
import com.syvonix.lib.applet.model.Event
import org.json.JSONObject

/**
 * Finds the API class that answers a JS call by the names its [IApi.apis] lists, calls it on the
 * main thread, and sends its answer back over the bridge the call came in on.
 */
class ApisManager(private val activity: FinAppHomeActivity) {

    /**
     * Maps each event name to the object that answers it. One object sits under as many names as
     * its apis() lists, and a later register of the same name replaces the earlier entry.
     */
    private val apis = LinkedHashMap<String, IApi>()

    /** Calls that started an activity, by request code, waiting for its result. */
    private val pendingResults = HashMap<Int, Pair<IApi, ICallback>>()


    /**
     * Registration order decides which class answers a name that two classes both list, since the
     * one registered last keeps it.
     */
    init {
        register(FinStoreConfigApi(activity))
        register(PageManager.RouteApi(activity))
        register(PageScrollApi(activity))
        register(TabBarApi(activity))
        register(NavigationBarApi(activity))
        register(AlertModule(activity))
        register(KeyboardModule(activity))
        register(ButtonModule(activity, activity))
        register(MenuButtonApi(activity))
        register(ShareMenuApi(activity))
        register(FileApi(activity, activity))
        register(StorageApi(activity, activity))
        // The request, download and upload objects are built once, so the same instances are both
        // registered and handed to TaskDispatchApi.
        val request = RequestApi(activity, activity.getAppContext())
        val download = DownloadFileApi(activity, activity)
        val upload = UploadFileApi(activity, activity)
        listOf(request, download, upload, TaskDispatchApi(activity, request, download, upload)).forEach { register(it) }
        register(WebSocketApi(activity))
        register(TcpSocketModule(activity))
        register(UdpApi(activity))
        register(SystemInfoApi(activity))
        register(ScreenApi(activity))
        register(VibrateApi(activity))
        register(AccessibilityApi(activity))
        register(AccelerometerApi(activity))
        register(CompassApi(activity))
        register(LocationModule(activity))
        register(NavigateApi(activity, activity))
        register(AppletManageApi(activity, activity.getAppContext()))
        register(ReportApmMonitorHandler(activity))
        // "authorize" is ScopeSettingApi's, registered after: its scope check answers and remembers
        register(AuthorizeModuleHandler(activity))
        register(ScopeSettingApi(activity, activity.getAppContext()))
        register(SuperviseModule(activity, activity.getAppContext()))
        register(PerformanceApi(activity, activity.getAppContext()))
        register(VConsoleApi(activity))
        register(InnerAudioContextModule(activity))
        register(VoiceApi(activity))
        register(ImageApi(activity, activity))
        register(ChooseMediaApi(activity, activity))
        register(VideoApi(activity, activity))
        register(VisualEffectApi(activity, activity.getAppContext()))
        register(WebModuleApi(activity, emptyList(), activity))
        register(AppInfoApi(activity))
        register(InvokeNativeViewTaskModule(activity))
        register(EmptyApiModule(activity))
        register(CanvasModule(activity, activity))
        register(CameraModule(activity, activity))
    }

    /**
     * onCreate runs for every registered object, including one whose apis() is null and so answers
     * no name.
     */
    fun register(api: IApi) {
        api.apis()?.forEach { apis[it] = api }
        api.onCreate()
    }

    fun callApi(event: Event, bridge: IBridge) {
        val name = event.name.orEmpty()
        val callback = WebViewCallback(bridge, event)
        val api = apis[name]
        // An unknown name is answered at once on the caller's thread; for example, "foo" gives
        // errMsg "foo:fail not supported".
        if (api == null) {
            FinAppTrace.e(TAG, "api not supported: $name")
            callback.onFail(apiFail(name, "not supported"))
            return
        }
        runOnMain {
            // Any Exception thrown from invoke becomes a fail that carries its message, so a throw
            // still answers the page, as "<name>:fail <message>".
            try {
                api.invoke(name, toJson(event.params), callback)
            } catch (e: Exception) {
                FinAppTrace.e(TAG, "$name: ${e.message}")
                callback.onFail(apiFail(name, e.message))
            }
        }
    }

    /** A call from native code, answered through [callback]. */
    fun invoke(event: String, params: String, callback: ICallback) {
        // Unlike callApi, this runs on the caller's thread with no catch, so an exception from the
        // API, or a JSONException from malformed params, reaches the caller.
        val api = apis[event] ?: return callback.onFail(apiFail(event, "not supported"))
        api.invoke(event, toJson(params), callback)
    }

    /**
     * A synchronous call runs on the JS thread that makes it, which waits for its answer; an API
     * that needs the main thread posts its work there and waits (as CanvasModule's getImageData).
     */
    @Throws(Exception::class)
    fun callApiSync(event: Event): String? {
        val name = event.name.orEmpty()
        // Only SyncApi classes answer synchronously. A name held by any other API, or by none,
        // gets "<name>:fail not supported" back as a string.
        val api = apis[name] as? SyncApi ?: return apiFailString(name, "not supported")
        return api.invoke(name, toJson(event.params))
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The entry is removed as it is used, so each request code is answered once; a code with
        // no entry is ignored.
        val (api, callback) = pendingResults.remove(requestCode) ?: return
        api.onActivityResult(requestCode, resultCode, data, callback)
    }

    /**
     * toSet() visits an object listed under several names only once; onPause, onNewIntent and
     * onDestroy do the same.
     */
    fun onResume() = apis.values.toSet().forEach { it.onResume() }

    fun onPause() = apis.values.toSet().forEach { it.onPause() }

    fun onNewIntent(intent: Intent?) = apis.values.toSet().forEach { it.onNewIntent(intent) }

    fun onDestroy() {
        apis.values.toSet().forEach { it.onDestroy() }
        // After clearing, every name is unknown, and callApi fails it as not supported.
        apis.clear()
    }

    /**
     * Null or blank params become {}; any other string is parsed, and it throws JSONException if
     * it is not a JSON object.
     */
    private fun toJson(params: String?) = if (params.isNullOrBlank()) JSONObject() else JSONObject(params)

    private fun runOnMain(action: Runnable) {
        // On the main thread the action runs inline, so its answer may be sent before callApi
        // returns; from any other thread it is posted to the main looper's handler.
        if (Looper.myLooper() == Looper.getMainLooper()) action.run() else BaseApi.HANDLER.post(action)
    }

    /**
     * Answers a call over its bridge. A result without an errMsg gets "<event>:ok", ":fail" or
     * ":cancel".
     */
    inner class WebViewCallback(private val bridge: IBridge, private val event: Event) : ICallback {

        fun getBridge(): IBridge = bridge

        /**
         * Fills in errMsg only when the result has none, so an apiFail result keeps its own
         * message. For example, onSuccess({"data":1}) on event "request" sends
         * {"data":1,"errMsg":"request:ok"}. The passed object itself is changed, not a copy.
         */
        private fun answer(result: JSONObject?, status: String) {
            val json = result ?: JSONObject()
            if (!json.has("errMsg")) {
                json.put("errMsg", "${event.name}:$status")
            }
            bridge.callback(event.callbackId, json.toString())
        }

        override fun onSuccess(result: JSONObject?) = answer(result, "ok")

        override fun onFail() = answer(null, "fail")

        override fun onFail(result: JSONObject?) = answer(result, "fail")

        override fun onCancel() = answer(null, "cancel")

        override fun onCancel(result: JSONObject?) = answer(result, "cancel")

        override fun startActivity(intent: Intent) {
            activity.startActivity(intent)
        }

        override fun startActivityForResult(intent: Intent, requestCode: Int) {
            // The API is recorded only when the event name is registered, but the activity is
            // started either way; a newer call with the same request code overwrites the pending
            // entry.
            apis[event.name]?.let { pendingResults[requestCode] = it to this }
            activity.startActivityForResult(intent, requestCode)
        }
    }

    companion object {
        private const val TAG = "ApisManager"
    }
}
