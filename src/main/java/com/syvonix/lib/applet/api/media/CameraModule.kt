package com.syvonix.lib.applet.api.media

import android.Manifest
import android.app.Activity
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.os.AsyncTask
import android.os.Handler
import android.os.Looper
import com.syvonix.lib.applet.api.ApiCallbacks
import com.syvonix.lib.applet.api.ApiListener
import com.syvonix.lib.applet.api.apiOk
import com.syvonix.lib.applet.api.authDeny
import com.syvonix.lib.applet.api.disableAuthorized
import com.syvonix.lib.applet.api.unauthorized
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.ext.number.floatOrDefault
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.media.CameraManager
import com.syvonix.lib.applet.media.ICameraWrapper
import com.syvonix.lib.applet.media.frame.FrameRecorder
import com.syvonix.lib.applet.media.transcode.MediaConverter
import com.syvonix.lib.applet.media.transcode.TranscodeConfig
import com.syvonix.lib.applet.media.utils.closeCompat
import com.syvonix.lib.applet.modules.applet_scope.AppletScopeManager
import com.syvonix.lib.applet.modules.applet_scope.ScopeRequest
import com.syvonix.lib.applet.modules.applet_scope.bean.AppletScopeBean
import com.syvonix.lib.applet.modules.permission.askForPermissions
import com.syvonix.lib.applet.modules.permission.checkPermissions
import com.syvonix.lib.applet.modules.permission.isPermissionGranted
import java.io.File
import java.io.FileOutputStream
import org.json.JSONObject

class CameraModule(
    activity: FinAppHomeActivity,
    private val apiListener: ApiListener
) : ApiCallbacks(activity) {
    companion object {
        private val TAG = CameraModule::class.java.simpleName
    }

    /**
     * The FrameRecorder is built with the event name "cameraFrameListenerStart". Its isRecording
     * flag blocks a second start, and both stopCameraFrameListener and onDestroy stop it.
     */
    private val frameListener = FrameRecorder(activity, "cameraFrameListenerStart")
    /**
     * Holds the transcode task that is running, so onDestroy can cancel it. Both onCancelled and
     * onFinally set it back to null.
     */
    private var task: AsyncTask<*, *, *>? = null
    /**
     * Posts callback results so they run on the main looper thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Only this one API name is registered; invoke tells the individual actions apart by the
     * "cname" field.
     */
    override fun apis(): Array<String> {
        return arrayOf("cameraContextInvoke")
    }

    /**
     * Fails at once if the recorder is already running. getInt throws if "webviewId" is missing.
     * The recorder is started before the frame callback is installed, so no frame is pushed to a
     * stopped recorder.
     */
    private fun startCameraFrameListener(obj: JSONObject, callback: ICallback?) {
        if (frameListener.isRecording) {
            callback?.onFail()
            return
        }
        val webviewId = obj.getInt("webviewId")
        val wrapper = CameraManager.openCamera(webviewId, context)
        frameListener.start()
        wrapper.setFrameCallback(object : ICameraWrapper.FrameCallback {
            override fun onFrame(frame: ByteArray, width: Int, height: Int) {
                if (!CameraManager.isCameraOpen()) {
                    return
                }
                // The ?: return leaves onFrame, so a frame is dropped whenever either path is
                // null.
                frameListener.pushFrame(frame, width, height, wrapper.getVideoPath() ?: return, wrapper.getOutputPath() ?: return)
            }
        })
        // Success is reported as soon as the callback is installed, before any frame has arrived.
        callback?.onSuccess(apiOk("startCameraFrameListener"))
    }

    /**
     * Gets the wrapper for the webviewId through CameraManager.openCamera, stops its preview and
     * then stops the recorder. It reports success without checking that a listener was running.
     */
    private fun stopCameraFrameListener(obj: JSONObject, callback: ICallback?) {
        val webviewId = obj.getInt("webviewId")
        CameraManager.openCamera(webviewId, context).stopPreview()
        frameListener.stop()
        callback?.onSuccess(apiOk("stopCameraFrameListener"))
    }

    /**
     * The request object is not used; frameListener.takeFrame receives the callback and answers
     * it.
     */
    private fun removeCameraFrameListener(obj: JSONObject, callback: ICallback?) {
        frameListener.takeFrame(callback)
    }

    /**
     * Three checks run in this order: a camera is open, the camera is not in use (the log calls
     * this scan mode), and a recording is running. If any check fails, the callback fails right
     * away.
     */
    private fun stopRecord(obj: JSONObject, callback: ICallback?) {
        if (!CameraManager.isCameraOpen()) {
            FinAppTrace.d(TAG, "stopRecord fail(No working camera)")
            callback?.onFail()
            return
        }
        if (CameraManager.camera.isCameraInUse()) {
            FinAppTrace.d(TAG, "stopRecord fail(ScanMode)")
            callback?.onFail()
            return
        }
        if (!CameraManager.camera.isRecording()) {
            FinAppTrace.d(TAG, "stopRecord fail(Not recording)")
            callback?.onFail()
            return
        }

        var compressed = false
        try {
            compressed = obj.getJSONObject("data").getBoolean("compressed")
        } catch (ignored: Throwable) {
            // Without a valid "compressed" flag the video is kept uncompressed.
        }
        // One saver serves both branches, so the compressed path and the plain path return the
        // same response shape.
        val thumbnailSaver = ThumbnailSaver(callback)
        CameraManager.camera.stopRecord(object : ICameraWrapper.VideoCallback {
            override fun onSuccess(output: String) {
                if (compressed) {
                    val inputFile = File(output)
                    // For example, an output of /dir/a.mp4 gives a transcode target of
                    // /dir/cps-a.mp4 in the same directory.
                    val outputFile = File(inputFile.parentFile, "cps-" + inputFile.name)
                    // The task is kept in the field so that onDestroy can cancel a transcode that
                    // is still running.
                    task = MediaConverter.getTranscodeTask(
                        context,
                        TranscodeConfig.transcodeParams(inputFile.absolutePath, outputFile.absolutePath)
                    ).onCompleted {
                        thumbnailSaver.saveThumbnail(outputFile.absolutePath)
                    }.onFailed {
                        callback?.onFail()
                    }.onCancelled {
                        callback?.onFail()
                        task = null
                    }.onFinally {
                        // Deletes the uncompressed original after every outcome, whether the
                        // transcode succeeded, failed or was cancelled.
                        inputFile.delete()
                        task = null
                    }.startTranscode()
                } else {
                    thumbnailSaver.saveThumbnail(output)
                }
            }

            override fun onError(t: Throwable) {
                FinAppTrace.e(TAG, t.message)
                // Reports the recording error on the main looper.
                mainHandler.post(object : Runnable {
                    override fun run() {
                        callback?.onFail()
                    }
                })
            }
        })
    }

    private inner class ThumbnailSaver(private val callback: ICallback?) {
        fun saveThumbnail(output: String) {
            val inputFile = File(output)
            val r = MediaMetadataRetriever()
            // For example, "a.mp4" gives "tmp_thumb_a.jpg". replace changes every ".mp4" in the
            // name, so a name without ".mp4" keeps its extension, as "a.mov" gives
            // "tmp_thumb_a.mov".
            val thumbnailFile = File(
                inputFile.parentFile,
                "tmp_thumb_" + inputFile.name.replace(".mp4", ".jpg")
            )
            try {
                r.setDataSource(output)
                // Takes the frame at time 0 microseconds; a video without one gets an empty thumbnail.
                val bm = r.getFrameAtTime(0)
                val fos = FileOutputStream(thumbnailFile)
                try {
                    // Writes the frame as a JPEG at quality 75.
                    bm?.compress(Bitmap.CompressFormat.JPEG, 75, fos)
                    fos.flush()
                } finally {
                    // The stream is closed and the bitmap is recycled even if compress throws.
                    fos.close()
                    bm?.recycle()
                }
            } catch (t: Throwable) {
                // Any failure while reading the frame or writing the file fails the callback and
                // returns before the rename, so the video keeps its original name.
                FinAppTrace.e(TAG, t.message)
                mainHandler.post(object : Runnable {
                    override fun run() {
                        callback?.onFail()
                    }
                })
                return
            } finally {
                // The retriever is released on both the success path and the failure path.
                r.closeCompat()
            }
            val tempThumbPath = "finfile://${thumbnailFile.name}"
            // For example, "a.mp4" becomes "tmp_a.mp4", and the response reports that name.
            val videoFile = File(inputFile.parentFile, "tmp_" + inputFile.name)
            inputFile.renameTo(videoFile)
            val tempVideoPath = "finfile://${videoFile.name}"

            mainHandler.post(object : Runnable {
                override fun run() {
                    callback?.onSuccess(JSONObject().apply {
                        put("errMsg", "stopRecord:ok")
                        put("tempThumbPath", tempThumbPath)
                        put("tempVideoPath", tempVideoPath)
                    })
                }
            })
        }
    }

    /**
     * Three checks run in this order: a camera is open, the CAMERA permission is already granted
     * (it is only checked here, never requested), and the camera is not in use. getJSONObject and
     * getString throw if data.quality is missing.
     */
    private fun takePhoto(obj: JSONObject, callback: ICallback?) {
        if (!CameraManager.isCameraOpen()) {
            callback?.onFail()
            return
        }
        if (!isPermissionGranted(context, Manifest.permission.CAMERA)) {
            callback?.onFail()
            return
        }
        if (CameraManager.camera.isCameraInUse()) {
            callback?.onFail()
            return
        }
        val quality = obj.getJSONObject("data").getString("quality")
        CameraManager.camera.takePhoto(quality, object : ICameraWrapper.PhotoCallback {
            override fun onSuccess(output: String) {
                val inputFile = File(output)
                val outputFile = File(inputFile.parentFile, "tmp_" + inputFile.name)
                inputFile.renameTo(outputFile)
                val path = "finfile://${outputFile.name}"
                mainHandler.post(object : Runnable {
                    override fun run() {
                        callback?.onSuccess(JSONObject().apply {
                            put("errMsg", "takePhoto:ok")
                            put("tempImagePath", path)
                        })
                    }
                })
            }

            override fun onError(t: Throwable) {
                // Unlike onSuccess, this failure is reported directly and is not posted through
                // mainHandler.
                callback?.onFail()
            }
        })
    }

    private fun setZoom(obj: JSONObject, callback: ICallback?) {
        // The "event" value becomes the name used in the success and failure responses.
        val eventName = obj.optString("event") ?: ""
        if (!CameraManager.isCameraOpen()) {
            FinAppTrace.d(TAG, "startRecord fail(No working camera)")
            callback?.onFail()
            return
        }
        // A missing data object gives null before floatOrDefault runs.
        val zoomRatio = obj.optJSONObject("data")?.optDouble("zoom")?.toFloat().floatOrDefault()

        (context as Activity).askForPermissions(Manifest.permission.CAMERA).onGranted {
            // withCamera runs the block with the camera as its receiver. The ratio that setZoom
            // returns is reported as "zoom", and it can differ from the ratio that was requested.
            val actualZoomRatio = CameraManager.withCamera {
                this.setZoom(zoomRatio)
            }
            callback?.onSuccess(apiOk(eventName).put("zoom", actualZoomRatio))
        }.onDenied {
            // A denied permission is reported through unauthorized, and a permission that the
            // applet disallows is reported through disableAuthorized.
            unauthorized(callback, eventName, it)
        }.onDisallowByApplet {
            disableAuthorized(callback, eventName)
        }.go()
    }

    /**
     * Returns without any callback if event or param is null, if the appId is null, or if either
     * scope bean is missing.
     */
    override fun invoke(event: String?, param: JSONObject?, callback: ApiCallbacks.ApiCallback) {
        if (event == null || param == null) return
        param.optString("cname")?.let { cname ->
            FinAppTrace.d(TAG, "invoke: $param")
            val appId = apiListener.appContext.appId

            if (appId != null) {
                // A new scope manager is created on each call, for the current applet's appId.
                val manager = AppletScopeManager(context, appId)
                val scopeCamera = AppletScopeBean.getBean("scope.camera")
                val scopeRecord = AppletScopeBean.getBean("scope.record")
                if (scopeCamera != null && scopeRecord != null) {
                    when (cname) {
                        "startRecord" -> {
                            // startRecord needs both the camera and record scopes, while takePhoto
                            // and the frame-listener start need only the camera scope. stopRecord,
                            // removeCamera, cameraFrameListenerStop, setZoom and
                            // cameraFrameListenerRemove run without any scope request.
                            manager.requestScope(ScopeRequest().apply {
                                addScope(scopeCamera)
                                addScope(scopeRecord)
                            }) {
                                if (it) {
                                    // cname is passed on as the event name used in the permission
                                    // failure responses.
                                    startRecord(cname, callback)
                                } else {
                                    // Scope not allowed.
                                    authDeny(callback, cname)
                                }
                            }
                            // Returns right after the request is made; the outcome arrives later
                            // through the lambda.
                            return
                        }
                        "stopRecord" -> {
                            stopRecord(param, callback)
                            return
                        }
                        "removeCamera" -> {
                            val webviewId = param.getInt("webviewId")
                            // The boolean that closeCamera returns chooses between the
                            // "removeCamera:ok" and "removeCamera:fail" responses.
                            if (CameraManager.closeCamera(webviewId)) {
                                callback.onSuccess(JSONObject().apply { put("errMsg", "removeCamera:ok") })
                            } else {
                                callback.onFail(JSONObject().apply { put("errMsg", "removeCamera:fail") })
                            }
                            return
                        }
                        "cameraFrameListenerStart" -> {
                            manager.requestScope(ScopeRequest().apply { addScope(scopeCamera) }) {
                                if (it) {
                                    startCameraFrameListener(param, callback)
                                } else {
                                    // Scope not allowed.
                                    authDeny(callback, cname)
                                }
                            }
                            return
                        }
                        "cameraFrameListenerStop" -> {
                            stopCameraFrameListener(param, callback)
                            return
                        }
                        "takePhoto" -> {
                            manager.requestScope(ScopeRequest().apply { addScope(scopeCamera) }) {
                                if (it) {
                                    takePhoto(param, callback)
                                } else {
                                    // Scope not allowed.
                                    authDeny(callback, cname)
                                }
                            }
                            return
                        }
                        "setZoom" -> {
                            setZoom(param, callback)
                            return
                        }
                        "cameraFrameListenerRemove" -> {
                            removeCameraFrameListener(param, callback)
                            return
                        }
                    }
                    // Reached only for a cname that matches none of the branches above, and then
                    // no callback is sent.
                    FinAppTrace.d(TAG, "invoke event=$event param=$param")
                }
            }
        }
    }

    /**
     * Runs the same three checks as stopRecord, except that here an active recording is the
     * failure case. It then needs both CAMERA and RECORD_AUDIO, and the recording starts only once
     * both are granted.
     */
    private fun startRecord(eventName: String?, callback: ICallback?) {
        if (!CameraManager.isCameraOpen()) {
            FinAppTrace.d(TAG, "startRecord fail(No working camera)")
            callback?.onFail()
            return
        }
        if (CameraManager.camera.isCameraInUse()) {
            FinAppTrace.d(TAG, "startRecord fail(ScanMode)")
            callback?.onFail()
            return
        }
        if (CameraManager.camera.isRecording()) {
            FinAppTrace.d(TAG, "startRecord fail(Already recording)")
            callback?.onFail()
            return
        }

        (context as Activity).checkPermissions(
            arrayOf(
                Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO
            ), onGranted = {
                CameraManager.camera.startRecord()
                callback?.onSuccess(JSONObject().apply {
                    // Success is reported inside onGranted, right after startRecord is called on
                    // the camera.
                    put("errMsg", "startRecord:ok")
                })
            }, onDenied = {
                unauthorized(callback, eventName, it)
            }, onDisableAuthorized = {
                disableAuthorized(callback, eventName)
            })
    }

    /**
     * Cancels any pending transcode with interruption and stops the frame recorder. It does not
     * stop a camera recording that is in progress.
     */
    override fun onDestroy() {
        super.onDestroy()
        task?.let {
            it.cancel(true)
            task = null
        }
        frameListener.stop()
    }
}
