package com.syvonix.lib.applet.report

import com.syvonix.lib.applet.Harness
import com.syvonix.lib.applet.crash.CrashReporter
import com.syvonix.lib.applet.db.entity.ReportEvent
import com.syvonix.lib.applet.filestore.StoreManager
import com.syvonix.lib.applet.ipc.FinAppProcessManager
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.main.servicestate.ServiceLoadingState
import com.syvonix.lib.applet.main.state.resultstate.PageState
import com.syvonix.lib.applet.modules.common.eventRecorder
import com.syvonix.lib.applet.sdk.model.Performance
import com.syvonix.store.StoreServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowApplication
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.json.JSONObject
import com.syvonix.lib.applet.main.FinAppBaseActivity
import com.syvonix.mop.demo.MainActivity

@RunWith(RobolectricTestRunner::class)
class ReportJobsTest {

    private val app = RuntimeEnvironment.getApplication()
    private lateinit var store: StoreServer
    /**
     * A getter rather than a stored value, so it follows the store reassigned by
     * Harness.startStore() at the end of withoutTheStoresConfigOnlyAppletStartsAreKept.
     */
    private val apiServer get() = store.apiServer

    @Before
    fun startStore() {
        org.robolectric.shadows.ShadowLog.stream = System.out
        store = Harness.startStore()
        // Clears events left in the store by earlier tests, so that checks such as single() see
        // only this test's events.
        StoreManager.getInstance(app).getReportStore(apiServer).clear()
    }

    @After
    fun stopStore() {
        // Some tests rename the process with the :FinApp0 suffix; restoring the package name keeps
        // that from carrying into the next test.
        ShadowApplication.setProcessName(app.packageName)
        store.stop()
    }

    /**
     * orEmpty() turns a null result from loadAll into an empty list, so the helpers below never
     * see null.
     */
    private fun stored(): List<ReportEvent> = StoreManager.getInstance(app).getReportStore(apiServer).loadAll().orEmpty()

    private fun types() = stored().map { it.eventType }

    /** The demo starts the sample applet, a released one, as the store lists it. */
    private fun launchDemo(): ActivityController<FinAppHomeActivity> {
        Harness.bindAidlServer(app)
        val launcher = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The demo's MainActivity only asks for the home activity; that started intent is read
        // back from the shadow and used to build FinAppHomeActivity directly.
        val intent = shadowOf(launcher).nextStartedActivity
        // The applet info is carried as a JSON string extra, so it is parsed, given appType
        // "release", and put back as a string.
        val info = JSONObject(intent.getStringExtra(FinAppBaseActivity.EXTRA_FIN_APP_INFO)!!).put("appType", "release")
        intent.putExtra(FinAppBaseActivity.EXTRA_FIN_APP_INFO, info.toString())
        return Robolectric.buildActivity(FinAppHomeActivity::class.java, intent).setup()
    }

    /** The demo starts the sample applet to its first page; the service asks for its launch. */
    private fun launch(): ActivityController<FinAppHomeActivity> {
        val controller = launchDemo()
        val activity = controller.get()
        assertTrue(Harness.idleUntil { activity.stateManager.state is ServiceLoadingState })
        Harness.serviceBridge(activity).publish("custom_event_serviceReady", "{}", "[]")
        assertTrue(Harness.idleUntil { activity.stateManager.state is PageState })
        Harness.serviceBridge(activity).publish("custom_event_onLaunchCalled", "{}", "[]")
        return controller
    }

    @Test
    fun anAppletsEventsGoOverIpcToTheHostWhichStoresThem() {
        // Under a process name ending in :FinApp0 the code runs as the applet side, which this
        // test expects to pass events over IPC to the host.
        ShadowApplication.setProcessName("${app.packageName}:FinApp0")
        val controller = launch()
        val appId = controller.get().getAppId()
        eventRecorder.reportPageShow(appId, "", -1, false, "", "", "", "1", "pages/index", 10L)
        eventRecorder.reportPageHide(appId, "", -1, false, "", "", "", "1", "pages/index", 20L)
        eventRecorder.reportAccessException(appId, "", -1, false, "", "", "", "https://x.test/a", "blocked", 30L)
        controller.pause().stop().destroy()
        // types() is the assertion message, so a timeout shows which event types were stored.
        assertTrue(types().toString(), Harness.idleUntil {
            types().containsAll(listOf("applet_start", "page_show", "page_hide", "access_exception", "applet_close"))
        })
        val start = stored().first { it.eventType == "applet_start" }
        // Blank fields were filled from the applet's info on the applet side.
        assertEquals(appId, start.appletId)
        // The page was recorded as "pages/index" but is expected in the payload as
        // "pages/index.html".
        assertTrue(start.payload, start.payload.contains("\"path\":\"pages/index.html\""))
        val close = stored().first { it.eventType == "applet_close" }
        // The close payload must carry the same startTime that the running applet's info holds.
        assertTrue(close.payload, close.payload.contains("\"startTime\":${controller.get().mFinAppInfo.startTime}"))
    }

    @Test
    fun theStartIsTimedFromWhenItIsAskedForAndTheCloseReportsTheStay() {
        val asked = System.currentTimeMillis()
        val controller = launch()
        assertTrue(Harness.idleUntil { types().contains("applet_start") })
        // A one-second stay, which sets the lower bound of 1000 for the duration checked below.
        Thread.sleep(1000)
        controller.pause().stop().destroy()
        val closed = System.currentTimeMillis()
        assertTrue(Harness.idleUntil { types().contains("applet_close") })
        val startTime = JSONObject(stored().first { it.eventType == "applet_start" }.payload).getLong("startTime")
        // startTime must fall between the moment the test asked for the launch and the close, both
        // read from the same wall clock.
        assertTrue("$asked $startTime", startTime in asked..closed)
        val close = stored().first { it.eventType == "applet_close" }
        val payload = JSONObject(close.payload)
        assertEquals(startTime, payload.getLong("startTime"))
        // The duration is the close event's timestamp minus the start time, e.g. a start at 5000
        // and a close stamped 6200 give 1200.
        assertEquals(close.timestamp - startTime, payload.getLong("duration"))
        assertTrue(close.payload, payload.getLong("duration") in 1000..(closed - asked))
    }

    @Test
    fun anApmMonitorEventIsStoredAndGoesOutInTheNextBatch() {
        val activity = launch().get()
        val params = """{"eventType":"custom","eventName":"checkout","payload":{"items":2}}"""
        // The API answers through the bridge, and its errMsg must be "reportApmMonitor:ok".
        assertEquals("reportApmMonitor:ok", Harness.call(activity, "reportApmMonitor", params).getString("errMsg"))
        assertTrue(types().toString(), Harness.idleUntil { types().contains("custom") })
        assertTrue(stored().single { it.eventType == "custom" }.payload.contains("checkout"))
        // Once the interval has passed, the next event recorded sends the batch.
        app.getSharedPreferences("fin_applet_preferences", 0).edit().putLong("${apiServer}_lastReportTime", 1L).commit()
        Harness.call(activity, "reportApmMonitor", """{"eventType":"custom","eventName":"next"}""")
        assertTrue(Harness.idleUntil(60) { store.reports.any { it.contains("checkout") && it.contains("\"eventType\":\"custom\"") } })
    }

    @Test
    fun theCommonReporterStartsWithTheDemoAndWithoutALicenceConfigSendsNothing() {
        // The demo host's start again, now that the store stand-in is up.
        app.onCreate()
        // The reporter asks the store for its licence config, which the stand-in refuses.
        assertTrue(Harness.idleUntil { store.requests.contains("runtime/control/config-info") })
        // Gives the reporter half a second after the config request, in which any apm/common
        // request would have appeared.
        Thread.sleep(500)
        assertFalse(store.requests.toString(), store.requests.any { it.endsWith("apm/common") })
    }

    @Test
    fun aStartThatFailsIsRecorded() {
        val activity = launchDemo().get()
        // The host's error handler is called directly with an Error built from 1, "t" and "boom",
        // and no service events are published.
        activity.finAppletContainer.getHost().getErrorHandler().onError(com.syvonix.lib.applet.model.Error(1, "t", "boom"), false)
        assertTrue(Harness.idleUntil { types().contains("applet_start_fail") })
        // single() also proves that the failed start was the only event stored.
        assertTrue(stored().single().payload.contains("boom"))
    }

    @Test
    fun storedEventsGoToTheStoreInABatchAndAreRemoved() {
        // The last report was long ago, so the next recorded event sends the batch.
        app.getSharedPreferences("fin_applet_preferences", 0).edit().putLong("${apiServer}_lastReportTime", 1L).commit()
        launch()
        assertTrue(Harness.idleUntil(60) { store.reports.isNotEmpty() })
        // The first batch holds the first events recorded: the start and the first page's show.
        val first = Regex("\"eventType\":\"(\\w+)\"").findAll(store.reports[0]).map { it.groupValues[1] }.toList()
        assertTrue(store.reports[0], first.isNotEmpty() && first.all { it == "applet_start" || it == "page_show" })
        assertTrue(store.reports[0].contains("\"sign\""))
        // The sent events leave the store (later shows may come in meanwhile).
        val sent = Regex("\"timestamp\":(\\d+)").findAll(store.reports[0]).map { it.groupValues[1].toLong() }.toSet()
        // read from the files by a new store instance, not one an earlier test left
        val fresh = { StoreManager::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null); stored() }
        assertTrue(sent.isNotEmpty() && Harness.idleUntil { fresh().none { it.timestamp in sent } })
    }

    @Test
    fun anEventOverTheSizeThresholdGoesOutAloneAndIsNotStored() {
        launch()
        assertTrue(Harness.idleUntil { types().contains("applet_start") })
        // 11 * 1024 gives 11264 characters, which the test takes to be above the size threshold.
        val big = "x".repeat(11 * 1024)
        eventRecorder.reportAppletStartFail("sample", "1", 1, false, "", "", apiServer, big, 1L)
        assertTrue(Harness.idleUntil(60) { store.reports.any { it.contains(big) } })
        assertFalse(types().contains("applet_start_fail"))
    }

    @Test
    fun withoutTheStoresConfigOnlyAppletStartsAreKept() {
        store.stop()
        eventRecorder.reportPageShow("a", "1", 1, false, "", "", apiServer, "1", "p", 1L)
        eventRecorder.reportAppletStart("a", "1", 1, false, "", "", apiServer, 1L, "", 2L, "cold_start", "p")
        assertTrue(Harness.idleUntil { types().isNotEmpty() })
        Thread.sleep(200)
        // Of the two events, only the start stays in the store.
        assertEquals(listOf("applet_start"), types())
        store = Harness.startStore()
    }

    @Test
    fun aCrashInTheAppletIsRecordedWithItsInfo() {
        ShadowApplication.setProcessName("${app.packageName}:FinApp0")
        val activity = launchDemo().get()
        // CrashReporter is called directly; the exception keeps the stack trace of this test's own
        // frames, unlike the next test, where it is replaced.
        CrashReporter.uncaughtException(Thread.currentThread(), IllegalStateException("crashed"))
        assertTrue(Harness.idleUntil { types().contains("sandbox_crash") })
        val crash = stored().single { it.eventType == "sandbox_crash" }
        assertEquals(activity.getAppId(), crash.appletId)
        assertTrue(crash.payload.contains("crashed"))
    }

    @Test
    fun aCrashOutsideTheSdkIsNotRecorded() {
        ShadowApplication.setProcessName("${app.packageName}:FinApp0")
        launch()
        assertTrue(Harness.idleUntil { types().contains("applet_start") })
        CrashReporter.uncaughtException(Thread.currentThread(), IllegalStateException("other").apply {
            // A single frame under org.other makes the crash look as if it came from outside the
            // SDK.
            stackTrace = arrayOf(StackTraceElement("org.other.App", "run", "App.kt", 1))
        })
        // Gives a crash record 200 ms to arrive before its absence is checked.
        Thread.sleep(200)
        assertFalse(types().contains("sandbox_crash"))
    }

    @Test
    fun aLaunchsPerformanceEntriesReachTheHostsListeners() {
        val received = mutableListOf<Performance>()
        val manager = FinAppProcessManager.getAppletPerformanceManager("sample")
        // The list is guarded because the test reads it while the listener may be adding to it.
        manager.addPerformanceListener(listOf("launch", "custom")) { synchronized(received) { received.addAll(it) } }
        val activity = launch().get()
        assertTrue(Harness.idleUntil { synchronized(received) { received.any { it.name == "download_framework" } } })
        val download = received.first { it.name == "download_framework" }
        // The download entry must start no earlier than the applet's own recorded start time.
        assertTrue(download.duration >= 0 && download.startTime >= activity.mFinAppInfo.startTime)

        // The host traces an entry in the applet: its end is timed from its start.
        manager.traceEventStart(Performance("custom", "work", 1000))
        // Start 1000 and end 1250 are expected to yield an entry with startTime 1000 and duration
        // 250.
        manager.traceEventEnd(Performance("custom", "work", 1250))
        assertTrue(Harness.idleUntil { synchronized(received) { received.any { it.name == "work" } } })
        assertEquals(250L, received.first { it.name == "work" }.duration)
        assertEquals(1000L, received.first { it.name == "work" }.startTime)
    }
}
