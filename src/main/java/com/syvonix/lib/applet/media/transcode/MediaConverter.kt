/*
 * Re-encodes the first video track of a file as H.264 in an MP4. An extractor feeds compressed
 * samples to a decoder, decoded frames are copied byte for byte into an encoder, and the encoder's
 * output goes to a muxer; other tracks are not copied. TranscodeTask runs this on the AsyncTask
 * thread pool and reports through the callbacks set on it, calling onFinally after completion,
 * failure or cancellation.
 */
package com.syvonix.lib.applet.media.transcode

import android.content.Context
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMuxer
import android.os.AsyncTask

/** Transcodes a video's picture track to a smaller H.264 track, in the background. */
object MediaConverter {

    fun getTranscodeTask(context: Context, config: TranscodeConfig) = TranscodeTask(config)

    @Suppress("DEPRECATION")
    class TranscodeTask(private val config: TranscodeConfig) : AsyncTask<Unit, Unit, Throwable?>() {
        private var completed: () -> Unit = {}
        private var failed: (Throwable) -> Unit = {}
        private var cancelled: () -> Unit = {}
        private var finally: () -> Unit = {}

        fun onCompleted(action: () -> Unit) = apply { completed = action }
        fun onFailed(action: (Throwable) -> Unit) = apply { failed = action }
        fun onCancelled(action: () -> Unit) = apply { cancelled = action }
        fun onFinally(action: () -> Unit) = apply { finally = action }

        fun startTranscode(): AsyncTask<*, *, *> = executeOnExecutor(THREAD_POOL_EXECUTOR)

        // Errors are returned rather than thrown, so onPostExecute can hand them to the failed
        // callback; a file with no video track ends here with NoSuchElementException.
        override fun doInBackground(vararg params: Unit): Throwable? = try {
            transcode()
            null
        } catch (t: Throwable) {
            t
        }

        override fun onPostExecute(result: Throwable?) {
            if (result == null) completed() else failed(result)
            finally()
        }

        override fun onCancelled(result: Throwable?) {
            cancelled()
            finally()
        }

        private fun transcode() {
            val extractor = MediaExtractor()
            var decoder: MediaCodec? = null
            var encoder: MediaCodec? = null
            var muxer: MediaMuxer? = null
            try {
                extractor.setDataSource(config.src)
                val track = (0 until extractor.trackCount).first {
                    extractor.getTrackFormat(it).getString(MediaFormat.KEY_MIME)!!.startsWith("video/")
                }
                extractor.selectTrack(track)
                val input = extractor.getTrackFormat(track)
                val width = input.getInteger(MediaFormat.KEY_WIDTH)
                val height = input.getInteger(MediaFormat.KEY_HEIGHT)
                decoder = MediaCodec.createDecoderByType(input.getString(MediaFormat.KEY_MIME)!!)
                decoder.configure(input, null, null, 0)
                encoder = MediaCodec.createEncoderByType("video/avc")
                encoder.configure(MediaFormat.createVideoFormat("video/avc", width, height).apply {
                    setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar)
                    // Bit rate grows with the picture: 1280×720 with a bitRateFactor of 4 gives
                    // 3,686,400 bits per second. Frames are declared at 24 per second, with a key
                    // frame every 10 seconds.
                    setInteger(MediaFormat.KEY_BIT_RATE, width * height * config.bitRateFactor)
                    setInteger(MediaFormat.KEY_FRAME_RATE, 24)
                    setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 10)
                }, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
                muxer = MediaMuxer(config.dst, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
                decoder.start()
                encoder.start()
                val info = MediaCodec.BufferInfo()
                val decInfo = MediaCodec.BufferInfo()
                var outTrack = -1
                var inputDone = false
                var decodeDone = false
                var pendingOut = -1
                // Each pass moves at most one buffer at each stage: extractor to decoder, decoder
                // to encoder, encoder to muxer. The loop ends when the encoder emits end of stream
                // or the task is cancelled.
                while (!isCancelled) {
                    if (!inputDone) {
                        val i = decoder.dequeueInputBuffer(TIMEOUT_US)
                        if (i >= 0) {
                            val size = extractor.readSampleData(decoder.getInputBuffer(i)!!, 0)
                            // A negative size marks the end of the track; the empty buffer then
                            // carries the end-of-stream flag, with its size and time clamped to
                            // zero.
                            inputDone = size < 0
                            decoder.queueInputBuffer(i, 0, size.coerceAtLeast(0), extractor.sampleTime.coerceAtLeast(0),
                                if (inputDone) MediaCodec.BUFFER_FLAG_END_OF_STREAM else 0)
                            extractor.advance()
                        }
                    }
                    if (!decodeDone) {
                        // A decoded frame that found no free encoder buffer is kept in pendingOut
                        // and retried on the next pass; decInfo still describes it, because no new
                        // dequeue overwrites it in the meantime.
                        val o = if (pendingOut >= 0) pendingOut else decoder.dequeueOutputBuffer(decInfo, TIMEOUT_US)
                        if (o >= 0) {
                            val i = encoder.dequeueInputBuffer(TIMEOUT_US)
                            if (i >= 0) {
                                // The decoder's flags travel with the frame, so the encoder's end
                                // of stream arrives with the last frame.
                                decodeDone = decInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0
                                val frame = decoder.getOutputBuffer(o)!!
                                val buffer = encoder.getInputBuffer(i)!!.apply { clear() }
                                val size = minOf(decInfo.size, buffer.remaining())
                                // The limit caps the copy at size bytes, so a frame larger than
                                // the encoder's buffer is cut rather than overflowing it.
                                frame.limit(frame.position() + size)
                                buffer.put(frame)
                                encoder.queueInputBuffer(i, 0, size, decInfo.presentationTimeUs, decInfo.flags)
                                decoder.releaseOutputBuffer(o, false)
                                pendingOut = -1
                            } else {
                                pendingOut = o
                            }
                        }
                    }
                    val e = encoder.dequeueOutputBuffer(info, TIMEOUT_US)
                    // The muxer starts only after its track is added; output before that, and
                    // codec config buffers, are not written.
                    if (e == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                        outTrack = muxer.addTrack(encoder.outputFormat)
                        muxer.start()
                    } else if (e >= 0) {
                        if (outTrack >= 0 && info.size > 0 && info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG == 0) {
                            muxer.writeSampleData(outTrack, encoder.getOutputBuffer(e)!!, info)
                        }
                        encoder.releaseOutputBuffer(e, false)
                        if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) break
                    }
                }
                listOf(decoder, encoder).forEach { it.stop() }
                // A muxer that never started is not stopped; a started one is stopped even after
                // cancellation, keeping what was written.
                if (outTrack >= 0) muxer.stop()
            } finally {
                // The codecs are still null here if creating them failed, so only what exists gets
                // released.
                decoder?.release()
                encoder?.release()
                extractor.release()
                muxer?.release()
            }
        }
    }

    private const val TIMEOUT_US = 10_000L
}
