/*
 * Builds the getSystemInfo answer from the activity's display metrics, configuration and package
 * info, converting every pixel size to dp with one rounding helper.
 */
package com.syvonix.lib.applet.api.device

import android.content.res.Configuration
import android.os.Build
import com.syvonix.lib.applet.display.getStatusBarHeightInPixel
import com.syvonix.lib.applet.display.windowHeight
import com.syvonix.lib.applet.display.windowWidth
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.modules.common.getAndroidSystemVersion
import com.syvonix.lib.applet.utils.currentTheme
import org.json.JSONObject
import java.util.Locale

/**
 * The device, screen and applet window as getSystemInfo reports them, sizes in dp. The window is
 * the current page (the whole content area before a page opens).
 */
internal class SystemInfoHandler(private val activity: FinAppHomeActivity) {

    fun getSystemInfo(): JSONObject? {
        val density = activity.resources.displayMetrics.density
        // Rounds to the nearest dp: 1080 px at density 2.75 is 392.7, so 393.
        fun dp(px: Int) = Math.round(px / density)
        // A page core that has not been laid out yet has width 0, so the decor view is measured
        // instead.
        val window = activity.finAppletContainer.getCurrentPage()?.currentPageCore?.takeIf { it.width > 0 }
            ?: activity.window.decorView
        val statusBarHeight = dp(activity.getStatusBarHeightInPixel())
        val location = IntArray(2).also { window.getLocationOnScreen(it) }
        // The safe area's top is the larger of the window's top on screen and the status bar
        // height, and its bottom is the window's bottom edge. With a top of 0, a 24 dp status bar
        // and a 2200 px window at density 2.75, bottom is 800 and height is 776.
        val top = maxOf(dp(location[1]), statusBarHeight)
        // Any orientation other than landscape, including undefined, reports portrait.
        val portrait = activity.resources.configuration.orientation != Configuration.ORIENTATION_LANDSCAPE
        // fontSizeSetting scales 16 by the system font scale: 1.15 gives 18.4, which rounds to 18.
        return JSONObject()
            .put("brand", Build.BRAND)
            .put("model", Build.MODEL)
            .put("pixelRatio", density.toDouble())
            .put("screenWidth", dp(activity.windowWidth))
            .put("screenHeight", dp(activity.windowHeight))
            .put("windowWidth", dp(window.width))
            .put("windowHeight", dp(window.height))
            .put("statusBarHeight", statusBarHeight)
            .put("safeArea", JSONObject().put("left", 0).put("right", dp(window.width)).put("top", top)
                .put("bottom", dp(location[1] + window.height)).put("width", dp(window.width))
                .put("height", dp(location[1] + window.height) - top))
            .put("language", Locale.getDefault().toString())
            .put("version", activity.packageManager.getPackageInfo(activity.packageName, 0).versionName.orEmpty())
            .put("system", "Android ${getAndroidSystemVersion()}")
            .put("platform", "android")
            .put("fontSizeSetting", Math.round(16 * activity.resources.configuration.fontScale))
            .put("SDKVersion", activity.finAppletContainer.getFinAppInfo().frameworkVersion)
            .put("deviceOrientation", if (portrait) "portrait" else "landscape")
            .put("theme", currentTheme(activity))
    }
}
