/*
 * Serves the tab bar calls of applet script. Each event is first checked against the current
 * page's config and refused with an errMsg when the app uses a custom tab bar; otherwise it is
 * routed to a helper. Badge, red dot and item calls go through runAtIndex, which checks the index
 * and reports success or failure. Visibility and style calls report success without checks. Badge
 * changes go to the container, while red dot, visibility, style and item changes go to the current
 * page.
 */
package com.syvonix.lib.applet.api.ui

import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.page.PageInfo
import org.json.JSONObject

class TabBarApi(private val activity: FinAppHomeActivity) : BaseApi(activity) {
    override fun apis(): Array<String>? = arrayOf(
            "setTabBarBadge",
            "removeTabBarBadge",
            "showTabBarRedDot",
            "hideTabBarRedDot",
            "showTabBar",
            "hideTabBar",
            "setTabBarStyle",
            "setTabBarItem"
    )

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        // With no current page, pageConf is null, so the check passes; the page helpers then do
        // nothing on the null page but still report success.
        val page = activity.finAppletContainer.getCurrentPage()
        val pageConf = page?.appConfig
        if (pageConf?.isCustomTabBar == true) {
            callback.onFail(JSONObject().put("errMsg", "custom TabBar"))
            return
        }

        when (event) {
            "setTabBarBadge" -> setTabBarBadge(param, callback)
            "removeTabBarBadge" -> removeTabBarBadge(param, callback)
            "showTabBarRedDot" -> setTabBarRedDot(page, param, callback, true)
            "hideTabBarRedDot" -> setTabBarRedDot(page, param, callback, false)
            "showTabBar" -> setTabBarVisibility(page, param, callback, true)
            "hideTabBar" -> setTabBarVisibility(page, param, callback, false)
            "setTabBarStyle" -> setTabBarStyle(page, param, callback)
            "setTabBarItem" -> setTabBarItem(page, param, callback)
        }
    }

    private fun setTabBarBadge(param: JSONObject, callback: ICallback) {
        runAtIndex(param, callback) {
            val text = param.optString("text")
            activity.finAppletContainer.setTabBarBadge(it, text)
        }
    }

    private fun removeTabBarBadge(param: JSONObject, callback: ICallback) {
        runAtIndex(param, callback) {
            // Removing a badge sets null text on the same index through the same container call.
            activity.finAppletContainer.setTabBarBadge(it, null)
        }
    }

    private fun setTabBarRedDot(page: PageInfo?, param: JSONObject, callback: ICallback, show: Boolean) {
        runAtIndex(param, callback) {
            page?.setTabBarRedDot(it, show)
        }
    }

    private fun setTabBarVisibility(page: PageInfo?, param: JSONObject, callback: ICallback, visible: Boolean) {
        page?.setTabBarVisible(visible, param.optBoolean("animation"))
        callback.onSuccess(null)
    }

    private fun setTabBarStyle(page: PageInfo?, param: JSONObject, callback: ICallback) {
        page?.setTabBarStyle(
                param.optString("color"),
                param.optString("selectedColor"),
                param.optString("backgroundColor"),
                param.optString("borderStyle")
        )
        callback.onSuccess(null)
    }

    private fun setTabBarItem(page: PageInfo?, param: JSONObject, callback: ICallback) {
        runAtIndex(param, callback) {
            // A missing text key passes null rather than the optString default, so the page can
            // tell "not given" apart from a given value.
            val text = if (param.has("text")) param.optString("text") else null
            page?.setTabBarItem(
                    it,
                    text,
                    param.optString("iconPath"),
                    param.optString("selectedIconPath")
            )
        }
    }

    private fun runAtIndex(param: JSONObject, callback: ICallback, block: (Int) -> Unit) {
        // Example: {"index": 2} runs the block with 2 and then calls onSuccess. A missing key or
        // an index of -1 calls onFail, and the block never runs.
        if (!param.has("index")) {
            callback.onFail()
            return
        }
        param.getInt("index").let {
            if (it < 0) {
                callback.onFail()
                return
            }
            block(it)
            callback.onSuccess(null)
        }
    }
}
