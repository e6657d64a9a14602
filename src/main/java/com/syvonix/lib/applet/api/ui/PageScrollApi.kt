/*
 * Handles the pageScrollTo call from applet script. It reads scrollTop, duration and scrollId from
 * the parameters, converts scrollTop with dp2pixels and forwards all three to the activity's
 * current page, then reports success.
 */
package com.syvonix.lib.applet.api.ui

import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.display.dp2pixels
import org.json.JSONObject

class PageScrollApi(private val activity: FinAppHomeActivity) : BaseApi(activity) {
    override fun apis(): Array<String>? = arrayOf(
            "pageScrollTo"
    )

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        when (event) {
            "pageScrollTo" -> scrollTo(param, callback)
        }
    }

    private fun scrollTo(param: JSONObject, callback: ICallback) {
        // An empty parameter object fails, but any single key passes, even an unrelated one;
        // scrollTop and duration that are missing then read as 0.
        if (param.length() < 1) {
            callback.onFail()
            return
        }
        val scrollTop = activity.dp2pixels(param.optInt("scrollTop"))
        val duration = param.optInt("duration")
        val scrollId = param.optString("scrollId")
        // With no current page the scroll is skipped, yet success is still reported below.
        activity.currentPage?.pageScrollTo(scrollTop, duration, scrollId)
        callback.onSuccess(null)
    }
}
