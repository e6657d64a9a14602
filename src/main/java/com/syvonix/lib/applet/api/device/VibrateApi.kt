/*
 * Vibrates the device for the applet layer with a 150 ms short pulse or a 400 ms long pulse. Each
 * call first checks the VIBRATE permission and, if it is missing, reports unauthorized without
 * vibrating. Otherwise it uses VibrationEffect on Android O and later, and the plain duration call
 * before that. The Vibrator is fetched lazily and may be null; in that case nothing vibrates, but
 * success is still reported.
 */
package com.syvonix.lib.applet.api.device

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.util.Log
import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.api.unauthorized
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.modules.permission.isPermissionGranted
import org.json.JSONObject

/**
 * Vibrate 事件
 */
class VibrateApi(val mActivity: Activity) : BaseApi(mActivity) {

    /**
     * Any error fetching the service, or a service of another type, leaves this null.
     */
    private val vibrator by lazy {
        try {
            mActivity.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
        } catch (e: Throwable) {
            e.printStackTrace()
            null
        }
    }

    override fun apis(): Array<String> {
        return arrayOf("vibrateShort", "vibrateLong")
    }

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        when (event) {
            "vibrateShort" -> {
                vibrateShort(param, callback)
            }
            "vibrateLong" -> {
                vibrateLong(param, callback)
            }
        }
    }

    @SuppressLint("MissingPermission")
    private fun vibrateShort(param: JSONObject, callback: ICallback) {
        if (!isPermissionGranted(context, Manifest.permission.VIBRATE)) {
            unauthorized(callback, "vibrateShort", arrayOf(Manifest.permission.VIBRATE))
            return
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val type = param.optString("type")
            Log.d(TAG, "vibrateShort $type")
            // Maps type to an amplitude on the 1-255 scale; any other or missing type gives -1,
            // which is VibrationEffect.DEFAULT_AMPLITUDE, so the device's default strength is
            // used.
            val amplitude: Int = when (type) {
                "heavy" -> 255
                "medium" -> 170
                "light" -> 85
                else -> -1
            }
            vibrator?.vibrate(VibrationEffect.createOneShot(150L, amplitude))
        } else {
            // Before O there is no amplitude control, so type is ignored.
            vibrator?.vibrate(150L)
        }

        callback.onSuccess(null)
    }

    @SuppressLint("MissingPermission")
    private fun vibrateLong(param: JSONObject, callback: ICallback) {
        if (!isPermissionGranted(context, Manifest.permission.VIBRATE)) {
            unauthorized(callback, "vibrateLong", arrayOf(Manifest.permission.VIBRATE))
            return
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // -1 asks for the default amplitude.
            vibrator?.vibrate(VibrationEffect.createOneShot(400L, -1))
        } else {
            vibrator?.vibrate(400L)
        }

        callback.onSuccess(null)
    }

    companion object {
        private const val TAG = "InnerApi"
    }
}
