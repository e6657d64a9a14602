/*
 * Creates OkHttp WebSockets that also report their traffic to Stetho's network event reporter.
 * newWebSocket takes one request id, then wraps both the caller's listener and the returned
 * socket, so incoming events and outgoing frames are logged under that same id. A report is
 * skipped while the reporter is disabled, but the underlying socket or listener call still runs.
 */
package com.syvonix.lib.applet.websocket

import com.facebook.stetho.inspector.network.NetworkEventReporterImpl
import com.facebook.stetho.inspector.network.SimpleBinaryInspectorWebSocketFrame
import com.facebook.stetho.inspector.network.SimpleTextInspectorWebSocketFrame
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString

class ReportingWebSocketFactory(private val httpClient: OkHttpClient) : WebSocket.Factory {
    private val reporter = NetworkEventReporterImpl.get()

    override fun newWebSocket(request: Request, listener: WebSocketListener): WebSocket {
        // One id per connection ties that connection's created, frame, closed and error events
        // together.
        val requestId = reporter.nextRequestId()

        val reportingListener = ReportingListener(listener, requestId)
        val wrappedSocket = httpClient.newWebSocket(request, reportingListener)

        return ReportingWebSocket(wrappedSocket, requestId)
    }

    /**
     * A frame is reported before it is handed to the socket, so it is logged as sent even when
     * socket.send returns false.
     */
    inner class ReportingWebSocket(
        private val socket: WebSocket,
        private val requestId: String
    ) : WebSocket {
        /**
         * Taken from the same NetworkEventReporterImpl.get() as the factory's field, which this
         * one shadows inside the socket class.
         */
        private val reporter = NetworkEventReporterImpl.get()

        override fun request(): Request = socket.request()

        override fun queueSize(): Long = socket.queueSize()

        override fun close(code: Int, reason: String?): Boolean = socket.close(code, reason)

        override fun cancel() = socket.cancel()

        override fun send(text: String): Boolean {
            if (reporter.isEnabled()) {
                reporter.webSocketFrameSent(SimpleTextInspectorWebSocketFrame(requestId, text))
            }
            return socket.send(text)
        }

        override fun send(bytes: ByteString): Boolean {
            if (reporter.isEnabled()) {
                reporter.webSocketFrameSent(SimpleBinaryInspectorWebSocketFrame(requestId, bytes.toByteArray()))
            }
            return socket.send(bytes)
        }
    }

    /**
     * Each callback forwards to the caller's listener first and reports afterwards.
     */
    inner class ReportingListener(
        private val listener: WebSocketListener,
        private val requestId: String
    ) : WebSocketListener() {
        /**
         * Creation is reported only after the handshake succeeds, so a connection that fails
         * earlier reaches onFailure without a created event for its id.
         */
        override fun onOpen(webSocket: WebSocket, response: Response) {
            listener.onOpen(webSocket, response)

            if (reporter.isEnabled()) {
                reporter.webSocketCreated(requestId, webSocket.request().url().toString())
            }
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            listener.onMessage(webSocket, text)

            if (reporter.isEnabled()) {
                reporter.webSocketFrameReceived(SimpleTextInspectorWebSocketFrame(requestId, text))
            }
        }

        override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
            listener.onMessage(webSocket, bytes)

            if (reporter.isEnabled()) {
                reporter.webSocketFrameReceived(SimpleBinaryInspectorWebSocketFrame(requestId, bytes.toByteArray()))
            }
        }

        /**
         * Nothing is reported here; the close is reported in onClosed.
         */
        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            listener.onClosing(webSocket, code, reason)
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            listener.onClosed(webSocket, code, reason)

            if (reporter.isEnabled()) {
                reporter.webSocketClosed(requestId)
            }
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            listener.onFailure(webSocket, t, response)

            if (reporter.isEnabled()) {
                // t.message may be null, and it is passed on unchanged.
                reporter.webSocketFrameError(requestId, t.message)
            }
        }
    }
}
