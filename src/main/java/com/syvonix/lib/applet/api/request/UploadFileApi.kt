/*
 * Handles the mini-app "uploadFile" call. It checks the url against a web pattern and the domain
 * checker, then turns filePath into an absolute path that must stay within the allowed folders. It
 * builds a multipart POST from merged headers, form fields and the file, and sends it
 * asynchronously through OkHttp. Progress events, response headers and the final result are posted
 * on HANDLER to the activity's subscribeHandler and the ICallback. Each in-flight Call is kept in
 * requests under its task id, so cancelRequest and onDestroy can cancel it; the entry is removed
 * when the call ends.
 */
package com.syvonix.lib.applet.api.request

import android.content.Context
import android.text.TextUtils
import android.util.Patterns
import com.syvonix.lib.applet.api.ApiListener
import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.api.apiFail
import com.syvonix.lib.applet.api.fail
import com.syvonix.lib.applet.api.illegalDomain
import com.syvonix.lib.applet.api.unknownHost
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.display.getMimeType
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Headers
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import com.syvonix.lib.applet.network.DefaultInterceptor
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.FinAppContextInner
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.base.display.RequestBuilder
import com.syvonix.lib.applet.utils.OkHttpUtil
import com.syvonix.lib.applet.utils.ProgressListener
import com.syvonix.lib.applet.utils.ProgressRequestBody
import org.json.JSONException
import org.json.JSONObject
import java.io.File
import java.io.IOException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

class UploadFileApi(context: Context, private val mApiListener: ApiListener) : BaseApi(context) {

    /**
     * Default timeout in milliseconds for the shared client; buildClient also uses it as the upper
     * bound for per-call timeouts.
     */
    private val timeout = 60000L

    /**
     * Built once on first use from the app context's base client, so every upload shares these
     * timeouts and DefaultInterceptor unless buildClient derives a shorter variant.
     */
    private val okHttpClient by lazy {
        mApiListener.appContext.okHttpUtil.getOkHttpClient()
                .newBuilder()
                .connectTimeout(timeout, TimeUnit.MILLISECONDS)
                .readTimeout(timeout, TimeUnit.MILLISECONDS)
                .writeTimeout(timeout, TimeUnit.MILLISECONDS)
                .addInterceptor(DefaultInterceptor())
                .apply {
                    // Certificate checks are relaxed only when the config flag is set and the
                    // applet is also local.
                    if (mApiListener.appContext.finAppConfig.isIgnoreWebviewCertAuth
                            && mApiListener.appContext.isLocalApplet) {
                        RequestBuilder.ignoreCertAuth(this)
                    }
                }
                .build()
    }

    override fun apis(): Array<String> {
        return arrayOf("uploadFile")
    }

    /**
     * The checks run in a fixed order: domain checker present, url non-empty, url matches the web
     * pattern, domain allowed, then filePath and name present. Each failure returns before any
     * request is built.
     */
    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        FinAppTrace.d("UploadModule", "invoke $param")
        // The cast throws if the context is not a FinAppHomeActivity; the activity supplies the
        // config headers and later receives the task events.
        val activity = context as FinAppHomeActivity
        val finAppConfig = activity.finAppletContainer.getFinAppConfig()
        val url = param.optString("url")
        val appContext = mApiListener.appContext as FinAppContextInner
        // Without a domain checker the call fails with no message.
        val checker = appContext.getDomainChecker() ?: run {
            callback.onFail()
            return
        }
        if (url.isNullOrEmpty()) {
            fail(callback, "url is null or nil")
            return
        }
        if (!Patterns.WEB_URL.matcher(url).matches()) {
            callback.onFail(apiFail(event, "Not a web url($url)"))
            return
        }
        val checkResult = checker.checkUploadUrl(url)
        if (!checkResult.isLegal()) {
            illegalDomain(callback, event, checkResult)
            return
        }
        val filePath = param.optString("filePath")
        val name = param.optString("name")
        val header = param.optJSONObject("header")
        val formData = param.optJSONObject("formData")
        val taskId = param.optString("taskId")
        // A missing timeout reads as 0, which buildClient treats as "use the default client"; this
        // local hides the field, so buildClient reads the field through this.timeout.
        val timeout = param.optLong("timeout")

        if (TextUtils.isEmpty(filePath) || TextUtils.isEmpty(name)) {
            callback.onFail()
            return
        }

        // Example for the else branch: source path "/s/src/" and filePath "img/a.png" give
        // "/s/src/img/a.png", while a filePath whose ".." segments canonicalize outside "/s/src"
        // fails.
        val absFilePath =
                when {
                    // Both finfile prefixes are resolved by the same call, and a null result
                    // becomes an empty path.
                    filePath.startsWith("finfile://usr/") -> mApiListener.appConfig.getFinFileAbsolutePath(context, filePath).orEmpty()
                    filePath.startsWith("finfile://") -> mApiListener.appConfig.getFinFileAbsolutePath(context, filePath).orEmpty()
                    // A file: path is a file picked on the device, never one of the app's own.
                    filePath.startsWith("file:") -> filePath.substring("file:".length).also {
                        // Rejected when the picked path, once canonicalized, lands in the app's
                        // data directory.
                        if (isInsideFolder(context.applicationInfo.dataDir, it)) {
                            callback.onFail()
                            return
                        }
                    }
                    else -> {
                        // The relative path is joined by plain string concatenation and then
                        // checked on its canonical form.
                        val sourcePath = mApiListener.appConfig.getMiniAppSourcePath(context)
                        val sourceFilePath = sourcePath + filePath
                        if (!isInsideFolder(sourcePath, sourceFilePath)) {
                            callback.onFail()
                            return
                        }
                        sourceFilePath
                    }
                }

        val okHttpUtil = OkHttpUtil
        val formParams = okHttpUtil.jsonToMap(formData)
        val userAgent = RequestHandler.getUserAgent()
        // Later putAll calls overwrite earlier keys. If both the config and the call set
        // "User-Agent", the call's value is sent; config headers override only the default
        // User-Agent.
        val headers = Headers.of(mutableMapOf("User-Agent" to userAgent).also {
            it.putAll(finAppConfig.header ?: mapOf())
            it.putAll(okHttpUtil.jsonToMap(header))
        })

        val file = File(absFilePath)
        // Form fields are added first, then the file part under the field named by name, typed
        // application/octet-stream when getMimeType returns null.
        val multipartBody = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .apply {
                formParams.forEach {
                    addFormDataPart(it.key, it.value)
                }
            }
            .addFormDataPart(name, file.name, RequestBody.create(MediaType.parse(file.getMimeType() ?: "application/octet-stream"), file))
            .build()
        // The body is wrapped so that each write reports bytes sent to the listener below.
        val request = Request.Builder().headers(headers).url(url).post(
            ProgressRequestBody(multipartBody, object : ProgressListener {

                // Time of the last emitted progress event, kept separately for each request.
                private var lastUpdate = 0L
                override fun onProgress(bytesWritten: Long, contentLength: Long, done: Boolean) {
                    // Throttles events to at most one per 200 ms, but the final done event always
                    // passes.
                    if (System.currentTimeMillis() - lastUpdate < 200 && !done) {
                        return
                    }

                    lastUpdate = System.currentTimeMillis()
                    // Once the task has left requests, through cancellation or completion, no more
                    // progress is sent.
                    if (!requests.containsKey(taskId)) {
                        return
                    }
                    val result = mutableMapOf<String, Any>("taskId" to taskId).apply {
                        // Integer percentage: 512 of 2048 bytes gives 25.
                        put("progress", 100 * bytesWritten / contentLength)
                        put("totalBytesSent", bytesWritten)
                        put("totalBytesExpectedToSend", contentLength)
                    }
                    HANDLER.post {
                        (context as FinAppHomeActivity).subscribeHandler("onTaskProgressUpdate",
                                gSon.toJson(result),
                                0,
                                null)
                    }
                }

            }
            )
        ).build()

        // The call is registered before enqueue, so cancelRequest can reach it while it is in
        // flight. Without a taskId the key is the current time in milliseconds.
        val call = buildClient(timeout).newCall(request).apply {
            val requestId = if (taskId.isNullOrEmpty()) System.currentTimeMillis().toString() else taskId
            requests[requestId] = this

            enqueue(object : Callback {
                // Picks the message in order: unknown host, then "abort" for calls cancelled
                // through cancelRequest or onDestroy, then timeout, then the exception message.
                // The result is posted to HANDLER rather than run on the OkHttp thread.
                override fun onFailure(call: Call, e: IOException) {
                    HANDLER.post {
                        when (e) {
                            is UnknownHostException -> {
                                unknownHost(callback, "uploadFile:fail upload fail:")
                            }
                            else -> {
                                if (call.isCanceled()){
                                    fail(callback, "abort")
                                }else {
                                    if (e is SocketTimeoutException) {
                                        fail(callback, "fail:time out")
                                    } else {
                                        fail(callback, e.message ?: "")
                                    }
                                }
                            }
                        }
                    }
                    // Removed whatever the failure kind, which also stops later progress events.
                    requests.remove(requestId)
                }

                override fun onResponse(call: Call, response: Response) {
                    try {
                        val responseHeaders = response.headers()
                        // Flattens the headers into name-to-value pairs; toMap keeps only the last
                        // value of a repeated name.
                        val responseHeader =
                            (0 until responseHeaders.size()).map { responseHeaders.name(it) to responseHeaders.value(it) }.toMap()
                        // Posted before the body is read, so onTaskHeadersReceived reaches the
                        // page ahead of the success callback.
                        HANDLER.post {
                            (context as FinAppHomeActivity).subscribeHandler(
                                "onTaskHeadersReceived",
                                gSon.toJson(mapOf("taskId" to taskId, "header" to responseHeader)),
                                0,
                                null
                            )
                        }
                        val resultJson = JSONObject().apply {
                            put("statusCode", response.code())
                            // The whole body is read into a string; an IOException while reading
                            // goes to onFailure.
                            put("data", response.body()!!.string())
                        }

                        HANDLER.post { callback.onSuccess(resultJson) }
                    } catch (ex: JSONException) {
                        FinAppTrace.e("InnerApi", "uploadFile assemble result exception!")
                        HANDLER.post { callback.onFail() }
                    } catch (ex: IOException) {
                        // Reported through the same path as network errors.
                        onFailure(call, ex)
                    }
                    requests.remove(requestId)
                }
            })
        }
    }

    /**
     * Compares canonical paths, so ".." and symlinks are resolved before the prefix test. Base
     * "/a/b" holds "/a/b/c" but not "/a/bc", because the prefix includes the separator. A
     * canonicalization error counts as outside.
     */
    private fun isInsideFolder(base: String?, path: String): Boolean {
        return try {
            val baseDir = File(base.orEmpty()).canonicalFile
            val target = File(path).canonicalFile
            target.path == baseDir.path || target.path.startsWith(baseDir.path.trimEnd(File.separatorChar) + File.separator)
        } catch (e: IOException) {
            false
        }
    }

    // A dedicated client is only built for timeouts shorter than the default one.
    private fun buildClient(timeout: Long): OkHttpClient {
        // Only 1 to 59999 ms get a new client: 5000 gives 5-second timeouts, while 0, negative
        // values or 90000 reuse the shared 60-second client.
        return if (timeout !in 1L until this.timeout) {
            okHttpClient
        } else {
            okHttpClient.newBuilder()
                .connectTimeout(timeout, TimeUnit.MILLISECONDS)
                .readTimeout(timeout, TimeUnit.MILLISECONDS)
                .writeTimeout(timeout, TimeUnit.MILLISECONDS)
                .build()
        }
    }

    /**
     * In-flight calls by task id; a concurrent map because OkHttp threads and cancel calls both
     * touch it.
     */
    private val requests = ConcurrentHashMap<String, Call>()
    /**
     * Each cancel makes its call fail with isCanceled true, so its callback is told "abort".
     */
    override fun onDestroy() {
        requests.values.forEach {
            it.cancel()
        }
        requests.clear()
    }

    /**
     * An unknown taskId leaves nothing to cancel or remove.
     */
    fun cancelRequest(taskId: String) {
        val call = requests[taskId]
        call?.cancel()
        requests.remove(taskId)
    }
}
