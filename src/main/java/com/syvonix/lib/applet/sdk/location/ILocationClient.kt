package com.syvonix.lib.applet.sdk.location

/**
 * A location source a location plugin provides. It reports through the [LocationCallback] it was
 * created with.
 */
interface ILocationClient {

    fun startLocation()

    /** Stops updates while the host is away, unless the client may locate in the background. */
    fun pause()

    /** Restarts updates that [pause] stopped; true if it did. */
    fun resume(): Boolean

    fun destroy()

    fun getAllowBackground(): Boolean

    fun isStarted(): Boolean
}
