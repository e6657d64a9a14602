/*
 * Exposes the device accelerometer to applets through start, stop and enable calls, and forwards
 * readings to the page as onAccelerometerChange events. One lazily built AccelerometerSensor holds
 * the registration state, and the host lifecycle pauses, resumes and releases it. Readings reach
 * the page only after a start and after enable has been called with true, because the sensor drops
 * every event while delivery is off.
 */
package com.syvonix.lib.applet.api.device

import android.app.Activity

import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.FinAppHomeActivity

import org.json.JSONObject

class AccelerometerApi(val mActivity: Activity) : BaseApi(mActivity) {

    private val accelerometerHandler by lazy {
        AccelerometerSensor(mActivity)
    }

    companion object {
        private const val ACTION_START = "startAccelerometer"
        private const val ACTION_STOP = "stopAccelerometer"
        private const val ACTION_ENABLE = "enableAccelerometer"
    }

    override fun apis(): Array<String> {
        return arrayOf(ACTION_START, ACTION_STOP, ACTION_ENABLE)
    }

    override fun onPause() {
        super.onPause()
        accelerometerHandler.pause()
    }

    override fun onResume() {
        super.onResume()
        accelerometerHandler.resume()
    }

    /**
     * Clears the listener as well as unregistering, so a later onResume does not restart the
     * sensor.
     */
    override fun onDestroy() {
        super.onDestroy()
        accelerometerHandler.release()
    }

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        FinAppTrace.d("InnerApi", "event: $event")
        when (event) {
            ACTION_START -> startListening(param, callback)
            ACTION_STOP -> {
                // Same as destroy: it unregisters and drops the listener, but leaves the enable
                // flag as it was.
                accelerometerHandler.release()
                callback.onSuccess(null)
            }
            ACTION_ENABLE -> {
                // Only switches event delivery on or off. It does not register the sensor.
                accelerometerHandler.setDispatchEnabled(param.optBoolean("enable"))
                callback.onSuccess(null)
            }
        }
    }

    /**
     * A device without an accelerometer answers with onFail. The sensor is registered before the
     * listener is set, so events arriving in between are dropped.
     */
    private fun startListening(param: JSONObject, callback: ICallback) {
        if (accelerometerHandler.isAvailable()) {
            accelerometerHandler.startListening(param.optString("interval") ?: "normal")
            subscribeAccelerometer()
            callback.onSuccess(null)
        } else {
            callback.onFail()
        }
    }

    private fun subscribeAccelerometer() {
        accelerometerHandler.setListener(object : AccelerometerSensor.AccelerometerListener {
            override fun onAccelerometerChanged(x: Float, y: Float, z: Float) {
                // Each reading goes out as JSON with x, y and z. The host context must be a
                // FinAppHomeActivity, or the cast below throws.
                val json = JSONObject().apply {
                    put("x", x)
                    put("y", y)
                    put("z", z)
                }
                (context as FinAppHomeActivity).subscribeHandler("onAccelerometerChange", json.toString(), 0, null)
            }
        })
    }
}
