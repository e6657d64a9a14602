/*
 * Exposes the four TCP calls to the applet runtime: invoke creates the TcpSocketManager on first
 * use, reads socketId and dispatches by event name. Each handler turns the manager's
 * null-or-message result into onSuccess or fail, so success only means the request was accepted;
 * connection outcomes arrive later as onTCPEvent notifications.
 */
package com.syvonix.lib.applet.api.tcp

import android.util.Base64
import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.api.fail
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.FinAppHomeActivity
import org.json.JSONObject

class TcpSocketModule(private val activity: FinAppHomeActivity) : BaseApi(activity) {
    private lateinit var tcpSocketManager: TcpSocketManager
    override fun apis(): Array<String> {
        return arrayOf(
            "createTCPSocket",
            "connectTCPSocket",
            "sendTCPMessage",
            "closeTCPSocket"
        )
    }

    private fun createSocket(socketId: String, callback: ICallback) {
        tcpSocketManager.createSocket(socketId)?.let {
            fail(callback, it)
        } ?: callback.onSuccess(null)
    }

    private fun connectSocket(socketId: String, param: JSONObject, callback: ICallback) {
        val address = param.optString("address")
        // A missing port becomes -1, which the port filter in TcpSocket rejects as at most 1024,
        // reported as an onError event after this call has already succeeded.
        val port = param.optInt("port", -1)
        tcpSocketManager.connectSocket(socketId, address, port)?.let {
            fail(callback, it)
        } ?: callback.onSuccess(null)
    }

    private fun sendMessage(socketId: String, param: JSONObject, callback: ICallback) {
        // isNull is true for both an absent key and a JSON null; otherwise the string is
        // Base64-decoded into the bytes to send.
        if (!param.isNull("message")) {
            val message = param.optString("message")
            val raw = Base64.decode(message, Base64.DEFAULT)

            tcpSocketManager.sendMessage(socketId, raw)?.let {
                fail(callback, it)
            } ?: callback.onSuccess(null)
        } else {
            fail(callback, "message is null")
        }
    }

    private fun closeSocket(socketId: String, param: JSONObject, callback: ICallback) {
        tcpSocketManager.closeSocket(socketId)?.let {
            fail(callback, it)
        } ?: callback.onSuccess(null)
    }


    /**
     * The guard avoids reading the lateinit field when no call ever arrived, which would throw.
     */
    override fun onDestroy() {
        if (::tcpSocketManager.isInitialized) {
            tcpSocketManager.closeAll()
        }
    }

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        FinAppTrace.d("TCPSocketModule", "invoke event:$event, param:$param")
        if (!::tcpSocketManager.isInitialized) {
            tcpSocketManager = TcpSocketManager(activity)
        }
        // optString yields an empty string when socketId is absent, and that empty id is used as
        // is.
        val socketId = param.optString("socketId")
        when (event) {
            "createTCPSocket" -> createSocket(socketId, callback)
            "connectTCPSocket" -> connectSocket(socketId, param, callback)
            "sendTCPMessage" -> sendMessage(socketId, param, callback)
            "closeTCPSocket" -> closeSocket(socketId, param, callback)
        }
    }

    companion object TcpSocketModuleMarker
}
