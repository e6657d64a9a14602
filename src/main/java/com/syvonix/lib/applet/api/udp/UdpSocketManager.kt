/*
 * Keeps UdpSocket instances in a list looked up by socketId and forwards each API call to the
 * matching one. When the id is unknown it returns false, null or a not-found message instead. As
 * the sockets' Callback, it turns received datagrams and receive errors into JSON and posts them
 * to the UI thread as onUDPMessage and onUDPError events. closeAll closes every socket and forgets
 * it.
 */
package com.syvonix.lib.applet.api.udp

import com.syvonix.lib.applet.main.FinAppHomeActivity
import org.json.JSONObject

class UdpSocketManager(private val activity: FinAppHomeActivity) : UdpSocket.Callback {

    /**
     * Lookups are linear; ids stay unique because createSocket refuses an id that is already
     * present.
     */
    private val sockets: MutableList<UdpSocket> by lazy {
        ArrayList<UdpSocket>()
    }

    private fun socketNotFoundMessage(socketId: String): String {
        return "UDP Socket with socketId \"$socketId\" does not exist"
    }

    fun closeSocket(socketId: String): Boolean {
        val socketInfo = sockets.firstOrNull {
            it.socketId == socketId
        }
        socketInfo ?: return false
        // The entry stays in the list after closing, so the same id can be bound again but cannot
        // be created again until closeAll.
        socketInfo.close()
        return true
    }

    fun createSocket(socketId: String): Boolean {
        val socket = sockets.firstOrNull {
            it.socketId == socketId
        }
        if (socket != null) {
            return false
        }
        sockets.add(UdpSocket(socketId, this))
        return true
    }

    fun bindPort(socketId: String, port: Int?): Pair<Int?, String?> {
        val socket = sockets.firstOrNull {
            it.socketId == socketId
        }
        socket ?: return Pair(null, socketNotFoundMessage(socketId))
        return socket.bind(port)
    }

    fun sendMessage(socketId: String, address: String, port: Int, message: ByteArray, offset: Int, length: Int): String? {
        val socket = sockets.firstOrNull {
            it.socketId == socketId
        }
        socket ?: return socketNotFoundMessage(socketId)
        return socket.send(address, port, message, offset, length)
    }

    /**
     * Called on a socket's receive thread; the JSON is built there, and only the notification is
     * posted to the UI thread.
     */
    override fun onMessage(socketId: String, address: String, family: String, port: Int, size: Int, message: String) {
        try {
            val params = JSONObject()
                .put("socketId", socketId)
                .put("address", address)
                .put("family", family)
                .put("port", port)
                .put("size", size)
                .put("message", message)
            activity.runOnUiThread {
                activity.notifyServiceSubscribeHandler(
                    "onUDPMessage",
                    params.toString(),
                    0
                )
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Also runs on the receive thread, just before that socket closes itself.
     */
    override fun onError(socketId: String, errMsg: String) {
        try {
            val params = JSONObject()
                .put("socketId", socketId)
                .put("errMsg", errMsg)
            activity.runOnUiThread {
                activity.notifyServiceSubscribeHandler(
                    "onUDPError",
                    params.toString(),
                    0
                )
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun closeAll() {
        for (socket in sockets) {
            socket.close()
        }
        // Clearing after closing makes every id available to createSocket again.
        sockets.clear()
    }
}
