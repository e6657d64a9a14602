package com.syvonix.lib.applet.network

import com.syvonix.lib.applet.client.FinAppTrace
import okhttp3.Interceptor
import okhttp3.Response

/** Traces each call an applet's network API makes, and how it was answered. */
class DefaultInterceptor : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        FinAppTrace.d("DefaultInterceptor", "${request.method()} ${request.url()}")
        return chain.proceed(request).also {
            FinAppTrace.d("DefaultInterceptor", "${request.url()} ${it.code()}")
        }
    }
}
