/*
 * Opens a full-screen viewer on one item, chosen by index from a serialized list. It shows a
 * VideoView for type 2 and an ImageView for anything else, and tapping the view closes it.
 */
package com.syvonix.lib.applet.modules.mediaviewer

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.VideoView
import com.syvonix.lib.applet.display.MimeTypeUtils
import com.syvonix.lib.applet.modules.imageloader.BitmapCallback
import com.syvonix.lib.applet.modules.imageloader.ImageLoader

/** Shows one of the images or videos it is given, full screen; a tap closes it. */
class MediaViewerActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        @Suppress("DEPRECATION", "UNCHECKED_CAST")
        val items = intent.getSerializableExtra(EXTRA_DATA) as? ArrayList<MediaViewerData>
        // A missing list or an index outside it, such as 3 in a list of two, finishes the activity
        // at once; with no index extra the first item is shown.
        val item = items?.getOrNull(intent.getIntExtra(EXTRA_INDEX, 0)) ?: return finish()
        val view: View = if (item.type == 2) {
            VideoView(this).apply { setVideoPath(item.url); start() }
        } else {
            ImageView(this).apply {
                scaleType = ImageView.ScaleType.FIT_CENTER
                if (MimeTypeUtils.isValidUrl(item.url)) {
                    ImageLoader.get(context).load(item.url, object : BitmapCallback {
                        // The loader calls back on its pool thread, so the bitmap is posted to the
                        // view's UI thread; a failed load leaves the image blank.
                        override fun onLoadSuccess(b: Bitmap) { post { setImageBitmap(b) } }
                        override fun onLoadFailure() {}
                    })
                } else {
                    // Otherwise the url is decoded as a local path; if decoding fails, the image
                    // stays empty.
                    setImageBitmap(BitmapFactory.decodeFile(item.url))
                }
            }
        }
        view.setBackgroundColor(Color.BLACK)
        view.setOnClickListener { finish() }
        setContentView(view)
    }

    companion object {
        const val EXTRA_DATA = "media"
        const val EXTRA_INDEX = "index"

        fun start(activity: Activity, data: ArrayList<MediaViewerData>, index: Int) {
            activity.startActivity(Intent(activity, MediaViewerActivity::class.java)
                .putExtra(EXTRA_DATA, data).putExtra(EXTRA_INDEX, index))
        }
    }
}
