/*
 * Runs as a foreground service with a low-importance, ongoing notification and holds one partial
 * wake lock only while KeepAliveController reports the wake-lock setting on. Each onStartCommand
 * recreates the channel, posts the notification again, then acquires or releases the lock to match
 * the current setting, and onDestroy releases it. The wakeLock field is the only state kept
 * between starts, so repeated starts do not stack locks.
 */
package dev.pages.tinypc

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.os.IBinder
import android.os.PowerManager

/**
 * Keeps TinyPC running in the foreground; KeepAliveController.sync starts it again on every sync,
 * so each start applies the wake-lock setting as it is now.
 */
class KeepAliveService : Service() {
    /**
     * Null whenever this service holds no lock; a non-null value was acquired here and is cleared
     * only by releaseWakeLock.
     */
    private var wakeLock: PowerManager.WakeLock? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(
            NotificationChannel(CHANNEL, "TinyPC", NotificationManager.IMPORTANCE_LOW)
        )
        val notification = Notification.Builder(this, CHANNEL)
            .setSmallIcon(android.R.drawable.ic_menu_info_details)
            .setContentTitle("TinyPC")
            .setContentText("TinyPC keeps running")
            .setOngoing(true)
            .build()
        startForeground(NOTIFICATION_ID, notification)
        if (KeepAliveController.isWakeLockEnabled(this)) {
            // Keeps a restart with the setting still on from acquiring a second lock over the one
            // already held.
            if (wakeLock == null) {
                wakeLock = (getSystemService(POWER_SERVICE) as PowerManager)
                    .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "TinyPC:keepAlive")
                    .apply { acquire() }
            }
        } else {
            releaseWakeLock()
        }
        // START_STICKY asks the system to recreate the service after it is killed, and that start
        // reads the saved setting again.
        return START_STICKY
    }

    override fun onDestroy() {
        releaseWakeLock()
        super.onDestroy()
    }

    private fun releaseWakeLock() {
        // The isHeld check skips release on a lock no longer held, and clearing the field lets a
        // later start acquire a fresh lock.
        wakeLock?.takeIf { it.isHeld }?.release()
        wakeLock = null
    }

    private companion object {
        const val CHANNEL = "keep_alive"
        const val NOTIFICATION_ID = 1
    }
}
