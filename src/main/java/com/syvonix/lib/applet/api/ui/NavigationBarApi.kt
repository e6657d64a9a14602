/*
 * Handles the applet's setNavigationBarTitle call by writing the given title into the home
 * activity's title view and reporting success to the caller.
 */
package com.syvonix.lib.applet.api.ui

import android.widget.TextView
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.FinAppHomeActivity
import org.json.JSONObject

class NavigationBarApi(private val activity: FinAppHomeActivity) : BaseApi(activity) {
    override fun apis(): Array<String>? = arrayOf(
            "setNavigationBarTitle"
    )

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        // Events not listed in apis() match no branch, so their callback is never called.
        when (event) {
            "setNavigationBarTitle" -> setNavigationBarTitle(param, callback)
        }
    }

    /** The service gives {title}; the web-view bridge passes its whole {name, arg: {title}}. */
    private fun setNavigationBarTitle(param: JSONObject, callback: ICallback) {
        // A missing title gives an empty string, which clears the shown title.
        val title = (param.optJSONObject("arg") ?: param).optString("title")
        activity.findViewById<TextView>(R.id.fin_applet_navigation_bar_title)!!.text = title
        callback.onSuccess(null)
    }
}
