package com.syvonix.lib.applet.download

import android.app.Application
import android.os.Handler
import android.os.Looper
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.client.FinStoreConfig
import com.syvonix.lib.applet.db.entity.FinApplet
import com.syvonix.lib.applet.display.applyDebugMode
import com.syvonix.lib.applet.display.applyDefaultConfig
import com.syvonix.lib.applet.display.applyStoreConfig
import com.syvonix.lib.applet.display.deleteFiles
import com.syvonix.lib.applet.display.listAllFiles
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import com.syvonix.lib.applet.filestore.AppletCache
import com.syvonix.lib.applet.filestore.StoreManager
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.main.load.ValueHolder
import com.syvonix.lib.applet.modules.common.eventRecorder
import com.syvonix.lib.applet.rest.model.ApiError
import com.syvonix.lib.applet.rest.model.Package
import com.syvonix.lib.applet.rest.model.getResponseError
import com.syvonix.lib.applet.request.cache.FinRequest
import com.syvonix.lib.applet.request.cache.FinRequestManager
import com.syvonix.lib.applet.utils.AppletDirs
import com.syvonix.lib.applet.utils.FileHashUtil
import com.syvonix.lib.applet.utils.StreamUtil
import com.syvonix.xlog.xlogcat
import com.syvonix.xlog.xlogcatStart

import java.io.File
import java.io.FileFilter
import java.io.FileOutputStream
import java.io.FilenameFilter
import java.io.IOException
import java.io.InputStream
import java.util.concurrent.TimeUnit
import kotlin.jvm.internal.Ref

/**
 * 小程序下载器
 */
class AppletDownloader(
    private val application: Application,
    private val finAppConfig: FinAppConfig,
    private val finStoreConfig: FinStoreConfig
) {

    /**
     * Bound to the main looper; the async callbacks post their verification tasks here, so MD5
     * hashing and the dispatch to finRequestManager run on the main thread, not on the OkHttp
     * callback thread.
     */
    private val handler = Handler(Looper.getMainLooper())

    /**
     * 下载使用的OkHttpClient对象
     */
    private val client by lazy {
        // Built on first access and shared by every download. A 100-second timeout before a
        // response arrives reaches the synchronous catch block or onFailure; one during body
        // streaming is caught by the copy loop's IOException handler.
        OkHttpClient.Builder()
            .connectTimeout(100, TimeUnit.SECONDS)
            .readTimeout(100, TimeUnit.SECONDS)
            .writeTimeout(100, TimeUnit.SECONDS)
            .applyDebugMode(finAppConfig.isDebugMode)
            .applyDefaultConfig()
            .build()
    }

    /**
     * 请求管理
     */
    private val finRequestManager: FinRequestManager<File> by lazy { FinRequestManager<File>() }

    /**
     * 获取小程序API
     */
    private val appletApi: StoreManager
        get() = StoreManager.getInstance(application)

    /**
     * 获取小程序文件存储
     */
    private val appletCache: AppletCache
        get() = appletApi.getAppletStore()

    /**
     * Collects the archive files of this applet that do not belong to the current version, for
     * removeOldArchives to delete. It returns null, not an empty list, when id, appletType,
     * version or fileMd5 is blank, when the archive directory is missing, or when no entry in it
     * is named exactly appletType. Otherwise it expands each matching entry with listAllFiles
     * under PackageFileFilter and flattens the lists into one.
     */
    private fun findOldArchiveFiles(finApplet: FinApplet?): List<File>? {
        if (finApplet == null) {
            return null
        }

        val id = finApplet.id
        if (id.isNullOrBlank()) {
            return null
        }
        val archiveDir = AppletDirs.getAppArchiveDir(
            application,
            finStoreConfig.storeName,
            id
        )
        if (!archiveDir.exists() || !archiveDir.isDirectory) {
            return null
        }

        val appletType = finApplet.appletType
        if (appletType.isNullOrBlank()) {
            return null
        }
        // The filter matches the whole entry name, so with appletType "release" only an entry
        // literally named release is kept; listFiles returns null when the directory cannot be
        // read, and the next check treats that the same as no match.
        val typeFiles = archiveDir.listFiles(
            AppletTypeFilenameFilter(appletType)
        )
        if (typeFiles.isNullOrEmpty()) {
            return null
        }

        val version = finApplet.version
        if (version.isNullOrBlank()) {
            return null
        }

        val fileMd5 = finApplet.fileMd5
        if (fileMd5.isNullOrBlank()) {
            return null
        }

        // When packages is null or empty, PackageFileFilter keeps only the single id.zip archive
        // of the current version; otherwise it keeps that version's subpackage files.
        val packages = finApplet.packages
        val archiveFiles = typeFiles.map {
            it.listAllFiles(
                PackageFileFilter(
                    packages,
                    version,
                    fileMd5,
                    id
                )
            )
        }.flatten()
        FinAppTrace.d(TAG, "getOldAppletArchiveFiles ${archiveFiles.map { it.absolutePath }}")
        return archiveFiles
    }

    /**
     * 同步下载小程序
     */
    fun downloadAppletSync(finApplet: FinApplet): ValueHolder<File, ApiError> {
        // A null or blank URL fails at once without involving finRequestManager, and the url-null
        // message is returned as the error.
        val url = finApplet.url ?: ""
        if (url.isBlank()) {
            return ValueHolder(
                null,
                ApiError.withError(application.getString(R.string.fin_applet_applet_url_null))
            )
        }

        // Missing fields become empty strings and sequence becomes -1, so the helpers can take
        // non-null parameters; an empty md5 later turns off the checksum comparison.
        val appId = finApplet.id ?: ""
        val appVersion = finApplet.version ?: ""
        val sequence = finApplet.sequence ?: -1
        val appType = finApplet.appletType ?: ""
        val md5 = finApplet.fileMd5 ?: ""
        val isGrayVersion = finApplet.inGrayRelease
        val frameWorkVersion = finApplet.frameworkVersion ?: ""
        val organId = finApplet.groupId ?: ""
        // The request is built here once and stored in the FinRequest; every later attempt,
        // including restarts, executes the request of the FinRequest it is given.
        val request = Request.Builder()
            .applyStoreConfig(finStoreConfig.sdkKey, finStoreConfig.fingerprint, finStoreConfig.cryptType)
            .addHeader("organId", organId)
            .url(url)
            .build()
        val finRequest = FinRequest<File>(url, request)

        // result is set only if finRequestManager runs the block before enqueue returns. If the
        // block runs later or not at all, the method returns the file-null error below, so callers
        // always get a holder and never null.
        var result: ValueHolder<File, ApiError>? = null
        finRequestManager.enqueue(finRequest) {
            result = downloadAppletFile(
                appId, appVersion, sequence, appType, md5, isGrayVersion, frameWorkVersion,
                organId, url, finRequest
            )
        }
        return result ?: ValueHolder(
            null,
            ApiError.withError(application.getString(R.string.fin_applet_applet_file_null))
        )
    }

    /**
     * 下载小程序文件
     */
    fun downloadApplet(finApplet: FinApplet, callback: FinCallback<File>) {
        // Prepares the request the same way as downloadAppletSync but reports through callback: a
        // blank URL gives code 11002 at once, and nothing is queued.
        val url = finApplet.url ?: ""
        if (url.isBlank()) {
            callback.onError(
                11002,
                application.getString(R.string.fin_applet_applet_url_null)
            )
            return
        }

        val appId = finApplet.id ?: ""
        val appVersion = finApplet.version ?: ""
        val sequence = finApplet.sequence ?: -1
        val appType = finApplet.appletType ?: ""
        val md5 = finApplet.fileMd5 ?: ""
        val isGrayVersion = finApplet.inGrayRelease
        val frameWorkVersion = finApplet.frameworkVersion ?: ""
        val organId = finApplet.groupId ?: ""
        val request = Request.Builder()
            .applyStoreConfig(finStoreConfig.sdkKey, finStoreConfig.fingerprint, finStoreConfig.cryptType)
            .addHeader("organId", organId)
            .url(url)
            .build()
        // The callback is stored inside the FinRequest, so later results reach it only through
        // finRequestManager's dispatchSuccess and dispatchFailure, not directly from this class.
        val finRequest = FinRequest(url, request, callback)
        finRequestManager.enqueue(finRequest) {
            enqueueAppletDownload(
                appId, appVersion, sequence, appType, md5, isGrayVersion, frameWorkVersion,
                organId, url, finRequest
            )
        }
    }

    /**
     * 下载小程序文件同步
     */
    private fun downloadAppletFile(
        appId: String, appVersion: String, sequence: Int, appType: String, md5: String,
        isGrayVersion: Boolean, frameWorkVersion: String, organId: String, url: String,
        finRequest: FinRequest<File>
    ): ValueHolder<File, ApiError> {
        // Runs the whole download on the calling thread; each outcome is both dispatched through
        // finRequestManager and returned as a ValueHolder. Failure codes: -2 for a throwable from
        // the call, -3 when no file was written, -4 for an MD5 mismatch, -5 for a non-200 status.
        FinAppTrace.d(TAG, "downloadApplet finRequest : ${finRequest}")
        try {
            xlogcatStart(appId, url)
            // execute blocks the calling thread; any throwable not caught by the inner copy
            // handler falls through to the outer catch and becomes code -2.
            val response = client.newCall(finRequest.request).execute()

            val statusCode = response.code()
            // Only exactly 200 counts as success; any other status, including other 2xx codes,
            // takes the error-body branch.
            if (statusCode == 200) {
                val archivePath = AppletDirs.getAppArchivePath(
                    application,
                    finStoreConfig.storeName,
                    appId,
                    appType,
                    appVersion,
                    md5
                )
                val dir = File(archivePath)
                // mkdirs returns false instead of throwing for most failures; if the directory is
                // still missing, the FileOutputStream below throws, the IOException handler clears
                // file, and the result is code -3.
                if (!dir.exists()) {
                    try {
                        dir.mkdirs()
                    } catch (ex: Exception) {
                        ex.printStackTrace()
                    }
                }
                // The full archive is always named after the app id, for example appId "abc" gives
                // "<archivePath>/abc.zip"; findLocalApplet and PackageFileFilter look for this
                // same name.
                val archivePathFile = joinArchivePath(
                    archivePath,
                    getArchiveName(appId)
                )

                var fos: FileOutputStream? = null
                var input: InputStream? = null
                var file: File? = null
                try {
                    // Copies the body in 4096-byte chunks until read returns -1 at end of stream,
                    // writing only the len bytes actually read each time.
                    input = response.body()!!.byteStream()
                    file = File(archivePathFile)
                    fos = FileOutputStream(file)
                    val buffer = ByteArray(4096)
                    var len: Int
                    while (true) {
                        len = input.read(buffer)
                        if (len < 0) {
                            break
                        }
                        fos.write(buffer, 0, len)
                    }
                    fos.flush()
                } catch (e: IOException) {
                    e.printStackTrace()
                    xlogcat(
                        false,
                        appId,
                        url,
                        file?.name,
                        e.localizedMessage
                    )
                    file?.delete()
                    file = null
                } finally {
                    // Runs whether or not the copy failed, so the response stream and the file
                    // handle are both closed before the file is hashed.
                    StreamUtil.closeAll(input, fos)
                }

                if (file == null) {
                    handleFailure(
                        -3,
                        application.getString(R.string.fin_applet_applet_file_null),
                        appId, appVersion, sequence, appType, md5, isGrayVersion, frameWorkVersion,
                        organId, url, finRequest
                    )
                    return ValueHolder(
                        null,
                        ApiError.withError(application.getString(R.string.fin_applet_applet_file_null))
                    )
                } else {
                    // The file is accepted when md5 is empty or equals the file's computed MD5.
                    // For example, md5 "" skips hashing entirely, while a non-empty md5 that
                    // differs from getMd5(file) takes the -4 branch.
                    if (!(!md5.isNullOrEmpty() && FileHashUtil.getMd5(file) != md5)) {
                        xlogcat(
                            true,
                            appId,
                            url,
                            file.name,
                            null
                        )
                        postAppletArchive(finRequest, file)
                        return ValueHolder(file, null)
                    } else {
                        xlogcat(
                            false,
                            appId,
                            url,
                            file.name,
                            application.getString(R.string.fin_applet_applet_md5_failed)
                        )
                        handleFailure(
                            -4,
                            application.getString(R.string.fin_applet_applet_md5_failed),
                            appId,
                            appVersion,
                            sequence,
                            appType,
                            md5,
                            isGrayVersion,
                            frameWorkVersion,
                            organId,
                            url,
                            finRequest
                        )
                        return ValueHolder(
                            null,
                            ApiError.withError(application.getString(R.string.fin_applet_applet_md5_failed))
                        )
                    }
                }
            } else {
                // The error body is read as a string and parsed by getResponseError; if the body
                // is missing or does not parse, apiError is null and errMsg empty, so the returned
                // holder then carries neither a file nor an error.
                val responseBody = response.body()
                val responseError = responseBody?.string().getResponseError()
                val apiError = responseError?.let {
                    ApiError(it.errcode, it.error)
                }
                val errMsg = apiError?.getErrorMsg(application) ?: ""
                xlogcat(
                    false,
                    appId,
                    url,
                    null,
                    errMsg
                )
                handleFailure(
                    -5,
                    errMsg, appId,
                    appVersion, sequence, appType, md5,
                    isGrayVersion, frameWorkVersion, organId, url, finRequest
                )
                // Only this non-200 branch and the catch branch report to eventRecorder; file and
                // MD5 failures are dispatched but not recorded.
                recordEvent(appId, appVersion, sequence, appType, isGrayVersion, frameWorkVersion, organId, url, errMsg)
                return ValueHolder(null, apiError)
            }
        } catch (t: Throwable) {
            // A throwable without a message is dispatched, recorded and wrapped with an empty
            // message.
            val errMsg = t.message ?: ""
            xlogcat(
                false,
                appId,
                url,
                null,
                errMsg
            )
            handleFailure(
                -2,
                errMsg, appId,
                appVersion, sequence, appType, md5,
                isGrayVersion, frameWorkVersion, organId, url, finRequest
            )
            recordEvent(appId, appVersion, sequence, appType, isGrayVersion, frameWorkVersion, organId, url, errMsg)
            return ValueHolder(null, ApiError.withError(errMsg))
        }
    }

    /**
     * enqueue小程序下载
     */
    private fun enqueueAppletDownload(
        appId: String, appVersion: String, sequence: Int, appType: String,
        md5: String, isGrayVersion: Boolean, frameWorkVersion: String, organId: String, url: String,
        finRequest: FinRequest<File>
    ) {
        // Body of the start block in downloadApplet and of the restart block in handleFailure, so
        // each attempt creates a new OkHttp Call from finRequest.request and a new callback
        // holding the same applet fields.
        FinAppTrace.d(TAG, "downloadApplet finRequest : ${finRequest}")
        xlogcatStart(
            appId,
            url
        )

        val call = client.newCall(finRequest.request)
        call.enqueue(
            AppletDownloadCallback(
                appId, appVersion, sequence, appType,
                md5, isGrayVersion, frameWorkVersion, organId, url, finRequest
            )
        )
    }

    /**
     * Shared by the synchronous and asynchronous full-applet paths, so both deliver a verified
     * archive the same way.
     */
    private fun postAppletArchive(finRequest: FinRequest<File>, archiveFile: File) {
        finRequestManager.dispatchSuccess(finRequest, archiveFile, 10L)
    }

    /**
     * 处理小程序下载异常
     */
    private fun handleFailure(
        errCode: Int, errMsg: String, appId: String,
        appVersion: String, sequence: Int, appType: String,
        md5: String, isGrayVersion: Boolean, frameWorkVersion: String,
        organId: String, url: String, finRequest: FinRequest<File>
    ) {
        // Passes the code and message to finRequestManager with a block that restarts the
        // full-applet download for the request it receives. Whether and when that block runs is up
        // to finRequestManager; all applet fields are captured so a restart computes the same
        // archive path.
        finRequestManager.dispatchFailure(errCode, errMsg, finRequest) { req ->
            enqueueAppletDownload(
                appId, appVersion, sequence, appType,
                md5, isGrayVersion, frameWorkVersion, organId, url, req
            )
        }
    }

    /**
     * OkHttp callback for one full-applet attempt, holding every value needed to save the archive,
     * verify it and restart it. OkHttp calls it on a background thread, so the file is written
     * there and verification is posted to the main-thread handler.
     */
    internal inner class AppletDownloadCallback(
        private val appId: String, private val appVersion: String,
        private val sequence: Int, private val appType: String,
        private val md5: String, private val isGrayVersion: Boolean,
        private val frameWorkVersion: String, private val organId: String,
        private val url: String, private val finRequest: FinRequest<File>
    ) : Callback {

        /**
         * Transport failures such as connection errors or timeouts use code -2, like the
         * synchronous catch block, and are recorded for release applets.
         */
        override fun onFailure(call: Call, e: IOException) {
            val errMsg = e.message
            xlogcat(
                false,
                appId,
                url,
                null,
                errMsg ?: ""
            )
            handleFailure(
                -2,
                errMsg
                    ?: "", appId, appVersion, sequence, appType, md5, isGrayVersion, frameWorkVersion,
                organId, url, finRequest
            )
            recordEvent(
                appId,
                appVersion,
                sequence,
                appType,
                isGrayVersion,
                frameWorkVersion,
                organId,
                url,
                errMsg ?: ""
            )
        }

        /**
         * Declared to throw IOException to match Callback; reading the error body with string()
         * can throw here.
         */
        @Throws(IOException::class)
        override fun onResponse(call: Call, response: Response) {
            val statusCode = response.code()
            FinAppTrace.d(TAG, "statusCode : $statusCode")

            if (statusCode == 200) {
                val archivePath = AppletDirs.getAppArchivePath(
                    application,
                    finStoreConfig.storeName,
                    appId,
                    appType,
                    appVersion,
                    md5
                )
                val dir = File(archivePath)
                if (!dir.exists()) {
                    try {
                        dir.mkdirs()
                    } catch (ex: Exception) {
                        ex.printStackTrace()
                    }
                }

                val archivePathFile = joinArchivePath(
                    archivePath,
                    getArchiveName(appId)
                )
                var fos: FileOutputStream? = null
                var input: InputStream? = null
                // Mutable holder shared with AppletArchivePostTask: it points at the written file
                // after a full copy and is set to null when copying failed, which the task reports
                // as code -3.
                val fileRef = Ref.ObjectRef<File>()
                try {
                    input = response.body()!!.byteStream()
                    fileRef.element = File(archivePathFile)
                    fos = FileOutputStream(fileRef.element)
                    val buffer = ByteArray(4096)
                    var len: Int
                    while (true) {
                        len = input.read(buffer)
                        if (len < 0) {
                            break
                        }
                        fos.write(buffer, 0, len)
                    }
                    fos.flush()
                } catch (e: IOException) {
                    e.printStackTrace()
                    xlogcat(
                        false,
                        appId,
                        url,
                        fileRef.element?.name,
                        e.localizedMessage
                    )
                    fileRef.element?.delete()
                    fileRef.element = null
                } finally {
                    StreamUtil.closeAll(input, fos)
                }

                // Verification is posted instead of run here, so hashing and the dispatch to
                // finRequestManager happen on the main thread, after both streams are closed.
                handler.post(AppletArchivePostTask(fileRef))
            } else {
                // Same handling as the synchronous path: code -5, with the message taken from the
                // parsed error body, or empty when there is none.
                val responseBody = response.body()
                val responseError = responseBody?.string().getResponseError()
                val apiError = responseError?.let {
                    ApiError(it.errcode, it.error)
                }
                val errMsg = apiError?.getErrorMsg(application) ?: ""

                xlogcat(
                    false,
                    appId,
                    url,
                    null,
                    errMsg
                )
                handleFailure(
                    -5,
                    errMsg, appId,
                    appVersion, sequence, appType, md5,
                    isGrayVersion, frameWorkVersion, organId, url, finRequest
                )

                recordEvent(
                    appId,
                    appVersion,
                    sequence,
                    appType,
                    isGrayVersion,
                    frameWorkVersion,
                    organId,
                    url,
                    errMsg
                )
            }
        }

        /**
         * Main-thread step of an async full-applet download: a null file gives -3, an empty or
         * matching md5 gives success, and a mismatch gives -4, each failure passing a restart
         * block through handleFailure.
         */
        internal inner class AppletArchivePostTask(private val fileRef: Ref.ObjectRef<File>) :
            Runnable {

            override fun run() {
                if (fileRef.element == null) {
                    handleFailure(
                        -3,
                        application.getString(R.string.fin_applet_applet_file_null),
                        appId, appVersion, sequence, appType, md5, isGrayVersion, frameWorkVersion,
                        organId, url, finRequest
                    )
                } else {
                    // Uses the same acceptance rule as the synchronous path; the expected value is
                    // the applet's fileMd5 held by the outer callback.
                    if (!(!md5.isNullOrEmpty() && FileHashUtil.getMd5(fileRef.element!!) != md5)) {
                        xlogcat(
                            true,
                            appId,
                            url,
                            fileRef.element!!.name,
                            null
                        )
                        postAppletArchive(finRequest, fileRef.element!!)
                    } else {
                        xlogcat(
                            false,
                            appId,
                            url,
                            fileRef.element!!.name,
                            application.getString(R.string.fin_applet_applet_md5_failed)
                        )
                        handleFailure(
                            -4,
                            application.getString(R.string.fin_applet_applet_md5_failed),
                            appId,
                            appVersion,
                            sequence,
                            appType,
                            md5,
                            isGrayVersion,
                            frameWorkVersion,
                            organId,
                            url,
                            finRequest
                        )
                    }
                }
            }
        }
    }

    /**
     * 获取归档的名称
     */
    fun getArchiveName(appId: String): String {
        // For example appId "demo" gives "demo.zip"; findLocalApplet requires a stored path
        // without subpackages to end with this name.
        return "$appId.zip"
    }

    /**
     * 合并压缩包保存的路径
     */
    fun joinArchivePath(archivePath: String, archiveFileName: String): String {
        // One trailing slash is dropped before joining, so "/a/b/" and "/a/b" with "x.zip" both
        // give "/a/b/x.zip". A file name containing ../ is joined unchanged, which is why
        // downloadSubpackageFile checks the result.
        return archivePath.removeSuffix("/") + "/" + archiveFileName
    }

    /**
     * 下载分包
     */
    fun downloadSubpackage(finApplet: FinApplet, pack: Package, callback: FinCallback<File>) {
        // Takes the applet's identity fields from a FinApplet with the same defaults as the full
        // download, so the subpackage lands in the same archive directory as its applet.
        val appId = finApplet.id ?: ""
        val appVersion = finApplet.version ?: ""
        val sequence = finApplet.sequence ?: -1
        val appType = finApplet.appletType ?: ""
        val md5 = finApplet.fileMd5 ?: ""
        val isGrayVersion = finApplet.inGrayRelease
        val frameWorkVersion = finApplet.frameworkVersion ?: ""
        val organId = finApplet.groupId ?: ""
        downloadSubpackageFile(
            appId,
            appVersion,
            sequence,
            appType,
            md5,
            isGrayVersion,
            frameWorkVersion,
            organId,
            pack,
            callback
        )
    }

    /**
     * 下载分包
     */
    fun downloadAppInfoSubpackage(finAppInfo: FinAppInfo, pack: Package, callback: FinCallback<File>) {
        // Same as downloadSubpackage, but reads the fields from a FinAppInfo: appId, appVersion,
        // appType and md5 take the place of id, version, appletType and fileMd5.
        val appId = finAppInfo.appId ?: ""
        val appVersion = finAppInfo.appVersion ?: ""
        val sequence = finAppInfo.sequence ?: -1
        val appType = finAppInfo.appType ?: ""
        val md5 = finAppInfo.md5 ?: ""
        val isGrayVersion = finAppInfo.isGrayVersion
        val frameWorkVersion = finAppInfo.frameworkVersion ?: ""
        val organId = finAppInfo.groupId ?: ""
        downloadSubpackageFile(
            appId,
            appVersion,
            sequence,
            appType,
            md5,
            isGrayVersion,
            frameWorkVersion,
            organId,
            pack,
            callback
        )
    }

    private fun downloadSubpackageFile(
        appId: String, appVersion: String, sequence: Int, appType: String, md5: String,
        isGrayVersion: Boolean, frameWorkVersion: String, organId: String, pack: Package,
        callback: FinCallback<File>
    ) {
        // Checks the subpackage before queuing: a blank fileUrl gives 11002. The name falls back
        // from filename to name plus ".zip", for example filename null and name "sub1" give
        // "sub1.zip"; 11003 is returned when both are blank.
        val url = pack.fileUrl ?: ""
        if (url.isBlank()) {
            callback.onError(
                11002,
                "File url is blank"
            )
            return
        }

        val packFilename = pack.filename
        val filename =
            if (packFilename.isNullOrBlank()) {
                val packName = pack.name
                if (packName.isNullOrBlank()) {
                    callback.onError(
                        11003,
                        "Filename is blank"
                    )
                    return
                }
                "$packName.zip"
            } else {
                packFilename
            }

        // Subpackages go into the applet's archive directory, keyed by the applet's md5, not by
        // the package's own fileMd5.
        val archivePath = AppletDirs.getAppArchivePath(
            application,
            finStoreConfig.storeName,
            appId,
            appType,
            appVersion,
            md5
        )
        // Rejects names that resolve outside archivePath: with archivePath /x/y, "p.zip" passes,
        // while "../p.zip" resolves to /x/p.zip and is refused with 11003 before any request is
        // made.
        if (!isPathInsideDir(archivePath, joinArchivePath(archivePath, filename))) {
            callback.onError(
                11003,
                "Filename is invalid"
            )
            return
        }

        val request = Request.Builder()
            .applyStoreConfig(finStoreConfig.sdkKey, finStoreConfig.fingerprint, finStoreConfig.cryptType)
            .addHeader("organId", organId)
            .url(url)
            .build()
        val finRequest = FinRequest(url, request, callback)
        // filename is resolved once and captured here, so every attempt, including restarts,
        // writes to the same file.
        finRequestManager.enqueue(finRequest) {
            enqueueSubpackageDownload(
                appId, appVersion, sequence, appType,
                md5, isGrayVersion, frameWorkVersion, organId, pack, url, filename, finRequest
            )
        }
    }

    /**
     * enqueue分包下载
     */
    private fun enqueueSubpackageDownload(
        appId: String, appVersion: String, sequence: Int, appType: String,
        md5: String, isGrayVersion: Boolean, frameWorkVersion: String, organId: String,
        pack: Package, url: String, filename: String, finRequest: FinRequest<File>
    ) {
        // Body of the start and restart blocks for subpackages; each attempt creates a new Call
        // from finRequest.request and a SubpackageDownloadCallback carrying the package and the
        // resolved file name.
        FinAppTrace.d(TAG, "downloadSubpackage finRequest : ${finRequest}")
        xlogcatStart(
            appId,
            url
        )
        val call = client.newCall(finRequest.request)
        call.enqueue(
            SubpackageDownloadCallback(
                appId, appVersion, sequence, appType,
                md5, isGrayVersion, frameWorkVersion, organId, pack, url, filename, finRequest
            )
        )
    }

    /**
     * Compares canonical paths, which resolve . and .. segments. The directory gets exactly one
     * trailing separator, so a sibling such as /x/yz is not counted as inside /x/y; if
     * canonicalization throws, the path counts as outside.
     */
    private fun isPathInsideDir(dirPath: String, filePath: String): Boolean {
        return try {
            val dir = File(dirPath).canonicalPath.removeSuffix(File.separator) + File.separator
            File(filePath).canonicalPath.startsWith(dir)
        } catch (e: IOException) {
            false
        }
    }

    /**
     * Same delivery as postAppletArchive, used only by the subpackage path.
     */
    private fun postSubpackageArchive(finRequest: FinRequest<File>, archiveFile: File) {
        finRequestManager.dispatchSuccess(finRequest, archiveFile, 10L)
    }

    private fun handleSubpackageFailure(
        errCode: Int, errMsg: String, appId: String,
        appVersion: String, sequence: Int, appType: String,
        md5: String, isGrayVersion: Boolean, frameWorkVersion: String,
        organId: String, pack: Package, url: String, filename: String,
        finRequest: FinRequest<File>
    ) {
        // The restart block re-enters enqueueSubpackageDownload with the same package and file
        // name; md5 here must be the applet's md5, because it rebuilds the archive directory.
        finRequestManager.dispatchFailure(errCode, errMsg, finRequest) { req ->
            enqueueSubpackageDownload(
                appId, appVersion, sequence, appType,
                md5, isGrayVersion, frameWorkVersion, organId, pack, url, filename, req
            )
        }
    }

    /**
     * OkHttp callback for one subpackage attempt. Its md5 field is the applet's md5, used for the
     * directory and for restarts; the subpackage's own checksum is read from pack.fileMd5 only
     * after a 200 response. Codes differ from the full-applet path: -3 transport, -4 no file, -5
     * checksum, -6 non-200.
     */
    internal inner class SubpackageDownloadCallback(
        private val appId: String, private val appVersion: String,
        private val sequence: Int, private val appType: String,
        private val md5: String, private val isGrayVersion: Boolean,
        private val frameWorkVersion: String, private val organId: String,
        private val pack: Package, private val url: String, private val filename: String,
        private val finRequest: FinRequest<File>
    ) : Callback {

        override fun onFailure(call: Call, e: IOException) {
            val errMsg = e.message
            xlogcat(
                false,
                appId,
                url,
                null,
                errMsg ?: ""
            )
            handleSubpackageFailure(
                -3,
                errMsg ?: "",
                appId, appVersion, sequence, appType, md5, isGrayVersion, frameWorkVersion,
                organId, pack, url, filename, finRequest
            )
            recordEvent(
                appId,
                appVersion,
                sequence,
                appType,
                isGrayVersion,
                frameWorkVersion,
                organId,
                url,
                errMsg ?: ""
            )
        }

        @Throws(IOException::class)
        override fun onResponse(call: Call, response: Response) {
            val statusCode = response.code()
            FinAppTrace.d(TAG, "statusCode : $statusCode")
            if (statusCode == 200) {
                val archivePath = AppletDirs.getAppArchivePath(
                    application,
                    finStoreConfig.storeName,
                    appId,
                    appType,
                    appVersion,
                    md5
                )
                val dir = File(archivePath)
                if (!dir.exists()) {
                    try {
                        dir.mkdirs()
                    } catch (ex: Exception) {
                        ex.printStackTrace()
                    }
                }

                // The file is saved under the name resolved and path-checked in
                // downloadSubpackageFile, not under appId.zip.
                val archivePathFile = joinArchivePath(
                    archivePath,
                    filename
                )
                var fos: FileOutputStream? = null
                var input: InputStream? = null
                val fileRef = Ref.ObjectRef<File>()
                try {
                    input = response.body()!!.byteStream()
                    fileRef.element = File(archivePathFile)
                    fos = FileOutputStream(fileRef.element)
                    val buffer = ByteArray(4096)
                    var len: Int
                    while (true) {
                        len = input.read(buffer)
                        if (len < 0) {
                            break
                        }
                        fos.write(buffer, 0, len)
                    }
                    fos.flush()
                } catch (e: IOException) {
                    e.printStackTrace()
                    xlogcat(
                        false,
                        appId,
                        url,
                        fileRef.element?.name,
                        e.localizedMessage
                    )
                    fileRef.element?.delete()
                    fileRef.element = null
                } finally {
                    StreamUtil.closeAll(input, fos)
                }

                // This local md5 shadows the field only inside the 200 branch and holds the
                // package's checksum for verification; the else branch below still passes the
                // applet's md5 field.
                val md5 = pack.fileMd5 ?: ""
                handler.post(SubpackageArchivePostTask(fileRef, md5))
            } else {
                val responseBody = response.body()
                val responseError = responseBody?.string().getResponseError()
                val apiError = responseError?.let {
                    ApiError(it.errcode, it.error)
                }
                val errMsg = apiError?.getErrorMsg(application) ?: ""

                xlogcat(
                    false,
                    appId,
                    url,
                    null,
                    errMsg
                )
                handleSubpackageFailure(
                    -6,
                    errMsg, appId,
                    appVersion, sequence, appType, md5,
                    isGrayVersion, frameWorkVersion, organId, pack, url, filename, finRequest
                )

                recordEvent(
                    appId,
                    appVersion,
                    sequence,
                    appType,
                    isGrayVersion,
                    frameWorkVersion,
                    organId,
                    url,
                    errMsg
                )
            }
        }

        /**
         * md5为分包文件的md5，重试时仍使用小程序的md5
         */
        internal inner class SubpackageArchivePostTask(
            private val fileRef: Ref.ObjectRef<File>,
            private val md5: String
        ) : Runnable {

            /**
             * An empty package md5 skips hashing and accepts the file; a non-empty one must equal
             * getMd5 of the written file, otherwise -5 is dispatched.
             */
            override fun run() {
                if (fileRef.element == null) {
                    handleSubpackageFailure(
                        -4,
                        "Subpackage file is null",
                        appId, appVersion, sequence, appType, this@SubpackageDownloadCallback.md5,
                        isGrayVersion, frameWorkVersion, organId, pack, url, filename, finRequest
                    )
                } else {
                    if (!(md5.isNotEmpty() && FileHashUtil.getMd5(fileRef.element!!) != md5)) {
                        xlogcat(
                            true,
                            appId,
                            url,
                            fileRef.element!!.name,
                            null
                        )
                        postSubpackageArchive(finRequest, fileRef.element!!)
                    } else {
                        xlogcat(
                            false,
                            appId,
                            url,
                            fileRef.element!!.name,
                            "Subpackage file md5 check failed"
                        )
                        handleSubpackageFailure(
                            -5,
                            "Subpackage file md5 check failed",
                            appId,
                            appVersion,
                            sequence,
                            appType,
                            this@SubpackageDownloadCallback.md5,
                            isGrayVersion,
                            frameWorkVersion,
                            organId,
                            pack,
                            url,
                            filename,
                            finRequest
                        )
                    }
                }
            }
        }
    }

    /**
     * 查找本地小程序
     */
    fun findLocalApplet(appId: String?, appType: String?): FinApplet? {
        // Returns a cached applet only when it looks usable; a blank appId or appType gives null
        // before the cache is read.
        if (appId.isNullOrBlank()) {
            return null
        }
        if (appType.isNullOrBlank()) {
            return null
        }
        val localApplet = appletCache.load(appId)
        if (localApplet == null) {
            return null
        } else {
            // Without subpackages the archive must exist, frameworkVersion must be set, and the
            // path must contain appId/appType and end with appId.zip; for appId "a1" and type
            // "release", a path containing "a1/release" and ending in "a1.zip" passes.
            val packages = localApplet.packages
            if (packages.isNullOrEmpty()) {
                val appletPath = localApplet.path
                if (!appletPath.isNullOrEmpty()
                    && localApplet.frameworkVersion != null
                    && appletPath.contains("$appId/$appType")
                    && appletPath.endsWith("$appId.zip")
                ) {
                    val appletArchiveFile = File(appletPath)
                    if (appletArchiveFile.exists()) {
                        return localApplet
                    }
                }
            } else {
                // With subpackages only frameworkVersion is required; the package files are not
                // checked here.
                if (localApplet.frameworkVersion != null) {
                    return localApplet
                }
            }

            return null
        }
    }

    private fun recordEvent(
        appId: String,
        appVersion: String,
        sequence: Int,
        appType: String,
        isGrayVersion: Boolean,
        frameWorkVersion: String,
        organId: String,
        url: String,
        message: String
    ) {
        // Only applets of type "release" are reported; any other type, including an empty one,
        // returns without recording.
        if (appType != "release") {
            return
        }

        eventRecorder.reportAccessException(
            appId,
            appVersion,
            sequence,
            isGrayVersion,
            frameWorkVersion,
            organId,
            finStoreConfig.apiServer,
            url,
            message,
            System.currentTimeMillis()
        )
    }

    /**
     * 判断小程序是否需要更新
     */
    fun isUpdateRequired(finAppInfo: FinAppInfo): Boolean {
        // Without a usable local applet the result is false, not true. Otherwise the unzipped info
        // for the applet's store, framework version and id is compared with the cached record: a
        // missing record, or any difference in version, type or md5, gives true. For example
        // cached version 1.2.0 against unzipped 1.1.0 gives true.
        val appId = finAppInfo.appId
        val localApplet = findLocalApplet(appId, finAppInfo.appType)
        return if (localApplet == null) {
            false
        } else {
            val finStoreName = localApplet.finStoreName ?: ""
            val unzippedInfo = AppletDirs.getUnzippedInfo(
                application,
                finStoreName,
                localApplet.frameworkVersion ?: "",
                appId
            )
            unzippedInfo == null
                ||
                unzippedInfo.appVersion != localApplet.version
                ||
                unzippedInfo.appType != localApplet.appletType
                ||
                unzippedInfo.appMd5 != localApplet.fileMd5
        }
    }

    /**
     * 删除旧的小程序归档文件
     */
    fun removeOldArchives(finApplet: FinApplet?) {
        // findOldArchiveFiles returns null whenever it has nothing to judge, and that null is
        // passed to deleteFiles unchanged.
        val oldAppletArchiveFile = findOldArchiveFiles(finApplet)
        FinAppTrace.d(TAG, "oldAppletArchiveFile : ${oldAppletArchiveFile?.map { it.absolutePath }}")
        deleteFiles(oldAppletArchiveFile)
    }

    /**
     * 排除当前版本的归档文件
     */
    internal class PackageFileFilter(
        private val packages: List<Package>?,
        private val version: String,
        private val fileMd5: String,
        private val id: String
    ) : FileFilter {

        /**
         * Returns false to keep a file and true to list it for deletion. Matching is by substring
         * of the absolute path: with version 1.0, md5 m and id a, a path ending in 1.0/m/a.zip is
         * kept, while one ending in 0.9/k/a.zip is listed. A null pathname never matches, so it is
         * listed.
         */
        override fun accept(pathname: File?): Boolean {
            if (packages.isNullOrEmpty()) {
                if (pathname?.absolutePath?.contains("$version/$fileMd5/$id.zip") == true) {
                    return false
                }
            } else {
                for (p in packages) {
                    // With subpackages, each package's file (its filename, else "<name>.zip", as
                    // downloaded) under the current version and md5 is kept. Everything else listed
                    // is returned for deletion.
                    val file = p.filename.takeUnless { it.isNullOrBlank() } ?: "${p.name}.zip"
                    if (pathname?.absolutePath?.contains("$version/$fileMd5/$file") == true) {
                        return false
                    }
                }
            }
            return true
        }
    }

    /**
     * Exact, case-sensitive match on the entry name; the directory argument is not used.
     */
    internal class AppletTypeFilenameFilter(private val appletType: String) : FilenameFilter {

        override fun accept(dir: File?, name: String): Boolean {
            return appletType == name
        }
    }

    companion object {

        /**
         * Log tag for every FinAppTrace call in this class.
         */
        private const val TAG = "FinAppDownloader"
    }

}
