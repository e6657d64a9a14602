/*
 * Bridges debugging targets inside this process to a remote debugging server over WebSockets.
 * enable dials every server URL in parallel, adopts the first that opens and joins it to the
 * channel, and opens a local inspector socket for network events. attachToWebView and
 * switchWebView find a WebView's page in the DevTools page list and open runtime and dom page
 * sockets to it. Server messages are routed by their target field to the matching local socket,
 * and local messages are wrapped as CdpMessage and sent upstream. All state lives in this
 * singleton, and disable, which every connection dialog triggers first, cancels or closes every
 * socket and drops the session.
 */
package com.syvonix.lib.applet.remotedebug

import android.app.Dialog
import android.os.Process
import android.os.RemoteException
import android.webkit.WebView
import com.syvonix.lib.applet.R
import com.facebook.stetho.inspector.jsonrpc.protocol.JsonRpcRequest
import com.facebook.stetho.json.ObjectMapper
import com.facebook.stetho.server.AddressNameHelper
import com.syvonix.lib.applet.debugger.InspectorServer
import com.syvonix.lib.applet.websocket.channel.ChannelMessenger
import com.syvonix.lib.applet.debugger.remote.model.CdpEvent
import com.syvonix.lib.applet.debugger.remote.model.CdpMessage
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import com.syvonix.lib.applet.main.FinAppContext
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.modules.callback.FinSimpleCallback
import com.syvonix.lib.applet.utils.MainHandler
import com.syvonix.lib.applet.widget.ConfirmDialog
import com.syvonix.xlog.FLog
import org.json.JSONArray
import org.json.JSONObject
import java.io.EOFException
import java.io.IOException
import java.util.concurrent.TimeUnit

internal object RemoteDebugManager {

    private const val TAG = "RemoteDebugManager"

    /**
     * Stetho's mapper turns CdpMessage objects into a JSONObject so they can be sent as text; it
     * is created on first use.
     */
    private val objectMapper: ObjectMapper by lazy {
        ObjectMapper()
    }

    /**
     * Used only for the server candidates; local sockets use createHttpClient instead. The 20 s
     * ping keeps the upstream connection active, and OkHttp fails the socket when pongs stop
     * arriving.
     */
    private val okHttpClient: OkHttpClient by lazy {
        OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
                .writeTimeout(10, TimeUnit.SECONDS)
                .pingInterval(20, TimeUnit.SECONDS)
                .build()
    }

    /**
     * Candidates still being dialled, one per server URL. Failures shrink it before adoption, and
     * it is emptied once one is adopted or on disable.
     */
    private val serverSockets = mutableListOf<WebSocket>()

    /**
     * Set by enable before any socket is dialled; it is sent in the join message and compared
     * against peerSocketClosed events.
     */
    private lateinit var channelId: String

    /**
     * Gates connectToServerSocket, disable, attachToWebView and switchWebView; it is true only
     * between a valid enable and the next disable.
     */
    private var debugEnabled = false

    private var initialized = false

    /**
     * Also gates the dialogs: disable clears it, so at most one dialog appears per enable.
     */
    private var currentActivity: FinAppHomeActivity? = null

    /**
     * Socket factory and DNS for all local connections. When it is null, no local socket or page
     * list request is made.
     */
    private var session: LocalSocketConnector? = null

    /**
     * The adopted server connection. It is null while candidates race or after it closes, so
     * callbacks compare against it to ignore stale sockets.
     */
    private var serverSocket: WebSocket? = null

    private var networkSocket: WebSocket? = null

    private var runtimeSocket: WebSocket? = null

    private var domSocket: WebSocket? = null

    /**
     * WebView whose dom socket was last opened. It is set only after a successful lookup, so a
     * failed switch can be retried with the same id.
     */
    private var currentWebViewId: String? = null

    private var pendingTask: Runnable? = null

    private var confirmDialog: Dialog? = null

    /**
     * Runs block inline on the main looper's thread and posts it otherwise, so listener callbacks
     * that use it change state on the main thread.
     */
    private fun runOnUiThread(block: () -> Unit) {
        if (Thread.currentThread() != MainHandler.get().looper.thread) {
            MainHandler.get().post(block)
        } else {
            block()
        }
    }

    /**
     * Nulling right after close means the socket's own onClosing or onClosed no longer matches
     * serverSocket, so a deliberate close raises no disconnect dialog.
     */
    private fun closeServerSocket() {
        serverSocket?.close(1000, "close")
        serverSocket = null
    }

    private fun useServerSocket(ws: WebSocket) {
        // Only a candidate still being dialled can be chosen.
        if (!serverSockets.contains(ws)) {
            return
        }
        // cancel all other server sockets
        serverSockets.forEach {
            if (it != ws) {
                FLog.i(TAG, "cancel connecting serverSocket:${it.request().url()}")
                it.cancel()
            }
        }
        // Clearing makes a later onOpen from a cancelled candidate fail the contains check above.
        serverSockets.clear()

        // Joins the adopted socket to channelId. OkHttp's send returns false when the socket is
        // closing or its queue is full, and that is treated as a failed connection.
        val message = ChannelMessenger.connectToChannel(channelId)
        val ret = ws.send(message)
        FLog.i(TAG, "serverSocket send:$message \n$ret")
        if (ret) {
            serverSocket = ws
        } else {
            showConnectionFailedMessage()
        }
    }

    private fun closeNetworkSocket() {
        networkSocket?.close(1000, "close")
        networkSocket = null
    }

    private fun closeDomSocket() {
        domSocket?.close(1000, "close")
        domSocket = null
    }

    private fun closeRuntimeSocket() {
        runtimeSocket?.close(1000, "close")
        runtimeSocket = null
    }

    /**
     * Debugging is disabled before the dialog is built, so choosing cancel still leaves it off.
     */
    private fun showConfirmDialog(message: String) {
        // activity is captured before disable clears currentActivity, so later calls find null and
        // show nothing until the next enable.
        currentActivity?.let { activity ->
            if (confirmDialog?.isShowing == true) {
                return
            }
            disable()
            ConfirmDialog(activity).apply {
                confirmDialog = this
                setMessage(message)
                setTitle("确定退出小程序？")
                setPositiveButton(R.string.fin_applet_confirm, object : ConfirmDialog.OnConfirmListener {
                    override fun onConfirm(text: String, checked: Boolean) {
                        // Confirm closes the applet after 250 ms, then 1000 ms later (1250 ms
                        // after the tap) calls finishRunningApplet with the appId through
                        // invokeAidlServerApi; a RemoteException there is only printed.
                        MainHandler.get().postDelayed({
                            activity.closeApplet()
                            MainHandler.get().postDelayed({
                                activity.invokeAidlServerApi("finishRunningApplet") {
                                    try {
                                        finishRunningApplet(activity.appContext.appId)
                                    } catch (e: RemoteException) {
                                        e.printStackTrace()
                                    }
                                }
                            }, 1000)
                        }, 250)
                    }

                })
                setNegativeButton(R.string.fin_applet_cancel, null)
                // Clears the reference however the dialog closes, so the showing check above lets
                // a new dialog through.
                setOnDismissListener {
                    confirmDialog = null
                }
                // Back press cannot dismiss it, so one of the two buttons must be chosen.
                setCancelable(false)
                show()
            }
        }
    }

    private fun showConnectionFailedMessage() {
        showConfirmDialog("远程调试连接失败，请检查网络后重试")
    }

    private fun showDisconnectedMessage() {
        showConfirmDialog("远程调试连接已断开")
    }

    /**
     * Each call adds one candidate to the race. useServerSocket adopts the first to open, and
     * onFailure counts the failures.
     */
    private fun connectToServerSocket(url: String) {

        if (!debugEnabled) {
            return
        }

        // Drops any connection adopted by an earlier enable before dialling; with several URLs,
        // only the first call can find one.
        closeServerSocket()

        FLog.i(TAG, "connectToServerSocket url:$url")

        val request = Request.Builder()
                .url(url)
                .build()

        // Listener callbacks run on OkHttp threads. State changes go through runOnUiThread, while
        // incoming text is routed at once on the listener thread.
        val ws = okHttpClient.newWebSocket(request, object : WebSocketListener() {

            override fun onOpen(webSocket: WebSocket, response: Response) {
                FLog.i(TAG, "serverSocket onOpen")
                runOnUiThread {
                    useServerSocket(webSocket)
                }
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                FLog.i(TAG, "serverSocket onMessage:$text")
                dispatchMessage(text)
            }

            // Binary frames are only logged, never routed.
            override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
                FLog.i(TAG, "serverSocket onMessage bytes:$bytes")
            }

            // Both onClosing and onClosed may arrive. Only the adopted socket counts, and the
            // first callback clears it, so the pair acts once.
            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                FLog.i(TAG, "serverSocket onClosing code:$code, reason:$reason")
                runOnUiThread {
                    if (webSocket == serverSocket) {
                        closeServerSocket()
                        showDisconnectedMessage()
                    }
                }
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                FLog.i(TAG, "serverSocket onClosed code:$code, reason:$reason")
                runOnUiThread {
                    if (webSocket == serverSocket) {
                        closeServerSocket()
                        showDisconnectedMessage()
                    }
                }
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                FLog.e(TAG, "serverSocket:$url onFailure error:$t, response:$response")
                runOnUiThread {
                    // Before adoption, a failure removes its candidate, and the dialog appears
                    // only when the last one fails. For example, with three URLs the first two
                    // failures stay silent and the third shows it.
                    if (serverSocket == null) {
                        serverSockets.remove(webSocket)
                        if (serverSockets.isEmpty()) {
                            showConnectionFailedMessage()
                        }
                    } else if (webSocket == serverSocket) {
                        closeServerSocket()
                        showDisconnectedMessage()
                    }
                }
            }

        })

        // Added after newWebSocket returns. Because onOpen posts to the main thread, a call made
        // on that thread adds the candidate before useServerSocket checks for it.
        serverSockets.add(ws)

    }

    /**
     * Type 0 carries a CDP message for a local target. For example,
     * {"type":0,"data":{"target":"dom","data":{"id":1,"method":"DOM.getDocument"}}} writes the
     * inner object to domSocket. Type 2 carries control events, and any other type is ignored.
     * Malformed text throws JSONException out of the listener.
     */
    private fun dispatchMessage(text: String) {
        val jsonObject = JSONObject(text)
        val type = jsonObject.optInt("type", -1)
        if (type == 0) {
            jsonObject.optJSONObject("data")?.also { data ->
                data.optJSONObject("data")?.also { cdpJsonObject ->
                    val payload = cdpJsonObject.toString()
                    // An unknown target, or one whose socket is not open, drops the message; send
                    // results are only logged.
                    when (data.optString("target")) {
                        "network" -> {
                            val ret = networkSocket?.send(payload)
                            FLog.i(TAG, "write to networkSocket:$payload \n$ret")
                        }
                        "runtime" -> {
                            val method = cdpJsonObject.optString("method")
                            // Network.* commands sent to the runtime or dom target are dropped;
                            // only the network target passes that domain on.
                            if (!method.startsWith("Network.")) {
                                val ret = runtimeSocket?.send(payload)
                                FLog.i(TAG, "write to runtimeSocket:$payload \n$ret")
                            }
                        }
                        "dom" -> {
                            val method = cdpJsonObject.optString("method")
                            if (!method.startsWith("Network.")) {
                                val ret = domSocket?.send(payload)
                                FLog.i(TAG, "write to domSocket:$payload \n$ret")
                            }
                        }
                    }
                }
            }
        } else if (type == 2) {
            jsonObject.optJSONObject("data")?.also {
                val event = it.optString("event")
                // A peer leaving this same channel is shown as a disconnect; events for other
                // channels are ignored.
                if (event == "peerSocketClosed") {
                    it.optJSONObject("data")?.also {
                        val channel = it.optString("channelId")
                        if (channel == channelId) {
                            runOnUiThread {
                                showDisconnectedMessage()
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Connects through the session to the inspector endpoint at a Stetho custom address and sends
     * its messages upstream with target network. Its closes and failures are only logged, and
     * nothing reopens it before the next enable.
     */
    private fun connectNetworkSocket() {

        closeNetworkSocket()

        val targetId = AddressNameHelper.createCustomAddress("_ide_remote")

        val factory = session
        if (factory != null) {
            val url = factory.buildUrl(targetId, "inspector", null, null)
            FLog.i(TAG, "connectToNetworkSocket")
            val request = Request.Builder()
                    .url(url)
                    .build()

            // Created only when a session exists; otherwise networkSocket stays null and network
            // commands are dropped.
            networkSocket = createHttpClient(factory).newWebSocket(request, object : WebSocketListener() {

                override fun onOpen(webSocket: WebSocket, response: Response) {
                    FLog.i(TAG, "networkSocket onOpen")
                }

                override fun onMessage(webSocket: WebSocket, text: String) {
                    FLog.i(TAG, "networkSocket onMessage:$text")
                    // Each inspector message becomes CdpMessage(CdpEvent("network", json)), is
                    // mapped to a JSONObject and is sent upstream. It is dropped when no server
                    // socket has been adopted.
                    val cdpMessage = CdpMessage(CdpEvent("network", JSONObject(text)))
                    val s = objectMapper.convertValue(cdpMessage, JSONObject::class.java).toString()
                    val ret = serverSocket?.send(s)
                    FLog.i(TAG, "sent to server:$s \n$ret")
                }

                override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
                    FLog.i(TAG, "networkSocket onMessage bytes:$bytes")
                }

                override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                    FLog.i(TAG, "networkSocket onClosing code:$code, reason:$reason")
                }

                override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                    FLog.i(TAG, "networkSocket onClosed code:$code, reason:$reason")
                }

                override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                    FLog.e(TAG, "networkSocket onFailure error:$t, response:$response")
                }

            })
        }

    }

    /**
     * Opens a page-level DevTools socket through this process's WebView DevTools socket; for
     * example, pid 1234 gives webview_devtools_remote_1234. type "runtime" fills runtimeSocket,
     * and any other value fills domSocket.
     */
    private fun connectPageSocket(type: String, pageId: String) {

        val socketName = if (type == "runtime") "runtimeSocket" else "domSocket"

        val targetId = "webview_devtools_remote_${Process.myPid()}"

        val factory = session
        if (factory != null) {
            val url = factory.buildUrl(targetId, "devtools", "page", pageId)
            FLog.i(TAG, "connectToSocket($type) pageId=$pageId")
            val request = Request.Builder()
                    .url(url)
                    .build()

            val ws = createHttpClient(factory).newWebSocket(request, object : WebSocketListener() {

                override fun onOpen(webSocket: WebSocket, response: Response) {
                    FLog.i(TAG, "$socketName onOpen")
                }

                override fun onMessage(webSocket: WebSocket, text: String) {
                    FLog.i(TAG, "$socketName onMessage:$text")
                    val jsonObject = JSONObject(text)
                    val method = jsonObject.optString("method")
                    // Page Network.* messages are not forwarded; the server gets that domain only
                    // from networkSocket.
                    if (!method.startsWith("Network.")) {
                        val cdpMessage = CdpMessage(CdpEvent(type, jsonObject))
                        val s = objectMapper.convertValue(cdpMessage, JSONObject::class.java).toString()
                        val ret = serverSocket?.send(s)
                        FLog.i(TAG, "sent to server:$s \n$ret")
                    }
                }

                override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
                    FLog.i(TAG, "$socketName onMessage bytes:$bytes")
                }

                override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                    FLog.i(TAG, "$socketName onClosing code:$code, reason:$reason")
                }

                override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                    FLog.i(TAG, "$socketName onClosed code:$code, reason:$reason")
                }

                override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                    // An EOF means the page end closed the connection, so it is logged as info
                    // rather than as an error.
                    if (t is EOFException) {
                        FLog.i(TAG, "$socketName onFailure(EOF close)")
                    } else {
                        FLog.e(TAG, "$socketName onFailure error:$t, response:$response")
                    }
                }

            })

            // The new socket is created first, and then the old one is closed and replaced. The
            // old socket's callbacks never touch these fields.
            if (type == "runtime") {
                closeRuntimeSocket()
                runtimeSocket = ws
            } else {
                closeDomSocket()
                domSocket = ws
            }

        }

    }

    /**
     * Fetches the DevTools page list from the json endpoint over the session and passes the body
     * to callback on an OkHttp thread. Without a session, callback is never called. An empty body
     * or an I/O failure reports onError with code 0.
     */
    private fun getDebugPageList(callback: FinSimpleCallback<String>) {
        val targetId = "webview_devtools_remote_${Process.myPid()}"
        val factory = session
        if (factory != null) {
            val url = factory.buildUrl(targetId, "json", null, null)
            val request = Request.Builder()
                    .url(url)
                    .header("Host", "")
                    .build()
            createHttpClient(factory).newCall(request).enqueue(object : Callback {
                override fun onResponse(call: Call, response: Response) {
                    val json = response.body()?.string()
                    if (json.isNullOrEmpty()) {
                        callback.onError(0, "json is null or empty")
                    } else {
                        callback.onSuccess(json)
                    }
                }

                override fun onFailure(call: Call, e: IOException) {
                    FLog.e(TAG, "getDebugPageList onFailure error:$e")
                    callback.onError(0, e.toString())
                }
            })
        }
    }

    private fun getAppContext(): FinAppContext? {
        return currentActivity?.appContext
    }

    // Connections go through the session, which acts as both socket factory and DNS
    private fun createHttpClient(factory: LocalSocketConnector): OkHttpClient {
        return OkHttpClient.Builder()
                .socketFactory(factory)
                .dns(factory)
                .build()
    }

    /**
     * Sent after a WebView switch as a JSON-RPC request with no id and no params, so it reads as a
     * notification.
     */
    private fun notifyDomDocumentUpdated() {
        FLog.i(TAG, "notifyDomDocumentUpdated")
        val cdpMessage = CdpMessage(CdpEvent("dom", JsonRpcRequest(null, "DOM.documentUpdated", null)))
        val s = objectMapper.convertValue(cdpMessage, JSONObject::class.java).toString()
        val ret = serverSocket?.send(s)
        FLog.i(TAG, "sent to server:$s \n$ret")
    }

    /**
     * Does nothing when channelId is null or serverUrls is null or empty. Otherwise it replaces
     * the session, reconnects the network socket and dials every URL. Page sockets open later,
     * through attachToWebView and switchWebView.
     */
    fun enable(activity: FinAppHomeActivity, channelId: String?, serverUrls: List<String>?) {

        if (channelId == null) {
            FLog.e(TAG, "channelId is null!")
            return
        }

        if (serverUrls.isNullOrEmpty()) {
            FLog.e(TAG, "serverUrls is null or empty!")
            return
        }

        debugEnabled = true

        pendingTask?.let {
            MainHandler.get().removeCallbacks(it)
        }

        currentActivity = activity

        this.channelId = channelId

        // A new session for each enable; sockets that are already open keep the factory they were
        // built with.
        session = LocalSocketConnector()

        // Runs once per process. Later enable calls only replace the session and reconnect the
        // network and server sockets.
        if (!initialized) {

            // Makes WebView pages reachable on the webview_devtools_remote socket used by
            // connectPageSocket and getDebugPageList.
            WebView.setWebContentsDebuggingEnabled(true)

            InspectorServer.initialize(activity.applicationContext)

            initialized = true

        }

        connectNetworkSocket()

        serverUrls.forEach {
            connectToServerSocket(it)
        }
    }

    /**
     * Does nothing unless enabled. The session is cleared before the sockets close, so no new
     * local connection can be built afterwards.
     */
    fun disable() {

        if (!debugEnabled) {
            return
        }

        confirmDialog?.dismiss()
        confirmDialog = null

        currentActivity = null

        session = null

        serverSockets.forEach {
            FLog.i(TAG, "cancel connecting serverSocket:${it.request().url()}")
            it.cancel()
        }
        serverSockets.clear()

        closeNetworkSocket()
        closeDomSocket()
        closeServerSocket()
        closeRuntimeSocket()

        currentWebViewId = null

        debugEnabled = false
    }

    /**
     * Closes the runtime socket at once, then opens a new one on the main thread to the first page
     * whose title equals webViewId. With no match, the runtime socket stays closed.
     */
    fun attachToWebView(webViewId: String) {
        if (!debugEnabled) {
            return
        }
        closeRuntimeSocket()
        getDebugPageList(object : FinSimpleCallback<String>() {
            override fun onSuccess(result: String) {
                // A body that is not a JSON array throws JSONException on the OkHttp thread.
                val jsonArray = JSONArray(result)
                for (i in 0 until jsonArray.length()) {
                    val jsonObject = jsonArray.optJSONObject(i)
                    if (jsonObject != null && jsonObject.optString("title") == webViewId) {
                        runOnUiThread {
                            val pageId = jsonObject.optString("id")
                            connectPageSocket("runtime", pageId)
                        }
                        break
                    }
                }
            }
        })
    }

    /**
     * Repeating the current id does nothing. Otherwise the dom socket closes at once and, on a
     * title match, reopens for the new page; then currentWebViewId is set and DOM.documentUpdated
     * goes upstream.
     */
    fun switchWebView(webViewId: String) {
        if (!debugEnabled) {
            return
        }
        if (webViewId == currentWebViewId) {
            return
        }
        closeDomSocket()
        getDebugPageList(object : FinSimpleCallback<String>() {
            override fun onSuccess(result: String) {
                val jsonArray = JSONArray(result)
                for (i in 0 until jsonArray.length()) {
                    val jsonObject = jsonArray.optJSONObject(i)
                    if (jsonObject != null && jsonObject.optString("title") == webViewId) {
                        runOnUiThread {
                            val pageId = jsonObject.optString("id")
                            connectPageSocket("dom", pageId)
                            currentWebViewId = webViewId
                            // Sent as soon as the new socket is created, not after it opens.
                            notifyDomDocumentUpdated()
                        }
                        break
                    }
                }
            }
        })
    }
}
