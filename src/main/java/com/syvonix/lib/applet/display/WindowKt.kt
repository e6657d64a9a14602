/*
 * Configures system bars through window flags and decorView system UI flags.
 * fullScreenOnBySystemUiFlags hides the status bar in sticky immersive mode and can also hide the
 * navigation bar. setStatusBarTransparent keeps the status bar visible but transparent, with
 * content drawn beneath it. Both functions choose dark status-bar icons from the supplied colors
 * and replace the whole systemUiVisibility value. isFullScreen reads FLAG_FULLSCREEN, and
 * refreshSystemBars adds the fullscreen UI flag back onto the current flags.
 */
package com.syvonix.lib.applet.display

import android.graphics.Color
import android.os.Build
import android.view.View
import android.view.Window
import android.view.WindowManager
import androidx.annotation.ColorInt

import com.syvonix.lib.applet.utils.ColorUtil

/**
 * JvmOverloads lets Java callers omit the trailing defaulted arguments.
 */
@JvmOverloads
internal fun Window.fullScreenOnBySystemUiFlags(@ColorInt statusBarColor: Int? = null, @ColorInt appletBackgroundColor: Int? = null, isApplyNavigation: Boolean = false) {
    val decorView = decorView
    // The translucent window flags are cleared so they do not override the layout behaviour
    // requested by the UI flags below.
    clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS or WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION)

    /*
    SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
    布局会扩展铺满整个屏幕，包括Navigation bar的位置，不然会出现挤压的情况(WindowManager.LayoutParams#FLAG_TRANSLUCENT_NAVIGATION)

    SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
    布局会扩展铺满整个屏幕，包括Status bar的位置 (WindowManager.LayoutParams#FLAG_TRANSLUCENT_STATUS)

    SYSTEM_UI_FLAG_HIDE_NAVIGATION
    这个标志会试图隐藏导航条(System navigation)

    SYSTEM_UI_FLAG_FULLSCREEN
    隐藏StatusBar，等同于WindowManager.LayoutParams#FLAG_FULLSCREEN

    SYSTEM_UI_FLAG_IMMERSIVE_STICKY
    隐藏的系统栏被用户唤出后会自动再次隐藏

    SYSTEM_UI_FLAG_LIGHT_STATUS_BAR (API >= 23)
    用来切换StatusBar文字的颜色，设置后StatusBar文字为深色
    */

    var flags = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_FULLSCREEN

    // The navigation bar is hidden only on request; otherwise it stays visible and the layout does
    // not extend under it.
    if (isApplyNavigation) flags = flags or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        // Precedence is statusBarColor, then appletBackgroundColor, then the current flag. A
        // statusBarColor sets the dark-icon flag when isLightColor returns false, while an
        // appletBackgroundColor sets it when isLightColor returns true.
        val statusBarFlag = if (statusBarColor != null) {
            !ColorUtil.isLightColor(statusBarColor)
        } else if (appletBackgroundColor != null) {
            ColorUtil.isLightColor(appletBackgroundColor)
        } else {
            // This keeps the existing light-status-bar state, because the flags are rebuilt from
            // scratch and would otherwise lose it.
            decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR == View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }
        if (statusBarFlag) {
            flags = flags or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }
    }

    // This assignment discards every UI flag set earlier on this window.
    decorView.systemUiVisibility = flags
}

/**
 * 状态栏透明，并根据颜色决定状态栏文字是否使用深色
 */
@Suppress("DEPRECATION", "NAME_SHADOWING")
internal fun Window.setStatusBarTransparent(@ColorInt statusBarColor: Int?, @ColorInt appletBackgroundColor: Int?) {
    //取消透明状态栏和导航栏,使 ContentView 内容不再覆盖状态栏
    clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS or WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION)

    val decorView = this.decorView
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        //需要设置这个 flag 才能调用 setStatusBarColor 来设置状态栏颜色
        addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)

        //判断状态栏文字是否需要使用深色
        val isLightBackgroundColor = if (statusBarColor != null) {
            !ColorUtil.isLightColor(statusBarColor)
        } else if (appletBackgroundColor != null) {
            ColorUtil.isLightColor(appletBackgroundColor)
        } else {
            // With no colors given, the bar becomes transparent and the icons keep their default
            // color.
            false
        }

        if (isLightBackgroundColor) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                //将状态栏（即电量，时间所在栏）字体设置为深色(默认为白色)  这个设置是 Android6.0（API 23） 以上才有的方法
                setStatusBarColor(Color.TRANSPARENT)
                decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            } else {
                // M 以下状态栏颜色设置为半透明黑色
                setStatusBarColor(Color.parseColor("#4d000000"))
                // Every API 21+ branch uses LAYOUT_FULLSCREEN, so content draws under the status
                // bar and must handle the top inset itself.
                decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            }

        } else {
            setStatusBarColor(Color.TRANSPARENT)
            decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        }
    } else {
        // View.VISIBLE is 0, so this clears all system UI flags.
        decorView.systemUiVisibility = View.VISIBLE
    }
}

/** The activity's window hides the status bar. */
fun android.app.Activity.isFullScreen(): Boolean =
    window.attributes.flags and WindowManager.LayoutParams.FLAG_FULLSCREEN != 0

/** Hides the status bar again, which the soft keyboard may have brought back. */
@Suppress("DEPRECATION")
fun android.app.Activity.refreshSystemBars() {
    val decorView = window.decorView
    // OR-ing keeps the other flags, such as layout or light-status-bar flags, that are already
    // set.
    decorView.systemUiVisibility = decorView.systemUiVisibility or View.SYSTEM_UI_FLAG_FULLSCREEN
}
