/*
 * Calls the window helpers on a plain Robolectric activity's window, then reads the decor view's
 * system UI flags to see which status bar text shade and which hidden bars they chose.
 */
package com.syvonix.lib.applet.display

import android.app.Activity
import android.graphics.Color
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WindowKtTest {

    private val window = Robolectric.buildActivity(Activity::class.java).setup().get().window

    private fun flags() = window.decorView.systemUiVisibility

    /**
     * Dark text means the light status bar flag is set.
     */
    private fun darkText() = flags() and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR != 0

    @Test
    fun statusBarTextIsDarkOnALightBarOrOnALightPageWithoutABarColour() {
        // With no bar colour, the page colour decides: a white page gets dark text, and the bar is
        // made transparent.
        window.setStatusBarTransparent(null, Color.WHITE)
        assertEquals(true, darkText())
        assertEquals(Color.TRANSPARENT, window.statusBarColor)
        window.setStatusBarTransparent(null, Color.BLACK)
        assertEquals(false, darkText())
        // A given bar colour decides alone, against the page colour.
        window.setStatusBarTransparent(Color.BLACK, Color.BLACK)
        assertEquals(true, darkText())
    }

    @Test
    fun fullScreenHidesTheStatusBarAndTheNavigationOnlyWhenAsked() {
        // With a white page, fullscreen sets the fullscreen flag and dark text but leaves the
        // navigation flag off.
        window.fullScreenOnBySystemUiFlags(null, Color.WHITE)
        assertEquals(View.SYSTEM_UI_FLAG_FULLSCREEN, flags() and View.SYSTEM_UI_FLAG_FULLSCREEN)
        assertEquals(0, flags() and View.SYSTEM_UI_FLAG_HIDE_NAVIGATION)
        assertEquals(true, darkText())
        // Without colours the dark-text bit already set is kept.
        window.fullScreenOnBySystemUiFlags(isApplyNavigation = true)
        assertEquals(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION, flags() and View.SYSTEM_UI_FLAG_HIDE_NAVIGATION)
        assertEquals(true, darkText())
    }
}
