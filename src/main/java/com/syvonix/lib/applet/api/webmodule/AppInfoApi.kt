/*
 * Answers the getNonBusinessDomainHtmlParams call with the applet's display name, its avatar and
 * the checked business domain, packed into one JSON object for the callback.
 */
package com.syvonix.lib.applet.api.webmodule

import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.FinAppContextInner
import com.syvonix.lib.applet.main.FinAppHomeActivity
import org.json.JSONException
import org.json.JSONObject

internal class AppInfoApi(private val activity: FinAppHomeActivity) : BaseApi(activity) {

    companion object {
        const val EVENT_GET_HTML_PARAMS = "getNonBusinessDomainHtmlParams"
    }

    private val appContext = activity.appContext

    private fun getHtmlParams(callback: ICallback) {
        try {
            val info = JSONObject()
            // A null or blank title falls back to the app id; for example, a title of "  " with id
            // "a1" gives appName "a1".
            info.put("appName", activity.mFinAppInfo.appTitle.takeIf { !it.isNullOrBlank() } ?: activity.mFinAppInfo.appId)
            info.put("appAvatar", activity.mFinAppInfo.appAvatar)
            // If there is no domain checker, url is null, and JSONObject.put with a null value
            // leaves the key out.
            info.put("url", (appContext as FinAppContextInner).getDomainChecker()?.getCheckedDomain("business"))
            callback.onSuccess(info)
        } catch (e: JSONException) {
            e.printStackTrace()
            callback.onFail()
        }
    }

    override fun apis(): Array<String> {
        return arrayOf(EVENT_GET_HTML_PARAMS)
    }

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        when (event) {
            EVENT_GET_HTML_PARAMS -> {
                getHtmlParams(callback)
            }
        }
    }
}
