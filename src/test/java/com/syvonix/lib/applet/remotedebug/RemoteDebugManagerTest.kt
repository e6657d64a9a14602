/*
 * Tests remote debugging against a local DebugRelayServer that groups WebSocket members by channel
 * and counts them. The ide helper joins a channel over OkHttp as the IDE does.
 * RemoteDebugManager.enable is given an activity, a channel id and relay URLs, and the tests watch
 * the member counts and the dialogs shown when a session ends or every server fails. The manager
 * outlives each test, so tearDown disables it and dismisses its last dialog before stopping the
 * relay, the activity and the store. waitFor polls across threads and idles the main looper so
 * that work posted there runs.
 */
package com.syvonix.lib.applet.remotedebug

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import com.facebook.stetho.inspector.jsonrpc.protocol.JsonRpcRequest
import com.facebook.stetho.json.ObjectMapper
import com.syvonix.devtools.DebugRelayServer
import com.syvonix.lib.applet.Harness
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.debugger.remote.model.CdpEvent
import com.syvonix.lib.applet.debugger.remote.model.CdpMessage
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.websocket.ReportingWebSocketFactory
import com.syvonix.lib.applet.websocket.channel.ChannelMessenger
import com.syvonix.store.StoreServer
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class RemoteDebugManagerTest {

    @get:Rule
    val temp = TemporaryFolder()

    /**
     * Started when the test instance is built, so each test has its own relay.
     */
    private val relay = DebugRelayServer().start()

    /**
     * Only the QR-code test starts a store, so tearDown stops it only if it is set.
     */
    private var store: StoreServer? = null

    private val client = OkHttpClient()

    /**
     * bindAidlServer runs in also, after the controller is built but before create().
     */
    private val controller = Robolectric.buildActivity(FinAppHomeActivity::class.java)
        .also { Harness.bindAidlServer(RuntimeEnvironment.getApplication()) }.create()

    @After
    fun tearDown() {
        // The manager is disabled before the relay and the activity go away.
        RemoteDebugManager.disable()
        // the manager outlives the test: its dialog goes with the test
        ShadowDialog.getLatestDialog()?.dismiss()
        relay.stop()
        controller.destroy()
        store?.stop()
    }

    /** Joins [channelId] as the IDE would; what the relay sends lands in [received]. */
    private fun ide(channelId: String, received: LinkedBlockingQueue<String> = LinkedBlockingQueue()): WebSocket {
        return ReportingWebSocketFactory(client).newWebSocket(Request.Builder().url(relay.url).build(), object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                // The join message has type 1, and its data names the action, the channel and the
                // member type "ide". It is the same shape the sdk side sends, apart from the type.
                webSocket.send(JSONObject().put("type", 1).put("data", JSONObject()
                    .put("action", "connectToChannel").put("channelId", channelId).put("type", "ide")).toString())
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                // Every text frame is queued, relay events included.
                received.add(text)
            }
        })
    }

    private fun waitFor(condition: () -> Boolean) {
        // Gives up after 5 s with "timed out".
        val end = System.currentTimeMillis() + 5000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            // Each round runs main-thread work and then sleeps 20 ms so the socket threads can
            // progress.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /**
     * Collects texts depth-first in child order. Button is a TextView, so button labels are
     * included.
     */
    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * Null when no dialog has been shown.
     */
    private fun dialogTexts() = ShadowDialog.getLatestDialog()?.let { texts(it.window!!.decorView) }

    @Test
    fun anAppletStartedFromARemoteDebugQrCodeJoinsTheIdeAndIsFinishedWhenTheRelayCloses() {
        // the store's applet names the IDE's channel and the relay it waits on
        val dir = temp.newFolder("store")
        // The path is resolved against the test's working directory.
        File("../stubs/store").copyRecursively(dir)
        val applet = File(dir, "applets/sample/applet.json")
        // The applet's info names channel c3 and this relay as its only server.
        applet.writeText(JSONObject(applet.readText()).put("info", JSONObject()
            .put("channelId", "c3").put("serverUrls", JSONArray().put(relay.url))).toString())
        store = Harness.startStore(dir)
        // The IDE joins first, so the applet's session finds it there.
        ide("c3")
        val app = RuntimeEnvironment.getApplication()
        // appType=remoteDebug in the QR URL selects remote debugging. The callbacks are ignored,
        // and the outcome is seen through the activity that gets started.
        FinAppClient.appletApiManager.startAppletByQrcode(app, "${store!!.apiServer}/qrcode?appId=sample&appType=remoteDebug",
            false, false, object : FinCallback<String> {
                override fun onSuccess(result: String?) {}
                override fun onError(code: Int, error: String?) {}
                override fun onProgress(status: Int, info: String?) {}
            })
        var intent: Intent? = null
        // Polls for the next started activity and fails if none comes.
        check(Harness.idleUntil { intent = shadowOf(app).nextStartedActivity; intent != null }) { "no applet started" }
        // The applet activity is built from that intent.
        val started = Robolectric.buildActivity(FinAppHomeActivity::class.java, intent).setup()
        val activity = Harness.runToFirstPage(started.get())
        // the applet's session is in the IDE's channel
        waitFor { relay.members("c3") == 2 }

        // the relay goes away: the session is over, and confirming it closes the applet
        relay.stop()
        waitFor { dialogTexts() != null }
        // Index 1 is the dialog's message, since the texts run title, message, confirm button,
        // cancel button.
        assertEquals("远程调试连接已断开", dialogTexts()!![1])
        val buttons = ArrayList<View>()
        ShadowDialog.getLatestDialog().window!!.decorView
            .findViewsWithText(buttons, app.getString(R.string.fin_applet_confirm), View.FIND_VIEWS_WITH_TEXT)
        // Exactly one Button must carry the confirm label.
        buttons.filterIsInstance<Button>().single().performClick()
        // Runs 250 ms of main-looper time so that the finish takes place.
        ShadowLooper.idleMainLooper(250, TimeUnit.MILLISECONDS)
        assertTrue(activity.isFinishing)
        // as the system then does: a remote-debug applet left running would be taken for a later test's one
        started.pause().stop().destroy()
    }

    @Test
    fun relayMessagesCarryTheirTypeAndTarget() {
        val join = JSONObject(ChannelMessenger.connectToChannel("c1"))
        assertEquals(1, join.getInt("type"))
        // The sdk join has type 1 and member type "sdk".
        assertEquals("""{"action":"connectToChannel","channelId":"c1","type":"sdk"}""", join.getJSONObject("data").toString())
        val message = CdpMessage(CdpEvent("dom", JsonRpcRequest(null, "DOM.documentUpdated", null)))
        // ObjectMapper converts the message to JSON.
        val json = ObjectMapper().convertValue(message, JSONObject::class.java)
        // CDP traffic has type 0, and its data carries the event's target.
        assertEquals(0, json.getInt("type"))
        assertEquals("dom", json.getJSONObject("data").getString("target"))
        // The null id and params are left out, so the request becomes only
        // {"method":"DOM.documentUpdated"}.
        assertEquals("""{"method":"DOM.documentUpdated"}""", json.getJSONObject("data").getJSONObject("data").toString())
    }

    @Test
    fun theSessionEndsWhenTheIdeLeavesItsChannel() {
        val activity = controller.get()
        // A socket on a second channel shows that only the session's own channel counts.
        val other = ide("other")
        val ide = ide("c1")
        // the first server that opens is used; a dead one beside it changes nothing
        RemoteDebugManager.enable(activity, "c1", listOf("ws://127.0.0.1:1/", relay.url))
        // c1 holds the IDE and the applet, and other holds one member.
        waitFor { relay.members("c1") == 2 && relay.members("other") == 1 }

        // a peer of another channel leaving is none of this session's business
        other.close(1000, "bye")
        waitFor { relay.members("other") == 0 }
        // A short wait plus an idle gives any dialog the chance to appear before its absence is
        // checked.
        Thread.sleep(200)
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(ShadowDialog.getLatestDialog())

        // 1000 is the normal WebSocket close code.
        ide.close(1000, "bye")
        waitFor { dialogTexts() != null }
        // The full dialog: title, message, confirm and cancel, in that order.
        assertEquals(listOf("确定退出小程序？", "远程调试连接已断开", "确定", "取消"), dialogTexts())
        // the session is over: the applet's own socket has left the relay
        waitFor { relay.members("c1") == 0 }
    }

    @Test
    fun aSessionEnabledAgainOnItsChannelStaysJoined() {
        val activity = controller.get()
        ide("c1")
        RemoteDebugManager.enable(activity, "c1", listOf(relay.url))
        waitFor { relay.members("c1") == 2 }

        // enabled again at once: the old session's socket has left before the new one joins
        RemoteDebugManager.disable()
        // Re-enabled straight after disable on the same channel.
        RemoteDebugManager.enable(activity, "c1", listOf(relay.url))
        val end = System.currentTimeMillis() + 5000
        // Polled without idling the main looper. The count must pass through 1, the IDE alone,
        // before the new session joins, and the loop fails with its own message after 5 s.
        while (relay.members("c1") != 1) {
            check(System.currentTimeMillis() < end) { "the old session stays" }
            Thread.sleep(20)
        }
        waitFor { relay.members("c1") == 2 }
        Thread.sleep(200)
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(ShadowDialog.getLatestDialog())
        // The old session's closing ended neither the new session nor its membership.
        assertEquals(2, relay.members("c1"))
    }

    @Test
    fun theFailureDialogComesOnceEveryServerHasFailed() {
        val activity = controller.get()
        // Both ports are expected to refuse, so the only way out is the failure dialog.
        RemoteDebugManager.enable(activity, "c1", listOf("ws://127.0.0.1:1/", "ws://127.0.0.1:2/"))
        waitFor { dialogTexts() != null }
        // The failure message is the dialog's second text.
        assertEquals("远程调试连接失败，请检查网络后重试", dialogTexts()!![1])
    }

    @Test
    fun framesPassBothWaysThroughTheReportingSockets() {
        val received = LinkedBlockingQueue<String>()
        val a = ide("c2")
        // Both members join c2, and only this one records what it receives.
        ide("c2", received)
        waitFor { relay.members("c2") == 2 }
        val cdp = """{"type":0,"data":{"target":"runtime","data":{"id":1,"method":"Runtime.enable"}}}"""
        a.send(cdp)
        // The relay hands the frame to the other member unchanged.
        assertEquals(cdp, received.poll(5, TimeUnit.SECONDS))
        a.close(1000, "bye")
        // When a member leaves, the relay tells the remaining member with a message whose
        // data.event is peerSocketClosed.
        assertEquals("peerSocketClosed", JSONObject(received.poll(5, TimeUnit.SECONDS)!!).getJSONObject("data").getString("event"))
    }
}
