package com.syvonix.lib.applet.adaptive

import com.syvonix.lib.applet.Harness
import com.syvonix.lib.applet.adaptive.portrait.HomePortraitController
import com.syvonix.store.StoreServer
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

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

    @Test
    fun aPhoneKeepsThePlainController() {
        val activity = Harness.launchDemo(app).get()
        assertTrue(AdaptiveRegistry.getHomeAdaptive(activity) is HomePortraitController)
    }
}
