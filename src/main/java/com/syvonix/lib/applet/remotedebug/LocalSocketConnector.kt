/*
 * Acts as both OkHttp's Dns and its SocketFactory. lookup turns a URL host into a loopback address
 * that still carries the name, and createSocket yields an adapter whose connect opens a
 * LocalSocket by that name, so HTTP traffic flows over the local socket's streams.
 */
package com.syvonix.lib.applet.remotedebug

import android.net.LocalSocket
import android.net.LocalSocketAddress
import okhttp3.Dns
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketAddress
import javax.net.SocketFactory

/**
 * Reaches the devtools servers on abstract local sockets over HTTP: a URL's host names the local
 * socket, this DNS keeps that name on the address it resolves, and the sockets made here connect
 * to the local socket of that name.
 */
internal class LocalSocketConnector : SocketFactory(), Dns {

    fun buildUrl(target: String, path: String, sub: String?, id: String?): String {
        return listOfNotNull(path, sub, id).joinToString("/", "http://$target/")
    }

    /**
     * The address bytes are never used to connect. getByAddress keeps hostname, so the adapter can
     * read it back without a reverse lookup.
     */
    override fun lookup(hostname: String): List<InetAddress> {
        return listOf(InetAddress.getByAddress(hostname, byteArrayOf(127, 0, 0, 1)))
    }

    override fun createSocket(): Socket = LocalSocketAdapter()

    override fun createSocket(host: String, port: Int): Socket =
        createSocket().apply { connect(InetSocketAddress(lookup(host)[0], port)) }

    /**
     * The local address and port are ignored.
     */
    override fun createSocket(host: String, port: Int, localHost: InetAddress?, localPort: Int) = createSocket(host, port)

    override fun createSocket(host: InetAddress, port: Int): Socket =
        createSocket().apply { connect(InetSocketAddress(host, port)) }

    override fun createSocket(address: InetAddress, port: Int, localAddress: InetAddress?, localPort: Int) =
        createSocket(address, port)

    private class LocalSocketAdapter : Socket() {

        private val socket = LocalSocket()

        private var closed = false

        // Only the endpoint's host name is used; the port and timeout play no part in the local
        // socket address.
        override fun connect(endpoint: SocketAddress, timeout: Int) {
            socket.connect(LocalSocketAddress((endpoint as InetSocketAddress).hostName))
        }

        override fun connect(endpoint: SocketAddress) = connect(endpoint, 0)

        override fun isConnected() = socket.isConnected

        override fun getInputStream(): InputStream = socket.inputStream

        override fun getOutputStream(): OutputStream = socket.outputStream

        override fun setSoTimeout(timeout: Int) {
            socket.soTimeout = timeout
        }

        override fun getSoTimeout() = socket.soTimeout

        override fun shutdownInput() = socket.shutdownInput()

        override fun shutdownOutput() = socket.shutdownOutput()

        override fun isInputShutdown() = socket.isInputShutdown

        override fun isOutputShutdown() = socket.isOutputShutdown

        // Reports the flag set by close, because the base Socket's own state is not used for the
        // connection.
        override fun isClosed() = closed

        override fun close() {
            closed = true
            socket.close()
        }
    }
}
