/*
 * Centre-crops an I420 frame to the largest region with the target aspect ratio. predictSize picks
 * the scale that fits the target shape inside the source, and transform crops into a pool buffer
 * sized for that result, keeping sizes and offsets even so the half-resolution chroma planes stay
 * aligned.
 */
package com.syvonix.lib.applet.media.transform.effect

import com.syvonix.lib.applet.media.YuvUtil
import com.syvonix.lib.applet.media.transform.BufferPool
import com.syvonix.lib.applet.media.transform.FrameTransform
import com.syvonix.lib.applet.media.transform.FrameTransform.Frame
import com.syvonix.lib.applet.media.transform.FrameTransform.Size
import kotlin.math.min

class CropTransform(
    private var targetWidth: Int,
    private var targetHeight: Int
) :
    FrameTransform {

    /**
     * Later calls to transform and predictSize read the new target; frames already produced keep
     * their size.
     */
    fun setTarget(width: Int, height: Int) {
        targetWidth = width
        targetHeight = height
    }

    override fun transform(
        src: Frame,
        pool: BufferPool,
        recycle: Boolean
    ): Pair<Frame, BufferPool.PooledBuffer> {
        val newSize = predictSize(src.size)
        val width = newSize.width
        val height = newSize.height
        val buffer = pool.obtain(newSize.getByteCount(), recycle)
        // For 1280x720 cropped to 720x720, left is (1280-720)/2 = 280 and top is 0; an odd offset
        // is lowered by one.
        val left = (src.width - width) / 2
        val top = (src.height - height) / 2
        val fitLeft = if (left % 2 != 0) left - 1 else left
        val fitTop = if (top % 2 != 0) top - 1 else top
        YuvUtil.yuvCropI420(
            src.bytes,
            src.width,
            src.height,
            buffer.bytes,
            width,
            height,
            fitLeft,
            fitTop
        )
        return Pair(Frame(buffer.bytes, newSize), buffer)
    }

    override fun predictSize(size: Size): Size {
        // The smaller ratio fits the target inside the source: source 640x480 with target 3x4
        // gives min(213.3, 120) = 120, so 360x480.
        val scale = min(size.width * 1.0f / targetWidth, size.height * 1.0f / targetHeight)
        val nextWidth = (targetWidth * scale).toInt()
        val nextHeight = (targetHeight * scale).toInt()
        val fitWidth = if (nextWidth % 2 != 0) nextWidth - 1 else nextWidth
        val fitHeight = if (nextHeight % 2 != 0) nextHeight - 1 else nextHeight
        return Size(fitWidth, fitHeight)
    }
}
