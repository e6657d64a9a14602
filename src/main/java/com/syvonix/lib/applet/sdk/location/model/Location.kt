package com.syvonix.lib.applet.sdk.location.model

/** One position: [coordType] "wgs84" or "gcj02"; metres, metres per second. */
data class Location(
    val coordType: String,
    val latitude: Double,
    val longitude: Double,
    val speed: Float,
    val accuracy: Float,
    val altitude: Double,
    val verticalAccuracy: Float
)
