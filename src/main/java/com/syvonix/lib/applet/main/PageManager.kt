package com.syvonix.lib.applet.main

import android.view.View
import android.widget.FrameLayout
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.page.PageCore
import com.syvonix.lib.applet.page.PageInfo
import com.syvonix.lib.applet.utils.FileHashUtil
import org.json.JSONObject
import java.io.File

/**
 * The applet's page stack in its page container: it opens pages from routes, tells the service
 * layer of each route, and passes the service's events on to the pages.
 */
class PageManager(private val activity: FinAppHomeActivity, private val pageContainer: FrameLayout) {

    private val pages = mutableListOf<PageInfo>()

    /** Set while the applet launches to its first page; a hot start clears it. */
    var launchFlag = true

    val pageCount: Int
        get() = pages.size

    val currentPageInfo: PageInfo?
        get() = pages.lastOrNull()

    fun getPageContainer() = pageContainer

    private val pageChangeListeners = mutableListOf<PageChangeListener>()

    fun addPageChangeListener(listener: PageChangeListener) {
        pageChangeListeners.add(listener)
    }

    /** Told of each page that enters the stack, and of the top page that another leaves for. */
    interface PageChangeListener {
        fun onPageEntered(page: PageInfo)
        fun onPageChanged(page: PageInfo, topPage: PageInfo)
    }

    fun setVisible(visible: Boolean) {
        pageContainer.visibility = if (visible) View.VISIBLE else View.GONE
    }

    /**
     * Opens the page a route names ({"path", "query"}; the root page when null). A relaunch
     * replaces the whole stack.
     */
    fun openPage(route: String?, isReLaunch: Boolean) {
        val container = activity.finAppletContainer
        val json = route?.let { JSONObject(it) }
        val path = json?.optString("path")?.takeIf { it.isNotBlank() }
            ?: container.getAppConfig().rootPath.removeSuffix(".html")
        val openType = if (isReLaunch) "reLaunch" else "appLaunch"
        if (isReLaunch) {
            pages.forEach { pageContainer.removeView(it) }
            pages.clear()
        }
        val page = PageCore(activity, path, openType)
        val pageInfo = PageInfo(activity, page)
        pages.add(pageInfo)
        pageContainer.addView(pageInfo, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        pageChangeListeners.forEach { it.onPageEntered(pageInfo) }
        val file = File(container.getAppConfig().getMiniAppSourcePath(activity), "$path.html")
        FinAppTrace.d(TAG, "openPage $path from $file")
        page.load(FileHashUtil.getFileUrl(file))
        val routeEvent = JSONObject()
            .put("path", path)
            .put("query", json?.optJSONObject("query") ?: JSONObject())
            .put("openType", openType)
            .put("webviewId", page.pageWebView.viewId)
        container.getHost().notifyServiceSubscribeHandler("onAppRoute", routeEvent.toString(), page.pageWebView.viewId)
        launchFlag = false
        activity.stateManager.enterPage(openType, path)
    }

    /** The service's event for the pages it names, or for all pages when it names none. */
    fun subscribeHandler(event: String?, params: String?, viewIds: IntArray?) {
        pages.map { it.currentPageCore }
            .filter { viewIds == null || viewIds.isEmpty() || viewIds.contains(it.pageWebView.viewId) }
            .forEach { it.subscribeHandler(event, params) }
    }

    fun webSubscribeHandler(event: String?, params: String?, viewIds: IntArray?) {
        subscribeHandler(event, params, viewIds)
    }

    companion object {
        private const val TAG = "PageManager"
    }
}
