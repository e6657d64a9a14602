// Stand-in for the EasyPhotos camera library's result reader: the file the camera screen
// captured, from the extra its result carries.
package com.syvonix.lib.applet.component.camera.capture.result

import android.content.Intent

object CaptureResult {

    /** The result's extra that names the captured file. */
    const val EXTRA_PATH = "keyOfEasyPhotosResult"

    class Photo(val path: String)

    fun getPhoto(data: Intent?): Photo? = data?.getStringExtra(EXTRA_PATH)?.let(::Photo)
}
