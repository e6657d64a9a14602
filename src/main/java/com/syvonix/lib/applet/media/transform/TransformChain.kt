/*
 * Runs a frame through an ordered list of transforms that share one buffer pool, feeding each
 * stage's output frame into the next stage. The first stage reads the caller's array, which never
 * enters the pool. Each later stage's input buffer goes back to the pool once that stage has run,
 * and the last stage obtains its buffer pinned, so the returned frame's bytes are not handed out
 * again. predictSize walks the same list over dimensions only, and release empties the pool.
 */
package com.syvonix.lib.applet.media.transform

import android.content.Context
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.media.transform.FrameTransform.Frame
import com.syvonix.lib.applet.media.transform.FrameTransform.Size
import java.text.DecimalFormat

class TransformChain(
    private val transforms: List<FrameTransform>,
    private var logger: DebugLogger?
) {
    companion object {
        private const val TAG = "Transformers"
    }

    private val pool = BufferPool()

    fun process(data: ByteArray, width: Int, height: Int): Frame {
        var dataRet = Frame(data, width, height)

        // Pads the stage index to two digits for the log prefix, so stage 3 reads "03".
        val formatter = DecimalFormat("00")

        val start = System.currentTimeMillis()
        var prevBuffer: BufferPool.PooledBuffer? = null
        transforms.forEachIndexed { index, transform ->
            val lastStage = index == transforms.size - 1
            // lastStage is passed as recycle, which the transforms forward as the pin flag,
            // keeping the final output out of the pool.
            val newFrame = transform.transform(dataRet, pool, lastStage)
            logger?.log("${formatter.format(
                index
            )}-${transform.javaClass.simpleName}", newFrame.first)
            // The previous buffer is released only after the new stage has read it, so obtain
            // inside that stage cannot hand the same array back as its destination.
            prevBuffer?.let { pool.release(it) }
            dataRet = newFrame.first
            prevBuffer = newFrame.second
            pool.logUsage()
        }
        val end = System.currentTimeMillis()
        FinAppTrace.d(TAG, "frame transform cost - ${end - start}")

        // Dropping the logger means only the first processed frame is ever logged.
        logger = null

        return dataRet
    }

    fun predictSize(width: Int, height: Int): Size {
        var size = Size(width, height)
        for (transform in transforms) {
            val prevWidth = size.width
            val prevHeight = size.height
            size = transform.predictSize(size)
            FinAppTrace.d(TAG, "predict(${transform.javaClass.simpleName}) from($prevWidth, $prevHeight) -> to(${size.width}, ${size.height})")
        }
        return size
    }

    fun release() {
        pool.clear()
        pool.logUsage()
    }

    // Hook for inspecting intermediate frames; currently does nothing.
    class DebugLogger(context: Context) {

        fun log(prefix: String, data: Frame) {
        }
    }
}
