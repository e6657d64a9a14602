/*
 * Exposes four UDP operations to the applet's script side through the synchronous,
 * string-returning invoke. Each request is a JSON object that is validated here and then handed to
 * one shared UdpSocketManager, keyed by socketId. Every handler returns a JSON string built with
 * getSuccessRes or getFailureRes. A socket must be created by id before it is bound, and must be
 * bound before a send can succeed. Incoming datagrams come back separately, as events raised by
 * the manager, and onDestroy closes every socket the manager holds.
 */
package com.syvonix.lib.applet.api.udp

import android.util.Base64
import com.syvonix.lib.applet.api.SyncApi
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.display.JsonUtils
import org.json.JSONObject

/**
 * OPEN-API : UDP相关
 */
class UdpApi(private val activity: FinAppHomeActivity) : SyncApi(activity) {

    /**
     * Created on the first synchronous invoke rather than at construction; onDestroy checks
     * isInitialized so it does not build one just to close it.
     */
    private lateinit var udpSocketManager: UdpSocketManager

    override fun apis(): Array<String> {
        return arrayOf(
            "createUDPSocket",
            "bindUDPPort",
            "sendUDPMessage",
            "closeUDPSocket"
        )
    }

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
    }

    override fun invoke(event: String, param: JSONObject): String? {
        if (!::udpSocketManager.isInitialized) {
            udpSocketManager = UdpSocketManager(activity)
        }
        return when (event) {
            "createUDPSocket" -> handleCreateSocket(param)
            "bindUDPPort" -> handleBindPort(param)
            "sendUDPMessage" -> handleSendMessage(param)
            "closeUDPSocket" -> handleCloseSocket(param)
            else -> null
        }
    }

    /**
     * Lets each handler write api.failureRes(msg), passing its own api name as the first argument
     * to getFailureRes.
     */
    private fun String.failureRes(message: String): String {
        return getFailureRes(this, message)
    }

    private fun handleCreateSocket(param: JSONObject): String {
        val api = "createUDPSocket"
        if (JsonUtils.isEmpty(param)) {
            return api.failureRes("param is empty")
        }
        val socketId = param.optString("socketId")
        if (socketId.isNullOrBlank()) {
            return api.failureRes("socketId is $socketId")
        }
        return if (udpSocketManager.createSocket(socketId)) {
            getSuccessRes(api).toString()
        } else {
            api.failureRes("UDP Socket with socketId $socketId already exist")
        }
    }

    private fun handleBindPort(param: JSONObject): String {
        val api = "bindUDPPort"
        if (JsonUtils.isEmpty(param)) {
            return api.failureRes("param is empty")
        }
        val socketId = param.optString("socketId")
        if (socketId.isNullOrBlank()) {
            return api.failureRes("socketId is $socketId")
        }
        // -1 stands for an absent port and becomes null, which asks the socket to keep its current
        // port or, if unbound, take a system-chosen one; an explicit -1 is treated the same way.
        val portRaw = param.optInt("port", -1)
        val port = if (portRaw == -1) null else portRaw
        val (boundPort, errMessage) = udpSocketManager.bindPort(socketId, port)
        // A null port comes back when the id is unknown or when binding failed after the old
        // socket was closed; the manager's message is preferred, otherwise the port value is
        // echoed.
        return if (boundPort == null || boundPort < 0) {
            api.failureRes(if (errMessage.isNullOrBlank()) "bound port is $boundPort" else errMessage)
        } else {
            getSuccessRes(api)
                .put("port", boundPort)
                .toString()
        }
    }

    private fun handleSendMessage(param: JSONObject): String {
        val api = "sendUDPMessage"
        if (JsonUtils.isEmpty(param)) {
            return api.failureRes("param is empty")
        }
        val socketId = param.optString("socketId")
        if (socketId.isNullOrBlank()) {
            return api.failureRes("socketId is $socketId")
        }
        val address = param.optString("address")
        if (address.isNullOrBlank()) {
            return api.failureRes("address is $address")
        }
        val port = param.optInt("port", -1)
        if (port == -1) {
            return api.failureRes("port is $port")
        }
        // Checked before reading the value because optString would not report a missing or null
        // message as an error.
        if (param.isNull("message")) {
            return api.failureRes("message is null")
        }
        val message = try {
            // The payload arrives as Base64 text; malformed input throws IllegalArgumentException,
            // whose message becomes the failure text.
            Base64.decode(param.optString("message"), Base64.DEFAULT)
        } catch (e: IllegalArgumentException) {
            return api.failureRes(e.message ?: "")
        }
        // offset defaults to 0 when absent. Offset and length are not range-checked here, so an
        // out-of-range pair fails inside the socket's send and comes back as errMsg.
        val offset = param.optInt("offset")
        var length = param.optInt("length", -1)
        // A missing or negative length sends everything from offset on. For a 3-byte message with
        // no length and offset 1, length becomes 2.
        if (length < 0) {
            length = message.size - offset
        }
        // sendMessage returns null on success and an error string otherwise.
        val errMsg = udpSocketManager.sendMessage(socketId, address, port, message, offset, length)
        return if (errMsg == null) {
            getSuccessRes(api).toString()
        } else {
            api.failureRes(errMsg)
        }
    }

    private fun handleCloseSocket(param: JSONObject): String {
        val api = "closeUDPSocket"
        if (JsonUtils.isEmpty(param)) {
            return api.failureRes("param is empty")
        }
        val socketId = param.optString("socketId")
        if (socketId.isNullOrBlank()) {
            return api.failureRes("socketId is $socketId")
        }
        // false only for an unknown id; closing a socket that is already closed still reports
        // success.
        return if (udpSocketManager.closeSocket(socketId)) {
            getSuccessRes(api).toString()
        } else {
            api.failureRes("UDP Socket with socketId $socketId does not exist")
        }
    }

    override fun onDestroy() {
        if (::udpSocketManager.isInitialized) {
            udpSocketManager.closeAll()
        }
    }
}
