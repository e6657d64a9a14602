/*
 * Exposes four screen calls to the applet layer: reading and setting brightness, keep-screen-on,
 * and a screenshot listener. invoke picks a private handler by event name, and each handler
 * answers through the given ICallback. Event names not listed in the when get no callback at all.
 * The shared ScreenShotListenManager starts only after READ_EXTERNAL_STORAGE is granted, and it is
 * stopped on disable and in onDestroy. Brightness travels as a float in 0..1, where -1 means the
 * window follows the system setting.
 */
package com.syvonix.lib.applet.api.device

import android.Manifest
import android.content.res.Resources
import android.provider.Settings
import android.view.WindowManager
import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.api.disableAuthorized
import com.syvonix.lib.applet.api.unauthorized
import com.syvonix.lib.applet.modules.ext.isEmpty
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.modules.common.ScreenShotListenManager
import com.syvonix.lib.applet.modules.permission.checkPermissions
import com.syvonix.xlog.FLog
import org.json.JSONObject

/**
 * Screen 事件
 */
class ScreenApi(
    private val activity: FinAppHomeActivity
) : BaseApi(activity) {

    /**
     * Obtained on first use; since onDestroy always calls stopListening, it is created by teardown
     * at the latest.
     */
    private val screenShotListenManager by lazy {
        ScreenShotListenManager.getInstance(activity.applicationContext)
    }

    override fun apis(): Array<String> {
        return arrayOf(
            "setScreenBrightness",
            "getScreenBrightness",
            "setKeepScreenOn",
            "enableUserCaptureScreenListener"
        )
    }

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        when (event) {
            "setScreenBrightness" -> {
                setScreenBrightness(param, callback)
            }
            "getScreenBrightness" -> {
                getScreenBrightness(callback)
            }
            "setKeepScreenOn" -> {
                setKeepScreenOn(param, callback)
            }
            "enableUserCaptureScreenListener" -> {
                toggleScreenShotListening(event, param, callback)
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Passes null so teardown stops the screenshot manager without sending any reply.
        stopListening(null)
    }

    private fun getScreenBrightness(callback: ICallback) {
        val window = activity.window

        val attributes = window.attributes
        if (attributes == null) {
            callback.onFail()
            return
        }
        // Starts from the window override; only when that is -1 is the system setting read and
        // normalised instead.
        var curBrightness = attributes.screenBrightness
        try {
            // -1 means the window follows the system brightness
            if (curBrightness == -1f) {
                // The divisor is the device maximum but never below 255. A setting of 128 gives
                // about 0.502 with maximum 255, and about 0.125 with maximum 1023.
                val max = getMaxBrightness().coerceAtLeast(255)
                curBrightness = Settings.System.getFloat(activity.contentResolver, "screen_brightness") / max
            }
            callback.onSuccess(JSONObject().put("value", curBrightness))
        } catch (e: Settings.SettingNotFoundException) {
            e.printStackTrace()
            callback.onFail()
        }
    }

    private fun setScreenBrightness(param: JSONObject, callback: ICallback) {
        if (param.isEmpty()) {
            callback.onFail()
            return
        }

        val window = activity.window
        if (window == null) {
            callback.onFail()
            return
        }

        // 0-1, -1 restores the system brightness
        var value = param.optDouble("value", -1.0)
        // Out-of-range values are clamped, but -1 is kept as is. -0.5 becomes 0, 1.7 becomes 1,
        // and a missing value defaults to -1.
        if (value < 0 && value != -1.0) {
            value = 0.0
        } else if (value > 1) {
            value = 1.0
        }
        val attributes = window.attributes
        attributes?.screenBrightness = value.toFloat()
        // Assigning the attributes back to the window is what applies the new brightness.
        window.attributes = attributes

        callback.onSuccess(null)
    }

    private fun stopListening(callback: ICallback?) {
        screenShotListenManager.stop()
        callback?.onSuccess(null)
    }

    private fun registerScreenShotListener() {
        // Stops any running session first, so the manager is never started twice and the old
        // listener is replaced.
        stopListening(null)
        screenShotListenManager.listener =
            object : ScreenShotListenManager.ScreenShotListener {
                override fun onShot(event: String) {
                    FLog.i(TAG, "onShot")
                    // Each screenshot is forwarded to the applet as an onUserCaptureScreen event
                    // with an empty JSON payload.
                    activity.subscribeHandler("onUserCaptureScreen", "{}", 0, null)
                }
            }
        screenShotListenManager.start()
    }

    private fun getMaxBrightness(): Int {
        var maxBrightness = 255
        var resources: Resources? = null

        try {
            resources = Resources.getSystem()
            // Looks up the platform's maximum-brightness integer by name; getIdentifier returns 0
            // when no such resource exists, which falls back to 255.
            val id: Int = resources.getIdentifier("config_screenBrightnessSettingMaximum", "integer", "android")
            maxBrightness = if (id != 0) {
                resources.getInteger(id)
            } else {
                255
            }

        } catch (e: Exception) {
            e.printStackTrace()
            maxBrightness = 255
        }
        return maxBrightness
    }

    private fun setKeepScreenOn(param: JSONObject, callback: ICallback) {
        if (param.isEmpty()) {
            callback.onFail()
            return
        }

        val window = activity.window
        if (window == null) {
            callback.onFail()
            return
        }

        // A missing keepScreenOn key reads as false, so the flag is cleared.
        if (param.optBoolean("keepScreenOn")) {
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
        callback.onSuccess(null)
    }

    private fun toggleScreenShotListening(event: String, param: JSONObject, callback: ICallback) {
        // A missing enable key reads as false and stops listening.
        if (param.optBoolean("enable")) {
            FLog.i(TAG, "start to listen screen shot")
            startListeningWithPermission(event, callback)
        } else {
            FLog.i(TAG, "stop to listen screen shot")
            stopListening(callback)
        }
    }

    private fun startListeningWithPermission(event: String, callback: ICallback) {
        // If granted, the listener is registered and success is reported. If denied, unauthorized
        // is reported with what onDenied receives. If the request is disabled, disableAuthorized
        // is reported.
        activity.checkPermissions(
            arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE),
            onGranted = {
                FLog.i(TAG, "listen screen shot, granted permission")
                registerScreenShotListener()
                callback.onSuccess(null)
            },
            onDenied = {
                FLog.i(TAG, "listen screen shot, denied permission")
                unauthorized(callback, event, it)
            },
            onDisableAuthorized = {
                FLog.i(TAG, "listen screen shot, disable request permission")
                disableAuthorized(callback, event)
            })
    }

    companion object {
        private const val TAG = "ScreenModule"
    }
}
