package com.syvonix.lib.applet.page.view.console

import android.content.Context
import android.view.View
import com.syvonix.lib.applet.Harness
import com.syvonix.lib.applet.R
import com.syvonix.store.StoreServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class VConsoleTest {

    private val app = RuntimeEnvironment.getApplication()
    private lateinit var store: StoreServer

    @Before
    fun startStore() {
        store = Harness.startStore()
    }

    @After
    fun stopStore() = store.stop()

    @Test
    fun initVConsoleShowsTheConsoleThatListsWhatTheServicePublishesToIt() {
        // debugging is on for the sample applet, as the debug helper keeps it
        app.getSharedPreferences("applet_debug", Context.MODE_PRIVATE).edit().putBoolean("sample", true).commit()
        val activity = Harness.startApplet(app)
        assertEquals("initVConsole:ok", Harness.call(activity, "initVConsole").getString("errMsg"))
        val console = activity.finAppletContainer.getVConsole().getView() as ConsoleView
        assertSame(activity.findViewById(R.id.root), console.parent)
        assertEquals(View.VISIBLE, console.visibility)

        // the button opens the console page, the framework's console.js
        console.vConsoleBtn.performClick()
        val webView = console.vConsoleWebView!!
        val page = shadowOf(webView).lastLoadDataWithBaseURL
        assertTrue(page.data.contains("src=\"console.js\"") && File(page.baseUrl.removePrefix("file://"), "console.js").exists())

        val service = Harness.serviceBridge(activity)
        service.publish("custom_event_initLogs", """{"logs":[]}""", "[${webView.viewId}]")
        Harness.idleUntil(1) { false }
        assertEquals(View.VISIBLE, webView.visibility)
        assertEquals("FinChatJSBridge.subscribeHandler('onVConsoleEvent',{\"method\":\"show\"})",
            shadowOf(webView).lastEvaluatedJavascript)
        service.publish("custom_event_H5_LOG_MSG", """{"msg":"hi"}""", "[${webView.viewId}]")
        assertEquals("FinChatJSBridge.subscribeHandler('custom_event_H5_LOG_MSG',{\"msg\":\"hi\"})",
            shadowOf(webView).lastEvaluatedJavascript)
    }
}
