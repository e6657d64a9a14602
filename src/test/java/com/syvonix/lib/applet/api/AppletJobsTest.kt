/*
 * Drives the sample applet's navigation, management, authorization, supervision and monitoring
 * APIs the way its service JS would, through the service bridge, and reads each answer from the
 * script the SDK last evaluated into the service web view. A store server is started for each
 * test, and the config's userId is set to demo, which the management calls need. run brings an
 * activity to PageState by publishing the serviceReady event itself. call numbers each request
 * with a rising id so that its callback can be told apart from earlier ones. Dialogs and started
 * activities are answered through Robolectric shadows.
 */
package com.syvonix.lib.applet.api

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.webkit.WebView
import android.widget.LinearLayout
import android.widget.Switch
import com.google.gson.Gson
import com.syvonix.lib.applet.Harness
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.main.FinAppBaseActivity
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.main.servicestate.ClosingState
import com.syvonix.lib.applet.main.servicestate.ServiceLoadingState
import com.syvonix.lib.applet.main.state.resultstate.PageState
import com.syvonix.lib.applet.modules.applet_scope.ui.AppletScopeSettingActivity
import com.syvonix.lib.applet.sdk.model.Performance
import com.syvonix.store.StoreServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/** The applet management, authorization and settings jobs, called by the running sample applet. */
@RunWith(RobolectricTestRunner::class)
class AppletJobsTest {

    private val app = RuntimeEnvironment.getApplication()
    private lateinit var store: StoreServer
    /**
     * Source of callback ids; it only grows within a test instance, so an id never repeats and an
     * older callback can't match the prefix being awaited.
     */
    private var calls = 0

    @Before
    fun startStore() {
        store = Harness.startStore()
        // Set before each test; the managed-applets test clears it at the end to show the
        // management list fails without a user.
        FinAppClient.finAppConfig!!.userId = "demo"
    }

    @After
    fun stopStore() = store.stop()

    /**
     * With no intent the demo launches as usual; with one, the activity is built from that intent,
     * as when another applet starts this one.
     */
    private fun run(intent: Intent? = null): FinAppHomeActivity {
        val activity = if (intent == null) Harness.launchDemo(app).get()
        else Robolectric.buildActivity(FinAppHomeActivity::class.java, intent).setup().get()
        assertTrue(Harness.idleUntil { activity.stateManager.state is ServiceLoadingState })
        // The test publishes the service's ready event itself, as the service JS would, before
        // waiting for the page state.
        Harness.serviceBridge(activity).publish("custom_event_serviceReady", "{}", "[]")
        assertTrue(Harness.idleUntil { activity.stateManager.state is PageState })
        return activity
    }

    /**
     * Only the last evaluated script is visible, so a later evaluation hides an earlier callback;
     * call therefore waits until the last script starts with its own id.
     */
    private fun serviceScript(activity: FinAppHomeActivity) =
        shadowOf(activity.finAppletContainer.appService!!.getChildAt(0) as WebView).lastEvaluatedJavascript.orEmpty()

    /** Calls the API as the service JS does; the answer the SDK hands back to that call. */
    private fun call(activity: FinAppHomeActivity, event: String, params: String = "{}", answer: () -> Unit = {}): JSONObject {
        val id = "${++calls}"
        Harness.serviceBridge(activity).invoke(event, params, id)
        // answer runs after the invoke and before the wait, so it can click a dialog that the call
        // opened while the callback is still pending.
        answer()
        val prefix = "ServiceJSBridge.invokeCallbackHandler($id,"
        assertTrue(event, Harness.idleUntil { serviceScript(activity).startsWith(prefix) })
        // The callback has the form ServiceJSBridge.invokeCallbackHandler(id,json); removing the
        // prefix and the closing parenthesis leaves the JSON answer.
        return JSONObject(serviceScript(activity).removePrefix(prefix).removeSuffix(")"))
    }

    private fun dialogButton(which: Int) {
        // Waits for a dialog to show, clicks the given button, then resets the shadow so
        // getLatestAlertDialog gives null until another dialog opens; the check for remembered
        // answers relies on that reset.
        assertTrue(Harness.idleUntil { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true })
        (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).getButton(which).performClick()
        ShadowAlertDialog.reset()
    }

    @Test
    fun navigateToAnotherAppletAndBackWithItsData() {
        val sample = run()
        assertEquals("can not navigate to  myself",
            call(sample, "navigateToMiniProgram", """{"appId":"sample"}""").getString("errMsg"))
        assertEquals("not MiniProgram can navigate back",
            call(sample, "navigateBackMiniProgram", """{"extraData":{}}""").getString("errMsg"))

        // The path splits at the question mark: pages/index is the page and k=v becomes the launch
        // params, while extraData travels inside referrerInfo together with the caller's appId.
        val ok = call(sample, "navigateToMiniProgram", """{"appId":"second","path":"pages/index?k=v","extraData":{"a":1}}""")
        assertEquals("navigateToMiniProgram:ok", ok.getString("errMsg"))
        // The second applet's start intent carries FinAppInfo as Gson JSON; reading it back shows
        // what the callee will receive.
        val intent = shadowOf(app).nextStartedActivity
        val info = Gson().fromJson(intent.getStringExtra(FinAppBaseActivity.EXTRA_FIN_APP_INFO), FinAppInfo::class.java)
        assertEquals("sample", info.fromAppId)
        assertEquals("k=v", info.startParams!!.launchParams)
        assertEquals("""{"appId":"sample","extraData":{"a":1}}""", info.startParams!!.referrerInfo.toString())

        // The captured intent is replayed into a new activity, so second runs with exactly the
        // info the sample sent.
        val second = run(intent)
        assertEquals("second", second.getAppContext().appId)
        // the answer is followed by the closing applet's own events
        Harness.serviceBridge(second).invoke("navigateBackMiniProgram", """{"extraData":{"b":2}}""", "0")
        // The sample learns of the return through its foreground event, whose referrerInfo names
        // second as the source and carries second's extraData.
        assertTrue(Harness.idleUntil { serviceScript(sample).contains("onAppEnterForeground") })
        assertTrue(serviceScript(sample), serviceScript(sample).contains("""{"referrerInfo":{"appId":"second","extraData":{"b":2}}}"""))
        assertTrue(Harness.idleUntil { second.stateManager.state is ClosingState })
        // Once second has closed, fromAppId on its info is cleared.
        assertNull(second.getAppContext().finAppInfo.fromAppId)

        call(sample, "exitMiniProgram")
        assertTrue(Harness.idleUntil { sample.stateManager.state is ClosingState })
    }

    @Test
    fun managedAppletsAndTheirVersionsComeFromTheStore() {
        val sample = run()
        val list = call(sample, "manageAppletGetList").getJSONObject("data").getJSONArray("list")
        // The list comes back in the store's order: sample, then second.
        assertEquals(listOf("sample", "second"), List(list.length()) { list.getJSONObject(it).getString("id") })
        val versions = call(sample, "manageAppletGetVersions", """{"appId":"sample"}""").getJSONObject("data").getJSONArray("list")
        // Versions for sample come back newest first.
        assertEquals(listOf("1.1.0", "1.0.0"), List(versions.length()) { versions.getJSONObject(it).getString("version") })

        // without a user there is nothing to manage
        sample.finAppletContainer.getFinAppConfig().userId = null
        assertEquals("manageAppletGetList:fail", call(sample, "manageAppletGetList").getString("errMsg"))
    }

    @Test
    fun authorizeIsAskedOnceAndTheSettingsScreenChangesIt() {
        val sample = run()
        // An unknown scope fails before any dialog opens, so no answer lambda is needed.
        assertEquals("authorize:fail invalid scope", call(sample, "authorize", """{"scope":"scope.unknown"}""").getString("errMsg"))
        // The lambda clicks the positive button while the call waits, which grants the camera
        // scope.
        assertEquals("authorize:ok", call(sample, "authorize", """{"scope":"scope.camera"}""") {
            dialogButton(DialogInterface.BUTTON_POSITIVE)
        }.getString("errMsg"))
        assertEquals("authorize:fail auth deny", call(sample, "authorize", """{"scope":"scope.record"}""") {
            dialogButton(DialogInterface.BUTTON_NEGATIVE)
        }.getString("errMsg"))
        // remembered: no dialog asks again
        assertEquals("authorize:ok", call(sample, "authorize", """{"scope":"scope.camera"}""").getString("errMsg"))
        assertEquals("authorize:fail auth deny", call(sample, "authorize", """{"scope":"scope.record"}""").getString("errMsg"))
        // Because dialogButton reset the shadow and no new dialog opened, this is null, which
        // shows the remembered answers were reused.
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        // authSetting holds each scope that was asked along with its answer; the unknown scope was
        // never stored.
        assertEquals("""{"scope.record":false,"scope.camera":true}""",
            call(sample, "getSetting").getJSONObject("authSetting").toString())

        val id = "${++calls}"
        // Invoked directly rather than through call, since the answer arrives only after the
        // settings screen hands back a result.
        Harness.serviceBridge(sample).invoke("openSetting", "{}", id)
        val started = shadowOf(sample).nextStartedActivityForResult
        // The settings screen is built from the intent the sample started for a result.
        val screen = Robolectric.buildActivity(AppletScopeSettingActivity::class.java, started.intent).setup().get()
        val switches = screen.findViewById<LinearLayout>(R.id.fin_applet_scope_list)!!
        // There is one switch for each remembered scope.
        assertEquals(2, switches.childCount)
        (0 until 2).map { switches.getChildAt(it) as Switch }.single { !it.isChecked }.performClick()
        // Handing RESULT_OK back to the sample makes it answer openSetting, and the answer now
        // grants scope.record.
        shadowOf(sample).receiveResult(started.intent, Activity.RESULT_OK, null)
        val answer = serviceScript(sample)
        assertTrue(answer, answer.contains("openSetting:ok") && answer.contains("\"scope.record\":true"))
    }

    @Test
    fun superviseInfoPerformanceAndMonitorEvents() {
        val sample = run()
        // bundleId is the host app's package name.
        assertEquals(app.packageName, call(sample, "getSuperviseInfo").getString("bundleId"))
        // The flag is set on the live container's config, so the very next call sees it.
        sample.finAppletContainer.getFinAppConfig().isDisableGetSuperviseInfo = true
        assertEquals("getSuperviseInfo:fail disabled", call(sample, "getSuperviseInfo").getString("errMsg"))

        val heard = ArrayList<Performance>()
        // The listener asks for script entries only, so the render entry in the batch below never
        // reaches it.
        sample.getAppContext().performanceManager.addPerformanceListener(listOf("script")) { heard += it }
        // Sent with id 0 and no awaited callback; the wait is on the listener instead.
        Harness.serviceBridge(sample).invoke("addPerformance",
            """{"performances":[{"entryType":"script","name":"evaluate","startTime":5,"duration":7},{"entryType":"render","name":"x"}]}""", "0")
        Harness.idleUntil { heard.isNotEmpty() }
        // The startTime of 5 and duration of 7 arrive unchanged in the Performance.
        assertEquals(listOf(Performance("script", "evaluate", 5, 7)), heard)

        assertEquals("reportApmMonitor:ok",
            call(sample, "reportApmMonitor", """{"eventType":"custom","eventName":"tap","payload":{"n":1}}""").getString("errMsg"))
        // Without eventName the report fails.
        assertEquals("reportApmMonitor:fail", call(sample, "reportApmMonitor", """{"eventType":"custom"}""").getString("errMsg"))
        // A failed report leaves the applet running.
        assertFalse(sample.isFinishing)
    }
}
