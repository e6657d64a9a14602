/*
 * Keeps the live WebSocketClient objects of one activity by socketId and forwards their events to
 * the applet service layer as JSON on the UI thread. The send, close and connect methods look
 * clients up in webSocketClients and return null on success or an error message otherwise.
 * closeBeans holds per-socket overrides registered with putCloseBean: while one exists,
 * onSocketClose reports its code and reason and onSocketError is dropped; it is removed when a
 * failure ends in onSocketRemoved, or by closeAll.
 */
package com.syvonix.lib.applet.api.websocket

import okio.ByteString
import com.syvonix.lib.applet.main.FinAppHomeActivity
import org.json.JSONObject
import java.util.concurrent.ConcurrentHashMap

class WebSocketManager(private val activity: FinAppHomeActivity) : WebSocketClient.Listener {

    /**
     * Searched linearly by socketId; at most one entry per id, because connectSocket removes any
     * previous one before adding.
     */
    private val webSocketClients by lazy { mutableListOf<WebSocketClient>() }
    private val closeBeans = ConcurrentHashMap<String, ClosedBean>()

    fun putCloseBean(socketId: String, bean: ClosedBean) {
        closeBeans[socketId] = bean
    }

    private fun removeBean(socketId: String) {
        closeBeans.remove(socketId)
    }

    /**
     * Falls back to code 1000 with an empty reason when no bean is stored.
     */
    private fun getBeanOrDefault(socketId: String): ClosedBean {
        return closeBeans[socketId] ?: ClosedBean(1000, "")
    }

    private fun containsSocket(socketId: String): Boolean {
        return closeBeans.containsKey(socketId)
    }

    fun sendText(socketId: String, data: String): String? {
        val client = webSocketClients.firstOrNull { it.socketId == socketId }
        if (client != null) {
            val sent = client.send(data)
            if (!sent) {
                return "failed to send"
            }
        } else {
            return "WebSocket with socketId $socketId does not exist"
        }
        return null
    }

    fun sendBytes(socketId: String, data: ByteString): String? {
        val client = webSocketClients.firstOrNull { it.socketId == socketId }
        if (client != null) {
            val sent = client.send(data)
            if (!sent) {
                return "failed to send"
            }
        } else {
            return "WebSocket with socketId $socketId does not exist"
        }
        return null
    }

    /**
     * The client leaves the list before close is tried, so even after "failed to close" the id is
     * unknown to later calls.
     */
    fun closeSocket(socketId: String, code: Int, reason: String?): String? {
        val client = webSocketClients.firstOrNull { it.socketId == socketId }
        if (client != null) {
            webSocketClients.remove(client)
            val closed = client.close(code, reason)
            if (!closed) {
                return "failed to close"
            }
        } else {
            return "WebSocket with socketId $socketId does not exist"
        }
        return null
    }

    /**
     * An existing client for this id is closed with 1000 and then reused, so events from its old
     * socket still arrive under the same socketId next to those of the new one.
     */
    fun connectSocket(socketId: String, url: String, headers: JSONObject?, protocols: List<String>?, timeout: Long?): String? {
        var webSocketClient = webSocketClients.firstOrNull { it.socketId == socketId }
        if (webSocketClient == null) {
            webSocketClient = WebSocketClient(activity.getAppContext(), socketId, this)
        } else {
            webSocketClients.remove(webSocketClient)
            webSocketClient.close(1000, "close last webSocket(socketId=$socketId) when createSocketTask")
        }

        // WebSocketClient.connect returns null, so the client is always added back.
        webSocketClient.connect(url, headers, protocols, timeout)?.let {
            return it
        }

        webSocketClients.add(webSocketClient)
        return null
    }

    /**
     * Close events caused here may reach onSocketClose after the beans are cleared, so they carry
     * each socket's own code and reason.
     */
    fun closeAll() {
        val iterator = webSocketClients.iterator()
        while (iterator.hasNext()) {
            val item = iterator.next()
            item.close(1000, "applet destroy")
        }
        webSocketClients.clear()
        closeBeans.clear()
    }

    override fun onSocketOpen(socketId: String, header: JSONObject) {
        activity.runOnUiThread {
            val json = JSONObject().also {
                it.put("socketId", socketId)
                it.put("header", header)
            }
            activity.notifyServiceSubscribeHandler("onSocketOpen", json.toString(), 0)
        }
    }

    override fun onSocketError(socketId: String, errCode: Int, errMsg: String) {
        activity.runOnUiThread {
            val json = JSONObject()
                .put("socketId", socketId)
                .put("errCode", errCode)
                .put("errMsg", errMsg)
            // 已登记 ClosedBean 的 socket 不再发 error 事件
            if (!containsSocket(socketId)) {
                activity.notifyServiceSubscribeHandler("onSocketError", json.toString(), 0)
            }
        }
    }

    /**
     * Posted after the close and error tasks from the same onFailure, so those still see the bean
     * before it is dropped.
     */
    override fun onSocketRemoved(socketId: String) {
        activity.runOnUiThread {
            removeBean(socketId)
        }
    }

    override fun onSocketClose(socketId: String, code: Int, reason: String?) {
        activity.runOnUiThread {
            val json = JSONObject()
            json.put("socketId", socketId)
            if (containsSocket(socketId)) {
                val closedBean = getBeanOrDefault(socketId)
                json.put("code", closedBean.code)
                json.put("reason", closedBean.reason)
            } else {
                json.put("code", code)
                json.put("reason", reason)
            }
            activity.notifyServiceSubscribeHandler("onSocketClose", json.toString(), 0)
        }
    }

    override fun onSocketMessage(socketId: String, data: String) {
        activity.runOnUiThread {
            val json = JSONObject()
            json.put("socketId", socketId)
            json.put("data", data)
            activity.notifyServiceSubscribeHandler("onSocketMessage", json.toString(), 0)
        }
    }

    override fun onSocketMessage(socketId: String, data: ByteString) {
        activity.runOnUiThread {
            val json = JSONObject().also {
                it.put("socketId", socketId)
                // Binary data goes out as base64 text, with isBase64 telling the receiver to
                // decode it.
                it.put("data", data.base64())
                it.put("isBase64", true)
            }
            activity.notifyServiceSubscribeHandler("onSocketMessage", json.toString(), 0)
        }
    }
}
