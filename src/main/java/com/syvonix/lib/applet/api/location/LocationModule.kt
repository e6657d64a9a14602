/*
 * Exposes start, background start and stop location APIs to applets, gating each start on a
 * privacy scope and on Android location permissions before handing work to a LocationController
 * created on the first invoke. The backend is fixed in apis() as sdkType and passed into every
 * start call. Location fixes and errors go back to the applet as onLocationChange and
 * onLocationChangeError subscribe events, not through the API callback. Before a background start,
 * a broadcast round trip asks whether any other instance is already locating. Lifecycle hooks
 * register that receiver and pause, resume or stop the controller.
 */
package com.syvonix.lib.applet.api.location

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import com.syvonix.lib.applet.api.AppletApi
import com.syvonix.lib.applet.api.authDeny
import com.syvonix.lib.applet.api.disableAuthorized
import com.syvonix.lib.applet.api.fail
import com.syvonix.lib.applet.api.unauthorized
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.modules.applet_scope.AppletScopeManager
import com.syvonix.lib.applet.modules.applet_scope.ScopeRequest
import com.syvonix.lib.applet.modules.common.broadcastPermission
import com.syvonix.lib.applet.modules.permission.askForPermissions
import com.syvonix.lib.applet.sdk.location.CoordType
import com.syvonix.lib.applet.sdk.location.LocationCallback
import com.syvonix.lib.applet.sdk.location.model.Location
import com.syvonix.lib.applet.utils.MainHandler
import com.syvonix.xlog.FLog
import org.json.JSONObject
import java.util.Locale

class LocationModule(private val activity: FinAppHomeActivity) : AppletApi(activity) {

    private lateinit var locationManager: LocationController

    // "mapSdk" when the maps plugin implements location, "extSdk" when only the location plugin is present
    private var sdkType: String? = null

    /**
     * Incremented for each background check, so every round trip has its own id, which replies
     * carry back.
     */
    private var backgroundCheckCount = 0
    /**
     * Ids echoed back by other instances that were locating when asked; an entry is removed when
     * the check that sent it times out.
     */
    private val isLocationBackgroundTimesList by lazy { mutableListOf<Int>() }
    private val locationReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val sender = intent.getStringExtra("sender")
            when (intent.action) {
                "LocationModule.CHECK_LOCATION_BACKGROUND" -> {
                    // Answers only queries from other instances, and only while this one's
                    // controller exists and is locating; the reply is addressed to the asker
                    // through its sender id.
                    if (sender != this@LocationModule.sender && ::locationManager.isInitialized && locationManager.isLocating()) {
                        val times = intent.getIntExtra("times", 0)
                        context.sendBroadcast(
                            Intent("LocationModule.IS_LOCATION_BACKGROUND").apply {
                                putExtra("sender", sender)
                                putExtra("times", times)
                            },
                            broadcastPermission(activity)
                        )
                    }
                }
                "LocationModule.IS_LOCATION_BACKGROUND" -> {
                    // Keeps only replies to this instance's own queries; for example, a reply with
                    // times 3 marks check 3 as conflicting.
                    if (sender == this@LocationModule.sender) {
                        val times = intent.getIntExtra("times", 0)
                        isLocationBackgroundTimesList.add(times)
                    }
                }
            }
        }
    }

    /**
     * This module's hashCode as a string, used to tell instances apart in the broadcasts.
     */
    private val sender by lazy { hashCode().toString() }

    companion object {

        private const val TAG = "LocationModule"

        private const val BACKGROUND_CHECK_DELAY = 200L // 等待其他实例回应的时长

        private const val CHECK_LOCATION_BACKGROUND = "LocationModule.CHECK_LOCATION_BACKGROUND"
        private const val IS_LOCATION_BACKGROUND = "LocationModule.IS_LOCATION_BACKGROUND"
    }

    override fun apis(): Array<String> {
        // Checked on every call, with the maps plugin taking priority over the standalone location
        // plugin; when neither is found, sdkType stays null and no APIs are offered. The sdkType!!
        // in the start methods needs an earlier apis() call that found a backend.
        if (LocationClientFactory.isLocationSdkImplemented()) {
            sdkType = "mapSdk"
        } else if (LocationClientFactory.isLocationClientPresent()) {
            sdkType = "extSdk"
        }
        return if (sdkType != null) {
            arrayOf(
                "startLocationUpdate",
                "startLocationUpdateBackground",
                "stopLocationUpdate"
            )
        } else {
            emptyArray()
        }
    }

    override fun invoke(appId: String, event: String, param: JSONObject, callback: ICallback) {
        FLog.d(TAG, "invoke(event=$event, params=$param)")
        // Created on the first invoke, so lifecycle hooks that run before then skip the
        // controller.
        if (!::locationManager.isInitialized) {
            locationManager = LocationController()
        }
        when (event) {
            "startLocationUpdate" -> requestLocationScope(
                event,
                appId,
                false,
                callback
            ) {
                // The API callback succeeds at once; location fixes arrive later as subscribe
                // events.
                callback.onSuccess(null)
                startLocationUpdate(parseCoordType(param))
            }
            "startLocationUpdateBackground" -> requestLocationScope(
                event,
                appId,
                true,
                callback
            ) {
                // In the background case the permission grant is not enough, because the start
                // also waits for the check across instances.
                checkBackgroundConcurrency { isSuccess ->
                    if (isSuccess) {
                        callback.onSuccess(null)
                        startBackgroundLocation(parseCoordType(param))
                    } else {
                        fail(
                            callback, "reach max concurrent background count"
                        )
                    }
                }
            }
            "stopLocationUpdate" -> stopLocationUpdate(callback)
        }
    }

    override fun onCreate() {
        IntentFilter().apply {
            addAction(CHECK_LOCATION_BACKGROUND)
            addAction(IS_LOCATION_BACKGROUND)
        }.let {
            // Registered with the broadcast permission, so only senders holding it reach this
            // receiver.
            // Not exported: the instances are this app's own processes.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                activity.registerReceiver(locationReceiver, it, broadcastPermission(activity), null, Context.RECEIVER_NOT_EXPORTED)
            } else {
                activity.registerReceiver(locationReceiver, it, broadcastPermission(activity), null)
            }
        }
    }

    override fun onDestroy() {
        // Unregisters the receiver registered in onCreate, so onCreate must have run first or
        // Android throws IllegalArgumentException.
        activity.unregisterReceiver(locationReceiver)
        if (::locationManager.isInitialized) {
            locationManager.stopLocation(activity)
        }
    }

    override fun onPause() {
        if (::locationManager.isInitialized) {
            locationManager.pauseLocation(activity)
        }
    }

    override fun onResume() {
        if (::locationManager.isInitialized) {
            locationManager.resumeLocation(activity)
        }
    }

    /**
     * Same callback shape as startLocationUpdate but uses the controller's background start;
     * results and errors go to the same subscribe events.
     */
    private fun startBackgroundLocation(type: CoordType) {
        locationManager.startBackgroundLocation(
            sdkType!!,
            activity,
            type,
            object : LocationCallback {
                override fun onStartLocation() {}

                override fun onLocationResult(location: Location) {
                    notifyLocationChange(location)
                }

                override fun onFailure(errMsg: String?) {
                    FLog.d(TAG, "startLocationUpdateBackground failure: $errMsg")
                    notifyLocationError(errMsg)
                }
            }
        )
    }

    private fun parseCoordType(json: JSONObject): CoordType {
        // Any value other than wgs84, including a missing key, becomes gcj02; uppercasing then
        // gives the enum name, for example wgs84 becomes WGS84.
        val type = json.optString("type", "gcj02").let {
            when (it) {
                "wgs84" -> it
                else -> "gcj02"
            }
        }
        return CoordType.valueOf(type.uppercase(Locale.getDefault()))
    }

    private fun requestLocationScope(event: String, appId: String, background: Boolean, callback: ICallback, action: () -> Unit) {
        AppletScopeManager(context, appId).apply {
            val scope = ScopeRequest()
            // A background request asks for the background scope instead of the foreground one,
            // not in addition to it.
            if (background) {
                scope.addScope("scope.userLocationBackground")
            } else {
                scope.addScope("scope.userLocation")
            }
            // Declining the privacy scope ends in authDeny; agreeing still needs fine and coarse
            // location permission, and a denial or an applet-level ban on asking each produce a
            // different error before action can run.
            requestScope(scope) { isPrivacyAgreed ->
                if (isPrivacyAgreed) {
                    activity.askForPermissions(
                        "android.permission.ACCESS_FINE_LOCATION",
                        "android.permission.ACCESS_COARSE_LOCATION"
                    ).onGranted {
                        action()
                    }.onDenied {
                        FLog.d(TAG, "定位失败，未授予定位权限!")
                        unauthorized(callback, event, it)
                    }.onDisallowByApplet {
                        FLog.d(TAG, "定位失败，SDK设置了禁止主动发起运行时权限申请!")
                        disableAuthorized(callback, event)
                    }.go()
                } else {
                    authDeny(callback, event)
                }
            }
        }
    }

    private fun checkBackgroundConcurrency(callback: (isSuccess: Boolean) -> Unit) {
        // Pre-increment, so the first check uses 1 and ids never repeat within this instance.
        val times = ++backgroundCheckCount
        activity.sendBroadcast(Intent(CHECK_LOCATION_BACKGROUND).apply {
            putExtra("sender", sender)
            putExtra("times", times)
        }, broadcastPermission(activity))
        // After 200 ms, any reply with this id means another instance is locating; for example, if
        // check 2 gets a reply, the list holds 2 and the callback receives false.
        MainHandler.get().postDelayed({
            val isExists = isLocationBackgroundTimesList.contains(times)
            isLocationBackgroundTimesList.remove(times)
            callback(!isExists)
        }, BACKGROUND_CHECK_DELAY)
    }

    private fun startLocationUpdate(type: CoordType) {
        locationManager.startLocation(
            sdkType!!,
            activity,
            type,
            object : LocationCallback {
                override fun onStartLocation() {}

                override fun onLocationResult(location: Location) {
                    notifyLocationChange(location)
                }

                override fun onFailure(errMsg: String?) {
                    FLog.d(TAG, "startLocationUpdate failure: $errMsg")
                    notifyLocationError(errMsg)
                }
            })
    }

    private fun stopLocationUpdate(callback: ICallback) {
        // Hands the applet callback to the controller; this module does not answer it itself.
        locationManager.stopLocationUpdates(activity, callback)
    }

    private fun notifyLocationChange(location: Location) {
        val json = JSONObject()
        json.put("type", location.coordType)
        json.put("latitude", location.latitude)
        json.put("longitude", location.longitude)
        json.put("speed", location.speed)
        json.put("accuracy", location.accuracy)
        json.put("altitude", location.altitude)
        json.put("verticalAccuracy", location.verticalAccuracy)
        // horizontalAccuracy is filled from the same accuracy value as the accuracy field.
        json.put("horizontalAccuracy", location.accuracy)
        activity.notifyServiceSubscribeHandler("onLocationChange", json.toString(), 0)
    }

    private fun notifyLocationError(msg: String?) {
        val json = JSONObject()
        json.put("errMsg", msg)
        activity.notifyServiceSubscribeHandler("onLocationChangeError", json.toString(), 0)
    }
}
