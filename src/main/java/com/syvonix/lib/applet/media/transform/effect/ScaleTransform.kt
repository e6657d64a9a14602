package com.syvonix.lib.applet.media.transform.effect

import com.syvonix.lib.applet.media.YuvUtil
import com.syvonix.lib.applet.media.transform.BufferPool
import com.syvonix.lib.applet.media.transform.FrameTransform
import com.syvonix.lib.applet.media.transform.FrameTransform.Frame
import com.syvonix.lib.applet.media.transform.FrameTransform.Size

/**
 * Resizes an I420 frame by a mutable factor into a pool buffer sized for the new dimensions, which
 * predictSize derives.
 */
class ScaleTransform(var scale: Float = 1.0f) : FrameTransform {

    override fun transform(
        src: Frame,
        pool: BufferPool,
        recycle: Boolean
    ): Pair<Frame, BufferPool.PooledBuffer> {
        val newSize = predictSize(src.size)
        val width = newSize.width
        val height = newSize.height
        // The buffer is sized from the scaled dimensions rather than the source's, since the
        // output is smaller or larger.
        val buffer = pool.obtain(Size(width, height).getByteCount(), recycle)
        YuvUtil.yuvScaleI420(
            src.bytes,
            src.width,
            src.height,
            buffer.bytes,
            width,
            height,
            3 // filter mode
        )
        return Pair(Frame(buffer.bytes, width, height), buffer)
    }

    override fun predictSize(size: Size): Size {
        // Each side is truncated and then made even: 1279x721 at 0.5 gives 639x360, then 638x360.
        val nextWidth = (size.width * scale).toInt()
        val nextHeight = (size.height * scale).toInt()
        val fitWidth = if (nextWidth % 2 != 0) nextWidth - 1 else nextWidth
        val fitHeight = if (nextHeight % 2 != 0) nextHeight - 1 else nextHeight
        return Size(fitWidth, fitHeight)
    }
}
