/*
 * Records camera preview frames to an MP4 file. startRecording opens the muxer and starts a
 * VideoEncoder, YuvListener passes each frame through the transform chain into that encoder, the
 * encoder asks addVideoTrack for its track once its format is known, and stopRecording flushes the
 * encoder and closes the file. Frames that arrive while no encoder is running are dropped.
 */
package com.syvonix.lib.applet.media.encoder

import android.content.Context
import android.media.MediaCodec
import android.media.MediaFormat
import android.media.MediaMuxer
import com.syvonix.lib.applet.media.CameraHost
import com.syvonix.lib.applet.media.transform.TransformChain
import java.nio.ByteBuffer

/** Records camera frames into an MP4 file: each frame goes through the transform chain, then the H.264 encoder. */
class AVEncoderManager(context: Context) {

    private var muxer: MediaMuxer? = null
    private var videoEncoder: VideoEncoder? = null
    private var path: String? = null

    /** Takes the preview's frames while recording. */
    val yuvListener = YuvListener()

    fun startRecording(path: String, width: Int, height: Int) {
        this.path = path
        muxer = MediaMuxer(path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
        videoEncoder = VideoEncoder(this, width, height).also { it.start() }
    }

    fun stopRecording(onOk: (String) -> Unit, onErr: (Throwable) -> Unit) {
        try {
            videoEncoder?.stop()
            videoEncoder = null
            // The field is cleared before stop, so a muxer whose stop throws is still released and
            // never reused; every exception reaches onErr, including the one raised when no
            // recording was ever started and path is null.
            muxer?.run {
                muxer = null
                try {
                    stop()
                } finally {
                    release()
                }
            }
            muxer = null
            onOk(path!!)
        } catch (t: Throwable) {
            onErr(t)
        }
    }

    /** The track of the encoded video; the muxer starts with it. */
    fun addVideoTrack(format: MediaFormat): TrackWriter? {
        // Returns null when no recording is open; the muxer starts right after adding this single
        // track, so it takes no further tracks.
        val m = muxer ?: return null
        return TrackWriter(m, m.addTrack(format)).also { m.start() }
    }

    inner class YuvListener : CameraHost.PreviewCallback {

        private var chain: TransformChain? = null

        fun setTransformChain(chain: TransformChain) {
            this.chain = chain
        }

        override fun onPreviewFrame(data: ByteArray, size: CameraHost.Size) {
            val frame = chain?.process(data, size.width, size.height) ?: return
            videoEncoder?.encode(frame.bytes)
        }
    }

    class TrackWriter(private val muxer: MediaMuxer, private val track: Int) {

        fun write(buffer: ByteBuffer, info: MediaCodec.BufferInfo) = muxer.writeSampleData(track, buffer, info)
    }
}
