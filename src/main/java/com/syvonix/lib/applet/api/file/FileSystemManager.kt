package com.syvonix.lib.applet.api.file

import android.content.Context
import android.os.Build
import android.system.Os
import android.util.Base64
import com.syvonix.lib.applet.api.ApiListener
import com.syvonix.lib.applet.api.apiFail
import com.syvonix.lib.applet.api.apiOk
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.modules.ext.isEmpty
import com.syvonix.lib.applet.net.CertificateUtils
import kotlin.random.Random
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.nio.charset.Charset
import org.json.JSONArray
import org.json.JSONObject

/**
 * 文件操作管理器
 */
class FileSystemManager(private val context: Context, private val apiListener: ApiListener) {

    companion object {
        /**
         * Accepts exactly twelve flag strings. Anything else, including an empty string, makes
         * doOpen fail with "invalid flag". What each flag does is decided in doOpen, OpenFile,
         * doRead and doWrite.
         */
        private fun isValidFlag(flag: String): Boolean {
            return when (flag) {
                "a" -> true
                "r" -> true
                "w" -> true
                "a+" -> true
                "as" -> true
                "ax" -> true
                "r+" -> true
                "w+" -> true
                "wx" -> true
                "as+" -> true
                "ax+" -> true
                "wx+" -> true
                else -> false
            }
        }

        private fun isStorePath(path: String): Boolean {
            return path.startsWith("finfile://store/") || path.startsWith("finfile://store_")
        }

        /**
         * Temp area, accepted by the same operations as the store area.
         */
        private fun isTempPath(path: String): Boolean {
            return path.startsWith("finfile://temp/") || path.startsWith("finfile://tmp_")
        }

        /**
         * User area, the only area that truncate, ftruncate, read and write accept.
         */
        private fun isUsrPath(path: String): Boolean {
            return path.startsWith("finfile://usr/")
        }

        /**
         * Maps a write encoding name to a Charset. "utf16le", "ucs2", "ucs-2" and "utf-16le" all
         * give UTF-16LE, and the other four names go through Charset.forName. Any other name,
         * including the empty string that a missing "encoding" key yields, returns null, and
         * doWrite then fails with "invalid coding".
         */
        private fun resolveCharset(encoding: String): Charset? {
            return when (encoding) {
                "utf16le" -> Charsets.UTF_16LE
                "ucs2" -> Charsets.UTF_16LE
                "ucs-2" -> Charsets.UTF_16LE
                "utf8" -> Charset.forName(encoding)
                "utf-8" -> Charset.forName(encoding)
                "latin1" -> Charset.forName(encoding)
                "ascii" -> Charset.forName(encoding)
                "utf-16le" -> Charsets.UTF_16LE
                else -> null
            }
        }
    }

    /**
     * Open descriptors keyed by the fd string handed back to the caller. doOpen is the only writer
     * and doClose the only remover; the other fd operations only look entries up.
     */
    private val fdMap = HashMap<String,OpenFile>()

    /**
     * An empty result means the virtual path could not be mapped, and every caller treats that as
     * a failure before touching the disk.
     */
    private fun toLocalPath(filePath: String): String {
        return apiListener.appConfig.getLocalFileAbsolutePath(context, filePath)
    }

    /**
     * Builds the stats object from Os.stat: mode, size, and the access and modification times as
     * Os.stat reports them. Below API 21 nothing is added, and a failing stat is only logged.
     * Either way the caller can send an empty object inside a success response.
     */
    private fun statToJson(path: String): JSONObject {
        val stats = JSONObject()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                val s = Os.stat(path)
                stats.putOpt("mode", s.st_mode)
                stats.putOpt("size", s.st_size)
                stats.putOpt("lastAccessedTime", s.st_atime)
                stats.putOpt("lastModifiedTime", s.st_mtime)

            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        return stats
    }

    /**
     * Flattens a tree into entries for non-directory files only; directories are descended into
     * but never listed themselves. A directory whose listFiles returns null contributes nothing.
     */
    private fun collectStats(file: File, basePath: String): JSONArray {
        val ret = JSONArray()
        if (file.isDirectory) {
            file.listFiles()?.let {
                for (f in it) {
                    collectStats(f, basePath).let {
                        for (i in 0 until it.length()) {
                            ret.put(it.get(i))
                        }
                    }
                }
            }
        } else {
            val item = JSONObject()
            val path = file.absolutePath
            // The +1 drops the separator after basePath. For example, basePath "/d/x" and file
            // "/d/x/a/b.txt" give "a/b.txt". This relies on file lying under basePath, which holds
            // because doStat passes the same directory it started from.
            item.putOpt("path", path.substring(basePath.length + 1))
            item.putOpt("stats", statToJson(path))
            ret.put(item)
        }
        return ret
    }

    private fun doStat(event: String, param: JSONObject): Pair<Boolean, JSONObject> {
        val filePath = param.optString("path")
        // optString turns JSON true/false into "true"/"false" and a missing key into "". Any value
        // other than "false", "null" or "" therefore enables recursion; "1", for example, counts
        // as true.
        val recursive = param.optString("recursive", "")
        val toRecursive = !(recursive == "false" || recursive == "null" || recursive.isEmpty())
        if (!isUsrPath(filePath) && !isTempPath(filePath) && !isStorePath(filePath)) {
            return Pair(
                    false, apiFail(event, "permission denied, open $filePath")
            )
        }

        val localFilePath = toLocalPath(filePath)
        if (localFilePath.isEmpty()) {
            return Pair(false, apiFail(event, "permission denied, open $filePath"))
        }

        val file = java.io.File(localFilePath)
        // stat never creates anything, so a missing target fails here.
        if (!file.exists()) {
            return Pair(false, apiFail(event, " no such file or directory $filePath"))
        }

        val ret = apiOk(event).apply {

            // Recursive mode on a directory yields an array whose first entry is the directory
            // itself under path "/", followed by the collectStats entries. A plain file, or
            // recursion turned off, yields a single stats object instead.
            if (toRecursive && file.isDirectory) {
                val statList = JSONArray()
                val statItem = JSONObject()
                statItem.put("path", "/")
                statItem.put("stats", statToJson(localFilePath))
                statList.put(statItem)
                collectStats(file, localFilePath).let {
                    for (i in 0 until it.length()) {
                        statList.put(it.get(i))
                    }
                }
                putOpt("stats", statList)
            } else {
                putOpt("stats", statToJson(localFilePath))
            }
        }

        return Pair(true, ret)
    }

    /**
     * Same shape as the other callback wrappers: the doX flag alone chooses onSuccess or onFail,
     * and the JSON is passed on untouched.
     */
    fun stat(event: String, param: JSONObject, callback: ICallback) {
        val result = doStat(event, param)
        if (result.first) {
            callback.onSuccess(result.second)
        } else {
            callback.onFail(result.second)
        }
    }

    private fun doTruncate(event: String, param: JSONObject): Pair<Boolean, JSONObject> {
        val filePath = param.optString("filePath")
        // A missing length reads as 0, so a truncate call without a length empties the file.
        val length = param.optLong("length")

        if (length < 0) {
            return Pair(
                    false, apiFail(event, "illegal length \"$length\"")
            )
        }
        if (!isUsrPath(filePath)) {
            return Pair(
                    false, apiFail(event, "permission denied, open $filePath")
            )
        }

        val localFilePath = toLocalPath(filePath)
        if (localFilePath.isEmpty()) {
            return Pair(false, apiFail(event, "permission denied, open $filePath"))
        }

        val file = File(localFilePath)
        val parentFile = file.parentFile
        // No flag or operation creates directories, so a missing parent always fails.
        if (parentFile == null || !parentFile.exists()) {
            return Pair(false, apiFail(event, "no such file or directory, open $filePath"))
        }

        // file.exists()仅能证明该文件存在，不能证明该文件是文件路径不能是文件夹路径
        // 路径为文件夹时，file.isFile为false，file.isDirectory为true
        if (!file.exists()) {
            return Pair(false, apiFail(event, "no such file or directory, open $filePath"))
        }

        if (file.isDirectory) {
            return Pair(
                    false,
                    apiFail(event, "illegal operation on a directory, open \"$filePath\"")
            )
        }

        return try {
            // setLength cuts the file to length bytes or grows it to that size. use closes the
            // handle even when setLength throws.
            RandomAccessFile(file, "rw").use { it.setLength(length) }
            Pair(true, apiOk(event))
        } catch (e: Exception) {
            e.printStackTrace()
            // Only an IOException whose message contains "No space left on device" maps to the
            // storage-limit message. Every other exception gives a plain apiFail.
            if (e is IOException) {
                val message = e.message
                if (message != null && message.contains("No space left on device")) {
                    return Pair(
                            false,
                            apiFail(event, "the maximum size of the file storage limit is exceeded")
                    )
                }
            }
            Pair(false, apiFail(event))
        }
    }

    fun truncate(event: String, param: JSONObject, callback: ICallback) {
        val result = doTruncate(event, param)
        if (result.first) {
            callback.onSuccess(result.second)
        } else {
            callback.onFail(result.second)
        }
    }

    private fun doClose(event: String, param: JSONObject): Pair<Boolean, JSONObject> {
        val fd = param.optString("fd")
        // The entry is removed before close is attempted, so the fd is gone even if close throws,
        // and a second close of the same fd gets "bad file descriptor". A null handle (a directory
        // opened earlier) is skipped.
        val openFile = fdMap.remove(fd)
        if (openFile == null) {
            return Pair(false, apiFail(event, "bad file descriptor"))
        }

        try {
            openFile.file?.close()
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return Pair(true, apiOk(event))
    }

    fun close(event: String, param: JSONObject, callback: ICallback) {
        val result = doClose(event, param)
        if (result.first) {
            callback.onSuccess(result.second)
        } else {
            callback.onFail(result.second)
        }
    }

    private fun doFstat(event: String, param: JSONObject): Pair<Boolean, JSONObject> {
        val fd = param.optString("fd")
        val openFile = fdMap[fd]
        if (openFile == null) {
            return Pair(false, apiFail(event, "bad file descriptor"))
        }

        val finFilePath = openFile.finFilePath
        if (!isUsrPath(finFilePath) && !isTempPath(finFilePath) && !isStorePath(finFilePath)) {
            return Pair(false, apiFail(event, "permission denied"))
        }

        val ret = apiOk(event).apply {
            // Stats the local path captured at open time rather than resolving finFilePath again.
            putOpt("stats", statToJson(openFile.localPath))
        }
        return Pair(true, ret)
    }

    fun fstat(event: String, param: JSONObject, callback: ICallback) {
        val result = doFstat(event, param)
        if (result.first) {
            callback.onSuccess(result.second)
        } else {
            callback.onFail(result.second)
        }
    }

    /**
     * Unlike doTruncate, this checks the fd first, so a bad fd is reported before a bad length.
     */
    private fun doFtruncate(event: String, param: JSONObject): Pair<Boolean, JSONObject> {
        val fd = param.optString("fd")
        val length = param.optLong("length")

        val openFile = fdMap[fd]
        if (openFile == null) {
            return Pair(false, apiFail(event, "bad file descriptor"))
        }

        if (length < 0) {
            return Pair(
                    false, apiFail(event, "illegal length \"$length\"")
            )
        }
        // The virtual path comes from the fd's OpenFile and is resolved afresh. The truncation
        // goes through a new RandomAccessFile, not the handle held in the OpenFile.
        val filePath = openFile.finFilePath
        if (!isUsrPath(filePath)) {
            return Pair(
                    false, apiFail(event, "permission denied, open $filePath")
            )
        }

        val localFilePath = toLocalPath(filePath)
        if (localFilePath.isEmpty()) {
            return Pair(false, apiFail(event, "permission denied, open $filePath"))
        }

        val file = File(localFilePath)
        val parentFile = file.parentFile
        if (parentFile == null || !parentFile.exists()) {
            return Pair(false, apiFail(event, "no such file or directory, open $filePath"))
        }

        // file.exists()仅能证明该文件存在，不能证明该文件是文件路径不能是文件夹路径
        // 路径为文件夹时，file.isFile为false，file.isDirectory为true
        if (!file.exists()) {
            return Pair(false, apiFail(event, "no such file or directory, open $filePath"))
        }

        if (file.isDirectory) {
            return Pair(
                    false,
                    apiFail(event, "illegal operation on a directory, open \"$filePath\"")
            )
        }

        return try {
            RandomAccessFile(file, "rw").use { it.setLength(length) }
            Pair(true, apiOk(event))
        } catch (e: Exception) {
            e.printStackTrace()
            if (e is IOException) {
                val message = e.message
                if (message != null && message.contains("No space left on device")) {
                    return Pair(
                            false,
                            apiFail(event, "the maximum size of the file storage limit is exceeded")
                    )
                }
            }
            Pair(false, apiFail(event))
        }
    }

    fun ftruncate(event: String, param: JSONObject, callback: ICallback) {
        val result = doFtruncate(event, param)
        if (result.first) {
            callback.onSuccess(result.second)
        } else {
            callback.onFail(result.second)
        }
    }

    /**
     * One open descriptor: the flag it was opened with, the local path resolved at open time, and
     * the virtual path that later permission checks use.
     */
    inner class OpenFile(val flag: String, val localPath: String, val finFilePath: String) {

        /**
         * Null when the path was a directory at open time, so every user of it goes through a null
         * check.
         */
        val file: RandomAccessFile?

        init {
            val f = java.io.File(localPath)
            file = if (f.isDirectory) {
                null
            } else {
                // Every listed flag except "r" opens in "rw" mode, which creates a missing file.
                // So "w", "w+", "wx", "wx+", "ax" and "ax+" get their file created here, after
                // doOpen's checks. "r" and any unlisted flag open read-only, which needs the file
                // to exist.
                when (flag) {
                    "w" -> RandomAccessFile(localPath, "rw")
                    "a" -> RandomAccessFile(localPath, "rw")
                    "as" -> RandomAccessFile(localPath, "rw")
                    "ax" -> RandomAccessFile(localPath, "rw")
                    "r+" -> RandomAccessFile(localPath, "rw")
                    "w+" -> RandomAccessFile(localPath, "rw")
                    "wx" -> RandomAccessFile(localPath, "rw")
                    "a+" -> RandomAccessFile(localPath, "rw")
                    "ax+" -> RandomAccessFile(localPath, "rw")
                    "wx+" -> RandomAccessFile(localPath, "rw")
                    "as+" -> RandomAccessFile(localPath, "rw")
                    else -> RandomAccessFile(localPath, "r")
                }

            }
        }

    }

    private fun doOpen(event: String, param: JSONObject): Pair<Boolean, JSONObject> {
        val filePath = param.optString("filePath")
        // A missing flag defaults to "r".
        val flag = param.optString("flag", "r")

        // A path outside the allowed areas is reported as "no such file or directory" here, not as
        // permission denied.
        if (!isUsrPath(filePath) && !isTempPath(filePath) && !isStorePath(filePath)) {
            return Pair(
                    false, apiFail(event, "no such file or directory, open $filePath")
            )
        }

        if (!isValidFlag(flag)) {
            return Pair(false, apiFail(event, "invalid flag \"$flag\""))
        }

        val localFilePath = toLocalPath(filePath)
        if (localFilePath.isEmpty()) {
            return Pair(false, apiFail(event, "no such file or directory, open $filePath"))
        }

        val file = File(localFilePath)
        val parentFile = file.parentFile
        if (parentFile == null || !parentFile.exists()) {
            return Pair(false, apiFail(event, "no such file or directory, open $filePath"))
        }
        // Per-flag preconditions. "r" and "r+" need an existing file. "w" and "w+" empty an
        // existing file to zero bytes. The x flags fail if the file exists. "a", "a+", "as" and
        // "as+" create a missing file. Flags not handled here rely on OpenFile's "rw" mode to
        // create the file.
        when (flag) {
            "r" -> {
                if (!file.exists()) {
                    return Pair(
                            false, apiFail(event, "no such file or directory \"$filePath\"")
                    )
                }
            }
            "r+" -> {
                if (!file.exists()) {
                    return Pair(
                            false, apiFail(event, "no such file or directory \"$filePath\"")
                    )
                }
            }
            "w" -> {
                if (file.exists()) {
                    file.writeBytes(ByteArray(0))
                }
            }
            "w+" -> {
                if (file.exists()) {
                    file.writeBytes(ByteArray(0))
                }
            }
            "wx" -> {
                if (file.exists()) {
                    return Pair(
                            false, apiFail(event, "file already exists, open \"$filePath\"")
                    )
                }
            }
            "wx+" -> {
                if (file.exists()) {
                    return Pair(
                            false, apiFail(event, "file already exists, open \"$filePath\"")
                    )
                }
            }
            "ax" -> {
                if (file.exists()) {
                    return Pair(
                            false, apiFail(event, "file already exists, open \"$filePath\"")
                    )
                }
            }
            "ax+" -> {
                if (file.exists()) {
                    return Pair(
                            false, apiFail(event, "file already exists, open \"$filePath\"")
                    )
                }
            }
            "a" -> {
                if (!file.exists()) {
                    file.createNewFile()
                }
            }
            "a+" -> {
                if (!file.exists()) {
                    file.createNewFile()
                }
            }
            "as+" -> {
                if (!file.exists()) {
                    file.createNewFile()
                }
            }
            "as" -> {
                if (!file.exists()) {
                    file.createNewFile()
                }
            }
        }

        // Keeps drawing until the fd is not already in fdMap, so two open descriptors never share
        // a key.
        var fd = generateFd()
        while (fdMap.containsKey(fd)) {
            fd = generateFd()
        }
        // The file is opened only after the fd is chosen, and it is registered only if the
        // OpenFile constructor returns.
        val openFile = OpenFile(flag, localFilePath, filePath)
        fdMap[fd] = openFile
        val ret = apiOk(event).apply {
            put("fd", fd)
        }

        return Pair(true, ret)
    }

    fun open(event: String, param: JSONObject, callback: ICallback) {
        val result = doOpen(event, param)
        if (result.first) {
            callback.onSuccess(result.second)
        } else {
            callback.onFail(result.second)
        }
    }

    private fun doRead(event: String, param: JSONObject): Pair<Boolean, JSONObject> {
        val fd = param.optString("fd")
        // All four numbers default to 0 when missing.
        val arrayBufferLength = param.optInt("arrayBufferLength")
        val offset = param.optInt("offset")
        val length = param.optInt("length")
        val position = param.optLong("position")

        val openFile = fdMap[fd]
        if (openFile == null) {
            return Pair(false, apiFail(event, "bad file descriptor"))
        }

        if (arrayBufferLength < 0) {
            return Pair(
                    false, apiFail(event, "The value of \"arrayBufferLength\" is out of range.")
            )
        }

        if (offset < 0) {
            return Pair(
                    false, apiFail(event, "The value of \"offset\" is out of range.")
            )
        }

        if (length < 0) {
            return Pair(
                    false, apiFail(event, "The value of \"length\" is out of range.")
            )
        }

        if (position < 0) {
            return Pair(
                    false, apiFail(event, "The value of \"position\" is out of range.")
            )
        }

        val filePath = openFile.finFilePath
        // Permission is judged from the virtual path stored at open, re-resolved to check that the
        // file is still usable.
        if (!isUsrPath(filePath)) {
            return Pair(false, apiFail(event, "permission denied"))
        }

        val localFilePath = toLocalPath(filePath)
        if (localFilePath.isEmpty()) {
            return Pair(false, apiFail(event, "permission denied"))
        }

        val file = File(localFilePath)
        val parentFile = file.parentFile
        if (parentFile == null || !parentFile.exists()) {
            return Pair(false, apiFail(event, "no such file or directory, read $filePath"))
        }

        if (file.isDirectory) {
            return Pair(
                    false,
                    apiFail(event, "illegal operation on a directory, read \"$filePath\"")
            )
        }

        val flag = openFile.flag
        // Only "r", "r+", "w+", "wx+", "a+", "ax+" and "as+" allow reading; the other five flags
        // fail here.
        if (flag != "a+" && flag != "ax+" && flag != "as+" && flag != "r+" && flag != "r" && flag != "w+" && flag != "wx+") {
            return Pair(false, apiFail(event, "operation not permitted, read"))
        }
        // Checks that the read range fits in the buffer without adding offset and length. For
        // example, arrayBufferLength 10, offset 6 and length 5 fails because 5 > 10 - 6 = 4, while
        // length 4 passes.
        if (offset > arrayBufferLength || length > arrayBufferLength - offset) {
            return Pair(
                    false, apiFail(event, "The value of \"length\" or \"offset\" is out of range.")
            )
        }

        return try {
            // The response always carries the whole buffer as Base64, with read bytes starting at
            // offset and zeros elsewhere. For example, arrayBufferLength 8, offset 2 and 3 bytes
            // read gives 8 bytes with data in indices 2 to 4. bytesRead tells which bytes are
            // real.
            val arrayBuffer = ByteArray(arrayBufferLength)
            val ret = apiOk(event)
            val raf = openFile.file
            if (length == 0) {
                ret.putOpt("bytesRead", 0)
                ret.putOpt("base64", Base64.encodeToString(arrayBuffer, Base64.NO_WRAP))
            } else {
                // Without "position", the read continues from the handle's current file pointer,
                // which earlier reads and writes on the same fd have moved.
                if (param.has("position") && raf != null) {
                    raf.seek(position)
                }
                // End of file (-1) and a null handle both report 0 bytes read.
                val readLength = raf?.read(arrayBuffer, offset, length) ?: -1
                ret.putOpt("bytesRead", if (readLength == -1) 0 else readLength)
                ret.putOpt("base64", Base64.encodeToString(arrayBuffer, Base64.NO_WRAP))
            }

            Pair(true, ret)
        } catch (e: Exception) {
            e.printStackTrace()
            Pair(false, apiFail(event))
        }
    }

    fun read(event: String, param: JSONObject, callback: ICallback) {
        val result = doRead(event, param)
        if (result.first) {
            callback.onSuccess(result.second)
        } else {
            callback.onFail(result.second)
        }
    }

    private fun doWrite(event: String, param: JSONObject): Pair<Boolean, JSONObject> {
        val fd = param.optString("fd")
        val data = param.optString("data")
        // offset and length only affect the "binary" encoding; every other encoding writes all of
        // data.
        val offset = param.optLong("offset")
        val length = param.optLong("length")
        val encoding = param.optString("encoding")
        val position = param.optLong("position")
        val openFile = fdMap[fd]
        if (openFile == null) {
            return Pair(false, apiFail(event, "bad file descriptor"))
        }

        if (offset < 0) {
            return Pair(false, apiFail(event, "The value of \"offset\" is out of range."))
        }

        if (length < 0) {
            return Pair(false, apiFail(event, "The value of \"length\" is out of range."))
        }

        if (position < 0) {
            return Pair(false, apiFail(event, "The value of \"position\" is out of range."))
        }

        val filePath = openFile.finFilePath
        if (!isUsrPath(filePath)) {
            return Pair(false, apiFail(event, "permission denied"))
        }

        val localFilePath = toLocalPath(filePath)
        if (localFilePath.isEmpty()) {
            return Pair(false, apiFail(event, "permission denied"))
        }

        val file = File(localFilePath)
        val parentFile = file.parentFile
        if (parentFile == null || !parentFile.exists()) {
            return Pair(false, apiFail(event, "no such file or directory, write $filePath"))
        }

        if (file.isDirectory) {
            return Pair(
                    false,
                    apiFail(event, "illegal operation on a directory, write \"$filePath\"")
            )
        }

        // "hex" goes through CertificateUtils.hexToBytes, "binary" and "base64" through Base64
        // decoding, and any other name through resolveCharset.
        val byteData = when (encoding) {
            "hex" -> {
                CertificateUtils.hexToBytes(data)
            }
            "binary" -> {
                val bytes = Base64.decode(data, Base64.NO_WRAP)
                // Example: 10 decoded bytes with offset 3 and length 5 give bytes 3 to 7. Length
                // 0, or a missing length, gives bytes 3 to 9. An offset of 10 or more fails, as
                // does offset 3 with length 8.
                if (bytes.size <= offset) {
                    return Pair(
                            false, apiFail(event, "the value of \"offset\" is out of range")
                    )
                }

                if (length > 0) {
                    if (bytes.size - offset < length) {
                        return Pair(
                            false, apiFail(event, "the value of \"length\" is out of range")
                        )
                    }
                    bytes.drop(offset.toInt()).take(length.toInt()).toByteArray()
                } else {
                    bytes.drop(offset.toInt()).toByteArray()
                }
            }
            "base64" -> {
                Base64.decode(data, Base64.NO_WRAP)
            }
            else -> {
                val charset = resolveCharset(encoding) ?: return Pair(
                        false, apiFail(event, "invalid coding $encoding")
                )
                data.toByteArray(charset)
            }
        }

        val flag = openFile.flag
        // This check comes after decoding, so on an "r" descriptor a bad encoding is reported
        // before the write is refused.
        if (flag == "r") {
            return Pair(false, apiFail(event, "operation not permitted, write"))
        }
        return try {
            val raf = openFile.file
            // Flags starting with "a" always write at the current end of the file and ignore
            // position. Other flags seek only when "position" is present and otherwise write at
            // the current file pointer.
            if (flag.startsWith("a")) {
                //追加
                raf?.seek(file.length())
            } else {
                if (param.has("position") && raf != null) {
                    raf.seek(position)
                }
            }

            raf?.write(byteData)

            val ret = apiOk(event).apply {
                // bytesWritten is the decoded data length, not a count returned by the write
                // itself.
                putOpt("bytesWritten", byteData.size)
            }

            Pair(true, ret)
        } catch (e: Exception) {
            e.printStackTrace()
            Pair(false, apiFail(event))
        }
    }

    fun write(event: String, param: JSONObject, callback: ICallback) {
        val result = doWrite(event, param)
        if (result.first) {
            callback.onSuccess(result.second)
        } else {
            callback.onFail(result.second)
        }
    }

    /**
     * Puts errMsg at the top level and nests any remaining result fields under "data". A result
     * with nothing but errMsg gets no "data" key.
     */
    fun writeSync(event: String, param: JSONObject): String {
        val ret = doWrite(event, param).second
        val obj = JSONObject()
        obj.put("errMsg", ret.opt("errMsg"))
        ret.remove("errMsg")
        if (!ret.isEmpty()) {
            obj.put("data", ret)
        }
        return obj.toString()
    }

    /**
     * On success, the fd moves from "fd" to "data".
     */
    fun openSync(event: String, param: JSONObject): String {
        val ret = doOpen(event, param).second
        if (ret.has("fd")) {
            ret.put("data", ret.optString("fd"))
            ret.remove("fd")
        }
        return ret.toString()
    }

    /**
     * "stats" is renamed "data", holding either one stats object or the recursive array.
     */
    fun statSync(event: String, param: JSONObject): String {
        val ret = doStat(event, param).second
        if (ret.has("stats")) {
            ret.put("data", ret.opt("stats"))
            ret.remove("stats")
        }
        return ret.toString()
    }

    fun fstatSync(event: String, param: JSONObject): String {
        val ret = doFstat(event, param).second
        if (ret.has("stats")) {
            ret.put("data", ret.opt("stats"))
            ret.remove("stats")
        }
        return ret.toString()
    }

    /**
     * Returns the doFtruncate JSON unchanged; truncateSync and closeSync do the same with their
     * own doX results.
     */
    fun ftruncateSync(event: String, param: JSONObject): String {
        val result = doFtruncate(event, param)
        return result.second.toString()
    }

    fun truncateSync(event: String, param: JSONObject):String {
        val result = doTruncate(event, param)
        return result.second.toString()
    }

    fun closeSync(event: String, param: JSONObject): String {
        val result = doClose(event, param)
        return result.second.toString()
    }

    /**
     * Puts errMsg at the top level and nests bytesRead and base64 under "data". Both are present
     * only after a successful read.
     */
    fun readSync(event: String, param: JSONObject): String {
        val result = doRead(event, param)
        val ret = JSONObject()
        ret.put("errMsg", result.second.opt("errMsg"))
        val data = JSONObject()
        if (result.second.has("bytesRead")) {
            data.put("bytesRead", result.second.opt("bytesRead"))
        }
        if (result.second.has("bytesRead")) {
            data.put("base64", result.second.opt("base64"))
        }
        if (!data.isEmpty()) {
            ret.put("data", data)
        }
        return ret.toString()
    }

    /**
     * Builds a 16-character fd. Each character is taken from the list at an index drawn by
     * Random.nextInt(0, 61), which gives 0 to 60.
     */
    private fun generateFd(): String {
        val list = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ"
        return "" + list[Random.nextInt(0, 61)] + list[Random.nextInt(0, 61)] + list[Random.nextInt(0, 61)] + list[Random.nextInt(0, 61)] + list[Random.nextInt(0, 61)] + list[Random.nextInt(0, 61)] + list[Random.nextInt(0, 61)] + list[Random.nextInt(0, 61)] + list[Random.nextInt(0, 61)] + list[Random.nextInt(0, 61)] + list[Random.nextInt(0, 61)] + list[Random.nextInt(0, 61)] + list[Random.nextInt(0, 61)] + list[Random.nextInt(0, 61)] + list[Random.nextInt(0, 61)] + list[Random.nextInt(0, 61)]
    }
}
