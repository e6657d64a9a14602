/*
 * Handles the show and hide share-menu events for the activity's current page. Both read an
 * optional "menus" array and keep only "shareAppMessage" and "shareTimeline". Each then calls the
 * page toggle only when the resulting list meets its own condition, and reports success either
 * way. Unmatched event names get no callback.
 */
package com.syvonix.lib.applet.api.share

import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.display.JsonUtils
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.FinAppHomeActivity
import org.json.JSONObject

/**
 * 小程序分享菜单页相关API
 *
 */
internal class ShareMenuApi(
    private val activity: FinAppHomeActivity
) : BaseApi(activity) {

    override fun apis(): Array<String> {
        return arrayOf(
            API_SHOW_SHARE_MENU,
            API_HIDE_SHARE_MENU
        )
    }

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        when (event) {
            API_SHOW_SHARE_MENU -> return showShareMenu(param, callback)
            API_HIDE_SHARE_MENU -> return hideShareMenu(param, callback)
        }
    }

    /**
     * Defaults to both menus. A non-empty "menus" array replaces that list with its recognized
     * entries only. The page is hidden only when "shareAppMessage" remains; for example,
     * ["shareTimeline"] leaves no hide call but still reports success.
     */
    private fun hideShareMenu(param: JSONObject, callback: ICallback) {
        val defaultMenus = arrayListOf("shareAppMessage", "shareTimeline")
        if (!JsonUtils.isEmpty(param)) {
            param.optJSONArray("menus")?.let {
                val length = it.length()
                if (length > 0) {
                    defaultMenus.clear()
                    (0 until length).forEach { i ->
                        val menu = it.optString(i)
                        if (menu == "shareAppMessage" || menu == "shareTimeline") {
                            defaultMenus.add(menu)
                        }
                    }
                }
            }
        }

        // Covers an array with only unknown names, such as ["foo"], which left the list empty.
        if (!defaultMenus.contains("shareAppMessage") && !defaultMenus.contains("shareTimeline")) {
            defaultMenus.add("shareAppMessage") //如果都不存在时,默认两个都隐藏
            defaultMenus.add("shareTimeline")
        }

        if (defaultMenus.contains("shareAppMessage")) {
            activity.currentPage?.hideShareMenu()
        }
        callback.onSuccess(null)
    }

    /**
     * Defaults to "shareAppMessage" only, and unlike hide there is no refill. For example, ["foo"]
     * leaves an empty list, so the page is not shown, while ["shareTimeline"] alone still shows
     * it.
     */
    private fun showShareMenu(param: JSONObject, callback: ICallback) {
        val defaultMenus = arrayListOf("shareAppMessage")
        if (!JsonUtils.isEmpty(param)) {
            param.optJSONArray("menus")?.let {
                val length = it.length()
                if (length > 0) {
                    defaultMenus.clear()
                    (0 until length).forEach { i ->
                        val menu = it.optString(i)
                        if (menu == "shareAppMessage" || menu == "shareTimeline") {
                            defaultMenus.add(menu)
                        }
                    }
                }
            }
        }
        if (defaultMenus.contains("shareAppMessage") || defaultMenus.contains("shareTimeline")) {
            activity.currentPage?.showShareMenu()
        }
        callback.onSuccess(null)
    }

    companion object {

        private const val API_SHOW_SHARE_MENU = "showShareMenu"
        private const val API_HIDE_SHARE_MENU = "hideShareMenu"

    }

}
