/*
 * Wraps native routines for rotating, converting, cropping, scaling and mirroring I420, NV12 and
 * NV21 frames, plus a pure Kotlin NV21-to-RGBA converter. The native functions write their results
 * into destination arrays that the caller supplies.
 */
package com.syvonix.lib.applet.media

object YuvUtil {

    /**
     * Because the library loads in init, the first access to YuvUtil fails if fin-yuvutil cannot
     * be loaded.
     */
    init {
        System.loadLibrary("fin-yuvutil")
    }

    external fun yuvRotateI420(
        src: ByteArray,
        srcWidth: Int,
        srcHeight: Int,
        dst: ByteArray,
        degree: Int
    )

    external fun yuvNV12ToI420(
        src: ByteArray, srcWidth: Int, srcHeight: Int, dst: ByteArray
    )

    external fun yuvCropI420(
        src: ByteArray, srcWidth: Int, srcHeight: Int, dst: ByteArray,
        left: Int, top: Int, width: Int, height: Int
    )

    external fun yuvScaleI420(
        src: ByteArray, srcWidth: Int, srcHeight: Int, dst: ByteArray,
        dstWidth: Int, dstHeight: Int, mode: Int
    )

    external fun yuvI420ToNV21(
        src: ByteArray,
        srcWidth: Int,
        srcHeight: Int,
        dst: ByteArray
    )

    external fun yuvMirrorI420LeftRight(
        src: ByteArray,
        srcWidth: Int,
        srcHeight: Int,
        dst: ByteArray
    )

    //将NV21 YUV422sp(YUV420SP)数据转换为 RGBA
    fun convertNv21ToRgba(
        inputNv21: ByteArray,
        outputRGBA: ByteArray,
        width: Int,
        height: Int
    ) {
        //NV21 = 3/2 bytes per pixel & RGBA = 4 bytes per pixel
        if (inputNv21.size != width * height / 2 * 3) {
            throw IllegalArgumentException("Invalid inputNv21.size and width, height")
        }
        // For a 4x2 frame these checks require 12 input bytes and 32 output bytes.
        if (outputRGBA.size != width * height * 4) {
            throw IllegalArgumentException("Invalid outputRGBA.size and width, height")
        }
        //Convert NV21 to RGBA
        for (row in 0 until height) {
            for (col in 0 until width) {
                val nv21Index = row * width + col
                val rgbaIndex = nv21Index * 4
                val uvOffset = width * height
                // The interleaved VU plane starts after the width*height luma bytes, with one V,U
                // pair shared by each 2x2 block. For width 8 at row 3, col 5 this gives uvOffset +
                // 1*8 + 2*2 = uvOffset + 12, with V there and U at +13.
                val vIndex = uvOffset + row / 2 * width + col / 2 * 2
                val uIndex = vIndex + 1
                val y = inputNv21[nv21Index].toInt() and 0xFF
                val v = inputNv21[vIndex].toInt() and 0xFF
                val u = inputNv21[uIndex].toInt() and 0xFF
                // Each byte is widened with and 0xFF to the range 0..255, and each channel is
                // clamped before narrowing. Alpha is fixed at 255.
                outputRGBA[rgbaIndex] = (y + 1.370705 * (v - 128)).toInt().coerceIn(0, 255).toByte()
                outputRGBA[rgbaIndex + 1] =
                    (y - 0.698001 * (u - 128) - 0.703125 * (v - 128)).toInt().coerceIn(0, 255).toByte()
                outputRGBA[rgbaIndex + 2] = (y + 1.732446 * (u - 128)).toInt().coerceIn(0, 255).toByte()
                outputRGBA[rgbaIndex + 3] = 0xFF.toByte()
            }
        }
    }

}
