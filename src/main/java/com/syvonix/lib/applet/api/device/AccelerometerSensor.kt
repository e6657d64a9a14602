/*
 * Wraps the default accelerometer for one activity: it registers itself as the sensor listener at
 * a chosen delay and passes scaled readings to one AccelerometerListener. Three fields shape
 * delivery. dispatchEnabled gates every event, a non-null listener marks a started sensor, and
 * paused records that pause unregistered a started sensor so resume can register it again. release
 * clears the listener before pausing, so a released sensor stays off across later resumes until
 * startListening is called.
 */
package com.syvonix.lib.applet.api.device

import android.app.Activity
import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager

/**
 * @suppress
 */
internal class AccelerometerSensor(
        private val mActivity: Activity
) : SensorEventListener {

    /**
     * Null when the service is missing. Every use goes through safe calls, so the sensor then does
     * nothing and isAvailable returns false.
     */
    private var sensorManager: SensorManager?
    private var sensorDelay = SensorManager.SENSOR_DELAY_NORMAL
    private var dispatchEnabled = false
    private var paused = false

    private var listener: AccelerometerListener? = null

    init {
        sensorManager = mActivity.getSystemService(Context.SENSOR_SERVICE) as? SensorManager
    }

    fun setDispatchEnabled(dispatchEnabled: Boolean) {
        this.dispatchEnabled = dispatchEnabled
    }

    /**
     * Interval names it does not know fall back to the normal delay, the same as "normal".
     */
    private fun setSensorDelay(interval: String) {
        when (interval) {
            "game" -> sensorDelay = SensorManager.SENSOR_DELAY_GAME
            "ui" -> sensorDelay = SensorManager.SENSOR_DELAY_UI
            "normal" -> sensorDelay = SensorManager.SENSOR_DELAY_NORMAL
            else -> sensorDelay = SensorManager.SENSOR_DELAY_NORMAL
        }
    }

    fun resume() {
        if (paused) {
            registerSensor()
        }
    }

    fun pause() {
        sensorManager?.unregisterListener(this)
        // Only a started sensor (one with a listener) counts as paused.
        paused = listener != null
    }

    fun release() {
        listener = null
        pause()
    }

    @Suppress("UNUSED_PARAMETER")
    override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {
    }

    override fun onSensorChanged(event: SensorEvent) {
        if (!dispatchEnabled) {
            return
        }

        val values = event.values
        // Positions missing from the values array are reported as 0.
        val x = values?.getOrNull(0) ?: 0.0f
        val y = values?.getOrNull(1) ?: 0.0f
        val z = values?.getOrNull(2) ?: 0.0f

        // Each axis is divided by 10 before delivery; a z reading of 9.8 is passed on as 0.98.
        listener?.onAccelerometerChanged(x / 10, y / 10, z / 10)
    }

    fun isAvailable(): Boolean {
        return sensorManager?.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null
    }

    fun startListening(interval: String) {
        setSensorDelay(interval)
        registerSensor()
    }

    /**
     * Unregistering first leaves a single registration at the current delay when start is called
     * again.
     */
    private fun registerSensor() {
        sensorManager?.unregisterListener(this)
        sensorManager?.registerListener(this, sensorManager?.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), sensorDelay)
        paused = false
    }

    fun setListener(listener: AccelerometerListener) {
        this.listener = listener
    }

    interface AccelerometerListener {
        fun onAccelerometerChanged(x: Float, y: Float, z: Float)
    }

}
