/*
 * Detects at runtime whether a standalone location plugin or a maps plugin with location support
 * is present, and builds an ILocationClient from either one. It uses reflection only, so this
 * module compiles without either plugin. The create methods let ClassNotFoundException escape, so
 * callers check presence first.
 */
package com.syvonix.lib.applet.api.location

import android.content.Context
import com.syvonix.lib.applet.sdk.location.CoordType
import com.syvonix.lib.applet.sdk.location.ILocationClient
import com.syvonix.lib.applet.sdk.location.LocationCallback

/**
 * LocationClient 工厂
 */
object LocationClientFactory {

    /**
     * 判断是否集成了定位插件
     */
    fun isLocationClientPresent() = try {
        // The class is loaded only to test that it exists, and a missing class is the only failure
        // mapped to false.
        Class.forName("com.syvonix.mop.plugins.modules.location.LocationClient")
        true
    } catch (e: ClassNotFoundException) {
        false
    }

    /**
     * Asks a static method of the maps plugin whether it implements location; only a missing class
     * or method yields false, and other reflection errors propagate.
     */
    fun isLocationSdkImplemented() = try {
        Class.forName("com.syvonix.mop.plugins.maps.location.LocationUtils")
            .getDeclaredMethod("isImplementationLocationSdk")
            .invoke(null) as Boolean
    } catch (e: ClassNotFoundException) {
        false
    } catch (e: NoSuchMethodException) {
        false
    }

    fun createLocationClientDirect(
        activity: Context, enableBackground: Boolean, singleShot: Boolean, fromUser: Boolean,
        coordType: CoordType, callback: LocationCallback
    ): ILocationClient {
        // Boolean::class.java is the primitive boolean type, so this matches a constructor with
        // three primitive booleans in exactly this order.
        return (Class.forName("com.syvonix.mop.plugins.modules.location.LocationClient").getDeclaredConstructor(
            Context::class.java,
            Boolean::class.java,
            Boolean::class.java,
            Boolean::class.java,
            CoordType::class.java,
            LocationCallback::class.java
        ).newInstance(
            activity, enableBackground, singleShot, fromUser, coordType, callback)
                ) as ILocationClient
    }

    fun createLocationClientViaUtils(
        activity: Context, enableBackground: Boolean, singleShot: Boolean, fromUser: Boolean,
        coordType: CoordType, callback: LocationCallback
    ): ILocationClient {
        // The null receiver means a static method is invoked; a result that is not an
        // ILocationClient fails the cast with ClassCastException.
        return (Class.forName("com.syvonix.mop.plugins.maps.location.LocationUtils").getDeclaredMethod(
            "createLocationClient",
            Context::class.java,
            Boolean::class.java,
            Boolean::class.java,
            Boolean::class.java,
            CoordType::class.java,
            LocationCallback::class.java
        ).invoke(null,
            activity, enableBackground, singleShot, fromUser, coordType, callback)
                ) as ILocationClient
    }
}
