/*
 * Decides whether a URL that an applet loads, requests, downloads, uploads or opens as a socket is
 * allowed by the runtime domain configuration, and opens non-web URLs through intents. Each public
 * check funnels into checkDomain, which records the URL per type. It then applies, in order, the
 * skip flag, the local-applet exemption, blank-URL rejection, the blacklist, a ".*" whitelist
 * wildcard, and finally matching against the type's list merged with the whitelist.
 */
package com.syvonix.lib.applet.domain

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.webkit.URLUtil
import app.util.TextHelper
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.main.FinAppContext
import com.syvonix.lib.applet.rest.model.AppRuntimeDomain

class DomainChecker(
    private val appContext: FinAppContext,
    private val appRuntimeDomain: AppRuntimeDomain?,
    private val skipCheck: Boolean
) {

    /**
     * Holds the last URL passed to each check type, keyed by the type names used in the check
     * methods. It is written before any rule runs, so skipped and rejected URLs are recorded too.
     */
    private val checkedDomains = mutableMapOf<String, String?>()

    fun checkUrl(url: String?): DomainCheckResult {

        // isNetworkUrl is false for null and for anything that is not http or https, so those URLs
        // skip the business list entirely and count as legal.
        if (!URLUtil.isNetworkUrl(url)) {
            return DomainCheckResult.LEGAL
        }
        return checkDomain("business", appRuntimeDomain?.business?.domains, url)
    }

    fun checkDownloadUrl(url: String?): DomainCheckResult {
        return checkDomain("download", appRuntimeDomain?.service?.download, url)
    }

    fun checkRequestUrl(url: String?): DomainCheckResult {
        return checkDomain("request", appRuntimeDomain?.service?.request, url)
    }

    fun checkSocketUrl(url: String?): DomainCheckResult {
        return checkDomain("socket", appRuntimeDomain?.service?.socket, url)
    }

    fun checkUploadUrl(url: String?): DomainCheckResult {
        return checkDomain("upload", appRuntimeDomain?.service?.upload, url)
    }

    fun getCheckedDomain(type: String): String? {
        return checkedDomains[type]
    }

    private fun checkDomain(type: String, domains: List<String>?, url: String?): DomainCheckResult {
        TextHelper.traceAppend(StringBuilder("checkDomain : ").append(type).append(" ").append(domains).append(" "), url, "DomainChecker")
        checkedDomains[type] = url
        if (skipCheck) {
            return DomainCheckResult.LEGAL
        }

        // A local applet with no domain configuration at all is not restricted.
        if (appContext.isLocalApplet && appRuntimeDomain == null) {
            return DomainCheckResult.LEGAL
        }

        // The literal text "null" is treated like a missing URL.
        if (url.isNullOrBlank() || url == "null") {
            return DomainCheckResult.ILLEGAL_NOT_IN_DOMAIN_LIST
        }

        // Blacklist runs first, so a blacklisted prefix is rejected even under a ".*" whitelist.
        // Matching is by case-insensitive prefix, ignoring any user info in the URL; blank entries are ignored.
        appRuntimeDomain?.blacklist?.domains
            ?.firstOrNull { it.isNotBlank() && stripUserInfo(url).startsWith(it, ignoreCase = true) }?.apply {
                FinAppTrace.d("DomainChecker", "url in blacklist")
                return DomainCheckResult.ILLEGAL_IN_BLACKLIST
            }
        appRuntimeDomain?.whitelist?.domains?.also { whiteList ->
            if (whiteList.contains(".*")) {
                FinAppTrace.d("DomainChecker", "url is legal")
                return DomainCheckResult.LEGAL
            }
        }
        // Entries for the specific check type and whitelist entries are accepted alike; an empty
        // merged list rejects every URL.
        val domainList: List<String> = domains ?: listOf()
        val whiteList = appRuntimeDomain?.whitelist?.domains ?: listOf()
        val finalList = domainList + whiteList
        if (finalList.isEmpty()) {
            FinAppTrace.d("DomainChecker", "url not in domain list")
            return DomainCheckResult.ILLEGAL_NOT_IN_DOMAIN_LIST
        }
        if (finalList.firstOrNull { matchesDomain(url, it) } == null) {
            FinAppTrace.d("DomainChecker", "url not in domain list")
            return DomainCheckResult.ILLEGAL_NOT_IN_DOMAIN_LIST
        }
        FinAppTrace.d("DomainChecker", "url is legal")
        return DomainCheckResult.LEGAL
    }

    private fun matchesDomain(url: String, domain: String): Boolean {
        if (domain.isBlank() || !url.startsWith(domain)) {
            return false
        }
        // An entry with no parsable host, such as one written without a scheme, is accepted on the
        // prefix match alone.
        val domainHost = Uri.parse(domain).host ?: return true
        val urlHost = Uri.parse(url).host ?: return false
        return urlHost.equals(domainHost, ignoreCase = true)
    }

    private fun stripUserInfo(url: String): String {
        val userInfo = Uri.parse(url).encodedUserInfo ?: return url
        return url.replaceFirst("$userInfo@", "")
    }

    /**
     * Returns true once a tel, router-scheme, alipay, weixin or configured-scheme URL has been
     * handed to an intent, even if starting the activity failed; other URLs fall through to the
     * final rule.
     */
    fun openUrl(context: Context, url: String): Boolean {
        if (url.startsWith("tel:")) {
            try {
                context.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse(url)))
            } catch (e: Exception) {
                e.printStackTrace()
                FinAppTrace.e("DomainChecker", "start intent with url : $url failed, ${e.localizedMessage}")
            }
            return true
        }
        if (url.startsWith(context.getString(R.string.fin_applet_router_url_scheme)) ||
            url.startsWith("alipay") || url.startsWith("weixin")
        ) {
            try {
                val item = Intent().apply {
                    action = Intent.ACTION_VIEW
                    data = Uri.parse(url)
                }
                context.startActivity(item)
            } catch (e: Exception) {
                e.printStackTrace()
                FinAppTrace.e("DomainChecker", "start intent with url : $url failed, ${e.localizedMessage}")
            }
            return true
        }
        // Schemes from the app info take precedence over those in the config; only this branch
        // adds FLAG_ACTIVITY_NEW_TASK.
        val scheme = appContext.finAppInfo.schemes ?: appContext.finAppConfig.schemes
        scheme?.firstOrNull { url.startsWith(it) }?.apply {
            try {
                val item = Intent().setAction(Intent.ACTION_VIEW)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    .setData(Uri.parse(url))
                context.startActivity(item)
            } catch (e: Exception) {
                e.printStackTrace()
                FinAppTrace.e("DomainChecker", "start intent with url : $url failed, ${e.localizedMessage}")
            }
            return true
        }

        // For the remaining URLs, this is true for any that neither start with "http" nor equal
        // "about:blank", and false for http(s) URLs and "about:blank".
        return !url.startsWith("http") && url != "about:blank"
    }

    companion object {


    }
}
