/*
 * Shows a cover's image from a URL, an absolute path or a path relative to the app's files. Each
 * parameter change resolves the address and loads it with ImageLoader. On success the file's bytes
 * decide between GIF playback and a decoded bitmap. Results are applied on the UI thread: the view
 * is resized, its content swapped and its pixel size reported through notifySizeChanged, and a
 * failure reports 0 by 0.
 */
package com.syvonix.lib.applet.cover

import android.content.Context
import android.view.ViewGroup
import android.webkit.URLUtil
import android.widget.FrameLayout
import android.widget.ImageView
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.config.AppConfig
import com.syvonix.lib.applet.display.BitmapUtil
import com.syvonix.lib.applet.display.SizeUtils
import com.syvonix.lib.applet.display.runOnUI
import com.syvonix.lib.applet.media.gif.GifImageView
import com.syvonix.lib.applet.main.FinAppContextProvider
import com.syvonix.lib.applet.modules.imageloader.FileCallback
import com.syvonix.lib.applet.modules.imageloader.ImageLoader
import com.syvonix.lib.applet.page.components.coverview.model.CoverParams
import com.syvonix.lib.applet.utils.FileHashUtil
import com.syvonix.lib.applet.utils.FilePathUtil
import java.io.File

class CoverImageAdapter(
    context: Context,
    private val coverImage: CoverView
) : BaseCover(context, coverImage, coverImage) {

    /**
     * Created on first use and added to the content view in onAttach, which must run before resize
     * can touch its layout params.
     */
    private val imageView by lazy {
        GifImageView(context).apply {
            scaleType = ImageView.ScaleType.FIT_XY
        }
    }

    /**
     * The context must be a FinAppContextProvider. Because this is lazy, the cast only runs when a
     * relative path has to be resolved.
     */
    private val appConfig: AppConfig by lazy {
        (context as FinAppContextProvider).appContext.appConfig
    }

    override fun onAttach(contentView: FrameLayout) {
        contentView.addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    }

    override fun onCoverParamsChanged(coverParams: CoverParams) {
        // The url is read from iCover.coverParams, not from the argument. With no url nothing is
        // loaded and the current image stays.
        iCover.coverParams.url?.let { u ->
            val url = if (!URLUtil.isNetworkUrl(u) && !FilePathUtil.isAbsolutePath(u)) {
                appConfig.getLocalFileAbsolutePath(context, u)
            } else {
                u
            }
            ImageLoader.get(context).load(url,
                object : FileCallback {
                    override fun onLoadSuccess(file: File) {
                        FinAppTrace.d("CoverImageAdapter", "onLoadSuccess $url")
                        val bytes = FileHashUtil.readBytes(file)
                        if (FileHashUtil.isGif(bytes)) {
                            runOnUI(context) {
                                resize(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                                // Each branch undoes the other's mode: the GIF branch clears the
                                // static bitmap, and the bitmap branch stops the animation first.
                                imageView.setImageBitmap(null)

                                imageView.setGif(bytes)
                                imageView.start()

                                coverImage.notifySizeChanged(
                                    imageView.getGifWidth(),
                                    imageView.getGifHeight()
                                )
                            }
                        } else {
                            try {
                                // Decoding runs on the loader's callback thread. The catch covers
                                // the decoding and the runOnUI call but not the posted block, and
                                // the previous image stays if they throw.
                                val bitmap = BitmapUtil.decodeFile(file, null)
                                runOnUI(context) {
                                    resize(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                                    imageView.stop()
                                    imageView.setImageBitmap(bitmap)

                                    coverImage.notifySizeChanged(
                                        SizeUtils.orZero(bitmap?.width).toInt(),
                                        SizeUtils.orZero(bitmap?.height).toInt());
                                }
                            } catch (e: Throwable) {
                                e.printStackTrace()
                            }
                        }
                    }

                    override fun onLoadFailure() {
                        FinAppTrace.d("CoverImageAdapter", "onLoadFailure $url")
                        runOnUI(context) {
                            resize(0, 0)
                            imageView.setImageBitmap(null)
                            imageView.stop()
                            coverImage.notifySizeChanged(0, 0)
                        }
                    }
                }
            )
        }
    }

    private fun resize(width: Int, height: Int) {
        imageView.layoutParams.also {
            it.width = width
            it.height = height
        }
    }

}
