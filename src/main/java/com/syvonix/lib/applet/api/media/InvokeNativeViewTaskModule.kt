/*
 * Forwards every invocation, with its whole JSON request serialized to a string, to the activity's
 * current page as a native view task.
 */
package com.syvonix.lib.applet.api.media

import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.FinAppHomeActivity
import org.json.JSONObject

class InvokeNativeViewTaskModule(private val activity: FinAppHomeActivity) : BaseApi(activity) {

    override fun apis(): Array<String> {
        return arrayOf("invokeNativeViewTask")
    }

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        // If there is no current page, nothing runs and the callback is never called.
        activity.currentPage?.handleNativeViewTask(param.toString(), callback)
    }

}
