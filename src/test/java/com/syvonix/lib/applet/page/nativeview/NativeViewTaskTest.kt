/*
 * Sends invokeNativeViewTask tasks to a started applet and checks the native views they leave on
 * the current page core. Each task goes through Harness.call as an event name plus a data literal,
 * and only the reply's errMsg is compared. Map tasks add a NativeMapContainer with a frame tagged
 * with the map id and a fragment under the same tag; WebRTC tasks add a container holding a
 * SurfaceView. A host map handler set on CustomMapEventHelper replaces the built-in map and is
 * cleared in a finally block, because it is a global setting that later tests would otherwise see.
 * The last test calls EventHelper.handleEvent directly, with license signatures made for a
 * matching or a different extra value.
 */
package com.syvonix.lib.applet.page.nativeview

import android.view.SurfaceView
import android.view.View
import android.widget.FrameLayout
import androidx.fragment.app.Fragment
import com.syvonix.lib.applet.Harness
import com.syvonix.lib.applet.Harness.call
import com.syvonix.lib.applet.license.digest.LicenseDigest
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.mapview.NativeMapContainer
import com.syvonix.lib.applet.sdk.event.handler.FinEventHandler
import com.syvonix.lib.applet.sdk.event.helper.EventHelper
import com.syvonix.lib.applet.sdk.map.CustomMapEventHandler
import com.syvonix.lib.applet.sdk.map.CustomMapEventHelper
import com.syvonix.store.StoreServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** invokeNativeViewTask: the service's tasks for the native map and WebRTC views of the current page. */
@RunWith(RobolectricTestRunner::class)
class NativeViewTaskTest {

    private val app = RuntimeEnvironment.getApplication()
    private lateinit var store: StoreServer
    /**
     * A fresh applet for each test, over the store started just before it.
     */
    private lateinit var applet: FinAppHomeActivity

    @Before
    fun start() {
        store = Harness.startStore()
        applet = Harness.startApplet(app)
    }

    @After
    fun stop() = store.stop()

    /**
     * The data is spliced in unquoted, so literals such as null or {} reach the SDK as JSON
     * values.
     */
    private fun task(event: String, data: String) =
        call(applet, "invokeNativeViewTask", """{"eventName":"$event","data":$data}""").getString("errMsg")

    /**
     * Non-null asserted, so a missing page fails the test at once.
     */
    private val pageCore get() = applet.currentPage!!.currentPageCore

    /**
     * The page core's only direct child of type T; single fails when there is none or more than
     * one.
     */
    private inline fun <reified T : View> nativeView() =
        (0 until pageCore.childCount).map { pageCore.getChildAt(it) }.filterIsInstance<T>().single()

    @Test
    fun aMapIsInsertedMovedGivenMarkersAndRemoved() {
        // Style numbers pass straight into layout params: a width of 100 becomes a layoutParams
        // width of 100.
        assertEquals("insertNativeMap:ok", task("insertNativeMap", """{"mapId":"m1","style":{"width":100,"height":50,"left":10,"top":20}}"""))
        val container = nativeView<NativeMapContainer>()
        val child = container.findViewWithTag<FrameLayout>("m1")
        assertEquals(100, child.layoutParams.width)
        // The map's fragment attaches asynchronously under the map id's tag.
        assertTrue(Harness.idleUntil { applet.supportFragmentManager.findFragmentByTag("m1")?.view != null })

        assertEquals("updateNativeMap:ok", task("updateNativeMap", """{"mapId":"m1","style":{"width":200,"height":80,"left":0,"top":0}}"""))
        assertEquals(200, child.layoutParams.width)
        assertEquals("updateNativeMapMarkers:ok", task("updateNativeMapMarkers", """{"mapId":"m1","markers":[{"id":1}]}"""))
        // An unknown map id fails with a message naming that id.
        assertEquals("updateNativeMap:fail no map m2", task("updateNativeMap", """{"mapId":"m2"}"""))

        assertEquals("removeNativeMap:ok", task("removeNativeMap", """{"mapId":"m1"}"""))
        // Removal drops both the frame and the fragment, and the empty container is hidden.
        assertTrue(Harness.idleUntil { container.childCount == 0 && applet.supportFragmentManager.findFragmentByTag("m1") == null })
        assertEquals(View.GONE, container.visibility)
    }

    @Test
    fun aWebRTCVideoIsInsertedMovedAndRemoved() {
        assertEquals("insertWebRTCVideo:ok", task("insertWebRTCVideo", """{"id":"v1","position":{"width":120,"height":90,"left":5,"top":6}}"""))
        val surface = nativeView<com.syvonix.lib.applet.webrtc.WebRTCContainerView>().getChildAt(0) as SurfaceView
        assertEquals(120, surface.layoutParams.width)
        assertEquals("updateWebRTCVideo:ok", task("updateWebRTCVideo", """{"id":"v1","position":{"width":60,"height":90,"left":5,"top":6}}"""))
        assertEquals(60, surface.layoutParams.width)
        assertEquals("insertWebRTCAudio:ok", task("insertWebRTCAudio", """{"id":"a1"}"""))
        assertEquals("removeWebRTCAudio:ok", task("removeWebRTCAudio", """{"id":"a1"}"""))
        assertEquals("removeWebRTCVideo:ok", task("removeWebRTCVideo", """{"id":"v1"}"""))
        // The removed video's surface is detached from its parent.
        assertNull(surface.parent)
        // Once removed, the video can no longer be updated.
        assertEquals("updateWebRTCVideo:fail", task("updateWebRTCVideo", """{"id":"v1"}"""))
    }

    @Test
    fun aHostsOwnMapTakesThePluginsPlace() {
        // Map ids the host was asked to remove, in call order.
        val removed = mutableListOf<String>()
        CustomMapEventHelper.setEventHandler(object : CustomMapEventHandler {
            // Params mentioning bad get no fragment and the message "no key", which the reply
            // appends after fail.
            override fun handleInsertMap(params: String) =
                if (params.contains("bad")) CustomMapEventHandler.InsertResult(null, "no key") else CustomMapEventHandler.InsertResult(Fragment())

            override fun handleRemoveMap(mapIds: List<String>) = CustomMapEventHandler.Result().also { removed += mapIds }

            override fun handleUpdateMap(params: String) = CustomMapEventHandler.Result()

            override fun handleUpdateMapMarkers(params: String) = CustomMapEventHandler.Result()
        })
        try {
            assertEquals("insertNativeMap:fail no key", task("insertNativeMap", """{"mapId":"bad"}"""))
            assertEquals("insertNativeMap:ok", task("insertNativeMap", """{"mapId":"h1","style":{"width":30,"height":30}}"""))
            assertTrue(Harness.idleUntil { applet.supportFragmentManager.findFragmentByTag("h1") != null })
            assertEquals("removeNativeMap:ok", task("removeNativeMap", """{"mapId":"h1"}"""))
            // Removal passes the map id to the host handler instead of the plugin.
            assertEquals(listOf("h1"), removed)
        } finally {
            CustomMapEventHelper.setEventHandler(null)
        }
    }

    @Test
    fun tasksNoNativeViewServesOrWithoutParamsFail() {
        assertEquals("scrollMap:fail not supported", task("scrollMap", "{}"))
        // Data that is the JSON literal null fails as missing params.
        assertEquals("insertNativeMap:fail params is null or empty!", task("insertNativeMap", "null"))
        // An empty object fails because it lacks a mapId.
        assertEquals("insertNativeMap:fail mapId is null or empty!", task("insertNativeMap", "{}"))
    }

    @Test
    fun anEventWhoseSignatureDoesNotMatchIsNotHandedToThePlugin() {
        var answered: Any? = null
        val handler = object : FinEventHandler {
            override fun invoke(event: String, callbackId: String?, data: Any?) {
                // Records whatever data the handler is given.
                answered = data
            }
        }
        val params = """{"id":"a2"}"""
        // Signed with extra 2 but handled with callback id 1, so the signature does not match and
        // the handler is never called.
        EventHelper.handleEvent("insertWebRTCAudio", params, "1", handler, LicenseDigest.signEventWithExtra("insertWebRTCAudio", params, "2"))
        assertNull(answered)
        EventHelper.handleEvent("insertWebRTCAudio", params, "1", handler, LicenseDigest.signEventWithExtra("insertWebRTCAudio", params, "1"))
        assertNotNull(answered)
        // With a matching signature the handler gets the data, and not as the raw params string.
        assertFalse(answered is String)
    }
}
