/*
 * Handles the socket bridge events: opening a connection after URL and domain checks, sending text
 * or Base64-decoded binary frames, and closing with a validated code. All three go through one
 * WebSocketManager that invoke creates on first use, addressing sockets by the caller's socketId.
 * Each manager call returns null on success or an error string, which becomes onSuccess(null) or
 * fail. onDestroy asks the manager to close everything, if one was created.
 */
package com.syvonix.lib.applet.api.websocket

import android.util.Base64
import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.api.fail
import com.syvonix.lib.applet.api.illegalDomain
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.display.JsonUtils
import com.syvonix.lib.applet.display.MimeTypeUtils
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.FinAppContext
import com.syvonix.lib.applet.main.FinAppContextInner
import com.syvonix.lib.applet.main.FinAppHomeActivity
import okio.ByteString
import org.json.JSONObject

class WebSocketApi(
        private val activity: FinAppHomeActivity
) : BaseApi(activity) {
    /**
     * Read once at construction; createSocketTask casts it to FinAppContextInner to reach the
     * domain checker.
     */
    private val appContext: FinAppContext? = activity.appContext
    private var webSocketManager: WebSocketManager? = null
    private val defaultTimeout = 60000L

    companion object {
        private const val TAG = "WebSocketModule"
    }

    override fun apis(): Array<String> {
        return arrayOf("createSocketTask", "closeSocket", "sendSocketMessage")
    }

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        FinAppTrace.d(TAG, "invoke event:$event, param:$param")
        // The handlers below use !! on the manager, which holds only because invoke creates it
        // before dispatching.
        if (webSocketManager == null) {
            webSocketManager = WebSocketManager(activity)
        }
        when (event) {
            "createSocketTask" -> {
                createSocketTask(param, callback)
            }
            "closeSocket" -> {
                closeSocket(param, callback)
            }
            "sendSocketMessage" -> {
                sendSocketMessage(param, callback)
            }
        }
    }

    private fun createSocketTask(param: JSONObject, callback: ICallback) {
        // Without a domain checker no connection is attempted.
        val domainChecker = (appContext as FinAppContextInner).getDomainChecker()
        if (domainChecker == null) {
            callback.onFail()
            return
        }

        val url = param.optString("url")
        // Malformed URLs are rejected before the domain check, and the two failures report through
        // different illegalDomain overloads.
        if (!MimeTypeUtils.isValidUrl(url)) {
            illegalDomain(callback, url)
            return
        }

        val r = domainChecker.checkSocketUrl(url)
        if (!r.isLegal()) {
            illegalDomain(callback, "createSocketTask", r)
            return
        }
        val tag = param.optString("socketId")
        val header = param.optJSONObject("header")
        val protocols = param.optJSONArray("protocols")
        // optLong yields 0 when timeout is absent; only 1 to 59999 ms is kept, so 0 becomes 60000,
        // 5000 stays 5000, and 60000 or 90000 become 60000.
        var timeout = param.optLong("timeout")
        // Out-of-range timeouts fall back to the default
        timeout = if (1 > timeout || defaultTimeout <= timeout) {
            defaultTimeout
        } else {
            timeout
        }

        try {
            // Protocols are converted to a list when given and passed as null otherwise; any
            // exception thrown while connecting is reported through fail with its message.
            val error = webSocketManager!!.connectSocket(
                    tag,
                    url,
                    header,
                    protocols?.let { JsonUtils.parseLinks(it) },
                    timeout)

            if (error == null) {
                callback.onSuccess(null)
            } else {
                fail(callback, error)
            }
        } catch (t: Exception) {
            fail(callback, t.message ?: "")
        }
    }

    private fun closeSocket(param: JSONObject, callback: ICallback) {
        val socketId = param.optString("socketId")
        // A missing code defaults to 1000.
        val code = param.optInt("code", 1000)
        // Accepts 1000 or 3000 to 4999: 1001 or 2999 fail here, while 3000 and 4999 pass.
        if (code != 1000 && (3000 > code || 4999 < code)) {
            fail(callback,
                    "closeSocket:fail wcwss invalid code, the code must be" +
                            " either 1000, or between 3000 and 4999")
            return
        }
        val reason = param.optString("reason")
        val error = webSocketManager!!.closeSocket(
                socketId,
                code,
                reason)
        if (error == null) {
            // Code and reason are recorded under socketId only after the manager accepted the
            // close.
            webSocketManager!!.putCloseBean(socketId, ClosedBean(code, reason))
            callback.onSuccess(null)
        } else {
            fail(callback, error)
        }
    }

    private fun sendSocketMessage(param: JSONObject, callback: ICallback) {
        val socketId = param.optString("socketId")
        val data = param.optString("data")
        val error: String?
        error = if (param.optBoolean("isBase64")) {
            val byteArray = try {
                Base64.decode(data, Base64.DEFAULT)
            } catch (e: IllegalArgumentException) {
                // Malformed Base64 ends the call with fail and nothing is sent.
                fail(callback, e.message ?: "")
                return
            }
            webSocketManager!!.sendBytes(socketId, ByteString.of(byteArray, 0, byteArray.size))
        } else {
            webSocketManager!!.sendText(socketId, data)
        }

        if (error == null) {
            callback.onSuccess(null)
        } else {
            fail(callback, error)
        }
    }

    override fun onDestroy() {
        // If invoke never ran there is no manager, and the safe call skips the close.
        webSocketManager?.closeAll()
    }
}
