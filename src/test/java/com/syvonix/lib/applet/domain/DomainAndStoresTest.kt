/*
 * Tests two things. The first is DomainChecker's verdict for each kind of URL against the per-kind
 * lists, blacklist and whitelist of an AppRuntimeDomain. The second is that each store from
 * StoreManager keeps its data on disk. checker builds the checker over a proxied FinAppContext
 * that answers only isLocalApplet. freshStores clears StoreManager's singleton, so each run block
 * works with a newly built manager that can only see what the blocks before it saved.
 */
package com.syvonix.lib.applet.domain

import com.syvonix.lib.applet.db.entity.DomainCrt
import com.syvonix.lib.applet.db.entity.FinApplet
import com.syvonix.lib.applet.db.entity.RenderingCache
import com.syvonix.lib.applet.db.entity.ReportEvent
import com.syvonix.lib.applet.domain.DomainCheckResult.ILLEGAL_IN_BLACKLIST
import com.syvonix.lib.applet.domain.DomainCheckResult.ILLEGAL_NOT_IN_DOMAIN_LIST
import com.syvonix.lib.applet.domain.DomainCheckResult.LEGAL
import com.syvonix.lib.applet.filestore.StoreManager
import com.syvonix.lib.applet.main.FinAppContext
import com.syvonix.lib.applet.rest.model.AppRuntimeDomain
import com.syvonix.lib.applet.rest.model.AppRuntimeDomain.DomainList
import com.syvonix.lib.applet.rest.model.PrivacySetting
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.lang.reflect.Proxy

@RunWith(RobolectricTestRunner::class)
class DomainAndStoresTest {

    private val app = RuntimeEnvironment.getApplication()

    private fun checker(domain: AppRuntimeDomain?, local: Boolean = false, skip: Boolean = false): DomainChecker {
        // A dynamic proxy implements FinAppContext: isLocalApplet returns local, and every other
        // method returns null.
        val context = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(FinAppContext::class.java)) { _, m, _ ->
            if (m.name == "isLocalApplet") local else null
        } as FinAppContext
        return DomainChecker(context, domain, skip)
    }

    @Test
    fun eachKindOfUrlIsCheckedAgainstItsOwnListTheWhitelistAndTheBlacklist() {
        // Each of the web, api, dl, ws and up hosts is in exactly one list. The
        // api.example/private path and all.example fill the last two lists, which the checks below
        // treat as the blacklist and the whitelist.
        val lists = AppRuntimeDomain(
            AppRuntimeDomain.Business(listOf("https://web.example")),
            AppRuntimeDomain.Service(listOf("https://dl.example"), listOf("https://api.example"),
                listOf("wss://ws.example"), listOf("https://up.example")),
            DomainList(listOf("https://api.example/private")),
            DomainList(listOf("https://all.example"))
        )
        val checker = checker(lists)
        // The kinds follow the same order as urls, so check i's own URL is urls[i] and i == j
        // marks the match.
        val kinds = listOf(checker::checkUrl, checker::checkRequestUrl, checker::checkDownloadUrl,
            checker::checkSocketUrl, checker::checkUploadUrl)
        val urls = listOf("https://web.example/a", "https://api.example/b", "https://dl.example/c", "wss://ws.example/d", "https://up.example/e")
        kinds.forEachIndexed { i, check ->
            // business checks only http(s) URLs
            urls.forEachIndexed { j, url ->
                assertEquals("$i $url", if (i == j || (i == 0 && !url.startsWith("http"))) LEGAL else ILLEGAL_NOT_IN_DOMAIN_LIST, check(url))
            }
            // A whitelisted host passes every kind of check.
            assertEquals(LEGAL, check("https://all.example/x"))
        }
        // a longer host that starts like a listed one is not that domain
        assertEquals(ILLEGAL_NOT_IN_DOMAIN_LIST, checker.checkRequestUrl("https://api.example.evil.org/b"))
        // The blacklist entry includes a path, so a URL under that path is refused even though its
        // host is in the request list.
        assertEquals(ILLEGAL_IN_BLACKLIST, checker.checkRequestUrl("https://api.example/private/x"))
        // A string that is not a URL is refused as not listed.
        assertEquals(ILLEGAL_NOT_IN_DOMAIN_LIST, checker.checkRequestUrl("null"))

        // ".*" admits everything but the blacklist
        val open = checker(AppRuntimeDomain(blacklist = DomainList(listOf("https://bad.example")), whitelist = DomainList(listOf(".*"))))
        assertEquals(LEGAL, open.checkSocketUrl("wss://any.example"))
        assertEquals(ILLEGAL_IN_BLACKLIST, open.checkSocketUrl("https://bad.example/x"))
        // no lists: nothing passes, unless the applet is local or checks are off
        assertEquals(ILLEGAL_NOT_IN_DOMAIN_LIST, checker(null).checkRequestUrl("https://api.example"))
        assertEquals(LEGAL, checker(null, local = true).checkRequestUrl("https://api.example"))
        assertEquals(LEGAL, checker(lists, skip = true).checkRequestUrl("https://other.example"))
    }

    /** A new StoreManager, as a new process of the app gets. */
    private fun freshStores(): StoreManager {
        // Nulls the private static instance so that getInstance builds a new manager, which can
        // then only read what was persisted.
        StoreManager::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        return StoreManager.getInstance(app)
    }

    /**
     * Only the id differs between events, and the load's order is checked by it.
     */
    private fun reportEvent(id: String) = ReportEvent(id, "x", "page_show", 1L, "sample", "1.0.0", 0, false, "1.0.0", "organ", "{}")

    @Test
    fun theStoresKeepWhatIsSavedAcrossANewInstanceAndClear() {
        freshStores().run {
            getAppletStore().save(FinApplet().apply { id = "sample"; version = "1.0.0" })
            getUsedAppletStore().add(FinApplet().apply { id = "sample"; numberUsed = 2 }, "user")
            // This store is saved under https, read under http and cleared under the bare host and
            // port; the test expects all three to reach the same store.
            getReportStore("https://127.0.0.1:1").apply { addEvent(reportEvent("e1")); addEvent(reportEvent("e2")) }
            getPrivacySettingStore().save(PrivacySetting("sample"))
            getRenderingCacheStore().save(RenderingCache("sample"))
            getOrganStore("organ").apply {
                put(DomainCrt("organ", "https://a.example", "01", false))
                put(DomainCrt("organ", "https://b.example", "02", false))
                // A second put for a.example replaces the first, and the load expects b before a
                // with crt 03, so the replaced entry moves to the end.
                put(DomainCrt("organ", "https://a.example", "03", true))
            }
        }
        freshStores().run {
            assertEquals("1.0.0", getAppletStore().load("sample")!!.version)
            assertEquals(listOf("sample", 2, "user"), getUsedAppletStore().loadAll()!!.single().run { listOf(id, numberUsed, userId) })
            assertEquals(listOf("e1", "e2"), getReportStore("http://127.0.0.1:1").loadAll()!!.map { it.id })
            assertEquals("sample", getPrivacySettingStore().load("sample")!!.appId)
            assertEquals("sample", getRenderingCacheStore().load("sample")!!.id)
            assertEquals(listOf("https://b.example" to "02", "https://a.example" to "03"),
                getOrganStore("organ").loadAll()!!.map { it.domain to it.crt })

            getAppletStore().clear()
            getUsedAppletStore().clear()
            getReportStore("127.0.0.1:1").clear()
            getPrivacySettingStore().clear()
            getRenderingCacheStore().clear()
            // removeById takes the domain as the id.
            getOrganStore("organ").removeById("https://b.example")
        }
        freshStores().run {
            assertNull(getAppletStore().load("sample"))
            // A cleared store loads null, not an empty list.
            assertNull(getUsedAppletStore().loadAll())
            assertNull(getReportStore("127.0.0.1:1").loadAll())
            assertNull(getPrivacySettingStore().load("sample"))
            assertNull(getRenderingCacheStore().load("sample"))
            assertEquals(listOf("https://a.example"), getOrganStore("organ").loadAll()!!.map { it.domain })
            // An appended certificate is seen by the next load.
            getOrganStore("organ").append(DomainCrt("organ", "https://c.example", "04", false))
            assertEquals(listOf("https://a.example", "https://c.example"), getOrganStore("organ").loadAll()!!.map { it.domain })
        }
    }
}
