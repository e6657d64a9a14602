/*
 * Runs the demo host's cold start of the sample applet to its first page against a fresh store,
 * printing each step with a "[demo]" prefix. The state manager is followed from launch through
 * ServiceLoadingState to PageState. The move to PageState comes after the test itself publishes a
 * serviceReady event into the service bridge. The test then checks that the loading page has gone
 * and that the service was told to route to pages/index.
 */
package com.syvonix.lib.applet.main

import com.syvonix.lib.applet.Harness
import android.view.View
import android.webkit.WebView
import com.syvonix.lib.applet.main.servicestate.ServiceLoadingState
import com.syvonix.lib.applet.main.state.resultstate.PageState
import org.robolectric.Shadows.shadowOf
import java.io.File
import com.syvonix.store.StoreServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ColdStartTest {

    private val app = RuntimeEnvironment.getApplication()
    private lateinit var store: StoreServer

    @Before
    fun startStore() {
        store = Harness.startStore()
    }

    @After
    fun stopStore() = store.stop()

    private fun step(text: String) = println("[demo] $text")

    /** The README's start command runs this: the demo host starts the sample applet to its first page. */
    @Test
    fun theSampleAppletStartsToItsFirstPage() {
        // step() only prints; the assertions that follow are what decide the result.
        step("store stand-in at ${store.apiServer}; the demo launcher starts applet 'sample'")
        val activity = Harness.launchDemo(app).get()
        val container = activity.finAppletContainer
        val loading = container.getLoadingPage()!!.loadingLayout
        // The loading page shows straight after launch, before any state has moved.
        assertEquals(View.VISIBLE, loading.visibility)
        step("applet activity up (${activity.stateManager.state.getName()}), loading page shown")

        assertTrue("service loads", Harness.idleUntil { activity.stateManager.state is ServiceLoadingState })
        val info = container.getFinAppInfo()
        step("info fetched: ${info.appTitle} ${info.appVersion}, base library ${info.frameworkVersion}; package in " +
            container.getAppConfig().getMiniAppSourcePath(activity))
        step("service layer loading its service.html")

        // Nothing else in the test sends serviceReady; publishing it moves the state to PageState.
        Harness.serviceBridge(activity).publish("custom_event_serviceReady", "{}", "[]")
        assertTrue("first page", Harness.idleUntil { activity.stateManager.state is PageState })
        assertEquals(View.GONE, loading.visibility)
        // The loading page is hidden and also detached from its parent.
        assertNull("the loading page has left the pages", container.getLoadingPage()!!.parent)
        val page = container.getCurrentPage()!!.currentPageCore
        // The last script the service WebView evaluated carries the route event.
        val route = shadowOf(activity.finAppletContainer.appService!!.getChildAt(0) as WebView).lastEvaluatedJavascript
        // The route's JSON escapes the slash, so "pages\/index" is matched as written.
        assertTrue(route, route.contains("onAppRoute") && route.contains("pages\\/index"))
        assertEquals("pages/index", page.path)
        step("service ready; appLaunch sent; page opened: $route")
        // The page's HTML is read from the package source folder by its path plus ".html".
        val html = File(container.getAppConfig().getMiniAppSourcePath(activity), "${page.path}.html").readText()
        // Whitespace is collapsed and only the first 200 characters are printed.
        step("${page.path} holds: ${html.replace(Regex("\\s+"), " ").take(200)}")
    }
}
