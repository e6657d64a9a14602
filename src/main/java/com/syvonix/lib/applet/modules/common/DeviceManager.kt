package com.syvonix.lib.applet.modules.common

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import android.provider.Settings
import android.telephony.TelephonyManager
import java.net.NetworkInterface
import java.util.UUID

/** The device's identifiers, as far as the app may read them. */
class DeviceManager(private val context: Context) {

    /** The Android id, or a random id kept in the app's preferences when there is none. */
    fun getDeviceId(): String = getAndroidId().ifBlank {
        val prefs = context.getSharedPreferences("fin_applet_device", Context.MODE_PRIVATE)
        prefs.getString("deviceId", null) ?: UUID.randomUUID().toString().also { prefs.edit().putString("deviceId", it).apply() }
    }

    @SuppressLint("HardwareIds")
    fun getAndroidId(): String =
        Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID).orEmpty()

    /** Empty where the app may not read it. */
    @SuppressLint("HardwareIds", "MissingPermission")
    fun getImei(): String = try {
        val manager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        (if (Build.VERSION.SDK_INT >= 26) manager.imei else manager.deviceId).orEmpty()
    } catch (e: Exception) {
        ""
    }
}

fun getAndroidSystemVersion(): String = Build.VERSION.RELEASE

object NetworkUtils {

    @SuppressLint("MissingPermission")
    fun isNetworkConnected(context: Context): Boolean = try {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as android.net.ConnectivityManager
        manager.activeNetworkInfo?.isConnected == true
    } catch (e: Exception) {
        false
    }

    /** "wifi", "4g"-style mobile names, "none" or "unknown". */
    @SuppressLint("MissingPermission")
    fun getNetworkType(context: Context): String? = try {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as android.net.ConnectivityManager
        val info = manager.activeNetworkInfo
        when {
            info == null || !info.isConnected -> "none"
            info.type == android.net.ConnectivityManager.TYPE_WIFI -> "wifi"
            info.type == android.net.ConnectivityManager.TYPE_MOBILE -> "mobile"
            else -> "unknown"
        }
    } catch (e: Exception) {
        null
    }

    /** The first IPv4 address of the device that is not loopback. */
    fun getIpAddress(): String? = try {
        NetworkInterface.getNetworkInterfaces().toList().flatMap { it.inetAddresses.toList() }
            .firstOrNull { !it.isLoopbackAddress && it is java.net.Inet4Address }?.hostAddress
    } catch (e: Exception) {
        null
    }
}
