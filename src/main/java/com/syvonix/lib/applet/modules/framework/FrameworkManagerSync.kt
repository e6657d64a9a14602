/*
 * Fetches the latest framework info from the store with blocking calls. When no stored archive
 * matches the version and MD5, it downloads the archive and unzips it into that version's
 * directory. Each step returns a ValueHolder that holds either a value or an ApiError. The info
 * request goes through either an encrypted API, whose reply must echo a per-call UUID, or a plain
 * one. Downloads pass through a FinRequestManager, which is told of every outcome and is given a
 * block that reruns the download. Failures of release applets are also recorded as access
 * exceptions.
 */
package com.syvonix.lib.applet.modules.framework

import android.annotation.SuppressLint
import android.app.Application
import android.content.Context
import android.webkit.URLUtil
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.client.FinStoreConfig
import com.syvonix.lib.applet.db.entity.FinApplet
import okhttp3.OkHttpClient
import okhttp3.Request
import com.syvonix.lib.applet.main.callback.AppletEventCallback
import com.syvonix.lib.applet.main.load.ValueHolder
import com.syvonix.lib.applet.modules.common.eventRecorder
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.net.api.AppletStoreApiProvider
import com.syvonix.lib.applet.rest.model.ApiError
import com.syvonix.lib.applet.rest.model.FrameworkInfo
import com.syvonix.lib.applet.request.cache.FinRequest
import com.syvonix.lib.applet.request.cache.FinRequestManager
import com.syvonix.lib.applet.base.display.RequestBuilder
import com.syvonix.lib.applet.utils.FileHashUtil
import com.syvonix.lib.applet.utils.StreamUtil
import com.syvonix.lib.applet.utils.AppletDirs
import com.syvonix.lib.applet.utils.UnzipCallback
import com.syvonix.lib.applet.utils.ZipUtils
import com.syvonix.xlog.CrtUtils
import com.syvonix.xlog.xlogcat
import com.syvonix.xlog.xlogcatStart
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlin.math.max

/**
 * Each instance builds its own HTTP client and request manager on first use, and every download
 * through that instance shares them.
 */
class FrameworkManagerSync(
    private val application: Application,
    private val appConfig: FinAppConfig,
    private val storeConfig: FinStoreConfig,
    private val tracer: AppletEventCallback?
)
{
    /**
     * Connect, read and write each time out after 100 seconds. The builder passes through the
     * debug config (with the app config's debug flag) and then the common config before it is
     * built.
     */
    private val client: OkHttpClient by lazy {
        RequestBuilder.applyCommonConfig(
            RequestBuilder.applyDebugConfig(
                OkHttpClient.Builder()
                    .connectTimeout(100, TimeUnit.SECONDS)
                    .readTimeout(100, TimeUnit.SECONDS)
                    .writeTimeout(100, TimeUnit.SECONDS),
                appConfig.isDebugMode
            )
        )
            .build()
    }
    private val finRequestManager: FinRequestManager<File> by lazy {
        FinRequestManager<File>()
    }

    //region 基础库

    @SuppressLint("CheckResult")
    fun getFrameworkInfo(
        finApplet: FinApplet,
        operateProcess: Boolean
    ): ValueHolder<FrameworkInfo, ApiError> {
        // A null id, version, type, group or framework version becomes an empty string; the
        // sequence and gray-release flag pass unchanged.
        return requestFrameworkInfo(
            finApplet.id ?: "",
            finApplet.version ?: "",
            finApplet.sequence,
            finApplet.appletType ?: "",
            finApplet.inGrayRelease,
            finApplet.groupId ?: "",
            finApplet.frameworkVersion ?: "",
            operateProcess
        )
    }

    /**
     * Everything runs inside one try, so an exception thrown from onInfo's download or unzip also
     * ends in the catch block and is reported like a failed info request.
     */
    private fun requestFrameworkInfo(
        appId: String,
        version: String,
        sequence: Int,
        appletType: String,
        inGrayRelease: Boolean,
        groupId: String,
        frameworkVersion: String,
        operateProcess: Boolean
    ): ValueHolder<FrameworkInfo, ApiError> {

        // Validates the info, then downloads and unzips only when needsFrameworkUpdate reports the
        // stored archive missing or different. Otherwise the info is returned as it is, with no
        // unzip.
        fun onInfo(info: FrameworkInfo?): ValueHolder<FrameworkInfo, ApiError> {
            val frameworkVersionInfo = info?.version
            // A null info or a blank version fails before any download starts.
            if (info == null || frameworkVersionInfo.isNullOrBlank()) {
                val errorMsg = application.getString(R.string.fin_applet_framework_version_invalid)
                return ValueHolder(null, ApiError("", errorMsg))
            }

            val frameworkUrl = info.downUrl
            if (frameworkUrl.isBlank()) {
                val errorMsg = application.getString(R.string.fin_applet_framework_link_invalid)
                return ValueHolder(null, ApiError("", errorMsg))
            }

            if (needsFrameworkUpdate(frameworkVersionInfo, info.downMd5)) {
                // Relative download links are resolved against the api server
                val finFile =
                    if (!URLUtil.isNetworkUrl(frameworkUrl)) {
                        // The server string and the relative path are joined with no separator
                        // added, so any slash between them must come from the server string.
                        storeConfig.apiServer + frameworkUrl
                    } else {
                        frameworkUrl
                    }
                val frameworkPath =
                    AppletDirs.getFrameworkArchivesPath(application, storeConfig.storeName)
                tracer?.onEvent("download_framework_start", operateProcess)
                //Execute request
                val requestResult = downloadFrameworkSync(
                    finFile,
                    info.downMd5,
                    frameworkVersionInfo,
                    info.sequence,
                    frameworkPath,
                    appId,
                    version,
                    sequence,
                    appletType,
                    inGrayRelease,
                    groupId
                )
                //Check request result
                if (requestResult.hasError()) {
                    // A failed download returns its error before any unzip event is traced.
                    return ValueHolder(null, requestResult.error)
                }
                // The package size is the downloaded file's length in bytes, or 0 when there is no
                // file.
                tracer?.onEvent(
                    "download_framework_done",
                    operateProcess,
                    mapOf("packageSize" to (requestResult.value?.length() ?: 0L))
                )

                // 解压基础库
                tracer?.onEvent("unzip_framework_start", operateProcess)

                // unzipFramework finds the archive again by name in the archives directory; it
                // does not take the file just downloaded.
                return if (unzipFramework(info)) {
                    tracer?.onEvent(
                        "unzip_framework_done",
                        operateProcess,
                        mapOf("packageSize" to (requestResult.value?.length() ?: 0L))
                    )
                    ValueHolder(info, null)
                } else {
                    val string = application.getString(R.string.fin_applet_framework_unzip_failed)
                    ValueHolder(null, ApiError("", string))
                }
            } else {
                return ValueHolder(info, null)
            }
        }

        // The UUID goes out with the encrypted request and must come back inside the decrypted
        // payload; a mismatch is treated as a decryption failure.
        val uuid = UUID.randomUUID().toString()
        tracer?.onEvent("get_framework_info_start", operateProcess)
        try {
            if (storeConfig.encryptServerData) {
                val encryptInfo = AppletStoreApiProvider.getSecondaryStoreApi()
                    .getLatestFrameworkInfoV2(
                        gSon.toJson(storeConfig),
                        "",
                        groupId,
                        sdkVer = "2.39.5",
                        uuid = uuid
                    )
                CrtUtils.logRequest(encryptInfo, application)

                val response = encryptInfo.execute()
                CrtUtils.logResponse(response, application, encryptInfo.request().url().toString())
                val frameworkInfoResponse = response.body()
                // A non-success status and an empty body both take this path. The error body is
                // parsed as ApiError and tagged with the HTTP status code.
                if (!response.isSuccessful || frameworkInfoResponse == null) {
                    val responseBody = response.errorBody()?.string()
                    val errorRes = gSon.fromJson(responseBody, ApiError::class.java)
                    errorRes.httpStatusCode = response.code()
                    val apiServer = storeConfig.apiServer
                    // The reported URL is the api server joined with the latest-basic-pack path.
                    val path = "runtime/latest-basic-pack"
                    val requestUrl = "$apiServer$path"
                    val errorMessage = errorRes.getErrorMsg(application)
                    reportDownloadEvent(
                        appId,
                        version,
                        sequence,
                        appletType,
                        inGrayRelease,
                        frameworkVersion,
                        groupId,
                        requestUrl,
                        errorMessage
                    )
                    return ValueHolder(null, errorRes)
                }
                tracer?.onEvent("get_framework_info_done", operateProcess)
                //Try get framework info
                val encrypt = frameworkInfoResponse.data
                // The SDK secret decrypts the payload. Null data gives a null result, which then
                // fails the UUID comparison below.
                val decryptInfo = encrypt?.decryptInfo(
                    storeConfig.sdkSecret,
                    FrameworkInfo::class.java
                )
                return if (decryptInfo?.uuid == uuid) {
                    onInfo(decryptInfo.data)
                } else {
                    val errorString = application.getString(R.string.fin_applet_data_decrypt_failure)
                    ValueHolder(null, ApiError("", errorString))
                }
            } else {
                //Call getLatestFrameworkInfo
                val startSystem = "2.39.5"
                // The plain path has no UUID check; it relies only on the HTTP status and on the
                // data being present.
                val frameworkInfoResponse = AppletStoreApiProvider
                    .getStoreApi()
                    .getLatestFrameworkInfo(
                        gSon.toJson(storeConfig),
                        "",
                        groupId,
                        sdkVer = startSystem
                    )
                CrtUtils.logRequest(frameworkInfoResponse, application)

                    val response = frameworkInfoResponse.execute()
                    CrtUtils.logResponse(response, application, frameworkInfoResponse.request().url().toString())

                    // Only the status is checked here; a null body falls through to the data check
                    // below.
                    if (!response.isSuccessful) {
                        val responseBody = response.errorBody()?.string()
                        val errorRes = gSon.fromJson(responseBody, ApiError::class.java)
                        errorRes.httpStatusCode = response.code()

                        //Failure notification
                        val frameworkInfoUrl = storeConfig.apiServer + "runtime/latest-basic-pack"
                        val errorMessage = errorRes.getErrorMsg(application)
                        reportDownloadEvent(
                            appId,
                            version,
                            sequence,
                            appletType,
                            inGrayRelease,
                            frameworkVersion,
                            groupId,
                            frameworkInfoUrl,
                            errorMessage
                        )

                        return ValueHolder(null, errorRes)
                    }
                    val frameworkInfo = response.body()
                    //Try get framework info
                    val info = frameworkInfo?.data
                    // Here the done event is traced only once info is present, whereas the
                    // encrypted path traces it before decrypting.
                    return if (info != null) {
                        tracer?.onEvent("get_framework_info_done", operateProcess)
                        onInfo(info)
                    } else {
                        //Fail to read the framework info
                        val errorString = application.getString(R.string.fin_applet_framework_info_failed)
                        ValueHolder(null, ApiError("", errorString))
                    }
                }

        } catch (e: Throwable) {
            // Any throwable lands here, whether from the network, from parsing or from onInfo. It
            // is reported for release applets and becomes an ApiError that carries the localized
            // message in both fields.
            val apiServer = storeConfig.apiServer
            val path = "runtime/latest-basic-pack"
            val requestUrl = "$apiServer$path"
            val errorMsg = e.message
            reportDownloadEvent(
                appId,
                version,
                sequence,
                appletType,
                inGrayRelease,
                frameworkVersion,
                groupId,
                requestUrl,
                errorMsg ?: ""
            )
            return ValueHolder(
                null,
                ApiError(
                    e.localizedMessage ?: "",
                    e.localizedMessage ?: ""
                )
            )
        }
    }

    /**
     * Wraps the download in the request manager. The result is whatever the enqueued block
     * assigned, or a "Null file" error if that block has not run by the time enqueue returns.
     */
    private fun downloadFrameworkSync(
        fileUrl: String,
        md5: String,
        version: String,
        sequence: Int,
        path: String,
        appId: String,
        appVersion: String,
        appSequence: Int,
        appletType: String,
        inGrayRelease: Boolean,
        groupId: String
    ): ValueHolder<File, ApiError> {
        FinAppTrace.d("FrameworkManagerSync", "downloadFrameworkSync")
        if (fileUrl.isBlank()) {
            val string = application.getString(R.string.fin_applet_framework_link_invalid)
            return ValueHolder(null, ApiError("", string))
        }

        // The request carries the store's signing params and the organisation id header. The
        // FinRequest pairs it with its URL so the manager can track it.
        val finRequestUrl = RequestBuilder.attachSignParams(
                Request.Builder(),
                storeConfig.sdkKey,
                storeConfig.fingerprint,
                storeConfig.cryptType
            )
            .addHeader("organId", groupId)
            .url(fileUrl)
            .build()
        val finRequest = FinRequest<File>(fileUrl, finRequestUrl)
        var requestResult: ValueHolder<File, ApiError>? = null

        finRequestManager.enqueue(finRequest) {
            requestResult = downloadFramework(fileUrl, md5, version, sequence, path, appId, appVersion, appSequence, appletType, inGrayRelease, groupId, finRequest)
        }

        val result = requestResult ?: ValueHolder<File, ApiError>(null, ApiError("Null file of downloadFrameworkSync", ""))
        return result
    }

    /**
     * Tells the manager that the request succeeded with this file.
     */
    private fun enqueueDownload(id: FinRequest<File>, frameworkFile: File) {
        finRequestManager.dispatchSuccess(id, frameworkFile, 10L)
    }

    // Reports a failed download and lets the request manager retry it
    private fun enqueueRequest(
        code: Int,
        message: String,
        url: String,
        md5: String,
        version: String,
        sequence: Int,
        path: String,
        appId: String,
        appVersion: String,
        appSequence: Int,
        appletType: String,
        inGrayRelease: Boolean,
        groupId: String,
        finRequest: FinRequest<File>
    ) {
        // The manager receives a block that reruns downloadFramework with the next request it
        // supplies; whether and when that block runs is up to the manager.
        finRequestManager.dispatchFailure(code, message, finRequest) { nextFinRequest ->
            downloadFramework(url, md5, version, sequence, path, appId, appVersion, appSequence, appletType, inGrayRelease, groupId, nextFinRequest)
        }
    }

    /**
     * For version "1.2.3", sequence 5 gives "framework-1.2.3-5.zip", a negative sequence such as
     * -1 gives "framework-1.2.3-0.zip", and no sequence gives "framework-1.2.3.zip".
     */
    fun buildArchiveFileName(
        version: String,
        sequence: Int?
    ) =
        if (sequence == null) {
            "framework-${version}.zip"
        } else {
            "framework-${version}-${max(sequence, 0)}.zip"
        }

    fun buildArchivePath(path: String, archiveFileName: String) =
        "$path/$archiveFileName"

    private fun reportDownloadEvent(
        appId: String,
        appVersion: String,
        appSequence: Int,
        appletType: String,
        inGrayRelease: Boolean,
        frameworkVersion: String,
        groupId: String,
        downloadUrl: String,
        failedReason: String?
    ) {
        // Every applet type other than "release" returns without reporting.
        if (appletType != "release") {
            return
        }
        // The report carries the store's api server, the failing URL, the reason (empty when null)
        // and the current time in milliseconds.
        eventRecorder.reportAccessException(
            appId, appVersion, appSequence,
            inGrayRelease, frameworkVersion, groupId,
            storeConfig.apiServer, downloadUrl, failedReason.orEmpty(), System.currentTimeMillis()
        )
    }

    private fun downloadFramework(
        url: String,
        md5: String,
        version: String,
        sequence: Int,
        path: String,
        appId: String,
        appVersion: String,
        appSequence: Int,
        appletType: String,
        inGrayRelease: Boolean,
        groupId: String,
        finRequest: FinRequest<File>
    ): ValueHolder<File, ApiError> {
        try {
            xlogcatStart(appId, url)
            // This executes the request prepared in downloadFrameworkSync, or the one the manager
            // hands to a rerun.
            val draftFile = client.newCall(finRequest.request).execute()
            // Only status 200 counts as success; every other code, including other 2xx codes,
            // takes the error branch below.
            return if (draftFile.code() == 200) {
                val frameworkPath =
                    AppletDirs.getFrameworkArchivesPath(application, storeConfig.storeName)
                // The archives directory is created when missing, before the file is opened; a
                // failure there is only printed.
                val frameworkPathByVersion = File(frameworkPath)
                if (!frameworkPathByVersion.exists()) {
                    try {
                        frameworkPathByVersion.mkdirs()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
                // Because the sequence argument is never null, the name always has the
                // "-<sequence>" form. Opening the stream replaces any file of that name.
                val archivePathName = buildArchivePath(path, buildArchiveFileName(version, sequence))
                var byteStream: InputStream? = null
                var outputStream: FileOutputStream? = null
                var frameworkFile: File? = null
                try {
                    byteStream = draftFile.body()!!.byteStream()
                    frameworkFile = File(archivePathName)
                    outputStream = FileOutputStream(frameworkFile)
                    // The body is copied in 4 KB chunks until read returns -1.
                    val buffer = ByteArray(4096)
                    while (true) {
                        val read = byteStream.read(buffer)
                        if (read < 0) {
                            break
                        }
                        outputStream.write(buffer, 0, read)
                    }
                    outputStream.flush()
                } catch (e: IOException) {
                    e.printStackTrace()
                    xlogcat(false, appId, url, frameworkFile?.name, e.localizedMessage)
                    frameworkFile?.delete()
                    frameworkFile = null
                } finally {
                    StreamUtil.closeAll(byteStream, outputStream)
                }
                // There are three outcomes. No file fails with code -3. A matching MD5, or an
                // empty expected MD5, succeeds. A mismatch fails with code -4. Both failures go to
                // enqueueRequest.
                if (frameworkFile == null) {
                    val string = application.getString(R.string.fin_applet_framework_file_not_exist)
                    enqueueRequest(-3, string, url, md5, version, sequence, path, appId, appVersion, appSequence, appletType, inGrayRelease, groupId, finRequest)
                    ValueHolder(null, ApiError("", string))
                } else if (md5.isEmpty() || FileHashUtil.getMd5(frameworkFile) == md5) {
                    xlogcat(true, appId, url, frameworkFile.name, null)
                    enqueueDownload(finRequest, frameworkFile)
                    ValueHolder(frameworkFile, null)
                } else {
                    // The mismatching file stays on disk, and needsFrameworkUpdate will still ask
                    // for an update because its MD5 differs.
                    val string = application.getString(R.string.fin_applet_framework_md5_failed)
                    xlogcat(false, appId, url, frameworkFile.name, string)
                    enqueueRequest(-4, string, url, md5, version, sequence, path, appId, appVersion, appSequence, appletType, inGrayRelease, groupId, finRequest)
                    ValueHolder(null, ApiError("", string))
                }
            } else {
                // A non-200 response fails with code -5 and its body is reported as the reason.
                // The body is parsed as ApiError when possible and otherwise becomes the message;
                // either way the HTTP code is attached.
                val responseBody = draftFile.body()?.string() ?: ""
                xlogcat(false, appId, url, null, responseBody)
                FinAppTrace.d("FrameworkManagerSync", responseBody)
                enqueueRequest(-5, "基础库下载失败，$responseBody", url, md5, version, sequence, path, appId, appVersion, appSequence, appletType, inGrayRelease, groupId, finRequest)
                reportDownloadEvent(appId, appVersion, appSequence, appletType, inGrayRelease, version, groupId, url, responseBody)
                val error = try {
                    gSon.fromJson(responseBody, ApiError::class.java)
                } catch (e: Exception) {
                    null
                } ?: ApiError("", responseBody)
                error.httpStatusCode = draftFile.code()
                ValueHolder(null, error)
            }
        } catch (e: Exception) {
            // An exception from the call itself fails with code -6. The manager gets the exception
            // message, while the caller gets only a generic network error.
            e.printStackTrace()
            val exceptionMessage = e.localizedMessage
            xlogcat(false, appId, url, null, exceptionMessage)
            FinAppTrace.d("FrameworkManagerSync", exceptionMessage)
            enqueueRequest(-6, "基础库下载失败，$exceptionMessage", url, md5, version, sequence, path, appId, appVersion, appSequence, appletType, inGrayRelease, groupId, finRequest)
            val string = application.getString(R.string.fin_applet_launch_title_net_exception)
            return ValueHolder(null, ApiError.withError(string))
        }
    }

    fun unzipFramework(frameworkInfo: FrameworkInfo): Boolean {
        return FrameworkUnzipper(application, storeConfig, frameworkInfo).unzip()
    }

    /**
     * Returns true when the directory is missing or empty, when no archive matches the version by
     * name, or when the first match's MD5 differs from downMd5. For example, with only
     * "framework-1.2.3-4.zip" present, version "1.2.3" compares that file's MD5.
     */
    fun needsFrameworkUpdate(
        frameworkVersion: String,
        downMd5: String
    ): Boolean {
        val frameworkPath = AppletDirs.getFrameworkArchivesPath(application, storeConfig.storeName)
        val matchedFrameworkFile = File(frameworkPath)
            .listFiles()
            ?.let { frameworkFiles ->
                if (frameworkFiles.isEmpty()) {
                    return@let null
                }
                frameworkFiles.firstOrNull { file ->
                    FrameworkNameMatcher.matchesVersion(file.name, frameworkVersion)
                }
            }
        return if (matchedFrameworkFile == null) {
            true
        } else {
            FileHashUtil.getMd5(matchedFrameworkFile) != downMd5
        }
    }

    /**
     * Unzips the stored archive for frameworkInfo into that version's framework directory. The
     * optional callback hears the outcome that ZipUtils reports.
     */
    class FrameworkUnzipper(
        context: Context,
        finStoreConfig: FinStoreConfig,
        private val frameworkInfo: FrameworkInfo,
        private val callback: FrameworkCallback? = null
    ) {

        private val frameworkPath: String =
            AppletDirs.getFrameworkDir(context, finStoreConfig.storeName, frameworkInfo.version).absolutePath

        private val storeDir: String = AppletDirs.getFrameworkArchivesPath(context, finStoreConfig.storeName)

        /**
         * When the version is blank, any file is taken. Otherwise it prefers the exact
         * "framework-<version>-<sequence>.zip" (a negative sequence counts as 0), then any archive
         * whose name matches the version, then the first entry of the listing, which is in no set
         * order. A missing or empty directory returns false.
         */
        fun unzip(): Boolean {
            val frameworkFile = File(storeDir)
                .takeIf {
                    it.exists()
                }
                ?.let { parentDir ->
                    parentDir.listFiles()
                        ?.takeIf { files -> files.isNotEmpty() }
                        ?.let { files ->
                            val version = frameworkInfo.version
                            if (version.isBlank()) {
                                files[0]
                            } else {
                                files.firstOrNull { file ->
                                    file.name == "framework-${version}-${max(frameworkInfo.sequence, 0)}.zip"
                                } ?: files.firstOrNull { file ->
                                    FrameworkNameMatcher.matchesVersion(file.name, version)
                                } ?: files[0]
                            }
                        }
                }
                ?: return false
            FinAppTrace.d("FrameworkManagerSync", "unzip start")
            // ZipUtils reports a failed unzip only to its callback
            var unzipped = false
            return try {
                // The key comes from CrtUtils for "miniprogram" plus the version. unzipped turns
                // true only inside onSuccess, so the result depends on ZipUtils calling back
                // before unzip returns.
                ZipUtils.unzip(
                    frameworkFile.absolutePath,
                    frameworkPath,
                    com.syvonix.lib.applet.utils.CrtUtils.getCrt("miniprogram" + frameworkInfo.version),
                    null,
                    object : UnzipCallback {
                        override fun onFailure(s: String) {
                            FinAppTrace.d("FrameworkManagerSync", "onFailure : $s")
                            callback?.onFailure()
                        }

                        override fun onStarted() {
                            FinAppTrace.d("FrameworkManagerSync", "onStarted")
                        }

                        override fun onSuccess() {
                            FinAppTrace.d("FrameworkManagerSync", "onSuccess")
                            unzipped = true
                            callback?.onSuccess()
                        }
                    }
                )
                unzipped
            } catch (e: Throwable) {
                // Any throwable during the unzip counts as failure, and the callback is not told.
                false
            }
        }
    }

    interface FrameworkCallback {
        fun onSuccess()
        fun onFailure()
    }

    private object FrameworkNameMatcher {

        // Matches both "framework-<version>.zip" and "framework-<version>-<sequence>.zip"
        fun matchesVersion(fileName: String, frameworkVersion: String): Boolean {
            // For version "1.2.3", "framework-1.2.3.zip" matches the first test, and
            // "framework-1.2.3-7.zip" matches the second because everything before its last "-" is
            // "framework-1.2.3".
            return fileName == "framework-${frameworkVersion}.zip" ||
                    fileName.substringBeforeLast("-") == "framework-${frameworkVersion}"
        }

    }

}
