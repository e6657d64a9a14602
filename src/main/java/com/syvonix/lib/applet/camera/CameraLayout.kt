/*
 * Hosts an in-page camera preview for an applet page and passes camera requests and their results
 * between the page and CameraManager. requestCameraScope obtains the applet's camera scope and the
 * Android permission, then insertCamera adds a preview view and opens the camera. updateCamera
 * changes the camera that is already open, and window focus changes pause and resume that shared
 * camera. Every reply to the page goes through callbackResult. pendingAction keeps the latest
 * callback id, so a request left unanswered is reported as failed when the view detaches. initPage
 * must run before any request method.
 */
package com.syvonix.lib.applet.camera

import android.Manifest
import android.app.Activity
import android.content.Context
import android.os.Build
import android.widget.FrameLayout
import com.syvonix.lib.applet.api.device.ScanResultParser
import com.syvonix.lib.applet.config.AppConfig
import com.syvonix.lib.applet.display.dp2pixels
import com.syvonix.lib.applet.main.FinAppContextProvider
import com.syvonix.lib.applet.media.CameraHost
import com.syvonix.lib.applet.media.CameraManager
import com.syvonix.lib.applet.media.ICameraWrapper
import com.syvonix.lib.applet.media.Camera1Preview
import com.syvonix.lib.applet.model.CameraParams
import com.syvonix.lib.applet.modules.applet_scope.AppletScopeManager
import com.syvonix.lib.applet.modules.applet_scope.ScopeRequest
import com.syvonix.lib.applet.modules.permission.checkPermissions
import com.syvonix.lib.applet.modules.permission.isPermissionGranted
import com.syvonix.lib.applet.page.PageCore
import com.syvonix.lib.applet.widget.CameraContainerView
import com.google.gson.Gson
import com.google.zxing.Result
import org.json.JSONObject
import java.io.File

class CameraLayout(context: Context) : CameraContainerView(context) {

    /**
     * Registered with CameraManager only after a successful open, so that a closed camera removes
     * its preview from this layout.
     */
    private val stateListener = CameraStateListener(this)
    private lateinit var appConfig: AppConfig
    private lateinit var pageCore: PageCore
    /**
     * True only while this view has paused the camera on focus loss. It stops a second focus loss
     * from pausing again, and focus gain resumes only a camera paused here.
     */
    private var restorePending = false

    /**
     * Callback id of the latest updateCamera or requestCameraScope call; callbackResult clears it
     * only when it replies to that same id.
     */
    private var pendingAction: String? = null

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // A request still unanswered when the view leaves the window gets "action fail", for
        // example updateCamera with an empty frameSize, which sends no reply.
        pendingAction?.also {
            pendingAction = null
            pageCore.invokeCallbackHandler(it, JSONObject().put("errMsg", "action fail").toString())
        }
    }

    override fun onWindowFocusChanged(hasWindowFocus: Boolean) {
        super.onWindowFocusChanged(hasWindowFocus)

        if (!isPermissionGranted(context, Manifest.permission.CAMERA)) {
            return
        }

        // Both the manager and its camera must report open; otherwise focus changes are ignored.
        if (!CameraManager.isCameraOpen() || !CameraManager.camera.isOpened()) {
            return
        }

        if (hasWindowFocus) {
            if (hasCameraView() && restorePending) {
                // Focus is checked again when the task runs. On the delayed path, a focus loss
                // within the 500 ms leaves the camera paused and restorePending set.
                val task: () -> Unit = {
                    if (hasWindowFocus()) {
                        CameraManager.camera.resumeCamera()
                        restorePending = false
                    }
                }
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
                    postDelayed(task, 500L)
                } else {
                    task()
                }
            }
        } else {
            // On focus loss, a running recording is stopped first, and the preview is then paused
            // only once.
            CameraManager.withCamera {
                if (isRecording()) {
                    stopRecord()
                }
                if (hasCameraView() && restorePending.not()) {
                    pauseCamera()
                    restorePending = true
                }
            }
        }
    }

    /**
     * Must be called before any request method, because pageCore and appConfig are lateinit and
     * reading them earlier throws.
     */
    fun initPage(pageCore: PageCore, config: AppConfig) {
        this.pageCore = pageCore
        this.appConfig = config
    }

    private fun insertCamera(@Suppress("RedundantNullableReturnType") json: String?, callbackId: String?) {
        // A payload that Gson cannot parse ends the call without any reply to the page.
        val params = try {
            gson.fromJson(json, CameraParams::class.java)
        } catch (t: Throwable) {
            t.printStackTrace()
            return
        }

        setTag(params.cameraId)
        // Position values are in dp and are converted to pixels; a missing width, height, left or
        // top becomes 0.
        val width = params.position.width?.let { context.dp2pixels(it.toInt()) } ?: 0
        val height = params.position.height?.let { context.dp2pixels(it.toInt()) } ?: 0
        val layoutParams = FrameLayout.LayoutParams(width, height).apply {
            leftMargin = params.position.left?.let { context.dp2pixels(it.toInt()) } ?: 0
            topMargin = params.position.top?.let { context.dp2pixels(it.toInt()) } ?: 0
        }
        val preview = Camera1Preview(context).apply {
            setTag(params.cameraId)
        }

        addView(preview, layoutParams)

        // The temp directory is created if it is absent, before the camera is prepared with it.
        val tempPath = appConfig.getMiniAppTempPathWithUserId(context)
        val tempDir = File(tempPath).also {
            if (!it.exists()) {
                it.mkdirs()
            }
        }
        val outputDir = File(appConfig.getMiniAppTempPathWithUserId(context))
        // Opening takes two steps: prepare binds the preview and the directories, and open runs
        // only after onCameraReady.
        val cameraWrapper = CameraManager.openCamera(params.webviewId, context)
        cameraWrapper.prepare(preview, ICameraWrapper.OutputDirs(tempDir, outputDir), object : ICameraWrapper.OpenCallback {
            override fun onCameraReady(wrapper: ICameraWrapper) {
                cameraWrapper.open(context, params) { result ->
                    if (!result) {
                        // The camera that could not open leaves the stack, so a later insert opens anew.
                        CameraManager.closeCamera(params.webviewId)
                        // The removal is posted to the view's message queue, like every reply sent
                        // from this class.
                        post {
                            removeView(preview)
                        }
                        callbackResult(callbackId, "insertCamera:fail can not connect to camera service, may using by another app")
                    } else {

                        if (params.isScanCodeMode) {
                            cameraWrapper.setScanCallback(object : ICameraWrapper.ScanCallback {
                                override fun onScanResult(result: Result) {
                                    val format = result.barcodeFormat.name
                                    // The parsed scan data gains the barcode format name under
                                    // "type". It is then posted to the page as the
                                    // onCameraScanCode event.
                                    ScanResultParser.parse(result.text, format, null).also {
                                        it.put("type", format)
                                        post {
                                            pageCore.subscribeHandler("onCameraScanCode", it.toString())
                                        }
                                    }
                                }
                            })
                        }

                        // The success reply also carries the preview's maxZoom.
                        callbackResult(callbackId, "insertCamera:ok") {
                            it.put("maxZoom", preview.getMaxZoom())
                        }
                        CameraManager.addCallback(params.webviewId, stateListener)
                    }
                }
            }

        })

    }

    /**
     * Requires an open camera. cname selects the change: devicePosition restarts the preview,
     * flash passes data as the flash mode, and frameSize passes a non-empty value to setOutputDir.
     */
    fun updateCamera(@Suppress("RedundantNullableReturnType") json: String?, callbackId: String?) {
        pendingAction = callbackId

        // A null payload returns with no reply, which leaves pendingAction set until detach or a
        // later reply.
        val action = json ?: return

        if (!CameraManager.isCameraOpen()) {
            callbackResult(callbackId, "updateCamera:fail - no working camera")
            return
        }

        val jsonObject = JSONObject(action)
        // An unknown cname sends no reply.
        when (jsonObject.getString("cname")) {
            "devicePosition" -> {
                CameraManager.camera.startPreview()
                callbackResult(callbackId, "updateCamera:ok")
            }
            "flash" -> {
                val data = jsonObject.getString("data")
                CameraManager.camera.setFlashMode(data)
                callbackResult(callbackId, "updateCamera:ok")
            }
            "frameSize" -> {
                val frameSize = jsonObject.optString("frameSize")
                if (frameSize.isNotEmpty()) {
                    CameraManager.camera.setOutputDir(frameSize)
                    callbackResult(callbackId, "updateCamera:ok")
                }
            }
        }
    }

    /**
     * Inserting a camera needs two grants in order: the applet's "scope.camera" scope, then the
     * Android CAMERA permission. Each refusal replies with its own insertCamera fail message.
     */
    fun requestCameraScope(@Suppress("RedundantNullableReturnType") json: String?, callbackId: String?) {
        pendingAction = callbackId
        val action = json ?: return

        ((context as FinAppContextProvider).appContext.appId?.let {
            AppletScopeManager(context, it)
        })?.also {
            it.requestScope(ScopeRequest().apply { addScope("scope.camera") }) { result ->
                if (result) {
                    (context as Activity).checkPermissions(
                        permissions = arrayOf(Manifest.permission.CAMERA),
                        onGranted = {
                            insertCamera(action, callbackId)
                        },
                        onDenied = {
                            callbackResult(callbackId, "insertCamera:fail unauthorized")
                        },
                        onDisableAuthorized = {
                            callbackResult(callbackId, "insertCamera:fail unauthorized disableauthorized")
                        }
                    )
                } else {
                    // Reached when the applet scope itself is refused, before any system
                    // permission prompt.
                    callbackResult(callbackId, "insertCamera:fail auth deny")
                }
            }
        }
    }

    /**
     * Reports whether any child is a CameraHost. With no children, the range 0..-1 is empty and
     * the result is false.
     */
    private fun hasCameraView(): Boolean {
        val childViews = childCount - 1
        for (index in 0..childViews) {
            getChildAt(index)?.also { view ->
                if (view is CameraHost) {
                    return true
                }
            }
        }
        return false
    }

    /**
     * Builds {"errMsg": msg}, lets callback add fields, and posts the reply. pendingAction is
     * cleared at once, before the posted reply runs.
     */
    private fun callbackResult(callbackId: String?, msg: String, callback: ((JSONObject) -> Unit)? = null) {
        post {
            JSONObject().also {
                it.put("errMsg", msg)
                callback?.invoke(it)
                pageCore.invokeCallbackHandler(callbackId, it.toString())
            }
        }
        if (pendingAction == callbackId) {
            pendingAction = null
        }
    }

    /**
     * A single Gson instance, created on the first insertCamera.
     */
    private val gson: Gson by lazy { Gson() }

    companion object {
        private val TAG: String = CameraLayout::class.java.simpleName
    }

}
