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

        fun getOriginalCallback(): ICallback = callback
    }
}
