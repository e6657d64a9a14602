package com.syvonix.lib.applet.utils

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest

/** What network the device is on, and a way to reach the cellular one. */
object NetworkHelper {

    private fun hasTransport(context: Context, transport: Int): Boolean {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        return manager.getNetworkCapabilities(manager.activeNetwork)?.hasTransport(transport) == true
    }

    fun isWifi(context: Context) = hasTransport(context, NetworkCapabilities.TRANSPORT_WIFI)

    fun isCellular(context: Context) = hasTransport(context, NetworkCapabilities.TRANSPORT_CELLULAR)

    /** Hands the cellular network, once it is available, or null where the system has none for us. */
    fun requestCellularNetwork(context: Context, onResult: (Network?) -> Unit) {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val request = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
            .build()
        manager.requestNetwork(request, object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                manager.unregisterNetworkCallback(this)
                onResult(network)
            }

            override fun onUnavailable() {
                onResult(null)
            }
        }, 10_000)
    }
}
