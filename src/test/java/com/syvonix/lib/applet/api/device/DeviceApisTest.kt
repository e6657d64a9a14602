/*
 * Tests the device APIs of the running sample applet: system info, screen brightness and keep-on,
 * screenshot detection, vibration, accessibility, and the accelerometer and compass sensors. Each
 * test holds a RunningApplet, built when the test instance is created and stopped afterward, which
 * starts the store and brings the applet to its first page. Calls go through RunningApplet.call
 * with a fixed callback id, so each check reads the answer that was just evaluated. Sensor and
 * media events are read with event, which sees only the last script. Android services are driven
 * through Robolectric shadows and through the activity controller's pause and resume.
 */
package com.syvonix.lib.applet.api.device

import android.Manifest
import android.accessibilityservice.AccessibilityServiceInfo
import android.content.ContentValues
import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Vibrator
import android.provider.MediaStore
import android.provider.Settings
import android.view.WindowManager
import android.view.accessibility.AccessibilityManager
import com.syvonix.lib.applet.Harness
import com.syvonix.lib.applet.api.RunningApplet
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor

@RunWith(RobolectricTestRunner::class)
class DeviceApisTest {

    /**
     * Built as a field, so JUnit's new instance for each test method brings a fresh store and
     * applet every time.
     */
    private val applet = RunningApplet()
    private val activity = applet.activity

    @After
    fun stop() = applet.stop()

    @Test
    fun systemInfoGivesThePageSize() {
        // Width and height are pixels of the current page view, and the API reports them divided
        // by density and rounded; for example, 540 px at density 1.5 is reported as 360.
        val page = activity.finAppletContainer.getCurrentPage()!!.currentPageCore
        val density = activity.resources.displayMetrics.density
        assertTrue(page.width > 0)

        val info = applet.call("getSystemInfo")
        assertEquals("getSystemInfo:ok", info.getString("errMsg"))
        assertEquals(Math.round(page.width / density), info.getInt("windowWidth"))
        assertEquals(Math.round(page.height / density), info.getInt("windowHeight"))
        assertEquals("android", info.getString("platform"))
        assertEquals(activity.finAppletContainer.getFinAppInfo().frameworkVersion, info.getString("SDKVersion"))

        // The sync variant answers straight from invokeSync and must report the same window height
        // as the async call.
        val sync = org.json.JSONObject(Harness.serviceBridge(activity).invokeSync("getSystemInfoSync", "{}")!!)
        assertEquals("getSystemInfoSync:ok", sync.getString("errMsg"))
        assertEquals(info.getInt("windowHeight"), sync.getInt("windowHeight"))
    }

    @Test
    fun brightnessAndKeepScreenOn() {
        // The window follows the system and the system has no brightness setting: a fail, not a crash.
        assertEquals("getScreenBrightness:fail", applet.call("getScreenBrightness").getString("errMsg"))
        // The system setting runs from 0 to 255, so 51 reads back as 51 / 255 = 0.2.
        Settings.System.putInt(activity.contentResolver, "screen_brightness", 51)
        assertEquals(0.2, applet.call("getScreenBrightness").getDouble("value"), 0.01)

        // Setting writes the window's brightness, so the next get reports the window value of 0.7
        // rather than the system's 0.2.
        assertEquals("setScreenBrightness:ok", applet.call("setScreenBrightness", """{"value":0.7}""").getString("errMsg"))
        assertEquals(0.7f, activity.window.attributes.screenBrightness, 0.001f)
        assertEquals(0.7, applet.call("getScreenBrightness").getDouble("value"), 0.001)
        // A value above 1 is clamped to 1.
        applet.call("setScreenBrightness", """{"value":3}""")
        assertEquals(1f, activity.window.attributes.screenBrightness)
        // Calling with no value at all fails.
        assertEquals("setScreenBrightness:fail", applet.call("setScreenBrightness").getString("errMsg"))

        applet.call("setKeepScreenOn", """{"keepScreenOn":true}""")
        // true sets FLAG_KEEP_SCREEN_ON on the window and false clears it.
        assertTrue(shadowOf(activity.window).getFlag(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON))
        applet.call("setKeepScreenOn", """{"keepScreenOn":false}""")
        assertFalse(shadowOf(activity.window).getFlag(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON))
    }

    @Test
    fun userCaptureScreenEvents() {
        val storage = Manifest.permission.READ_EXTERNAL_STORAGE
        // Sends the enable call with id 7 and checks that exactly one storage permission was
        // asked; the answer comes only after answerPermissions.
        fun enable(): String {
            Harness.serviceBridge(activity).invoke("enableUserCaptureScreenListener", """{"enable":true}""", "7")
            applet.idle()
            assertEquals(storage, shadowOf(activity).lastRequestedPermission!!.requestedPermissions.single())
            return applet.lastScript()
        }
        // Refused for good (the system won't ask again), then refused once: each its own fail.
        enable()
        // A denial with no rationale flag counts as refused for good.
        applet.answerPermissions(false)
        assertEquals("enableUserCaptureScreenListener:fail system permission disabled", applet.answer().getString("errMsg"))
        enable()
        // With the rationale flag set, the same denial reads as a one-time refusal.
        shadowOf(activity.packageManager).setShouldShowRequestPermissionRationale(storage, true)
        applet.answerPermissions(false)
        assertTrue(applet.lastScript(), applet.answer().getString("errMsg").startsWith("enableUserCaptureScreenListener:fail system permission denied"))
        enable()
        applet.answerPermissions(true)
        assertEquals("enableUserCaptureScreenListener:ok", applet.answer().getString("errMsg"))

        val images = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        // Inserts an image row stamped with the current time in seconds, notifies the images URI
        // and idles, so the SDK's observer sees the change.
        fun saveImage(name: String) {
            applet.app.contentResolver.insert(images, ContentValues().apply {
                put(MediaStore.Images.ImageColumns.DISPLAY_NAME, name)
                put(MediaStore.Images.ImageColumns.DATE_ADDED, System.currentTimeMillis() / 1000)
            })
            applet.app.contentResolver.notifyChange(images, null)
            applet.idle()
        }
        // A plain camera name raises no event.
        saveImage("IMG_0001.jpg")
        assertNull(applet.event("onUserCaptureScreen"))
        // The Screenshot_ name does raise onUserCaptureScreen, with empty params.
        saveImage("Screenshot_20261215.png")
        assertEquals("{}", applet.event("onUserCaptureScreen").toString())

        applet.call("enableUserCaptureScreenListener", """{"enable":false}""")
        // Once disabled, even a screenshot name raises nothing.
        saveImage("Screenshot_20261216.png")
        assertNull(applet.event("onUserCaptureScreen"))
    }

    @Test
    fun vibrationAndAccessibility() {
        // Without VIBRATE granted, vibrateShort fails with a denial.
        assertTrue(applet.call("vibrateShort").getString("errMsg").startsWith("vibrateShort:fail system permission denied"))
        shadowOf(applet.app).grantPermissions(Manifest.permission.VIBRATE)
        val vibrator = shadowOf(activity.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator)
        assertEquals("vibrateShort:ok", applet.call("vibrateShort", """{"type":"heavy"}""").getString("errMsg"))
        // The shadow vibrator keeps the last duration it was asked for: 150 ms for a heavy short
        // vibration, then 400 ms for a long one.
        assertEquals(150L, vibrator.milliseconds)
        assertEquals("vibrateLong:ok", applet.call("vibrateLong").getString("errMsg"))
        assertEquals(400L, vibrator.milliseconds)

        // With accessibility off, open is false.
        assertFalse(applet.call("checkIsOpenAccessibility").getBoolean("open"))
        val accessibility = shadowOf(activity.getSystemService(Context.ACCESSIBILITY_SERVICE) as AccessibilityManager)
        accessibility.setEnabled(true)
        accessibility.setEnabledAccessibilityServiceList(listOf(AccessibilityServiceInfo()))
        // A spoken-feedback service counts only with touch exploration on.
        assertFalse(applet.call("checkIsOpenAccessibility").getBoolean("open"))
        accessibility.setTouchExplorationEnabled(true)
        assertTrue(applet.call("checkIsOpenAccessibility").getBoolean("open"))
    }

    @Test
    fun accelerometerEvents() {
        val sensors = shadowOf(activity.getSystemService(Context.SENSOR_SERVICE) as SensorManager)
        // No accelerometer has been added yet, so start fails.
        assertEquals("startAccelerometer:fail", applet.call("startAccelerometer").getString("errMsg"))
        val sensor = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)
        sensors.addSensor(sensor)
        // Pausing and resuming before any start registers nothing.
        applet.controller.pause().resume()
        assertTrue(sensors.listeners.isEmpty())

        // The interval game is accepted, and the single registered listener is kept to check its
        // registration later.
        assertEquals("startAccelerometer:ok", applet.call("startAccelerometer", """{"interval":"game"}""").getString("errMsg"))
        val listener = sensors.listeners.single()
        fun shake() {
            sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, floatArrayOf(1f, 2f, 9.81f)).build())
            applet.idle()
        }
        shake()
        assertNull("no events before enable", applet.event("onAccelerometerChange"))
        // Start only registers the listener; readings reach the service after enableAccelerometer.
        assertEquals("enableAccelerometer:ok", applet.call("enableAccelerometer", """{"enable":true}""").getString("errMsg"))
        shake()
        // The raw 9.81 on z arrives as 0.981, a tenth of the reading.
        assertEquals(0.981, applet.event("onAccelerometerChange")!!.getDouble("z"), 0.001)

        applet.controller.pause()
        // Pause unregisters the started listener and resume registers it again.
        assertFalse(sensors.hasListener(listener))
        applet.controller.resume()
        assertTrue(sensors.hasListener(listener))
        assertEquals("stopAccelerometer:ok", applet.call("stopAccelerometer").getString("errMsg"))
        // A stopped sensor stays off across pause and resume.
        applet.controller.pause().resume()
        assertFalse(sensors.hasListener(listener))
    }

    @Test
    fun compassEvents() {
        val sensors = shadowOf(activity.getSystemService(Context.SENSOR_SERVICE) as SensorManager)
        val accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)
        val magnetic = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD)
        sensors.addSensor(accelerometer)
        // With only an accelerometer present, the compass can't start; it also needs the magnetic
        // field sensor.
        assertEquals("startCompass:fail", applet.call("startCompass").getString("errMsg"))
        sensors.addSensor(magnetic)
        assertEquals("startCompass:ok", applet.call("startCompass").getString("errMsg"))
        val listener: SensorEventListener = sensors.listeners.single()
        // One listener serves both sensors and is registered for the magnetic one as well.
        assertTrue(sensors.hasListener(listener, magnetic))
        assertEquals("enableCompass:ok", applet.call("enableCompass", """{"enable":true}""").getString("errMsg"))

        // Held flat: gravity down z, the field toward north (y) and down; then turned to face east.
        fun read(sensor: Sensor, vararg values: Float) {
            sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, values).build())
            applet.idle()
        }
        read(accelerometer, 0f, 0f, 9.81f)
        assertNull("no heading without a field reading", applet.event("onCompassChange"))
        read(magnetic, 0f, 20f, -40f)
        // A field along +y with the device flat gives a heading of 0.
        assertEquals(0.0, applet.event("onCompassChange")!!.getDouble("direction"), 0.5)
        read(magnetic, -20f, 0f, -40f)
        // A field along -x gives a heading of 90.
        assertEquals(90.0, applet.event("onCompassChange")!!.getDouble("direction"), 0.5)

        assertEquals("stopCompass:ok", applet.call("stopCompass").getString("errMsg"))
        applet.controller.pause().resume()
        // After stopCompass, pause and resume register no listener for either sensor.
        assertTrue(sensors.listeners.isEmpty())
    }
}
