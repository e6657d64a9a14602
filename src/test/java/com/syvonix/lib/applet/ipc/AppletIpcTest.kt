/*
 * Tests IPC between the host side and the applet activity inside one Robolectric process: calls
 * made through invokeAidlServerApi before the binding finishes, and calls the host sends to a
 * running applet through FinAppProcessManager. params describes one running applet with this
 * process's pid and the manager's session id. host() looks up the running "sample" entry, runs the
 * call in its process, and then idles the RunningApplet so the applet side has handled the call
 * before the assertions run.
 */
package com.syvonix.lib.applet.ipc

import android.graphics.Bitmap
import android.os.Looper
import android.os.Process
import android.webkit.WebView
import com.syvonix.lib.applet.Harness
import com.syvonix.lib.applet.api.RunningApplet
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.mop.demo.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppletIpcTest {

    /**
     * Carries this process's pid, the manager's own session id and code id "code-1", which the
     * first test later finds its entry by.
     */
    private val params = AppCreateParams(
        Process.myPid(), 1, FinAppProcessManager.sessionId, "code-1", null, "release", "1.0.0",
        "md5", "demo store", "1.0.0", false, false
    )

    @Test
    fun callsBeforeTheBindingAreReplayedAndTheHostReachesTheApplet() {
        val app = RuntimeEnvironment.getApplication()
        // The AIDL server is bound before the demo launcher starts the applet.
        Harness.bindAidlServer(app)
        val launcher = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val intent = shadowOf(launcher).nextStartedActivity
        // The applet activity is built from the Intent the launcher started and only created, so
        // the calls below come before the binding is done.
        val activity = Robolectric.buildActivity(FinAppHomeActivity::class.java, intent).create().get()

        var sessionId: String? = null
        activity.invokeAidlServerApi("onAppCreate") { onAppCreate(params) }
        // The block returns null because it is called for its side effect on sessionId.
        activity.invokeAidlServerApi("getSessionId") { sessionId = getSessionId(); null }
        // Still null right after the call: the call was queued, not run.
        assertEquals(null, sessionId)

        // Idling the main looper runs the queued calls in order, so onAppCreate is handled before
        // getSessionId.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(FinAppProcessManager.sessionId, sessionId)
        assertTrue(params in FinAppProcessManager.getRunningApplets())

        // the store named the applet: the host's record follows
        activity.invokeAidlServerApi("updateAppletId") { updateAppletId("code-1", "sample") }
        // updateAppletId sets the appId of the entry with that code id.
        assertEquals("sample", FinAppProcessManager.getRunningApplets().single { it.codeId == "code-1" }.appId)

        // the applet's registered callback answers the host
        val callbacks = FinAppProcessManager.callbacks
        // beginBroadcast and finishBroadcast must pair up, and items may only be read between
        // them.
        val count = callbacks.beginBroadcast()
        val samples = (0 until count).map { callbacks.getBroadcastItem(it) }.filter { it.appId == "sample" }
        callbacks.finishBroadcast()
        assertTrue(samples.isNotEmpty() && samples.all { it.processId == Process.myPid() })
        assertTrue(samples.all { it.finAppInfoJson.contains("\"appId\":\"sample\"") })

        // onAppletKilled removes every entry for the applet.
        activity.invokeAidlServerApi("onAppletKilled") { onAppletKilled("sample") }
        assertTrue(FinAppProcessManager.getRunningApplets().none { it.appId == "sample" })
    }

    /** The host reaches the running sample applet's activity the way its own calls do. */
    private fun host(applet: RunningApplet, call: IFinAppAidlCallback.(AppCreateParams) -> Unit) {
        // single() asserts exactly one running entry for "sample".
        val running = FinAppProcessManager.getRunningApplets().single { it.appId == "sample" }
        // The second block runs if no sample process is found, and fails the test.
        FinAppProcessManager.runInAppProcess("sample", { it.call(running) }, { throw AssertionError("no applet") })
        applet.idle()
    }

    @Test
    fun theHostsSubscribeCallsReachTheServiceAndThePageAndGetWhatTheirJsReturns() {
        val applet = RunningApplet()
        try {
            val answers = mutableListOf<String?>()
            val answer = object : AppletIpc.Stub() {
                override fun onSuccess(result: String?) { answers.add(result) }
                override fun onError(code: Int, error: String?) {}
                override fun onCancel() {}
            }
            // The host's event goes to the service layer, view id 0, with its JSON data and a
            // callback for the answer.
            host(applet) { serviceSubscribeCallbackHandler(it, "hostEvent", """{"a":1}""", 0, answer) }
            val service = shadowOf(applet.activity.finAppletContainer.appService!!.getChildAt(0) as WebView)
            // The shadow WebView records the last script evaluated and its callback, which lets
            // the test answer as the JS would.
            assertEquals("javascript:ServiceJSBridge.subscribeHandler('hostEvent',{\"a\":1},0)", service.lastEvaluatedJavascript)
            // the service's JS handler returns its value
            service.lastEvaluatedJavascriptCallback.onReceiveValue("\"from service\"")

            val page = applet.activity.currentPage!!.currentPageCore.pageWebView
            // This time the target is the current page's WebView, named by its viewId.
            host(applet) { webSubscribeCallbackHandler(it, "hostEvent", "{}", page.viewId, answer) }
            assertEquals("FinChatJSBridge.subscribeHandler('hostEvent',{},${page.viewId})", shadowOf(page).lastEvaluatedJavascript)
            // The answers reach the host's callback as the raw strings the WebViews returned, in
            // call order.
            shadowOf(page).lastEvaluatedJavascriptCallback.onReceiveValue("2")
            assertEquals(listOf("\"from service\"", "2"), answers)
        } finally {
            // Stopped in finally so a failed assertion still tears down the running applet.
            applet.stop()
        }
    }

    @Test
    fun theHostGetsAPictureOfTheCurrentPage() {
        val applet = RunningApplet()
        try {
            var picture: Bitmap? = null
            // The callback stores the bitmap it is handed.
            host(applet) { capturePicture(it, false, object : CapturePictureCallback.Stub() {
                override fun onResult(bitmap: Bitmap?) { picture = bitmap }
            }) }
            val page = applet.activity.currentPage!!
            // The picture has the current page's size.
            assertEquals(page.width to page.height, picture!!.width to picture!!.height)
        } finally {
            applet.stop()
        }
    }
}
