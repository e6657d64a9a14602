/*
 * Launches the demo to its first page against a local store server, then calls APIs through the
 * service bridge by hand and reads the answers from the last script evaluated into the service web
 * view. It checks the payload of an async call's callback, the failure callback for an unknown API
 * name, and that a sync call to an async-only API answers in place with a fail.
 */
package com.syvonix.lib.applet.api

import android.webkit.WebView
import com.syvonix.lib.applet.Harness
import com.syvonix.store.StoreServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The service's JS calls reach their API class through ApisManager; the answer is evaluated back. */
@RunWith(RobolectricTestRunner::class)
class BridgeCallTest {

    private val app = RuntimeEnvironment.getApplication()
    private lateinit var store: StoreServer

    @Before
    fun startStore() {
        store = Harness.startStore()
    }

    @After
    fun stopStore() = store.stop()

    @Test
    fun anAsyncCallIsAnsweredIntoTheServiceAndAnUnknownNameFails() {
        val activity = Harness.runToFirstPage(Harness.launchDemo(app).get())
        val bridge = Harness.serviceBridge(activity)
        val service = activity.finAppletContainer.appService!!.getChildAt(0) as WebView

        // Ids 7 and 8 let each wait match only its own callback.
        bridge.invoke("getFinstoreConfig", "{}", "7")
        Harness.idleUntil { shadowOf(service).lastEvaluatedJavascript.contains("invokeCallbackHandler(7,") }
        val answer = shadowOf(service).lastEvaluatedJavascript
        val result = JSONObject(answer.substringAfter("invokeCallbackHandler(7,").removeSuffix(")"))
        assertEquals("getFinstoreConfig:ok", result.getString("errMsg"))
        // The config answer carries the apiServer of the store server this test started.
        assertEquals(store.apiServer, result.getString("apiServer"))

        bridge.invoke("noSuchApi", "{}", "8")
        Harness.idleUntil { shadowOf(service).lastEvaluatedJavascript.contains("invokeCallbackHandler(8,") }
        assertTrue(shadowOf(service).lastEvaluatedJavascript.contains("noSuchApi:fail"))

        // A synchronous call answers in place; an async-only API has no sync answer.
        assertTrue(bridge.invokeSync("getFinstoreConfig", "{}")!!.contains("getFinstoreConfig:fail"))
    }
}
