/*
 * Callback for hearing the connection state and the network type.
 */
package com.syvonix.lib.applet.utils

interface NetworkStateListener {

    fun onNetworkChanged(isConnected: Boolean, networkType: String)
}
