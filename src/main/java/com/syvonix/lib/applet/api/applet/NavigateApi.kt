/*
 * Maps four navigation bridge events, plus activity results, onto one AppletNavigateModuleHandler
 * that does the actual work. The handler is built lazily from the activity and ApiListener and
 * then shared, so a result arriving through onActivityResult reaches the same instance that served
 * the events.
 */
package com.syvonix.lib.applet.api.applet

import android.content.Intent
import com.syvonix.lib.applet.api.ApiListener
import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.FinAppHomeActivity
import org.json.JSONObject

class NavigateApi(
    activity: FinAppHomeActivity,
    private val apiListener: ApiListener
) : BaseApi(activity) {

    override fun apis(): Array<String> {
        return arrayOf("navigateToMiniProgram", "navigateBackMiniProgram", "goToMiniProgram", "exitMiniProgram")
    }

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        when (event) {
            "navigateToMiniProgram" -> {
                getNavigateHandler().navigateToMiniProgram(param, callback)
            }
            "navigateBackMiniProgram" -> {
                getNavigateHandler().navigateBackMiniProgram(param, callback)
            }
            "goToMiniProgram" -> {
                // goToMiniProgram is served by navigateToAppWithInfo, not by
                // navigateToMiniProgram.
                getNavigateHandler().navigateToAppWithInfo(param, callback)
            }
            "exitMiniProgram" -> {
                // exitMiniProgram ignores param entirely.
                getNavigateHandler().closeMiniProgram(callback)
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?, callback: ICallback) {
        getNavigateHandler().onActivityResult(requestCode, resultCode, data, callback)
    }

    /**
     * by lazy defers construction until the first event or activity result and synchronizes that
     * first creation.
     */
    private val appletNavigateModuleHandler by lazy {
        AppletNavigateModuleHandler(activity, apiListener)
    }

    private fun getNavigateHandler() = appletNavigateModuleHandler
}
