package com.syvonix.lib.applet.api.media

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import com.syvonix.lib.applet.api.ApiListener
import com.syvonix.lib.applet.api.apiFail
import com.syvonix.lib.applet.api.apiOk
import com.syvonix.lib.applet.display.getMimeType
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.modules.base.BaseActivity
import com.syvonix.lib.applet.utils.FileHashUtil
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

/**
 * Picks images from the album (request 1017) or the camera (request 1018) into the applet's temp
 * folder, and reads a local image as a data URL.
 */
class ImageModuleHandler(private val activity: BaseActivity, private val apiListener: ApiListener) {

    private var pending: Pair<String, ICallback>? = null

    private var cameraFile: File? = null

    private val tempDir get() = apiListener.appConfig.getMiniAppTempPathWithUserId(activity)

    fun chooseImage(event: String, param: JSONObject, callback: ICallback) {
        val sources = param.optJSONArray("sourceType")?.let { a -> List(a.length()) { a.optString(it) } }
        pending = event to callback
        if (sources != null && sources.contains("camera") && !sources.contains("album")) {
            val file = File(tempDir, "tmp_${System.currentTimeMillis()}.jpg").also { cameraFile = it }
            val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                .putExtra(MediaStore.EXTRA_OUTPUT, FileHashUtil.getUri(activity, file))
            callback.startActivityForResult(intent, REQUEST_CAMERA)
        } else {
            val intent = Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
                .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, param.optInt("count", 9) > 1)
            callback.startActivityForResult(intent, REQUEST_ALBUM)
        }
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?, callback: ICallback) {
        val (event, cb) = pending ?: return
        pending = null
        if (resultCode != Activity.RESULT_OK) {
            cb.onCancel()
            return
        }
        val files = if (requestCode == REQUEST_CAMERA) {
            listOfNotNull(cameraFile?.takeIf { it.exists() })
        } else {
            val uris = data?.clipData?.let { clip -> List(clip.itemCount) { clip.getItemAt(it).uri } }
                ?: listOfNotNull(data?.data)
            uris.mapIndexedNotNull { index, uri -> copyToTemp(uri, index) }
        }
        if (files.isEmpty()) {
            cb.onFail(apiFail(event, "no image"))
            return
        }
        val paths = JSONArray()
        val tempFiles = JSONArray()
        files.forEach {
            paths.put(FIN_FILE + it.name)
            tempFiles.put(JSONObject().put("path", FIN_FILE + it.name).put("size", it.length()))
        }
        cb.onSuccess(apiOk(event).put("tempFilePaths", paths).put("tempFiles", tempFiles))
    }

    private fun copyToTemp(uri: Uri, index: Int): File? = try {
        val type = activity.contentResolver.getType(uri)
        val ext = if (type == "image/png") "png" else "jpg"
        val file = File(tempDir, "tmp_${System.currentTimeMillis()}_$index.$ext")
        FileHashUtil.copyStreamTo(activity.contentResolver.openInputStream(uri)!!, file.absolutePath)
        file
    } catch (e: Exception) {
        null
    }

    /** {path} of a finfile:// or package image → {localData: "data:<type>;base64,..."}. */
    fun getLocalImgData(param: JSONObject, callback: ICallback) {
        val file = apiListener.appConfig.getLocalFile(activity, param.optString("path"))
        val data = file.takeIf { it.isFile }?.let { FileHashUtil.toBase64(it) }
        if (data == null) {
            callback.onFail()
            return
        }
        callback.onSuccess(JSONObject().put("localData", "data:${file.getMimeType() ?: "image/jpeg"};base64,$data"))
    }

    companion object {
        private const val FIN_FILE = "finfile://"
        private const val REQUEST_ALBUM = 1017
        private const val REQUEST_CAMERA = 1018
    }
}
