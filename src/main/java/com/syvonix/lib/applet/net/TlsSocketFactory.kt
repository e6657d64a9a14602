/*
 * Wraps the platform's default TLS socket factory so that every socket it creates goes through
 * enableTlsProtocols first. On devices below API 21, that step limits each SSL socket to TLSv1.2.
 * The cipher-suite queries pass straight through to the wrapped factory. The wrapped factory is
 * built once in init, and every socket this instance creates uses it.
 */
package com.syvonix.lib.applet.net

import android.os.Build
import java.net.InetAddress
import java.net.Socket
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory

class TlsSocketFactory : SSLSocketFactory() {
    /**
     * This holds only TLSv1.2, so below API 21 a server that cannot negotiate TLSv1.2 fails the
     * handshake.
     */
    private val enabledProtocols = arrayOf("TLSv1.2")
    private val sslSocketFactory: SSLSocketFactory

    init {
        val ctx = SSLContext.getInstance("TLS")
        // Passing nulls makes the context use the platform's default key managers, trust managers
        // and random source, so certificate checks stay the system's own.
        ctx.init(null, null, null)
        sslSocketFactory = ctx.socketFactory
    }

    // Below API 21, restricts SSL sockets to TLSv1.2
    private fun enableTlsProtocols(socket: Socket): Socket {
        // The SSLSocket check keeps a plain socket from being cast. On API 21 and above, the
        // socket comes back untouched with its default protocols.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP && socket is SSLSocket) {
            socket.enabledProtocols = enabledProtocols
        }
        return socket
    }

    override fun createSocket(
        s: Socket,
        host: String,
        port: Int,
        autoClose: Boolean
    ): Socket {
        // This layers TLS over the already-connected socket s. When autoClose is true, closing the
        // returned socket also closes s.
        return enableTlsProtocols(sslSocketFactory.createSocket(s, host, port, autoClose))
    }

    override fun getDefaultCipherSuites(): Array<String> {
        return sslSocketFactory.defaultCipherSuites
    }

    override fun getSupportedCipherSuites(): Array<String> {
        return sslSocketFactory.supportedCipherSuites
    }

    override fun createSocket(host: String, port: Int): Socket {
        return enableTlsProtocols(sslSocketFactory.createSocket(host, port))
    }

    override fun createSocket(
        host: String, port: Int,
        localHost: InetAddress, localPort: Int
    ): Socket {
        return enableTlsProtocols(sslSocketFactory.createSocket(host, port, localHost, localPort))
    }

    override fun createSocket(
        host: InetAddress,
        port: Int
    ): Socket {
        return enableTlsProtocols(sslSocketFactory.createSocket(host, port))
    }

    override fun createSocket(
        address: InetAddress, port: Int,
        localAddress: InetAddress, localPort: Int
    ): Socket {
        return enableTlsProtocols(
            sslSocketFactory.createSocket(address, port, localAddress, localPort)
        )
    }
}
