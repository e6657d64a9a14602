/*
 * Lazily builds and caches two Retrofit instances, one for the v1 and one for the v2 MOP API
 * paths, which share a single lock. Both use an OkHttp client with 30-second timeouts, the store
 * config interceptor ahead of the gzip interceptor, and RequestBuilder's debug and common
 * configuration. reset drops both instances so that the next access rebuilds them.
 */
package com.syvonix.lib.applet.net

import com.syvonix.lib.applet.base.display.RequestBuilder
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.client.FinAppConfig
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import com.syvonix.lib.applet.main.AppSessionHelper

import java.util.concurrent.TimeUnit

internal object MopRetrofitProvider {
    @Volatile
    private var retrofitV1: Retrofit? = null

    @Volatile
    private var retrofitV2: Retrofit? = null

    private val lock = Any()

    /**
     * Resolved once on first use, from the session helper when it is ready and otherwise from
     * FinAppClient; reset does not clear it, so rebuilt clients reuse this value.
     */
    private val finAppConfig: FinAppConfig by lazy {
        if (AppSessionHelper.isReady()) {
            AppSessionHelper.finAppConfig
        } else {
            FinAppClient.finAppConfig!!
        }
    }

    private val retrofit: Retrofit
        get() = retrofitV1 ?: synchronized(lock) {
            if (retrofitV1 == null) {
                retrofitV1 = createRetrofit(false)
            }
            retrofitV1!!
        }

    private val retrofitForV2: Retrofit
        get() = retrofitV2 ?: synchronized(lock) {
            if (retrofitV2 == null) {
                retrofitV2 = createRetrofit(true)
            }
            retrofitV2!!
        }

    val instance: MopRetrofitProvider
        get() = this

    fun retrofitV1Of(provider: MopRetrofitProvider): Retrofit = provider.retrofit

    fun retrofitV2Of(provider: MopRetrofitProvider): Retrofit = provider.retrofitForV2

    fun reset() {
        synchronized(lock) {
            retrofitV1 = null
            retrofitV2 = null
        }
    }

    private fun createRetrofit(isV2: Boolean): Retrofit {
        val builder = OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .addInterceptor(FinStoreConfigInterceptor())
            .addInterceptor(GzipRequestInterceptor())
        val okHttpClient = RequestBuilder
            .applyCommonConfig(RequestBuilder.applyDebugConfig(builder, finAppConfig.isDebugMode))
            .build()
        // Only the first store config supplies the base URL; FinStoreConfigInterceptor may later
        // replace that base on each request.
        val finStoreConfig = finAppConfig.finStoreConfigs.firstOrNull()
        return Retrofit.Builder()
            .client(okHttpClient)
            .baseUrl("${finStoreConfig?.apiServer}${if (isV2) "/api/v2/mop/" else "/api/v1/mop/"}")
            .addConverterFactory(retrofit2.converter.gson.GsonConverterFactory.create())
            .build()
    }
}
