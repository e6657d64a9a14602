/*
 * Fetches, downloads, verifies and unpacks the applet framework archive for one store.
 * fetchFramework asks the store API for the latest framework info, using the encrypted or plain
 * endpoint as the store config selects, and then checks whether a matching archive is already on
 * disk by version and MD5. When a download is needed, the request goes through FinRequestManager;
 * executeDownload streams the body into the archives directory, checks its MD5 and reports success
 * or a numbered failure back through that manager. A successful download is then unpacked into the
 * versioned framework directory by UnzipTask. Progress is reported to the optional
 * AppletEventCallback as paired start and done events, and release-type failures are sent to
 * eventRecorder.
 */
package com.syvonix.lib.applet.framework

import android.annotation.SuppressLint
import android.app.Application
import android.content.Context
import android.os.AsyncTask
import android.webkit.URLUtil
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.client.FinStoreConfig
import com.syvonix.lib.applet.base.display.RequestBuilder
import com.syvonix.lib.applet.ext.async.doAsync
import com.syvonix.lib.applet.db.entity.FinApplet
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import retrofit2.Call as RetrofitCall
import retrofit2.Callback as RetrofitCallback
import retrofit2.Response as RetrofitResponse
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.main.callback.AppletEventCallback
import com.syvonix.lib.applet.modules.common.eventRecorder
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.net.api.AppletStoreApiProvider
import com.syvonix.lib.applet.rest.model.ApiResponse
import com.syvonix.lib.applet.rest.model.EncryptInfo
import com.syvonix.lib.applet.rest.model.FrameworkInfo
import com.syvonix.lib.applet.rest.model.getResponseError
import com.syvonix.lib.applet.request.cache.FinRequest
import com.syvonix.lib.applet.request.cache.FinRequestManager
import com.syvonix.lib.applet.utils.CrtUtils
import com.syvonix.lib.applet.utils.FileHashUtil
import com.syvonix.lib.applet.utils.AppletDirs
import com.syvonix.lib.applet.utils.StreamUtil
import com.syvonix.lib.applet.utils.UnzipCallback
import com.syvonix.lib.applet.utils.ZipUtils
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.util.UUID
import java.util.concurrent.TimeUnit

/**
 * Holds the application context and store settings shared by every request; the HTTP client and
 * request manager are created lazily and reused across calls on the same instance.
 */
internal class FrameworkManager constructor(
    private val application: Application,
    private val finAppConfig: FinAppConfig,
    private val finStoreConfig: FinStoreConfig,
    private val eventListener: AppletEventCallback? = null
) {

    /**
     * Built on first download: the base builder gets 100-second connect, read and write timeouts,
     * then passes through the debug config (driven by finAppConfig.isDebugMode) and then the
     * common config before build.
     */
    private val client: OkHttpClient by lazy {
        RequestBuilder.applyCommonConfig(
            RequestBuilder.applyDebugConfig(
                OkHttpClient.Builder()
                    .connectTimeout(100, TimeUnit.SECONDS)
                    .readTimeout(100, TimeUnit.SECONDS)
                    .writeTimeout(100, TimeUnit.SECONDS),
                finAppConfig.isDebugMode
            )
        )
            .build()
    }

    /**
     * Owns every FinRequest for a framework file; downloadFramework hands requests to it, and
     * executeDownload reports each outcome back through dispatchSuccess or dispatchFailure.
     */
    private val finRequestManager: FinRequestManager<File> by lazy { FinRequestManager<File>() }

    /**
     * Background task that finds the framework archive in the store's archives directory and
     * extracts it into the directory for frameworkInfo.version; the listener receives the outcome
     * from ZipUtils' callback.
     */
    class UnzipTask(
        context: Context,
        finStoreConfig: FinStoreConfig,
        frameworkInfo: FrameworkInfo,
        private val listener: Listener?
    ) : AsyncTask<String, Unit, Boolean>() {

        private val frameworkInfo: FrameworkInfo
        private val targetPath: String
        private val storeDirPath: String

        init {
            this.frameworkInfo = frameworkInfo
            this.targetPath =
                AppletDirs.getFrameworkDir(
                    context,
                    finStoreConfig.storeName, frameworkInfo.version
                )
                    .absolutePath
            this.storeDirPath = AppletDirs.getFrameworkArchivesPath(context, finStoreConfig.storeName)
        }

        /**
         * Chooses an archive in three steps: an exact "framework-<version>-<sequence>.zip" name,
         * then any file that matchesFrameworkFile accepts for that version, then the first listed
         * file; with a blank version it takes the first file directly.
         */
        override fun doInBackground(vararg params: String?): Boolean {
            // 从主目录下查找版本文件
            var zipFile: File? = null
            val version = frameworkInfo.version

            File(storeDirPath).let { file ->
                val contents = file.listFiles()
                // listFiles returns null when the directory is missing or unreadable, so both the
                // null and empty cases skip the search and leave zipFile null.
                if (file.exists() && contents != null && contents.isNotEmpty()) {

                    if (!version.isNullOrBlank()) {
                        // Negative sequences are clamped to 0, the same way buildArchiveFileName
                        // does, so the name matches what executeDownload writes; for version 2.1.0
                        // and sequence -1 it looks for framework-2.1.0-0.zip.
                        zipFile = contents.find { it.name == "framework-$version-${maxOf(frameworkInfo.sequence, 0)}.zip" }
                            ?: contents.find { matchesFrameworkFile(it.name, version) }
                    } else {
                        // File.listFiles gives no guaranteed ordering, so which file sits at index
                        // 0 depends on the file system.
                        zipFile = contents[0]
                    }

                    // Even when a version is given but no file matches it, the first listed file
                    // is still used rather than giving up.
                    zipFile = zipFile ?: contents[0]
                }
            }

            // If no archive was chosen, the block is skipped, the method returns false and the
            // listener is never called.
            zipFile?.let { zip ->
                FinAppTrace.d(TAG, "unzip start")

                // Archive password derived from the framework version
                val unlock = CrtUtils.getCrt("miniprogram${frameworkInfo.version}")

                // The output directory comes from targetPath, which is fixed by the version at
                // construction; the listener is called from ZipUtils' onSuccess or onFailure, not
                // from onPostExecute.
                ZipUtils.unzip(
                    zip.absolutePath, targetPath, unlock,
                    null, object : UnzipCallback {
                        override fun onFailure(message: String) {
                            FinAppTrace.d(TAG, "onFailure : $message")
                            listener?.onFailure()
                        }

                        override fun onStarted() {
                            FinAppTrace.d(TAG, "onStarted")
                        }

                        override fun onSuccess() {
                            FinAppTrace.d(TAG, "onSuccess")
                            listener?.onSuccess()
                        }
                    }
                )
                // True only means unzip was started on a chosen archive; the real outcome is
                // reported through the listener.
                return true
            }

            // Reached only when no archive could be chosen.
            return false
        }

        /**
         * The boolean from doInBackground is not acted on here; callers learn the outcome only
         * through the listener.
         */
        override fun onPostExecute(result: Boolean) {
        }
    }

    /**
     * Outcome of one UnzipTask: exactly one of these is called for each unzip that ZipUtils
     * reports on.
     */
    interface Listener {
        fun onSuccess()
        fun onFailure()
    }

    /**
     * Runs on AsyncTask's shared thread pool rather than the default serial executor, so unzips
     * for different requests can run at the same time.
     */
    fun unzipFramework(frameworkInfo: FrameworkInfo, listener: Listener?) {
        UnzipTask(application, finStoreConfig, frameworkInfo, listener)
            .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }

    /**
     * Unpacks the applet record into plain parameters, turning each null string field into an
     * empty string before requesting the framework for it.
     */
    @SuppressLint("CheckResult")
    fun fetchFramework(
        finApplet: FinApplet,
        isPreload: Boolean,
        onSuccess: ((frameworkInfo: FrameworkInfo) -> Unit),
        onFailure: ((message: String) -> Unit)
    ) {
        requestFramework(
            finApplet.id ?: "",
            finApplet.version ?: "",
            finApplet.sequence,
            finApplet.appletType ?: "",
            finApplet.inGrayRelease,
            finApplet.groupId ?: "",
            finApplet.frameworkVersion ?: "",
            isPreload,
            onSuccess,
            onFailure
        )
    }

    /**
     * Asks the store for the latest framework info and drives download and unzip through the
     * onInfo lambda; onFailure receives a localized message, and onSuccess receives the framework
     * info either after unzip or straight away when the local archive already matches.
     */
    @SuppressLint("CheckResult")
    private fun requestFramework(
        appletId: String,
        appletVersion: String,
        sequence: Int,
        appletType: String,
        inGrayRelease: Boolean,
        groupId: String,
        frameworkVersion: String,
        isPreload: Boolean,
        onSuccess: ((frameworkInfo: FrameworkInfo) -> Unit),
        onFailure: ((message: String) -> Unit)
    ) {

        // Shared continuation for both API branches: it checks the info, decides through
        // checkFrameworkUpdate whether a download is needed and chains download then unzip.
        val onInfo: (frameworkInfo: FrameworkInfo?) -> Unit = { frameworkInfo: FrameworkInfo? ->
            if (frameworkInfo == null || frameworkInfo.version.isNullOrBlank()) {
                onFailure(application.getString(R.string.fin_applet_framework_version_invalid))
            } else {
                val version = frameworkInfo.version
                var downUrl = frameworkInfo.downUrl
                // A blank download URL fails here before any disk check or network call.
                if (downUrl.isNullOrBlank()) {
                    onFailure(application.getString(R.string.fin_applet_framework_link_invalid))
                } else {
                    // The boolean is true when a download is needed, meaning no local archive
                    // matches the version or its MD5 differs from downMd5.
                    checkFrameworkUpdate(version!!, frameworkInfo.downMd5) {
                        if (it) {
                            if (!URLUtil.isNetworkUrl(downUrl)) {
                                downUrl = finStoreConfig.apiServer + downUrl
                            }

                            val archivePath =
                                AppletDirs.getFrameworkArchivesPath(application, finStoreConfig.storeName)

                            // Events go out in the order get_framework_info, download_framework,
                            // unzip_framework, each as a start then a done, all tagged with
                            // isPreload.
                            eventListener?.onEvent("download_framework_start", isPreload)

                            // The archive path from AppletDirs is passed as storeDir, so the file
                            // is written into the same directory that checkFrameworkUpdate and
                            // UnzipTask search.
                            downloadFramework(
                                downUrl ?: "",
                                frameworkInfo.downMd5,
                                version!!,
                                frameworkInfo.sequence,
                                archivePath,
                                appletId,
                                appletVersion,
                                sequence,
                                appletType,
                                inGrayRelease,
                                groupId,
                                object : FinCallback<File> {
                                    override fun onSuccess(result: File) {
                                        FinAppTrace.d(
                                            TAG,
                                            "downloadFramework onSuccess"
                                        )
                                        eventListener?.onEvent(
                                            "download_framework_done",
                                            isPreload, mapOf("packageSize" to result.length())
                                        )

                                        eventListener?.onEvent(
                                            "unzip_framework_start",
                                            isPreload
                                        )

                                        // Unzip starts only after a successful download, and
                                        // onSuccess fires only after unzip reports success; both
                                        // done events report the downloaded archive's size in
                                        // bytes.
                                        unzipFramework(
                                            frameworkInfo,
                                            object : Listener {
                                                override fun onFailure() {
                                                    onFailure(application.getString(R.string.fin_applet_framework_unzip_failed))
                                                }

                                                override fun onSuccess() {
                                                    eventListener?.onEvent(
                                                        "unzip_framework_done",
                                                        isPreload, mapOf("packageSize" to result.length())
                                                    )
                                                    onSuccess(frameworkInfo)
                                                }

                                            })
                                    }

                                    override fun onError(code: Int, error: String) {
                                        FinAppTrace.e(
                                            TAG,
                                            "downloadFramework : $code, $error"
                                        )
                                        onFailure(error)
                                    }

                                    override fun onProgress(status: Int, info: String) {
                                    }
                                }
                            )
                        } else {
                            // The archive on disk already has this version and MD5, so neither
                            // download nor unzip runs.
                            onSuccess(frameworkInfo)
                        }
                    }
                }
            }
        }

        // A fresh UUID per call is sent to the encrypted endpoint and must come back inside the
        // decrypted payload.
        val uuid = UUID.randomUUID().toString()

        eventListener?.onEvent("get_framework_info_start", isPreload)
        // encryptServerData chooses the secondary API, whose response is wrapped in EncryptInfo
        // and decrypted with the store's sdkSecret before use.
        if (finStoreConfig.encryptServerData) {
            AppletStoreApiProvider.getSecondaryStoreApi()
                .getLatestFrameworkInfoV2(
                    gSon.toJson(finStoreConfig), "", groupId,
                    sdkVer = "2.39.5",
                    uuid = uuid
                )
                .enqueue(object : RetrofitCallback<ApiResponse<EncryptInfo<FrameworkInfo>>> {
                    override fun onResponse(
                        call: RetrofitCall<ApiResponse<EncryptInfo<FrameworkInfo>>>,
                        response: RetrofitResponse<ApiResponse<EncryptInfo<FrameworkInfo>>>
                    ) {
                        if (response.isSuccessful) {
                            // The cast assumes a successful response always has a body; a null
                            // body makes the cast throw instead of reaching onFailure.
                            val body = response.body() as ApiResponse<EncryptInfo<FrameworkInfo>>
                            eventListener?.onEvent("get_framework_info_done", isPreload)
                            val decryptInfo = body.data?.decryptInfo(
                                finStoreConfig.sdkSecret,
                                FrameworkInfo::class.java
                            )
                            // A decrypted payload whose uuid differs from the one sent, or a
                            // decrypt that yields null, is reported as a decrypt failure.
                            if (decryptInfo?.uuid == uuid) {
                                onInfo(decryptInfo?.data)
                            } else {
                                onFailure(application.getString(R.string.fin_applet_data_decrypt_failure))
                            }

                        } else {
                            FinAppTrace.d("RestUtil", "response is not successful:$response")
                            // The error text is the non-blank error field parsed from the error
                            // body, otherwise the raw body text; it is only logged and recorded,
                            // while the caller receives a fixed localized message.
                            val errorBody = response.errorBody()?.string()
                            val throwable =
                                Throwable(
                                    getResponseError(errorBody)?.error?.takeIf { it.isNotBlank() } ?: errorBody
                                )
                            FinAppTrace.e(
                                TAG,
                                "getFramework : ${throwable.localizedMessage}"
                            )
                            onFailure(application.getString(R.string.fin_applet_framework_info_failed))
                            // Failures are recorded against the latest-basic-pack endpoint URL;
                            // recordFrameworkEvent drops them unless the applet type is release.
                            recordFrameworkEvent(
                                appletId, appletVersion,
                                sequence, appletType,
                                inGrayRelease, frameworkVersion,
                                groupId, "${finStoreConfig.apiServer}runtime/latest-basic-pack",
                                throwable.message ?: ""
                            )
                        }
                    }

                    override fun onFailure(
                        call: RetrofitCall<ApiResponse<EncryptInfo<FrameworkInfo>>>,
                        t: Throwable
                    ) {
                        FinAppTrace.d("RestUtil", "request onFailure:${t.localizedMessage}")
                        FinAppTrace.e(
                            TAG,
                            "getFramework : ${t.localizedMessage}"
                        )
                        onFailure(application.getString(R.string.fin_applet_framework_info_failed))
                        recordFrameworkEvent(
                            appletId, appletVersion,
                            sequence, appletType,
                            inGrayRelease, frameworkVersion,
                            groupId, "${finStoreConfig.apiServer}runtime/latest-basic-pack",
                            t.message ?: ""
                        )
                    }
                })
        } else {
            // The plain endpoint returns FrameworkInfo directly, with no uuid check.
            AppletStoreApiProvider.getStoreApi()
                .getLatestFrameworkInfo(
                    gSon.toJson(finStoreConfig), "", groupId,
                    sdkVer = "2.39.5"
                )
                .enqueue(object : RetrofitCallback<ApiResponse<FrameworkInfo>> {
                    override fun onResponse(
                        call: RetrofitCall<ApiResponse<FrameworkInfo>>,
                        response: RetrofitResponse<ApiResponse<FrameworkInfo>>
                    ) {
                        if (response.isSuccessful) {
                            val body = response.body() as ApiResponse<FrameworkInfo>
                            eventListener?.onEvent("get_framework_info_done", isPreload)
                            // A null data field is handled by onInfo, which reports an invalid
                            // framework version.
                            onInfo(body.data)

                        } else {
                            FinAppTrace.d("RestUtil", "response is not successful:$response")
                            val errorBody = response.errorBody()?.string()
                            val throwable =
                                Throwable(
                                    getResponseError(errorBody)?.error?.takeIf { it.isNotBlank() } ?: errorBody
                                )
                            FinAppTrace.e(
                                TAG,
                                "getFramework : ${throwable.localizedMessage}"
                            )
                            onFailure(application.getString(R.string.fin_applet_framework_info_failed))
                            recordFrameworkEvent(
                                appletId, appletVersion,
                                sequence, appletType,
                                inGrayRelease, frameworkVersion,
                                groupId, "${finStoreConfig.apiServer}runtime/latest-basic-pack",
                                throwable.message ?: ""
                            )
                        }
                    }

                    override fun onFailure(call: RetrofitCall<ApiResponse<FrameworkInfo>>, t: Throwable) {
                        FinAppTrace.d("RestUtil", "request onFailure:${t.localizedMessage}")
                        FinAppTrace.e(
                            TAG,
                            "getFramework : ${t.localizedMessage}"
                        )
                        onFailure(application.getString(R.string.fin_applet_framework_info_failed))
                        recordFrameworkEvent(
                            appletId, appletVersion,
                            sequence, appletType,
                            inGrayRelease, frameworkVersion,
                            groupId, "${finStoreConfig.apiServer}runtime/latest-basic-pack",
                            t.message ?: ""
                        )
                    }
                })
        }
    }

    /**
     * Runs on a background thread through doAsync, so onComplete is called from that thread; it
     * passes true when a download is needed.
     */
    fun checkFrameworkUpdate(
        frameworkVersion: String,
        downMd5: String,
        onComplete: (requestDownload: Boolean) -> Unit
    ) {
        FinAppTrace.d(TAG, "checkFrameworkUpdate : $frameworkVersion")
        doAsync {
            val archivePath =
                AppletDirs.getFrameworkArchivesPath(application, finStoreConfig.storeName)

            // Only the first file that matchesFrameworkFile accepts is checked; a missing or
            // unreadable directory makes listFiles return null and falls through to
            // onComplete(true).
            File(archivePath).listFiles()
                ?.find { matchesFrameworkFile(it.name, frameworkVersion) }
                ?.let {
                    // Since both if branches return Unit, the let yields a non-null value and the
                    // trailing elvis runs only when no matching file was found.
                    if (FileHashUtil.getMd5(it) == downMd5) {
                        FinAppTrace.d(
                            TAG,
                            "A framework with the same version already exists!"
                        )
                        onComplete(false)
                    } else {
                        FinAppTrace.d(
                            TAG,
                            "A framework with the same version md5 check failed"
                        )
                        onComplete(true)
                    }
                }
                ?: onComplete(true)
        }
    }

    /**
     * Rejects a blank URL, builds a signed GET request and hands it to FinRequestManager, which
     * decides when executeDownload runs.
     */
    private fun downloadFramework(
        url: String,
        downMd5: String,
        frameworkVersion: String,
        sequence: Int,
        storeDir: String,
        appletId: String,
        appletVersion: String,
        appletSequence: Int,
        appletType: String,
        inGrayRelease: Boolean,
        groupId: String,
        callback: FinCallback<File>
    ) {
        // The error goes straight to the callback without entering the request manager.
        if (url.isBlank()) {
            callback.onError(
                11002,
                application.getString(R.string.fin_applet_framework_link_invalid)
            )

            return
        }

        // Signing parameters come from the store's sdkKey, fingerprint and cryptType; the organId
        // header carries the group id.
        val request = RequestBuilder.attachSignParams(
            Request.Builder(),
            finStoreConfig.sdkKey,
            finStoreConfig.fingerprint,
            finStoreConfig.cryptType
        )
            .addHeader("organId", groupId)
            .url(url)
            .build()

        // The URL acts as the request's key inside the manager, alongside the signed request and
        // the caller's callback.
        val finRequest = FinRequest(url, request, callback)

        // The lambda is the action the manager runs to start this download; retryRequest passes a
        // similar one that reruns executeDownload.
        finRequestManager.enqueue(finRequest) {
            executeDownload(
                url,
                downMd5,
                frameworkVersion,
                sequence,
                storeDir,
                appletId,
                appletVersion,
                appletSequence,
                appletType,
                inGrayRelease,
                groupId,
                finRequest
            )
        }
    }

    /**
     * Performs one download attempt; every failure path goes through retryRequest with its own
     * negative code: -2 network failure, -3 file not written, -4 MD5 mismatch, -5 non-200 status,
     * -6 exception while starting the call.
     */
    private fun executeDownload(
        url: String,
        downMd5: String,
        frameworkVersion: String,
        sequence: Int,
        storeDir: String,
        appletId: String,
        appletVersion: String,
        appletSequence: Int,
        appletType: String,
        inGrayRelease: Boolean,
        groupId: String,
        finRequest: FinRequest<File>
    ) {
        try {
            // enqueue runs the callback on OkHttp's dispatcher threads, so the file writing and
            // MD5 check below run off the caller's thread.
            client.newCall(finRequest.request).enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    val message = e.message ?: ""
                    FinAppTrace.d(TAG, "onFailure message : $message")
                    retryRequest(
                        -2,
                        "基础库下载失败，$message",
                        url, downMd5, frameworkVersion, sequence, storeDir, appletId, appletVersion,
                        appletSequence, appletType, inGrayRelease, groupId, finRequest
                    )
                    recordFrameworkEvent(
                        appletId, appletVersion,
                        appletSequence, appletType,
                        inGrayRelease, frameworkVersion,
                        groupId, url, message
                    )
                }

                override fun onResponse(call: Call, response: Response) {
                    val code = response.code()
                    FinAppTrace.d(TAG, code.toString())
                    // Only status 200 counts as success; every other code, including other 2xx
                    // codes, goes to the -5 path.
                    if (code == 200) {

                        val archivePath =
                            AppletDirs.getFrameworkArchivesPath(application, finStoreConfig.storeName)

                        // Creates the archives directory if needed; requestFramework passes that
                        // same path as storeDir, so the file below lands in a directory that
                        // exists.
                        File(archivePath).let { dir ->
                            if (!dir.exists()) {
                                try {
                                    dir.mkdirs()
                                } catch (e: Exception) {
                                    e.printStackTrace()
                                }
                            }
                        }

                        // For version 2.1.0 and sequence 3 the file is
                        // storeDir/framework-2.1.0-3.zip; a negative sequence becomes 0.
                        val packagePath = buildArchivePath(
                            storeDir,
                            buildArchiveFileName(frameworkVersion, sequence)
                        )

                        var file: File? = null
                        var packageFile: File? = null
                        var inputStream: InputStream? = null
                        var outputStream: FileOutputStream? = null

                        // The body is streamed straight to disk, overwriting any earlier file with
                        // the same name.
                        try {
                            inputStream = response.body()!!.byteStream()
                            packageFile = File(packagePath)
                            outputStream = FileOutputStream(packageFile)

                            val bytes = ByteArray(4096)
                            var len: Int
                            // read returns -1 at end of stream, which ends the loop; a return of 0
                            // writes nothing and loops again.
                            while (inputStream.read(bytes).also { len = it } >= 0) {
                                outputStream.write(bytes, 0, len)
                            }
                            outputStream.flush()
                            file = packageFile

                        } catch (e: IOException) {
                            e.printStackTrace()
                            // A partly written archive is deleted so later searches by version do
                            // not pick it up; file stays null and leads to the -3 retry.
                            packageFile?.delete()
                        } finally {
                            StreamUtil.closeAll(inputStream, outputStream)
                        }

                        // file is set only after the whole body was written and flushed.
                        if (file == null) {
                            retryRequest(
                                -3,
                                application.getString(R.string.fin_applet_framework_file_not_exist),
                                url, downMd5, frameworkVersion, sequence, storeDir, appletId,
                                appletVersion, appletSequence, appletType, inGrayRelease,
                                groupId, finRequest
                            )
                        } else {
                            // With no expected MD5 from the server, the file is accepted without a
                            // hash check.
                            if (downMd5.isNotEmpty()) {
                                val md5 = FileHashUtil.getMd5(file)
                                if (md5 == downMd5) {
                                    enqueueFileRequest(finRequest, file)
                                } else {
                                    retryRequest(
                                        -4,
                                        application.getString(R.string.fin_applet_framework_md5_failed),
                                        url, downMd5, frameworkVersion, sequence, storeDir,
                                        appletId, appletVersion, appletSequence, appletType,
                                        inGrayRelease, groupId, finRequest
                                    )
                                }
                            } else {
                                enqueueFileRequest(finRequest, file)
                            }
                        }
                    } else {
                        // The response is closed here because this path never reads the body.
                        val message = response.message() ?: ""
                        response.close()
                        FinAppTrace.d(TAG, message)
                        retryRequest(
                            -5,
                            "基础库下载失败，$message",
                            url, downMd5, frameworkVersion, sequence, storeDir, appletId,
                            appletVersion, appletSequence, appletType, inGrayRelease, groupId,
                            finRequest
                        )
                        recordFrameworkEvent(
                            appletId, appletVersion, appletSequence,
                            appletType, inGrayRelease, frameworkVersion,
                            groupId, url, message
                        )
                    }
                }
            })
        } catch (e: Exception) {
            e.printStackTrace()
            // Covers exceptions thrown while creating or enqueuing the call itself, not those
            // raised later inside the callbacks.
            val message = e.localizedMessage
            FinAppTrace.d(TAG, message)
            retryRequest(
                -6,
                "基础库下载失败，$message",
                url, downMd5, frameworkVersion, sequence, storeDir, appletId, appletVersion,
                appletSequence, appletType, inGrayRelease, groupId, finRequest
            )
        }
    }

    /**
     * Hands the finished file back to the manager; the value 10 is passed through unchanged.
     */
    private fun enqueueFileRequest(finRequest: FinRequest<File>, file: File) {
        finRequestManager.dispatchSuccess(finRequest, file, 10)
    }

    /**
     * Reports a failed attempt with its code and message and passes the manager a way to retry
     * with the same parameters.
     */
    private fun retryRequest(
        code: Int,
        message: String,
        url: String,
        downMd5: String,
        frameworkVersion: String,
        sequence: Int,
        storeDir: String,
        appletId: String,
        appletVersion: String,
        appletSequence: Int,
        appletType: String,
        inGrayRelease: Boolean,
        groupId: String,
        finRequest: FinRequest<File>
    ) {
        // The manager receives a request that may differ from the original finRequest, and each
        // retry runs executeDownload with that request.
        finRequestManager.dispatchFailure(code, message, finRequest) { request ->
            executeDownload(
                url, downMd5, frameworkVersion, sequence, storeDir, appletId,
                appletVersion, appletSequence, appletType, inGrayRelease, groupId, request
            )
        }
    }

    /**
     * A null sequence gives "framework-<version>.zip"; otherwise the sequence is clamped at 0, so
     * version 1.0 with sequence -5 gives framework-1.0-0.zip.
     */
    fun buildArchiveFileName(frameworkVersion: String, sequence: Int?): String =
        when (sequence) {
            null -> {
                "framework-$frameworkVersion.zip"
            }
            else -> {
                "framework-${frameworkVersion}-${maxOf(
                    sequence,
                    0
                )}.zip"
            }
        }

    /**
     * Joins with a single slash; an archivePath ending in "/" produces a double slash.
     */
    fun buildArchivePath(archivePath: String, archiveFileName: String) =
        "${archivePath}/$archiveFileName"

    /**
     * Reports an access failure, with the current time in milliseconds, to eventRecorder.
     */
    private fun recordFrameworkEvent(
        appletId: String, appletVersion: String,
        sequence: Int, appletType: String, inGrayRelease: Boolean,
        frameworkVersion: String, groupId: String, url: String, message: String
    ) {
        // Only applets whose type is exactly "release" are reported.
        if (appletType != "release") {
            return
        }
        eventRecorder.reportAccessException(
            appletId,
            appletVersion,
            sequence,
            inGrayRelease,
            frameworkVersion,
            groupId,
            finStoreConfig.apiServer,
            url,
            message,
            System.currentTimeMillis()
        )
    }

    private companion object {
        private const val TAG = "FrameworkManager"

        /**
         * Accepts "framework-<version>.zip" or any name whose text before its last dash equals
         * "framework-<version>"; for 2.1.0, framework-2.1.0-7.zip matches, and the text after that
         * dash is not checked.
         */
        fun matchesFrameworkFile(fileName: String, frameworkVersion: String): Boolean {
            return fileName == "framework-$frameworkVersion.zip" ||
                fileName.substringBeforeLast("-") == "framework-$frameworkVersion"
        }
    }
}
