package com.syvonix.lib.applet.base.display

import com.syvonix.lib.applet.client.FinAppTrace
import okhttp3.OkHttpClient
import okhttp3.Request
import java.security.SecureRandom
import java.security.cert.X509Certificate
import javax.net.ssl.SSLContext
import javax.net.ssl.X509TrustManager

/** What every request to a store carries, and how the SDK's HTTP clients are set up. */
object RequestBuilder {

    /** Without a store there is nothing to sign with: the request goes as it is. */
    fun attachSignParams(builder: Request.Builder): Request.Builder = builder

    /** The store's key, the host's fingerprint and the digest type the store checks the sign with. */
    fun attachSignParams(builder: Request.Builder, sdkKey: String, fingerprint: String?, cryptType: String): Request.Builder =
        builder.header("mop-sdk-key", sdkKey)
            .header("mop-sdk-fingerprint", fingerprint.orEmpty())
            .header("mop-sdk-crypt-type", cryptType)

    /** In debug mode each request and its reply's status are traced. */
    fun applyDebugConfig(builder: OkHttpClient.Builder, isDebugMode: Boolean): OkHttpClient.Builder =
        if (!isDebugMode) builder else builder.addInterceptor { chain ->
            val request = chain.request()
            chain.proceed(request).also { FinAppTrace.d("RequestBuilder", "${request.method()} ${request.url()} ${it.code()}") }
        }

    fun applyCommonConfig(builder: OkHttpClient.Builder): OkHttpClient.Builder = builder.retryOnConnectionFailure(true)

    /** Takes any server certificate and host name: for a local applet whose host turned the checks off. */
    fun ignoreCertAuth(builder: OkHttpClient.Builder): OkHttpClient.Builder {
        val trustAll = object : X509TrustManager {
            override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String) {}
            override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String) {}
            override fun getAcceptedIssuers(): Array<X509Certificate> = arrayOf()
        }
        val context = SSLContext.getInstance("TLS").apply { init(null, arrayOf(trustAll), SecureRandom()) }
        return builder.sslSocketFactory(context.socketFactory, trustAll).hostnameVerifier { _, _ -> true }
    }
}
