/*
 * Checks that setVisualEffectOnCapture turns the window's FLAG_SECURE on or off only when the host
 * config gives the applet's choice priority, reading the flag through the window's Robolectric
 * shadow.
 */
package com.syvonix.lib.applet.capture

import android.view.WindowManager.LayoutParams.FLAG_SECURE
import com.syvonix.lib.applet.api.RunningApplet
import com.syvonix.lib.applet.client.FinAppConfigPriority
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class VisualEffectTest {

    private val applet = RunningApplet()
    private val window = shadowOf(applet.activity.window)

    @After
    fun stop() = applet.stop()

    /**
     * Only errMsg is returned, which holds the bridge's verdict on the request.
     */
    private fun set(effect: String) =
        applet.call("setVisualEffectOnCapture", """{"visualEffect":"$effect"}""").getString("errMsg")

    @Test
    fun appletHidesItsScreenFromCaptureWhereTheHostLetsIt() {
        // The host's global setting wins, and the sample applet's config doesn't enable it.
        assertEquals("setVisualEffectOnCapture:fail invalid request", set("hidden"))
        // The request was refused while the host decides, so the flag stays off.
        assertFalse(window.getFlag(FLAG_SECURE))

        // The host's config, as the applet's process holds it, lets the applet's choice win.
        applet.activity.getAppContext().finAppConfig.screenShotPriority = FinAppConfigPriority.APPLET_FILE
        assertEquals("setVisualEffectOnCapture:ok", set("hidden"))
        assertTrue(window.getFlag(FLAG_SECURE))
        // Any value other than hidden or none is refused as bad data.
        assertEquals("setVisualEffectOnCapture:fail invalid request data", set("blur"))
        // none clears the flag that hidden set.
        assertEquals("setVisualEffectOnCapture:ok", set("none"))
        assertFalse(window.getFlag(FLAG_SECURE))
    }
}
