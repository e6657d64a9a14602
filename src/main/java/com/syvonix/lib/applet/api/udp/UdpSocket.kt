/*
 * Wraps one DatagramSocket per socketId. bind opens it and starts a background thread that blocks
 * on receive, turning each datagram into a Base64 string for Callback.onMessage. send pushes bytes
 * out through the same socket and reports failure as a returned message rather than an exception.
 * close stops the loop by clearing the receiving flag before closing the socket, which lets the
 * loop tell a deliberate close from a real error. Both callbacks are invoked on the receive
 * thread.
 */
package com.syvonix.lib.applet.api.udp

import android.util.Base64
import com.syvonix.lib.applet.client.FinAppTrace
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.Inet6Address
import java.net.InetAddress
import java.net.SocketException
import kotlin.concurrent.thread

class UdpSocket(val socketId: String, private val callback: Callback) {

    interface Callback {
        fun onError(socketId: String, errMsg: String)
        fun onMessage(socketId: String, address: String, family: String, port: Int, size: Int, message: String)
    }

    private var socket: DatagramSocket? = null

    /**
     * Volatile because bind and close write it on the caller's thread; null means no socket is
     * open, which bind uses to decide whether to open one.
     */
    @Volatile
    private var localPort: Int? = null

    @Volatile
    private var receiving: Boolean = false

    private var receiveThread: Thread? = null

    /**
     * One 1024-byte buffer and one packet are reused for every datagram; DatagramSocket cuts a
     * longer datagram down to 1024 bytes.
     */
    private val receiveByte: ByteArray by lazy {
        ByteArray(1024)
    }

    private val datagramPacket: DatagramPacket by lazy {
        DatagramPacket(receiveByte, receiveByte.size)
    }

    private fun receiveLoop() {
        // Captures the socket this thread was started for, so that after a rebind the catch below
        // can see it has been replaced.
        val own = socket
        while (receiving) {
            try {
                own?.receive(datagramPacket)
            } catch (e: Exception) {
                // A socket closed on purpose, or replaced by a rebind, ends its loop quietly.
                if (!receiving || own !== socket) break
                e.printStackTrace()
                callback.onError(socketId, e.message ?: "")
                close()
                break
            }
            val size = datagramPacket.length
            // Only the first size bytes are encoded, since the buffer may still hold leftovers
            // from a longer earlier datagram. A 5-byte datagram yields 8 Base64 characters.
            val message = Base64.encodeToString(datagramPacket.data, 0, size, Base64.NO_WRAP)
            FinAppTrace.d("UDPSocket", "receiveMessage message : $message")
            val address = datagramPacket.address
            val family = if (address is Inet6Address) "IPv6" else "IPv4"
            callback.onMessage(
                socketId,
                address.hostAddress,
                family,
                datagramPacket.port,
                size,
                message
            )
            // receive shrinks length to the last datagram's size; resetting it restores the full
            // 1024, so a later, longer datagram is not cut short.
            datagramPacket.length = receiveByte.size
        }
    }

    private fun startReceiveThread() {
        // Set before starting so the receive loop sees the flag on its first check
        receiving = true
        val thread = thread {
            receiveLoop()
        }
        receiveThread = thread
    }

    /**
     * Returns the bound port (or null) and any error message. An explicit port different from the
     * current one closes the old socket first. With a null port, an already bound socket is left
     * as is and its port is returned; otherwise the system picks a port. For example, binding 5000
     * after 4000 closes 4000, and if 5000 is taken the result is (null, message).
     */
    fun bind(bindPort: Int?): Pair<Int?, String?> {
        var exception: SocketException? = null
        try {
            if (bindPort != null) {
                if (localPort != null && bindPort != localPort) {
                    close()
                }
                val socket = DatagramSocket(bindPort)
                this.socket = socket
                this.localPort = socket.localPort
                startReceiveThread()
            } else if (localPort == null) {
                val socket = DatagramSocket()
                this.socket = socket
                localPort = socket.localPort
                startReceiveThread()
            }
        } catch (e: SocketException) {
            e.printStackTrace()
            exception = e
        }
        return Pair(localPort, exception?.localizedMessage)
    }

    fun close() {
        // Cleared first so the receive loop, woken when the socket closes, exits without reporting
        // an error.
        receiving = false
        try {
            receiveThread?.interrupt()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        socket?.close()
        // Resetting this lets a later bind with a null port open a fresh socket.
        localPort = null
    }

    fun send(address: String, port: Int, message: ByteArray, offset: Int, length: Int): String? {
        FinAppTrace.d("UDPSocket", "sendMessage : $address, $port, $message, $offset, $length")
        return try {
            // getByName also accepts host names, which may cause a DNS lookup on the calling
            // thread.
            val inetAddress = InetAddress.getByName(address)
            val data = DatagramPacket(message, offset, length, inetAddress, port)
            (socket ?: throw SocketException("Socket is not bound")).send(data)
            if (FinAppTrace.isLogEnable()) {
                FinAppTrace.d(
                    "UDPSocket",
                    "sendMessage succeed : ${String(message, Charsets.UTF_8)}, $address, $port"
                )
            }
            null
        } catch (e: Exception) {
            if (FinAppTrace.isLogEnable()) {
                FinAppTrace.d(
                    "UDPSocket",
                    "sendMessage failed : ${String(
                        message,
                        Charsets.UTF_8
                    )}, $address, $port"
                )
            }
            // Any failure, including an unbound socket or an offset and length outside the array,
            // is returned as its message; success returns null.
            e.message ?: ""
        }
    }
}
