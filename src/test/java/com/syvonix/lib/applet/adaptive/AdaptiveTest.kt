/*
 * Runs the demo applet under Robolectric against a local store server, started before each test
 * and stopped after it, and checks which adaptive controller and layout the home activity ends up
 * with for each device type. The UI mode type is set on the shadow UiModeManager before launch,
 * and Config qualifiers shape the screen, so the SDK sees a phone, a car or a tablet. The car case
 * checks the orientation lock before and after the first page. The tablet case moves between pages
 * through the service bridge and compares the root view's layout size.
 */
package com.syvonix.lib.applet.adaptive

import android.app.UiModeManager
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.view.ViewGroup
import com.syvonix.lib.applet.Harness
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.adaptive.portrait.HomePortraitController
import com.syvonix.lib.applet.main.servicestate.ServiceLoadingState
import com.syvonix.store.StoreServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The SDK's init registers the adaptive controllers; the device type picks the applet screen's one. */
@RunWith(RobolectricTestRunner::class)
class AdaptiveTest {

    private val app = RuntimeEnvironment.getApplication()
    private lateinit var store: StoreServer

    @Before
    fun startStore() {
        store = Harness.startStore()
    }

    @After
    fun stopStore() = store.stop()

    /**
     * Each test that needs a device type calls this before launchDemo, so the activity sees that
     * type from the moment it starts.
     */
    private fun deviceType(type: Int) = shadowOf(app.getSystemService(UiModeManager::class.java)).setCurrentModeType(type)

    @Test
    fun aPhoneKeepsThePlainController() {
        val activity = Harness.launchDemo(app).get()
        assertTrue(AdaptiveRegistry.getHomeAdaptive(activity) is HomePortraitController)
    }

    @Test
    @Config(qualifiers = "land-car")
    fun aCarsAppletScreenIsFreedToLandscapeOnceLoaded() {
        deviceType(Configuration.UI_MODE_TYPE_CAR)
        val activity = Harness.launchDemo(app).get()
        // Waiting only for ServiceLoadingState stops short of the first page, so the portrait lock
        // checked next is the one held while the applet loads.
        assertTrue(Harness.idleUntil { activity.stateManager.state is ServiceLoadingState })
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.requestedOrientation)
        Harness.runToFirstPage(activity)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_USER, activity.requestedOrientation)
    }

    @Test
    @Config(qualifiers = "xlarge-port")
    fun onATabletGoingBackOrSwitchingTabsGivesThePagesOwnLayout() {
        deviceType(Configuration.UI_MODE_TYPE_NORMAL)
        val activity = Harness.runToFirstPage(Harness.launchDemo(app).get())
        val root = activity.findViewById<ViewGroup>(R.id.root)!!
        // Kept as a lambda so each call reads the current layout params instead of a pair taken
        // once; the pair is (width, height).
        val size = { root.layoutParams.let { it.width to it.height } }
        val first = size()
        // On the xlarge-port screen the first page's own layout is taller than it is wide.
        assertTrue(first.second > first.first)
        val landscape = { size().let { it.first > it.second } }
        // the sample's detail page and its second tab ask for landscape
        Harness.serviceBridge(activity).invoke("navigateTo", """{"url":"/pages/detail"}""", "1")
        assertTrue(landscape())
        Harness.serviceBridge(activity).invoke("navigateBack", "{}", "2")
        // Going back restores exactly the first page's width and height pair, not just a portrait
        // shape.
        assertEquals(first, size())
        Harness.serviceBridge(activity).invoke("navigateTo", """{"url":"/pages/detail"}""", "3")
        // Switching to the index tab from the detail page gives the portrait page's size again.
        Harness.serviceBridge(activity).invoke("switchTab", """{"url":"/pages/index"}""", "4")
        assertEquals(first, size())
        Harness.serviceBridge(activity).invoke("switchTab", """{"url":"/pages/mine"}""", "5")
        assertTrue(landscape())
        Harness.serviceBridge(activity).invoke("switchTab", """{"url":"/pages/index"}""", "6")
        assertEquals(first, size())
    }
}
