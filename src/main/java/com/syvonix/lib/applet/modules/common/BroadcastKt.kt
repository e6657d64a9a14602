package com.syvonix.lib.applet.modules.common

import android.content.Context

/** The permission the SDK's broadcasts between host and applet carry, declared by the app. */
fun broadcastPermission(context: Context) = "${context.packageName}.permission.APPLET_BROADCAST"
