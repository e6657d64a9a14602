/*
 * Sets up an H.264 ("video/avc") MediaCodec encoder for raw byte-array frames. Frames pass through
 * unchanged and are never skipped. Each frame's presentation time is counted from the first frame
 * after the codec was last released. The file supplies two formats that differ only in color
 * format (semi-planar and planar YUV 4:2:0), and the video track is registered with the manager
 * through createTrack.
 */
package com.syvonix.lib.applet.media.encoder

import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat

/**
 * 视频编码器
 *
 * @param avManager 音视频管理器[AVEncoderManager]
 * @param width 编码帧图像的宽
 * @param height 编码帧图片的高
 */
internal class VideoEncoder(
    avManager: AVEncoderManager, private val width: Int, private val height: Int
) : AbsAVEncoder<ByteArray>(avManager, "video-encoder") {

    companion object {
        private val TAG = VideoEncoder::class.java.simpleName
    }

    /**
     * Holds 0 until the first computePts call stores the start time. releaseCodec resets it to 0,
     * so the next session counts from its own first frame again.
     */
    private var startTimeUs: Long = 0

    override fun createTrack(avManager: AVEncoderManager, outputFormat: MediaFormat): AVEncoderManager.TrackWriter {
        // The !! throws NullPointerException if the manager returns no track writer.
        return avManager.addVideoTrack(outputFormat)!!
    }

    override fun skipFrame(data: ByteArray): Boolean {
        return false
    }

    override fun transformFrame(data: ByteArray): ByteArray {
        return data
    }

    override fun computePts(data: ByteArray): Long {
        // Zero marks "not started yet". The first frame's pts is only the small gap between two
        // getTimestampUs reads.
        if (startTimeUs == 0L) {
            startTimeUs = getTimestampUs()
        }
        return getTimestampUs() - startTimeUs
    }

    override fun getHandler(): MediaCodec {
        return MediaCodec.createEncoderByType("video/avc")
    }

    override fun createFormat(): MediaFormat {
        return MediaFormat.createVideoFormat(
            "video/avc",
            width,
            height
        ).apply {
            setString("mime", "video/avc")
            setInteger(
                MediaFormat.KEY_COLOR_FORMAT,
                MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar
            )
            // The bit rate scales with pixel count, for example 1280×720×6 = 5,529,600 bits per
            // second.
            setInteger(MediaFormat.KEY_BIT_RATE, width * height * 6)
            setInteger(MediaFormat.KEY_FRAME_RATE, 24)
            // KEY_I_FRAME_INTERVAL is measured in seconds, so a key frame is requested every 10
            // seconds, about every 240 frames at 24 fps.
            setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 10)
        }
    }

    override fun createSpareFormat(): MediaFormat? {
        return MediaFormat.createVideoFormat(
            "video/avc",
            width,
            height
        ).apply {
            setString("mime", "video/avc")
            setInteger(
                MediaFormat.KEY_COLOR_FORMAT,
                MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar
            )
            setInteger(MediaFormat.KEY_BIT_RATE, width * height * 6)
            setInteger(MediaFormat.KEY_FRAME_RATE, 24)
            setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 10)
        }
    }

    override fun releaseCodec() {
        super.releaseCodec()
        // Runs after the base release so the next session's first frame becomes the new time
        // origin.
        startTimeUs = 0
    }
}
