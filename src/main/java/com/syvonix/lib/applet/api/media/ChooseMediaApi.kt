/*
 * Handles the applet's "chooseMedia" call by letting the user pick photos or videos from the
 * gallery or capture them with the camera, then returns JSON descriptions of temporary copies. A
 * call goes from invoke through a scope check into chooseMedia, which reads the parameters and
 * opens the gallery, the camera, or a bottom sheet offering both. The host later calls
 * onActivityResult with request code 1021 or 1022, and the picked items go to assembleResult on a
 * background executor. There each item is copied into the applet temp directory and described by
 * buildVideoResult or buildImageResult, with compression when enabled. The compress and maxCount
 * fields set in chooseMedia carry over into that later result handling, so chooseMedia must run
 * before a result arrives.
 */
package com.syvonix.lib.applet.api.media

import android.Manifest
import android.app.Activity
import android.content.ContentResolver
import android.content.Intent
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Build
import android.text.TextUtils
import android.util.Log
import android.view.MenuItem
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.api.ApiListener
import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.api.authDeny
import com.syvonix.lib.applet.api.disableAuthorized
import com.syvonix.lib.applet.api.unauthorized
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.display.ensureDirectory
import com.syvonix.lib.applet.display.MimeTypeUtils
import com.syvonix.lib.applet.externallib.bottomsheet.BottomSheet
import com.syvonix.lib.applet.externallib.bottomsheet.BottomSheetListener
import com.syvonix.lib.applet.externallib.bottomsheet.menu.BottomSheetMenuItem
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.FinAppContext
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.media.compress.VideoCompressRequest
import com.syvonix.lib.applet.media.compress.VideoCompressor
import com.syvonix.lib.applet.model.FileInfo
import com.syvonix.lib.applet.modules.applet_scope.AppletScopeManager
import com.syvonix.lib.applet.modules.applet_scope.ScopeRequest
import com.syvonix.lib.applet.modules.permission.askForPermissions
import com.syvonix.lib.applet.utils.AsyncChain
import com.syvonix.lib.applet.utils.CrtUtils
import com.syvonix.lib.applet.utils.FileHashUtil
import com.syvonix.lib.applet.utils.MediaResolver
import com.syvonix.lib.applet.utils.currentTheme
import java.io.File
import java.util.ArrayList
import java.util.LinkedHashSet
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

/**
 * Exposes a single API name; request codes 1021 (gallery) and 1022 (camera) must match between the
 * opening methods and onActivityResult.
 */
class ChooseMediaApi(mActivity: Activity, mApiListener: ApiListener) : BaseApi(mActivity) {
    companion object {
        private const val NAME_CHOOSE_MEDIA = "chooseMedia"
    }

    private val activity = mActivity
    private val apiListener = mApiListener
    /**
     * A single worker thread, so results from consecutive pickers are assembled one at a time in
     * the order they arrive.
     */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()
    private val contentResolver: ContentResolver by lazy { activity.contentResolver }
    /**
     * One retriever instance is shared by every video item, so buildVideoResult points it at a new
     * data source for each file.
     */
    private val retriever = MediaMetadataRetriever()
    private val finAppContext: FinAppContext = mApiListener.getAppContext()

    /**
     * Holds the most recent camera capture until the executor reads it.
     */
    private var fileInfo: FileInfo? = null

    // true unless only the original size was requested
    private var compress = false

    /**
     * Set from the "count" parameter in chooseMedia and used later by assembleResult to cut the
     * selection down.
     */
    private var maxCount: Int = 0

    override fun apis(): Array<String> {
        return arrayOf(NAME_CHOOSE_MEDIA)
    }

    /**
     * Only "chooseMedia" is handled; any other event fails at once.
     */
    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        FinAppTrace.d("MediaModule", "invoke event=$event param=$param callback=$callback")
        when (event) {
            NAME_CHOOSE_MEDIA -> {
                // The "scope.writePhotosAlbum" scope must be granted before any picker opens; if
                // it is refused, authDeny reports the failure for this event.
                val scopeConf = AppletScopeManager(context, finAppContext.appId)
                val request = ScopeRequest().apply {
                    addScope("scope.writePhotosAlbum")
                }
                scopeConf.requestScope(request) { pass ->
                    if (pass) {
                        chooseMedia(event, param, callback)
                    } else {
                        authDeny(callback, event)
                    }
                }
            }
            else -> callback.onFail()
        }
    }

    /**
     * A result code other than RESULT_OK, or an unknown request code, is reported as a cancel
     * rather than a failure.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?, callback: ICallback) {
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                // 选择本地照片、视频
                1021 -> {
                    // Gallery results need the returned Intent; without it the call fails.
                    data ?: run {
                        callback.onFail()
                        return
                    }
                    var list: List<FileInfo>
                    val selectClipData = data.clipData
                    // A single pick usually comes back in data.data with no clipData, while a
                    // multiple pick lists each URI in clipData; both become FileInfo entries whose
                    // path is resolved through MediaResolver and may be null.
                    if (selectClipData == null) {
                        list = listOf(FileInfo(data.data, data.data?.let { MediaResolver.resolve(activity, it, contentResolver.getType(it))?.path }))
                    } else {
                        list = ArrayList<FileInfo>(selectClipData.itemCount)
                        for (i in 0 until selectClipData.itemCount) {
                            val item = selectClipData.getItemAt(i)
                            val uri = item.uri
                            val p = MediaResolver.resolve(activity, uri, contentResolver.getType(uri))?.path
                            list.add(FileInfo(uri, p))
                        }
                    }
                    // Copying and compressing happen on the executor thread, not on the thread
                    // that delivered the activity result.
                    executor.execute {
                        assembleResult(list, callback)
                    }
                }

                // 拍摄照片、视频
                1022 -> {
                    // The camera's result is read through CaptureResult; if it yields no photo,
                    // the call fails.
                    val pos = com.syvonix.lib.applet.component.camera.capture.result.CaptureResult.getPhoto(data) ?: run {
                        callback.onFail()
                        return
                    }
                    val file = File(pos.path)
                    // From API 24 the file is exposed through FileHashUtil.getUri; older versions
                    // use a plain file URI.
                    val fileUri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        FileHashUtil.getUri(activity, file)
                    } else {
                        Uri.fromFile(file)
                    }
                    fileInfo = FileInfo(fileUri, file.absolutePath)
                    executor.execute {
                        assembleResult(listOf(fileInfo), callback)
                    }
                }
                else -> {
                    callback.onCancel()
                }
            }
        } else {
            callback.onCancel()
        }
    }

    /**
     * Copies one video into the temp directory, writes a thumbnail and reads its metadata. It
     * returns null when the URI or path is missing, and assembleResult then skips the item.
     */
    private fun buildVideoResult(tmpFileInfo: FileInfo): JSONObject? {
        val uri = tmpFileInfo.uri
        val path = tmpFileInfo.path
        if (uri == null || TextUtils.isEmpty(path)) {
            return null
        }
        val view = (activity as FinAppHomeActivity).currentPage
        val result = JSONObject()
        try {
            // The temp name comes from a digest of "chooseVideo_" plus the source path, so
            // choosing the same source path again maps to the same temp file and overwrites it.
            val uHash = CrtUtils.digest("chooseVideo_$path")
            val name = "tmp_" + uHash + FileHashUtil.getSuffix(path!!)
            val file = File(apiListener.getAppConfig().getMiniAppTempPathWithUserId(activity), name).apply {
                ensureDirectory(parentFile!!)
            }
            // On API 29 and later the source is read through the content URI; on older versions it
            // is read directly from the resolved path. In each branch the video is either
            // compressed into the target file or copied unchanged.
            val copyOk = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                if (compress) {
                    VideoCompressor.compress(context, VideoCompressRequest.fromUri(context, uri, file.absolutePath)).isSuccess()
                } else {
                    val stream = contentResolver.openInputStream(uri)
                    runCatching { FileHashUtil.copyStreamTo(stream!!, file.absolutePath) }.isSuccess
                }
            } else {
                if (compress) {
                    VideoCompressor.compress(context, VideoCompressRequest.fromPath(path, file.absolutePath)).isSuccess()
                } else {
                    FileHashUtil.copyFile(path, file.absolutePath)
                }
            }
            // If the copy fails, the result points at the original file with a "file:" prefix, and
            // the metadata below is read from that original path.
            val realPath = if (copyOk) "finfile://${name}" else "file:$path"
            result.put("tempFilePath", realPath)

            // Reads from the copy when there is one, so size and duration describe the file
            // actually returned.
            retriever.setDataSource(if (copyOk) file.absolutePath else path)

            // Time -1 lets the retriever pick a representative frame. The width and height
            // reported below come from this full-size frame, before it is scaled.
            var imageBitmap = retriever.getFrameAtTime(-1)!!
            // The thumbnail is scaled to a quarter on each side, for example 1920x1080 becomes
            // 480x270, and saved as PNG under the same digest as the video.
            val width = imageBitmap.width
            val height = imageBitmap.height
            // 缩放图片
            imageBitmap = Bitmap.createScaledBitmap(imageBitmap, width / 4, height / 4, false)

            val thumbFileName = "tmp_$uHash.png"
            FileHashUtil.saveBitmap(File(apiListener.getAppConfig().getMiniAppTempPathWithUserId(activity), thumbFileName), imageBitmap, Bitmap.CompressFormat.PNG, 50)
            val thumbPath = "finfile://$thumbFileName"
            result.put("thumbTempFilePath", thumbPath)

            // The duration metadata is in milliseconds and integer division turns it into whole
            // seconds, for example 12500 becomes 12.
            val time = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
            result.put("duration", time!!.toInt() / 1000)
            result.put("size", FileHashUtil.length(if (copyOk) file.absolutePath else path))
            result.put("width", width)
            result.put("height", height)
            // fileType: video, image
            result.put("fileType", "video")
        } catch (e: Exception) {
            // The exception is logged and rethrown so the AsyncChain in assembleResult ends in
            // MediaErrorHandler, which fails the whole call.
            FinAppTrace.e("MediaModule", "chooseVideo assemble result exception!")
            throw e
        }

        return result
    }

    /**
     * Copies one image into the temp directory and optionally compresses it. It returns null for a
     * missing URI or a blank path.
     */
    private fun buildImageResult(tmpFileInfo: FileInfo): JSONObject? {
        val uri = tmpFileInfo.uri
        val path = tmpFileInfo.path
        if (uri == null || path.isNullOrBlank()) {
            return null
        }
        val result = JSONObject()
        // The name is a digest of "chooseImage_" plus the path, keeping the source suffix, so the
        // same source always maps to the same temp name.
        val name = "tmp_" + CrtUtils.digest("chooseImage_$path") + FileHashUtil.getSuffix(path)
        var file = File(apiListener.getAppConfig().getMiniAppTempPathWithUserId(activity), name)
        // A copy that throws counts as failed on API 29 and later; below that, copyFile's return
        // value decides.
        val copyResult = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            runCatching { FileHashUtil.copyStreamTo(contentResolver.openInputStream(uri)!!, file.absolutePath) }.isSuccess
        } else {
            FileHashUtil.copyFile(path, file.absolutePath)
        }
        // Only a successful copy is compressed; otherwise the result falls back to the original
        // path with a "file:" prefix, as for video.
        val realPath = if (copyResult) {
            file.length()
            if (compress) {
                file = compressImage(file)
            }
            file.length()
            "finfile://${file.getName()}"
        } else {
            "file:$path"
        }
        result.put("tempFilePath", realPath)
        result.put("size", FileHashUtil.length(if (copyResult) file.absolutePath else path))
        result.put("fileType", "image")
        return result
    }

    /**
     * Recompresses the file in place toward a 512 KiB target. Files with a png extension stay PNG
     * and every other extension is written as JPEG. The same File object is returned.
     */
    private fun compressImage(file: File): File {
        val ext = MimeTypeUtils.getExtension(file.name)
        if (ext == "png" || ext == "PNG") {
            com.syvonix.lib.applet.display.compressImage(file.absolutePath, file.absolutePath, Bitmap.CompressFormat.PNG, 512 * 1024L)
        } else {
            com.syvonix.lib.applet.display.compressImage(file.absolutePath, file.absolutePath, Bitmap.CompressFormat.JPEG, 512 * 1024L)
        }
        return file
    }

    /**
     * Reads the parameters, using defaults when they are absent: count 9, mediaType image and
     * video, sourceType album and camera, maxDuration 10 seconds, camera "back".
     */
    private fun chooseMedia(event: String, param: JSONObject, callback: ICallback) {
        FinAppTrace.d("MediaModule", "chooseMedia event=$event param=$param")
        maxCount = param.optInt("count", 9)
        val mediaType = param.optJSONArray("mediaType")?.let {
            ArrayList<String>(it.length()).apply {
                for (i in 0 until it.length()) {
                    add(it.optString(i))
                }
            }
        } ?: listOf("image", "video")

        val sourceType = param.optJSONArray("sourceType")?.let {
            ArrayList<String>(it.length()).apply {
                for (i in 0 until it.length()) {
                    add(it.optString(i))
                }
            }
        } ?: listOf("album", "camera")

        val maxDuration = param.optInt("maxDuration", 10)

        val sizeType = param.optJSONArray("sizeType")?.let {
            ArrayList<String>(it.length()).apply {
                for (i in 0 until it.length()) {
                    add(it.optString(i))
                }
            }
        }
        // For example ["original"] gives false, while ["original","compressed"] or a missing
        // sizeType gives true.
        compress = sizeType == null || sizeType.size != 1 || sizeType[0] != "original"

        val front = param.optString("camera", "back")

        // With one source type, "album" opens the gallery and any other value opens the camera;
        // with several, the user picks from a bottom sheet.
        if (sourceType.size == 1) {
            if (sourceType[0] == "album") {
                openGallery(event, mediaType, maxCount, callback)
            } else {
                openCamera(event, mediaType, maxDuration, front, callback)
            }
        } else {
            val menuItems = ArrayList<MenuItem>()
            sourceType.forEachIndexed { index, name ->
                when (name) {
                    "album" -> menuItems.add(BottomSheetMenuItem(activity, index, activity.getString(R.string.fin_applet_album), null))
                    "camera" -> menuItems.add(BottomSheetMenuItem(activity, index, activity.getString(R.string.fin_applet_camera), null))
                }
            }
            // The cancel item uses sourceType.size as its id, one past the last source index.
            menuItems.add(BottomSheetMenuItem(activity, sourceType.size, activity.getString(R.string.fin_applet_cancel), null))
            val uiConfig = finAppContext.finAppConfig.uiConfig
            val isDark = currentTheme(activity) == "dark"
            val style = if (uiConfig != null && uiConfig.isAutoAdaptDarkMode && isDark) {
                R.style.FinAppletTheme_BottomSheet_Dark
            } else {
                R.style.FinAppletTheme_BottomSheet
            }
            val fixBuilder = BottomSheet.Builder(activity, style)
            fixBuilder.setMenuItems(menuItems)
                .setListener(object : BottomSheetListener {
                    // Makes sure the callback fires only once, because the sheet can report a
                    // selection and then a dismissal.
                    private var handled: Boolean = false
                    override fun onSheetItemSelected(bottomSheet: BottomSheet, menuItem: MenuItem, obj: Any?) {
                        if (handled) {
                            return
                        }
                        // The choice is matched by the item's localized title, not by its id, so
                        // any title other than album or camera counts as cancel.
                        val str = menuItem.title.toString()
                        if (activity.getString(R.string.fin_applet_album) == str) {
                            openGallery(event, mediaType, maxCount, callback)
                        } else if (activity.getString(R.string.fin_applet_camera) == str) {
                            openCamera(event, mediaType, maxDuration, front, callback)
                        } else {
                            callback.onCancel()
                        }
                        handled = true
                    }

                    override fun onSheetShown(bottomSheet: BottomSheet, obj: Any?) {
                    }

                    // Closing the sheet without a selection is reported as a cancel.
                    override fun onSheetDismissed(bottomSheet: BottomSheet, obj: Any?, dismissEvent: Int) {
                        if (!handled) {
                            handled = true
                            callback.onCancel()
                        }
                    }
                })
                .show()
        }
    }

    /**
     * Needs both storage permissions. If they are denied or the applet disallows them, the
     * handlers report an error instead of opening the picker.
     */
    private fun openGallery(event: String, mediaType: List<String>, maxCount: Int, callback: ICallback) {
        activity.askForPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            .onGranted {
                // A LinkedHashSet drops duplicates while keeping order, so "mix" together with
                // "image" still gives each MIME pattern only once.
                val mimeTypes = LinkedHashSet<String>()
                mediaType.forEach {
                    when (it) {
                        "mix" -> {
                            mimeTypes.addAll(listOf("image/*", "video/*"))
                        }
                        "image" -> {
                            mimeTypes.add("image/*")
                        }
                        "video" -> {
                            mimeTypes.add("video/*")
                        }
                    }
                }
                val intent = Intent(Intent.ACTION_GET_CONTENT)
                intent.type = mimeTypes.joinToString(";")
                val mimeTypesArray = mimeTypes.toTypedArray()
                // Multiple selection is offered only when more than one item is allowed.
                intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypesArray)
                        .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, maxCount > 1)
                callback.startActivityForResult(intent, 1021)
            }
            .onDenied(UnauthorizedHandler(callback, event))
            .onDisallowByApplet(AuthDisabledHandler(callback, event))
            .go()

    }

    /**
     * Asks for camera and microphone access before starting the capture screen, which returns with
     * request code 1022.
     */
    private fun openCamera(event: String, mediaType: List<String>, maxDuration: Int, front: String, callback: ICallback) {
        activity.askForPermissions(
            Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO
        )
            .onGranted {
                val cameraBuilder = com.syvonix.lib.applet.media.camera.CameraBuilder(activity)
                // Both image and video, or "mix", allow any capture; video alone gives VIDEO; any
                // other list, empty included, falls to IMAGE.
                if (mediaType.contains("image") && mediaType.contains("video") || mediaType.contains("mix")) {
                    cameraBuilder.setCaptureType("ALL")
                } else if (mediaType.contains("video")) {
                    cameraBuilder.setCaptureType("VIDEO")
                } else {
                    cameraBuilder.setCaptureType("IMAGE")
                }
                // The duration in seconds is multiplied by 1000, so the default 10 passes 10000 to
                // setMaxCount.
                cameraBuilder.setMaxCount(maxDuration * 1000)
                // Passes true only when the "camera" parameter is exactly "front".
                cameraBuilder.setEnabled(front == "front")
                // Captures are stored in the same per-user temp directory that the results point
                // to.
                cameraBuilder.setStoredDirPath(apiListener.getAppConfig().getMiniAppTempPathWithUserId(activity))
                cameraBuilder.start(1022, callback)
            }
            .onDenied(CameraUnauthorizedHandler(callback, event))
            .onDisallowByApplet(CameraAuthDisabledHandler(callback, event))
            .go()
    }

    /**
     * Builds the tempFiles array in the background and reports it with an overall type. A waiting
     * dialog stays on screen from the start of the work until it completes.
     */
    private fun assembleResult(list: List<FileInfo?>, callback: ICallback) {
        val tempFiles = JSONArray()

        // A positive maxCount trims the list, for example 12 picks with count 9 keep the first 9;
        // zero or a negative count keeps every item.
        val tempCount = maxCount > 0
        val tmpList = if (tempCount) {
            list.take(maxCount)
        } else {
            list
        }

        val types = LinkedHashSet<String>()
        // The block's return value goes to onSuccess, and an exception thrown inside goes to
        // onError.
        AsyncChain.create {
            val resolver = contentResolver
            tmpList.forEach { fileInfo ->
                fileInfo ?: return@forEach
                // An item counts as video when its path ends in "mp4" or its content type contains
                // "video"; every other item is treated as an image.
                val fileItem = if (fileInfo.path?.endsWith("mp4") == true || resolver.getType(fileInfo.uri!!)?.contains("video") == true) {
                    types.add("video")
                    buildVideoResult(fileInfo)
                } else {
                    types.add("image")
                    buildImageResult(fileInfo)
                }
                // Items whose builder returned null are left out of the array, while their type
                // has already been recorded.
                fileItem?.also {
                    tempFiles.put(it)
                }
            }

            tempFiles
        }.onStart {
            // The dialog is shown and dismissed through the main HANDLER because this chain does
            // not run on the UI thread; the tip text depends on compress.
            BaseApi.HANDLER.post {
                (activity as FinAppHomeActivity).showStickyWaitingDialog(if (compress) {
                    R.string.fin_applet_compress_video_tip
                } else {
                    R.string.fin_applet_loading_tip
                })
            }
        }.onSuccess(MediaResultHandler(types, callback))
        .onError(MediaErrorHandler(callback))
        .onComplete {
            // Posted in onComplete, so the dialog is dismissed on both success and error.
            BaseApi.HANDLER.post {
                (activity as FinAppHomeActivity).dismissStickyWaitingDialog()
            }
        }.start()
    }

    /**
     * Reports the permissions the user denied for the gallery, passing the denied names on to
     * unauthorized.
     */
    class UnauthorizedHandler(private val callback: ICallback, private val api: String) : (Array<String>) -> Unit {
        override fun invoke(it: Array<String>) {
            unauthorized(callback, api, it)
        }
    }

    /**
     * Used when the applet is not allowed to request the permission at all.
     */
    class AuthDisabledHandler(private val callback: ICallback, private val api: String) : () -> Unit {
        override fun invoke() {
            disableAuthorized(callback, api)
        }
    }

    class CameraUnauthorizedHandler(private val callback: ICallback, private val api: String) : (Array<String>) -> Unit {
        override fun invoke(it: Array<String>) {
            unauthorized(callback, api, it)
        }
    }

    class CameraAuthDisabledHandler(private val callback: ICallback, private val api: String) : () -> Unit {
        override fun invoke() {
            disableAuthorized(callback, api)
        }
    }

    /**
     * Wraps the array as "tempFiles" with a "type" field. More than one recorded type yields
     * "mix"; otherwise the single recorded type is used.
     */
    class MediaResultHandler(private val types: MutableSet<String>, private val callback: ICallback) : (JSONArray) -> Unit {
        override fun invoke(result: JSONArray) {
            val thread = Thread.currentThread()
            FinAppTrace.d("MediaModule", "handleResult onSuccess thread=${thread.name}")
            val resultData = JSONObject()
            resultData.put("tempFiles", result)
            var type = if (types.size > 1) {
                "mix"
            } else {
                types.elementAt(0)
            }
            resultData.put("type", type)
            Log.v("MediaModule", "resultData=$resultData")
            callback.onSuccess(resultData)
        }

    }

    /**
     * Any error during assembly is logged and reported to the caller as a plain failure.
     */
    class MediaErrorHandler(private val callback: ICallback) : (Throwable) -> Unit {
        override fun invoke(error: Throwable) {
            val thread = Thread.currentThread()
            FinAppTrace.d("MediaModule", "handleResult onError thread=${thread.name}")
            error.printStackTrace()
            FinAppTrace.e("MediaModule", "chooseMedia assemble result exception!")
            callback.onFail()
        }
    }
}
