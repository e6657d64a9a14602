/*
 * Handles initVConsole: when VConsoleManager reports support for this activity, it reveals the
 * container's console and reports success; otherwise it fails.
 */
package com.syvonix.lib.applet.api.vconsole

import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.page.view.console.VConsoleManager
import org.json.JSONObject

class VConsoleApi(private val activity: FinAppHomeActivity) : BaseApi(activity) {
    override fun apis(): Array<String>? = arrayOf(
            "initVConsole"
    )

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        when (event) {
            "initVConsole" -> {
                // Support is checked on every call, so the console is only revealed when the
                // manager allows it for this activity.
                if(VConsoleManager.isSupported(activity)) {
                    activity.finAppletContainer.getVConsole().reveal()
                    callback.onSuccess(null)
                } else {
                    callback.onFail()
                }
            }
        }
    }
}
