/*
 * Exposes five video actions to applets: picking or recording a video, previewing one, saving one
 * to the public photo directory, compressing one, and leaving picture-in-picture. Each call
 * arrives through invoke, passes an applet scope check and then a system permission check where
 * needed, and reports back through the supplied ICallback. Picking and recording hand off to
 * external activities, and their results return through onActivityResult, which resolves the file
 * and processes it on a background executor. The compressed flag is set when a pick or recording
 * starts and read later during processing, so it must be set before the result arrives.
 */
package com.syvonix.lib.applet.api.media

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.text.TextUtils
import android.view.MenuItem
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.api.ApiListener
import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.api.apiFail
import com.syvonix.lib.applet.api.authDeny
import com.syvonix.lib.applet.api.disableAuthorized
import com.syvonix.lib.applet.api.unauthorized
import com.syvonix.lib.applet.media.camera.CameraBuilder
import com.syvonix.lib.applet.component.camera.capture.result.CaptureResult
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.display.JsonUtils
import com.syvonix.lib.applet.display.MimeTypeUtils
import com.syvonix.lib.applet.externallib.bottomsheet.BottomSheet
import com.syvonix.lib.applet.externallib.bottomsheet.BottomSheetListener
import com.syvonix.lib.applet.externallib.bottomsheet.menu.BottomSheetMenuItem
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.FinAppContext
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.media.compress.CompressConfig
import com.syvonix.lib.applet.media.compress.VideoCompressor
import com.syvonix.lib.applet.media.video.server.PictureInPictureManager
import com.syvonix.lib.applet.model.FileInfo
import com.syvonix.lib.applet.modules.applet_scope.AppletScopeManager
import com.syvonix.lib.applet.modules.applet_scope.ScopeRequest
import com.syvonix.lib.applet.modules.mediaviewer.MediaViewerActivity
import com.syvonix.lib.applet.modules.mediaviewer.MediaViewerData
import com.syvonix.lib.applet.modules.permission.askForPermissions
import com.syvonix.lib.applet.modules.permission.checkPermissions
import com.syvonix.lib.applet.utils.AsyncChain
import com.syvonix.lib.applet.utils.CrtUtils
import com.syvonix.lib.applet.utils.FileHashUtil
import com.syvonix.lib.applet.utils.MediaResolver
import com.syvonix.lib.applet.display.getMimeType
import org.json.JSONObject
import java.io.File
import java.io.FileNotFoundException
import java.util.ArrayList
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Shares one activity, one single-thread executor and one MediaMetadataRetriever across all calls,
 * so each picked video is processed on the same executor and reads its metadata through the same
 * retriever.
 */
class VideoApi(mActivity: Activity, apiListener: ApiListener) : BaseApi(mActivity) {

    private val activity = mActivity
    private val contentResolver = mActivity.contentResolver
    /**
     * Used only to move processing of a picked or recorded video off the thread that delivered the
     * activity result.
     */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()

    private val appContext: FinAppContext = apiListener.appContext
    private val apiListener = apiListener
    private val metadataRetriever = MediaMetadataRetriever()
    /**
     * Set by recordVideoFromCamera or pickVideoFromDocument from the request's compressed option,
     * and read later in processPickedVideo to choose between compressing and plain copying; a
     * later request overwrites the value from an earlier one.
     */
    private var compressed = false

    override fun apis(): Array<String> {
        return arrayOf("chooseVideo", "previewVideo", "saveVideoToPhotosAlbum", "compressVideo", "exitPictureInPicture")
    }

    /**
     * Dispatches by event name; names not listed in apis() fall through the when without touching
     * the callback.
     */
    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        FinAppTrace.d("VideoModule", "invoke event=$event param=$param")
        when (event) {
            "exitPictureInPicture" -> {
                exitPictureInPicture(callback)
            }
            "chooseVideo" -> {
                chooseVideo(event, param, callback)
            }
            "previewVideo" -> {
                previewVideo(param, callback)
            }
            "saveVideoToPhotosAlbum" -> {
                // Saving is gated twice: the applet scope here first, then the storage permissions
                // inside saveVideoToAlbum.
                val appScopeManger = AppletScopeManager(context, appId = appContext.appId ?: "")
                appScopeManger.requestScope(ScopeRequest().apply { addScope("scope.writePhotosAlbum") }) {
                    if (it) {
                        saveVideoToAlbum(event, param, callback)
                    } else {
                        authDeny(callback, event)
                    }
                }
            }
            "compressVideo" -> {
                compressVideo(param, callback)
            }
        }
    }

    /**
     * Any result other than RESULT_OK is reported as a cancel, whatever the request code, before
     * either branch runs.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?, callback: ICallback) {
        if (resultCode != Activity.RESULT_OK) {
            callback.onCancel()
            return
        }
        if (requestCode == CHOOSE_VIDEO) {
            if (intent == null) {
                callback.onFail()
                return
            }

            // A picker may return the choice in clipData or in data; clipData wins when present,
            // and only its first non-null item is used.
            val clipData = intent.clipData
            val uri: Uri?
            if (clipData != null) {
                val itemCount = clipData.itemCount
                if (itemCount < 1) {
                    callback.onFail()
                    return
                }
                var item: ClipData.Item? = null
                for (i in 0 until itemCount) {
                    item = clipData.getItemAt(i)
                    if (item != null) {
                        break
                    }
                }
                if (item == null) {
                    callback.onFail()
                    return
                }
                uri = item.uri
            } else {
                uri = intent.data
            }
            // The URI must resolve to a real file path through MediaResolver, because later steps
            // copy or compress by path on older Android versions and always read metadata by path.
            val path = uri?.let { MediaResolver.resolve(activity, it, contentResolver.getType(it))?.path }
            if (TextUtils.isEmpty(path) || uri == null) {
                callback.onFail()
                return
            }
            val fileInfo = FileInfo(uri, path)
            // Processing copies or compresses the file and grabs a frame, so it runs on the
            // executor rather than on the result thread.
            executor.execute {
                processPickedVideo(fileInfo, callback)
            }
        } else if (requestCode == CHOOSE_VIDEO_FROM_CAMERA) {
            // The camera result carries a file path; on Android N and later it is turned into a
            // URI through FileHashUtil, otherwise into a plain file URI.
            val photo = CaptureResult.getPhoto(intent)
            if (photo == null) {
                callback.onFail()
                return
            }
            val filePath = photo.path
            val photoFile = File(filePath)
            val uri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                FileHashUtil.getUri(activity, photoFile)
            } else {
                Uri.fromFile(photoFile)
            }
            // Stored in the fileInfo field before queuing, so the lambda reads the field when it
            // runs; the force unwrap relies on the field still holding a value at that point.
            fileInfo = FileInfo(uri, photoFile.absolutePath)
            executor.execute {
                processPickedVideo(fileInfo!!, callback)
            }
        }
    }

    /**
     * Runs only once both storage permissions are granted; a denial goes to unauthorized and a
     * block by the applet goes to disableAuthorized, and each failed check inside the granted
     * branch ends in onFail.
     */
    private fun saveVideoToAlbum(event: String, param: JSONObject?, callback: ICallback) {
        activity.checkPermissions(arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE),
                {
                    if (param == null || JsonUtils.isEmpty(param)) {
                        callback.onFail()
                        return@checkPermissions
                    }

                    val filePath = param.optString("filePath")
                    if (TextUtils.isEmpty(filePath) || !filePath.startsWith("finfile://")) {
                        callback.onFail()
                        return@checkPermissions
                    }
                    val localFile = apiListener.appConfig.getLocalFile(activity, filePath)
                    if (localFile.exists()) {
                        val mimeType = localFile.getMimeType().orEmpty()
                        if (!TextUtils.isEmpty(mimeType)) {
                            // The file must exist and have a mime type beginning with video/; an
                            // image, an unknown type or a missing file all fall through to the
                            // final onFail.
                            if (mimeType.startsWith("video/")) {
                                // The destination is the public DCIM directory, created if
                                // absent.
                                val dcimFile = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM)
                                if (!dcimFile.exists()) {
                                    dcimFile.mkdirs()
                                }
                                // The copy is named after the current time in milliseconds plus
                                // the source's suffix, so two saves a millisecond apart get
                                // different names.
                                val fileName = System.currentTimeMillis().toString() + FileHashUtil.getSuffix(filePath)
                                val ret = FileHashUtil.copyFile(localFile.absolutePath, File(dcimFile, fileName).absolutePath)
                                if (ret) {
                                    callback.onSuccess(null)
                                } else {
                                    callback.onFail()
                                }
                                return@checkPermissions
                            }
                        }
                    }
                    callback.onFail()
                },
                {
                    unauthorized(callback, event, it)
                },
                {
                    disableAuthorized(callback, event)
                })
    }

    /**
     * Reads the camera side, the maximum duration and the compressed flag, then starts the capture
     * activity only once both camera and microphone permissions are granted; the result returns
     * through onActivityResult with CHOOSE_VIDEO_FROM_CAMERA.
     */
    private fun recordVideoFromCamera(event: String, param: JSONObject, callback: ICallback) {
        val camera = param.optString("camera", "back")
        val maxDuration = param.optInt("maxDuration", 60)
        compressed = param.optBoolean("compressed")

        activity.askForPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        .onGranted {
            val cameraBuilder = CameraBuilder(this@VideoApi.activity)
            cameraBuilder.setCaptureType("VIDEO")
            cameraBuilder.setEnabled(camera == "front")
            // maxDuration单位为秒
            cameraBuilder.setMaxCount(maxDuration * 1000)
            // Recordings are written into the applet's per-user temp directory, the same directory
            // processPickedVideo writes its output and cover files into.
            cameraBuilder.setStoredDirPath(apiListener.appConfig.getMiniAppTempPathWithUserId(activity))
            cameraBuilder.start(CHOOSE_VIDEO_FROM_CAMERA, callback)
        }
        .onDenied {
            unauthorized(callback, event, it)
        }
        .onDisallowByApplet {
            disableAuthorized(callback, event)
        }
        .go()
    }

    /**
     * Needs a non-empty sourceType array; with exactly one entry it goes straight to album or
     * camera, and with more it asks the user through a bottom sheet.
     */
    private fun chooseVideo(event: String, param: JSONObject?, callback: ICallback) {
        if (param == null || JsonUtils.isEmpty(param)) {
            callback.onFail()
            return
        }
        val sourceType = param.optJSONArray("sourceType")
        if (sourceType == null) {
            callback.onFail()
            return
        }
        val sourceTypeSize = sourceType.length()
        if (sourceTypeSize < 1) {
            callback.onFail()
            return
        }

        val appScopeManger = AppletScopeManager(activity, appId = appContext.appId ?: "")
        if (sourceTypeSize == 1) {
            // With a single entry, any value other than "album" is treated as camera, so for
            // example ["video"] requests the camera scope.
            if ("album" == sourceType.optString(0)) {
                appScopeManger.requestScope(
                    ScopeRequest().apply { addScope("scope.writePhotosAlbum") }
                ) {
                    if (it) {
                        pickVideoFromDocument(event, param, callback)
                    } else {
                        authDeny(callback, event)
                    }
                }
            } else {
                appScopeManger.requestScope(
                    ScopeRequest().apply { addScope("scope.camera") }
                ) {
                    if (it) {
                        recordVideoFromCamera(event, param, callback)
                    } else {
                        authDeny(callback, event)
                    }
                }
            }
        } else {
            // Menu item ids are the sourceType indexes; entries other than album and camera add no
            // item, so ["album","x"] shows only Album and Cancel.
            val menuItems = ArrayList<MenuItem>()
            for (i in 0 until sourceTypeSize) {
                val type = sourceType.optString(i)
                if ("album" == type) {
                    menuItems.add(BottomSheetMenuItem(context, i, activity.getString(R.string.fin_applet_album),
                            null))
                } else if ("camera" == type) {
                    menuItems.add(BottomSheetMenuItem(context, i, activity.getString(R.string.fin_applet_camera),
                            null))
                }
            }
            // Cancel takes id sourceTypeSize, one past the last index, so it never collides with a
            // source id.
            menuItems.add(BottomSheetMenuItem(context, sourceTypeSize, activity.getString(R.string.fin_applet_cancel), null))
            BottomSheet.Builder(context)
                    .setMenuItems(menuItems)
                    .setListener(object : BottomSheetListener {
                        override fun onSheetShown(bottomSheet: BottomSheet, o: Any?) {}

                        // The choice is matched by its displayed title rather than its id, so any
                        // title that matches neither string, such as Cancel, reports a cancel.
                        override fun onSheetItemSelected(bottomSheet: BottomSheet, menuItem: MenuItem, o: Any?) {
                            val title = menuItem.title.toString()
                            if (title == activity.getString(R.string.fin_applet_album)) {
                                appScopeManger.requestScope(
                                    ScopeRequest().apply { addScope("scope.writePhotosAlbum") }
                                ) {
                                    if (it) {
                                        pickVideoFromDocument(event, param, callback)
                                    } else {
                                        authDeny(callback, event)
                                    }
                                }
                            } else if (title == activity.getString(R.string.fin_applet_camera)) {
                                appScopeManger.requestScope(
                                    ScopeRequest().apply { addScope("scope.camera") }
                                ) {
                                    if (it) {
                                        recordVideoFromCamera(event, param, callback)
                                    } else {
                                        authDeny(callback, event)
                                    }
                                }
                            } else {
                                callback.onCancel()
                            }
                        }

                        override fun onSheetDismissed(bottomSheet: BottomSheet, o: Any?, i: Int) {
                            // A dismissal index of -1 is treated as a cancel; other index values
                            // leave the callback to onSheetItemSelected.
                            if (i == -1) callback.onCancel()
                        }
                    })
                    .show()
        }
    }

    /**
     * Copies or compresses the chosen video into the temp directory, saves a quarter-size PNG
     * cover from one frame, and replies with the paths, duration, size and dimensions; a waiting
     * dialog is shown while the chain runs and removed when it completes.
     */
    private fun processPickedVideo(fileInfo: FileInfo, callback: ICallback) {
        val uri = fileInfo.uri
        val path = fileInfo.path
        if (uri == null || TextUtils.isEmpty(path)) {
            callback.onFail()
            return
        }

        AsyncChain.create {
            // The temp name is a digest of the source path, so picking the same path again
            // produces the same name and writes over the earlier copy and cover.
            val nameHash = CrtUtils.digest("chooseVideo_$path")
            val filename = "tmp_$nameHash${FileHashUtil.getSuffix(path!!)}"
            val outDir = apiListener.appConfig.getMiniAppTempPathWithUserId(activity)
            val outFile = File(outDir, filename)

            val success: Boolean
            // From Android Q on, the source is read through the content URI; before Q it is read
            // through the resolved file path.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                try {
                    success = if (compressed) {
                        val config = CompressConfig.factory.presetFromUri(context, uri, outFile.absolutePath)
                        VideoCompressor.compressTask(context, config).execute()
                    } else {
                        // runCatching turns any failure of opening or copying the stream into a
                        // false success, so a failed copy takes the fallback path instead of an
                        // error.
                        runCatching { FileHashUtil.copyStreamTo(contentResolver.openInputStream(uri)!!, outFile.absolutePath) }.isSuccess
                    }
                } catch (e: FileNotFoundException) {
                    // Wrapping the exception sends it to onError, which reports onFail.
                    throw IllegalStateException(e)
                }
            } else {
                success = if (compressed) {
                    val config = CompressConfig.factory.presetFromPath(path!!, outFile.absolutePath)
                    VideoCompressor.compressTask(context, config).execute()
                } else {
                    FileHashUtil.copyFile(path, outFile.absolutePath)
                }
            }
            val tempFilePath = if (success) "finfile://$filename" else "file:$path"

            metadataRetriever.setDataSource(if (success) outFile.absolutePath else path)
            // A negative time lets the retriever pick a representative frame; the frame's full
            // width and height are reported in the result.
            val bitmap = metadataRetriever.getFrameAtTime(-1L)!!
            val width = bitmap.width
            val height = bitmap.height
            // The cover is downscaled to a quarter in each direction, so a 1920x1080 frame becomes
            // a 480x270 cover.
            val newBitmap = Bitmap.createScaledBitmap(bitmap, width / 4, height / 4, false)
            val coverName = "tmp_$nameHash.png"
            val coverFile = File(outDir, coverName)
            FileHashUtil.saveBitmap(coverFile, newBitmap, Bitmap.CompressFormat.PNG, 50)
            val coverImagePath = "finfile://$coverName"

            val result = JSONObject()
            try {
                result.put("tempFilePath", tempFilePath)
                result.put("coverImagePath", coverImagePath)

                val duration = metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                // Duration comes from the retriever as a string of milliseconds and is parsed to
                // an int; a missing value throws and ends in onFail through onError.
                result.put("duration", duration!!.toInt())
                val size = FileHashUtil.length(if (success) outFile.absolutePath else path)
                result.put("size", size)
                result.put("width", width)
                result.put("height", height)
            } catch (t: Throwable) {
                throw IllegalStateException(t)
            }
            result
        }
        .onStart {
            (activity as FinAppHomeActivity).showStickyWaitingDialog(if (compressed) R.string.fin_applet_compress_video_tip else R.string.fin_applet_loading_tip)
        }
        .onSuccess {
            callback.onSuccess(it)
        }
        .onError {
            it.printStackTrace()
            callback.onFail()
        }
        .onComplete {
            (activity as FinAppHomeActivity).dismissStickyWaitingDialog()
        }
        .start()
    }

    private fun previewVideo(param: JSONObject?, callback: ICallback) {
        if (param == null || JsonUtils.isEmpty(param)) {
            callback.onFail()
            return
        }
        var url = param.optString("url", "")
        if (TextUtils.isEmpty(url)) {
            FinAppTrace.w("VideoModule", "urls is null")
            callback.onFail()
            return
        }

        if (url.startsWith("finfile://")) {
            val absolutePath = (if (url.startsWith("finfile://usr/")) {
                apiListener.appConfig.getFinFileAbsolutePath(activity, url)
            } else {
                apiListener.appConfig.getFinFileAbsolutePath(activity, url)
            }) ?: run {
                callback.onFail(apiFail("previewVideo", "url not exist"))
                return
            }
            val img = File(absolutePath)
            if (!img.exists()) {
                FinAppTrace.d("VideoModule", "The url($url) is not exists.")
                callback.onFail(apiFail("previewVideo", "url not exist"))
                return
            }
            url = absolutePath
        } else if (!MimeTypeUtils.isValidUrl(url)) {
            val pendingFile = apiListener.appConfig.getLocalFile(activity, url)
            if (pendingFile.exists()) {
                url = pendingFile.absolutePath
            } else {
                val img = File(url)
                val storeDir = File(apiListener.appConfig.getMiniAppStorePath(activity).toString())
                if (img.exists() && isInsideDir(img, storeDir)) {
                    url = img.absolutePath
                } else {
                    callback.onFail(apiFail("previewVideo", "url not exist"))
                    return
                }
            }
        }

        val currentVideo = ArrayList<MediaViewerData>()
        // The list holds one entry and the viewer opens at index 0.
        currentVideo.add(MediaViewerData(2, url))
        MediaViewerActivity.start(activity, currentVideo, 0)
        callback.onSuccess(null)
    }

    /**
     * Compares canonical forms, so ".." and symlinks are resolved before checking; walking the
     * parents of /store/a/b.mp4 reaches /store after two steps and returns true, while a path that
     * resolves outside /store runs out of parents and returns false.
     */
    private fun isInsideDir(file: File, dir: File): Boolean {
        val base = dir.canonicalFile
        var current: File? = file.canonicalFile
        while (current != null) {
            if (current == base) {
                return true
            }
            current = current.parentFile
        }
        return false
    }

    /**
     * Launches the system document picker restricted to video with one selection allowed; the
     * result returns through onActivityResult under CHOOSE_VIDEO.
     */
    private fun pickVideoFromDocument(event: String, param: JSONObject, callback: ICallback) {
        activity.checkPermissions(arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE),
                {
                    val mimeTypes = arrayOf("video/*")
                    val intent = Intent(Intent.ACTION_OPEN_DOCUMENT)
                    intent.type = "video/*"
                    intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes)
                    intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false)
                    callback.startActivityForResult(intent, CHOOSE_VIDEO)

                    // Set after the picker launch but before its result can arrive, so
                    // processPickedVideo sees this request's option.
                    compressed = param.optBoolean("compressed")
                },
                {
                    unauthorized(callback, event, it)
                },
                {
                    disableAuthorized(callback, event)
                })
    }

    private fun compressVideo(param: JSONObject, callback: ICallback) {
        try {
            val path = param.getString("src")
            val quality = param.optString("quality")
            var file: File? = null
            if (path.startsWith("finfile://")) {
                file = File(apiListener.appConfig.getFinFileAbsolutePath(context, path))
            }
            if (file == null || !file.exists()) {
                callback.onFail(apiFail("compressVideo", "src path not be supported"))
                return
            }

            val hashName = CrtUtils.digest(file.absolutePath)
            // The output name is a digest of the source path plus the part after its last dot, so
            // clip.mp4 gives tmp_<digest>.mp4 and a name without a dot ends in a bare dot.
            val tmpFilename = "tmp_$hashName.${file.name.substringAfterLast('.', "")}"
            val outFile = File(apiListener.appConfig.getMiniAppTempPathWithUserId(context), tmpFilename)

            val config: CompressConfig.Builder
            if (TextUtils.isEmpty(quality)) {
                // With no quality and none of bitrate, fps or resolution, nothing is compressed
                // and the original file is returned with its size in kilobytes, for example
                // 2,048,000 bytes becomes 2000.
                if (!param.has("bitrate") && !param.has("fps") && !param.has("resolution")) {
                    // 由于TempFilePath返回的filePath是finfile协议，因此需要将路径统一处理
                    val resultOnFile = JSONObject()
                    resultOnFile.put("tempFilePath", "finfile://${file.name}")
                    resultOnFile.put("size", file.length() / 1024)
                    callback.onSuccess(resultOnFile)
                    return
                }

                // Missing keys default to -1, and only values above zero are applied; if none are,
                // the request fails with "Invalid data".
                val optBitrate = param.optInt("bitrate", -1)
                val optFps = param.optInt("fps", -1)
                val optResolution = param.optDouble("resolution", -1.0).toFloat()
                if (optBitrate > 0 || optFps > 0 || optResolution > 0f) {
                    val builder = CompressConfig.factory.custom(file.absolutePath)
                    if (optBitrate > 0) {
                        // Bitrate is given in thousands of bits per second and scaled here, so 800
                        // becomes 800000.
                        builder.setBitrate(optBitrate * 1000)
                    }
                    if (optFps > 0) {
                        builder.setFps(optFps)
                    }
                    if (optResolution > 0f) {
                        builder.setResolution(optResolution)
                    }
                    config = builder
                } else {
                    callback.onFail(apiFail("compressVideo", "Invalid data"))
                    return
                }
            } else {
                // Presets differ only in resolution scale and bitrate; an unrecognised quality
                // gets the same settings as "high".
                config = when(quality) {
                    "low" -> CompressConfig.factory.preset(file.absolutePath).setResolution(0.3f).setBitrate(650_000).setFps(25)
                    "medium" -> CompressConfig.factory.preset(file.absolutePath).setResolution(0.5f).setBitrate(1_000_000).setFps(25)
                    "high" -> CompressConfig.factory.preset(file.absolutePath).setResolution(0.8f).setBitrate(1_280_000).setFps(25)
                    else -> CompressConfig.factory.preset(file.absolutePath).setResolution(0.8f).setBitrate(1_280_000).setFps(25)
                }
            }
            val outPutFile = VideoCompressor.compress(context, config.setOutputPath(outFile.absolutePath).build())
                    .onStart {
                        (activity as FinAppHomeActivity).showStickyWaitingDialog(R.string.fin_applet_compress_video_tip)
                    }
                    .onSuccess {
                        val result = JSONObject()
                        result.put("tempFilePath", "finfile://${it.file.name}")
                        result.put("size", it.file.length() / 1024)
                        callback.onSuccess(result)
                    }
                    .onError {
                        callback.onFail(apiFail("compressVideo", it.message))
                    }
                    .onComplete {
                        (activity as FinAppHomeActivity).dismissStickyWaitingDialog()
                    }
            outPutFile.start()

        } catch (t: Throwable) {
            t.printStackTrace()
            callback.onFail(apiFail("compressVideo", t.message))
        }

    }

    /**
     * Succeeds only when the current activity is in picture-in-picture, asking the current player,
     * if any, to go full screen; otherwise it replies with a fixed error object.
     */
    private fun exitPictureInPicture(callback: ICallback) {
        val result = JSONObject()
        val actContext = context as Activity
        if (PictureInPictureManager.isInPictureInPicture(actContext)) {
            val videoPlayer = PictureInPictureManager.currentPlayer()
            videoPlayer?.enterFullScreen()
            result.put("errMsg", "exitPictureInPicture:ok")
            result.put("errno", 0)
            callback.onSuccess(result)
        } else {
            result.put("errMsg", "exitPictureInPicture:fail:not in picture in picture mode now")
            result.put("errno", 1107007)
            callback.onFail(result)
        }
    }

    /**
     * Holds the camera result between onActivityResult and the queued processing task; the
     * document-picker branch uses a local FileInfo instead.
     */
    private var fileInfo: FileInfo? = null

    companion object {
        /**
         * Request codes that onActivityResult uses to tell a picked video from a recorded one.
         */
        private const val CHOOSE_VIDEO = 1019
        private const val CHOOSE_VIDEO_FROM_CAMERA = 1020
    }
}
