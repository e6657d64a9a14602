/*
 * Runs the in-app console: it decides whether the console is supported, owns a ConsoleView and
 * positions its button by the current page's insets. A click on the button creates the console web
 * view with a bridge and loads console.js from the framework directory. The web view publishes
 * events through the bridge to the activity. Page events addressed to it come back through
 * handleSubscribe and are run as JavaScript, and the first custom_event_initLogs makes the console
 * visible. reveal, setNavigationStyle and updateNavHeight turn the navigation style and tab bar
 * placement into the heights given to ConsoleView.updateLayout.
 */
package com.syvonix.lib.applet.page.view.console

import android.content.res.Configuration
import android.view.View
import com.syvonix.lib.applet.checker.VConsoleChecker
import com.syvonix.lib.applet.display.getStatusBarHeightInPixel
import com.syvonix.lib.applet.display.screenOrientation
import com.syvonix.lib.applet.display.JsonUtils
import com.syvonix.lib.applet.interfaces.IBridge
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.utils.AppletDirs
import com.syvonix.xlog.FLog
import java.io.File
import org.json.JSONObject

internal class VConsoleManager(private val activity: FinAppHomeActivity) {
    companion object ConsoleAssets {
        private const val TAG = "VConsoleManager"

        /**
         * The path ends with a separator so file names can be appended directly.
         */
        private fun getFrameworkDir(activity: FinAppHomeActivity): String {
            val appInfo = activity.finAppletContainer.getFinAppInfo()
            val frameworkDir = AppletDirs.getFrameworkDir(activity, appInfo.finStoreConfig.storeName, appInfo.frameworkVersion)
            return frameworkDir.absolutePath + File.separator
        }

        private fun hasConsoleJs(activity: FinAppHomeActivity): Boolean {
            return File(getFrameworkDir(activity) + "console.js").exists()
        }

        fun isSupported(activity: FinAppHomeActivity): Boolean {
            val container = activity.finAppletContainer
            // Support needs both the checker's approval and a console.js file in the framework
            // directory.
            return VConsoleChecker.isEnabled(activity, container.getAppId(), container.getAppType()) && hasConsoleJs(activity)
        }
    }

    private val consoleView = ConsoleView(activity)
    /**
     * Of the invoke calls, only hideVConsole is acted on; publish is the one other method with a
     * body, and it forwards events from the console page to the activity.
     */
    private val bridge: IBridge = object : IBridge {
        override fun invoke(event: String?, params: String?, callbackId: String?) {
            if (event == "hideVConsole") {
                hide()
            }
        }

        override fun invoke(event: String?, params: String?): String? = null
        override fun callback(callbackId: String?, result: String?) {}
        override fun webInvoke(event: String?, params: String?, callbackId: String?) {}
        override fun webCallback(webviewId: String?, callbackId: String?) {}
        override fun publish(event: String?, params: String?, viewIds: String?) {
            FLog.d(TAG, "publish(), event=$event, params=$params, viewIds=$viewIds")
            // A missing or "undefined" payload becomes an empty JSON object before it is passed
            // on.
            val p = if (params == null || params == "undefined") "{}" else params
            consoleView.vConsoleWebView?.let {
                activity.subscribeHandler(event, p, it.viewId, null)
            }
        }

        override fun webPublish(event: String?, params: String?, viewId: String?) {}
    }
    /**
     * Only reveal sets this; it decides whether setNavigationStyle animates and whether
     * restoreVisibility shows the view again.
     */
    private var visible = false
    private var navigationStyle = "default"
    /**
     * This guards notifyShown so it runs only on the first initLogs event; later clicks call it
     * directly from show.
     */
    private var initLogsReceived = false

    /**
     * The height is read once on first use and then cached.
     */
    private val navigationBarHeight: Int by lazy {
        activity.finAppletContainer.getNavigationBarHeight()
    }

    init {
        consoleView.visibility = View.GONE
        consoleView.vConsoleBtn.setOnClickListener {
            show()
        }
    }

    fun getView(): View {
        return consoleView
    }

    /**
     * Unlike hiding through the manager, this leaves visible untouched, so restoreVisibility can
     * bring the view back.
     */
    fun conceal() {
        consoleView.visibility = View.INVISIBLE
    }

    fun reveal() {
        visible = true
        consoleView.visibility = View.VISIBLE
        applyNavigationOffset(
                activity.screenOrientation,
                animate = true
        )
    }

    fun setNavigationStyle(navigationStyle: String) {
        this.navigationStyle = navigationStyle
        applyNavigationOffset(
                activity.screenOrientation,
                animate = visible
        )
    }

    fun updateNavHeight(screenOrientation: Int) {
        applyNavigationOffset(screenOrientation, animate = false)
        // applyNavigationOffset posts its update, so this call runs first and uses the nav bar
        // height stored by an earlier updateLayout.
        consoleView.updateBtnPosition()
    }

    fun handleSubscribe(event: String?, params: String?, viewIds: String?): Boolean {
        val webView = consoleView.vConsoleWebView ?: return false
        // This returns true only when the console web view is the sole target id; with several
        // targets the caller gets false even though the event was forwarded.
        val ids = JsonUtils.parseIntArray(viewIds)
        if (ids.contains(webView.viewId)) {
            FLog.d(TAG, "subscribeHandler, event=$event, params=$params, viewIds=$viewIds")
            sendJsEvent(event, params)
            if (event == "custom_event_initLogs" && !initLogsReceived) {
                initLogsReceived = true
                notifyShown()
            }
            return ids.size == 1
        }
        return false
    }

    private fun sendJsEvent(event: String?, params: String?) {
        consoleView.vConsoleWebView?.apply {
            // params is spliced in as a JavaScript expression, so it must be a valid literal such
            // as a JSON object; event goes inside single quotes.
            val js = "javascript:FinChatJSBridge.subscribeHandler('$event',$params)"
            loadJavaScript(js)
        }
    }

    fun restoreVisibility() {
        if (visible) {
            consoleView.visibility = View.VISIBLE
        }
    }

    private fun readNavHeight(): Int {
        return navigationBarHeight
    }

    private fun loadConsoleJs() {
        FLog.d(TAG, "loadConsoleJs")
        // The base URL is the framework directory, so the page's relative src "console.js" loads
        // from there.
        var file = "file://${getFrameworkDir(activity)}"
        val html =
            """<!DOCTYPE html><html><head><meta name="content-type" content="text/html; charset=utf-8"><meta name="viewport" content="width=device-width, initial-scale=1.0, user-scalable=no, viewport-fit=cover"><script charset="utf-8" src="console.js" type="text/javascript"></script></head><body></body></html>"""

        consoleView.vConsoleWebView?.loadDataWithBaseURL(file, html, "text/html", "utf-8", null)
    }

    private fun show() {
        FLog.i(TAG, "show")
        consoleView.vConsoleBtn.visibility = View.GONE
        // On the first click the web view stays GONE until custom_event_initLogs arrives; after
        // that, each click shows it at once through notifyShown.
        if (consoleView.vConsoleWebView == null) {
            consoleView.createWebView().setJsHandler(bridge)
            loadConsoleJs()
        } else {
            notifyShown()
        }
    }

    private fun notifyShown() {
        consoleView.vConsoleWebView?.visibility = View.VISIBLE
        val json = JSONObject()
        json.put("method", "show")
        val params = json.toString()
        sendJsEvent("onVConsoleEvent", params)
    }

    private fun hide() {
        FLog.i(TAG, "hide")
        consoleView.vConsoleBtn.visibility = View.VISIBLE
        // The web view is kept, not removed, so the next show reuses it without reloading the
        // script.
        consoleView.vConsoleWebView?.visibility = View.GONE
    }

    // The first height passed to the console view limits the button at the top, the second at the bottom.
    private fun applyNavigationOffset(screenOrientation: Int, animate: Boolean) {
        activity.finAppletContainer.getCurrentPage()?.let { page ->
            page.post {
                val tabBarOnTop = page.isTabBarOnTop()
                // A tab bar on top limits the button from above; otherwise its height limits it
                // from below.
                val tabBarHeight = if (tabBarOnTop)  page.realTabBarHeight else 0
                val navBarHeight = if (tabBarOnTop) 0 else page.realTabBarHeight
                when (navigationStyle) {
                    "default" -> {
                        consoleView.updateLayout(tabBarHeight, navBarHeight, animate)
                    }
                    "custom" -> {
                        val baseHeight = (if (tabBarOnTop) tabBarHeight else readNavHeight())
                        // Example: in portrait with the tab bar at the bottom, a nav height of 132
                        // plus a status bar of 63 gives a top limit of 195.
                        val adjustedNavHeight = if (screenOrientation == Configuration.ORIENTATION_PORTRAIT && !tabBarOnTop) {
                            baseHeight + activity.getStatusBarHeightInPixel()
                        } else {
                            baseHeight
                        }
                        consoleView.updateLayout(adjustedNavHeight, navBarHeight, animate)
                    }
                    else -> {
                        // Example: in portrait, a top tab bar of 40 with a status bar of 63 is
                        // raised to 63; with the tab bar at the bottom, 0 plus 63 also gives 63.
                        var adjustedNavHeight = tabBarHeight
                        if (screenOrientation == Configuration.ORIENTATION_PORTRAIT) {
                            val statusBarHeight = activity.getStatusBarHeightInPixel()
                            if (!tabBarOnTop) {
                                adjustedNavHeight += statusBarHeight
                            }
                            if (adjustedNavHeight < statusBarHeight) {
                                adjustedNavHeight = statusBarHeight
                            }
                        }
                        consoleView.updateLayout(adjustedNavHeight, navBarHeight, animate)
                    }
                }
            }
        }
    }
}
