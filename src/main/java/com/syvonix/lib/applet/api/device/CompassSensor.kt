/*
 * Computes a compass heading from the default accelerometer and magnetic field sensors and hands
 * it, in degrees, to one CompassListener. Both sensors feed the same onSensorChanged, which keeps
 * the latest reading of each and derives the heading from the pair through a rotation matrix and
 * the azimuth of the orientation. The lifecycle fields work as in the accelerometer sensor.
 * dispatchEnabled gates every event, a non-null listener marks a started compass, and paused lets
 * resume re-register only a compass that pause turned off.
 */
package com.syvonix.lib.applet.api.device

import android.app.Activity
import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager

import org.json.JSONException

internal class CompassSensor(
        private val mActivity: Activity
) : SensorEventListener {

    private var sensorManager: SensorManager?

    private var dispatchEnabled = false
    private var paused = false

    /**
     * Hold the latest reading from each sensor, copied out of the event; both start as zeros.
     */
    private var accelerometerValues = FloatArray(3)
    private var magneticValues = FloatArray(3)
    /**
     * Label from the most recent accuracy change of either sensor, sent with every heading.
     */
    private var accuracy = ""

    private var listener: CompassListener? = null

    init {
        sensorManager = mActivity.getSystemService(Context.SENSOR_SERVICE) as? SensorManager
    }

    fun setDispatchEnabled(dispatchEnabled: Boolean) {
        this.dispatchEnabled = dispatchEnabled
    }

    fun pause() {
        sensorManager?.unregisterListener(this)
        // Only a started compass (one with a listener) counts as paused.
        paused = listener != null
    }

    fun resume() {
        if (paused) {
            registerSensors()
        }
    }

    fun stop() {
        listener = null
        pause()
    }

    override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {
        this.accuracy = when (accuracy) {
            SensorManager.SENSOR_STATUS_UNRELIABLE -> {
                "unreliable" // “不可信” (val为: 0)
            }
            SensorManager.SENSOR_STATUS_ACCURACY_LOW -> {
                "low" // “低” (val为: 1)
            }
            SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM -> {
                "medium" // “一般” (val为: 2)
            }
            SensorManager.SENSOR_STATUS_ACCURACY_HIGH -> {
                "high" // “高” (val为: 3)
            }
            SensorManager.SENSOR_STATUS_NO_CONTACT -> {
                "no-contact" // “传感器和被测目标接触中断” (val为: -1)
            }
            else -> {
                "unknow"
            }
        }
    }

    override fun onSensorChanged(event: SensorEvent) {
        if (!dispatchEnabled) {
            return
        }

        if (event.sensor.type == Sensor.TYPE_ACCELEROMETER) {
            accelerometerValues = event.values.clone()
        } else if (event.sensor.type == Sensor.TYPE_MAGNETIC_FIELD) {
            magneticValues = event.values.clone()
        }

        // Every event recomputes from the latest stored reading of both sensors. Until both have
        // reported, one of the arrays still holds zeros and no heading is reported.
        val r = FloatArray(9)
        val values = FloatArray(3)
        if (!SensorManager.getRotationMatrix(r, null, accelerometerValues, magneticValues)) {
            return
        }
        // values[0] is the azimuth in radians, in the range -π to π.
        SensorManager.getOrientation(r, values)

        // 方位角从[-π..+π]转换到[0..2π]（弧度）
        var direction = normalizeAngle(values[0].toDouble())
        // 弧度转换为角度：[0..360)
        direction = Math.toDegrees(direction)

        listener?.onCompassChanged(direction, accuracy)
    }

    /**
     * Shifts negative angles up by 2π. Example: -π/2 becomes 3π/2, which is 270 degrees after
     * conversion, while 0.5 is returned unchanged.
     */
    private fun normalizeAngle(angle: Double): Double {
        var ret = angle
        if (ret >= 0)
            ret = ret
        else
            ret = 2 * Math.PI + ret
        return ret
    }

    /**
     * Needs both sensors, since the heading is built from both readings.
     */
    fun isAvailable(): Boolean {
        return sensorManager?.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null &&
                sensorManager?.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD) != null
    }

    /**
     * Unregisters first so a repeated start leaves one registration per sensor, then registers
     * both at the normal delay. This sensor offers no choice of interval.
     */
    fun registerSensors() {
        sensorManager?.unregisterListener(this)

        sensorManager?.registerListener(this,
                sensorManager?.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                SensorManager.SENSOR_DELAY_NORMAL
        )
        sensorManager?.registerListener(this,
                sensorManager?.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD),
                SensorManager.SENSOR_DELAY_NORMAL
        )
        paused = false
    }

    fun setListener(listener: CompassListener) {
        this.listener = listener
    }

    interface CompassListener {
        @Throws(JSONException::class)
        fun onCompassChanged(direction: Double, accuracy: String)
    }

}
