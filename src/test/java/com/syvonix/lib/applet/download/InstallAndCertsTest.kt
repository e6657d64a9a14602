/*
 * Drives a demo applet, already started against the store server each test starts and stops,
 * through two SDK jobs: syncing an applet package into its run folder, and asking for domain
 * certificates. started() launches the demo and waits for ServiceLoadingState, so each test begins
 * with a loaded FinAppInfo and container. sync() turns the callback-based AppletSyncManager into a
 * blocking call by idling until a callback replaces its sentinel value. The certificate test
 * captures the outgoing request on its own HTTP server, checks its signature and body, and then
 * checks that the stored certificates stay as they were.
 */
package com.syvonix.lib.applet.download

import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpServer
import com.syvonix.lib.applet.Harness
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.db.entity.DomainCrt
import com.syvonix.lib.applet.filestore.StoreManager
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.main.callback.AppletEventCallback
import com.syvonix.lib.applet.main.downloadstate.NormalDownloadState
import com.syvonix.lib.applet.main.servicestate.ServiceLoadingState
import com.syvonix.lib.applet.modules.callback.FinSimpleCallback
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.net.MopRetrofitProvider
import com.syvonix.lib.applet.utils.AppletDirs
import com.syvonix.store.StoreServer
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.MessageDigest

/** Jobs that run inside the started applet: its package installed, its domain certificates asked for. */
@RunWith(RobolectricTestRunner::class)
class InstallAndCertsTest {

    /**
     * Robolectric's application, used by the store, the directory helpers and the SDK calls alike.
     */
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var store: StoreServer

    @Before
    fun startStore() {
        // A new store for each test; stopStore stops it after each one, so no test talks to
        // another test's server.
        store = Harness.startStore()
    }

    @After
    fun stopStore() = store.stop()

    /**
     * assertTrue fails the test if idleUntil gives up before the state manager reaches
     * ServiceLoadingState.
     */
    private fun started(): FinAppHomeActivity = Harness.launchDemo(app).get().also { activity ->
        assertTrue(Harness.idleUntil { activity.stateManager.state is ServiceLoadingState })
    }

    /** Syncs the info's package into its run folder: null when done, else the error code. */
    private fun sync(activity: FinAppHomeActivity, info: FinAppInfo): Int? {
        // 0 means no answer yet: onSuccess sets null and onError sets the error code, and the wait
        // below ends on either.
        var code: Int? = 0
        AppletSyncManager().syncApplet(activity, info, object : FinSimpleCallback<Any>() {
            override fun onSuccess(result: Any?) { code = null }
            override fun onError(c: Int, error: String?) { code = c }
        })
        // The result of idleUntil is ignored: if no callback came, 0 is returned and the caller's
        // assertNull or assertEquals fails on it.
        Harness.idleUntil { code != 0 }
        return code
    }

    @Test
    fun thePackageIsUnzippedIntoItsRunFolderWithItsRecordAndOnlyAgainWhenItChanges() {
        val activity = started()
        val container = activity.finAppletContainer
        val info = container.getFinAppInfo()
        val storeName = info.finStoreConfig.storeName
        // The run folder is keyed by store name, framework version and applet id; record() reads
        // the unzipped-info record for the same key on every call, so it sees writes made after
        // earlier reads.
        val dir = AppletDirs.getMiniAppSoFile(app, storeName, info.frameworkVersion, "sample")
        fun record() = AppletDirs.getUnzippedInfo(app, storeName, info.frameworkVersion, "sample")
        // the sample comes in packages: its record says so, and its first page's package is in place
        assertTrue(File(dir, "pages/index.html").isFile && !File(dir, "sub").exists())
        // The record's version, type, md5 and subpackage flag are compared as one list; the flag
        // is true because the started sample loaded by packages.
        assertEquals(listOf("1.0.0", info.appType.orEmpty(), info.md5, true), record()!!.run { listOf(appVersion, appType, appMd5, isSubpackagesLoad) })

        // as a whole package: unzipped under its password, then kept while unchanged
        val applet = StoreAppletLoader(app, container.getFinAppConfig(), info.finStoreConfig)
            .loadAppletVersion("sample", "release", null, null, null).value!!
        // With no packages, the sync below takes appPath as a whole package, which the record then
        // shows as isSubpackagesLoad false.
        info.packages = null
        // Downloads the whole archive from the store and points the info at the file on disk.
        info.appPath = AppletDownloader(app, container.getFinAppConfig(), info.finStoreConfig).downloadAppletSync(applet).value!!.path
        assertNull(sync(activity, info))
        // The record is waited for rather than read at once, and the whole package's sub folder
        // must now be unpacked too.
        assertTrue(Harness.idleUntil { record()?.isSubpackagesLoad == false })
        assertTrue(File(dir, "sub/pages/more.html").isFile)
        // The marker only survives if the second sync with the same md5 leaves the folder as it
        // is.
        val mark = File(dir, "mark").apply { writeText("x") }
        assertNull(sync(activity, info))
        assertTrue("unchanged: not unzipped again", mark.exists())

        // a new package that doesn't open fails, and its record isn't written
        info.md5 = "1".repeat(32)
        // The changed md5 makes the package look new, and the file it points at is plain text, so
        // unzipping it fails.
        info.appPath = File(app.cacheDir, "broken.zip").apply { writeText("not a zip") }.path
        assertEquals(-1, sync(activity, info))
        // The record still holds the earlier applet's md5 because the failed sync wrote nothing.
        assertEquals(applet.fileMd5, record()!!.appMd5)
    }

    @Test
    fun domainCertificatesAreAskedForSignedAtTheAppletsStoreAndAReplyTheLicenceCoreCantReadChangesNothing() {
        val activity = started()
        // Each captured request keeps its path, its mop-sdk-key header and its parsed JSON body.
        val requests = mutableListOf<Triple<String, String?, JsonObject>>()
        // Port 0 lets the system pick a free port, which is read back from recorder.address as the
        // store's apiServer below.
        val recorder = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
            createContext("/") { exchange ->
                val body = gSon.fromJson(exchange.requestBody.reader().readText(), JsonObject::class.java)
                requests.add(Triple(exchange.requestURI.path, exchange.requestHeaders.getFirst("mop-sdk-key"), body))
                // Every path gets a 200 with a data field naming one domain; the assertions below
                // show that this reply is not taken in.
                val reply = """{"data":"{\"domains\":[{\"domain\":\"https://a.example\",\"crt\":\"\"}]}"}""".toByteArray()
                exchange.sendResponseHeaders(200, reply.size.toLong())
                exchange.responseBody.use { it.write(reply) }
            }
            start()
        }
        val info = activity.finAppletContainer.getFinAppInfo()
        val config = info.finStoreConfig
        // Only this info's store is routed to the recorder; config keeps the original key and
        // secret for the comparisons below.
        info.finStoreConfig = config.copy(apiServer = "http://127.0.0.1:${recorder.address.port}")
        val crts = StoreManager.getInstance(app).getOrganStore("demo-organ")
        // The stored crt holds a space and a trailing newline, and the body check below shows it
        // is sent as "00ff".
        crts.put(DomainCrt("demo-organ", "https://a.example", "00 ff\n", false))
        // The event callback ignores everything; only the outgoing request and the stored
        // certificates are checked.
        val controller = NormalDownloadState(activity, info, object : AppletEventCallback {
            override fun onEvent(name: String, success: Boolean, params: Map<String, Any?>?) {}
        })
        try {
            controller.getDomainCrts("demo-organ")
            // The SDK's OkHttp dispatcher: waiting until a request is recorded and no call to
            // domain/crt is running means the reply has been handled before the checks run.
            val client = MopRetrofitProvider.retrofitV1Of(MopRetrofitProvider.instance).callFactory() as OkHttpClient
            val calls = client.dispatcher()
            val answered = Harness.idleUntil {
                requests.isNotEmpty() && calls.runningCalls().none { it.request().url().encodedPath().endsWith("domain/crt") }
            }
            assertTrue("${requests.size} ${calls.runningCalls().map { it.request().url() }}", answered)
        } finally {
            // Stopped in finally so the recorder's port is released even when the wait fails.
            recorder.stop(0)
        }
        // single() also asserts that exactly one request was made.
        val (path, key, body) = requests.single()
        assertEquals("/api/v1/mop/runtime/domain/crt", path)
        assertEquals(config.sdkKey, key)
        assertEquals("00ff", body.getAsJsonObject("domainCrts").getAsJsonObject("https://a.example").get("crt").asString)
        // The sign is recomputed as the MD5 of organId, the body's own timestamp and the secret,
        // written as upper-case hex, so a byte 0x0a becomes "0A".
        val signed = "organId=demo-organ&timestamp=${body.get("timestamp").asLong}&secret=${config.sdkSecret}"
        val sign = MessageDigest.getInstance("MD5").digest(signed.toByteArray()).joinToString("") { "%02X".format(it) }
        assertEquals(sign, body.get("sign").asString)
        // the reply's data needs the licence core to decode it: it refuses, so nothing is taken in
        assertEquals("00 ff\n", crts.loadAll()!!.single().crt)
        // The checker is asked by host name without the scheme and finds no certificate for it.
        assertNull(activity.finAppletContainer.getFinAppContext().domainCrtChecker.findCrtByDomain("a.example"))

        // an applet that needs no certificates clears its organisation's
        controller.clearDomainCrts("demo-organ")
        // loadAll gives null once clearDomainCrts has emptied the organisation's store.
        assertNull(crts.loadAll())
    }
}
