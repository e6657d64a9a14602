package com.syvonix.lib.applet.api

import android.app.Activity
import com.syvonix.lib.applet.interfaces.ICallback
import org.json.JSONObject

/** An API class whose calls answer through an [ApiCallback], which keeps the caller's callback. */
abstract class ApiCallbacks(activity: Activity) : SyncApi(activity) {

    abstract fun invoke(apiName: String?, params: JSONObject?, callback: ApiCallback)

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        invoke(apiName = event, params = param, callback = callback as? ApiCallback ?: ApiCallback(callback))
    }

    open class ApiCallback(private val callback: ICallback) : ICallback by callback {

        private var completed = false

        fun getOriginalCallback(): ICallback = callback

        /** Whether the call was answered, with success or failure. */
        fun isCompleted() = completed

        override fun onSuccess(result: JSONObject?) {
            completed = true
            callback.onSuccess(result)
        }

        override fun onFail() {
            completed = true
            callback.onFail()
        }

        override fun onFail(result: JSONObject?) {
            completed = true
            callback.onFail(result)
        }
    }
}
