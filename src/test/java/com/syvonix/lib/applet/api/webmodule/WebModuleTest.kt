/*
 * Tests the web-view bridge by acting as an H5 page that calls applet APIs by name. The web helper
 * invokes the page WebView's PageJSBridgeNative interface with a fresh callback id. It lets an
 * optional answer block respond to whatever the call started, then idles until the WebView's last
 * evaluated script is that id's invokeCallbackHandler call and parses its JSON. serviceJs reads
 * the script the app service's WebView last ran, which is how messages and referrer info sent on
 * to the service are checked. The tests cover environment and info queries, page and applet
 * navigation, image picking, network calls, the title, failure answers and shared storage.
 */
package com.syvonix.lib.applet.api.webmodule

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.webkit.WebView
import android.widget.TextView
import com.google.gson.Gson
import com.syvonix.lib.applet.Harness
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.main.FinAppBaseActivity
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.main.servicestate.ClosingState
import com.syvonix.lib.applet.page.view.webview.FinWebView
import com.syvonix.store.StoreServer
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import java.io.File
import java.net.InetAddress
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The `<web-view>` H5 bridge: "invokeMiniProgramAPI" {name, arg}, called from the sample applet's page. */
@RunWith(RobolectricTestRunner::class)
class WebModuleTest {

    private val app = RuntimeEnvironment.getApplication()
    private lateinit var store: StoreServer
    private lateinit var applet: FinAppHomeActivity
    /**
     * Pre-incremented per call, so ids run 101, 102 and so on, and a stale callback for an earlier
     * id never matches the prefix awaited.
     */
    private var calls = 100

    @Before
    fun start() {
        store = Harness.startStore()
        applet = Harness.startApplet(app)
    }

    @After
    fun stop() = store.stop()

    /**
     * Defaults to the test's applet; the activity must have a current page.
     */
    private fun pageWebView(activity: FinAppHomeActivity = applet) = activity.currentPage!!.currentPageCore.pageWebView

    /** The page's JS calls the API; the answer the SDK evaluates back into that page. */
    private fun web(name: String, arg: String? = "{}", on: FinAppHomeActivity = applet, answer: () -> Unit = {}): JSONObject {
        val webView = pageWebView(on)
        val id = ++calls
        // A null arg leaves the "arg" key out entirely, which the failure test relies on.
        val params = JSONObject().put("name", name).apply { if (arg != null) put("arg", JSONObject(arg)) }
        (shadowOf(webView).getJavascriptInterface("PageJSBridgeNative") as FinWebView.JsInterface)
            .invoke("invokeMiniProgramAPI", params.toString(), "$id")
        // Runs after the bridge call but before the wait, so it can answer an activity the call
        // started, as chooseImage does.
        answer()
        val prefix = "FinChatJSBridge.invokeCallbackHandler($id,"
        var script = ""
        // The API name is the failure message; script is captured inside the poll so the value
        // that matched is the one parsed.
        assertTrue(name, Harness.idleUntil { script = shadowOf(webView).lastEvaluatedJavascript.orEmpty(); script.startsWith(prefix) })
        // For example "FinChatJSBridge.invokeCallbackHandler(101,{...})" is reduced to "{...}".
        return JSONObject(script.removePrefix(prefix).removeSuffix(")"))
    }

    /**
     * The app service's first child is taken as its WebView.
     */
    private val serviceJs get() = shadowOf(applet.finAppletContainer.appService!!.getChildAt(0) as WebView).lastEvaluatedJavascript

    @Test
    fun anH5PageCallsTheAppletsApisByName() {
        assertTrue(web("getEnv").getBoolean("miniprogram"))
        val info = web("getAppletInfo")
        assertEquals("sample", info.getString("appId"))
        assertEquals("pages/index", info.getString("path"))
        assertFalse(web("canGoBack").getBoolean("canGoBack"))

        web("postMessage", """{"a":1}""")
        // postMessage reaches the service as onBindMessage carrying the data and the sending
        // page's view id.
        assertTrue(serviceJs, serviceJs.contains("onBindMessage") && serviceJs.contains("""{"a":1}""") &&
            serviceJs.contains(pageWebView().viewId.toString()))

        assertEquals("invokeMiniProgramAPI:ok", web("navigateTo", """{"url":"/pages/detail?id=3"}""").getString("errMsg"))
        // navigateTo answers ok first; the new page is only pushed after idling.
        assertTrue(Harness.idleUntil { applet.finAppletContainer.getPageManager()!!.pageCount == 2 })
        assertEquals("pages/detail", applet.currentPage!!.pagePath)
        assertTrue(web("canNavigateBack").getBoolean("canNavigateBack"))
        assertEquals("invokeMiniProgramAPI:ok", web("navigateBack", """{"delta":1}""").getString("errMsg"))
        assertTrue(Harness.idleUntil { applet.finAppletContainer.getPageManager()!!.pageCount == 1 })

        // the arg is what reaches the other applet (it was the whole {name, arg})
        web("navigateToMiniProgram", """{"appId":"second","path":"pages/index?k=v"}""")
        // Navigating to another applet starts an activity whose extra holds its FinAppInfo as
        // JSON; the query after the path becomes launchParams "k=v".
        val intent = shadowOf(app).nextStartedActivity
        val started = Gson().fromJson(intent.getStringExtra(FinAppBaseActivity.EXTRA_FIN_APP_INFO), FinAppInfo::class.java)
        assertEquals("second", started.appId)
        assertEquals("k=v", started.startParams!!.launchParams)
        // and back, with the arg's extraData
        val second = Harness.runToFirstPage(Robolectric.buildActivity(FinAppHomeActivity::class.java, intent).setup().get())
        web("navigateBackMiniProgram", """{"extraData":{"b":2}}""", second)
        // The first applet's service receives referrerInfo naming the second applet and the
        // extraData from the arg.
        assertTrue(Harness.idleUntil { serviceJs.contains("""{"referrerInfo":{"appId":"second","extraData":{"b":2}}}""") })

        // Called through the applet's own API rather than the web bridge.
        val html = Harness.call(applet, "getNonBusinessDomainHtmlParams")
        assertEquals("Sample applet", html.getString("appName"))
        web("close")
        // close takes the applet's state manager into ClosingState once idled.
        assertTrue(Harness.idleUntil { applet.stateManager.state is ClosingState })
    }

    @Test
    fun anH5PagePicksAnImageAndReadsItAsData() {
        // A three-byte file in the cache stands in for the photo picked.
        val picked = File(app.cacheDir, "photo.png").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        // chooseImage starts an ACTION_GET_CONTENT request; the answer block returns the file's
        // Uri as its result.
        val chosen = web("chooseImage", """{"count":1,"sourceType":["album"],"sizeType":["original"]}""", applet) {
            val request = shadowOf(applet).nextStartedActivityForResult
            assertEquals(Intent.ACTION_GET_CONTENT, request.intent.action)
            shadowOf(applet).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
        }
        val path = chosen.getJSONArray("tempFilePaths").getString(0)
        assertTrue(path, path.startsWith("finfile://tmp_"))
        // Bytes 1, 2, 3 base64-encode to "AQID", so the data URL carries exactly the picked bytes
        // with an image/jpeg prefix.
        assertEquals("data:image/jpeg;base64,AQID", web("getLocalImgData", """{"path":"$path"}""").getString("localData"))
    }

    @Test
    fun anH5PageRequestsAndDownloadsWithItsHeader() {
        // Port 0 lets the loopback server pick any free port.
        val server = MockWebServer().apply { start(InetAddress.getByName("127.0.0.1"), 0) }
        try {
            server.enqueue(MockResponse().setBody("hi"))
            assertEquals("hi", web("request", """{"url":"http://127.0.0.1:${server.port}/r"}""").getString("data"))
            // Consumes the first request so the next takeRequest returns the download's.
            server.takeRequest()
            server.enqueue(MockResponse().setBody("file"))
            val saved = web("downloadFile", """{"url":"http://127.0.0.1:${server.port}/d","header":{"X-Token":"t"}}""")
            assertTrue(saved.toString(), saved.getString("tempFilePath").startsWith("finfile://"))
            // The header given in the arg reached the server.
            assertEquals("t", server.takeRequest().getHeader("X-Token"))
        } finally {
            // Shut down in finally so the server stops even when an assertion fails.
            server.shutdown()
        }
    }

    @Test
    fun anH5PageSetsTheNavigationBarTitle() {
        assertEquals("invokeMiniProgramAPI:ok", web("setNavigationBarTitle", """{"title":"H5 页面"}""").getString("errMsg"))
        // The title lands in the navigation bar's title view, non-ASCII text included.
        assertEquals("H5 页面", applet.findViewById<TextView>(R.id.fin_applet_navigation_bar_title)!!.text.toString())
    }

    @Test
    fun callsTheBridgeCannotServeFail() {
        // An unserved name, a missing arg and a url with no path all answer the generic fail.
        assertEquals("invokeMiniProgramAPI:fail", web("scanCode").getString("errMsg"))
        assertEquals("invokeMiniProgramAPI:fail", web("navigateTo", null).getString("errMsg"))
        assertEquals("invokeMiniProgramAPI:fail", web("navigateTo", """{"url":"?x=1"}""").getString("errMsg"))
        // navigateToMiniProgram without an appId answers "invalid appId" instead of the generic
        // fail.
        assertEquals("invalid appId", web("navigateToMiniProgram", """{"path":"pages/index"}""").getString("errMsg"))
    }

    /** The web-view's storage calls reach the applet's own store. */
    @Test
    fun theWebViewsStorageIsTheApplets() {
        // Storage written from the web-view is read by the applet, and the reverse.
        assertEquals("invokeMiniProgramAPI:ok", web("setStorage", """{"key":"k","data":"from h5"}""").getString("errMsg"))
        assertEquals("from h5", Harness.call(applet, "getStorage", """{"key":"k"}""").getString("data"))
        Harness.call(applet, "setStorage", """{"key":"n","data":"from applet"}""")
        assertEquals("from applet", web("getStorage", """{"key":"n"}""").getString("data"))
        // Both keys, one from each side, appear in the web-view's info.
        assertEquals(2, web("getStorageInfo").getJSONArray("keys").length())
        web("removeStorage", """{"key":"k"}""")
        assertEquals("getStorage:fail data not found", Harness.call(applet, "getStorage", """{"key":"k"}""").getString("errMsg"))
        // Clearing from the web-view empties the applet's own store.
        web("clearStorage")
        assertEquals(0, Harness.call(applet, "getStorageInfo").getJSONArray("keys").length())
    }
}
