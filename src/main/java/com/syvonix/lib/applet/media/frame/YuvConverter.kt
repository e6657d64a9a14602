/*
 * Rearranges YUV 4:2:0 frames stored as a full Y plane followed by interleaved chroma pairs at
 * half resolution, width*height*3/2 bytes in all. rotateYuv90 builds a transposed copy and then
 * passes it through the private reverseYuvPlanes; the other methods work on their own. Only
 * cropYuv checks its bounds; an array shorter than the sizes imply throws
 * ArrayIndexOutOfBoundsException.
 */
package com.syvonix.lib.applet.media.frame

/**
 * Yuv converter
 */
object YuvConverter {

    /**
     * 处理YUV帧数据
     *
     * 重新排列YUV数据
     *
     * @param data yuv数据
     * @param width 宽
     * @param height 高
     */
    private fun reverseYuvPlanes(data: ByteArray, width: Int, height: Int): ByteArray {
        //一帧图像所占存储空间
        val frameSize = width * height
        // Only width*height is used, so the caller's dimension order does not matter here.
        val ret = ByteArray(frameSize * 3 / 2)
        var cux = 0
        // 将Y分量全部写入res
        for (i in frameSize - 1 downTo 0) {
            // The whole Y plane is reversed byte by byte.
            ret[cux++] = data[i]
        }
        // 将u、v分量顺序写入res
        for (x in frameSize * 3 / 2 - 1 downTo frameSize step 2) {
            // Chroma pairs are taken from last to first, each keeping its inner order. For 8 Y
            // bytes (12 in total), x runs 11 then 9, writing bytes 10, 11, then 8, 9.
            ret[cux++] = data[x - 1]
            ret[cux++] = data[x]
        }
        return ret
    }

    /**
     * 将YUV帧数据转换成ARGB数据
     */
    fun yuv420ToArgb(data: ByteArray, width: Int, height: Int): ByteArray {
        //一帧图像所占存储空间
        val frameSize = width * height
        // The output has four bytes per pixel: c, d, e, then an opaque 255.
        val argbArray = ByteArray(frameSize * 4)
        //循环每一个像素点，对图像的每个像素进行操作
        for (j in 0 until height) {
            for (i in 0 until width) {
                var c: Int
                var d: Int
                var e: Int
                val y = data[width * j + i].toInt() and 0xff
                // The first byte of each chroma pair is read as V and the second as U. For i=3 and
                // j=5, the pair starts at frameSize + 2*width + 2, which is shared by a 2×2 block
                // of pixels.
                val v = (data[frameSize + j / 2 * width + i - i % 2].toInt() and 0xff) - 128
                val u = (data[frameSize + j / 2 * width + i - i % 2 + 1].toInt() and 0xff) - 128

                c = y + (1.370705f * v).toInt()
                d = y - (0.698001f * v + 0.337633f * u).toInt()
                e = y + (1.732446f * u).toInt()
                // Clamping keeps each channel in 0..255 before it is narrowed to a byte.
                if (c < 0) {
                    c = 0
                } else if (c > 255) {
                    c = 255
                }

                if (d < 0) {
                    d = 0
                } else if (d > 255) {
                    d = 255
                }
                if (e < 0) {
                    e = 0
                } else if (e > 255) {
                    e = 255
                }

                argbArray[j * width * 4 + i * 4 + 0] = c.toByte()
                argbArray[j * width * 4 + i * 4 + 1] = d.toByte()
                argbArray[j * width * 4 + i * 4 + 2] = e.toByte()
                argbArray[j * width * 4 + i * 4 + 3] = 255.toByte()
            }
        }
        return argbArray
    }

    /**
     * 顺时针旋转90°，渲染成缩放模式
     */
    fun rotateYuv90(data: ByteArray, imageWidth: Int, imageHeight: Int): ByteArray {
        val yuv = ByteArray(imageWidth * imageHeight * 3 / 2)
        // Rotate the Y luma
        var i = 0
        // Copies each column top to bottom. For a 4×2 plane "abcd/efgh" this gives a e b f c g d
        // h.
        for (x in 0 until imageWidth) {
            var y = 0
            while (y < imageHeight) {
                yuv[i++] = data[y * imageWidth + x]
                y++
            }
        }
        // Rotate the U and V color components
        i = imageWidth * imageHeight
        val uvHeight = if (imageHeight == 0 && imageWidth == 0) 0 else imageHeight shr 1
        var x = 0
        // Chroma is walked one pair of columns at a time, top to bottom, keeping each pair
        // together.
        while (x < imageWidth) {
            var y = 0
            for (col in 0 until uvHeight) {
                yuv[i++] = data[imageWidth * imageHeight + y * imageWidth + x]
                yuv[i++] = data[imageWidth * imageHeight + y * imageWidth + x + 1]
                y++
            }
            x += 2
        }

        // The reversal turns the traced a e b f c g d h into h d g c f b e a.
        return reverseYuvPlanes(yuv, imageWidth, imageHeight)
    }

    // 逆时针旋转90度，渲染成缩放模式
    fun rotateYuv270(data: ByteArray, mWidth: Int, mHeight: Int): ByteArray {
        val yuv = ByteArray(mWidth * mHeight * 3 / 2)
        // Rotate the Y luma
        var i = 0
        // Copies columns from right to left, each top to bottom. For "abcd/efgh" this gives d h c
        // g b f a e, returned without reversal.
        for (x1 in mWidth - 1 downTo 0) {
            var y1 = 0
            while (y1 < mHeight) {
                yuv[i] = data[y1 * mWidth + x1]
                i++
                y1++
            }
        }
        // Rotate the U and V color components
        i = mWidth * mHeight
        var x = mWidth - 1
        // x starts at the last byte of a row and takes the pairs (x-1, x) moving left by 2, which
        // assumes an even width.
        while (x > 0) {
            var y = 0
            while (y < mHeight / 2) {
                yuv[i] = data[mWidth * mHeight + y * mWidth + (x - 1)]
                i++
                yuv[i] = data[mWidth * mHeight + y * mWidth + x]
                i++
                y++
            }
            x -= 2
        }

        return yuv
    }

    /**
     * YUV自定义裁剪
     * left,top,cropWidth,cropHeight会向下取整为4的倍数
     *
     * @param src 原始的yuv数据
     * @param srcWidth 原始Yuv分辨率的宽
     * @param srcHeight 原始Yuv分辨率的高
     * @param left 矩阵的左坐标
     * @param top 矩阵的上坐标
     * @param cropWidth 矩阵的宽
     * @param cropHeight 矩阵的高
     * @return 裁剪后的yuv数据，越界时为null
     */
    fun cropYuv(src: ByteArray, srcWidth: Int, srcHeight: Int, left: Int, top: Int, cropWidth: Int, cropHeight: Int): ByteArray? {
        // The bounds are checked on the values as given. Rounding down to multiples of 4 happens
        // afterwards, so left=6 and width=10 become 4 and 8.
        if (left <= srcWidth && top <= srcHeight && left + cropWidth <= srcWidth && top + cropHeight <= srcHeight) {
            val leftNew = left / 4 * 4
            val topNew = top / 4 * 4
            val cropWidthNew = cropWidth / 4 * 4
            val cropHeightNew = cropHeight / 4 * 4
            val dest = ByteArray(cropWidthNew * cropHeightNew + cropWidthNew * cropHeightNew / 2)
            // This offset makes uDest equal cropW*cropH + (rowIndex/2 - topNew/2)*cropW. The first
            // even row therefore lands right after the cropped Y plane.
            val uOffset = cropWidthNew * cropHeightNew - topNew / 2 * cropWidthNew
            //uv 色度
            val uvStart = srcHeight * srcWidth + leftNew
            for (rowIndex in topNew until topNew + cropHeightNew) {
                val srcPos: Int = srcWidth * rowIndex + leftNew
                val destPos = cropWidthNew * (rowIndex - topNew)
                System.arraycopy(src, srcPos, dest, destPos, cropWidthNew)
                // Only even source rows copy a chroma row, giving cropHeight/2 chroma rows of
                // cropWidth interleaved bytes each.
                if (rowIndex % 2 == 0) {
                    val rowInd = rowIndex shr 1
                    val uStart: Int = srcWidth * rowInd + uvStart
                    val uDest = rowInd * cropWidthNew + uOffset
                    System.arraycopy(src, uStart, dest, uDest, cropWidthNew)
                }
            }
            return dest
        }
        return null
    }
}
