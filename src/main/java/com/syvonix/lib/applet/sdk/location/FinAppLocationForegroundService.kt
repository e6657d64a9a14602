/*
 * Keeps location work running while the app is in the background, through a started service that
 * shows a low-importance ongoing notification and puts itself in the foreground. Callers use start
 * and stop from the companion. onStartCommand builds the notification, creating its channel on
 * Android O and later, then calls startForeground. From Android Q it passes the location service
 * type.
 */
package com.syvonix.lib.applet.sdk.location

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.syvonix.lib.applet.R

/** Keeps the applet's process in the foreground while it locates in the background. */
class FinAppLocationForegroundService : Service() {

    /**
     * Returning null means the service cannot be bound, so it can only be started and stopped.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val notification = notification(this, getString(R.string.fin_applet_location_background))
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // From Android Q a foreground service that uses location declares that type, and the
            // type must also be declared for the service in the manifest.
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION)
        } else {
            startForeground(NOTIFICATION_ID, notification)
        }
        // With START_NOT_STICKY the system does not recreate the service after killing the
        // process, so start must be called again.
        return START_NOT_STICKY
    }

    companion object {
        /**
         * Every start reuses this id, so a second start replaces the one notification instead of
         * adding another.
         */
        private const val NOTIFICATION_ID = 0x10C
        private const val CHANNEL_ID = "fin_applet_location"

        fun start(context: Context) {
            // On Android O and later a service started this way must call startForeground within a
            // few seconds, and onStartCommand does so.
            ContextCompat.startForegroundService(context, Intent(context, FinAppLocationForegroundService::class.java))
        }

        fun stop(context: Context) {
            // Stopping the service also removes its foreground notification.
            context.stopService(Intent(context, FinAppLocationForegroundService::class.java))
        }

        /** The ongoing notification that tells the user location is in use. */
        fun notification(context: Context, text: String): Notification {
            // Channels exist only from Android O. Creating a channel that already exists updates
            // it rather than duplicating it, so every call may do this.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val channel = NotificationChannel(CHANNEL_ID, context.getString(R.string.fin_applet_location_channel),
                    NotificationManager.IMPORTANCE_LOW)
                context.getSystemService(NotificationManager::class.java)?.createNotificationChannel(channel)
            }
            // The title is the app's label. setOngoing keeps the user from swiping the
            // notification away while location is in use.
            return NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_menu_mylocation)
                .setContentTitle(context.applicationInfo.loadLabel(context.packageManager))
                .setContentText(text)
                .setOngoing(true)
                .build()
        }
    }
}
