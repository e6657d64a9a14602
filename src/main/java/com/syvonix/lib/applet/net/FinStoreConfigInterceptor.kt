/*
 * Rewrites outgoing API requests using a store config that callers pass as JSON in a private
 * header, which is removed before the request is sent. If the header parses, the URL base is
 * swapped for the config's API server, or its APM server for APM reports, and sign parameters come
 * from the config's key, fingerprint and crypt type; otherwise default sign parameters are
 * attached. Every request also gets a lang header from the default locale.
 */
package com.syvonix.lib.applet.net

import com.syvonix.lib.applet.base.display.RequestBuilder
import com.syvonix.lib.applet.client.FinStoreConfig
import okhttp3.HttpUrl
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response
import com.syvonix.lib.applet.modules.common.gSon

import java.util.Locale

internal class FinStoreConfigInterceptor : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val finAppRequestBuilder = request.newBuilder()
        val finAppStoreConfigJson = request.header("fin-applet-store-config-json")
        // A missing header makes Gson return null and malformed JSON is caught, so both cases take
        // the default signing path.
        val finAppStoreConfig = try {
            gSon.fromJson(finAppStoreConfigJson, FinStoreConfig::class.java)
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
        finAppRequestBuilder.removeHeader("fin-applet-store-config-json")
        val requestBuilder: Request.Builder
        if (finAppStoreConfig == null) {
            requestBuilder = RequestBuilder.attachSignParams(finAppRequestBuilder)
        } else {
            val encodedPath = request.url().encodedPath()
            val apiServer: String? = if (encodedPath.contains("runtime/data-report/apm/private")) {
                // apm 数据上报使用apm_server
                finAppStoreConfig.apmServer
            } else {
                finAppStoreConfig.apiServer
            }
            if (apiServer != null && apiServer.isNotEmpty()) {
                val originalUrl = request.url().toString()
                val originalBaseUrl = originalUrl.substringBefore("/api/v1/mop/", originalUrl.substringBefore("/api/v2/mop/"))
                val newUrl = HttpUrl.get(originalUrl.replace(originalBaseUrl, apiServer))
                requestBuilder =
                    RequestBuilder.attachSignParams(
                        finAppRequestBuilder,
                        finAppStoreConfig.sdkKey,
                        finAppStoreConfig.fingerprint,
                        finAppStoreConfig.cryptType
                    )
                        .url(newUrl)
            } else {
                requestBuilder = RequestBuilder
                    .attachSignParams(
                        finAppRequestBuilder,
                        finAppStoreConfig.sdkKey,
                        finAppStoreConfig.fingerprint,
                        finAppStoreConfig.cryptType
                    )
            }
        }
        requestBuilder.addHeader("lang", Locale.getDefault().language)
        return chain.proceed(requestBuilder.build())
    }
}
