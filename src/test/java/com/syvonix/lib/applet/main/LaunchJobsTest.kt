/*
 * Covers the ways a start proceeds after the demo launches an applet: from a stored copy with an
 * update check, a whole-package restart on update, a local start from handed-over info, a start by
 * code, a warm return, closing, exiting and a store error. Tests that need the store start it
 * themselves, and stopStore stops it only if one was started. states() reads the state names the
 * state base logged to ShadowLog, so ShadowLog.clear() before a launch limits the list to that
 * launch. startedActivity() builds the activity from the Intent the SDK started last, for starts
 * that don't go through the demo launcher.
 */
package com.syvonix.lib.applet.main

import android.os.Looper
import android.view.View
import android.widget.TextView
import com.syvonix.lib.applet.Harness
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.filestore.StoreManager
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.main.servicestate.ClosingState
import com.syvonix.lib.applet.main.servicestate.DestroyingState
import com.syvonix.lib.applet.main.state.resultstate.ErrorState
import com.syvonix.lib.applet.main.state.resultstate.PageState
import com.syvonix.lib.applet.main.startstate.WarmStartState
import com.syvonix.lib.applet.rest.model.AppRuntimeDomain
import com.syvonix.lib.applet.sdk.model.StartAppletDecryptRequest
import com.syvonix.lib.applet.utils.TimerUtils
import com.syvonix.mop.demo.DemoApplication
import com.syvonix.store.StoreServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit
import org.robolectric.android.controller.ActivityController
import java.io.File

/** The launch paths, the warm start, closing and the error a start can end in, from the demo's start. */
@RunWith(RobolectricTestRunner::class)
class LaunchJobsTest {

    @get:Rule
    val temp = TemporaryFolder()

    private val app = RuntimeEnvironment.getApplication()
    /**
     * Nullable because the timer test needs no store.
     */
    private var store: StoreServer? = null

    @After
    fun stopStore() {
        store?.stop()
    }

    /** The applet activity the SDK started last, created. */
    private fun startedActivity(): ActivityController<FinAppHomeActivity> =
        Robolectric.buildActivity(FinAppHomeActivity::class.java, shadowOf(app).nextStartedActivity).setup()

    /** The states the applet passed through, in order, as the state base logs them. */
    private fun states() = ShadowLog.getLogsForTag("AbsFinAppletState").map { it.msg.removeSuffix(" init") }

    @Test
    fun aStoredAppletStartsFromItsCopyAndTakesTheUpdateTheStoreFound() {
        val dir = temp.newFolder("store")
        // A copy in a temporary folder lets the test add versions without touching the shared
        // stubs.
        File("../stubs/store").copyRecursively(dir)
        store = Harness.startStore(dir)
        // The first run to the first page leaves the sample stored locally.
        Harness.runToFirstPage(Harness.launchDemo(app).get())

        // The store gets a newer version; the demo starts the stored applet again.
        File(dir, "applets/sample/1").copyRecursively(File(dir, "applets/sample/3"))
        File(dir, "applets/sample/3/version.json").writeText("""{"version": "2.0.0", "frameworkVersion": "1.0.0"}""")
        ShadowLog.clear()
        val activity = Harness.launchDemo(app).get()
        // The check runs half a second after the stored copy started; the store keeps the update.
        val stored = { StoreManager.getInstance(app).getAppletStore().load("sample") }
        // Each try idles the main looper in 100 ms steps so the delayed check can run; sequence 3
        // in the applet store means the update was kept.
        val updated = Harness.idleUntil { ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS); stored()?.sequence == 3 }
        // The update checker ran and no NormalDownloadState was entered, so the start came from
        // the stored copy.
        assertTrue(states().toString(), updated && "AppletUpdateChecker" in states() && "NormalDownloadState" !in states())
        assertEquals("2.0.0", stored()!!.version)
        // The running activity stays on sequence 1 while the stored applet moves on to 3.
        assertEquals(1, activity.finAppletContainer.getFinAppInfo().sequence)
    }

    @Test
    fun aStoredWholePackageAppletRestartsOnTheUpdateTheStoreFound() {
        val dir = temp.newFolder("store")
        File("../stubs/store").copyRecursively(dir)
        store = Harness.startStore(dir)
        // The demo's settings pick applet "second" for the launches below.
        DemoApplication.settings(app).edit().putString(DemoApplication.KEY_APPLET_ID, "second").apply()
        Harness.runToFirstPage(Harness.launchDemo(app).get())
        // The first run must not pass through ErrorState, and the host must log no onError.
        assertTrue(states().toString(), "ErrorState" !in states() && ShadowLog.getLogsForTag("FinAppletHost").none { "onError" in it.msg })
        // Waits until GetFrameworkInfoState has been logged and the given condition holds, then
        // returns the activity.
        val checked = { activity: FinAppHomeActivity, done: () -> Boolean ->
            Harness.idleUntil { ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS); "GetFrameworkInfoState" in states() && done() }
            activity
        }

        // No update: the running applet keeps its page and its service.
        ShadowLog.clear()
        val same = Harness.runToFirstPage(Harness.launchDemo(app).get())
        val page = same.finAppletContainer.getCurrentPage()
        // ServiceLoadingState as the last state means the check found nothing to reload.
        checked(same) { states().last() == "ServiceLoadingState" }
        // The service is still ready and the very same page object is current.
        assertTrue(same.finAppletContainer.serviceHost.isServiceReady() && page === same.finAppletContainer.getCurrentPage())

        // The store gets 2.5.0 with another first page: the running applet loads it again.
        File(dir, "applets/second/1").copyRecursively(File(dir, "applets/second/4"))
        File(dir, "applets/second/4/version.json").writeText("""{"version": "2.5.0", "frameworkVersion": "1.0.0"}""")
        File(dir, "applets/second/4/package/pages/index.html").writeText("<html><body>2.5.0</body></html>")
        ShadowLog.clear()
        val activity = Harness.runToFirstPage(Harness.launchDemo(app).get())
        // A service that is no longer ready shows that the reload has begun; the run to the first
        // page follows.
        checked(activity) { !activity.finAppletContainer.serviceHost.isServiceReady() }
        Harness.runToFirstPage(activity)
        val info = activity.finAppletContainer.getFinAppInfo()
        assertEquals("2.5.0" to 4, info.appVersion to info.sequence)
        val url = shadowOf(activity.finAppletContainer.getCurrentPage()!!.currentPageCore.pageWebView).lastLoadedUrl
        // The page WebView loaded a file URI whose content is the new first page.
        assertEquals("<html><body>2.5.0</body></html>", File(java.net.URI(url)).readText())
        // After the reload only the one page is open.
        assertEquals(1, activity.finAppletContainer.getPageManager()!!.pageCount)
    }

    @Test
    fun anAppletHandedOverAsInfoStartsWithoutTheStoresInfo() {
        store = Harness.startStore()
        val first = Harness.runToFirstPage(Harness.launchDemo(app).get())
        // The packages from the first run are handed to the local start.
        val packages = first.finAppletContainer.getFinAppInfo().packages!!

        // Info built by hand, with a title the store's info doesn't carry.
        val info = FinAppInfo("sample", FinAppClient.finAppConfig!!.finStoreConfigs.first()).apply { appTitle = "Handed over"; frameworkVersion = "1.0.0" }
        FinAppClient.appletApiManager.startLocalApplet(app, info, AppRuntimeDomain(), packages, "", false,
            emptyList(), false, false, object : FinCallback<Any> {
                override fun onSuccess(result: Any?) {}
                override fun onError(code: Int, error: String?) {}
                override fun onProgress(status: Int, info: String?) {}
            })
        ShadowLog.clear()
        val activity = Harness.runToFirstPage(startedActivity().get())
        // The local launcher ran and the store's info was never fetched.
        assertTrue(states().toString(), "LocalAppletLauncher" in states() && "GetAppletInfoState" !in states())
        // The title comes from the handed-over info.
        assertEquals("Handed over", activity.finAppletContainer.getFinAppInfo().appTitle)
    }

    @Test
    fun anAppletStartedByItsCodeGetsItsInfoByThatCode() {
        store = Harness.startStore()
        FinAppClient.appletApiManager.startApplet(app, StartAppletDecryptRequest("sample", ""), isLoadLatestVersionOrNeedUpdate = false)
        // The AIDL server is bound after the start request and before the activity is built.
        Harness.bindAidlServer(app)
        val activity = Harness.runToFirstPage(startedActivity().get())
        // A start by code goes through the remote launcher.
        assertTrue(states().toString(), "RemoteAppletLauncher" in states())
        assertEquals("sample", activity.finAppletContainer.getFinAppInfo().appId)
    }

    @Test
    fun theAppletComesBackWarmAndClosesFromItsCapsule() {
        store = Harness.startStore()
        val controller = Harness.launchDemo(app)
        val activity = Harness.runToFirstPage(controller.get())
        // Pausing and stopping, then restarting, brings the activity back warm.
        controller.pause().stop()
        controller.restart().start().resume()
        // Either state is accepted, as the warm start may already have moved on to the page.
        assertTrue(activity.stateManager.state is WarmStartState || activity.stateManager.state is PageState)

        // Clicking the second child of the capsule's button container moves the applet into
        // ClosingState.
        activity.finAppletContainer.getCapsuleView().buttonContainer.getChildAt(1).performClick()
        assertTrue(activity.stateManager.state is ClosingState)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun theAppletExitsForGood() {
        store = Harness.startStore()
        val activity = Harness.runToFirstPage(Harness.launchDemo(app).get())
        // exitApplet ends in DestroyingState rather than ClosingState, and the activity finishes
        // too.
        activity.finAppletContainer.exitApplet()
        assertTrue(activity.stateManager.state is DestroyingState)
        assertTrue(activity.isFinishing)
    }

    /** The timer a loading service runs: its tries on the main thread, then its end, where a service not ready reports 12003. */
    @Test
    fun theServiceLoadingTimerEndsAfterItsTries() {
        val tries = mutableListOf<Int>()
        var ended: Thread? = null
        // With a count of 3 the tick callback receives try numbers starting at 1, and isMainThread
        // puts the end callback on the main thread.
        TimerUtils.schedule({ n, _ -> tries.add(n) }, { ended = Thread.currentThread() }, 3, 0, 10, isMainThread = true)
        assertTrue(Harness.idleUntil(5) { ended != null })
        assertEquals(listOf(1, 2, 3), tries)
        // The end callback ran on the main looper's thread.
        assertEquals(Looper.getMainLooper().thread, ended)
    }

    @Test
    fun anAppletTheStoreDoesNotKnowEndsInTheErrorShownOnTheLoadingPage() {
        store = Harness.startStore()
        // An id the store doesn't know.
        DemoApplication.settings(app).edit().putString(DemoApplication.KEY_APPLET_ID, "nosuch").apply()
        val activity = Harness.launchDemo(app).get()
        assertTrue(Harness.idleUntil { activity.stateManager.state is ErrorState })
        val page = activity.finAppletContainer.getLoadingPage()!!
        // The loading page stays attached and switches from its loading layout to its failure
        // layout.
        assertTrue(page.isAttachedToWindow)
        assertEquals(View.VISIBLE, page.failureLayout.visibility)
        assertEquals(View.GONE, page.loadingLayout.visibility)
        val message = page.failureLayout.findViewById<TextView>(R.id.fin_applet_failure_message)!!.text.toString()
        // The message is put in the assertion so a failure shows what was displayed.
        assertTrue(message, message.isNotBlank())
    }
}
