package com.syvonix.lib.applet.page

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.config.AppConfig
import com.syvonix.lib.applet.display.dp2pixels
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.utils.ColorUtil

/**
 * A page in the applet's page stack, holding the page it currently shows; a tab page holds one
 * page per tab it has shown, under its tab bar.
 */
@SuppressLint("ViewConstructor")
class PageInfo(context: Context, val appConfig: AppConfig, currentPageCore: PageCore) : FrameLayout(context) {

    var currentPageCore: PageCore = currentPageCore
        private set

    val pageCores = mutableListOf(currentPageCore)

    /** The page's tab bar, where the applet has one, and where it sits. */
    var tabBar: LinearLayout? = null
    var tabBarPosition = "bottom"

    private val tabItems = mutableListOf<TabItem>()

    private class TabItem(
        val path: String, var text: String?, var iconPath: String, var selectedIconPath: String,
        var badge: String? = null, var redDot: Boolean = false
    )

    private var tabColor = Color.GRAY
    private var tabSelectedColor = Color.BLACK

    /** The message the page asks to confirm before it is left, if it asks. */
    var alertBeforeUnloadMessage: String? = null
        private set

    /** Whether the more menu offers to share this page. */
    var isShareMenuShown = false
        private set

    val realTabBarHeight: Int
        get() = tabBar?.takeIf { it.visibility == View.VISIBLE }?.height ?: 0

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
    val pagePath: String
        get() = currentPageCore.path

    /** The capsule's buttons, which getMenuButtonBoundingClientRect measures. */
    val buttonContainer: View?
        get() = (context as? FinAppHomeActivity)?.finAppletContainer?.getCapsuleView()?.buttonContainer

    /** The text the page's input has selected, as (start, end). */
    val selectedTextRange: Pair<Int, Int>?
        get() = currentPageCore.textEditorManager.getCursorRange()

    init {
        addView(currentPageCore, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    fun addPageCore(page: PageCore) {
        pageCores.add(page)
        val height = tabBar?.layoutParams?.height ?: 0
        addView(page, 0, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT).apply {
            setMargins(0, if (isTabBarOnTop()) height else 0, 0, if (isTabBarOnTop()) 0 else height)
        })
    }

    fun removePageCore(page: PageCore) {
        pageCores.remove(page)
        removeView(page)
    }

    /** Shows one of this tab page's pages and hides the others; the observers hear the navigation. */
    fun showPageCore(page: PageCore) {
        val from = currentPageCore
        currentPageCore = page
        pageCores.forEach { it.visibility = if (it === page) View.VISIBLE else View.GONE }
        refreshTabBar()
        if (page !== from) observers.forEach { it.onPageNavigated(this, page.path, from.path) }
    }

    /** Adds the tab bar with the applet's tabs, in its config's colours; a tab tapped goes to [onTab] with its page. */
    fun showTabBar(items: List<AppConfig.TabBarItem>, position: String, onTab: (String) -> Unit) {
        if (tabBar != null) return
        tabBarPosition = position
        items.forEach { tabItems.add(TabItem(it.pagePath, it.text, it.iconPath, it.selectedIconPath)) }
        val bar = LinearLayout(context).apply {
            id = R.id.fin_applet_tab_bar
            setBackgroundColor(Color.WHITE)
        }
        tabItems.forEach { item ->
            bar.addView(TextView(context).apply {
                gravity = Gravity.CENTER
                setOnClickListener { onTab(item.path) }
            }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f))
        }
        val height = context.dp2pixels(48)
        addView(bar, LayoutParams(LayoutParams.MATCH_PARENT, height, if (isTabBarOnTop()) Gravity.TOP else Gravity.BOTTOM))
        pageCores.forEach {
            (it.layoutParams as LayoutParams).setMargins(0, if (isTabBarOnTop()) height else 0, 0, if (isTabBarOnTop()) 0 else height)
        }
        tabBar = bar
        appConfig.tabBarColors.let { (color, selectedColor, backgroundColor) -> setTabBarStyle(color, selectedColor, backgroundColor, "") }
    }

    private fun refreshTabBar() {
        val bar = tabBar ?: return
        tabItems.forEachIndexed { index, item ->
            val view = bar.getChildAt(index) as TextView
            val mark = item.badge?.let { " ($it)" } ?: if (item.redDot) " •" else ""
            view.text = "${item.text.orEmpty()}$mark"
            val selected = item.path.removeSuffix(".html") == currentPageCore.path
            view.setTextColor(if (selected) tabSelectedColor else tabColor)
            view.setCompoundDrawables(null, tabIcon(if (selected) item.selectedIconPath.ifEmpty { item.iconPath } else item.iconPath), null, null)
        }
    }

    /** A tab's icon from the applet's package (or a finfile:// path), 24 dp square; none where there is no picture. */
    private fun tabIcon(path: String) = path.takeIf { it.isNotEmpty() }
        ?.let { BitmapFactory.decodeFile(appConfig.getLocalFileAbsolutePath(context, it)) }
        ?.let { BitmapDrawable(resources, it).apply { setBounds(0, 0, context.dp2pixels(24), context.dp2pixels(24)) } }

    fun setTabBarBadge(index: Int, text: String?) {
        tabItems.getOrNull(index)?.badge = text
        refreshTabBar()
    }

    fun setTabBarRedDot(index: Int, show: Boolean) {
        tabItems.getOrNull(index)?.redDot = show
        refreshTabBar()
    }

    fun setTabBarVisible(visible: Boolean, animation: Boolean) {
        tabBar?.visibility = if (visible) View.VISIBLE else View.GONE
    }

    fun setTabBarStyle(color: String, selectedColor: String, backgroundColor: String, borderStyle: String) {
        if (color.isNotEmpty()) tabColor = ColorUtil.parseColor(color)
        if (selectedColor.isNotEmpty()) tabSelectedColor = ColorUtil.parseColor(selectedColor)
        if (backgroundColor.isNotEmpty()) tabBar?.setBackgroundColor(ColorUtil.parseColor(backgroundColor))
        refreshTabBar()
    }

    fun setTabBarItem(index: Int, text: String?, iconPath: String, selectedIconPath: String) {
        tabItems.getOrNull(index)?.let { item ->
            text?.let { item.text = it }
            if (iconPath.isNotEmpty()) item.iconPath = iconPath
            if (selectedIconPath.isNotEmpty()) item.selectedIconPath = selectedIconPath
        }
        refreshTabBar()
    }

    fun handleNativeViewTask(task: String, callback: ICallback) = currentPageCore.handleNativeViewTask(task, callback)

    /** Whether the page's web view has a page of its own history to go back to. */
    fun canGoBack() = currentPageCore.pageWebView.canGoBack()

    fun pageScrollTo(scrollTop: Int, duration: Int, scrollId: String) {
        currentPageCore.pageWebView.scrollTo(0, scrollTop)
    }

    fun enableAlertBeforeUnload(message: String) {
        alertBeforeUnloadMessage = message
    }

    fun disableAlertBeforeUnload() {
        alertBeforeUnloadMessage = null
    }

    fun showShareMenu() {
        isShareMenuShown = true
    }

    fun hideShareMenu() {
        isShareMenuShown = false
    }
}
