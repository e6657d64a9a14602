/*
 * Exposes a single bridge event, getSuperviseInfo, which returns the info gathered by
 * SuperviseInfoProvider as a JSON object. When the applet config turns the event off, the call is
 * answered through disabled. Otherwise the lookup, logging and Gson conversion run on AsyncTask's
 * thread pool, and the result reaches the callback in onPostExecute.
 */
package com.syvonix.lib.applet.api.supervise

import android.annotation.SuppressLint
import android.content.Context
import android.os.AsyncTask
import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.api.disabled
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.FinAppContext
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.feature.supervise.SuperviseInfoProvider
import org.json.JSONObject

class SuperviseModule(context: Context, private val appContext: FinAppContext) : BaseApi(context) {

    companion object {
        private const val TAG = "SuperviseModule"
    }

    override fun apis(): Array<String> {
        return arrayOf(
            "getSuperviseInfo"
        )
    }

    @SuppressLint("StaticFieldLeak")
    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        when (event) {
            "getSuperviseInfo" -> {
                if (appContext.finAppConfig.isDisableGetSuperviseInfo) {
                    disabled(callback, event)
                } else {
                    // The provider call runs off the calling thread. AsyncTask hands the return
                    // value of doInBackground to onPostExecute on the main thread, so
                    // callback.onSuccess is called there.
                    object : AsyncTask<Any, Any, JSONObject>() {
                        override fun doInBackground(vararg params: Any?): JSONObject {
                            val info = SuperviseInfoProvider(context).getSuperviseInfo()
                            FinAppTrace.d(TAG, "getSuperviseInfo:$info")
                            // The info object is serialized to a string with Gson and then parsed
                            // again, because the callback takes an org.json JSONObject rather than
                            // a Gson tree.
                            val json = gSon.toJson(info)
                            return JSONObject(json)
                        }

                        override fun onPostExecute(result: JSONObject) {
                            callback.onSuccess(result)
                        }
                    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
                }
            }
        }
    }

}
