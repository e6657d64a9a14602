package com.syvonix.lib.applet.page

import android.annotation.SuppressLint
import android.content.Context
import android.widget.FrameLayout

/** A page in the applet's page stack, holding the page it currently shows. */
@SuppressLint("ViewConstructor")
class PageInfo(context: Context, val currentPageCore: PageCore) : FrameLayout(context) {

    /** The page's tab bar, where the applet has one, and where it sits. */
    var tabBar: android.view.View? = null
    var tabBarPosition = "bottom"

    val realTabBarHeight: Int
        get() = tabBar?.height ?: 0

    fun isTabBarOnTop() = tabBar != null && tabBarPosition == "top"

    init {
        addView(currentPageCore, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }
}
