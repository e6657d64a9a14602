/*
 * Starts the applet's first page once the service is up. It hides the loading and failure layouts,
 * then takes either a first-launch path or a relaunch path chosen by isReLaunch. Both paths store
 * a deep copy of the start parameters on containerDelegate and build a JSON route from the page
 * URL, query and referrer info. Building the route also publishes an appLaunch or reLaunch event.
 * On a relaunch over an existing page that has no new target, the code reports a hot start
 * instead.
 */
package com.syvonix.lib.applet.main.servicestate

import android.view.View
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.display.JsonUtils
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import org.json.JSONObject
import java.net.URLEncoder

internal class AppLaunchState(activity: FinAppHomeActivity, private val isReLaunch: Boolean) : BaseServiceState(activity) {

    companion object {}

    override fun onCreate() {
        super.onCreate()
        hideLayoutsAndLaunch()
    }

    private fun hideFailureLayout() {
        loadingPage.failureLayout.visibility = View.GONE
    }

    private fun hideLoadingLayout() {
        loadingPage.loadingLayout.visibility = View.GONE
    }

    /**
     * The overlays are hidden before any route is built, so the page content is visible once it
     * opens.
     */
    private fun hideLayoutsAndLaunch() {
        hideLoadingLayout()
        hideFailureLayout()
        val startParams = finAppInfo.startParams
        if (isReLaunch) {
            launchWithStartParams(startParams)
        } else {
            launchPage(startParams)
        }
    }

    private fun launchWithStartParams(startParams: FinAppInfo.StartParams?) {
        val pageUrl: String? = startParams?.pageURL
        val launchParams: String? = startParams?.launchParams
        val referrerInfo: JsonElement? = startParams?.referrerInfo

        // The lambda defers the work so the branches below can choose whether it runs. It builds
        // the route with isReLaunch=true, which publishes reLaunch. It posts onServiceReadyDone
        // only for a non-empty route. For example, a blank pageUrl, blank launchParams and null
        // referrerInfo give an empty route and no post.
        val launch = {
            containerDelegate.startParams = startParams?.deepCopy()
            val route = buildPageRoute(pageUrl, launchParams, referrerInfo, true)
            if (route.entrySet().size > 0) {
                eventQueueManager.notifyServiceSubscribeHandler(
                    "onServiceReadyDone",
                    route.toString(),
                    0
                )
            }
        }

        // With no page currently shown, the relaunch always opens. Otherwise it opens only when
        // the params name a page, carry launch params or have non-empty referrerInfo; in every
        // other case a hot start is reported.
        if (container.currentPageManager?.currentPageInfo == null) {
            launch()
        } else {
            if (startParams == null) {
                reportHotStart(null)
            } else {
                if (pageUrl.isNullOrBlank() && launchParams.isNullOrBlank() && JsonUtils.isEmpty(referrerInfo)) {
                    reportHotStart(null)
                } else {
                    launch()
                }
            }
        }
    }

    /**
     * Null params publish appLaunch with the root path and open a page with a null route. Non-null
     * params get their appLaunch event from buildPageRoute.
     */
    private fun launchPage(params: FinAppInfo.StartParams?) {
        containerDelegate.startParams = params?.deepCopy()
        val page = params?.run {
            buildPageRoute(pageURL, launchParams, referrerInfo)
        } ?: run {
            dispatchServiceEvent("appLaunch", appConfig.rootPath)
            null
        }
        eventQueueManager.openPage(page?.toString(), false)
    }

    /**
     * Both callers pass null, so enterPage always receives an empty string. A page core with a
     * stored error is routed to enterPageError instead.
     */
    private fun reportHotStart(value: String?) {
        pageManager?.launchFlag = false
        val currentPageCore = container.currentPageManager?.currentPageInfo?.currentPageCore
        val error = currentPageCore?.error
        if (currentPageCore != null && error != null) {
            eventQueue.enterPageError(currentPageCore, error)
        } else {
            eventQueue.enterPage("hot_start", value.orEmpty())
        }
    }

    private fun dispatchServiceEvent(event: String, url: String) {
        container.publishEvent(
            event,
            JSONObject()
                .put("url", url)
                .toString(), true, null
        )
    }

    /**
     * A blank pagePath launches the root path and leaves both route.path and showBackToHomePage
     * untouched. Otherwise "/pages/a" becomes "pages/a.html", route.path is set to "pages/a", and
     * the back-to-home flag is set when that page is not the root.
     */
    private fun buildPageRoute(
        pagePath: String?,
        query: String?,
        referrerInfo: JsonElement?,
        isReLaunch: Boolean = false
    ): JsonObject {
        val route = JsonObject()
        val path = run {
            if (pagePath.isNullOrBlank()) {
                // 如果url为空，则启动到首页
                appConfig.rootPath
            } else {
                var page = pagePath
                if (page.startsWith("/")) {
                    page = page.substring(1)
                }
                if (!page.endsWith(".html")) {
                    page = page + ".html"
                }
                route.addProperty("path", page.removeSuffix(".html"))
                appConfig.showBackToHomePage = !appConfig.isRootPath(page)
                page
            }
        }

        // The whole query string is URL-encoded, separators included, so "a=1&b=2" is published as
        // "?a%3D1%26b%3D2". A null query adds nothing, while an empty query still adds a "?".
        val encodedQuery = query?.let { "?" + URLEncoder.encode(it) }.orEmpty()
        val url = StringBuilder().append(path).append(encodedQuery).toString()
        if (isReLaunch) {
            dispatchServiceEvent("reLaunch", url)
        } else {
            dispatchServiceEvent("appLaunch", url)
        }

        // Pairs are split on "&" and kept only when "=" is neither the first nor the last
        // character. For example, "a=1&b=&=c&d" yields only {"a":"1"}. Values are not URL-decoded.
        if (!query.isNullOrBlank()) {
            val params = JsonObject()
            query.split("&").forEach {
                val index = it.indexOf("=")
                if (index > 0 && index < it.length - 1) {
                    params.addProperty(it.substring(0, index), it.substring(index + 1))
                }
            }
            route.add("query", params)
        }

        if (referrerInfo != null) {
            route.add("referrerInfo", referrerInfo)
        }

        return route
    }
}
