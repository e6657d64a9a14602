/*
 * Exercises the SDK's store-facing classes (StoreAppletLoader, AppletDownloader,
 * FrameworkManagerSync, FrameworkManager and the store API) directly against a StoreServer served
 * from the stubs folder with secret "SECRET". Each test instance starts its own server when it is
 * constructed and stops it in tearDown, and setUp initialises FinAppClient with a config whose
 * only store URL is unreachable, so a request can succeed only if it used the FinStoreConfig
 * handed to the class under test. Synchronous loaders return a result holding either value or
 * error. Asynchronous ones are awaited with a latch in short slices while the main looper is idled
 * by hand, so work posted to it can run.
 */
package com.syvonix.lib.applet.download

import android.os.Looper
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.client.FinStoreConfig
import com.syvonix.lib.applet.db.entity.FinApplet
import com.syvonix.lib.applet.framework.FrameworkManager
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.main.FinAppBaseActivity
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.modules.framework.FrameworkManagerSync
import com.syvonix.lib.applet.net.api.AppletStoreApiProvider
import com.syvonix.lib.applet.rest.model.GrayAppletVersionConfig
import com.syvonix.lib.applet.rest.model.Package
import com.syvonix.lib.applet.rest.model.PrivateReportReq
import com.syvonix.lib.applet.rest.model.PrivateReportExp
import com.syvonix.lib.applet.modules.report.model.AppInfo
import com.syvonix.lib.applet.modules.report.model.DeviceInfo
import com.syvonix.lib.applet.modules.report.model.PrivateReportRecord
import com.syvonix.lib.applet.sdk.api.IAppletHandler
import com.syvonix.lib.applet.utils.AppletDirs
import com.syvonix.store.StoreServer
import net.lingala.zip4j.ZipFile
import net.lingala.zip4j.model.ZipParameters
import net.lingala.zip4j.model.enums.EncryptionMethod
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.lang.reflect.Proxy
import java.net.InetAddress
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/** The store jobs through the SDK's classes against the store stand-in on loopback. */
@RunWith(RobolectricTestRunner::class)
class StoreJobsTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * Created with the test instance; JUnit makes a new instance for each test method, so every
     * test has its own server.
     */
    private val server = StoreServer(File("../stubs/store"), "SECRET").start()
    /**
     * Its secret matches the server's, so requests signed with it pass; storeName "demo" names the
     * folders AppletDirs builds below.
     */
    private val store = FinStoreConfig("key", "SECRET", server.apiServer, storeName = "demo")
    private val config = FinAppConfig().apply {
        // the SDK's base URL points nowhere: each request must be routed to its own store
        finStoreConfigs = listOf(FinStoreConfig("key", "SECRET", "http://127.0.0.1:9"))
        // userId is set for the SDK's config; no assertion reads it.
        userId = "user"
    }

    @Before
    fun setUp() = FinAppClient.init(app, config)

    @After
    fun tearDown() = server.stop()

    /**
     * Loads the sample's info synchronously, from this test's store by default and as the release
     * type unless told otherwise.
     */
    private fun applet(store: FinStoreConfig = this.store, appType: String = "release") =
        StoreAppletLoader(app, config, store).loadAppletVersion("sample", appType, null, null, null)

    @Test
    fun appletInfoComesPlainAndEncryptedAndAnUnknownAppletGivesTheStoresError() {
        val plain = applet().value!!
        assertEquals("1.0.0", plain.version)
        assertEquals("release", plain.appletType)
        assertTrue(plain.hashcode!!.isNotEmpty())
        val encrypted = applet(store.copy(encryptServerData = true)).value!!
        // The encrypted reply decodes to an md5 of the same length as the plain one, and to the
        // sample's two packages.
        assertEquals(plain.fileMd5.length, encrypted.fileMd5.length)
        assertEquals(2, encrypted.packages.size)
        // a review applet by its version, plain and encrypted
        assertEquals(1, StoreAppletLoader(app, config, store).loadAppletVersion("sample", "review", 1, null, null).value!!.sequence)
        assertEquals(1, StoreAppletLoader(app, config, store.copy(encryptServerData = true)).loadAppletVersion("sample", "review", 1, null, null).value!!.sequence)
        val unknown = StoreAppletLoader(app, config, store).loadAppletVersion("nothing", "release", null, null, null)
        // The store's errcode and HTTP status reach the caller through the result's error.
        assertEquals("APP_NOT_FOUND", unknown.error!!.errcode)
        assertEquals(404, unknown.error!!.httpStatusCode)

        // the host's gray configs travel in the start's info and pick the version whose rule they meet
        FinAppClient.appletHandler = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(IAppletHandler::class.java)) { _, m, _ ->
            if (m.name == "getGrayAppletVersionConfigs") listOf(GrayAppletVersionConfig("channel", "beta")) else null
        } as IAppletHandler
        // Under Robolectric the start only records an Intent; the info is read back from that
        // Intent's JSON extra.
        FinAppClient.appletApiManager.startApp(app, "sample", null, FinAppInfo.StartParams(), null, true, false, null)
        val info = gSon.fromJson(shadowOf(app).nextStartedActivity.getStringExtra(FinAppBaseActivity.EXTRA_FIN_APP_INFO), FinAppInfo::class.java)
        val gray = StoreAppletLoader(app, config, store.copy(encryptServerData = true))
            .loadAppletVersion("sample", "release", null, null, info.grayAppletVersionConfigs).value!!
        // With the host's gray rule the store picks 1.1.0 and flags it as in gray release, where
        // the same request without rules gave 1.0.0 above.
        assertEquals("1.1.0" to true, gray.version to gray.inGrayRelease)
    }

    @Test
    fun aReplyWithoutTheAppletWhenNoneIsStoredEndsInTheError() {
        // a store that answers with its hashcode only, as it does for an applet the SDK has already
        val bare = MockWebServer().apply { repeat(2) { enqueue(MockResponse().setBody("""{"hashcode":"h"}""")) } }
        bare.start(InetAddress.getByName("127.0.0.1"), 0)
        val answers = LinkedBlockingQueue<String>()
        // Runs once plain and once encrypted; whichever callback fires puts a word in the queue.
        val plainAndEncrypted = listOf(false, true).map { encrypted ->
            StoreAppletLoader(app, config, store.copy(apiServer = "http://127.0.0.1:${bare.port}", encryptServerData = encrypted))
                .requestAppletVersion("sample", "release", null, null, null, { answers.add("applet") }, { answers.add("error") })
            // Waits up to ten seconds for the callback; poll gives null if none came, which the
            // assertion below would then show.
            answers.poll(10, TimeUnit.SECONDS)
        }
        bare.shutdown()
        assertEquals(listOf("error", "error"), plainAndEncrypted)
    }

    @Test
    fun requestsAreSignedWithTheStoresSecretAndGzipBodiesArrive() {
        // A wrong secret makes the signature fail, and the store answers 401.
        assertEquals(401, StoreAppletLoader(app, config, store.copy(sdkSecret = "WRONG"))
            .loadAppletVersion("sample", "review", 1, null, null).error!!.httpStatusCode)
        // An empty key is refused the same way.
        assertEquals(401, applet(store.copy(sdkKey = "")).error!!.httpStatusCode)
        // the gray-release request is signed in its body
        assertEquals(401, applet(store.copy(sdkSecret = "WRONG")).error!!.httpStatusCode)
        val record = PrivateReportRecord(AppInfo("a", "1", "", "k", "2", null), DeviceInfo("d", "Android", "15", "b", "m", "1*1"),
            emptyList(), 1L, emptyMap())
        // The store config travels as JSON with apmServer pointed at the test server, and "gzip"
        // asks for a compressed body.
        val reply = AppletStoreApiProvider.getStoreApi()
            .getPrivateReportConfig(gSon.toJson(store.copy(apmServer = server.apiServer)), PrivateReportReq(record, PrivateReportExp("x")), "gzip").execute()
        assertTrue(reply.isSuccessful)
        // The server keeps each report body decompressed, so equality with the request's JSON
        // shows the gzip body arrived whole.
        assertEquals(gSon.toJson(PrivateReportReq(record, PrivateReportExp("x"))), server.reports.single())
    }

    @Test
    fun packagesDownloadOncePerUrlWithTheirMd5CheckedAndOnlyOldArchivesGo() {
        val applet = applet().value!!
        val downloader = AppletDownloader(app, config, store)
        // One count per callback, success or error, so the wait ends either way and the size check
        // then tells which happened.
        val latch = CountDownLatch(2)
        val files = mutableListOf<File>()
        val callback = object : FinCallback<File> {
            override fun onSuccess(result: File) { files.add(result); latch.countDown() }
            override fun onError(code: Int, error: String?) = latch.countDown()
            override fun onProgress(status: Int, info: String?) {}
        }
        // An archive for an older version 0.9.0 with md5 folder "old" under the same store, applet
        // and type, which removeOldArchives should delete.
        val old = File(AppletDirs.getAppArchivePath(app, "demo", "sample", "release", "0.9.0", "old"), "sample.zip")
        old.parentFile!!.mkdirs()
        old.writeText("old")
        downloader.downloadSubpackage(applet, applet.packages[1], callback)
        // The same package is asked for twice while the first request may still be running; both
        // callbacks must hand back the same file.
        downloader.downloadSubpackage(applet, applet.packages[1], callback)
        // Waits in 10 ms slices and idles the main looper between them so callbacks posted to it
        // can run.
        while (!latch.await(10, TimeUnit.MILLISECONDS)) shadowOf(Looper.getMainLooper()).idle()
        assertEquals(2, files.size)
        assertEquals(files[0], files[1])
        // Archives sit under type, version and the applet's fileMd5, then the package's filename.
        assertTrue(files[0].path.endsWith("release/1.0.0/${applet.fileMd5}/${applet.packages[1].filename}"))
        downloader.removeOldArchives(applet)
        // The older version's archive is gone while the current one stays.
        assertTrue(!old.exists() && files[0].exists())

        // An md5 that the downloaded file does not match makes downloadAppletSync return the
        // md5-failed message.
        applet.fileMd5 = "0".repeat(32)
        assertEquals(app.getString(com.syvonix.lib.applet.R.string.fin_applet_applet_md5_failed),
            downloader.downloadAppletSync(applet).error!!.error)
    }

    @Test
    fun aSubpackageNamedOutsideItsArchiveFolderIsRefused() {
        var code = 0
        // The filename climbs two folders up out of its archive folder.
        AppletDownloader(app, config, store).downloadSubpackage(applet().value!!,
            Package("sub", filename = "../../escape.zip", fileUrl = "${server.apiServer}/files/x.zip"),
            object : FinCallback<File> {
                override fun onSuccess(result: File) {}
                override fun onError(c: Int, error: String?) { code = c }
                override fun onProgress(status: Int, info: String?) {}
            })
        // The assertion follows the call directly, so the refusal must reach onError before
        // downloadSubpackage returns.
        assertEquals(11003, code)
    }

    @Test
    fun theBaseLibraryIsFetchedCheckedAndUnzippedPerStoreAndVersion() {
        // The fields the framework lookup is expected to need: id, version, type and groupId.
        val applet = FinApplet().apply { id = "sample"; version = "1.0.0"; appletType = "release"; groupId = "demo-organ" }
        // The synchronous fetch for store "demo" unpacks the base library into that store's folder
        // for version 1.0.0.
        val info = FrameworkManagerSync(app, config, store, null).getFrameworkInfo(applet, false).value!!
        assertEquals("1.0.0", info.version)
        assertTrue(File(AppletDirs.getFrameworkDir(app, "demo", "1.0.0"), "script/service.js").isFile)

        val latch = CountDownLatch(1)
        var version: String? = null
        // The asynchronous fetch uses store name "other", so it downloads into its own folders
        // instead of finding demo's.
        FrameworkManager(app, config, store.copy(storeName = "other")).fetchFramework(applet, false, { version = it.version; latch.countDown() }, { latch.countDown() })
        while (!latch.await(10, TimeUnit.MILLISECONDS)) shadowOf(Looper.getMainLooper()).idle()
        assertEquals("1.0.0", version)
        // Exactly one archive is left in the other store's archive folder.
        assertNotNull(File(AppletDirs.getFrameworkArchivesPath(app, "other")).listFiles()?.singleOrNull())
    }

    @Test
    fun aBaseLibraryThatWontUnzipFailsTheSyncFetchAsTheAsyncOne() {
        // the store serves its framework zip made under another password
        val files = StoreServer::class.java.getDeclaredField("filesDir").apply { isAccessible = true }.get(server) as File
        // zip4j writes an AES-encrypted entry under a password that differs from the one the SDK
        // unzips with.
        ZipFile(File(files, "framework-1.0.0.zip"), "wrong".toCharArray()).use {
            it.addFile(File("../stubs/store/framework/version.json"), ZipParameters().apply { isEncryptFiles = true; encryptionMethod = EncryptionMethod.AES })
        }
        val applet = FinApplet().apply { id = "sample"; version = "1.0.0"; appletType = "release"; groupId = "demo-organ" }
        // The synchronous path's error message, or null if it succeeded.
        val sync = FrameworkManagerSync(app, config, store, null).getFrameworkInfo(applet, false).error?.error

        val latch = CountDownLatch(1)
        var async: String? = null
        // Store "other" keeps the asynchronous fetch in its own folders; its error callback
        // records the message.
        FrameworkManager(app, config, store.copy(storeName = "other")).fetchFramework(applet, false, { latch.countDown() }, { async = it; latch.countDown() })
        while (!latch.await(10, TimeUnit.MILLISECONDS)) shadowOf(Looper.getMainLooper()).idle()
        assertEquals(app.getString(com.syvonix.lib.applet.R.string.fin_applet_framework_unzip_failed), async)
        // Both fetch paths report the same unzip-failed message.
        assertEquals(async, sync)
    }
}
