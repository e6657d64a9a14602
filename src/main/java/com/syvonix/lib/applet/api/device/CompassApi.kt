/*
 * Exposes a compass heading to applets through start, stop and enable calls, and forwards each
 * heading to the page as an onCompassChange event with direction and accuracy. One lazily built
 * CompassSensor holds the sensor state, and the host lifecycle pauses, resumes and stops it along
 * with the activity. startCompass fails when the device lacks either of the two sensors the
 * heading needs. Headings are delivered only while enable was last set to true.
 */
package com.syvonix.lib.applet.api.device

import android.app.Activity

import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.FinAppHomeActivity

import org.json.JSONException
import org.json.JSONObject

class CompassApi(val mActivity: Activity) : BaseApi(mActivity) {

    private val compassHandler by lazy {
        CompassSensor(mActivity)
    }

    companion object {
        private const val ACTION_START = "startCompass"
        private const val ACTION_STOP = "stopCompass"
        private const val ACTION_ENABLE = "enableCompass"
    }

    override fun apis(): Array<String> {
        return arrayOf(ACTION_START, ACTION_STOP, ACTION_ENABLE)
    }

    override fun onPause() {
        super.onPause()
        compassHandler.pause()
    }

    override fun onResume() {
        super.onResume()
        compassHandler.resume()
    }

    /**
     * stop clears the listener before pausing, so nothing is registered again after destroy.
     */
    override fun onDestroy() {
        super.onDestroy()
        compassHandler.stop()
    }

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        FinAppTrace.d("InnerApi", "event: $event")
        when (event) {
            ACTION_START -> startCompass(callback)
            ACTION_STOP -> {
                // stopCompass unregisters the sensors and clears the listener.
                compassHandler.stop()
                callback.onSuccess(null)
            }
            ACTION_ENABLE -> {
                // Only switches event delivery on or off. It does not register sensors.
                compassHandler.setDispatchEnabled(param.optBoolean("enable"))
                callback.onSuccess(null)
            }
        }
    }

    /**
     * Both sensors are registered before the listener is set, so headings computed before
     * setListener are dropped.
     */
    private fun startCompass(callback: ICallback) {
        if (compassHandler.isAvailable()) {
            compassHandler.registerSensors()
            subscribeCompass()
            callback.onSuccess(null)
        } else {
            callback.onFail()
        }
    }

    private fun subscribeCompass() {
        compassHandler.setListener(object : CompassSensor.CompassListener {
            @Throws(JSONException::class)
            override fun onCompassChanged(direction: Double, accuracy: String) {
                // direction is in degrees from 0 up to 360, and accuracy is the label set in
                // onAccuracyChanged. The host context must be a FinAppHomeActivity, or the cast
                // below throws.
                val json = JSONObject().apply {
                    put("direction", direction)
                    put("accuracy", accuracy)
                }
                (context as FinAppHomeActivity).subscribeHandler("onCompassChange", json.toString(), 0, null)
            }
        })
    }
}
