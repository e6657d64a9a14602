/*
 * Decodes 1D barcodes and/or QR codes from camera preview frames, one frame at a time. start
 * launches a background scan thread and asks the camera, via the UI thread, for a frame.
 * frameListener forwards the NV21 bytes to the scan handler, which decodes them and either
 * requests the next frame or reports to the DecodeCallback and plays a beep. The callback's return
 * value decides whether scanning continues. The flags started and scanning and the field
 * lastResult are touched from both the UI and scan threads; stop clears them, quits the thread and
 * releases the beep player on the UI thread.
 */
package com.syvonix.lib.applet.camera

import android.content.Context
import android.media.MediaPlayer
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.media.CameraHost
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.Result
import com.google.zxing.common.HybridBinarizer

class CodeScanner(context: Context, private val camera: CameraHost, oneDimensional: Boolean,
                  qrCode: Boolean) {
    private val uiHandler = Handler(Looper.getMainLooper())
    private val scanThread = HandlerThread("Scanning")
    /**
     * Lazy so the Handler is built only when a frame arrives, after start has started scanThread;
     * the thread's looper is not available before it runs.
     */
    private val scanHandlerLazy = lazy {
        Handler(scanThread.looper, Handler.Callback { msg ->
            if (msg.what == MSG_SCAN) {
                val data = msg.obj as ByteArray
                val result = decodeFrame(data)
                if (result == null) {
                    postFrameCallback()
                } else {
                    // A repeat of the text just reported, while scanning continues, is dropped and
                    // another frame is requested, so a code held in view fires the callback once.
                    if (scanning && lastResult != null && result.text == lastResult?.text) {
                        lastResult = result
                        postFrameCallback()
                        return@Callback true
                    }
                    val cb = callback
                    cb?.let {
                        // The callback's return value decides whether another frame is requested;
                        // returning false leaves no new frame request posted.
                        val cont = it.onResult(result)
                        startBeep()
                        if (cont) {
                            postFrameCallback()
                        }
                        scanning = cont
                    }
                }
                lastResult = result
            }
            true
        })
    }
    private val frameListener = object : CameraHost.PreviewCallback {
        override fun onPreviewFrame(nv21Frame: ByteArray, frameSize: CameraHost.Size) {
            // Frames arriving after stop are ignored, so nothing is sent to the quit scan thread.
            if (!started) {
                return
            }
            scanHandlerLazy.value.obtainMessage(MSG_SCAN, nv21Frame).sendToTarget()
        }
    }
    private var callback: DecodeCallback? = null
    private var started = false
    private var scanning = false
    private var lastResult: Result? = null

    private val reader = MultiFormatReader().apply {
        val formats = mutableListOf<BarcodeFormat>()
        if (oneDimensional) {
            formats.addAll(
                arrayListOf(
                    BarcodeFormat.UPC_A, BarcodeFormat.UPC_E, BarcodeFormat.EAN_13, BarcodeFormat.EAN_8,
                    BarcodeFormat.RSS_14, BarcodeFormat.RSS_EXPANDED, BarcodeFormat.CODE_39,
                    BarcodeFormat.CODE_93, BarcodeFormat.CODE_128, BarcodeFormat.ITF,
                    BarcodeFormat.CODABAR
                )
            )
        }
        if (qrCode) {
            formats.add(BarcodeFormat.QR_CODE)
        }
        setHints(
            mapOf(
                DecodeHintType.POSSIBLE_FORMATS to formats,
                DecodeHintType.TRY_HARDER to true,
                DecodeHintType.CHARACTER_SET to Charsets.UTF_8
            )
        )
    }
    private val beepPlayer: MediaPlayer = MediaPlayer.create(context, R.raw.beep)

    fun start(callback: DecodeCallback) {
        if (started) {
            return
        }
        this.callback = callback
        scanThread.start()
        beepPlayer.setVolume(0.1f, 0.1f)
        postFrameCallback()
        started = true
    }

    fun stop() {
        if (!started) {
            beepPlayer.release()
            return
        }
        lastResult = null
        callback = null
        scanThread.quitSafely()
        started = false
        // The beep plays on the UI thread, so the player is released there, after any beep already posted.
        uiHandler.post {
            beepPlayer.stop()
            beepPlayer.release()
        }
    }

    private fun startBeep() {
        uiHandler.post {
            if (started) {
                beepPlayer.start()
            }
        }
    }

    /**
     * Called from the UI thread in start and from the scan thread; the camera call itself is
     * always made on the UI thread.
     */
    @Synchronized
    private fun postFrameCallback() {
        uiHandler.post {
            camera.setOneShotFrameCallback(frameListener)
        }
    }

    private fun decodeFrame(data: ByteArray): Result? {
        return decodeWithRotations(data, camera.getPreviewSize())
    }

    private fun decodeWithRotations(data: ByteArray, size: CameraHost.Size): Result? {
        val source = createLuminanceSource(data, size.width, size.height, camera.getOrientationDegrees())
        var bitmap = BinaryBitmap(HybridBinarizer(source))
        var result = decodeBitmap(bitmap)
        // Retry without rotation when the rotated image yields nothing.
        if (result == null) {
            val newSource = createLuminanceSource(data, size.width, size.height, 0)
            bitmap = BinaryBitmap(HybridBinarizer(newSource))
            result = decodeBitmap(bitmap)
        }
        return result
    }

    private fun decodeBitmap(bitmap: BinaryBitmap): Result? {
        var result: Result? = null
        try {
            result = reader.decodeWithState(bitmap)
        } catch (e: Throwable) {
            // no readable code in this frame
        }
        // Reset after every attempt, success or failure, so the next decode starts from a fresh
        // reader state.
        reader.reset()
        return result
    }

    private fun createLuminanceSource(nv21Data: ByteArray, width: Int, height: Int, orientation: Int): PlanarYUVLuminanceSource {
        val source: PlanarYUVLuminanceSource
        if (orientation == 90) {
            val rotated = ByteArray(nv21Data.size)
            for (y in 0 until height) {
                for (x in 0 until width)
                    // Rotates the luminance plane 90 degrees clockwise: pixel (x, y) lands at row
                    // x, column height-1-y of a height-wide image. With width 4 and height 2,
                    // pixel (3,1) goes to index 3*2+2-1-1 = 6. Only the Y plane is written, which
                    // is all the luminance source reads.
                    rotated[x * height + height - y - 1] = nv21Data[x + y * width]
            }
            // Width and height are swapped to match the rotated image.
            source = PlanarYUVLuminanceSource(rotated, height, width, 0, 0, height, width, true)
        } else {
            source = PlanarYUVLuminanceSource(nv21Data, width, height, 0, 0, width, height, true)
        }
        return source
    }

    interface DecodeCallback {
        /**
         * Return true to keep scanning after this result, or false to stop requesting frames.
         */
        fun onResult(result: Result): Boolean
    }

    private companion object {
        private const val MSG_SCAN = 1
    }
}
