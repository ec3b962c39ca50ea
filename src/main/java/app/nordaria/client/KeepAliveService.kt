package app.nordaria.client

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.os.PowerManager
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat

/**
 * Foreground service that keeps the process alive while online so incoming calls can still be
 * received. It shows a low-importance notification and holds a partial wake-lock.
 */
class KeepAliveService : Service() {

    private var wakeLock: PowerManager.WakeLock? = null

    /**
     * On Android O+ the notification uses CHANNEL_ID, so the channel must exist before
     * promoteToForeground posts it. The wake-lock taken here is released only in onDestroy.
     */
    override fun onCreate() {
        super.onCreate()
        ensureChannel()
        acquireWakeLock()
        promoteToForeground()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // START_STICKY so the OS restarts us if killed.
        promoteToForeground()
        return START_STICKY
    }

    override fun onDestroy() {
        // Release only while held. The lock is not reference-counted, so one release frees it
        // however many acquire calls ran.
        wakeLock?.let { if (it.isHeld) it.release() }
        wakeLock = null
        @Suppress("DEPRECATION")
        stopForeground(STOP_FOREGROUND_REMOVE)
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    private fun acquireWakeLock() {
        // Without this guard a second call would replace a held lock, and that lock could then
        // never be released.
        if (wakeLock?.isHeld == true) return
        val pm = getSystemService(Context.POWER_SERVICE) as? PowerManager ?: return
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "nordaria:online").apply {
            // No ref-counting — we manage a single instance for the whole keep-alive lifetime.
            setReferenceCounted(false)
            acquire() // no timeout: released in onDestroy
        }
    }

    private fun ensureChannel() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val nm = getSystemService(NotificationManager::class.java) ?: return
        // Once a channel exists, later calls with the same ID cannot change its importance or
        // sound. Changing those needs a new CHANNEL_ID.
        val channel = NotificationChannel(
            CHANNEL_ID, "\u5728\u7ebf\u63a5\u5355",
            NotificationManager.IMPORTANCE_LOW,
        ).apply {
            description = "\u4e3b\u64ad\u4e0a\u7ebf\u63a5\u5355\u65f6\u4fdd\u6301\u8fdb\u7a0b\u5728\u524d\u53f0\uff0c\u4ee5\u4fbf\u63a5\u6536\u6765\u7535"
            setShowBadge(false)
            enableVibration(false)
            setSound(null, null)
            lockscreenVisibility = Notification.VISIBILITY_PUBLIC
        }
        nm.createNotificationChannel(channel)
    }

    /**
     * This runs from onCreate and from every onStartCommand. Reusing NOTIFICATION_ID replaces the
     * posted notification, and setOnlyAlertOnce with setSilent keeps the re-posts quiet.
     */
    private fun promoteToForeground() {
        val notif = buildNotification()
        // On Android 14+ the service must declare these types in the manifest and hold the
        // matching camera and microphone permissions, or startForeground throws.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            // Android 14+ requires an explicit foreground service type matching the manifest.
            // A sticky restart in the background may not take the camera or microphone type, so
            // the service stops there instead of crashing; the next start from the app promotes it.
            try {
                ServiceCompat.startForeground(
                    this, NOTIFICATION_ID, notif,
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA or
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE,
                )
            } catch (e: RuntimeException) {
                stopSelf()
            }
        } else {
            @Suppress("DEPRECATION")
            startForeground(NOTIFICATION_ID, notif)
        }
    }

    private fun buildNotification(): Notification {
        val tapIntent = Intent(this, MainActivity::class.java).apply {
            // Brings an existing MainActivity to the front instead of stacking a new one.
            flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        // Android 12+ targets require FLAG_IMMUTABLE. Request code 0 with FLAG_UPDATE_CURRENT
        // reuses one PendingIntent across rebuilds.
        val pending = PendingIntent.getActivity(
            this, 0, tapIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("NordaRia \u5728\u7ebf\u63a5\u5355")
            .setContentText("\u524d\u53f0\u670d\u52a1\u4fdd\u6d3b\u4e2d\uff0c\u53ef\u63a5\u6536\u6765\u7535")
            .setSmallIcon(R.drawable.ic_stat_keep_alive)
            .setContentIntent(pending)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setSilent(true)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build()
    }

    companion object {
        const val CHANNEL_ID = "nordaria.online.quiet"
        private const val NOTIFICATION_ID = 1001
    }
}
