package com.syvonix.lib.applet.api.media

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Environment
import android.view.MenuItem
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.api.ApiListener
import com.syvonix.lib.applet.api.apiFail
import com.syvonix.lib.applet.api.apiOk
import com.syvonix.lib.applet.api.disableAuthorized
import com.syvonix.lib.applet.api.unauthorized
import com.syvonix.lib.applet.component.camera.capture.result.CaptureResult
import com.syvonix.lib.applet.display.MimeTypeUtils
import com.syvonix.lib.applet.display.compressImage
import com.syvonix.lib.applet.display.getMimeType
import com.syvonix.lib.applet.externallib.bottomsheet.BottomSheet
import com.syvonix.lib.applet.externallib.bottomsheet.BottomSheetListener
import com.syvonix.lib.applet.externallib.bottomsheet.menu.BottomSheetMenuItem
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.media.camera.CameraBuilder
import com.syvonix.lib.applet.modules.base.BaseActivity
import com.syvonix.lib.applet.modules.mediaviewer.MediaViewerActivity
import com.syvonix.lib.applet.modules.mediaviewer.MediaViewerData
import com.syvonix.lib.applet.modules.permission.askForPermissions
import com.syvonix.lib.applet.utils.AsyncChain
import com.syvonix.lib.applet.utils.CrtUtils
import com.syvonix.lib.applet.utils.FileHashUtil
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

/**
 * The image calls of ImageApi and the web-view bridge: picking from the album (request 1017) or the
 * camera (request 1018) into the applet's temp files, previewing, compressing, saving to the album,
 * and reading a local image as a data URL.
 */
class ImageModuleHandler(private val activity: BaseActivity, private val apiListener: ApiListener) {

    /** The pick in progress: its event and the callback that answers it. */
    private var pending: Pair<String, ICallback>? = null

    /** Of the pick in progress: how many files it keeps, and whether they are compressed. */
    private var count = 9
    private var compress = true

    /**
     * Resolved anew through the config on each access; both the camera screen and the copied picks
     * write here.
     */
    private val tempDir get() = apiListener.appConfig.getMiniAppTempPathWithUserId(activity)

    fun chooseImage(event: String, param: JSONObject, callback: ICallback) {
        pending = event to callback
        // A count of 0 or less is accepted: the picker is then single-select, and onActivityResult
        // keeps every URI it gets.
        count = param.optInt("count", 9)
        val sizeType = param.optJSONArray("sizeType")
        // Only ["original"] keeps the files as they are.
        compress = sizeType == null || sizeType.length() != 1 || sizeType.optString(0) != "original"
        // A missing sourceType means both sources. With exactly one, any value other than "camera"
        // opens the album; an empty list, or two entries, shows the sheet.
        val sources = param.optJSONArray("sourceType")?.let { a -> List(a.length()) { a.optString(it) } } ?: listOf("album", "camera")
        if (sources.size == 1) {
            open(event, sources[0] == "camera", callback)
            return
        }
        val album = activity.getString(R.string.fin_applet_album)
        val items = listOf(album, activity.getString(R.string.fin_applet_camera), activity.getString(R.string.fin_applet_cancel))
        // Sheet item ids follow the list order (0 album, 1 camera, 2 cancel), which
        // onSheetItemSelected relies on.
        BottomSheet.Builder(activity, R.style.FinAppletTheme_BottomSheet)
            .setMenuItems(items.mapIndexed { i, title -> BottomSheetMenuItem(activity, i, title, null) })
            .setListener(object : BottomSheetListener {
                override fun onSheetShown(bottomSheet: BottomSheet, obj: Any?) {}

                override fun onSheetItemSelected(bottomSheet: BottomSheet, menuItem: MenuItem, obj: Any?) {
                    // Ids 0 and 1 open the album or the camera; id 2 cancels the call.
                    if (menuItem.itemId < 2) open(event, menuItem.itemId == 1, callback) else callback.onCancel()
                }

                override fun onSheetDismissed(bottomSheet: BottomSheet, obj: Any?, dismissEvent: Int) {
                    // Only a dismiss with event -1 is answered here, as a cancel.
                    if (dismissEvent == -1) callback.onCancel()
                }
            })
            .show()
    }

    /** The system's picker needs no permission; the camera screen needs the camera. */
    private fun open(event: String, camera: Boolean, callback: ICallback) {
        if (!camera) {
            // EXTRA_ALLOW_MULTIPLE lets the picker return several images in clipData when more
            // than one may be kept.
            val intent = Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
                .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, count > 1)
            // Started through the callback so that its owner can route the result back;
            // ApisManager's WebViewCallback records this API under REQUEST_ALBUM.
            callback.startActivityForResult(intent, REQUEST_ALBUM)
            return
        }
        // The camera path asks for CAMERA first. If granted, it starts the capture screen writing
        // into tempDir under REQUEST_CAMERA. If denied, it fails with the refused permissions, and
        // a permission the applet may not ask for fails as disabled.
        activity.askForPermissions(Manifest.permission.CAMERA)
            .onGranted { CameraBuilder(activity).setCaptureType("IMAGE").setStoredDirPath(tempDir).start(REQUEST_CAMERA, callback) }
            .onDenied { unauthorized(callback, event, it) }
            .onDisallowByApplet { disableAuthorized(callback, event) }
            .go()
    }

    /** The picked or captured images, copied into the temp files: {tempFilePaths, tempFiles[{path, size}]}. */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?, callback: ICallback) {
        // Answers through the callback saved by chooseImage, not the one passed in. pending is
        // cleared first, so a second result for the same pick is ignored.
        val (event, cb) = pending ?: return
        pending = null
        // Any result other than RESULT_OK, such as the user backing out, answers cancel.
        if (resultCode != Activity.RESULT_OK) {
            cb.onCancel()
            return
        }
        // Several picks arrive in clipData and a single one in data, while the camera photo's path
        // becomes a file URI. Extra images are then dropped: 12 picked with count 9 keeps the
        // first 9.
        val uris = when (requestCode) {
            REQUEST_ALBUM -> data?.clipData?.let { clip -> List(clip.itemCount) { clip.getItemAt(it).uri } } ?: listOfNotNull(data?.data)
            REQUEST_CAMERA -> listOfNotNull(CaptureResult.getPhoto(data)?.let { Uri.fromFile(File(it.path)) })
            else -> return
        }.let { if (count > 0) it.take(count) else it }
        if (uris.isEmpty()) {
            cb.onFail(apiFail(event, "no image"))
            return
        }
        // Read once so that the background work uses this pick's setting, even if a new
        // chooseImage changes the field.
        val compress = compress
        AsyncChain.create {
            uris.map { uri ->
                val ext = if (activity.contentResolver.getType(uri) == "image/png") "png" else "jpg"
                // The file name is a digest of the URI plus the extension.
                val name = "tmp_${CrtUtils.digest("chooseImage_$uri")}.$ext"
                val file = File(tempDir, name)
                // A null stream throws here, and an exception anywhere in the chain is answered by
                // onError as a fail with its message.
                activity.contentResolver.openInputStream(uri)!!.use { FileHashUtil.copyStreamTo(it, file.absolutePath) }
                if (compress) {
                    // This four-argument call is the imported display function, not the member
                    // compressImage(param, callback). It writes back over the same file, with
                    // MAX_BYTES as its size argument.
                    compressImage(file.absolutePath, file.absolutePath, format(ext), MAX_BYTES)
                }
                file
            }
        }.onSuccess { files ->
            val paths = JSONArray()
            val tempFiles = JSONArray()
            files.forEach {
                paths.put("finfile://${it.name}")
                tempFiles.put(JSONObject().put("path", "finfile://${it.name}").put("size", it.length()))
            }
            cb.onSuccess(apiOk(event).put("tempFilePaths", paths).put("tempFiles", tempFiles))
        }.onError {
            cb.onFail(apiFail(event, it.message))
        }.start()
    }

    /** A local path for the URL the applet gives: a finfile:// file or a file of its package; a network URL stays. */
    private fun localPath(url: String): String? = when {
        MimeTypeUtils.isValidUrl(url) && !url.startsWith(FIN_FILE) -> url
        else -> apiListener.appConfig.getLocalFileAbsolutePath(activity, url).takeIf { it.isNotEmpty() && File(it).exists() }
    }

    /** {urls, current}: shows the current one of the images. */
    fun previewImage(param: JSONObject, callback: ICallback) {
        val urls = param.optJSONArray("urls")?.let { a -> List(a.length()) { a.optString(it) } }.orEmpty()
        // A current value missing from urls gives indexOf -1, which becomes 0; every item is type
        // 1, an image.
        show(urls.map { 1 to it }, urls.indexOf(param.optString("current")).coerceAtLeast(0), "previewImage", callback)
    }

    /** {sources[{url, type}], current}: shows the image or video at the index current. */
    fun previewMedia(param: JSONObject, callback: ICallback) {
        val sources = param.optJSONArray("sources") ?: JSONArray()
        val items = List(sources.length()) { sources.getJSONObject(it) }
            .map { (if (it.optString("type") == "video") 2 else 1) to it.optString("url") }
        show(items, param.optInt("current", 0), "previewMedia", callback)
    }

    private fun show(items: List<Pair<Int, String>>, index: Int, event: String, callback: ICallback) {
        // The return inside map leaves show itself, so one unresolvable URL fails the whole call
        // with "url not exist".
        val data = items.map { (type, url) -> MediaViewerData(type, localPath(url) ?: return callback.onFail(apiFail(event, "url not exist"))) }
        // An empty list, or an index past the end, fails as invalid params.
        if (data.isEmpty() || index >= data.size) {
            callback.onFail(apiFail(event, "invalid params"))
            return
        }
        MediaViewerActivity.start(activity, ArrayList(data), index)
        // Success is sent as soon as the viewer is started, not when it closes.
        callback.onSuccess(null)
    }

    /** {src, quality 0-100}: a JPEG (or PNG) of the image at that quality, in the temp files. */
    fun compressImage(param: JSONObject, callback: ICallback) {
        // A network URL from localPath is not a local file, so it fails here as src not exist; so
        // does a file that BitmapFactory cannot decode.
        val src = localPath(param.optString("src"))?.takeIf { File(it).exists() }
        val bitmap = src?.let { BitmapFactory.decodeFile(it) } ?: return callback.onFail(apiFail("compressImage", "src not exist"))
        val ext = if (MimeTypeUtils.getExtension(src).equals("png", true)) "png" else "jpg"
        // The name digests the source path with the raw quality, so qualities 150 and 100 give
        // different files even though both save at 100.
        val file = File(tempDir, "tmp_${CrtUtils.digest("compressImage_$src${param.optInt("quality", 80)}")}.$ext")
        // Quality is clamped to 0..100; PNG output ignores it, as Bitmap.compress does for PNG.
        FileHashUtil.saveBitmap(file, bitmap, format(ext), param.optInt("quality", 80).coerceIn(0, 100))
        callback.onSuccess(JSONObject().put("tempFilePath", "finfile://${file.name}"))
    }

    /** {filePath}: a copy of the applet's image in the public Pictures folder. */
    fun saveImage(event: String, param: JSONObject, callback: ICallback) {
        // The path must name a regular file before any permission is asked for.
        val file = localPath(param.optString("filePath"))?.let(::File)?.takeIf { it.isFile }
            ?: return callback.onFail(apiFail(event, "file not exist"))
        activity.askForPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            .onGranted {
                val album = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
                // The millisecond prefix gives repeated saves of one file different names, unless
                // they fall in the same millisecond.
                if (FileHashUtil.copyFile(file.absolutePath, File(album, "${System.currentTimeMillis()}_${file.name}").absolutePath)) {
                    callback.onSuccess(null)
                } else {
                    callback.onFail(apiFail(event, "save failed"))
                }
            }
            .onDenied { unauthorized(callback, event, it) }
            .onDisallowByApplet { disableAuthorized(callback, event) }
            .go()
    }

    /** {path} of a finfile:// or package image → {localData: "data:<type>;base64,..."}. */
    fun getLocalImgData(param: JSONObject, callback: ICallback) {
        // Uses getLocalFile directly, so, unlike the other calls, a network URL is not passed
        // through.
        val file = apiListener.appConfig.getLocalFile(activity, param.optString("path"))
        val data = file.takeIf { it.isFile }?.let { FileHashUtil.toBase64(it) }
        if (data == null) {
            // Fails with no message, which WebViewCallback turns into "<event>:fail".
            callback.onFail()
            return
        }
        // An unknown MIME type falls back to image/jpeg in the data URL.
        callback.onSuccess(JSONObject().put("localData", "data:${file.getMimeType() ?: "image/jpeg"};base64,$data"))
    }

    /**
     * Any extension other than png, in any letter case, maps to JPEG.
     */
    private fun format(ext: String) = if (ext.equals("png", true)) Bitmap.CompressFormat.PNG else Bitmap.CompressFormat.JPEG

    companion object {
        private const val FIN_FILE = "finfile://"
        private const val REQUEST_ALBUM = 1017
        private const val REQUEST_CAMERA = 1018
        /**
         * 512 KB, that is 524288 bytes, passed to compressImage as the size argument for picked
         * images.
         */
        private const val MAX_BYTES = 512 * 1024L
    }
}
