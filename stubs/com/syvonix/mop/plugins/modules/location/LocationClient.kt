// Stand-in for the location plugin (com.syvonix.mop.plugins.modules.location) that a host adds to
// the SDK and that no registry serves: the client the SDK builds by reflection, here on Android's
// LocationManager, reporting WGS84 or GCJ02 coordinates.
package com.syvonix.mop.plugins.modules.location

import android.annotation.SuppressLint
import android.content.Context
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Looper
import com.syvonix.lib.applet.sdk.location.CoordType
import com.syvonix.lib.applet.sdk.location.ILocationClient
import com.syvonix.lib.applet.sdk.location.LocationCallback
import com.syvonix.lib.applet.sdk.location.model.Location
import java.util.Locale
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Requests updates from the first enabled provider, GPS before network, every second on the main
 * looper, and reports start only if that request succeeds. Each fix is shifted when GCJ02 is asked
 * and the point lies inside the box, then handed to the callback, after which a single-shot client
 * drops its updates. pause drops updates only for a started client without background use, and
 * resume requests again only after such a pause.
 */
class LocationClient(
    context: Context,
    private val enableBackground: Boolean,
    private val singleShot: Boolean,
    @Suppress("UNUSED_PARAMETER") fromUser: Boolean,
    private val coordType: CoordType,
    private val callback: LocationCallback
) : ILocationClient, LocationListener {

    private val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    private var started = false
    private var paused = false

    override fun startLocation() {
        if (request()) {
            started = true
            callback.onStartLocation()
        }
    }

    @SuppressLint("MissingPermission")
    private fun request(): Boolean {
        val provider = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
            .firstOrNull { manager.isProviderEnabled(it) }
        if (provider == null) {
            callback.onFailure("location service is off")
            return false
        }
        return try {
            manager.requestLocationUpdates(provider, 1000L, 0f, this, Looper.getMainLooper())
            true
        } catch (e: SecurityException) {
            callback.onFailure(e.message)
            false
        }
    }

    override fun onLocationChanged(location: android.location.Location) {
        var latitude = location.latitude
        var longitude = location.longitude
        if (coordType == CoordType.GCJ02 && longitude in 72.004..137.8347 && latitude in 0.8293..55.8271) {
            // The published WGS84 to GCJ02 offset (Krasovsky ellipsoid); outside China none applies.
            val x = longitude - 105.0
            val y = latitude - 35.0
            val common = (20 * sin(6 * x * PI) + 20 * sin(2 * x * PI)) * 2 / 3 + 0.1 * x * y
            val dLat = -100 + 2 * x + 3 * y + 0.2 * y * y + 0.2 * sqrt(abs(x)) + common +
                (20 * sin(y * PI) + 40 * sin(y / 3 * PI)) * 2 / 3 + (160 * sin(y / 12 * PI) + 320 * sin(y * PI / 30)) * 2 / 3
            val dLng = 300 + x + 2 * y + 0.1 * x * x + 0.1 * sqrt(abs(x)) + common +
                (20 * sin(x * PI) + 40 * sin(x / 3 * PI)) * 2 / 3 + (150 * sin(x / 12 * PI) + 300 * sin(x / 30 * PI)) * 2 / 3
            val radLat = latitude / 180 * PI
            val magic = 1 - EE * sin(radLat) * sin(radLat)
            latitude += dLat * 180 / ((A * (1 - EE)) / (magic * sqrt(magic)) * PI)
            longitude += dLng * 180 / (A / sqrt(magic) * cos(radLat) * PI)
        }
        val verticalAccuracy = if (Build.VERSION.SDK_INT >= 26 && location.hasVerticalAccuracy()) location.verticalAccuracyMeters else 0f
        callback.onLocationResult(Location(coordType.name.lowercase(Locale.ROOT), latitude, longitude,
            location.speed, location.accuracy, location.altitude, verticalAccuracy))
        if (singleShot) {
            destroy()
        }
    }

    override fun onProviderDisabled(provider: String) {
        callback.onFailure("location service is off")
    }

    override fun pause() {
        if (started && !enableBackground && !paused) {
            manager.removeUpdates(this)
            paused = true
        }
    }

    override fun resume(): Boolean {
        if (!paused) return false
        paused = false
        return request()
    }

    override fun destroy() {
        manager.removeUpdates(this)
        started = false
        paused = false
    }

    override fun getAllowBackground() = enableBackground

    override fun isStarted() = started

    private companion object {
        const val A = 6378245.0
        const val EE = 0.00669342162296594323
    }
}
