/*
 * Extends the Nordic DFU library's base service so that its notifications open
 * SenstrokeDetailsActivity and, on Android O and later, so that it runs as a foreground service.
 * onCreate first lets the base class set itself up. It then registers a silent notification
 * channel through createNotificationChannel and promotes the service with a minimal ongoing
 * notification. onDestroy removes that notification before the base class tears down.
 */
package com.norlevik.standalonesenstrokeupdaterandroid.service

import android.annotation.TargetApi
import android.app.Activity
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.graphics.Color
import android.os.Build
import android.support.v4.app.NotificationCompat
import com.norlevik.standalonesenstrokeupdaterandroid.R
import com.norlevik.standalonesenstrokeupdaterandroid.ui.SenstrokeDetailsActivity
import no.nordicsemi.android.dfu.DfuBaseService

class SenstrokeDFUBaseService : DfuBaseService() {
    /**
     * The base service uses this class as the activity to open when its progress notification is
     * tapped.
     */
    override fun getNotificationTarget(): Class<out Activity> {
        return SenstrokeDetailsActivity::class.java
    }

    override fun onCreate() {
        super.onCreate()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val NOTIFICATION_ID = 101
            val channelId = createNotificationChannel("dfu", "dfu")
            val notification = NotificationCompat.Builder(this, channelId)
                    .setOngoing(true)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setPriority(NotificationCompat.PRIORITY_MIN)
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .build()

            // If the service was started with startForegroundService, this call must come soon
            // after start, or the system stops the service.
            startForeground(NOTIFICATION_ID, notification)

        }
    }
    @TargetApi(Build.VERSION_CODES.O)
    private fun createNotificationChannel(channelId: String, channelName: String): String {
        // This repeats the caller's guard so that the NotificationChannel API is only reached on O
        // and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // With IMPORTANCE_NONE, notifications on this channel are not shown to the user.
            val chan = NotificationChannel(channelId,
                    channelName, NotificationManager.IMPORTANCE_NONE)
            chan.lightColor = Color.BLUE
            chan.lockscreenVisibility = Notification.VISIBILITY_PRIVATE
            val service = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            service.createNotificationChannel(chan)
        }
        return channelId
    }
    override fun onDestroy() {
        // Passing true also removes the ongoing notification posted in onCreate.
        stopForeground(true)
        super.onDestroy()
    }
}
