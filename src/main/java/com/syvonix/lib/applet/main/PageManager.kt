package com.syvonix.lib.applet.main

import android.app.AlertDialog
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.api.apiFail
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.event.EventHandler
import com.syvonix.lib.applet.main.event.EventQueueManager
import com.syvonix.lib.applet.main.event.FinAppletApiEvent
import com.syvonix.lib.applet.modules.callback.FinSimpleCallback
import com.syvonix.lib.applet.page.PageCore
import com.syvonix.lib.applet.page.PageInfo
import com.syvonix.lib.applet.rest.model.Package
import com.syvonix.lib.applet.utils.FileHashUtil
import org.json.JSONObject
import java.io.File

/**
 * The applet's page stack in its page container: it opens pages from routes, tells the service
 * layer of each route, and passes the service's events on to the pages. Routes run through the
 * event queue one at a time.
 */
class PageManager(private val activity: FinAppHomeActivity, private val pageContainer: FrameLayout) {

    private val pages = mutableListOf<PageInfo>()

    private val eventQueue = EventQueueManager()

    private var routeCount = 0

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

    /** All pages of the stack, with the pages behind each tab. */
    private fun allPageCores() = pages.flatMap { it.pageCores }

    /**
     * Opens the page a route names ({"path", "query"}; the root page when null). A relaunch
     * replaces the whole stack. The launch goes first in the queue.
     */
    fun openPage(route: String?, isReLaunch: Boolean) {
        val json = route?.let { JSONObject(it) }
        val path = json?.optString("path")?.takeIf { it.isNotBlank() }
            ?: activity.finAppletContainer.getAppConfig().rootPath.removeSuffix(".html")
        val openType = if (isReLaunch) "reLaunch" else "appLaunch"
        enqueue(openType, true) {
            if (isReLaunch) clear()
            onAppRoute(push(path, openType), json?.optJSONObject("query") ?: JSONObject())
            activity.stateManager.enterPage(openType, path)
            // The page is open: the loading page leaves it (MainAdaptive hears that as loading success).
            activity.finAppletContainer.getLoadingPage()?.let { (it.parent as? ViewGroup)?.removeView(it) }
        }
    }

    /** A route the applet's JS asks for: {"url"} for navigateTo and the like, {"delta"} for navigateBack. */
    fun navigate(event: String, param: JSONObject, callback: ICallback) {
        val appConfig = activity.finAppletContainer.getAppConfig()
        val url = param.optString("url").removePrefix("/")
        val path = url.substringBefore("?").removeSuffix(".html")
        if (event != "navigateBack" && !appConfig.hasPage(path)) {
            callback.onFail(apiFail(event, "page \"$path\" is not found"))
            return
        }
        if (event == "switchTab" && !appConfig.isTabPage(path)) {
            callback.onFail(apiFail(event, "can not switch to no-tabBar page"))
            return
        }
        if (event == "navigateTo" && appConfig.isTabPage(path)) {
            callback.onFail(apiFail(event, "can not navigateTo a tabbar page"))
            return
        }
        val query = JSONObject()
        url.substringAfter("?", "").split("&").filter { it.contains("=") }
            .forEach { query.put(it.substringBefore("="), it.substringAfter("=")) }
        enqueue(event, false) {
            if (event == "navigateBack") {
                if (pages.size > 1) navigateBack(param.optInt("delta", 1), callback)
                else callback.onFail(apiFail(event, "cannot navigate back at first page"))
                return@enqueue
            }
            if (event == "redirectTo") pages.removeLastOrNull()?.let { pageContainer.removeView(it) }
            if (event == "reLaunch") clear()
            val page = if (event == "switchTab") switchTab(path) else push(path, event)
            callback.onSuccess(null)
            onAppRoute(page, query)
        }
    }

    private fun enqueue(name: String, keyEvent: Boolean, block: () -> Unit) {
        eventQueue.addEvent(FinAppletApiEvent(name, "$name-${routeCount++}", keyEvent, object : EventHandler {
            override fun handleEvent(event: FinAppletApiEvent): Boolean {
                block()
                return false
            }
        })) { FinAppTrace.e(TAG, "route $name refused") }
    }

    fun clear() {
        pages.forEach { pageContainer.removeView(it) }
        pages.clear()
    }

    private fun push(path: String, openType: String): PageCore {
        val container = activity.finAppletContainer
        val appConfig = container.getAppConfig()
        val pageInfo = PageInfo(activity, appConfig, createPage(path, openType))
        pages.add(pageInfo)
        pageContainer.addView(pageInfo, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        pageChangeListeners.forEach { it.onPageEntered(pageInfo) }
        if (appConfig.isTabPage(path)) showTabBar(pageInfo)
        launchFlag = false
        container.getCapsuleView().setButtonsVisible(true, !container.isCloseButtonHidden())
        return pageInfo.currentPageCore
    }

    /** A tab tapped switches to its page, as switchTab does. */
    private fun showTabBar(info: PageInfo) = info.showTabBar(info.appConfig.tabBarItems, info.appConfig.tabBarPosition) { tab ->
        enqueue("switchTab", false) { onAppRoute(switchTab(tab), JSONObject()) }
    }

    private fun createPage(path: String, openType: String): PageCore {
        val page = PageCore(activity, path, openType)
        val container = activity.finAppletContainer
        val file = File(container.getAppConfig().getMiniAppSourcePath(activity), "$path.html")
        FinAppTrace.d(TAG, "openPage $path from $file")
        val preloadController = container.getAppDataSource().getPreloadController()
        if (!preloadController.isPreloadEnabled()) {
            page.load(FileHashUtil.getFileUrl(file))
            return page
        }
        // A page of a subpackaged applet loads once its packages are in place and their scripts
        // are in the service.
        preloadController.getPackages(path, object : FinSimpleCallback<List<Package>>() {
            override fun onSuccess(result: List<Package>?) = activity.runOnUiThread {
                container.getHost().notifyServiceLoadPackageJs(result.orEmpty()) { page.load(FileHashUtil.getFileUrl(file)) }
            }

            override fun onError(code: Int, error: String?) = activity.runOnUiThread {
                container.getHost().onGetPackageFailed(path, null, code, error)
            }
        })
        return page
    }

    private fun onAppRoute(page: PageCore, query: JSONObject) {
        val routeEvent = JSONObject()
            .put("path", page.path)
            .put("query", query)
            .put("openType", page.openType)
            .put("webviewId", page.pageWebView.viewId)
        activity.finAppletContainer.getHost().notifyServiceSubscribeHandler("onAppRoute", routeEvent.toString(), page.pageWebView.viewId)
    }

    /** Goes back to the tab page of the stack's first page, showing the tab's own page. */
    private fun switchTab(path: String): PageCore {
        val tabPage = pages.first()
        val top = pages.last()
        pages.drop(1).forEach { pageContainer.removeView(it) }
        pages.retainAll(listOf(tabPage))
        if (top !== tabPage) pageChangeListeners.forEach { it.onPageChanged(top, tabPage) }
        val page = tabPage.pageCores.firstOrNull { it.path == path }
            ?: createPage(path, "switchTab").also { tabPage.addPageCore(it) }
        page.openType = "switchTab"
        if (!tabPage.appConfig.isTabPage(tabPage.currentPageCore.path)) {
            // the stack began on a page without the tab bar: the tab's page takes its place
            tabPage.removePageCore(tabPage.currentPageCore)
            showTabBar(tabPage)
        }
        tabPage.showPageCore(page)
        return page
    }

    /** Closes the top [delta] pages; a page that asked to confirm leaving asks first. */
    private fun navigateBack(delta: Int, callback: ICallback) {
        val top = pages.last()
        val message = top.alertBeforeUnloadMessage
        if (message != null) {
            AlertDialog.Builder(activity)
                .setMessage(message)
                .setNegativeButton(R.string.fin_applet_cancel) { _, _ -> callback.onFail(apiFail("navigateBack", "cancel")) }
                .setPositiveButton(R.string.fin_applet_confirm) { _, _ ->
                    top.disableAlertBeforeUnload()
                    navigateBack(delta, callback)
                }
                .show()
            return
        }
        repeat(delta.coerceIn(1, pages.size - 1)) {
            pageContainer.removeView(pages.removeAt(pages.size - 1))
        }
        pageChangeListeners.forEach { it.onPageChanged(top, pages.last()) }
        val page = pages.last().currentPageCore
        page.openType = "navigateBack"
        callback.onSuccess(null)
        onAppRoute(page, JSONObject())
    }

    /** The service's event for the pages it names, or for all pages when it names none. */
    fun subscribeHandler(event: String?, params: String?, viewIds: IntArray?) {
        allPageCores()
            .filter { viewIds == null || viewIds.isEmpty() || viewIds.contains(it.pageWebView.viewId) }
            .forEach { it.subscribeHandler(event, params) }
    }

    fun webSubscribeHandler(event: String?, params: String?, viewIds: IntArray?) {
        subscribeHandler(event, params, viewIds)
    }

    /** The page of the stack whose web view has this id. */
    fun getPage(webViewId: Int) = pages.firstOrNull { info -> info.pageCores.any { it.pageWebView.viewId == webViewId } }

    /** The route APIs of the applet's JS. */
    class RouteApi(private val activity: FinAppHomeActivity) : BaseApi(activity) {

        override fun apis() = arrayOf("navigateTo", "navigateBack", "redirectTo", "switchTab", "reLaunch")

        override fun invoke(event: String, param: JSONObject, callback: ICallback) {
            val pageManager = activity.finAppletContainer.getPageManager() ?: return callback.onFail()
            pageManager.navigate(event, param, callback)
        }
    }

    companion object {
        private const val TAG = "PageManager"
    }
}
