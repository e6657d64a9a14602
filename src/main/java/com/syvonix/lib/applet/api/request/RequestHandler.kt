/*
 * Sends an applet's HTTP requests through OkHttp and reports each outcome to an ICallback. request
 * checks the URL with the applet's domain checker, builds headers and a body from the JSON param,
 * and picks a client by timeout, socket factory and Cookie header. It keeps the Call in a shared
 * map under a task key so abortRequest and abortAll can cancel it. Network outcomes are posted to
 * the main looper as a JSON result, and response headers are also sent as an
 * "onTaskHeadersReceived" event. With a socket factory the call blocks the caller; otherwise it is
 * enqueued.
 */
package com.syvonix.lib.applet.api.request

import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.Base64

import com.syvonix.lib.applet.api.fail
import com.syvonix.lib.applet.api.illegalDomain
import com.syvonix.lib.applet.api.unknownHost
import com.syvonix.lib.applet.client.FinAppTrace
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Headers
import okhttp3.Interceptor
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.FinAppContext
import com.syvonix.lib.applet.main.FinAppContextInner
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.base.display.RequestBuilder
import com.syvonix.lib.applet.network.DefaultInterceptor
import com.syvonix.lib.applet.utils.OkHttpUtil

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

import java.io.IOException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

import javax.net.SocketFactory

/**
 * The context must be a FinAppHomeActivity and appContext a FinAppContextInner, because request
 * casts both.
 */
class RequestHandler(private val context: Context, private val appContext: FinAppContext) {

    companion object {
        /**
         * Builds the default User-Agent from the device's release, brand and model. The config
         * headers and the request's own headers are put after it, so either can replace it under
         * the same key.
         */
        fun getUserAgent(): String {
            return "Mozilla/5.0 (Linux; Android ${Build.VERSION.RELEASE}; ${Build.BRAND} " +
                    "${Build.MODEL}) AppleWebKit/537.36 (KHTML, like Gecko) " +
                    "Mobile/15A372 Chrome/67.0.3396.99 Safari/537.36"
        }
    }

    /**
     * 60 seconds in milliseconds. This is the timeout of the shared client and the upper bound
     * below which clientWithTimeout builds a shorter one.
     */
    private val timeout = 60 * 1000L
    /**
     * The shared client is built on first use from the app's OkHttp client. Certificate checks are
     * skipped only when the config flag is set and the applet is local.
     */
    private val okHttpClientHolder = lazy {
        val builder = appContext.okHttpUtil.getOkHttpClient().newBuilder()
            .connectTimeout(timeout, TimeUnit.MILLISECONDS)
            .readTimeout(timeout, TimeUnit.MILLISECONDS)
            .writeTimeout(timeout, TimeUnit.MILLISECONDS)
            .addInterceptor(DefaultInterceptor())
        if (appContext.finAppConfig.isIgnoreWebviewCertAuth && appContext.isLocalApplet) {
            RequestBuilder.ignoreCertAuth(builder)
        }
        builder.build()
    }
    private val handlerHolder = lazy { Handler(Looper.getMainLooper()) }
    /**
     * Holds in-flight calls by task key until they complete or are aborted. A repeated key
     * replaces the earlier Call.
     */
    private val requests = ConcurrentHashMap<String, Call>()

    fun request(event: String, param: JSONObject, callback: ICallback, finAppSSLPinningSet: SocketFactory? = null) {
        // This cast runs outside the try, so a context of another type throws to the caller
        // instead of reaching callback.onFail.
        val finAppConfig = (context as FinAppHomeActivity).finAppletContainer.getFinAppConfig()
        try {
            val url = param.optString("url")
            val appContext = appContext as FinAppContextInner
            val appletDomainChecker = appContext.getDomainChecker()
            // Without a domain checker the request fails with no message and no call is made.
            if (appletDomainChecker == null) {
                callback.onFail()
                return
            }
            val urlResult = appletDomainChecker.checkUrl(url)
            if (!urlResult.isLegal()) {
                illegalDomain(callback, event, urlResult)
                return
            }
            val headerJson = param.optJSONObject("header")
            val data = param.optString("data")
            var bytes: ByteArray? = null
            // Only the first native buffer is read, and only if its key is "data" and its base64
            // is not blank. The decoded bytes then replace data as the body.
            param.optJSONArray("__nativeBuffers__")?.let {
                if (it.length() > 0) {
                    it.optJSONObject(0)?.let { obj ->
                        val key = obj.optString("key")
                        val base64 = obj.optString("base64")
                        if (key == "data" && base64.isNotBlank()) {
                            bytes = Base64.decode(base64, Base64.NO_WRAP)
                        }
                    }
                }
            }
            val responseType = param.optString("responseType")

            // Header precedence is User-Agent, then config headers, then request headers. A later
            // put wins for the same key, and keys are matched by exact case.
            val headers = mutableMapOf(
                "User-Agent" to getUserAgent()
            )
            headers.putAll(finAppConfig.header ?: emptyMap())
            headers.putAll(OkHttpUtil.jsonToMap(headerJson))
            var headersBuilder = Headers.of(headers)
            var builder = Request.Builder().headers(headersBuilder)

            var method = param.optString("method")
            val taskId = param.optString("taskId")
            // optLong gives 0 when the field is missing, which keeps the shared client's timeout.
            val timeout = param.optLong("timeout")

            if (TextUtils.isEmpty(method)) {
                method = "GET"
            }

            if ("GET" == method) {
                builder.url(url).get()
            } else {
                // Only the lowercase "content-type" key is read. A missing value gives a null
                // media type, and a byte body always gets a null media type.
                val contentType = headerJson?.optString("content-type")
                val mediaType =
                    if (!TextUtils.isEmpty(contentType))
                        MediaType.parse(contentType!!)
                    else
                        null
                val requestBody = if (bytes != null) {
                    RequestBody.create(null, bytes!!)
                } else {
                    RequestBody.create(mediaType, data)
                }
                // HEAD matches in any case and sends no body. The body built above is not used for
                // it.
                if ("head".equals(method, true)) {
                    builder
                        .url(url)
                        .head()
                } else {
                    builder
                        .url(url)
                        .method(method, requestBody)
                }
            }

            val request = builder.build()
            // Client order: timeout first, then the socket factory, then the cookie interceptor.
            // Each step copies the previous client.
            var okHttpClient = clientWithTimeout(timeout)
            if (finAppSSLPinningSet != null) {
                okHttpClient = okHttpClient.newBuilder()
                    .socketFactory(finAppSSLPinningSet)
                    .build()
            }
            // Headers.get matches the name in any case, so a "cookie" key from the request headers
            // also adds the interceptor.
            if (!headersBuilder.get("Cookie").isNullOrEmpty()) {
                val cookieInterceptor = CookieInterceptor(headersBuilder)
                okHttpClient = okHttpClient.newBuilder()
                    .addInterceptor(cookieInterceptor)
                    .build()
            }
            val call = okHttpClient.newCall(request)
            // Without a taskId the key is the current time in milliseconds, so only a request with
            // a taskId can later be aborted by name.
            val taskKey = if (taskId.isNotEmpty()) {
                taskId
            } else {
                System.currentTimeMillis().toString()
            }
            requests[taskKey] = call

            val responseCallback = object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    // Checks run in order: unknown host first, then a cancelled call, which
                    // reports "abort", then timeout, then a generic failure. The map entry is
                    // removed right away, but the callback runs later on the main looper.
                    handlerHolder.value.post {
                        if (e is UnknownHostException) {
                            unknownHost(callback, "request:fail")
                        } else if (call.isCanceled()) {
                            fail(callback, "abort")
                        } else if (e is SocketTimeoutException) {
                            fail(callback, "time out")
                        } else {
                            callback.onFail()
                        }
                        FinAppTrace.e("RequestModuleHandler", "request onFailure : ${e.localizedMessage}")
                    }
                    requests.remove(taskKey)
                }

                override fun onResponse(call: Call, response: Response) {
                    try {
                        val res = JSONObject()
                        res.put("statusCode", response.code())
                        val body = response.body()
                        // A missing body gives empty data. For "arraybuffer" the data field is
                        // also empty.
                        val result = if (body == null) {
                            ""
                        } else {
                            when (responseType) {
                                "arraybuffer" -> {
                                    // The bytes go back as a native buffer under "data", the form
                                    // a request's own binary body comes in.
                                    val base64 = Base64.encodeToString(body.bytes(), Base64.NO_WRAP)
                                    res.put("__nativeBuffers__", JSONArray().put(JSONObject().put("key", "data").put("base64", base64)))
                                    ""
                                }
                                else -> body.string()
                            }
                        }
                        // For arraybuffer this logs 0, since the bytes are not in result.
                        FinAppTrace.d("RequestModuleHandler", "data length : ${result.length}")
                        res.put("data", result)

                        val responseHeaders = response.headers()
                        val headerJo = JSONObject()
                        // put replaces an earlier value, so a repeated header name keeps only its
                        // last value. For example, two Set-Cookie lines leave one entry.
                        for (i in 0 until responseHeaders.size()) {
                            headerJo.put(responseHeaders.name(i), responseHeaders.value(i))
                        }

                        // This is posted before the success callback on the same looper, so the
                        // headers event runs first.
                        handlerHolder.value.post {
                            val json = JSONObject()
                                .put("taskId", taskId)
                                .put("header", headerJo)
                                .toString()
                            (context as FinAppHomeActivity).apply {
                                subscribeHandler("onTaskHeadersReceived", json, 0, null)
                            }
                        }

                        // JSONObject keys are case-sensitive, so "Set-Cookie" is tried first and
                        // then "set-cookie". Other casings give an empty cookies array.
                        val cookieValue = headerJo.optString("Set-Cookie", headerJo.optString("set-cookie"))
                        val cookies = JSONArray()
                        if (!cookieValue.isNullOrEmpty()) {
                            cookies.put(cookieValue)
                        }
                        res.put("cookies", cookies)

                        res.put("header", headerJo)
                        handlerHolder.value.post {
                            callback.onSuccess(res)
                            FinAppTrace.d("RequestModuleHandler", "request onResponse : ${res.toString()}")
                        }
                    } catch (e: IOException) {
                        onFailure(call, e)
                    } catch (e: JSONException) {
                        handlerHolder.value.post {
                            FinAppTrace.e("RequestModuleHandler", "request onResponse : $e")
                            callback.onFail()
                        }
                    }
                    requests.remove(taskKey)
                }
            }

            // With a custom socket factory the call runs synchronously on the calling thread
            if (finAppSSLPinningSet != null) {
                // execute blocks the calling thread. An IOException takes the failure path, and
                // any other exception reaches the outer catch.
                try {
                    val response = call.execute()
                    responseCallback.onResponse(call, response)
                } catch (e: IOException) {
                    responseCallback.onFailure(call, e)
                }
            } else {
                call.enqueue(responseCallback)
            }
        } catch (e: Exception) {
            // Catches errors while building the request, such as an invalid URL rejected by
            // Request.Builder.url. This onFail runs on the calling thread.
            e.printStackTrace()
            callback.onFail()
        }
    }

    // Uses the shared client unless the requested timeout is positive and shorter than the default
    private fun clientWithTimeout(timeout: Long): OkHttpClient {
        val client: OkHttpClient
        val clientTimeout = timeout
        // Example: a timeout of 5000 builds a copy with 5-second timeouts. A value of 0, 60000 or
        // 90000 keeps the shared client.
        client = if (1L <= clientTimeout && this.timeout > clientTimeout) {
            okHttpClientHolder.value
                .newBuilder()
                .connectTimeout(clientTimeout, TimeUnit.MILLISECONDS)
                .readTimeout(clientTimeout, TimeUnit.MILLISECONDS)
                .writeTimeout(clientTimeout, TimeUnit.MILLISECONDS)
                .build()
        } else {
            okHttpClientHolder.value
        }
        return client
    }

    /**
     * Cancelling an enqueued call makes OkHttp call onFailure, where isCanceled gives "abort". An
     * unknown taskId does nothing.
     */
    fun abortRequest(taskId: String) {
        requests[taskId]?.cancel()
        requests.remove(taskId)
    }

    /**
     * Cancels every call in the map and then empties it. Failure callbacks for these calls can
     * still arrive afterwards.
     */
    fun abortAll() {
        requests.values.forEach {
            it.cancel()
        }
        requests.clear()
    }

    // Sets the request's Cookie header from the given headers
    private class CookieInterceptor(val headers: Headers) : Interceptor {

        /**
         * Sets the Cookie header from the captured headers, replacing any value on the request.
         * The !! holds because this interceptor is added only when that header is non-empty.
         */
        override fun intercept(chain: Interceptor.Chain): Response {
            val requestBuilder = chain.request().newBuilder()
            val set = headers.get("Cookie")!!

            val request = requestBuilder
                .header("Cookie", set)
                .build()
            return chain.proceed(request)
        }
    }
}
