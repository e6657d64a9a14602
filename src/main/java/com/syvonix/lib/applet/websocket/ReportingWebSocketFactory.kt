package com.syvonix.lib.applet.websocket

import com.syvonix.lib.applet.c.f.j.l
import com.syvonix.lib.applet.c.f.j.u
import com.syvonix.lib.applet.c.f.j.v
import com.syvonix.lib.applet.d.d.a0
import com.syvonix.lib.applet.d.d.c0
import com.syvonix.lib.applet.d.d.g0
import com.syvonix.lib.applet.d.d.h0
import com.syvonix.lib.applet.d.d.x
import com.syvonix.lib.applet.d.e.f_2

/**
 * Wraps each socket and its listener so that traffic in both directions is reported under one
 * request id.
 */
class ReportingWebSocketFactory(private val httpClient: x) : g0.a_2 {
    private val reporter = l.b()

    override fun a(request: a0, listener: h0): g0 {
        // A single id is taken per socket and shared by the send wrapper and the listener, so both
        // directions line up.
        val requestId = reporter.a()

        val reportingListener = ReportingListener(listener, requestId)
        // The real socket gets the reporting listener instead of the caller's, so incoming events
        // pass through it first.
        val wrappedSocket = httpClient.a(request, reportingListener)

        // Callers must send through this wrapper; sends made directly on the inner socket are not
        // reported.
        return ReportingWebSocket(wrappedSocket, requestId)
    }

    inner class ReportingWebSocket(
        private val socket: g0,
        private val requestId: String
    ) : g0 {
        private val reporter = l.b()

        override fun c(): a0 = socket.c()

        override fun a(code: Int, reason: String?): Boolean = socket.a(code, reason)

        override fun cancel() = socket.cancel()

        override fun a(text: String): Boolean {
            // Reporting runs before the send, so a frame is reported even when the send returns
            // false.
            if (reporter.isEnabled()) {
                reporter.a(v(requestId, text))
            }
            return socket.a(text)
        }

        override fun a(bytes: f_2): Boolean {
            if (reporter.isEnabled()) {
                reporter.a(u(requestId, bytes.g()))
            }
            return socket.a(bytes)
        }
    }

    inner class ReportingListener(
        private val listener: h0,
        private val requestId: String
    ) : h0() {
        override fun a(webSocket: g0, response: c0) {
            // The caller's listener always runs first, and reporting after it is skipped when
            // disabled.
            listener.a(webSocket, response)

            if (reporter.isEnabled()) {
                reporter.a(requestId, webSocket.c().g().toString())
            }
        }

        override fun a(webSocket: g0, text: String) {
            listener.a(webSocket, text)

            if (reporter.isEnabled()) {
                reporter.b(v(requestId, text))
            }
        }

        override fun a(webSocket: g0, bytes: f_2) {
            listener.a(webSocket, bytes)

            if (reporter.isEnabled()) {
                reporter.b(u(requestId, bytes.g()))
            }
        }

        override fun a(webSocket: g0, code: Int, reason: String) {
            listener.a(webSocket, code, reason)

            if (reporter.isEnabled()) {
                reporter.a(requestId)
            }
        }

        override fun a(webSocket: g0, t: Throwable, response: c0?) {
            listener.a(webSocket, t, response)

            if (reporter.isEnabled()) {
                reporter.d(requestId, t.message)
            }
        }
    }
}
