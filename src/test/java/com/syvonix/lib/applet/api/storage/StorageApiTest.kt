/*
 * Checks the applet's storage API end to end through the harness, starting a fresh store server
 * before each test and stopping it after. Each test launches the sample applet and calls the
 * storage APIs in their async form via call and their sync form via callSync, reading errMsg, data
 * and info fields from the JSON each returns. The first test walks set, get, info, remove and
 * clear in both forms. The second restarts the applet to show values persist, and only for the
 * userId configured when the applet starts.
 */
package com.syvonix.lib.applet.api.storage

import com.syvonix.lib.applet.Harness
import com.syvonix.lib.applet.Harness.call
import com.syvonix.lib.applet.Harness.callSync
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.store.StoreServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class StorageApiTest {

    /**
     * The Robolectric application, from which every applet in these tests is started.
     */
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var store: StoreServer

    @Before
    fun startStore() {
        store = Harness.startStore()
    }

    @After
    fun stopStore() = store.stop()

    @Test
    fun theAppletStoresKeysAndValues() {
        val applet = Harness.startApplet(app)
        // A successful call answers errMsg "<api>:ok", here "setStorage:ok".
        assertEquals("setStorage:ok", call(applet, "setStorage", """{"key":"k","data":"v","dataType":"String"}""").getString("errMsg"))
        val got = call(applet, "getStorage", """{"key":"k"}""")
        assertEquals("v", got.getString("data"))
        assertEquals("String", got.getString("dataType"))
        // Object data goes in as a JSON string, and getStorageSync hands back that same string.
        assertEquals("setStorageSync:ok", callSync(applet, "setStorageSync", """{"key":"n","data":"{\"a\":1}","dataType":"Object"}""").getString("errMsg"))
        assertEquals("{\"a\":1}", callSync(applet, "getStorageSync", """{"key":"n"}""").getString("data"))
        val info = call(applet, "getStorageInfo")
        assertEquals(setOf("k", "n"), info.getJSONArray("keys").let { keys -> (0 until keys.length()).map { keys.getString(it) }.toSet() })
        // With the keys k and n stored, the info reports a currentSize of 1 and the limitSize of
        // 10240.
        assertEquals(1, info.getInt("currentSize"))
        assertEquals(10240, info.getInt("limitSize"))

        assertEquals("removeStorage:ok", call(applet, "removeStorage", """{"key":"k"}""").getString("errMsg"))
        // After the removal both get forms fail with "data not found" rather than returning an
        // empty value.
        assertEquals("getStorage:fail data not found", call(applet, "getStorage", """{"key":"k"}""").getString("errMsg"))
        assertEquals("getStorageSync:fail data not found", callSync(applet, "getStorageSync", """{"key":"k"}""").getString("errMsg"))
        // A call with no key fails before anything is stored.
        assertEquals("setStorage:fail key is empty", call(applet, "setStorage", """{"data":"v"}""").getString("errMsg"))
        assertEquals("removeStorageSync:ok", callSync(applet, "removeStorageSync", """{"key":"n"}""").getString("errMsg"))
        // Re-adds k so that clearStorage has an entry to remove.
        call(applet, "setStorage", """{"key":"k","data":"v"}""")
        assertEquals("clearStorage:ok", call(applet, "clearStorage").getString("errMsg"))
        assertEquals(0, callSync(applet, "getStorageInfoSync").getJSONArray("keys").length())
        callSync(applet, "setStorageSync", """{"key":"k","data":"v"}""")
        assertEquals("clearStorageSync:ok", callSync(applet, "clearStorageSync").getString("errMsg"))
        assertEquals(0, call(applet, "getStorageInfo").getInt("currentSize"))
    }

    @Test
    fun valuesSurviveARestartOfTheAppletForTheirUserOnly() {
        // The shared client configuration: the userId set here applies to every applet started
        // afterwards.
        val config = FinAppClient.finAppConfig!!
        config.userId = "alice"
        val first = Harness.startApplet(app)
        call(first, "setStorage", """{"key":"k","data":"kept"}""")
        // Finishing the first applet makes the next startApplet a true restart, not a reuse.
        first.finish()

        assertEquals("kept", call(Harness.startApplet(app), "getStorage", """{"key":"k"}""").getString("data"))
        // Under a different user the same key is not found, so stored values are kept per user.
        config.userId = "bob"
        assertEquals("getStorage:fail data not found", call(Harness.startApplet(app), "getStorage", """{"key":"k"}""").getString("errMsg"))
    }
}
