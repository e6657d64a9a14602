package com.syvonix.lib.applet.page

import android.annotation.SuppressLint
import android.content.Context
import android.widget.FrameLayout
import com.syvonix.lib.applet.main.FinAppHomeActivity

/** A page in the applet's page stack, holding the page it currently shows. */
@SuppressLint("ViewConstructor")
class PageInfo(context: Context, val currentPageCore: PageCore) : FrameLayout(context) {

    /** The page's tab bar, where the applet has one, and where it sits. */
    var tabBar: android.view.View? = null
    var tabBarPosition = "bottom"

    val realTabBarHeight: Int
        get() = tabBar?.height ?: 0

    fun isTabBarOnTop() = tabBar != null && tabBarPosition == "top"

    /** The orientation this page asks for, from the applet's config. */
    val pageOrientation: String?
        get() = (context as FinAppHomeActivity).finAppletContainer.getAppConfig().getPageOrientation(currentPageCore.path)

    private val observers = mutableListOf<PageEventListener>()

    /** Whether the page can tell of its navigations: it can while it is in the page stack. */
    fun isObservable() = parent != null

    fun addObserver(listener: PageEventListener) {
        if (listener !in observers) observers.add(listener)
    }

    fun removeObserver(listener: PageEventListener) {
        observers.remove(listener)
    }

    /** Told when the page navigates from one URL to another in place. */
    interface PageEventListener {
        fun onPageNavigated(page: PageInfo, toUrl: String, fromUrl: String)
    }

    init {
        addView(currentPageCore, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }
}
