package com.syvonix.lib.applet.ipc

import android.os.Looper
import android.os.Process
import com.syvonix.lib.applet.Harness
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.mop.demo.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppletIpcTest {

    private val params = AppCreateParams(
        Process.myPid(), 1, FinAppProcessManager.sessionId, "code-1", null, "release", "1.0.0",
        "md5", "demo store", "1.0.0", false, false
    )

    @Test
    fun callsBeforeTheBindingAreReplayedAndTheHostReachesTheApplet() {
        val app = RuntimeEnvironment.getApplication()
        Harness.bindAidlServer(app)
        val launcher = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val intent = shadowOf(launcher).nextStartedActivity
        val activity = Robolectric.buildActivity(FinAppHomeActivity::class.java, intent).create().get()

        var sessionId: String? = null
        activity.invokeAidlServerApi("onAppCreate") { onAppCreate(params) }
        activity.invokeAidlServerApi("getSessionId") { sessionId = getSessionId(); null }
        assertEquals(null, sessionId)

        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(FinAppProcessManager.sessionId, sessionId)
        assertTrue(params in FinAppProcessManager.getRunningApplets())

        // the store named the applet: the host's record follows
        activity.invokeAidlServerApi("updateAppletId") { updateAppletId("code-1", "sample") }
        assertEquals("sample", FinAppProcessManager.getRunningApplets().single { it.codeId == "code-1" }.appId)

        // the applet's registered callback answers the host
        val callbacks = FinAppProcessManager.callbacks
        val count = callbacks.beginBroadcast()
        val samples = (0 until count).map { callbacks.getBroadcastItem(it) }.filter { it.appId == "sample" }
        callbacks.finishBroadcast()
        assertTrue(samples.isNotEmpty() && samples.all { it.processId == Process.myPid() })
        assertTrue(samples.all { it.finAppInfoJson.contains("\"appId\":\"sample\"") })

        activity.invokeAidlServerApi("onAppletKilled") { onAppletKilled("sample") }
        assertTrue(FinAppProcessManager.getRunningApplets().none { it.appId == "sample" })
    }
}
