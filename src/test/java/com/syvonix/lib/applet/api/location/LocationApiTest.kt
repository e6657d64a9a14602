/*
 * Drives a running applet's location calls under Robolectric and checks what the page receives.
 * Each call goes in through the service bridge with callback id "7", and the looper is idled. The
 * scope dialog is answered when one is expected. Location fixes are then fed through the shadow
 * LocationManager, and the answers and onLocationChange events the applet sends back are read.
 * Permissions must be granted before a start. The scope decision from the first start in a test is
 * what later starts rely on to skip the dialog.
 */
package com.syvonix.lib.applet.api.location

import android.Manifest
import android.app.AlertDialog
import android.app.NotificationManager
import android.content.Context
import android.location.Location
import android.location.LocationManager
import com.syvonix.lib.applet.Harness
import com.syvonix.lib.applet.api.RunningApplet
import com.syvonix.lib.applet.sdk.location.FinAppLocationForegroundService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class LocationApiTest {

    /**
     * JUnit builds a new instance for each test, so every test gets its own applet; the shadows
     * below hang off its activity.
     */
    private val applet = RunningApplet()
    private val activity = applet.activity
    /**
     * The shadow location manager feeds fixes with simulateLocation and can switch device location
     * off with setLocationEnabled.
     */
    private val locations = shadowOf(activity.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
    /**
     * Counts the notifications the SDK posts while updates run.
     */
    private val notifications = shadowOf(activity.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)

    @After
    fun stop() = applet.stop()

    /** Starts [event]; the user answers the scope dialog if one shows. */
    private fun start(event: String, params: String, allowScope: Boolean? = true) {
        // The callback id "7" is the one applet.answer() reads back later.
        Harness.serviceBridge(activity).invoke(event, params, "7")
        applet.idle()
        // Passing null skips the dialog lookup, for starts where the scope decision is already
        // remembered and no dialog is expected.
        if (allowScope != null) {
            val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
            // The positive button allows the scope and the negative one refuses it.
            dialog.getButton(if (allowScope) AlertDialog.BUTTON_POSITIVE else AlertDialog.BUTTON_NEGATIVE).performClick()
            // Idles again so the work that follows the click runs before the caller asserts.
            applet.idle()
        }
    }

    private fun moveTo(latitude: Double, longitude: Double) {
        locations.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            this.latitude = latitude
            this.longitude = longitude
            // This accuracy of 5 comes back as 5.0 in the change event.
            accuracy = 5f
            time = System.currentTimeMillis()
        })
        // Idles so the listener delivers the fix to the page before the caller reads the event.
        applet.idle()
    }

    @Test
    fun locationUpdatesAndStop() {
        // Both location permissions are granted ahead, so no system prompt interrupts the start.
        shadowOf(applet.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        start("startLocationUpdate", """{"type":"wgs84"}""")
        assertEquals("startLocationUpdate:ok", applet.answer().getString("errMsg"))
        // Exactly one notification shows while updates run; pausing and stopping both remove it.
        assertEquals(1, notifications.allNotifications.size)

        moveTo(39.9, 116.4)
        val change = applet.event("onLocationChange")!!
        assertEquals("wgs84", change.getString("type"))
        assertEquals(39.9, change.getDouble("latitude"), 1e-9)
        assertEquals(5.0, change.getDouble("accuracy"), 1e-6)

        // A restart in gcj02 replaces the client; the scope is remembered, so no dialog.
        start("startLocationUpdate", "{}", allowScope = null)
        moveTo(39.9, 116.4)
        val gcj = applet.event("onLocationChange")!!
        assertEquals("gcj02", gcj.getString("type"))
        // With params {} the type defaults to gcj02, and the longitude differs from the raw 116.4
        // by more than 1e-4, so a conversion was applied. The wgs84 fix above came back unchanged.
        assertNotEquals(116.4, gcj.getDouble("longitude"), 1e-4)

        // Paused, the client stops; resumed, it runs again.
        applet.controller.pause()
        // Pausing the host removes the notification along with the client.
        assertTrue(notifications.allNotifications.isEmpty())
        moveTo(40.0, 116.0)
        // The fix at 40.0 sent while paused gives no new event, so the last event still sits near
        // 39.9. The 0.01 tolerance absorbs the gcj02 offset.
        assertEquals(39.9, applet.event("onLocationChange")!!.getDouble("latitude"), 0.01)
        applet.controller.resume()
        moveTo(40.0, 116.0)
        // After resume, fixes produce events again, still in the gcj02 type set by the restart.
        assertEquals("gcj02", applet.event("onLocationChange")!!.getString("type"))

        assertEquals("stopLocationUpdate:ok", applet.call("stopLocationUpdate").getString("errMsg"))
        assertTrue(notifications.allNotifications.isEmpty())
        // A second stop fails, since nothing is running.
        assertEquals("location update not enabled", applet.call("stopLocationUpdate").getString("errMsg"))
    }

    @Test
    fun backgroundLocationKeepsAForegroundService() {
        shadowOf(applet.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        // The background variant starts the same way, with the scope allowed.
        start("startLocationUpdateBackground", "{}")
        // No other instance answers the check within its wait.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(250))
        assertEquals("startLocationUpdateBackground:ok", applet.answer().getString("errMsg"))
        val service = FinAppLocationForegroundService::class.java.name
        // The last service the activity started is the foreground location service.
        assertEquals(service, shadowOf(activity).allStartedServices.last().component!!.className)

        // A background client keeps running while the host is away.
        applet.controller.pause()
        moveTo(31.2, 121.5)
        // Unlike the plain client, which stopped on pause, this one still sends events while the
        // host is paused.
        assertEquals("gcj02", applet.event("onLocationChange")!!.getString("type"))

        applet.controller.resume()
        assertEquals("stopLocationUpdate:ok", applet.call("stopLocationUpdate").getString("errMsg"))
        // Stopping updates also stops the foreground service.
        assertEquals(service, shadowOf(activity).nextStoppedService.component!!.className)
    }

    @Test
    fun refusalsAnswerAsTheyArise() {
        // The user refuses the scope: auth deny, and it is remembered.
        start("startLocationUpdate", "{}", allowScope = false)
        // The negative button gives the auth deny failure as the call's answer.
        assertEquals("startLocationUpdate:fail auth deny", applet.answer().getString("errMsg"))
        // No dialog shows the second time; the remembered refusal answers at once.
        start("startLocationUpdate", "{}", allowScope = null)
        assertEquals("startLocationUpdate:fail auth deny", applet.answer().getString("errMsg"))

        // Scope allowed, the system permission refused.
        start("startLocationUpdateBackground", "{}")
        shadowOf(activity.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true)
        // Refusing the system request, with a rationale allowed, gives a failure whose message
        // starts with the text below; lastScript is printed if it doesn't.
        applet.answerPermissions(false)
        assertTrue(applet.lastScript(), applet.answer().getString("errMsg")
            .startsWith("startLocationUpdateBackground:fail system permission denied"))

        // Granted, but location is off on the device: the change error event.
        shadowOf(applet.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        locations.setLocationEnabled(false)
        // The scope was allowed by the previous start, so no dialog is expected.
        start("startLocationUpdateBackground", "{}", allowScope = null)
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(250))
        // With location off, the failure arrives as an onLocationChangeError event rather than in
        // the call's answer.
        assertEquals("location service is off", applet.event("onLocationChangeError")!!.getString("errMsg"))
    }
}
