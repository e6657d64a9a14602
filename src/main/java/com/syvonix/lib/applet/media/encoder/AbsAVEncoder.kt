/*
 * Drives one MediaCodec encoder: start configures it, each encode call pushes one frame and drains
 * whatever output is ready, and stop queues end of stream and drains until the codec ends. Output
 * is written through the TrackWriter that createTrack returns when the codec reports its format.
 * encode and stop share one lock, so a frame never enters a codec that is being released.
 */
package com.syvonix.lib.applet.media.encoder

import android.media.MediaCodec
import android.media.MediaFormat

/**
 * One track of a recording: frames go through [MediaCodec] in order, and what it encodes goes to the
 * track [createTrack] gives once the codec names its output format.
 */
internal abstract class AbsAVEncoder<T>(private val avManager: AVEncoderManager, private val name: String) {

    private var codec: MediaCodec? = null
    private var track: AVEncoderManager.TrackWriter? = null
    private val info = MediaCodec.BufferInfo()

    abstract fun createTrack(avManager: AVEncoderManager, outputFormat: MediaFormat): AVEncoderManager.TrackWriter

    abstract fun skipFrame(data: T): Boolean

    abstract fun transformFrame(data: T): T

    abstract fun computePts(data: T): Long

    /** Creates the codec. */
    abstract fun getHandler(): MediaCodec

    abstract fun createFormat(): MediaFormat

    /** The format tried where the codec refuses [createFormat]'s. */
    abstract fun createSpareFormat(): MediaFormat?

    fun getTimestampUs(): Long = System.nanoTime() / 1000

    fun start() {
        val c = getHandler()
        try {
            // If the codec rejects the main format, the spare one is tried; with no spare, the
            // first error is rethrown. codec is set only after start succeeds, so encode does
            // nothing before then.
            c.configure(createFormat(), null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
        } catch (e: Exception) {
            c.configure(createSpareFormat() ?: throw e, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
        }
        c.start()
        codec = c
    }

    @Synchronized
    fun encode(data: T) {
        val c = codec ?: return
        if (skipFrame(data)) return
        val bytes = transformFrame(data) as ByteArray
        // The transformed frame must be a ByteArray or the cast throws. With no free input buffer
        // within 10 ms the frame is dropped, though ready output is still drained; a frame larger
        // than the buffer is cut to fit.
        val index = c.dequeueInputBuffer(TIMEOUT_US)
        if (index >= 0) {
            val buffer = c.getInputBuffer(index)!!.apply { clear() }
            val size = minOf(bytes.size, buffer.remaining())
            buffer.put(bytes, 0, size)
            c.queueInputBuffer(index, 0, size, computePts(data), 0)
        }
        drain(false)
    }

    /** Ends the stream, writes what is left and frees the codec. */
    @Synchronized
    fun stop() {
        val c = codec ?: return
        val index = c.dequeueInputBuffer(TIMEOUT_US)
        if (index >= 0) {
            c.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
        }
        drain(true)
        releaseCodec()
    }

    private fun drain(endOfStream: Boolean) {
        val c = codec ?: return
        var tries = 0
        while (true) {
            val index = c.dequeueOutputBuffer(info, TIMEOUT_US)
            if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                track = createTrack(avManager, c.outputFormat)
            } else if (index >= 0) {
                // Codec config buffers are not written as samples, and nothing is written until a
                // track exists.
                if (info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG == 0 && info.size > 0) {
                    track?.write(c.getOutputBuffer(index)!!, info)
                }
                c.releaseOutputBuffer(index, false)
                if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) return
            } else if (!endOfStream || ++tries > MAX_TRIES) {
                return
            }
        }
    }

    open fun releaseCodec() {
        codec?.run {
            stop()
            release()
        }
        codec = null
    }

    override fun toString() = name

    private companion object {
        const val TIMEOUT_US = 10_000L
        const val MAX_TRIES = 100
    }
}
