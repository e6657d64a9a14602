/*
 * Decodes a JSON array of performance records into Performance objects with the shared Gson
 * instance and adds each one, in array order, to the applet context's performance manager.
 */
package com.syvonix.lib.applet.api.performance

import android.content.Context
import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.FinAppContext
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.sdk.model.Performance
import com.google.gson.reflect.TypeToken
import org.json.JSONObject

class PerformanceApi(context: Context, private val appContext: FinAppContext) : BaseApi(context) {
    override fun apis(): Array<String> {
        return arrayOf(
            "addPerformance"
        )
    }

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        // Without a performances array, the call adds nothing.
        param.optJSONArray("performances")?.let { performancesJson ->
            gSon.fromJson<List<Performance>>(performancesJson.toString(), PerformanceListType().type).forEach {
                appContext.performanceManager.addPerformance(it)
            }
        }
    }

    /**
     * Subclassing TypeToken keeps the List<Performance> element type at runtime, so Gson builds
     * Performance objects rather than generic maps.
     */
    class PerformanceListType : TypeToken<List<Performance>>()
}
