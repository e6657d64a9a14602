/*
 * Stand-in for the remote-debug relay, the devtools server that drives a debug session from the
 * IDE, which can't be had here: a plain WebSocket server on loopback. A socket joins a channel
 * with {"type":1,"data":{"action":"connectToChannel","channelId":...,"type":"sdk"|"ide"}}; CDP
 * messages (type 0) go to the channel's other members as they came; when a member leaves, the
 * others get {"type":2,"data":{"event":"peerSocketClosed","data":{"channelId":...}}}.
 * Text frames only, unfragmented, as OkHttp sends them. Started on its own with
 * -Drelay.port=PORT (default 9230) through main().
 */
package com.syvonix.devtools

import org.json.JSONObject
import java.io.DataInputStream
import java.io.IOException
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.security.MessageDigest
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread

class DebugRelayServer(port: Int = 0) {

    private val server = ServerSocket(port, 50, InetAddress.getLoopbackAddress())

    private val peers = CopyOnWriteArrayList<Peer>()

    val url: String get() = "ws://127.0.0.1:${server.localPort}/"

    fun start(): DebugRelayServer {
        thread(isDaemon = true, name = "relay") {
            while (true) {
                val socket = try { server.accept() } catch (e: IOException) { break }
                thread(isDaemon = true) { Peer(socket).run() }
            }
        }
        return this
    }

    /** How many sockets have joined the channel. */
    fun members(channelId: String) = peers.count { it.channelId == channelId }

    fun stop() {
        server.close()
        peers.forEach { it.socket.close() }
    }

    private inner class Peer(val socket: Socket) {

        private val input = DataInputStream(socket.getInputStream().buffered())

        private val output = socket.getOutputStream()

        var channelId: String? = null

        fun run() {
            try {
                handshake()
                peers.add(this)
                while (true) {
                    onMessage(JSONObject(readText() ?: break))
                }
            } catch (e: IOException) {
            } finally {
                peers.remove(this)
                socket.close()
                val closed = JSONObject().put("event", "peerSocketClosed").put("data", JSONObject().put("channelId", channelId))
                others().forEach { it.send(JSONObject().put("type", 2).put("data", closed).toString()) }
            }
        }

        private fun others() = peers.filter { it !== this && it.channelId != null && it.channelId == channelId }

        private fun onMessage(message: JSONObject) {
            val data = message.optJSONObject("data") ?: return
            when (message.optInt("type", -1)) {
                1 -> if (data.optString("action") == "connectToChannel") channelId = data.optString("channelId")
                0 -> others().forEach { it.send(message.toString()) }
            }
        }

        private fun handshake() {
            var key: String? = null
            while (true) {
                val line = readLine()
                if (line.isEmpty()) break
                if (line.startsWith("Sec-WebSocket-Key:", true)) key = line.substringAfter(':').trim()
            }
            val sha1 = MessageDigest.getInstance("SHA-1").digest((key + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").toByteArray())
            val accept = Base64.getEncoder().encodeToString(sha1)
            output.write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n" +
                    "Sec-WebSocket-Accept: $accept\r\n\r\n").toByteArray())
            output.flush()
        }

        private fun readLine(): String {
            val line = StringBuilder()
            while (true) {
                val c = input.read()
                if (c < 0) throw IOException("closed")
                if (c == '\n'.code) return line.toString().trimEnd('\r')
                line.append(c.toChar())
            }
        }

        /** The next text frame, answering pings and a close on the way; null once closed. */
        private fun readText(): String? {
            while (true) {
                val opcode = input.readUnsignedByte() and 0x0f
                val second = input.readUnsignedByte()
                val length = when (val n = second and 0x7f) {
                    126 -> input.readUnsignedShort().toLong()
                    127 -> input.readLong()
                    else -> n.toLong()
                }
                val mask = ByteArray(4).also { if (second and 0x80 != 0) input.readFully(it) }
                val payload = ByteArray(length.toInt()).also { input.readFully(it) }
                payload.indices.forEach { payload[it] = (payload[it].toInt() xor mask[it % 4].toInt()).toByte() }
                when (opcode) {
                    1 -> return String(payload)
                    8 -> {
                        write(8, payload)
                        return null
                    }
                    9 -> write(10, payload)
                }
            }
        }

        fun send(text: String) = try { write(1, text.toByteArray()) } catch (e: IOException) {}

        private fun write(opcode: Int, payload: ByteArray) = synchronized(output) {
            output.write(0x80 or opcode)
            when {
                payload.size < 126 -> output.write(payload.size)
                payload.size < 65536 -> output.write(byteArrayOf(126, (payload.size shr 8).toByte(), payload.size.toByte()))
                else -> {
                    output.write(127)
                    output.write(ByteArray(8) { (payload.size.toLong() shr (56 - 8 * it)).toByte() })
                }
            }
            output.write(payload)
            output.flush()
        }
    }
}

fun main() {
    val relay = DebugRelayServer(Integer.getInteger("relay.port", 9230)).start()
    println("relay on ${relay.url}")
    Thread.currentThread().join()
}
