/*
 * Keeps the server-provided reporting configuration as JSON in preferences, under a key built from
 * the store's apiServer, and refreshes it from the store API when it is missing or older than a
 * day. checkReportConfigCache is the entry point: it either answers from the cache or calls
 * fetchReportConfig. The Retrofit callback in fetchReportConfig converts the ReportConfig into a
 * ReportConfigCache through updateReportConfigCache and reads it back through
 * getReportConfigCache. A network or server failure writes the default configuration instead, so a
 * failed request still ends in onConfigReady.
 */
package com.syvonix.lib.applet.report

import android.app.Application
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.client.FinStoreConfig
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import com.syvonix.lib.applet.modules.common.DeviceManager
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.modules.report.model.ReportConfigCache
import com.syvonix.lib.applet.modules.store.FinStore
import com.syvonix.lib.applet.net.api.AppletStoreApiProvider
import com.syvonix.lib.applet.rest.model.ApiResponse
import com.syvonix.lib.applet.rest.model.ReportConfig
import com.syvonix.lib.applet.rest.model.getResponseError
import com.syvonix.lib.applet.utils.PreferenceProperty

internal class ReportConfigManager(
    private val application: Application,
    private val finStore: FinStore
) {
    private val finStoreConfig: FinStoreConfig by lazy {
        finStore.getFinStoreConfig()
    }
    private val deviceManager: DeviceManager by lazy { DeviceManager(application) }

    /**
     * Backed by a preference whose key is fixed at construction from apiServer; every read parses
     * the JSON again and every assignment rewrites the stored string.
     */
    private var reportConfigCacheString by PreferenceProperty(application, "${finStore.getFinStoreConfig().apiServer}_reportConfigCache", "")

    /**
     * Returns the parsed cache, or a default with cacheTime -1 when parsing yields null, and
     * writes the result back in both cases. The -1 makes the next checkReportConfigCache treat the
     * cache as stale and fetch again.
     */
    private fun getReportConfigCache(): ReportConfigCache {
        val reportConfigCache = ReportConfigCache.fromJson(reportConfigCacheString)
        FinAppTrace.d(TAG, "getReportConfigCache reportConfigCache : $reportConfigCache")
        val reportConfigCacheCopy = reportConfigCache ?: createDefaultCache()
        reportConfigCacheString = reportConfigCacheCopy.toJson()
        FinAppTrace.d(TAG, "getReportConfigCache reportConfigCacheString : $reportConfigCacheString")
        return reportConfigCacheCopy
    }

    /**
     * Asynchronous: onConfigReady is called later from the Retrofit callback, after the preference
     * has been updated.
     */
    private fun fetchReportConfig(callback: ConfigCallback) {
        val restClient = AppletStoreApiProvider.getStoreApi()
        val getReportConfig = restClient.getReportConfig(
            gSon.toJson(finStoreConfig),
            deviceManager.getDeviceId()
        )

        getReportConfig.enqueue(object : Callback<ApiResponse<ReportConfig>> {
            override fun onResponse(call: Call<ApiResponse<ReportConfig>>, response: Response<ApiResponse<ReportConfig>>) {
                // is response successful?
                if (response.isSuccessful) {
                    val apiResponse = response.body() as ApiResponse<ReportConfig>
                    FinAppTrace.d(TAG, "getReportConfig success")
                    val reportConfig = apiResponse.data
                    // A null data field leaves the stored JSON untouched, so the callback then
                    // receives the previous cache or a newly created default.
                    updateReportConfigCache(reportConfig)
                    callback.onConfigReady(getReportConfigCache())
                } else {
                    FinAppTrace.d("RestUtil", "response is not successful:${response}")
                    val errorBody = response.errorBody()?.string()
                    // 优先使用服务端返回的非空错误信息
                    val errorMessage = getResponseError(errorBody)?.error?.let {
                        if (it.isBlank()) errorBody else it
                    } ?: errorBody
                    val exception = Throwable(errorMessage)
                    FinAppTrace.e(TAG, "getReportConfig error : ${exception.localizedMessage}")

                    // 报错使用默认配置
                    updateReportConfigCache(createDefaultReportConfig())
                    callback.onConfigReady(getReportConfigCache())
                }
            }

            override fun onFailure(call: Call<ApiResponse<ReportConfig>>, t: Throwable) {
                FinAppTrace.d("RestUtil", "request onFailure:${t.localizedMessage}")
                FinAppTrace.e(TAG, "getReportConfig error : ${t.localizedMessage}")

                // 报错使用默认配置
                updateReportConfigCache(createDefaultReportConfig())
                callback.onConfigReady(getReportConfigCache())
            }
        })
    }

    fun checkReportConfigCache(callback: ConfigCallback) {
        val reportConfigCache = ReportConfigCache.fromJson(reportConfigCacheString)
        FinAppTrace.d(TAG, "checkReportConfigCache reportConfigCache : ${reportConfigCache}")
        if (reportConfigCache == null) {
            fetchReportConfig(callback)
        } else {
            val cacheTime = reportConfigCache.cacheTime
            // 24 * 60 * 60 * 1000 = 86,400,000 ms. A cacheTime of -1 is older than that on any
            // real clock, while a cacheTime in the future keeps the cache fresh.
            if ((System.currentTimeMillis() - cacheTime) > 24 * 60 * 60 * 1000) {
                fetchReportConfig(callback)
            } else {
                // A fresh cache is answered synchronously on the caller's thread, without
                // rewriting the preference.
                callback.onConfigReady(reportConfigCache)
            }
        }
    }

    /**
     * A null config is ignored and leaves the stored cache as it was.
     */
    fun updateReportConfigCache(reportConfig: ReportConfig?) {
        FinAppTrace.d(TAG, "updateReportConfigCache reportConfig : $reportConfig")
        reportConfig ?: return

        // Only an explicit true enables reporting; a missing field gives false, unlike the true in
        // createDefaultCache.
        val reportable = reportConfig.reportable == true
        val reportCountThreshold = reportConfig.reportCountThreshold ?: 100
        // Server values are in seconds and kilobytes. For example, reportInterval 3600 becomes
        // 3,600,000 ms, and reportMsgSizeThreshold 10 becomes 10,240 bytes.
        val reportInterval = reportConfig.reportInterval?.times(1000) ?: 12 * 60 * 60 * 1000
        val reportMsgSizeThreshold = reportConfig.reportMsgSizeThreshold?.times(1024) ?: 10 * 1024
        // Null entries are dropped, but an empty list stays empty and does not fall back to
        // applet_start.
        val reportMsgTypes = reportConfig.reportMsgTypes?.filterNotNull() ?: listOf("applet_start")
        val cacheTime = System.currentTimeMillis()

        val cacheCopy = ReportConfigCache(
            reportable = reportable,
            reportCountThreshold = reportCountThreshold,
            reportInterval = reportInterval,
            reportMsgSizeThreshold = reportMsgSizeThreshold,
            reportMsgTypes = reportMsgTypes,
            cacheTime = cacheTime
        )

        val cacheString = cacheCopy.toJson()
        FinAppTrace.d(TAG, "updateReportConfigCache reportConfigCacheString : $cacheString")
        reportConfigCacheString = cacheString
    }

    private fun createDefaultCache(): ReportConfigCache {
        return ReportConfigCache(
            reportable = true, reportCountThreshold = 100,
            reportInterval = 12 * 60 * 60 * 1000,
            reportMsgSizeThreshold = 10 * 1024,
            reportMsgTypes = listOf("applet_start"),
            cacheTime = -1L
        )
    }

    /**
     * Uses server units, seconds and kilobytes, so after conversion it matches createDefaultCache:
     * 43,200 s gives 43,200,000 ms and 10 KB gives 10,240 bytes, but cacheTime becomes the current
     * time instead of -1.
     */
    private fun createDefaultReportConfig(): ReportConfig {
        return ReportConfig(
            reportable = true,
            reportCountThreshold = 100,
            reportInterval = 12 * 60 * 60,
            reportMsgSizeThreshold = 10,
            reportMsgTypes = listOf("applet_start")
        )
    }

    /**
     * Receives the cache either right away or later from the network callback.
     */
    interface ConfigCallback {
        fun onConfigReady(cache: ReportConfigCache)
    }

    companion object {
        private const val TAG = "PrivateReportConfig"
    }
}
