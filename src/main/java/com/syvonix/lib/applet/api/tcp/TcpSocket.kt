/*
 * Manages one outbound TCP connection and reports each outcome through a SocketCallback keyed by
 * the socket id. connect checks the port and address, opens a blocking Socket and then stays in
 * receiveLoop, turning each read into a Base64 JSON message until the stream ends or fails. The
 * connected flag is shared by connect, send, disconnect and the receive loop, and decides which of
 * them may act and whether a read failure is reported.
 */
package com.syvonix.lib.applet.api.tcp

import android.util.Base64
import com.syvonix.lib.applet.client.FinAppTrace
import org.json.JSONObject
import java.net.Inet4Address
import java.net.InetAddress
import java.net.Socket
import java.net.UnknownHostException

class TcpSocket(val socketId: String, private val callback: SocketCallback) {
    private var socket: Socket? = null
    private var connected = false

    /**
     * Refused in connect alongside every port up to 1024 and the 8000 to 8100 range.
     */
    private val forbiddenPorts by lazy {
        intArrayOf(
            1099, // RMI Registry (Remote Method Invocation)
            1433, // Microsoft SQL Server
            1521, // Oracle Database
            1719, // H.323
            1720, // VoIP
            1723, // PPTP
            2049, // Network File System (NFS)
            2375, // Docker daemon on unencrypted port
            3128, // Squid proxy
            3306, // MySQL
            3389, // Remote Desktop Protocol 微软的远程桌面协议（Remote Desktop Protocol，RDP）
            3659,
            4045,
            5060, // Session Initiation Protocol (SIP)
            5061, // SIP over TLS
            5432, // PostgreSQL
            5984, // CouchDB
            6379, // Redis
            6000, // X11
            6566, // SANE (Scanner Access Now Easy)
            7001, // WebLogic
            7002, // WebLogic HTTPS
            8443, // HTTPS alternative (Tomcat, etc.)
            8888, // HTTP alternative (Tornado, Flask, etc.)
            9200, // Elasticsearch
            9300, // Elasticsearch inter-node communication
            10051, // Zabbix
            10080,
            11211, // Memcached
            27017, // MongoDB
            27018, // MongoDB
            27019 // MongoDB
        )
    }

    private fun notifyClosed() {
        this.callback.onClose(this.socketId)
    }

    private fun notifyConnected() {
        this.connected = true
        this.callback.onConnect(this.socketId)
    }

    /**
     * Blocks its thread for the whole connection, because on success it runs receiveLoop until the
     * stream ends, so the manager calls it from a pool thread.
     */
    fun connect(address: String, port: Int) {

        if (connected) {
            notifyError("this socket tcp has already connected", -1 /*固定*/)
            return
        }

        // 禁用特定端口
        if (port <= 1024 || port in forbiddenPorts || (port in 8000..8100)) {
            FinAppTrace.d("TCPSocket", "connect fail: 禁止的端口")
            notifyError("connect fail: invalid address $address:$port", -4)
            return
        }

        val inetAddress: InetAddress
        try {
            // 判断是否是合法的IP地址
            inetAddress = InetAddress.getByName(address)
            // 禁用本地回环
            if (inetAddress.isLoopbackAddress || inetAddress.isAnyLocalAddress) {
                FinAppTrace.d("TCPSocket", "connect fail: 回环地址")
                notifyError("connect fail: invalid address $address:$port", -4)
                return
            }
        } catch (e: Exception) {
            FinAppTrace.d("TCPSocket", "connect fail: 无法解析ip地址")
            notifyError("connect socket getaddrinfo fail: ${e.message}", 1)
            return
        }

        try {
            val socket = Socket(inetAddress, port).also {
                this.socket = it
            }

            // 禁止自己连接自己（本质上是也是通过远程的IP）
            if (socket.inetAddress.hostAddress == socket.localAddress.hostAddress) {
                FinAppTrace.d("TCPSocket", "connect fail: 禁止与本机IP通信")
                notifyError("connect socket fail: Connection refused", -2)
                closeSocket()
                notifyClosed()
                return
            }

            notifyConnected()
            receiveLoop(socket)

        } catch (e: Exception) {
            when (e) {
                is IllegalArgumentException -> {
                    notifyError("invalid port \"$port\"", 2)
                }

                is UnknownHostException -> {
                    FinAppTrace.d("TCPSocket", "connect fail: 未知Host")
                    notifyError("connect socket getaddrinfo fail: ${e.message}", 1)
                }

                else -> {
                    notifyError("connect socket fail: ${e.message}", -2)
                }
            }
            // Failures while opening the socket also send onClose, unlike the earlier checks,
            // which return after onError alone.
            notifyClosed()
        }
    }

    /**
     * connected is cleared before the close so the receive loop, whose blocked read fails once the
     * socket closes, stays silent and onClose is sent only from here.
     */
    fun disconnect() {
        if (!connected) {
            notifyError("close socket tcp not call bind or connect", -1)
            return
        }
        this.connected = false
        closeSocket()
        notifyClosed()
    }

    /**
     * Leaves connected untouched, so on a live connection, as in closeAll, the receive loop still
     * sees connected as true and reports the read failure and onClose itself.
     */
    fun closeSocket() {
        try {
            this.socket?.close()
        } catch (throwable: Exception) {
            // Close failures are ignored
        }
    }

    private fun notifyError(msg: String, code: Int) {
        this.callback.onError(this.socketId, msg, code)
    }

    private fun receiveLoop(socket: Socket) {
        val remoteAddress = socket.inetAddress.hostAddress
        val remoteAddressFamily = if (socket.inetAddress is Inet4Address) {
            "IPv4"
        } else {
            "IPv6"
        }
        val remotePort = socket.port

        val localAddress = socket.localAddress.hostAddress
        val localAddressFamily = if (socket.localAddress is Inet4Address) {
            "IPv4"
        } else {
            "IPv6"
        }
        val localPort = socket.localPort
        try {
            val input = socket.getInputStream()
            val buf = ByteArray(4096)
            try {
                var n: Int
                // A read returns at most 4096 bytes regardless of the peer's message boundaries,
                // so a 10000-byte burst arrives as at least three onMessage calls; only the first
                // n bytes of buf are encoded.
                while (input.read(buf).also { n = it } != -1) {  //阻塞
                    val msg = Base64.encodeToString(buf, 0, n, Base64.NO_WRAP)
                    val remoteInfo = JSONObject()
                        .put("address", remoteAddress)
                        .put("port", remotePort)
                        .put("family", remoteAddressFamily)
                        .put("size", n)
                    val localInfo = JSONObject()
                        .put("address", localAddress)
                        .put("port", localPort)
                        .put("family", localAddressFamily)
                    val info = JSONObject()
                        .put("message", msg)
                        .put("remoteInfo", remoteInfo)
                        .put("localInfo", localInfo)
                        .put("size", n)
                    this.callback.onMessage(this.socketId, info)

                }
                // A return of -1 means the peer closed its side, which is reported as error -2
                // followed by onClose.
                notifyError("recv socket fail: remote socket $socketId closed", -2)
                connected = false
                closeSocket()
                notifyClosed()
            } catch (e: Exception) {
                if (connected) {
                    notifyError("recv socket fail: ${e.message}", -2)
                    connected = false
                    closeSocket()
                    notifyClosed()
                }
            }
        } catch (throwable: Exception) {
            notifyError("recv socket fail: ${throwable.message}", -2)
        }
    }


    /**
     * Called on a pool thread; a write failure reports code -2 but leaves connected set and the
     * socket open.
     */
    fun send(data: ByteArray) {
        if (!connected) {
            notifyError("send socket tcp not call accept or connect", -1)
            return
        }

        this.socket?.let {
            try {
                it.getOutputStream().write(data)
            } catch (e: Exception) {
                notifyError("send socket fail: ${e.message}", -2)
            }
        }
    }


    interface SocketCallback {
        fun onError(socketId: String, errMsg: String?, errCode: Int)
        fun onConnect(socketId: String)
        fun onMessage(socketId: String, info: JSONObject)
        fun onClose(socketId: String)
    }

    companion object TcpSocketMarker
}
