package com.syvonix.lib.applet.api

import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.FinAppBaseActivity
import org.json.JSONObject

/** An API class that answers for the running applet, by its id. */
abstract class AppletApi(private val activity: FinAppBaseActivity) : BaseApi(activity) {

    abstract fun invoke(appId: String, event: String, param: JSONObject, callback: ICallback)

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        invoke(activity.getAppContext().appId, event, param, callback)
    }
}
