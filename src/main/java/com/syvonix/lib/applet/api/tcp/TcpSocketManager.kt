/*
 * Keeps an activity's sockets in a list keyed by socket id and turns each request into a call on
 * the matching TcpSocket, returning null on success or an error string. connect and send run on a
 * shared cached thread pool because they block, while close runs on the caller's thread. As the
 * callback of every socket, it wraps each event in JSON and posts it on the UI thread to the
 * activity's onTCPEvent subscription.
 */
package com.syvonix.lib.applet.api.tcp

import com.syvonix.lib.applet.main.FinAppHomeActivity
import org.json.JSONObject
import java.util.concurrent.Executors

class TcpSocketManager(private val activity: FinAppHomeActivity) : TcpSocket.SocketCallback {
    private val tcpSockets by lazy {
        mutableListOf<TcpSocket>()
    }

    /**
     * A duplicate id leaves the list unchanged and returns an error string; a new socket is only
     * created, not connected.
     */
    fun createSocket(socketId: String): String? {
        val socket = tcpSockets.find { it.socketId == socketId }
        return if (socket == null) {
            tcpSockets.add(TcpSocket(socketId, this))
            null
        } else {
            "TCP Socket with socketId $socketId already exist"
        }
    }

    fun sendMessage(socketId: String, data: ByteArray): String? {
        val socket = tcpSockets.find { it.socketId == socketId }
        return if (socket != null) {
            ExecutorHolder.executorService.execute {
                socket.send(data)
            }
            null
        } else {
            socketNotFound(socketId)
        }
    }

    fun connectSocket(socketId: String, address: String, port: Int): String? {
        val socket = tcpSockets.find { it.socketId == socketId }
        return if (socket != null) {
            // The pool thread stays in connect for the life of the connection, so each connected
            // socket holds one cached thread until it closes.
            ExecutorHolder.executorService.execute {
                socket.connect(address, port)
            }
            null
        } else {
            socketNotFound(socketId)
        }
    }

    /**
     * disconnect runs on the caller's thread; a socket that was never connected produces an
     * onError event, yet this still returns null.
     */
    fun closeSocket(socketId: String): String? {
        val socket = tcpSockets.find { it.socketId == socketId }
        return if (socket != null) {
            socket.disconnect()
            null
        } else {
            socketNotFound(socketId)
        }
    }

    private fun socketNotFound(socketId: String) =
        "TCP Socket with socketId $socketId does not exist"

    /**
     * closeSocket keeps each connected flag set, so live receive loops report their own failure
     * and onClose; clearing the list lets the same ids be created again.
     */
    fun closeAll() {
        tcpSockets.forEach {
            it.closeSocket()
        }
        tcpSockets.clear()
    }

    // Shared pool that runs the blocking connect and send calls
    companion object ExecutorHolder {
        private val executorServiceLazy = lazy {
            Executors.newCachedThreadPool()
        }
        private val executorService by executorServiceLazy
    }

    /**
     * A null message is sent as an empty string; for example code -4 yields a payload with errMsg
     * and errCode -4 under type onError.
     */
    override fun onError(socketId: String, errMsg: String?, errCode: Int) {
        activity.runOnUiThread {
            val data = JSONObject()
                .put("type", "onError")
                .put("socketId", socketId)
                .put(
                    "payload",
                    JSONObject().put("errMsg", errMsg ?: "").put("errCode", errCode)
                )
                .toString()
            activity.notifyServiceSubscribeHandler("onTCPEvent", data, 0)
        }
    }

    override fun onConnect(socketId: String) {
        activity.runOnUiThread {
            val data = JSONObject().put("type", "onConnect").put("socketId", socketId).toString()
            activity.notifyServiceSubscribeHandler("onTCPEvent", data, 0)
        }
    }

    override fun onMessage(socketId: String, info: JSONObject) {
        activity.runOnUiThread {
            val data = JSONObject()
                .put("type", "onMessage")
                .put("socketId", socketId)
                .put("payload", info)
                .toString()
            activity.notifyServiceSubscribeHandler("onTCPEvent", data, 0)
        }
    }

    override fun onClose(socketId: String) {
        activity.runOnUiThread {
            val data = JSONObject().put("type", "onClose").put("socketId", socketId).toString()
            activity.notifyServiceSubscribeHandler("onTCPEvent", data, 0)
        }
    }
}
