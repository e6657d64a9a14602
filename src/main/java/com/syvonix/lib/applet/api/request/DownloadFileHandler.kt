/*
 * Downloads a file for an applet into either the user data directory or a temp directory, after
 * checking the URL, the target path and the domain. download() builds a per-call OkHttp client
 * that reports throttled progress, and registers the enqueued Call in the shared requests map so
 * cancelTask and cancelAll can abort it. When the response arrives, the body is streamed to disk,
 * an extension is chosen from the MIME type or the Content-Disposition name, and the result is
 * posted on the UI thread. Progress and header events go to the host activity's subscribeHandler,
 * so the context must be a FinAppHomeActivity.
 */
package com.syvonix.lib.applet.api.request

import android.content.Context
import android.text.TextUtils
import android.util.Patterns
import android.webkit.MimeTypeMap
import com.syvonix.lib.applet.api.ApiListener
import com.syvonix.lib.applet.api.apiFail
import com.syvonix.lib.applet.api.fail
import com.syvonix.lib.applet.api.illegalDomain
import com.syvonix.lib.applet.api.unknownHost
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.base.display.RequestBuilder
import com.syvonix.lib.applet.display.getExtensionFromMimeType
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.FinAppContextInner
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.utils.OkHttpUtil
import com.syvonix.lib.applet.utils.ProgressListener
import com.syvonix.lib.applet.utils.StreamUtil
import com.syvonix.lib.applet.utils.withProgress
import com.syvonix.lib.applet.websocket.CertAuthInterceptor
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Headers
import okhttp3.Request
import okhttp3.Response
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import org.json.JSONException
import org.json.JSONObject

class DownloadFileHandler(private val context: Context, private val mApiListener: ApiListener) {

    /**
     * Default and upper bound for all three client timeouts, in milliseconds (60000, one minute).
     */
    private val timeout: Long = 1000 * 60

    /**
     * Calls in flight, keyed by taskId or by a timestamp when no taskId is given; an entry is
     * removed when its call completes, fails or is cancelled.
     */
    private val requests = ConcurrentHashMap<String, Call>()

    fun download(event: String, param: JSONObject, callback: ICallback) {
        // The cast throws if the handler was built with a context other than FinAppHomeActivity.
        val finAppConfig = (context as FinAppHomeActivity).finAppletContainer.getFinAppConfig()
        val urlStr = param.optString("url")
        // url must not be blank
        if (urlStr.isNullOrBlank()) {
            callback.onFail()
            return
        }
        var timeOut = param.optLong("timeout")
        // Out-of-range values fall back to the default: 0 or 90000 become 60000, while 5000 is
        // kept.
        if (timeOut <= 0 || timeOut >= timeout) {
            timeOut = timeout
        }

        val filePath = param.optString("filePath")
        if (filePath.isNotEmpty() && !filePath.startsWith("finfile://usr/")) {
            fail(
                callback,
                "permission denied, open $filePath"
            )
            return
        }

        if (!Patterns.WEB_URL.matcher(urlStr).matches()) {
            callback.onFail(apiFail(event, "Not a web url(${urlStr})"))
            return
        }

        val appContext = mApiListener.appContext as FinAppContextInner
        val domainChecker = appContext.getDomainChecker()
        if (domainChecker == null) {
            callback.onFail()
            return
        }

        val checkValue = domainChecker.checkDownloadUrl(urlStr)
        if (!checkValue.isLegal()) {
            illegalDomain(callback, event, checkValue)
            return
        }

        var filePathDir: String = mApiListener.appConfig.getMiniAppTempPathWithUserId(context)
        if (filePath.isNotEmpty()) {
            filePathDir = mApiListener.appConfig.getMiniAppUserDataPath(context)
        }

        if (TextUtils.isEmpty(filePathDir)) {
            callback.onFail()
            return
        }

        if (filePath.isNotEmpty() && !isInsideDir(filePathDir, filePath.removePrefix("finfile://usr/"))) {
            fail(
                callback,
                "permission denied, open $filePath"
            )
            return
        }

        val taskId = param.optString("taskId")

        val header = param.optJSONObject("header")

        val userAgent = RequestHandler.getUserAgent()

        // Later putAll calls overwrite earlier keys, so headers from the request override config
        // headers, which override the default User-Agent.
        val headerMap = mutableMapOf<String, String>(
            "User-Agent" to userAgent
        )
        headerMap.putAll(finAppConfig.header ?: emptyMap())
        headerMap.putAll(OkHttpUtil.jsonToMap(header))

        val reqHeaders = Headers.of(headerMap)

        val request = Request.Builder()
            .headers(reqHeaders)
            .url(urlStr).build()
        val client =
            withProgress(mApiListener.appContext.okHttpUtil.getOkHttpClient(), object : ProgressListener {

                // Kept per listener instance, so throttling applies to this one download only.
                private var lastUpdateTime: Long = 0

                override fun onProgress(bytesWritten: Long, contentLength: Long, done: Boolean) {
                    val currentTime = System.currentTimeMillis()
                    // Updates are limited to one every 200 ms, but the final (done) update is
                    // always sent.
                    if (currentTime - lastUpdateTime < 200 && !done) {
                        return
                    } else {
                        lastUpdateTime = currentTime
                    }
                    // Progress is sent only while an entry exists under taskId, so a cancelled
                    // task stops reporting.
                    if (requests.containsKey(taskId)) {
                        val progressMap = mutableMapOf<String, Any>("taskId" to taskId)
                        // Percentage as an integer, for example 512 of 2048 bytes gives 25. A zero
                        // length divides by 1, and an unknown length of -1 gives a negative value
                        // that is clamped to 0.
                        var progress = (bytesWritten * 100) / if (contentLength == 0L) 1L else contentLength
                        if (progress < 0) {
                            progress = 0
                        }
                        progressMap["progress"] = progress
                        progressMap["totalBytesWritten"] = bytesWritten
                        progressMap["totalBytesExpectedToWrite"] = if (contentLength < 0) 0L else contentLength
                        (context as FinAppHomeActivity).runOnUiThread {
                            (context as FinAppHomeActivity).subscribeHandler(
                                "onTaskProgressUpdate",
                                gSon.toJson(progressMap),
                                0,
                                null
                            )
                        }
                    }
                }
            }).newBuilder()
            .connectTimeout(timeOut, TimeUnit.MILLISECONDS)
            .readTimeout(timeOut, TimeUnit.MILLISECONDS)
            .writeTimeout(timeOut, TimeUnit.MILLISECONDS)
            .addNetworkInterceptor(CertAuthInterceptor())
            .apply {
                // Certificate checks are relaxed only when the config flag is set and the applet
                // is local.
                if (finAppConfig.isIgnoreWebviewCertAuth && mApiListener.appContext.isLocalApplet) {
                    RequestBuilder.ignoreCertAuth(this)
                }
            }
            .build()

        val call = client.newCall(request)
        // Without a taskId, the current time in milliseconds becomes the map key.
        val myRequestId = if (taskId.isNotEmpty()) taskId else System.currentTimeMillis().toString()
        requests[myRequestId] = call
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                (context as FinAppHomeActivity).runOnUiThread {
                    // UnknownHost is tested first, and then cancellation, so a call aborted
                    // through cancelTask reports "abort" instead of an IO message.
                    if (e is UnknownHostException) {
                        unknownHost(callback, "downloadFile:fail download fail:")
                    } else if (call.isCanceled()) {
                        fail(callback, "abort")
                    } else if (e is SocketTimeoutException) {
                        fail(callback, "fail:time out")
                    } else {
                        fail(callback, e.message ?: "")
                    }
                }
                requests.remove(myRequestId)
            }

            override fun onResponse(call: Call, response: Response) {
                val resHeaders = response.headers()
                // Converting to a map keeps only the last value of any repeated header name.
                val headers = List(resHeaders.size()) { resHeaders.name(it) to resHeaders.value(it) }.toMap()
                (context as FinAppHomeActivity).runOnUiThread {
                    val headersMap = mapOf("taskId" to taskId, "header" to headers)
                    (context as FinAppHomeActivity).subscribeHandler("onTaskHeadersReceived", gSon.toJson(headersMap), 0, null)
                }
                val body = response.body()
                // Parameters are dropped, so "text/plain; charset=utf-8" becomes "text/plain".
                val mimeType = body?.contentType()?.toString()?.substringBefore(";") ?: ""
                // The platform MimeTypeMap is tried first, and the local helper is used when it
                // gives null or an empty string.
                var fileExtension: String? = MimeTypeMap.getSingleton()
                    .getExtensionFromMimeType(mimeType)?.takeIf { it.isNotEmpty() } ?: getExtensionFromMimeType(mimeType)
                // "bin" counts as unknown so that the Content-Disposition filename gets a chance
                // to supply a better extension.
                if (fileExtension == "bin") {
                    fileExtension = null
                }

                if (fileExtension.isNullOrEmpty()) {
                    // For example "report.pdf" gives "pdf", and a name without a dot gives "".
                    fileExtension = parseFileName(response)?.substringAfterLast(".", "")
                }
                val extension = if (!fileExtension.isNullOrEmpty()) fileExtension else "bin"
                val suffix = if (extension.isNotEmpty()) ".$extension" else extension
                // For example "tmp_<millis>.pdf"; this name is used only when no filePath was
                // given.
                val tempFileName = "tmp_${System.currentTimeMillis()}$suffix"
                val fileNameInFinFile = if (filePath.isNotEmpty()) filePath.removePrefix("finfile://usr/") else tempFileName

                var inputStream: InputStream? = null
                var outputStream: FileOutputStream? = null
                // file is null if any IOException occurs while writing; both streams are closed in
                // every case.
                val file = try {
                    val outputFile = File(filePathDir, fileNameInFinFile)
                    inputStream = response.body()!!.byteStream()
                    outputStream = FileOutputStream(outputFile)
                    val buffer = ByteArray(4096)
                    while (true) {
                        val read = inputStream.read(buffer)
                        if (read < 0) {
                            break
                        }
                        outputStream.write(buffer, 0, read)
                    }
                    outputStream.flush()
                    outputFile
                } catch (e: IOException) {
                    null
                } finally {
                    StreamUtil.closeAll(inputStream, outputStream)
                }

                val statusCode = response.code()
                var tempFilePath = if (file != null) "finfile://${file.name}" else null
                if (filePath.isNotEmpty()) {
                    tempFilePath = if (file != null) "finfile://usr/${file.name}" else null
                }
                (context as FinAppHomeActivity).runOnUiThread {
                    // Success depends only on the file having been written, so a non-2xx response
                    // still succeeds and reports its statusCode.
                    if (!tempFilePath.isNullOrBlank()) {
                        val jSONObject = JSONObject()
                        try {
                            jSONObject.put("statusCode", statusCode)
                            if (filePath.isNotEmpty()) {
                                jSONObject.put("filePath", filePath)
                            } else {
                                jSONObject.put("tempFilePath", tempFilePath)
                            }
                            callback.onSuccess(jSONObject)
                            // Returning here skips the onFail call below; only a JSONException
                            // reaches it.
                            return@runOnUiThread
                        } catch (e: JSONException) {
                            FinAppTrace.e("DownloadModuleHandler", "downloadFile assemble result exception!")
                        }
                    }
                    callback.onFail()
                }
                requests.remove(myRequestId)
            }
        })
    }

    /**
     * Both paths are canonicalised so that ".." segments and symlinks are resolved. For example,
     * dir "/d" with name "a/b" gives true, "../x" gives false, and an empty name resolves to the
     * base itself and gives false.
     */
    private fun isInsideDir(dir: String, name: String): Boolean {
        return try {
            val base = File(dir).canonicalFile
            val target = File(base, name).canonicalFile
            target.path.startsWith(base.path + File.separator)
        } catch (e: IOException) {
            false
        }
    }

    /**
     * For example `attachment; filename="a.pdf"` gives "a.pdf". Text after the last '=' is taken,
     * and one layer of double or single quotes is removed.
     */
    private fun parseFileName(resp: Response): String? {
        val contentDisposition = resp.header("Content-Disposition") ?: return null
        return contentDisposition.split(";")
            .map { it.trim() }
            .find { it.startsWith("filename") }
            ?.split("=")
            ?.takeIf { it.size > 1 }
            ?.last()
            ?.removePrefix("\"")
            ?.removeSuffix("\"")
            ?.removePrefix("'")
            ?.removeSuffix("'")
    }

    /**
     * A cancelled call reaches onFailure with isCanceled true, so its callback gets "abort".
     */
    fun cancelTask(taskId: String) {
        requests[taskId]?.cancel()
        requests.remove(taskId)
    }

    /**
     * Clears every entry after cancelling, so pending onResponse or onFailure removals become
     * no-ops.
     */
    fun cancelAll() {
        requests.values.forEach {
            it.cancel()
        }
        requests.clear()
    }
}
