package com.syvonix.lib.applet.api.file

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.text.TextUtils
import android.util.Base64
import android.webkit.MimeTypeMap
import com.syvonix.lib.applet.api.ApiListener
import com.syvonix.lib.applet.api.SyncApi
import com.syvonix.lib.applet.api.apiFail
import com.syvonix.lib.applet.api.apiFailString
import com.syvonix.lib.applet.api.apiOk
import com.syvonix.lib.applet.api.disableAuthorized
import com.syvonix.lib.applet.api.unauthorized
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.display.runOnUI
import com.syvonix.lib.applet.display.MimeTypeUtils
import com.syvonix.lib.applet.display.getMimeType
import com.syvonix.lib.applet.display.getMimeTypeFromExtension
import com.syvonix.lib.applet.display.isInvalidRequest
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.modules.base.BaseActivity
import com.syvonix.lib.applet.modules.media.PickedMedia
import com.syvonix.lib.applet.modules.permission.checkPermissions
import com.syvonix.lib.applet.net.CertificateUtils
import com.syvonix.lib.applet.utils.AsyncChain
import com.syvonix.lib.applet.utils.FileHashUtil
import com.syvonix.lib.applet.utils.FileSizeUtil
import com.syvonix.lib.applet.utils.MediaResolver
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.nio.charset.Charset
import java.nio.charset.IllegalCharsetNameException
import java.util.Enumeration
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.zip.ZipEntry
import java.util.zip.ZipException
import java.util.zip.ZipFile

/**
 * File: 读写相关   专门是处理文件读写功能用的
 */
class FileModuleHandler(
    private val context: Context,
    fileModule: SyncApi,
    private val mApiListener: ApiListener
) {
    /**
     * Used only by onActivityResult to run handleMessageFiles off the calling thread. Having one
     * worker means picked batches are copied one after another, in the order their results
     * arrived.
     */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()

    // 是否是存用户数据的路径
    private fun isUsrPath(path: String): Boolean {
        return path.startsWith("finfile://usr/")
    }

    private fun isStorePath(path: String): Boolean {
        return path.startsWith("finfile://store/") || path.startsWith("finfile://store_")
    }

    private fun isTempPath(path: String): Boolean {
        return path.startsWith("finfile://temp/") || path.startsWith("finfile://tmp_")
    }

    private fun resolvePath(path: String): String {
        // Every virtual-to-real mapping goes through the app config. Most callers treat an empty
        // result as a failure before they touch the disk.
        return mApiListener.getAppConfig().getLocalFileAbsolutePath(context, path)
    }

    private fun parseCharset(charset: String): Charset? {
        // Only these text encodings are accepted. The first group goes by name to Charset.forName.
        // All UCS-2 and UTF-16LE spellings map to UTF_16LE. Any other name gives null, which
        // appendFile and writeFile report as "invalid coding" and readFileContent turns into an
        // IllegalCharsetNameException.
        return when (charset) {
            "latin1",
            "utf8",
            "ascii",
            "utf-8" -> Charset.forName(charset)

            "ucs2",
            "ucs-2",
            "utf16le",
            "utf-16le" -> Charsets.UTF_16LE

            else -> null
        }
    }

    // 获取读写用户自定义数据路径
    private fun getUserDataPath(): String {
        // The user-data root is created on first use, so saveFileCore can build sub-paths and
        // canonical paths under it. The absolute path is returned whether or not it already
        // existed.
        val file = File(mApiListener.getAppConfig().getMiniAppUserDataPath(context))
        if (!file.exists()) {
            file.mkdirs()
        }
        return file.absolutePath
    }

    // 获取storage的路径
    private fun getStorePath(): String {
        // Creates the store folder on demand. saveFileCore (when no filePath is given) and
        // getSavedFileList are the only callers, so the folder is there before a file is written
        // or listed.
        val file = File(mApiListener.getAppConfig().getMiniAppStorePath(context))
        if (!file.exists()) {
            file.mkdirs()
        }
        return file.absolutePath
    }

    private fun toFinFileUrl(file: File): String {
        return "finfile://${file.name}"
    }

    private fun openFile(
        file: File,
        contentType: String?,
    ) {
        // Opens the file in an external viewer: the content Uri comes from FileHashUtil and
        // carries a read grant so the receiving app can open it. NEW_TASK is set because the
        // context is not required to be an Activity. A null contentType falls back to the MIME
        // type from the file's own extension.
        val intent = Intent(Intent.ACTION_VIEW)
        val fileUri: Uri = FileHashUtil.getUri(context, file)
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        intent.setDataAndType(fileUri, contentType ?: file.getMimeType())
        context.startActivity(
            Intent.createChooser(intent, "打开文件")
        )
    }

    private fun validateZipEntry(
        event: String,
        result: JSONObject,
        zipEntry: ZipEntry?,
        path: String,
        position: Int,
        length: Int
    ): Boolean {
        // Checks one archive entry for a read request. On any failure it writes "errMsg" into
        // result and returns false, and the caller stores that object under the entry path. A null
        // entry means the requested path is not in the archive.
        if (zipEntry == null) {
            result.put("errMsg", event + ":fail no such file or directory, open $path")
            return false
        }

        // 单次读取的数据上限为 50M
        if ((length > 52428800)
            || (length == -1 && zipEntry.size > 52428800)
        ) {
            // 52428800 is 50 × 1024 × 1024. A length of -1 means "the whole entry", so in that
            // case the entry's own size is checked against the cap instead.
            result.put("errMsg", event + ":fail the data read is greater than 50M, open $path")
            return false
        }

        // With length -1 the sum is position - 1, so whole-entry reads (position 0) always pass
        // here. For a 12-byte entry, position 4 with length 10 gives 14 > 12 and is rejected.
        if (position + length > zipEntry.size) {
            result.put(
                "errMsg",
                event + ":fail the value of \"length\" is out of range, open $path"
            )
            return false
        }

        return true
    }

    /**
     * data holds the decoded payload when success is true and the error text when it is false.
     * readFileSync and readFile rely on this to pick apiOk with "data" or apiFail with the
     * message.
     */
    class FileResult(val data: String, val success: Boolean)

    private fun readFileContent(param: JSONObject): FileResult {
        /**
         * getString throws JSONException when filePath is missing. readFileSync's catch and
         * readFile's onError turn that into a failure.
         */
        val filePath = param.getString("filePath")
        if (!filePath.startsWith("finfile://")) {
            return FileResult("permission denied, open $filePath", false)
        }

        val textFile = mApiListener.getAppConfig().getLocalFile(context, filePath)
        if (!textFile.exists()) {
            return FileResult("no such file or directory, open $filePath", false)
        }
        val fileSize = textFile.length().toInt()
        FinAppTrace.d(TAG, "doReadFile fileSize=$fileSize")

        /**
         * The lambda supplies "binary" as the fallback encoding, so a request without an encoding
         * returns the bytes decoded as a String.
         */
        val encoding = MimeTypeUtils.resolveEncoding(param.optString("encoding")) {
            FinAppTrace.d(TAG, "doReadFile empty encoding")
            "binary"
        }

        val position = param.optDouble("position", 0.0)
        /**
         * position comes through optDouble, so a fractional value such as 1.5 is caught by the "%
         * 1" test. For a 10-byte file, position 10 is allowed, the default length then becomes 0
         * and the result is an empty string.
         */
        if (position < 0 || position > fileSize || position % 1 != 0.0) {
            return FileResult("the value of \"position\" is out of range", false)
        }

        /**
         * The default length is the rest of the file. For a 10-byte file, position 4 gives length
         * 6. Position 4 with length 7 gives 11 > 10 and is rejected.
         */
        val length = param.optDouble("length", fileSize - position)
        if (length < 0 || position + length > fileSize || length % 1 != 0.0) {
            return FileResult("the value of \"length\" is out of range", false)
        }

        val buffer = try {
            val fis = FileInputStream(textFile)
            // The buffer is sized to the requested length. Bytes before position are skipped so
            // the read starts at the requested offset.
            val bytes = ByteArray(length.toInt())
            if (position > 0) {
                fis.skip(position.toLong())
            }
            fis.read(bytes)
            fis.close()
            bytes
        } catch (t: Throwable) {
            // Any I/O problem becomes a failure whose text is the exception class name followed by
            // its message in parentheses.
            t.printStackTrace()
            return FileResult("${t.javaClass.name}(${t.localizedMessage})", false)
        }
        /**
         * base64 is encoded without line breaks and hex goes through CertificateUtils. "binary"
         * uses Kotlin's String(ByteArray), which decodes as UTF-8. Any other name must be accepted
         * by parseCharset, otherwise the exception is thrown out of this method.
         */
        val data = when (encoding) {
            "base64" -> Base64.encodeToString(buffer, Base64.NO_WRAP)
            "hex" -> CertificateUtils.bytesToHex(buffer)
            "binary" -> String(buffer)
            else -> {
                val charset = parseCharset(encoding)
                    ?: throw IllegalCharsetNameException("Unknown charset for encoding($encoding)")
                String(buffer, charset = charset)
            }
        }
        return FileResult(data, true)
    }

    /////////////////////////////////////////////////////
    //////////////////////// API ////////////////////////
    /////////////////////////////////////////////////////
    fun getFileInfo(param: JSONObject, callback: ICallback) {
        // getFileInfo maps the path without a prefix check. Any error, or a missing or empty path,
        // ends in onFail with no payload.
        val filePath = param.optString("filePath")
        var algorithm = param.optString("digestAlgorithm")
        // Only the exact value "md5" (also the default for a blank value) selects MD5. Every other
        // value, such as "sha1" or "sha256", produces the SHA-1 digest.
        if (algorithm.isBlank()) {
            algorithm = "md5"
        }
        if (!TextUtils.isEmpty(filePath)) {
            val realPath: String? = resolvePath(filePath)
            val file = File(realPath)
            if (file.exists()) {
                try {
                    val size: Long = FileSizeUtil.sizeOf(file)
                    val result = JSONObject()
                    result.put("size", size)
                    if ("md5" == algorithm) {
                        result.put("digest", FileHashUtil.getMd5(file))
                    } else {
                        result.put("digest", FileHashUtil.sha1(realPath))
                    }
                    callback.onSuccess(result)
                    return
                } catch (e: Exception) {
                    FinAppTrace.e(
                        TAG,
                        "getFileInfo assemble result exception!"
                    )
                }
            }
        }
        callback.onFail()
    }

    fun getSavedFileInfo(param: JSONObject, callback: ICallback) {
        // Unlike getFileInfo, this method does not check that the file exists. Only an exception
        // from sizeOf or JSON assembly leads to onFail.
        val filePath = param.optString("filePath")
        if (!TextUtils.isEmpty(filePath)) {
            val realPath = resolvePath(filePath)
            try {
                val size: Long = FileSizeUtil.sizeOf(File(realPath))
                // lastModified is in milliseconds and is reported in whole seconds, for example
                // 5123 ms → 5.
                val createTime: Long = File(realPath).lastModified() / 1000
                val result = JSONObject()
                result.put("size", size)
                result.put("createTime", createTime)
                callback.onSuccess(result)
                return
            } catch (e: Exception) {
                FinAppTrace.e(
                    TAG,
                    "getSavedFileInfo assemble result exception!"
                )
            }
        }
        callback.onFail()
    }

    fun openDocument(param: JSONObject, callback: ICallback) {

        val filePath = param.optString("filePath")
        // A blank path fails at once with no error object, which matches the other onFail() calls
        // in this method.
        if (filePath.isBlank()) {
            callback.onFail()
            return
        }

        val fileType = param.optString("fileType")
        // fileType is an extension name that getMimeTypeFromExtension maps to a MIME type. When it
        // maps to null, openFile falls back to the file's own extension.
        var realPath = resolvePath(filePath)
        val file = File(realPath)

        if (!file.exists()) {
            // When the mapped file is missing, every occurrence of "store" in the absolute path is
            // replaced with "temp" and that path is tried instead. Only when both are missing does
            // the call fail.
            realPath = realPath.replace("store", "temp")
            val tempFile = File(realPath)
            if (!tempFile.exists()) {
                callback.onFail()
                return
            }
        }

        openFile(File(realPath), getMimeTypeFromExtension(fileType))
        // Success is reported as soon as the chooser is started, not when a viewer actually opens
        // the file.
        callback.onSuccess(null)
    }

    @Throws(JSONException::class)
    fun readFileSync(event: String, param: JSONObject): String {
        // Exceptions thrown inside readFileContent, such as a missing filePath or an unknown
        // charset, become a failed FileResult carrying the exception message, or an empty message
        // if there is none.
        val result = try {
            readFileContent(param)
        } catch (e: Exception) {
            FileResult(e.message.orEmpty(), false)
        }
        return if (result.success) {
            apiOk(event).put("data", result.data).toString()
        } else {
            apiFail(event, result.data).toString()
        }
    }

    fun readFile(event: String, param: JSONObject, callback: ICallback) {
        // The read runs through AsyncChain. The context must be a BaseActivity, because the chain
        // is bound to it with a cast that throws for any other context.
        AsyncChain.create {
            readFileContent(param)
        }.onSuccess {
            if (it.success) {
                callback.onSuccess(apiOk(event).put("data", it.data))
            } else {
                callback.onFail(apiFail(event, it.data))
            }
        }.onError {
            // Exceptions that escape readFileContent arrive here instead of in the FileResult, for
            // example the IllegalCharsetNameException for an unknown encoding.
            callback.onFail(apiFail(event, it.message))
        }.bindTo(context as BaseActivity).start()
    }

    @Throws(JSONException::class)
    fun removeDirSync(event: String, param: JSONObject): String {
        val dirPath = param.optString("dirPath")
        val recursiveStr = param.optString("recursive", "")
        // Any value other than "false", "null" or empty turns recursion on, so "true", "1" or even
        // "no" remove contents. optString returns "null" when the JSON value is JSON null.
        val recursive = (recursiveStr == "false" || recursiveStr == "null" || recursiveStr.isEmpty()) == false
        if (!isUsrPath(dirPath)) {
            return apiFailString(event, "permission denied, open $dirPath")
        }

        // The prefix check above happens only here and in removeDir, because removeDirPair itself
        // accepts any path it is given, including the child paths it builds while recursing.
        return removeDirPair(event, dirPath, recursive).second.toString()
    }

    fun saveFileSync(event: String, param: JSONObject): String {
        val pair = saveFileCore(event, param)
        return pair.second.toString()
    }

    fun renameFile(event: String, param: JSONObject, callback: ICallback) {
        // Every callback wrapper in this class follows this pattern: first of the Pair selects
        // onSuccess or onFail, and second is passed unchanged as the reply.
        renameFileCore(event, param).let {
            if (it.first) {
                callback.onSuccess(it.second)
            } else {
                callback.onFail(it.second)
            }
        }
    }

    private fun renameFileCore(event: String, param: JSONObject): Pair<Boolean, JSONObject> {
        // 要确保原路径和新路径都是usr路径
        val fromFilePath = param.optString("oldPath")
        val toFilePath = param.optString("newPath")
        if (!isUsrPath(fromFilePath)) {
            return Pair(false, apiFail(event, "permission denied, rename $fromFilePath -> $toFilePath"))
        }
        if (!isUsrPath(toFilePath)) {
            return Pair(false, apiFail(event, "permission denied, rename $fromFilePath -> $toFilePath"))
        }

        val realFromPath = resolvePath(fromFilePath)
        // An empty mapping is reported as "permission denied", the same text as a wrong prefix.
        if (realFromPath.isEmpty()) {
            return Pair(false, apiFail(event, "permission denied, rename $fromFilePath -> $toFilePath"))
        }

        val realFromFile = File(realFromPath)

        val realToPath = resolvePath(toFilePath)
        if (realToPath.isEmpty()) {
            return Pair(false, apiFail(event, "permission denied, rename $fromFilePath -> $toFilePath"))
        }

        val realToFile = File(realToPath)

        if (!realFromFile.exists()) {
            return Pair(false, apiFail(event, "no such file or directory, rename $fromFilePath -> $toFilePath"))
        }

        // The rename does not create folders. The destination's parent directory must already
        // exist, otherwise the call reports "no such file or directory".
        if (realToFile.parentFile == null || !realToFile.parentFile.exists()) {
            return Pair(
                false,
                apiFail(
                    event,
                    "no such file or directory, rename $fromFilePath -> $toFilePath"
                )
            )
        }

        if (realToFile.exists()) {
            // An existing destination is removed first so that renameTo can take its place. If the
            // rename then fails, the old destination is already gone.
            FileHashUtil.deleteFile(realToFile.absolutePath)
        }
        return try {
            // renameTo returns false rather than throwing on most failures. That case gives a
            // plain apiFail with no message.
            if (realFromFile.renameTo(realToFile)) {
                Pair(true, apiOk(event))
            } else {
                Pair(false, apiFail(event))
            }
        } catch (e: Exception) {
            e.printStackTrace()
            Pair(false, apiFail(event))
        }
    }

    private fun saveFileCore(event: String, param: JSONObject): Pair<Boolean, JSONObject> {
        val tempFilePath = param.optString("tempFilePath")
        if (tempFilePath.isBlank()) {
            return Pair(false, apiFail(event, "tempFilePath is empty"))
        }
        if (!isTempPath(tempFilePath)) {
            return Pair(false, apiFail(event, "it is not a tempFilePath"))
        }

        val filePath = param.optString("filePath")
        var tempFileAbsPath = tempFilePath
        if (tempFileAbsPath.startsWith("finfile://")) {
            tempFileAbsPath =
                File(mApiListener.getAppConfig().getFinFileAbsolutePath(context, tempFileAbsPath)).absolutePath
        } else if (tempFileAbsPath.startsWith("file:")) {
            tempFileAbsPath = tempFileAbsPath.substring(5)
        }

        val tempFile = File(tempFileAbsPath)
        // The source must exist and be a regular file. A directory or a missing file gives
        // "tempFilePath file not exist".
        return if (tempFileAbsPath.isNotEmpty() && tempFile.exists() && tempFile.isFile) {
            val storePath: String
            val path: String
            val cleanSavedFilePath: String
            var savedFilePath = filePath
            if (filePath.isEmpty()) {
                storePath = getStorePath()
                // The generated name joins the content MD5, the current time in milliseconds and
                // the MD5 of the source path. Saving the same content twice therefore gives two
                // different store files.
                path = "store_${FileHashUtil.getMd5(tempFile)}${System.currentTimeMillis()}${
                    FileHashUtil.md5(tempFileAbsPath)
                }"
                cleanSavedFilePath = StringBuilder().append(storePath).append(File.separator).append(path).toString()
            } else {
                // An explicit target must be under the user-data area. Store and temp targets are
                // refused.
                if (!filePath.startsWith("finfile://usr/")) {
                    return Pair(
                        false,
                        apiFail(event, "permission denied, open $filePath")
                    )
                }

                if (savedFilePath.endsWith("/") && savedFilePath.length > 14) {
                    savedFilePath = savedFilePath.removeSuffix("/")
                }

                // 14 为 "finfile://usr/" 的长度，取其后到最后一个 "/" 之间的子目录
                val startIndex = savedFilePath.lastIndexOf("/")
                val realUserDataPath =
                    getUserDataPath() + "/" + savedFilePath.substring(14, if (startIndex > 14) startIndex else 14)
                val realUserDataFile = File(realUserDataPath)
                val userRootPath = File(getUserDataPath()).canonicalPath
                val targetCanonicalPath =
                    File(realUserDataFile, savedFilePath.substring(startIndex + 1)).canonicalPath
                if (!targetCanonicalPath.startsWith(userRootPath + File.separator)) {
                    return Pair(
                        false,
                        apiFail(event, "permission denied, open $filePath")
                    )
                }
                // Folders are created only after the containment check has passed, so a refused
                // request leaves nothing behind.
                if (!realUserDataFile.exists()) {
                    realUserDataFile.mkdirs()
                }
                // path keeps its leading slash, for example "/a.txt". The reply uses savedFilePath
                // rather than path in this branch, so the slash does not appear in it.
                path = savedFilePath.substring(savedFilePath.lastIndexOf("/"))
                cleanSavedFilePath =
                    StringBuilder().append(realUserDataPath).append(File.separator)
                        .append(path).toString()
            }
            // The copy must report success and the target must exist before the temp file is
            // deleted, which turns the save into a move. The delete result is not checked.
            if (FileHashUtil.copyFile(tempFileAbsPath, cleanSavedFilePath)
                && File(cleanSavedFilePath).exists()
            ) {
                tempFile.delete()
                try {
                    val result = apiOk(event)
                    result.put(
                        "savedFilePath",
                        if (savedFilePath.isEmpty()) "finfile://$path" else savedFilePath
                    )
                    return Pair(true, result)
                } catch (e: Exception) {
                    FinAppTrace.e(TAG, "saveFile assemble result exception!")
                }
            }
            // Reached when the copy fails or building the reply throws. In both cases the caller
            // gets a failure without a message.
            Pair(false, apiFail(event))
        } else {
            Pair(false, apiFail(event, "tempFilePath file not exist"))
        }
    }

    private fun unlinkFileCore(event: String, param: JSONObject): Pair<Boolean, JSONObject> {
        val filePath = param.optString("filePath")
        // Only usr and store files may be removed. Temp files and any other scheme are refused
        // with "permission denied".
        if (!isUsrPath(filePath) && !isStorePath(filePath)) {
            return Pair(false, apiFail(event, "permission denied, open $filePath"))
        }

        val uri = resolvePath(filePath)
        if (uri.isEmpty()) {
            return Pair(false, apiFail(event))
        }

        val file = File(uri)
        if (file.exists()) {
            // Directories are refused even when empty. removeDir is the call for those.
            if (file.isDirectory) {
                return Pair(false, apiFail(event, "operation not permitted, unlink $filePath"))
            }
            val deleteResult = file.delete()
            return if (deleteResult) {
                Pair(true, apiOk(event))
            } else {
                Pair(false, apiFail(event))
            }
        } else {
            return Pair(false, apiFail(event, "no such file or directory $filePath"))
        }
    }

    private fun unzipFileCore(event: String, param: JSONObject): Pair<Boolean, JSONObject> {
        val zipFilePath = param.optString("zipFilePath")
        val targetPath = param.optString("targetPath")
        // The archive may come from any of the three areas, but it can only be extracted under
        // usr. The bare root is accepted in both the slash and no-slash forms.
        if (!isUsrPath(zipFilePath) && !isTempPath(zipFilePath) && !isStorePath(zipFilePath)) {
            return Pair(
                false,
                apiFail(
                    event,
                    "permission denied, unzip $zipFilePath -> $targetPath"
                )
            )
        }

        if (!isUsrPath(targetPath) && targetPath != "finfile://usr/" && targetPath != "finfile://usr") {
            return Pair(false, apiFail(event, "permission denied, unzip $zipFilePath -> $targetPath"))
        }

        val realZipFilePath = resolvePath(zipFilePath)
        val realTargePath = resolvePath(targetPath)
        if (realZipFilePath.isEmpty() || realTargePath.isEmpty()) {
            return Pair(false, apiFail(event))
        }

        val realZipFilePathFile = File(realZipFilePath)
        val realTargePathFile = File(realTargePath)

        if (!realZipFilePathFile.exists()) {
            return Pair(
                false,
                apiFail(
                    event,
                    "no such file or directory, unzip $zipFilePath -> $targetPath"
                )
            )
        }
        // The target's parent must already be a directory, while the target itself is created by
        // mkdirs. With an "a/b" target, "a" must exist and "b" is created.
        if (realTargePathFile.parentFile != null
            && realTargePathFile.parentFile.exists()
            && realTargePathFile.parentFile.isDirectory
        ) {
            try {
                realTargePathFile.mkdirs()
                val targetCanonicalPath = realTargePathFile.canonicalPath
                ZipFile(realZipFilePathFile).use { zipFile ->
                    val en: Enumeration<*> = zipFile.entries()
                    while (en.hasMoreElements()) {
                        val zipEntry = en.nextElement() as ZipEntry
                        // 跳过解析后位于目标目录之外的条目，避免解压到目标目录之外
                        val entryCanonicalPath = File(realTargePathFile, zipEntry.name).canonicalPath
                        // An entry that resolves to the target itself, such as "./", is kept.
                        // Entries such as "../x.txt" that resolve outside it are skipped one by
                        // one, without failing the whole extraction.
                        if (entryCanonicalPath != targetCanonicalPath
                            && !entryCanonicalPath.startsWith(targetCanonicalPath + File.separator)
                        ) {
                            continue
                        }
                        // Directory entries only create folders. File entries get their parent
                        // folders created first, because an archive does not have to list
                        // directory entries before the files inside them.
                        if (zipEntry.isDirectory) {
                            File(realTargePathFile, zipEntry.name).mkdirs()
                        } else {
                            val entryFile = File(realTargePathFile, zipEntry.name)
                            entryFile.parentFile?.mkdirs()
                            entryFile.createNewFile()
                            // Each entry is read fully into memory and written over any existing
                            // file of the same name. The use blocks close both streams even when
                            // the write throws.
                            zipFile.getInputStream(zipEntry).use { ins ->
                                FileOutputStream(entryFile).use { out ->
                                    out.write(ins.readBytes())
                                    out.flush()
                                }
                            }
                        }
                    }
                }
                return Pair(true, apiOk(event))
            } catch (e: Exception) {
                e.printStackTrace()
                // A ZipException, raised for a damaged or non-zip file, gets its own message. Any
                // other error gives a plain failure. Entries already extracted stay in place.
                return if (e is ZipException) {
                    Pair(false, apiFail(event, "Invalid or unsupported zip format"))
                } else {
                    Pair(false, apiFail(event))
                }

            }
        } else {
            return Pair(
                false,
                apiFail(
                    event,
                    "no such file or directory, unzip $zipFilePath -> $targetPath"
                )
            )
        }
    }

    private fun appendFile(event: String, param: JSONObject): Pair<Boolean, JSONObject> {
        val filePath = param.optString("filePath")
        val data = param.optString("data")
        // Text defaults to "utf8" when no encoding is given. The same encoding set is accepted as
        // in writeFile.
        val encoding = param.optString("encoding", "utf8")

        if (!isUsrPath(filePath)) {
            return Pair(false, apiFail(event, "permission denied, open $filePath"))
        }

        val realPathUri = resolvePath(filePath)
        // An empty mapping is reported as "permission denied", the same text as a path outside
        // usr.
        if (realPathUri.isEmpty()) {
            return Pair(false, apiFail(event, "permission denied, open $filePath"))
        }

        try {
            val storeFileFile = File(realPathUri)
            // 文件的上一层
            val parentFile = storeFileFile.parentFile ?: return Pair(
                false,
                apiFail(
                    event,
                    "no such file or directory, open $filePath"
                )
            )
            if (!parentFile.exists()) {
                parentFile.mkdirs()
            }

            // Reached when the parent path exists but is a regular file, or when it could not be
            // created.
            if (!parentFile.isDirectory) {
                return Pair(
                    false,
                    apiFail(
                        event,
                        "no such file or directory, open $filePath"
                    )
                )
            }

            if (storeFileFile.isDirectory) {
                return Pair(
                    false,
                    apiFail(
                        event,
                        "illegal operation on a directory, open $filePath"
                    )
                )
            }

            // A missing target is created empty before the data is appended, so the first append
            // behaves like a write.
            if (!storeFileFile.exists()) {
                storeFileFile.createNewFile()
            }

            // "binary" appends the string's UTF-8 bytes and "base64" decodes without expecting
            // line breaks. Other names go through parseCharset, and the non-local return sends the
            // "invalid coding" failure straight back.
            when (encoding) {
                "hex" -> storeFileFile.appendBytes(CertificateUtils.hexToBytes(data))
                "binary" -> storeFileFile.appendBytes(data.toByteArray())
                "base64" -> storeFileFile.appendBytes(Base64.decode(data, Base64.NO_WRAP))
                else -> {
                    parseCharset(encoding)?.let { charset ->
                        storeFileFile.appendText(data, charset)
                    } ?: return Pair(false, apiFail(event, "invalid coding $encoding"))
                }
            }

            return Pair(true, apiOk(event))
        } catch (e: Exception) {
            e.printStackTrace()
            // Running out of disk space is recognised only by the IOException message text and is
            // reported as exceeding the storage limit. Other errors pass their own message
            // through.
            return if (e is IOException && e.message != null
                && e.message!!.contains("No space left on device")
            ) {
                Pair(
                    false,
                    apiFail(
                        event,
                        "the maximum size of the file storage limit is exceeded"
                    )
                )
            } else {
                Pair(
                    false, apiFail(
                        event,
                        e.message ?: "Unknown error"
                    )
                )
            }
        }
    }

    /**
     * Runs on the executor. Each picked item is copied into the per-user temp folder and described
     * in the reply. The first copy that fails ends the whole batch with onFail, and every callback
     * is posted back with runOnUI.
     */
    private fun handleMessageFiles(files: List<PickedMedia>, result: ICallback) {
        try {
            val jsonObject = JSONObject()
            val tempFiles = JSONArray()
            files.forEachIndexed { index, it ->
                val contentType = it.mimeType(context)
                // The type depends only on the MIME prefix: "image/..." becomes image, "video/..."
                // becomes video, and everything else, including an unknown type, becomes file.
                val type = when {
                    contentType?.startsWith("image") == true -> {
                        "image"
                    }
                    contentType?.startsWith("video") == true -> {
                        "video"
                    }
                    else -> {
                        "file"
                    }
                }

                val resolved = MediaResolver.resolve(context, it.uri(), contentType)
                // The index makes the names distinct when several items are handled within the
                // same millisecond, for example "tmp_<millis>_0" and "tmp_<millis>_1".
                var cacheName = "tmp_${System.currentTimeMillis()}_$index"
                var extension = MimeTypeMap.getSingleton()
                    .getExtensionFromMimeType(contentType)
                // When MimeTypeMap knows no extension, the MIME subtype is used instead, so
                // "application/x-foo" gives ".x-foo". A type without a slash gives no extension at
                // all.
                if (extension.isNullOrBlank()) {
                    val mimeType = contentType.orEmpty()
                    if (mimeType.lastIndexOf("/") >= 0) {
                        extension = mimeType.substring(mimeType.lastIndexOf("/") + 1)
                    }
                }
                if (!extension.isNullOrBlank()) {
                    cacheName = "$cacheName.$extension"
                }
                val destFilePath = FileHashUtil.saveTempFile(
                    resolved?.path,
                    mApiListener.getAppConfig().getMiniAppTempPathWithUserId(context),
                    cacheName,
                    contentType
                )
                val destFile = File(destFilePath)
                val exists = destFile.exists()

                FinAppTrace.e(
                    TAG,
                    "handleChooseMessageFileResult savedFile exists : $exists"
                )
                if (exists) {
                    val saved = JSONObject()
                    saved.put(
                        "path",
                        "finfile://${cacheName}"
                    )
                    saved.put(
                        "size", FileHashUtil.length(destFilePath)
                    )
                    saved.put("name", it.displayName(context))
                    saved.put("type", type)
                    // time is the raw lastModified value in milliseconds, unlike createTime in
                    // getSavedFileInfo and getSavedFileList, which is in seconds.
                    saved.put("time", destFile.lastModified())
                    tempFiles.put(saved)
                } else {
                    runOnUI(context) {
                        result.onFail()
                    }
                    // This return leaves handleMessageFiles entirely, not just the current item,
                    // because forEachIndexed is inline. No success is sent for the files copied
                    // before this one.
                    return
                }
            }
            // One answer with every picked file
            jsonObject.put("tempFiles", tempFiles)
            FinAppTrace.d(TAG, "handleChooseMessageFileResult : $tempFiles")
            runOnUI(context) {
                result.onSuccess(jsonObject)
            }
        } catch (e: Exception) {
            FinAppTrace.e(
                TAG,
                "handleChooseMessageFileResult : ${e.localizedMessage}"
            )
            runOnUI(context) {
                result.onFail()
            }
        }
    }

    fun getFileBase64(param: JSONObject, callback: ICallback) {
        var url = param.optString("url")
        if (url.isNotEmpty() && (url.startsWith("finfile://usr/") || url.startsWith(
                "finfile://"
            ) || url.startsWith("file:"))
        ) {
            url = if (url.startsWith("finfile://")) {
                mApiListener.getAppConfig().getFinFileAbsolutePath(context, url).orEmpty()
            } else {
                // A file: path is a file picked on the device, never one of the app's own.
                url.substring(5).takeUnless {
                    // A file: path inside the app's own dataDir is replaced with an empty string
                    // instead of being read. Comparing canonical paths resolves ".." and links
                    // before the prefix test.
                    File(it).canonicalPath.startsWith(File(context.applicationInfo.dataDir).canonicalPath + File.separator)
                }.orEmpty()
            }
            val base64: String? = FileHashUtil.toBase64(File(url))
            // A null or empty encoding result is reported as a failure with errMsg "fail".
            if (!base64.isNullOrEmpty()) {
                val result = JSONObject()
                result.put("data", base64)
                callback.onSuccess(result)
            } else {
                val result = JSONObject()
                result.put("errMsg", "fail")
                callback.onFail(result)
            }
        } else {
            val result = JSONObject()
            result.put("errMsg", "url is empty or invalid")
            callback.onFail(result)
        }
    }

    fun chooseMessageFile(event: String, param: JSONObject, callback: ICallback) {
        // When the context is not an Activity the call returns without calling the callback at
        // all.
        val activity = context as? Activity ?: return
        activity.checkPermissions(
            arrayOf(
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            ),
            onGranted = granted@{
                // The request is checked only after permission has been granted. When
                // isInvalidRequest reports the param, the picker is never opened and the failure
                // says "invalid count".
                if (isInvalidRequest(param)) {
                    callback.onFail(apiFail(event, "invalid count"))
                    return@granted
                }
                val count = param.optInt("count")
                val type = param.optString("type")
                // 暂未按 extension 过滤文件
                param.optJSONArray("extension")
                val intent = Intent(Intent.ACTION_GET_CONTENT)
                // Multiple selection is offered only when count is above 1. The count is not
                // enforced when the results come back.
                intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, count > 1)
                intent.type = when (type) {
                    "video" -> "video/*"
                    "image" -> "image/*"
                    "file" -> "application/*"
                    else -> "*/*"
                }
                // The result is delivered through the host. The host must pass it back into
                // onActivityResult with the same callback for the picked files to be processed.
                callback.startActivityForResult(intent, REQUEST_CODE_MESSAGE_FILE)
            },
            onDenied = { unauthorized(callback, event, it) },
            onDisableAuthorized = { disableAuthorized(callback, event) }
        )
    }

    /**
     * Returns the JSON text of the reply for both success and failure. The caller tells them apart
     * by the reply content.
     */
    fun writeFileSync(event: String, param: JSONObject) = writeFile(event, param).second.toString()

    fun writeFileAsync(event: String, param: JSONObject, callback: ICallback) {
        writeFile(event, param).let { pair ->
            if (pair.first) {
                callback.onSuccess(pair.second)
            } else {
                callback.onFail(pair.second)
            }
        }
    }

    /**
     * Replaces the whole content of a usr file. Unlike appendFile, the parent folder must already
     * exist as a directory, and a missing file is created by the write itself.
     */
    private fun writeFile(event: String, param: JSONObject): Pair<Boolean, JSONObject> {
        val filePath = param.optString("filePath")
        val data = param.optString("data")
        val encoding = param.optString("encoding", "utf8")
        if (!isUsrPath(filePath)) {
            return Pair(
                false,
                apiFail(event, "permission denied, open $filePath")
            )
        }

        val realPathUri = resolvePath(filePath)

        if (realPathUri.isEmpty()) {
            return Pair(false, apiFail(event))
        }

        try {
            val realFile = File(realPathUri)

            // Covers a missing parent, a parent that is a regular file and a path with no parent
            // in one check.
            if (realFile.parentFile?.isDirectory != true) {
                return Pair(
                    false,
                    apiFail(
                        event,
                        "no such file or directory, open $filePath"
                    )
                )
            }

            if (realFile.isDirectory) {
                return Pair(
                    false,
                    apiFail(
                        event,
                        "illegal operation on a directory, open $filePath"
                    )
                )
            }

            // writeBytes and writeText truncate the existing file first. "binary" writes the UTF-8
            // bytes of the string.
            when (encoding) {
                "hex" -> realFile.writeBytes(CertificateUtils.hexToBytes(data))
                "binary" -> realFile.writeBytes(data.toByteArray())
                "base64" -> realFile.writeBytes(Base64.decode(data, Base64.NO_WRAP))
                else -> {
                    // An unknown encoding returns "invalid coding" before anything is written, so
                    // the existing file is left as it was.
                    parseCharset(encoding)?.let { charset ->
                        realFile.writeText(
                            data, charset
                        )
                    } ?: return Pair(false, apiFail(event, "invalid coding $encoding"))
                }
            }

            return Pair(true, apiOk(event))
        } catch (e: Exception) {
            e.printStackTrace()
            // Out-of-space errors are recognised by the IOException message. Every other error
            // gives a plain failure without the exception text, unlike appendFile.
            return if (e is IOException && e.message != null
                && e.message!!.contains("No space left on device")
            ) {
                Pair(
                    false,
                    apiFail(
                        event,
                        "the maximum size of the file storage limit is exceeded"
                    )
                )
            } else {
                Pair(false, apiFail(event))
            }
        }
    }

    /**
     * Same string form of the makeDirCore reply as the other Sync wrappers.
     */
    fun makeDirSync(event: String, param: JSONObject) = makeDirCore(event, param).second.toString()

    /**
     * Same string form of the appendFile reply as the other Sync wrappers.
     */
    fun appendFileSync(event: String, param: JSONObject) = appendFile(event, param).second.toString()

    fun appendFileAsync(event: String, param: JSONObject, callback: ICallback) {
        appendFile(event, param).let {
            if (it.first) {
                callback.onSuccess(it.second)
            } else {
                callback.onFail(it.second)
            }
        }
    }

    fun saveFile(event: String, param: JSONObject, callback: ICallback) {
        saveFileCore(event, param).let {
            if (it.first) {
                callback.onSuccess(it.second)
            } else {
                callback.onFail(it.second)
            }
        }
    }

    fun unlinkFile(event: String, param: JSONObject, callback: ICallback) {
        unlinkFileCore(event, param).let {
            if (it.first) {
                callback.onSuccess(it.second)
            } else {
                callback.onFail(it.second)
            }
        }
    }

    fun unzipFile(event: String, param: JSONObject, callback: ICallback) {
        unzipFileCore(event, param).let {
            if (it.first) {
                callback.onSuccess(it.second)
            } else {
                callback.onFail(it.second)
            }
        }
    }

    /**
     * Returns the reply text from accessCheck. Success means only that the path exists.
     */
    fun accessFileSync(event: String, param: JSONObject) = accessCheck(event, param).second.toString()

    fun accessFile(event: String, param: JSONObject, callback: ICallback) {
        accessCheck(event, param).let {
            if (it.first) {
                callback.onSuccess(it.second)
            } else {
                callback.onFail(it.second)
            }
        }
    }

    private fun accessCheck(event: String, param: JSONObject): Pair<Boolean, JSONObject> {
        // Paths outside the allowed areas get "no such file or directory" rather than "permission
        // denied", so the caller cannot tell them apart from missing files.
        val filePath = param.optString("path")
        // 先判断路径是否合法
        if (!(isUsrPath(filePath)
                    || isTempPath(filePath)
                    || isStorePath(filePath)
                    || (filePath == "finfile://usr")
                    || (filePath == "finfile://temp")
                    || (filePath == "finfile://store"))
        ) {
            return Pair(
                false, apiFail(
                    event,
                    "no such file or directory $filePath"
                )
            )
        }

        val realPath = resolvePath(filePath)
        if (realPath.isEmpty()) {
            return Pair(false, apiFail(event))
        }
        val file: File = File(realPath)
        // The check covers existence only. Files and directories both succeed, and readability is
        // not tested.
        if (!file.exists()) {
            return Pair(
                false,
                apiFail(
                    event,
                    "no such file or directory $filePath"
                )
            )
        }
        return Pair(true, apiOk(event))
    }

    private fun makeDirCore(event: String, param: JSONObject): Pair<Boolean, JSONObject> {

        val dirPath = param.optString("dirPath")
        // Uses the same rule as removeDirSync: only "false", "null" or empty turn recursion off.
        val recursive = param.optString("recursive", "").let {
            (it == "false" || it == "null" || it.isEmpty()) == false
        }

        if (!isUsrPath(dirPath)) {
            return Pair(false, apiFail(event, "permission denied, open $dirPath"))
        }

        val realPath = resolvePath(dirPath)
        if (realPath.isEmpty()) {
            return Pair(false, apiFail(event))
        }

        val mkdir = File(realPath)
        // Any existing entry at the path, even a directory, gives "file already exists". Creating
        // the same folder twice therefore fails the second time.
        if (mkdir.exists()) {
            return Pair(
                false,
                apiFail(
                    event,
                    "file already exists $dirPath"
                )
            )
        }

        return try {
            // Recursive mode creates all missing parents with mkdirs. Non-recursive mode needs the
            // parent to exist and creates only the last level.
            if (recursive) {
                if (mkdir.mkdirs()) {
                    Pair(true, apiOk(event))
                } else {
                    Pair(false, apiFail(event))
                }
            } else {
                if (mkdir.parentFile != null && mkdir.parentFile.exists()) {
                    if (mkdir.mkdir()) {
                        Pair(true, apiOk(event))
                    } else {
                        Pair(false, apiFail(event))
                    }
                } else {
                    return Pair(
                        false,
                        apiFail(event, "no such file or directory $dirPath")
                    )
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            Pair(false, apiFail(event))
        }
    }

    fun readDirSync(event: String, param: JSONObject) = readDirEntries(event, param).second.toString()

    private fun readDirEntries(event: String, param: JSONObject): Pair<Boolean, JSONObject> {

        val dirPath = param.optString("dirPath")
        if (!isUsrPath(dirPath) && !isTempPath(dirPath) && !isStorePath(dirPath)
            && dirPath != "finfile://usr" && dirPath != "finfile://temp" && dirPath != "finfile://store"
        ) {
            return Pair(false, apiFail(event, "permission denied, open $dirPath"))
        }
        val realPath = resolvePath(dirPath)
        if (realPath.isEmpty()) {
            return Pair(false, apiFail(event))
        }

        val dir = File(realPath)
        if (!dir.exists()) {
            return Pair(
                false,
                apiFail(
                    event,
                    "no such file or directory $dirPath"
                )
            )
        }

        if (!dir.isDirectory) {
            return Pair(
                false,
                apiFail(
                    event,
                    "not a directory $dirPath"
                )
            )
        }

        return try {
            val jsonArray = JSONArray()
            // Only bare names are returned, not finfile paths. A null listing, as File.listFiles
            // returns on an I/O error, gives an empty array rather than a failure.
            val fileLists = dir.listFiles()
            fileLists?.forEach {
                jsonArray.put(it.name)
            }

            Pair(true, apiOk(event).put("data", jsonArray))
        } catch (e: Exception) {
            e.printStackTrace()
            Pair(false, apiFail(event))
        }
    }

    private fun readZipEntries(event: String, param: JSONObject): Pair<Boolean, JSONObject> {
        val filePath = param.optString("filePath")

        if (!isUsrPath(filePath) && !isTempPath(filePath) && !isStorePath(filePath)) {
            return Pair(false, apiFail(event, "permission denied, open $filePath"))
        }

        val realFilePath = resolvePath(filePath)
        if (realFilePath.isEmpty()) {
            return Pair(
                false,
                apiFail(
                    event,
                    "no such file or directory, open $filePath"
                )
            )
        }

        val file = File(realFilePath)

        // Opening the archive fails for a missing or damaged file. Both cases are reported as an
        // invalid zip format.
        val zipFile = try {
            ZipFile(file)
        } catch (e: Exception) {
            e.printStackTrace()
            return Pair(false, apiFail(event, "Invalid or unsupported zip format"))
        }

        val jsonObjectEntries = JSONObject()

        val optJson = param.opt("entries")
        // With an "entries" array, only the listed paths are described, each with its own
        // encoding, position and length. Otherwise every file entry is described using the
        // top-level encoding.
        if (optJson is JSONArray) {
            // 读取json Array里面的每个属性
            for (i in 0 until optJson.length()) {
                val jsonObject = JSONObject()
                val optIndex = optJson.getJSONObject(i)
                val path = optIndex.optString("path")
                val encoding = optIndex.optString("encoding", "binary")
                val position = optIndex.optInt("position", 0)
                // -1 stands for "the whole entry". validateZipEntry and the generated URL both
                // take it in that meaning.
                val length = optIndex.optInt("length", -1)
                // An entry whose lookup throws is left out of the reply entirely rather than being
                // given an errMsg.
                val zipEntry: ZipEntry? = try {
                    zipFile.getEntry(path)
                } catch (e: Exception) {
                    e.printStackTrace()
                    continue
                }

                // Directory entries are skipped. A missing entry (null) goes on to
                // validateZipEntry, which records "no such file or directory" under its path.
                if (zipEntry?.isDirectory == true) {
                    continue
                }

                if (!validateZipEntry(
                        event,
                        jsonObject,
                        zipEntry,
                        path,
                        position,
                        length
                    )
                ) {
                    // A failed check does not fail the call. The errMsg object is stored under the
                    // entry path, and the overall reply is still apiOk.
                    jsonObjectEntries.put(path, jsonObject)
                } else {
                    jsonObject.put("encoding", encoding)
                    jsonObject.put(
                        "url",
                        "${filePath.replace("finfile://", "https://")}?_type=finfile&event=${event}&path=${path}&encoding=${encoding}&position=${position}&length=${length}"
                    )
                    jsonObjectEntries.put(path, jsonObject)
                }
            }
        } else {
            val encoding = param.optString("encoding", "binary")
            val entries = zipFile.entries()

            while (entries.hasMoreElements()) {
                val jsonObject = JSONObject()
                val element = entries.nextElement()

                if (element.isDirectory) {
                    continue
                }

                // Every entry is checked from position 0 with length -1, so only the 50M cap can
                // reject an existing entry here.
                if (!validateZipEntry(
                        event,
                        jsonObject,
                        element,
                        element.name,
                        0,
                        -1
                    )
                ) {
                    jsonObjectEntries.put(element.name, jsonObject)
                } else {
                    jsonObject.put("encoding", encoding)
                    jsonObject.put(
                        "url",
                        "${filePath.replace("finfile://", "https://")}?_type=finfile&event=${event}&path=${element.name}&encoding=${encoding}&position=0&length=-1"
                    )
                    jsonObjectEntries.put(element.name, jsonObject)
                }
            }
        }
        // The archive is closed only after all entries are processed. The URLs returned refer to
        // the archive path, not to an open handle.
        zipFile.close()
        return Pair(true, apiOk(event).put("entries", jsonObjectEntries))
    }

    fun renameFileSync(event: String, param: JSONObject) = renameFileCore(event, param).second.toString()

    fun unlinkFileSync(event: String, param: JSONObject) = unlinkFileCore(event, param).second.toString()

    fun makeDir(event: String, param: JSONObject, callback: ICallback) {
        makeDirCore(event, param).let {
            if (it.first) {
                callback.onSuccess(it.second)
            } else {
                callback.onFail(it.second)
            }
        }
    }

    fun readZip(event: String, param: JSONObject, callback: ICallback) {
        readZipEntries(event, param).let {
            if (it.first) {
                callback.onSuccess(it.second)
            } else {
                callback.onFail(it.second)
            }
        }
    }

    private fun removeDirPair(event: String, dirPath: String, recursive: Boolean): Pair<Boolean, JSONObject> {

        val realDirPath = resolvePath(dirPath)

        if (realDirPath.isEmpty()) {
            return Pair(false, apiFail(event, "no such file or directory $dirPath"))
        }

        val dir = File(realDirPath)
        if (!dir.exists()) {
            return Pair(false, apiFail(event, "no such file or directory $dirPath"))
        }

        if (dir.isFile) {
            val deleted = try {
                dir.delete()
            } catch (e: Exception) {
                e.printStackTrace()
                false
            }
            return if (deleted) {
                Pair(true, apiOk(event))
            } else {
                Pair(false, apiFail(event))
            }
        }

        if (!dir.isDirectory) {
            return Pair(false, apiFail(event))
        }

        val files = dir.listFiles()
        // Without recursion, only an empty directory may be removed. Anything inside gives
        // "directory not empty".
        if (!recursive && files != null && files.isNotEmpty()) {
            return Pair(false, apiFail(event, "directory not empty"))
        }
        // 先删除目录下的子文件和子目录，再删除目录本身
        files?.forEach {
            // The children's results are not checked. If any child could not be removed, the later
            // delete of the directory fails and that failure is what is returned.
            removeDirPair(event, "${dirPath.removeSuffix("/")}/${it.name}", recursive)
        }
        val deleted = try {
            dir.delete()
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
        return if (deleted) {
            Pair(true, apiOk(event))
        } else {
            Pair(false, apiFail(event))
        }
    }

    fun removeSavedFile(event: String, param: JSONObject, callback: ICallback) {
        val filePath = param.optString("filePath")

        if (!isStorePath(filePath)) {
            callback.onFail(apiFail(event, "not a store filePath"))
            return
        }

        val realPath = resolvePath(filePath)
        val file = File(realPath)
        // Once the prefix passes, success is reported whether or not a file was there.
        if (file.exists()) {
            file.delete()
        }
        callback.onSuccess(apiOk(event))
    }

    fun removeDir(event: String, param: JSONObject, callback: ICallback) {
        // Same recursion parsing as removeDirSync and makeDirCore.
        val dirPath = param.optString("dirPath")
        val recursive = param.optString("recursive", "").let {
            (it == "false" || it == "null" || it.isEmpty()) == false
        }

        // The prefix check is done here because removeDirPair accepts any mapped path.
        if (!isUsrPath(dirPath)) {
            callback.onFail(apiFail(event, "permission denied, open $dirPath"))
            return
        }

        removeDirPair(event, dirPath, recursive).let {
            if (it.first) {
                callback.onSuccess(it.second)
            } else {
                callback.onFail(it.second)
            }
        }

    }

    fun readDir(event: String, param: JSONObject, callback: ICallback) {
        readDirEntries(event, param).let {
            if (it.first) {
                callback.onSuccess(it.second)
            } else {
                callback.onFail(it.second)
            }
        }
    }

    fun getSavedFileList(callback: ICallback) {
        val storePath = getStorePath()
        val store = File(storePath)
        val jsonObject = JSONObject()
        val fileList = JSONArray()

        // Only regular files directly in the store folder are listed. Subfolders and their
        // contents are left out, and a null listing gives an empty fileList.
        store.listFiles()?.let { all ->
            all.filter { it.isFile }.toList().forEach {
                fileList.put(
                    JSONObject().put(
                        "filePath",
                        toFinFileUrl(it)
                    ).put("size", FileSizeUtil.sizeOf(it)).put("createTime", it.lastModified() / 1000)
                )
            }
        }
        try {
            jsonObject.put("fileList", fileList)
            callback.onSuccess(jsonObject)
        } catch (e: JSONException) {
            FinAppTrace.e("FileModuleHandler", "getSavedFileList assemble result exception!")
            callback.onFail()
        }

    }

    fun copyFile(event: String, param: JSONObject, callback: ICallback) {
        copyFileCore(event, param).let {
            if (it.first) {
                callback.onSuccess(it.second)
            } else {
                callback.onFail(it.second)
            }
        }
    }

    private fun copyFileCore(event: String, param: JSONObject): Pair<Boolean, JSONObject> {
        // The source may come from usr, temp or store, but the destination must be under usr.
        val srcPath = param.optString("srcPath")
        val destPath = param.optString("destPath")

        if (!isUsrPath(srcPath) && !isTempPath(srcPath) && !isStorePath(srcPath)) {
            return Pair(false, apiFail(event, "permission denied, copyFile $srcPath -> $destPath"))
        }

        if (!isUsrPath(destPath)) {
            return Pair(false, apiFail(event, "permission denied, copyFile $srcPath -> $destPath"))
        }

        // 如果是相同的路径，直接返回成功
        if (srcPath == destPath) {
            return Pair(true, apiOk(event))
        }

        val realSrcFilePath = resolvePath(srcPath)
        if (realSrcFilePath.isEmpty()) {
            return Pair(false, apiFail(event, "permission denied, copyFile $srcPath -> $destPath"))
        }

        val realSrcFile = File(realSrcFilePath)

        val realDestFilePath = resolvePath(destPath)
        if (realDestFilePath.isEmpty()) {
            return Pair(false, apiFail(event, "permission denied, copyFile $srcPath -> $destPath"))
        }

        val realDestFile = File(realDestFilePath)

        if (!realSrcFile.exists()) {
            return Pair(
                false,
                apiFail(
                    event,
                    "no such file or directory, copyFile $srcPath -> $destPath"
                )
            )
        }

        if (realSrcFile.isDirectory) {
            return Pair(false, apiFail(event, "illegal operation on a directory, open $srcPath"))
        } else {
            // The copy does not create folders. The destination's parent must already be a
            // directory.
            if (realDestFile.parentFile == null || !realDestFile.parentFile.exists() || !realDestFile.parentFile.isDirectory) {
                return Pair(
                    false,
                    apiFail(
                        event,
                        "no such file or directory, copyFile $srcPath -> $destPath"
                    )
                )
            }
        }

        if (realDestFile.exists()) {
            // Kotlin's copyTo is called without overwrite and throws when the target exists, so an
            // existing destination is deleted first.
            FileHashUtil.deleteFile(realDestFile.absolutePath)
        }

        return try {
            realSrcFile.copyTo(realDestFile)
            Pair(true, apiOk(event))
        } catch (e: Exception) {
            e.printStackTrace()
            // A full disk is recognised by the IOException message and reported as exceeding the
            // storage limit. Other errors give a plain failure.
            if (e is IOException && e.message?.contains("No space left on device") == true) {
                Pair(
                    false,
                    apiFail(
                        event,
                        "the maximum size of the file storage limit is exceeded"
                    )
                )
            } else {
                Pair(false, apiFail(event))
            }
        }
    }

    /**
     * Returns the reply text from copyFileCore, in the same form as the other Sync wrappers.
     */
    fun copyFileSync(event: String, param: JSONObject): String {
        return copyFileCore(event, param).second.toString()
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?, callback: ICallback) {
        // Other request codes are ignored without calling the callback, so other handlers can
        // share the same host.
        if (requestCode == REQUEST_CODE_MESSAGE_FILE) {
            if (resultCode == Activity.RESULT_OK) {
                // Picked items are read from the result Intent first. When that gives none, the
                // extras bundle is tried.
                var items: List<PickedMedia>? = PickedMedia.fromIntent(data)
                if (items.isNullOrEmpty()) {
                    items = PickedMedia.fromExtras(data?.extras)
                }
                // Items are resolved on the calling thread. Copying the files is the only work
                // moved onto the executor.
                val resolvedItems = PickedMedia.resolveAll(context, items)
                executor.execute {
                    handleMessageFiles(resolvedItems, callback)
                }
            } else {
                // A cancelled or failed pick reports onFail with no payload.
                callback.onFail()
            }
        }
    }

    companion object {
        private const val TAG = "FileModuleHandler"
        /**
         * The value passed to startActivityForResult in chooseMessageFile. onActivityResult reacts
         * to this code only.
         */
        private const val REQUEST_CODE_MESSAGE_FILE = 1
    }
}
