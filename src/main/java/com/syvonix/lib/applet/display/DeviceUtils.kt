/*
 * Classifies the device as tablet, television, car or phone from the UI mode type and screen-size
 * bucket, and adds Context helpers for display sizes, system bar heights, orientation, toasts,
 * transitions and declared permissions. The UI mode type is read from UiModeManager once and kept
 * in a file-level cache, so every classifier after the first call reuses that value for the life
 * of the process. The status bar height is rescaled when the app density differs from the system
 * density, and falls back to fixed values when the result is too small.
 */
package com.syvonix.lib.applet.display

import android.app.Activity
import android.app.UiModeManager
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.content.res.Resources
import android.util.DisplayMetrics
import android.view.WindowManager
import com.syvonix.lib.applet.main.FinAppHomeActivity

val Context.isTablet: Boolean
    get() {
        val uiModeType = getUiModeType(this)
        return isTabletMode(this, uiModeType)
    }

val Context.isTelevision: Boolean
    get() {
        val uiModeType = getUiModeType(this)
        return isTelevisionMode(uiModeType)
    }

val Context.isCar: Boolean
    get() {
        val uiModeType = getUiModeType(this)
        return isCarMode(uiModeType)
    }

val Context.isPhone: Boolean
    get() {
        val uiModeType = getUiModeType(this)
        // Phone is the remainder: a normal-mode device with a small or normal screen bucket counts
        // as a phone.
        return !isCarMode(uiModeType) && !isTelevisionMode(uiModeType) && !isTabletMode(this, uiModeType)
    }

val Context.currentAppId: String
    get() {
        // Only FinAppHomeActivity yields an id; any other Context throws, and a null appId fails
        // at the !! instead.
        return if (this is FinAppHomeActivity) appContext.appId!! else throw IllegalArgumentException("")
    }

fun getUiModeType(context: Context): Int {
    // Filled on the first call only; later calls return the cached value even if the UI mode
    // changes afterwards.
    if (cachedUiModeType == null) {
        val systemService: Any? = context.getSystemService(Context.UI_MODE_SERVICE)
        cachedUiModeType = (systemService as UiModeManager).currentModeType
    }
    return cachedUiModeType!!
}

private fun isTabletMode(context: Context, uiModeType: Int) =
    uiModeType == Configuration.UI_MODE_TYPE_NORMAL && context.resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK >= Configuration.SCREENLAYOUT_SIZE_LARGE

private fun isTelevisionMode(uiModeType: Int) =
    uiModeType == Configuration.UI_MODE_TYPE_TELEVISION

private fun isCarMode(uiModeType: Int) = uiModeType == Configuration.UI_MODE_TYPE_CAR

val Context.density: Float
    get() = resources.displayMetrics.density

fun Context.getNavigationBarHeightInPixel(): Int {
    var navigationBarHeight = 0
    val resourceId =
        resources.getIdentifier("navigation_bar_height", "dimen", "android")
    // getIdentifier returns 0 when the resource is absent, which leaves the height at 0.
    if (resourceId > 0) {
        navigationBarHeight = resources.getDimensionPixelSize(resourceId)
    }
    return navigationBarHeight
}

fun Context.getStatusBarHeightInPixel(): Int {
    //获取status_bar_height资源的ID
    var statusBarHeight = 0
    val resourceId = resources.getIdentifier("status_bar_height", "dimen", "android")
    if (resourceId > 0) {
        var fixedHeight = resources.getDimensionPixelSize(resourceId)
        // 原始状态栏高度
        val sRawHeight = Resources.getSystem().getDimensionPixelSize(resourceId)
        val density = resources.displayMetrics.density
        val systemDensity = Resources.getSystem().displayMetrics.density
        // 修正后的状态栏高度（按系统屏幕密度换算并四舍五入）
        if (density != systemDensity) {
            // Rescales to system density with rounding half away from zero, e.g. 75 px at density
            // 3.0 with system density 2.625 gives 65.625, rounded to 66.
            val scaledHeight = fixedHeight * systemDensity / density
            fixedHeight = (if (scaledHeight >= 0) scaledHeight + 0.5f else scaledHeight - 0.5f).toInt()
        }
        // 低于20dp时使用原始高度，仍低于20dp时使用25dp
        val minHeight = 20 * systemDensity
        statusBarHeight = if (fixedHeight < minHeight) sRawHeight else fixedHeight
        if (statusBarHeight < minHeight) {
            statusBarHeight = (systemDensity * 25 + 0.5f).toInt()
        }
    }
    return statusBarHeight
}

val Context.windowHeight: Int
    get() {
        val displayMetrics = DisplayMetrics()
        val windowManager = getSystemService(Context.WINDOW_SERVICE) as WindowManager
        // getRealMetrics reports the full display size, not reduced by system bars.
        windowManager.defaultDisplay.getRealMetrics(displayMetrics)
        return displayMetrics.heightPixels
    }

val Context.windowWidth: Int
    get() {
        val displayMetrics = DisplayMetrics()
        val windowManager = getSystemService(Context.WINDOW_SERVICE) as WindowManager
        windowManager.defaultDisplay.getRealMetrics(displayMetrics)
        return displayMetrics.widthPixels
    }

val Context.screenOrientation: Int
    get() {
        return if (this is FinAppHomeActivity) {
            // The home activity takes its orientation from its container rather than from the
            // resource configuration.
            finAppletContainer.getOrientation()
        } else {
            // Falls back to portrait when resources or configuration is null.
            resources?.configuration?.orientation ?: Configuration.ORIENTATION_PORTRAIT
        }
    }

fun Context.toastOnUiThread(message: CharSequence) {
    runOnUI(this) {
        toast(message)
    }
}

fun Context.toastOnUiThread(message: Int) {
    runOnUI(this) {
        toast(message)
    }
}

/**
 * Does nothing for a Context that is not an Activity.
 */
fun Context.overridePendingTransition(enterAnim: Int, exitAnim: Int) {
    (this as? Activity)?.overridePendingTransition(enterAnim, exitAnim)
}

fun Context.dp2pixels(dp: Number): Int {
    val scale = resources.displayMetrics.density
    // Truncates toward zero, e.g. 1.5 dp at density 2.625 gives 3.9375, so 3 px.
    return (dp.toFloat() * scale).toInt()
}

fun Context.isPermissionDeclared(permission: String): Boolean {
    return packageManager.getPackageInfo(
        packageName,
        PackageManager.GET_PERMISSIONS
    ).requestedPermissions?.contains(permission) ?: false
}

/**
 * Process-wide cache used by getUiModeType; null until the first lookup.
 */
private var cachedUiModeType: Int? = null
