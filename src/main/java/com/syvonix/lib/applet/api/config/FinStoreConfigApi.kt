/*
 * Answers the "getFinstoreConfig" bridge event with the config JSON text held by the hosting
 * activity's applet container, parsed into a JSONObject. An empty string or any exception during
 * lookup or parsing ends in onFail, and other event names fall through invoke without calling the
 * callback.
 */
package com.syvonix.lib.applet.api.config

import android.app.Activity
import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.FinAppHomeActivity
import org.json.JSONObject

/**
 * Context 获取配置信息相关Api
 *
 */
internal class FinStoreConfigApi(
    private val mActivity: Activity
) : BaseApi(mActivity) {

    override fun apis(): Array<String> {
        return arrayOf(
            API_GET_FINSTORE_CONFIG
        )
    }

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        when (event) {
            API_GET_FINSTORE_CONFIG -> return fetchConfig(callback)
        }
    }


    private fun fetchConfig(callback: ICallback) {
        try {
            // The cast throws if the activity is not a FinAppHomeActivity, and the catch below
            // turns that into onFail like a parse error.
            val configJson = (mActivity as FinAppHomeActivity).finAppletContainer.getConfigJson()
            if (configJson.isEmpty()) {
                callback.onFail()
            } else {
                callback.onSuccess(JSONObject(configJson))
            }
        } catch (e: Exception) {
            e.printStackTrace()
            callback.onFail()
        }
    }

    companion object {

        private const val API_GET_FINSTORE_CONFIG = "getFinstoreConfig"

    }

}
