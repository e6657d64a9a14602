/*
 * Serves the single "request" API by forwarding to a lazily created RequestHandler, passing a
 * cellular socket factory when the caller asks for cellular and the device is on mobile data.
 * onDestroy aborts all requests, and cancelTask aborts one by id.
 */
package com.syvonix.lib.applet.api.request

import android.content.Context
import android.os.Build
import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.api.forceCellularNetworkError
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.FinAppContext
import com.syvonix.lib.applet.utils.NetworkHelper
import org.json.JSONObject

/**
 * 应用内请求接口
 */
class RequestApi(context: Context, appContext: FinAppContext) : BaseApi(context) {

    override fun apis(): Array<String> {
        return arrayOf(API_REQUEST)
    }

    /**
     * Lazy, so the handler is built on first use, which may be the call from onDestroy.
     */
    private val requestModuleHandler by lazy {
        RequestHandler(context, appContext)
    }

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        when (event) {
            API_REQUEST -> {
                // With the flag set, a Wi-Fi connection proceeds on the default network with a
                // null factory, and cellular requires API 21 and an obtained network; in any other
                // case the caller gets the cellular error.
                if (param.optBoolean("forceCellularNetwork", false)) {
                    if (NetworkHelper.isWifi(context)) {
                        requestModuleHandler.request(event, param, callback, null)
                    } else if (NetworkHelper.isCellular(context)) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            NetworkHelper.requestCellularNetwork(
                                context
                            ) { network ->
                                if (network == null) {
                                    // The cellular network request yielded no network, so the
                                    // caller gets the cellular error.
                                    forceCellularNetworkError(callback)
                                } else {
                                    requestModuleHandler.request(event, param, callback, network.socketFactory)
                                }
                            }
                        } else {
                            forceCellularNetworkError(callback)
                        }
                    } else {
                        forceCellularNetworkError(callback)
                    }
                } else {
                    requestModuleHandler.request(event, param, callback, null)
                }
            }
            else -> callback.onFail()
        }

    }

    override fun onDestroy() {
        requestModuleHandler.abortAll()
    }

    fun cancelTask(taskId: String) {
        requestModuleHandler.abortRequest(taskId)
    }

    companion object {
        private const val API_REQUEST = "request"
    }
}
