/*
 * Keeps at most one location client per controller and owns the usage notification and foreground
 * service tied to it. Both start methods first tear down any existing client through stopClient,
 * then wrap the caller's LocationCallback. The wrapper posts the notification keyed by
 * notificationId once the client reports it has started; in the background variant it also starts
 * the foreground service. pauseLocation, resumeLocation and the stop methods then adjust that
 * notification and service around the same client. That makes a stop after any start the call that
 * releases everything.
 */
package com.syvonix.lib.applet.api.location

import com.syvonix.lib.applet.api.fail
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.sdk.location.CoordType
import com.syvonix.lib.applet.sdk.location.FinAppLocationForegroundService
import com.syvonix.lib.applet.sdk.location.ILocationClient
import com.syvonix.lib.applet.sdk.location.LocationCallback
import com.syvonix.lib.applet.sdk.location.model.Location

internal class LocationController {
    /**
     * The single active client, or null after stopClient or before any start.
     */
    private var locationClient: ILocationClient? = null

    /**
     * Set to true only by startBackgroundLocation and cleared by every stopClient, so after
     * startLocation isLocating reports false.
     */
    private var usingLocation = false

    /**
     * This controller's identity hash, used both to post and to cancel its usage notification. Two
     * controllers therefore do not cancel each other's notification.
     */
    private val notificationId = hashCode()

    fun startLocation(
        locationClientFrom: String,
        activity: FinAppHomeActivity,
        coordType: CoordType,
        callback: LocationCallback
    ) {
        // Destroys the previous client first, cancelling its notification and stopping the service
        // if that client allowed background. Without this, the old client would keep running after
        // being replaced.
        stopClient(activity)
        val callbackInner = object : LocationCallback {
            override fun onStartLocation() {
                // The notification appears only when the client reports that it has started, not
                // when it is created.
                activity.notifyUsingLocation(notificationId)
                callback.onStartLocation()
            }

            override fun onFailure(msg: String) {
                callback.onFailure(msg)
            }

            override fun onLocationResult(location: Location) {
                callback.onLocationResult(location)
            }
        }
        // "extSdk" (the location plugin alone) builds its client directly; the maps plugin
        // ("mapSdk") builds it through its utils.
        locationClient = if (locationClientFrom == "extSdk") {
            LocationClientFactory.createLocationClientDirect(
                activity = activity,
                enableBackground = false,
                singleShot = false,
                fromUser = true,
                coordType = coordType,
                callback = callbackInner
            )
        } else {
            LocationClientFactory.createLocationClientViaUtils(
                activity = activity,
                enableBackground = false,
                singleShot = false,
                fromUser = true,
                coordType = coordType,
                callback = callbackInner
            )
        }

        // The client starts only after the field is set, so callbacks and later pause, resume or
        // stop calls all act on the same instance.
        locationClient?.startLocation()
    }

    fun startBackgroundLocation(
        locationClientFrom: String,
        activity: FinAppHomeActivity,
        coordType: CoordType,
        callback: LocationCallback
    ) {
        stopClient(activity)
        // Set after stopClient, which would otherwise reset it to false.
        usingLocation = true
        val callbackInner = object : LocationCallback {
            override fun onStartLocation() {
                activity.notifyUsingLocation(notificationId)
                callback.onStartLocation()

                // Started after the caller has been notified, and only for background clients;
                // stopClient stops it again only when the client allows background.
                FinAppLocationForegroundService.start(activity)
            }

            override fun onFailure(msg: String) {
                callback.onFailure(msg)
            }

            override fun onLocationResult(location: Location) {
                callback.onLocationResult(location)
            }
        }
        // Same factory choice as in startLocation, but with enableBackground = true, which makes
        // stopClient and resumeLocation manage the foreground service.
        this.locationClient = if (locationClientFrom == "extSdk") {
            LocationClientFactory.createLocationClientDirect(
                activity = activity,
                enableBackground = true,
                singleShot = false,
                fromUser = true,
                coordType = coordType,
                callback = callbackInner
            )
        } else {
            LocationClientFactory.createLocationClientViaUtils(
                activity = activity,
                enableBackground = true,
                singleShot = false,
                fromUser = true,
                coordType = coordType,
                callback = callbackInner
            )
        }
        this.locationClient?.startLocation()
    }

    fun resumeLocation(activity: FinAppHomeActivity) {
        // When a client is started and allows background, both checks can pass, so the
        // notification is posted twice with the same id.
        locationClient?.let { client ->
            if (client.resume()) {
                activity.notifyUsingLocation(notificationId)
            }
            //如果定位已经在后台了,则Resume前台的定位并不会去取消这个已经在后台的定位
            //需要处理同一个定位处于前台和后台时状态和通知的问题
            if (client.getAllowBackground() && client.isStarted()) {
                activity.notifyUsingLocation(notificationId)
                FinAppLocationForegroundService.start(activity)
            }
        }
    }

    /**
     * Reports only the background flag, not whether a client currently exists or is paused.
     */
    fun isLocating() = usingLocation

    fun stopLocation(
        activity: FinAppHomeActivity
    ) {
        stopClient(activity)
    }

    /**
     * Pauses without destroying, so the client stays in place and resumeLocation can restart it.
     * usingLocation and the foreground service are left unchanged.
     */
    fun pauseLocation(activity: FinAppHomeActivity) {
        locationClient?.let {
            it.pause()
            activity.cancelUsing(notificationId)
        }
    }

    /**
     * Fails with a message when no client exists. Otherwise it stops the client and succeeds with
     * a null result.
     */
    fun stopLocationUpdates(
        activity: FinAppHomeActivity,
        callback: ICallback
    ) {
        if (locationClient == null) {
            fail(callback, "location update not enabled")
        } else {
            stopClient(activity)
            callback.onSuccess(null)
        }
    }

    /**
     * Also safe with no client: it only clears the flag and the null field. The service is stopped
     * only for a client that allowed background, matching where it was started.
     */
    private fun stopClient(activity: FinAppHomeActivity) {
        usingLocation = false
        locationClient?.let {
            it.destroy()
            activity.cancelUsing(notificationId)

            if (it.getAllowBackground()) {
                FinAppLocationForegroundService.stop(activity)
            }
        }
        locationClient = null
    }

}
