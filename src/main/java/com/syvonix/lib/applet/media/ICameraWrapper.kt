/*
 * Defines the contract for one camera instance. It covers opening with CameraParams, pausing and
 * resuming when another camera takes over, preview, and photo and video capture into output
 * directories. Preview frames and scan results are delivered through settable callbacks. Photo and
 * video results come back as a path on success or as a Throwable on error.
 */
package com.syvonix.lib.applet.media

import android.content.Context
import com.syvonix.lib.applet.model.CameraParams
import com.google.zxing.Result
import java.io.File

/**
 * CameraManager's proxy forwards calls to an implementation of this interface, so any method added
 * here becomes callable on the shared camera handle.
 */
interface ICameraWrapper {

    companion object {
    }

    interface ScanCallback {
        fun onScanResult(result: Result)
    }

    interface PhotoCallback {
        fun onSuccess(outputPath: String)
        fun onError(e: Throwable)
    }

    interface VideoCallback {
        fun onSuccess(outputPath: String)
        fun onError(e: Throwable)
    }

    interface OpenCallback {
        fun onCameraReady(camera: ICameraWrapper)
    }

    /**
     * 预览帧回调
     */
    interface FrameCallback {
        fun onFrame(data: ByteArray, width: Int, height: Int)
    }

    /**
     * 打开摄像头
     */
    fun open(context: Context, params: CameraParams, callback: ((Boolean) -> Unit)?)

    /**
     * 暂停摄像头
     */
    fun pauseCamera()

    /**
     * 准备摄像头
     */
    fun prepare(
            cameraHost: CameraHost,
            outputDirs: OutputDirs,
            callback: OpenCallback
    )

    /**
     * 恢复摄像头
     */
    fun resumeCamera(callback: ((Boolean) -> Unit)? = null)

    /**
     * 关闭摄像头
     */
    fun close()

    /**
     * 开始预览
     */
    fun startPreview()

    /**
     * 停止预览
     */
    fun stopPreview()

    /**
     * 是否是开启状态
     */
    fun isOpened(): Boolean

    /**
     * 拍照
     */
    fun takePhoto(outputPath: String, callback: PhotoCallback?)

    /**
     * 设置输出目录
     */
    fun setOutputDir(outputPath: String)

    /**
     * 获取输出目录
     */
    fun getOutputPath(): String?

    /**
     * 开始录像
     */
    fun startRecord()

    /**
     * 结束录像
     */
    fun stopRecord(callback: VideoCallback? = null)

    /**
     * 获取录制视频路径
     */
    fun getVideoPath(): String?

    /**
     * 获取摄像头标识
     */
    fun getCameraId(): Int
    fun setFrameCallback(callback: FrameCallback?)
    fun setZoom(zoom: Float)
    fun setFlashMode(flashMode: String)
    fun setScanCallback(callback: ScanCallback?)
    fun isRecording(): Boolean
    fun isCameraInUse(): Boolean

    /**
     * Separate destinations for photo files and video files, supplied together to prepare.
     */
    class OutputDirs(
        val photoDir: File,
        val videoDir: File,
    )

}
