/*
 * Reports app, device and server-domain details to the APM URL from the license config, but only
 * when their JSON differs from what was last reported. reportIfChanged checks the license switches
 * and the store state, builds the record and compares it with the JSON kept in preferences. If it
 * differs, sendRecord posts it asynchronously through one shared callback. That callback stores
 * the new JSON only after a 200 response to the most recent request, so failed or outdated reports
 * are tried again on a later call.
 */
package com.syvonix.lib.applet.report

import android.app.Application
import android.os.Build
import android.util.Log
import android.webkit.URLUtil
import com.syvonix.finochat.sdkcore.client.FinoChatSDKCoreClient
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinAppTrace
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import com.syvonix.lib.applet.base.display.RequestBuilder
import com.syvonix.lib.applet.modules.common.DeviceManager
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.modules.report.model.CommonAppInfo
import com.syvonix.lib.applet.modules.report.model.CommonDeviceInfo
import com.syvonix.lib.applet.modules.report.model.CommonReportRecord
import com.syvonix.lib.applet.modules.report.model.EnvInfo
import com.syvonix.lib.applet.modules.store.FinStore
import com.syvonix.lib.applet.net.ApiSignature
import com.syvonix.lib.applet.rest.model.CommonReportReq
import com.syvonix.lib.applet.utils.AppInfoUtils
import com.syvonix.lib.applet.utils.PreferenceProperty
import java.io.IOException
import java.util.concurrent.TimeUnit

class CommonReporter(
    private val application: Application,
    finAppConfig: FinAppConfig,
    private val finStore: FinStore
) {

    /**
     * The preference delegate below reads apiServer while it is built, so this lazy value is in
     * fact resolved during construction.
     */
    private val finStoreConfig by lazy { finStore.getFinStoreConfig() }

    // JSON of the last record that was reported successfully, kept per API server
    private var lastCommonReportData by
        PreferenceProperty(application, "${finStoreConfig.apiServer}_lastCommonReportData", "")

    private val mediaTypeJson by lazy { MediaType.parse("application/json; charset=utf-8") }
    private val httpClient: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .build()
    private var currentCall: Call? = null

    fun reportIfChanged() {
        val commonStore = finStore.getCommonStore()
        val licenseConfigInfo = commonStore.getLicenseConfig()?.config
        // Only an explicit false stops here; a missing config passes on and then fails the URL
        // check, because its URL is null.
        if (licenseConfigInfo?.openCommonAPM == false) {
            return
        }
        val commonReportUrl = licenseConfigInfo?.commonAPMUrl
        // isNetworkUrl returns false for null and for anything other than http or https URLs.
        if (!URLUtil.isNetworkUrl(commonReportUrl)) {
            return
        }
        if (!commonStore.isEnabled()) {
            return
        }

        val currentInfo = buildRecord(commonReportUrl ?: "")
        val currentInfoJson = gSon.toJson(currentInfo)
        // On the first run the stored value is the empty default, so any record is sent.
        if (currentInfoJson == lastCommonReportData) {
            FinAppTrace.d(TAG, "common info does not change")
            return
        }

        sendRecord(currentInfo)
    }

    private fun buildRecord(url: String): CommonReportRecord {
        val domain = when {
            url.startsWith("http://") -> "http://" + url.removePrefix("http://")
                .substringBefore("/")
            url.startsWith("https://") -> "https://" + url.removePrefix("https://")
                .substringBefore("/")
            else -> url
        }
        val app_info = CommonAppInfo(
            AppInfoUtils.getAppVersion(application) ?: "", "2.39.5"
        )
        val device_info = CommonDeviceInfo(
            DeviceManager(application).getDeviceId(), Build.MODEL, "Android", Build.VERSION.RELEASE
        )
        val envInfo = EnvInfo(domain)
        return CommonReportRecord(app_info, device_info, envInfo)
    }

    /**
     * Cancelling the previous call keeps at most one report in flight from this reporter.
     */
    fun sendRecord(commonInfo: CommonReportRecord) {
        FinAppTrace.d(TAG, "report commonInfo : $commonInfo")
        currentCall?.cancel()
        // The key set depends on cryptType; a missing secret becomes an empty string and is still
        // used for signing.
        val keys = loadSdkKeys()
        val sdkKey = keys["key"]
        val secret = keys["secret"] ?: ""
        // The signing parameters added by RequestBuilder come from the store config, not from the
        // keys loaded above.
        val request = RequestBuilder.attachSignParams(
            Request.Builder(), finStoreConfig.sdkKey,
            finStoreConfig.fingerprint, finStoreConfig.cryptType
        )
            .url("${commonInfo.env_info.domain}/api/v1/mop/runtime/data-report/apm/common")
            .post(
                RequestBody.create(
                    mediaTypeJson, gSon.toJson(CommonReportReq(commonInfo)
                        .apply {
                            // The signature covers the request's own timestamp and uuid together
                            // with the secret.
                            sign = ApiSignature.sign(
                                secret,
                                finStoreConfig.cryptType,
                                "timestamp=${timestamp}",
                                "uuid=${uuid}",
                                "secret=${secret}"
                            )
                        })
                )
            )
            .build()
        // withRecord runs before enqueue, so the shared callback already points at this request
        // when any response can arrive.
        currentCall = httpClient
            .newCall(request)
            .apply { enqueue(reportCallback.withRecord(request, commonInfo)) }
    }

    private fun loadSdkKeys(): Map<String, String> {
        return FinoChatSDKCoreClient.getInstance().finoLicenseService()
            .run {
                when (finStoreConfig.cryptType) {
                    "SM" -> sdkKeyBySMx
                    else -> sdkKey
                }
            }
    }

    /**
     * A single callback serves every call; record and sentRequest are only read or written while
     * holding its lock.
     */
    private val reportCallback =
        object : Callback {
            private var record: CommonReportRecord? = null
            // Identity with call.request() tells the latest request apart from earlier, cancelled
            // ones.
            private var sentRequest: Request? = null

            // Remembers the record so it can be persisted once the report succeeds
            fun withRecord(
                request: Request,
                commonReportRecord: CommonReportRecord
            ): Callback {
                synchronized(this) {
                    this.record = commonReportRecord
                    this.sentRequest = request
                }
                return this
            }

            // Nothing is stored on failure, so the same record counts as changed on the next
            // reportIfChanged.
            override fun onFailure(call: Call, e: IOException) {
                FinAppTrace.e("CommonReporter", "okHttpCallback : ${e.localizedMessage}")
            }

            override fun onResponse(call: Call, response: Response) {
                // Closing releases the connection at once; code() stays readable after that.
                response.close()
                // Anything other than 200 from code() is logged, and the stored JSON is left
                // unchanged.
                if (response.code() != 200) {
                    Log.e(TAG, response.toString())
                    return
                }
                FinAppTrace.d(TAG, "report succeed")
                synchronized(this) {
                    // Without this check, a late success from an older call could store the newer
                    // record's JSON before that record had been confirmed.
                    if (call.request() === sentRequest) {
                        lastCommonReportData = gSon.toJson(record)
                    }
                }
            }

        }

    companion object {
        private const val TAG = "CommonReporter"
    }
}
