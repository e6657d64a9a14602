/*
 * Opens one OkHttp WebSocket per instance and turns its listener events into calls on a Listener,
 * each tagged with this instance's socketId. connect builds a request from the URL, JSON headers
 * and subprotocols, optionally on a client copy with shorter timeouts, and stores the new socket
 * in webSocket for send and close to use later. Transport failures go through mapError and reach
 * the listener as close (1006 case only), then error, then removed, in that order.
 */
package com.syvonix.lib.applet.api.websocket

import com.syvonix.lib.applet.client.FinAppTrace
import okhttp3.Headers
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import com.syvonix.lib.applet.main.FinAppContext
import com.syvonix.lib.applet.base.display.RequestBuilder
import com.syvonix.lib.applet.display.removeInternalInterceptors
import com.syvonix.lib.applet.net.DomainCrtHostnameVerifier
import com.syvonix.lib.applet.utils.OkHttpUtil
import com.syvonix.lib.applet.websocket.ReportingWebSocketFactory
import org.json.JSONObject
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.util.concurrent.TimeUnit

class WebSocketClient(val appContext: FinAppContext, val socketId: String, private val callback: Listener) {

    companion object {
        /**
         * Error triple for the listener; onFailure passes on only errCode and errMsg, never desc.
         */
        data class WebSocketErr(val errCode: Int, val errMsg: String, val desc: String)

        private val invalidArgErr = WebSocketErr(
            1004, "open fail:_code:22_msg:Invalid argument", "连接异常"
        )
        private val timeoutErr = WebSocketErr(
            1004, "open fail:_code:23,_msg:The total timed out", "连接异常"
        )
        private val abnormalClosureErr = WebSocketErr(
            1006, "abnormal closure", "连接异常"
        )

        fun getInvalidArgErr(): WebSocketErr {
            return invalidArgErr
        }

        fun getTimeoutErr(): WebSocketErr {
            return timeoutErr
        }

        fun getAbnormalClosureErr(): WebSocketErr {
            return abnormalClosureErr
        }

        /**
         * Chooses by exception type only: ConnectException gives the 1004 invalid-argument error,
         * SocketTimeoutException the 1004 timeout error, anything else the 1006 abnormal closure;
         * since two cases share 1004, the code alone cannot tell them apart.
         */
        fun mapError(t: Throwable): WebSocketErr {
            return when (t) {
                is ConnectException -> {
                    getInvalidArgErr()
                }
                is SocketTimeoutException -> {
                    getTimeoutErr()
                }
                else -> {
                    getAbnormalClosureErr()
                }
            }
        }
    }

    /**
     * Built on first use and shared by every connect call of this instance; certificate checks are
     * relaxed only when the config flag is set and the applet is local.
     */
    private val okHttpClient: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .writeTimeout(100, TimeUnit.SECONDS)
            .readTimeout(100, TimeUnit.SECONDS)
            .connectTimeout(100, TimeUnit.SECONDS)
            .pingInterval(20, TimeUnit.SECONDS)
            .removeInternalInterceptors()
            .hostnameVerifier(DomainCrtHostnameVerifier(appContext))
            .let {
                if (appContext.finAppConfig.isIgnoreWebviewCertAuth && appContext.isLocalApplet) {
                    RequestBuilder.ignoreCertAuth(it)
                }
                it
            }
            .build()
    }

    /**
     * Null until connect runs; each connect replaces it, so send and close act only on the latest
     * socket.
     */
    private var webSocket: WebSocket? = null

    /**
     * Returns null after starting the handshake; the outcome arrives later through the listener,
     * not the return value.
     */
    fun connect(url: String, headers: JSONObject?, protocols: List<String>?, timeout: Long?): String? {
        // A positive timeout in milliseconds overrides all three timeouts on a copy of the shared
        // client, e.g. 5000 gives 5 s instead of 100 s; null, zero or negative keeps the shared
        // 100 s client.
        val tempBuilder = if (timeout != null && timeout > 0) okHttpClient.newBuilder()!!.apply {
            connectTimeout(timeout, TimeUnit.MILLISECONDS)
            readTimeout(timeout, TimeUnit.MILLISECONDS)
            writeTimeout(timeout, TimeUnit.MILLISECONDS)
        } else null
        val client = tempBuilder?.build() ?: okHttpClient
        val requestBuilder = Request.Builder()
                .url(url)
                .let {
                    // Replaces the builder's headers with the JSON map; this must run before the
                    // protocol header is added, or that header would be wiped.
                    headers?.run { it.headers(Headers.of(OkHttpUtil.jsonToMap(this))) }
                    it
                }

        // Blank entries are dropped, e.g. ["chat", " ", "v2"] gives the header value "chat, v2";
        // if nothing is left, no protocol header is sent.
        val validProtocols = protocols?.filterNot { it.isBlank() }
        if (validProtocols?.isNotEmpty() == true) {
            requestBuilder.addHeader("Sec-WebSocket-Protocol", validProtocols.joinToString(", "))
        }

        val request = requestBuilder.build()

        webSocket = ReportingWebSocketFactory(client).newWebSocket(request, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                FinAppTrace.d("WebSocketClient", "onOpen response=$response")
                val responseHeaders = response.headers()
                val headerJSON = JSONObject()
                // Header names become JSON keys, so for a repeated name the last value wins.
                responseHeaders.let {
                    for (i in 0 until it.size()) {
                        headerJSON.put(it.name(i), it.value(i))
                    }
                }
                callback.onSocketOpen(socketId, headerJSON)
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                FinAppTrace.d("WebSocketClient", "onClosing code=$code, reason=$reason")
                // The server closed: answering its close lets onClosed follow with its code.
                webSocket.close(1000, null)
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                FinAppTrace.d("WebSocketClient", "onMessage text=$text")
                callback.onSocketMessage(socketId, text)
            }

            // Binary frames are passed on raw; the listener chooses their encoding.
            override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
                FinAppTrace.d("WebSocketClient", "onMessage bytes=$bytes")
                callback.onSocketMessage(socketId, bytes)
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                FinAppTrace.d("WebSocketClient", "onClosed code=$code, reason=$reason")
                callback.onSocketClose(socketId, code, reason)
            }

            // Only the 1006 case reports a close first; e.g. a SocketTimeoutException maps to
            // 1004, equal to the invalid-argument code, so the listener gets just error then
            // removed.
            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                FinAppTrace.w("WebSocketClient", "onFailure error=$t, response=${response?.toString()}")
                val err = mapError(t)
                if(err.errCode != getInvalidArgErr().errCode) {
                    callback.onSocketClose(socketId, err.errCode, err.errMsg)
                }
                callback.onSocketError(socketId, err.errCode, err.errMsg)
                callback.onSocketRemoved(socketId)
            }
        })
        return null
    }

    /**
     * False when connect has not run yet; otherwise OkHttp's own close result.
     */
    fun close(code: Int, reason: String?): Boolean {
        return webSocket?.close(code, reason) ?: false
    }

    /**
     * Same rule as close: false before connect.
     */
    fun send(text: String): Boolean {
        return webSocket?.send(text) ?: false
    }

    fun send(bytes: ByteString): Boolean {
        return webSocket?.send(bytes) ?: false
    }

    /**
     * Calls arrive on OkHttp's threads, not on the thread that called connect.
     */
    interface Listener {
        fun onSocketOpen(socketId: String, header: JSONObject)
        fun onSocketError(socketId: String, errCode: Int, errMsg: String)
        fun onSocketMessage(socketId: String, data: String)
        fun onSocketMessage(socketId: String, data: ByteString)
        fun onSocketRemoved(socketId: String)
        fun onSocketClose(socketId: String, code: Int, reason: String?)
    }

}
