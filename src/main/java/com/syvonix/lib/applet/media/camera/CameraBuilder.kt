/*
 * Collects camera options into the configuration object that CameraConfig.obtain returns, then
 * opens EasyCameraActivity through the caller's callback. Each setter writes one field and returns
 * the same builder so calls can chain. Call start last, since it is the only step that launches
 * the camera.
 */
package com.syvonix.lib.applet.media.camera

import android.app.Activity
import android.content.Intent
import com.syvonix.lib.applet.externallib.camera.capture.config.CameraConfig
import com.syvonix.lib.applet.externallib.easyphotos.easyphotos.ui.EasyCameraActivity
import com.syvonix.lib.applet.interfaces.ICallback

class CameraBuilder(private val activity: Activity) {

    private val builder = CameraConfig.obtain(activity)


    fun setStoredDirPath(storedDirPath: String): CameraBuilder {
        builder.storedDirPath = storedDirPath
        return this
    }

    fun setMaxCount(maxCount: Int): CameraBuilder {
        builder.maxCount = maxCount
        return this
    }

    fun setEnabled(enable: Boolean): CameraBuilder {
        builder.isEnabled = enable
        return this
    }

    fun setCaptureType(captureType: String): CameraBuilder {
        builder.captureType = captureType
        return this
    }

    fun start(requestCode: Int, callback: ICallback) {
        // The activity is stored on the configuration at launch time, not when the builder is
        // created.
        builder.activity = activity
        val intent = Intent(activity, EasyCameraActivity::class.java)
        // The result comes back with the given requestCode to the API whose call the callback answers.
        callback.startActivityForResult(intent, requestCode)
    }
}
