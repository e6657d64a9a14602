/*
 * Runs the sample applet under Robolectric against a store server that is started before each test
 * and stopped after it, with debugging switched on. It checks that the initVConsole bridge call
 * attaches a console overlay to the activity's root. The test then drags the overlay's floating
 * button with the drag helper and opens the console page in the overlay's web view. Finally it
 * publishes service events to that web view and checks that they arrive as subscribeHandler calls.
 */
package com.syvonix.lib.applet.page.view.console

import android.content.Context
import android.view.MotionEvent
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
    /**
     * Set in startStore and stopped in stopStore, so each test gets its own server.
     */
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
        // The preference is written before startApplet, so it is already in place when the applet
        // starts.
        val activity = Harness.startApplet(app)
        // The bridge answers with a bundle whose errMsg is the api name followed by ":ok".
        assertEquals("initVConsole:ok", Harness.call(activity, "initVConsole").getString("errMsg"))
        val console = activity.finAppletContainer.getVConsole().getView() as ConsoleView
        assertSame(activity.findViewById(R.id.root), console.parent)
        assertEquals(View.VISIBLE, console.visibility)
        // the console lies over the whole window; its button follows a drag and stops at the window's edge
        val root = activity.findViewById<View>(R.id.root)!!
        // A condition that never holds only lets queued main-thread work run, so the console is
        // laid out before its size is read.
        Harness.idleUntil(1) { false }
        assertEquals(listOf(root.width, root.height), listOf(console.width, console.height))
        val button = console.vConsoleBtn
        // The button's start position, against which both drags are measured.
        val (left, top) = button.left to button.top
        drag(console, -100f, -200f)
        // The drag moves the button by exactly (dx, dy): from (left, top) it ends at (left - 100,
        // top - 200). The slop move before it does not count.
        assertEquals(listOf(left - 100, top - 200), listOf(button.left, button.top))
        drag(console, -1000f, 0f)
        // A further 1000 pixels to the left would overshoot, so the button's left is clamped to
        // -minMargin rather than following the whole drag.
        assertEquals(-console.minMargin, button.left)

        // the button opens the console page, the framework's console.js, in that overlay
        button.performClick()
        // Read only after the click, and it is expected to exist by then.
        val webView = console.vConsoleWebView!!
        val page = shadowOf(webView).lastLoadDataWithBaseURL
        assertTrue(page.data.contains("src=\"console.js\"") && File(page.baseUrl.removePrefix("file://"), "console.js").exists())

        val service = Harness.serviceBridge(activity)
        // The third argument is a JSON array of target view ids, here only this web view.
        service.publish("custom_event_initLogs", """{"logs":[]}""", "[${webView.viewId}]")
        Harness.idleUntil(1) { false }
        assertEquals(View.VISIBLE, webView.visibility)
        // initLogs makes the web view visible and tells it to show through an onVConsoleEvent
        // subscribe call.
        assertEquals("FinChatJSBridge.subscribeHandler('onVConsoleEvent',{\"method\":\"show\"})",
            shadowOf(webView).lastEvaluatedJavascript)
        service.publish("custom_event_H5_LOG_MSG", """{"msg":"hi"}""", "[${webView.viewId}]")
        // Any other event is forwarded under its own name with its payload unchanged.
        assertEquals("FinChatJSBridge.subscribeHandler('custom_event_H5_LOG_MSG',{\"msg\":\"hi\"})",
            shadowOf(webView).lastEvaluatedJavascript)
    }

    /** A finger on the console's button, past the touch slop and then by (dx, dy), and up. */
    private fun drag(console: ConsoleView, dx: Float, dy: Float) {
        val button = console.vConsoleBtn
        // The touch starts at the button's centre.
        val (x, y) = button.left + button.width / 2f to button.top + button.height / 2f
        // Four events 10 ms apart: DOWN at the centre, a MOVE 20 px up to pass the slop, then a
        // MOVE and an UP shifted by (dx, dy) as well. For (-100, -200) the points are (x, y), (x,
        // y-20), (x-100, y-220) and (x-100, y-220).
        listOf(MotionEvent.ACTION_DOWN to 0f, MotionEvent.ACTION_MOVE to 20f, MotionEvent.ACTION_MOVE to 20f, MotionEvent.ACTION_UP to 20f)
            .forEachIndexed { i, (action, slop) ->
                val (toX, toY) = if (i < 2) 0f to 0f else dx to dy
                console.dispatchTouchEvent(MotionEvent.obtain(0, i * 10L, action, x + toX, y - slop + toY, 0))
            }
        // Lets the button's new layout take effect before the caller reads its position.
        Harness.idleUntil(1) { false }
    }
}
