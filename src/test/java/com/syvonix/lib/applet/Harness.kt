package com.syvonix.lib.applet

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import android.os.Looper
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.filestore.StoreManager
import com.syvonix.lib.applet.ipc.FinAppAidlService
import com.syvonix.lib.applet.ipc.FinAppProcessManager
import com.syvonix.lib.applet.main.FinAppConfigSource
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.net.MopRetrofitProvider
import com.syvonix.lib.applet.main.servicestate.ServiceLoadingState
import com.syvonix.lib.applet.main.state.resultstate.PageState
import com.syvonix.lib.applet.page.view.webview.FinWebView
import com.syvonix.mop.demo.MainActivity
import com.syvonix.store.StoreServer
import okhttp3.OkHttpClient
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.json.JSONObject
import java.io.File

/**
 * The host's part that Robolectric doesn't play: binding the declared AIDL server, running the
 * store stand-in where the demo's settings point, and calling the service bridge the way the base
 * library's JS would.
 */
object Harness {

    fun bindAidlServer(app: Application) {
        val intent = Intent("${app.packageName}.action.APP_AIDL_SERVER").setPackage(app.packageName)
        val service = Robolectric.setupService(FinAppAidlService::class.java)
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
            intent, ComponentName(app, FinAppAidlService::class.java), service.onBind(intent)
        )
    }

    /** The store stand-in on the port the demo's store config names, with its secret. */
    fun startStore(dir: File = File("../stubs/store")): StoreServer {
        // Each test is a fresh install: the SDK's per-process stores start again on its files, no
        // applet activity of an earlier test is taken for this test's, the device type is asked
        // again, and no store call or connection of an earlier test is left.
        StoreManager::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        Class.forName("com.syvonix.lib.applet.display.DeviceUtilsKt").getDeclaredField("cachedUiModeType").apply { isAccessible = true }.set(null, null)
        (FinAppConfigSource::class.java.getDeclaredField("activities").apply { isAccessible = true }.get(null) as MutableList<*>).clear()
        FinAppProcessManager.callbacks.apply { List(beginBroadcast()) { getBroadcastItem(it) }.also { finishBroadcast() }.forEach { unregister(it) } }
        (MopRetrofitProvider.retrofitV1Of(MopRetrofitProvider.instance).callFactory() as OkHttpClient)
            .apply { dispatcher().cancelAll() }.connectionPool().evictAll()
        val store = FinAppClient.finAppConfig!!.finStoreConfigs.first()
        return StoreServer(dir, store.sdkSecret, Uri.parse(store.apiServer).port).start()
    }

    /** The demo's launcher starts its applet: the applet activity it starts, created. */
    fun launchDemo(app: Application): ActivityController<FinAppHomeActivity> {
        bindAidlServer(app)
        val launcher = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val intent = shadowOf(launcher).nextStartedActivity
        return Robolectric.buildActivity(FinAppHomeActivity::class.java, intent).setup()
    }

    /** Plays the service's ready event once it loads, and waits for the first page. */
    fun runToFirstPage(activity: FinAppHomeActivity): FinAppHomeActivity {
        check(idleUntil { activity.stateManager.state is ServiceLoadingState }) { "service loads: ${activity.stateManager.state.let { (it as? com.syvonix.lib.applet.main.state.resultstate.ErrorState)?.error ?: it.getName() }}" }
        serviceBridge(activity).publish("custom_event_serviceReady", "{}", "[]")
        check(idleUntil { activity.stateManager.state is PageState }) { "first page: ${activity.stateManager.state.getName()}" }
        return activity
    }

    /** Runs the main looper until the condition holds, for at most [seconds] (a loaded machine is slow). */
    fun idleUntil(seconds: Int = 60, condition: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + seconds * 1000L
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return true
            Thread.sleep(10)
        }
        return condition()
    }

    /** The JS interface the service's web view registered, as the base library calls it. */
    fun serviceBridge(activity: FinAppHomeActivity): FinWebView.JsInterface {
        val service = activity.finAppletContainer.appService!!
        val webView = (0 until service.childCount).map { service.getChildAt(it) }.filterIsInstance<FinWebView>().first()
        return shadowOf(webView).getJavascriptInterface("ServiceJSBridgeNative") as FinWebView.JsInterface
    }

    /** The demo starts the sample applet, whose service reports ready: its first page open. */
    fun startApplet(app: Application): FinAppHomeActivity {
        val activity = launchDemo(app).get()
        check(idleUntil { activity.stateManager.state is ServiceLoadingState }) { "service loads" }
        serviceBridge(activity).publish("custom_event_serviceReady", "{}", "[]")
        check(idleUntil { activity.stateManager.state is PageState }) { "first page" }
        return activity
    }

    private var callbackIds = 0

    /** Calls an API as the service JS does and waits for the answer the SDK evaluates back. */
    fun call(activity: FinAppHomeActivity, event: String, params: String = "{}"): JSONObject {
        val id = ++callbackIds
        val prefix = "ServiceJSBridge.invokeCallbackHandler($id,"
        val webView = activity.finAppletContainer.appService!!.let { service ->
            (0 until service.childCount).map { service.getChildAt(it) }.filterIsInstance<FinWebView>().first()
        }
        serviceBridge(activity).invoke(event, params, "$id")
        var script = ""
        check(idleUntil { script = shadowOf(webView).lastEvaluatedJavascript.orEmpty(); script.contains(prefix) }) {
            "no answer to $event"
        }
        return JSONObject(script.substringAfter(prefix).removeSuffix(")"))
    }

    fun callSync(activity: FinAppHomeActivity, event: String, params: String = "{}") =
        JSONObject(serviceBridge(activity).invokeSync(event, params)!!)
}
