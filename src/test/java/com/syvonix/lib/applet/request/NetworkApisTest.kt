/*
 * Robolectric tests of the applet's network APIs: HTTP request, download and upload, WebSocket,
 * UDP and TCP. Each API is invoked through the running sample applet's service bridge against a
 * MockWebServer, a DatagramSocket or a ServerSocket bound to 127.0.0.1. Answers and pushed events
 * are read back from the scripts that the RecordingWebView shadow collects for every
 * evaluateJavascript call. call() pairs each invocation with the callback script carrying its
 * numeric id, and events() parses the subscribeHandler scripts for one event name. For TCP,
 * withRemotePeer installs a ProxySelector that sends connections for one documentation address to
 * a SOCKS server on loopback, and acceptRemote speaks just enough SOCKS for the JDK socket to
 * treat the connection as made.
 */
package com.syvonix.lib.applet.request

import android.util.Base64
import android.webkit.ValueCallback
import android.webkit.WebView
import com.facebook.stetho.inspector.jsonrpc.JsonRpcPeer
import com.facebook.stetho.inspector.network.NetworkPeerManager
import com.facebook.stetho.json.ObjectMapper
import com.facebook.stetho.websocket.SimpleSession
import com.syvonix.lib.applet.Harness
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.main.servicestate.ServiceLoadingState
import com.syvonix.lib.applet.main.state.resultstate.PageState
import com.syvonix.store.StoreServer
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.SocketPolicy
import okio.Buffer
import okio.ByteString
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView
import java.io.DataInputStream
import java.io.File
import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.Proxy
import java.net.ProxySelector
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketAddress
import java.net.URI
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/** Keeps every script evaluated into a web view, where Robolectric keeps only the last. */
@Implements(WebView::class)
class RecordingWebView : ShadowWebView() {
    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        // The prefix is stripped so that the tests can match scripts by their "ServiceJSBridge."
        // start, whichever way they were passed in.
        scripts.add(script.removePrefix("javascript:"))
        // Calling super keeps Robolectric's own handling of the script and callback.
        super.evaluateJavascript(script, callback)
    }

    companion object {
        /**
         * Shared by every RecordingWebView instance and cleared by the tests. The copy-on-write
         * list lets the tests filter it while scripts are still being added.
         */
        val scripts = CopyOnWriteArrayList<String>()

        /**
         * An instrumented package (a small one, with no clock calls) that gives the tests using this
         * shadow a Robolectric sandbox apart from the others: a web view of an applet another test
         * left running would otherwise meet this shadow and fail its cast.
         */
        const val OWN_SANDBOX = "com.syvonix.lib.applet.media.video.server.androidplayer"
    }
}

/** The network APIs, called through the service bridge of the running sample applet, against servers on loopback. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class], instrumentedPackages = [RecordingWebView.OWN_SANDBOX])
class NetworkApisTest {

    private lateinit var store: StoreServer
    private lateinit var activity: FinAppHomeActivity
    private val server = MockWebServer()
    private var ids = 0

    @Before
    fun startApplet() {
        // A free port for the store, so that other runs on this machine don't stand in the way.
        val port = ServerSocket(0).use { it.localPort }
        FinAppClient.finAppConfig!!.finStoreConfigs.first().apiServer = "http://127.0.0.1:$port"
        store = Harness.startStore()
        activity = Harness.launchDemo(RuntimeEnvironment.getApplication()).get()
        assertTrue(Harness.idleUntil { activity.stateManager.state is ServiceLoadingState })
        Harness.serviceBridge(activity).publish("custom_event_serviceReady", "{}", "[]")
        assertTrue(Harness.idleUntil { activity.stateManager.state is PageState })
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        // Scripts from the launch are dropped, so each test's event counts start at zero.
        RecordingWebView.scripts.clear()
    }

    @After
    fun stop() {
        // Lets the API manager tear down any sockets and tasks a test left open before the servers
        // shut down.
        activity.finAppletContainer.apisManager.onDestroy()
        server.shutdown()
        store.stop()
    }

    private fun url(path: String) = "http://127.0.0.1:${server.port}$path"

    /** Calls the API as the base library does and waits for its answer. */
    private fun call(event: String, params: JSONObject): JSONObject {
        // Each call gets a new id, so the prefix search below can't match the answer to an earlier
        // call.
        val id = "${++ids}"
        Harness.serviceBridge(activity).invoke(event, params.toString(), id)
        val prefix = "ServiceJSBridge.invokeCallbackHandler($id,"
        assertTrue("$event answers", Harness.idleUntil { RecordingWebView.scripts.any { it.startsWith(prefix) } })
        // Stripping the callback prefix and the closing parenthesis leaves only the JSON answer.
        return JSONObject(RecordingWebView.scripts.first { it.startsWith(prefix) }.removePrefix(prefix).removeSuffix(")"))
    }

    /** taskAbort answers nothing: the aborted call answers "abort". */
    private fun abort(params: JSONObject) = Harness.serviceBridge(activity).invoke("taskAbort", params.toString(), "0")

    /** The events of that name the service got so far, after waiting for [count] of them. */
    private fun events(name: String, count: Int = 1): List<JSONObject> {
        val prefix = "ServiceJSBridge.subscribeHandler('$name',"
        // A lambda, so every poll filters the scripts again and sees new ones.
        val found = { RecordingWebView.scripts.filter { it.startsWith(prefix) } }
        assertTrue("$count $name", Harness.idleUntil { found().size >= count })
        // Everything after the last comma is dropped, so only the JSON object remains to parse.
        // With count 0, idleUntil waits for nothing and returns what has arrived so far.
        return found().map { JSONObject(it.removePrefix(prefix).substringBeforeLast(",")) }
    }

    private fun file(finfile: String) = File(activity.finAppletContainer.getAppConfig().getFinFileAbsolutePath(activity, finfile)!!)

    @Test
    fun requestSendsHeadersAndDataAndAnswersTextJsonAndBytes() {
        server.enqueue(MockResponse().setBody("plain text").addHeader("X-Reply", "1").addHeader("Set-Cookie", "a=b"))
        // The first call goes out as a GET with one extra header and a taskId, which reappears in
        // the header event.
        val get = call("request", JSONObject().put("url", url("/get?q=1")).put("header", JSONObject().put("X-Token", "t1")).put("taskId", "r1"))
        assertEquals("request:ok", get.getString("errMsg"))
        assertEquals(200, get.getInt("statusCode"))
        assertEquals("plain text", get.getString("data"))
        // The Set-Cookie value comes back as the first entry of the cookies array.
        assertEquals("a=b", get.getJSONArray("cookies").getString(0))
        val sent = server.takeRequest()
        assertEquals("GET", sent.method)
        assertEquals("t1", sent.getHeader("X-Token"))
        // A User-Agent containing "Mozilla/5.0" is expected on the request even though the applet
        // did not set one.
        assertTrue(sent.getHeader("User-Agent")!!.contains("Mozilla/5.0"))
        val headers = events("onTaskHeadersReceived").single()
        assertEquals("r1", headers.getString("taskId"))
        assertEquals("1", headers.getJSONObject("header").getString("X-Reply"))

        server.enqueue(MockResponse().setBody("{\"n\":2}").addHeader("Content-Type", "application/json"))
        val post = call("request", JSONObject().put("url", url("/post")).put("method", "POST")
            .put("header", JSONObject().put("content-type", "application/json")).put("data", "{\"a\":1}"))
        assertEquals("{\"n\":2}", post.getString("data"))
        val posted = server.takeRequest()
        assertEquals("POST", posted.method)
        assertEquals("{\"a\":1}", posted.body.readUtf8())
        assertTrue(posted.getHeader("Content-Type")!!.startsWith("application/json"))

        server.enqueue(MockResponse().setBody(Buffer().write(byteArrayOf(1, -1, 0))))
        val bytes = call("request", JSONObject().put("url", url("/bin")).put("responseType", "arraybuffer"))
        val buffer = bytes.getJSONArray("__nativeBuffers__").getJSONObject(0)
        assertEquals("data", buffer.getString("key"))
        // With responseType "arraybuffer", the body comes back as base64 under the "data" key of
        // __nativeBuffers__, not in the data field.
        assertEquals(listOf<Byte>(1, -1, 0), Base64.decode(buffer.getString("base64"), Base64.NO_WRAP).toList())
    }

    @Test
    fun requestFaults() {
        val refused = call("request", JSONObject().put("url", "http://127.0.0.2:${server.port}/x"))
        assertEquals("request:fail url not in domain list", refused.getString("errMsg"))
        assertEquals(0, server.requestCount)
        // it is outside the business domains: the page for a non-business domain names it
        assertEquals("http://127.0.0.2:${server.port}/x", call("getNonBusinessDomainHtmlParams", JSONObject()).getString("url"))

        server.enqueue(MockResponse().setBody("late").setHeadersDelay(5, TimeUnit.SECONDS))
        // The timeout of 300 ms runs out long before the 5-second header delay ends.
        val timeout = call("request", JSONObject().put("url", url("/slow")).put("timeout", 300))
        assertEquals("time out", timeout.getString("errMsg"))

        server.enqueue(MockResponse().setBody("later").setHeadersDelay(5, TimeUnit.SECONDS))
        val id = "${++ids}"
        Harness.serviceBridge(activity).invoke("request", JSONObject().put("url", url("/abort")).put("taskId", "t9").toString(), id)
        // Count 2: the slow request was the first to reach the server and this one is the second,
        // so the abort below lands while it is in flight.
        assertTrue(Harness.idleUntil { server.requestCount == 2 })
        abort(JSONObject().put("type", "request").put("taskId", "t9"))
        // The aborted call answers with exactly {"errMsg":"abort"} under its own callback id.
        assertTrue(Harness.idleUntil { RecordingWebView.scripts.any { it == "ServiceJSBridge.invokeCallbackHandler($id,{\"errMsg\":\"abort\"})" } })

        // The connection drops while the body is read: request and uploadFile answer a fail.
        val cut = { MockResponse().setBody(Buffer().write(ByteArray(100_000))).setSocketPolicy(SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY) }
        server.enqueue(cut())
        assertEquals("request:fail", call("request", JSONObject().put("url", url("/cut"))).getString("errMsg"))
        file("finfile://usr/up.bin").writeBytes(ByteArray(10))
        server.enqueue(cut())
        val upload = call("uploadFile", JSONObject().put("url", url("/cut")).put("filePath", "finfile://usr/up.bin").put("name", "f"))
        // Unlike request, uploadFile answers with the bare message of the failure and no
        // "uploadFile:" prefix.
        assertEquals("unexpected end of stream", upload.getString("errMsg"))
    }

    @Test
    fun downloadToTempAndUserPathsThenUpload() {
        // 40_000 bytes whose values cycle through every byte value, so any change to the
        // downloaded copy shows.
        val png = ByteArray(40_000) { it.toByte() }
        server.enqueue(MockResponse().setBody(Buffer().write(png)).addHeader("Content-Type", "image/png"))
        val temp = call("downloadFile", JSONObject().put("url", url("/a.png")).put("taskId", "d1"))
        assertEquals(200, temp.getInt("statusCode"))
        val tempPath = temp.getString("tempFilePath")
        // A download without filePath lands in a temporary file named tmp_<digits>.png.
        assertTrue(tempPath, tempPath.matches(Regex("finfile://tmp_\\d+\\.png")))
        assertTrue(png.contentEquals(file(tempPath).readBytes()))
        val progress = events("onTaskProgressUpdate").last()
        assertEquals("d1", progress.getString("taskId"))
        assertEquals(100, progress.getInt("progress"))
        // The last progress event reports 100 and a total equal to the body's 40_000 bytes.
        assertEquals(png.size.toLong(), progress.getLong("totalBytesExpectedToWrite"))

        server.enqueue(MockResponse().setBody("saved"))
        val user = call("downloadFile", JSONObject().put("url", url("/b")).put("filePath", "finfile://usr/b.txt"))
        // With filePath given, the answer names that path as filePath rather than tempFilePath.
        assertEquals("finfile://usr/b.txt", user.getString("filePath"))
        assertEquals("saved", file("finfile://usr/b.txt").readText())
        val escape = call("downloadFile", JSONObject().put("url", url("/c")).put("filePath", "finfile://usr/../c.txt"))
        // "usr/../" would leave the user folder, so the download is refused with this message.
        assertEquals("permission denied, open finfile://usr/../c.txt", escape.getString("errMsg"))

        RecordingWebView.scripts.clear()
        server.enqueue(MockResponse().setBody("{\"uploaded\":true}"))
        val upload = call("uploadFile", JSONObject().put("url", url("/up")).put("filePath", tempPath).put("name", "photo")
            .put("formData", JSONObject().put("user", "u1")).put("taskId", "u1"))
        assertEquals(200, upload.getInt("statusCode"))
        assertEquals("{\"uploaded\":true}", upload.getString("data"))
        // Skips the /a.png and /b downloads; the test counts on the refused /c download never
        // having reached the server, so the third request is the upload.
        repeat(2) { server.takeRequest() }
        val body = server.takeRequest()
        // ISO-8859-1 maps every byte to exactly one character, so the binary multipart body can be
        // searched as text.
        val text = body.body.readByteArray().toString(Charsets.ISO_8859_1)
        assertTrue(body.getHeader("Content-Type")!!.startsWith("multipart/form-data"))
        assertTrue(text.contains("name=\"user\"") && text.contains("u1"))
        // The file part uses the name parameter as its field name and the temporary path without
        // its scheme as its filename.
        assertTrue(text.contains("name=\"photo\"; filename=\"${tempPath.removePrefix("finfile://")}\""))
        assertTrue(text.contains("Content-Type: image/png"))
        // The whole downloaded image must appear in the body unchanged, decoded the same way.
        assertTrue(text.contains(png.toString(Charsets.ISO_8859_1)))
        val sentProgress = events("onTaskProgressUpdate").last()
        assertEquals(100, sentProgress.getInt("progress"))
        assertEquals("u1", events("onTaskHeadersReceived").single().getString("taskId"))
    }

    @Test
    fun downloadAndUploadFaultsAndAborts() {
        val refused = call("downloadFile", JSONObject().put("url", "http://127.0.0.2:${server.port}/x"))
        assertEquals("downloadFile:fail url not in domain list", refused.getString("errMsg"))
        val upRefused = call("uploadFile", JSONObject().put("url", "http://127.0.0.2:${server.port}/x").put("filePath", "finfile://tmp_x").put("name", "f"))
        assertEquals("uploadFile:fail url not in domain list", upRefused.getString("errMsg"))
        // A file: path uploads a picked file, not one of the app's own.
        val own = File(activity.cacheDir, "own.bin").apply { writeBytes(ByteArray(10)) }
        // A file: path that points into the app's own cache folder is refused.
        assertEquals("uploadFile:fail", call("uploadFile", JSONObject().put("url", url("/x")).put("filePath", "file:${own.absolutePath}").put("name", "f")).getString("errMsg"))

        server.enqueue(MockResponse().setBody("x").setHeadersDelay(5, TimeUnit.SECONDS))
        val id = "${++ids}"
        Harness.serviceBridge(activity).invoke("downloadFile", JSONObject().put("url", url("/slow")).put("taskId", "d2").toString(), id)
        // Count 1: none of the refused calls above reached the server, so the slow download is the
        // first request.
        assertTrue(Harness.idleUntil { server.requestCount == 1 })
        abort(JSONObject().put("type", "downloadFile").put("taskId", "d2"))
        assertTrue(Harness.idleUntil { RecordingWebView.scripts.any { it == "ServiceJSBridge.invokeCallbackHandler($id,{\"errMsg\":\"abort\"})" } })

        val source = file("finfile://usr/up.bin").apply { writeBytes(ByteArray(10)) }
        assertTrue(source.exists())
        // With NO_RESPONSE the server never answers, so the upload stays open until it is aborted.
        server.enqueue(MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE))
        val upId = "${++ids}"
        Harness.serviceBridge(activity).invoke("uploadFile", JSONObject().put("url", url("/up")).put("filePath", "finfile://usr/up.bin")
            .put("name", "f").put("taskId", "u2").toString(), upId)
        // Count 2: the upload follows the aborted download, which is the first request.
        assertTrue(Harness.idleUntil { server.requestCount == 2 })
        abort(JSONObject().put("type", "uploadFile").put("taskId", "u2"))
        assertTrue(Harness.idleUntil { RecordingWebView.scripts.any { it == "ServiceJSBridge.invokeCallbackHandler($upId,{\"errMsg\":\"abort\"})" } })
    }

    @Test
    fun webSocketSendsReceivesAndClosesEitherWay() {
        val received = LinkedBlockingQueue<Any>()
        var serverSide: WebSocket? = null
        // This server side records every frame and close it gets, and echoes text with an "echo "
        // prefix and bytes unchanged.
        server.enqueue(MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                // Kept so the test can later check that the server side really opened.
                serverSide = webSocket
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                received.add(text)
                webSocket.send("echo $text")
            }

            override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
                received.add(bytes)
                webSocket.send(bytes)
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                received.add("closing $code $reason")
                // Answering the close with the same code and reason completes the closing
                // handshake, so the applet's onSocketClose follows.
                webSocket.close(code, reason)
            }
        }))
        val wsUrl = "ws://127.0.0.1:${server.port}/chat"
        val created = call("createSocketTask", JSONObject().put("url", wsUrl).put("socketId", "s1"))
        assertEquals("createSocketTask:ok", created.getString("errMsg"))
        assertEquals("s1", events("onSocketOpen").single().getString("socketId"))

        call("sendSocketMessage", JSONObject().put("socketId", "s1").put("data", "hi"))
        assertEquals("hi", received.poll(5, TimeUnit.SECONDS))
        assertEquals("echo hi", events("onSocketMessage").single().getString("data"))
        // With isBase64 set, the data is decoded and sent as a binary frame.
        call("sendSocketMessage", JSONObject().put("socketId", "s1").put("isBase64", true).put("data", "AQL/"))
        assertEquals(ByteString.of(1, 2, -1), received.poll(5, TimeUnit.SECONDS))
        // Waits for the second onSocketMessage, the echoed binary frame, which comes back
        // base64-encoded with isBase64 true.
        val binary = events("onSocketMessage", 2)[1]
        assertTrue(binary.getBoolean("isBase64"))
        assertEquals("AQL/", binary.getString("data"))

        val closed = call("closeSocket", JSONObject().put("socketId", "s1").put("code", 3001).put("reason", "done"))
        assertEquals("closeSocket:ok", closed.getString("errMsg"))
        assertEquals("closing 3001 done", received.poll(5, TimeUnit.SECONDS))
        val close = events("onSocketClose").single()
        assertEquals(3001, close.getInt("code"))
        assertEquals("done", close.getString("reason"))
        val invalid = call("closeSocket", JSONObject().put("socketId", "s1").put("code", 1001))
        // A second close of s1 with code 1001 is expected to answer an errMsg containing "invalid
        // code".
        assertTrue(invalid.getString("errMsg").contains("invalid code"))

        // The server closes the second socket.
        server.enqueue(MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                webSocket.close(4000, "server bye")
            }
        }))
        // Clearing the scripts makes single() below see only the close of s2.
        RecordingWebView.scripts.clear()
        call("createSocketTask", JSONObject().put("url", wsUrl).put("socketId", "s2"))
        val serverClose = events("onSocketClose").single()
        assertEquals("s2", serverClose.getString("socketId"))
        assertEquals(4000, serverClose.getInt("code"))
        assertEquals("server bye", serverClose.getString("reason"))
        assertTrue(serverSide != null)
    }

    @Test
    fun webSocketFramesReachTheDevtoolsPeerThroughStethosNetworkReporter() {
        val notes = LinkedBlockingQueue<JSONObject>()
        val peer = JsonRpcPeer(ObjectMapper(), object : SimpleSession {
            override fun sendText(payload: String) { notes.add(JSONObject(payload)) }
            override fun sendBinary(payload: ByteArray) {}
            override fun close(closeReason: Int, reasonPhrase: String) {}
            override fun isOpen() = true
        })
        // what the devtools' Network.enable does: its peer is registered with the network reporter
        val peers = NetworkPeerManager.getOrCreateInstance(activity).apply { addPeer(peer) }
        try {
            server.enqueue(MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
                override fun onMessage(webSocket: WebSocket, text: String) { webSocket.send("echo $text") }
                override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(code, reason) }
            }))
            call("createSocketTask", JSONObject().put("url", "ws://127.0.0.1:${server.port}/chat").put("socketId", "s4"))
            events("onSocketOpen")
            call("sendSocketMessage", JSONObject().put("socketId", "s4").put("data", "hi"))
            events("onSocketMessage")
            // Drains the notifications until none arrives for a second; associate keeps the last
            // params for each method name.
            val seen = generateSequence { notes.poll(1, TimeUnit.SECONDS) }.associate { it.getString("method") to it.getJSONObject("params") }
            assertTrue(seen["Network.webSocketCreated"]!!.getString("url").endsWith("/chat"))
            assertEquals("hi", seen["Network.webSocketFrameSent"]!!.getJSONObject("response").getString("payloadData"))
            assertEquals("echo hi", seen["Network.webSocketFrameReceived"]!!.getJSONObject("response").getString("payloadData"))
            call("closeSocket", JSONObject().put("socketId", "s4"))
            events("onSocketClose")
        } finally {
            // Removed in finally, so a failed assertion does not leave the peer registered for
            // later tests.
            peers.removePeer(peer)
        }
    }

    @Test
    fun webSocketFaults() {
        val refused = call("createSocketTask", JSONObject().put("url", "ws://127.0.0.2:${server.port}/").put("socketId", "s"))
        assertEquals("createSocketTask:fail url not in domain list", refused.getString("errMsg"))
        // The ServerSocket is closed again by use, leaving a port whose listener is gone, so the
        // connection below fails.
        val port = ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")).use { it.localPort }
        call("createSocketTask", JSONObject().put("url", "ws://127.0.0.1:$port/").put("socketId", "s3"))
        val error = events("onSocketError").single()
        assertEquals(1004, error.getInt("errCode"))
        // A socket that fails to connect is expected to report only onSocketError, with no
        // onSocketClose.
        assertTrue(RecordingWebView.scripts.none { it.contains("'onSocketClose'") })
        val missing = call("sendSocketMessage", JSONObject().put("socketId", "nope").put("data", "x"))
        // An unknown socketId is answered with an errMsg naming it.
        assertEquals("WebSocket with socketId nope does not exist", missing.getString("errMsg"))
    }

    @Test
    fun udpBindsSendsReceivesAndCloses() {
        val bridge = Harness.serviceBridge(activity)
        // invokeSync answers directly with a JSON string, so these calls need no callback id.
        fun sync(event: String, params: JSONObject) = JSONObject(bridge.invokeSync(event, params.toString())!!)
        assertEquals("createUDPSocket:ok", sync("createUDPSocket", JSONObject().put("socketId", "u")).getString("errMsg"))
        assertEquals("createUDPSocket:fail UDP Socket with socketId u already exist",
            sync("createUDPSocket", JSONObject().put("socketId", "u")).getString("errMsg"))
        // Sending before bindUDPPort fails with "Socket is not bound".
        assertEquals("sendUDPMessage:fail Socket is not bound", sync("sendUDPMessage", JSONObject().put("socketId", "u")
            .put("address", "127.0.0.1").put("port", 9).put("message", "AA==")).getString("errMsg"))
        // bindUDPPort answers with the local port the applet's socket was bound to.
        val port = sync("bindUDPPort", JSONObject().put("socketId", "u")).getInt("port")
        DatagramSocket(0, InetAddress.getByName("127.0.0.1")).use { peer ->
            peer.soTimeout = 5000
            // Sent from offset 1 to the end: "BCD".
            val sent = sync("sendUDPMessage", JSONObject().put("socketId", "u").put("address", "127.0.0.1").put("port", peer.localPort)
                .put("message", Base64.encodeToString("ABCD".toByteArray(), Base64.NO_WRAP)).put("offset", 1))
            assertEquals("sendUDPMessage:ok", sent.getString("errMsg"))
            val packet = DatagramPacket(ByteArray(16), 16)
            peer.receive(packet)
            assertEquals("BCD", String(packet.data, 0, packet.length))
            assertEquals("sendUDPMessage:fail bad base-64", sync("sendUDPMessage", JSONObject().put("socketId", "u")
                .put("address", "127.0.0.1").put("port", peer.localPort).put("message", "not base64!")).getString("errMsg"))
            // The peer sends 4 bytes to the applet's bound port, which arrive as an onUDPMessage
            // event.
            peer.send(DatagramPacket("pong".toByteArray(), 4, InetAddress.getByName("127.0.0.1"), port))
            val message = events("onUDPMessage").single()
            assertEquals("pong", String(Base64.decode(message.getString("message"), Base64.NO_WRAP)))
            // The event reports the sender's port and the datagram length, here 4.
            assertEquals(peer.localPort, message.getInt("port"))
            assertEquals(4, message.getInt("size"))
        }
        assertEquals("closeUDPSocket:ok", sync("closeUDPSocket", JSONObject().put("socketId", "u")).getString("errMsg"))
        Thread.sleep(200)
        // The condition never holds, so this call only gives queued main-thread work a chance to
        // run before the check below.
        Harness.idleUntil(1) { false }
        // Closing the UDP socket must not raise onUDPError.
        assertTrue(RecordingWebView.scripts.none { it.contains("'onUDPError'") })
        assertEquals("closeUDPSocket:fail UDP Socket with socketId nope does not exist",
            sync("closeUDPSocket", JSONObject().put("socketId", "nope")).getString("errMsg"))
    }

    /**
     * TcpSocket refuses loopback and this machine's own addresses, so the peer stands for a remote
     * host at a documentation address (192.0.2.1, never reached): the JDK's sockets go to it
     * through a SOCKS proxy on loopback, which is the peer itself.
     */
    private fun <T> withRemotePeer(block: (ServerSocket) -> T): T {
        // A backlog of 5 and a 5-second accept timeout, so a connection that never arrives fails
        // the test instead of blocking it.
        val peer = ServerSocket(0, 5, InetAddress.getByName("127.0.0.1")).apply { soTimeout = 5000 }
        // The previous selector is saved here and restored in finally, so other tests keep direct
        // connections.
        val default = ProxySelector.getDefault()
        ProxySelector.setDefault(object : ProxySelector() {
            override fun select(uri: URI) =
                if (uri.scheme == "socket" && uri.host == "192.0.2.1") listOf(Proxy(Proxy.Type.SOCKS, peer.localSocketAddress))
                else listOf(Proxy.NO_PROXY)

            // Failures are ignored; a failed connection shows up in the test through the applet's
            // events.
            override fun connectFailed(uri: URI?, sa: SocketAddress?, ioe: IOException?) {}
        })
        try {
            return block(peer)
        } finally {
            ProxySelector.setDefault(default)
            peer.close()
        }
    }

    /** Takes the next connection and answers its SOCKS5 greeting and connect request. */
    private fun acceptRemote(peer: ServerSocket): Socket {
        val socket = peer.accept()
        val input = DataInputStream(socket.getInputStream())
        // Reads the SOCKS greeting: first a byte that is skipped, then a count byte and that many
        // method bytes.
        input.readByte()
        input.readFully(ByteArray(input.readByte().toInt()))
        // Answers the greeting with this fixed reply.
        socket.getOutputStream().write(byteArrayOf(5, 0))
        // Reads the connect request as 10 bytes, the length this helper expects, then sends a
        // fixed reply, after which the JDK socket treats the connection as made.
        input.readFully(ByteArray(10))
        socket.getOutputStream().write(byteArrayOf(5, 0, 0, 1, -64, 0, 2, 1, 0x23, 0x28))
        return socket
    }

    private fun tcpEvents(type: String, count: Int = 1): List<JSONObject> {
        // Every TCP event arrives under the one name onTCPEvent, so they are fetched without
        // waiting and filtered by their type field; the wait happens below.
        val found = { events("onTCPEvent", 0).filter { it.getString("type") == type } }
        assertTrue("$count $type", Harness.idleUntil { found().size >= count })
        return found()
    }

    @Test
    fun tcpConnectsSendsReceivesAndCloses() = withRemotePeer { peer ->
        assertEquals("createTCPSocket:ok", call("createTCPSocket", JSONObject().put("socketId", "t")).getString("errMsg"))
        call("connectTCPSocket", JSONObject().put("socketId", "t").put("address", "192.0.2.1").put("port", 9000))
        val remote = acceptRemote(peer)
        assertEquals("t", tcpEvents("onConnect").single().getString("socketId"))

        remote.getOutputStream().write("hello".toByteArray())
        val message = tcpEvents("onMessage").single().getJSONObject("payload")
        assertEquals("hello", String(Base64.decode(message.getString("message"), Base64.NO_WRAP)))
        // The remote info names the address the applet asked for, not the loopback peer the proxy
        // actually reached.
        assertEquals("192.0.2.1", message.getJSONObject("remoteInfo").getString("address"))
        call("sendTCPMessage", JSONObject().put("socketId", "t").put("message", Base64.encodeToString("ping".toByteArray(), Base64.NO_WRAP)))
        // Guards the blocking read below, so a missing message fails after 5 seconds instead of
        // hanging.
        remote.soTimeout = 5000
        val got = ByteArray(4)
        DataInputStream(remote.getInputStream()).readFully(got)
        assertEquals("ping", String(got))

        // The remote side closes: the applet hears the error and the close.
        remote.close()
        // A plain close by the remote side is reported as an error whose message names socket t,
        // and is followed by onClose.
        assertTrue(tcpEvents("onError").single().getJSONObject("payload").getString("errMsg").contains("remote socket t closed"))
        tcpEvents("onClose")

        // The applet closes a second one.
        call("createTCPSocket", JSONObject().put("socketId", "t2"))
        call("connectTCPSocket", JSONObject().put("socketId", "t2").put("address", "192.0.2.1").put("port", 9000))
        val second = acceptRemote(peer)
        tcpEvents("onConnect", 2)
        assertEquals("closeTCPSocket:ok", call("closeTCPSocket", JSONObject().put("socketId", "t2")).getString("errMsg"))
        assertEquals("t2", tcpEvents("onClose", 2)[1].getString("socketId"))
        second.soTimeout = 5000
        // After the applet closes t2, the remote side reads end of stream, which is -1.
        assertEquals(-1, second.getInputStream().read())

        // The remote side resets a third one: the applet hears the error and the close.
        call("createTCPSocket", JSONObject().put("socketId", "t3"))
        call("connectTCPSocket", JSONObject().put("socketId", "t3").put("address", "192.0.2.1").put("port", 9000))
        val third = acceptRemote(peer)
        tcpEvents("onConnect", 3)
        // SO_LINGER on with a timeout of 0 makes close() reset the connection instead of ending it
        // normally.
        third.setSoLinger(true, 0)
        third.close()
        val reset = tcpEvents("onError", 2)[1]
        assertEquals("t3", reset.getString("socketId"))
        // A reset is reported with an errMsg beginning "recv socket fail", unlike the plain close
        // of t, followed by its own onClose.
        assertTrue(reset.getJSONObject("payload").getString("errMsg").startsWith("recv socket fail"))
        assertEquals("t3", tcpEvents("onClose", 3)[2].getString("socketId"))
    }

    @Test
    fun tcpRefusesLoopbackAndForbiddenPortsAndUnconnectedCalls() {
        call("createTCPSocket", JSONObject().put("socketId", "a"))
        // A second create with the same socketId is refused with a message naming it.
        assertEquals("TCP Socket with socketId a already exist", call("createTCPSocket", JSONObject().put("socketId", "a")).getString("errMsg"))
        call("connectTCPSocket", JSONObject().put("socketId", "a").put("address", "127.0.0.1").put("port", 9000))
        val loopback = tcpEvents("onError").single().getJSONObject("payload")
        assertEquals(-4, loopback.getInt("errCode"))
        assertEquals("connect fail: invalid address 127.0.0.1:9000", loopback.getString("errMsg"))
        call("connectTCPSocket", JSONObject().put("socketId", "a").put("address", "192.0.2.1").put("port", 3306))
        // Port 3306 on the documentation address is also refused with -4.
        assertEquals(-4, tcpEvents("onError", 2)[1].getJSONObject("payload").getInt("errCode"))
        call("sendTCPMessage", JSONObject().put("socketId", "a").put("message", "AA=="))
        // Sending on a socket that never connected raises an onTCPEvent error, not an error in the
        // call's answer.
        assertEquals("send socket tcp not call accept or connect", tcpEvents("onError", 3)[2].getJSONObject("payload").getString("errMsg"))
        // Closing an unknown socketId answers with a message naming it.
        assertEquals("TCP Socket with socketId b does not exist", call("closeTCPSocket", JSONObject().put("socketId", "b")).getString("errMsg"))
    }

}
