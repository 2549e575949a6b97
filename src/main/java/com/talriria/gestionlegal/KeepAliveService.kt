/*
 * Keeps the app process alive with a foreground service whose only work is posting an ongoing,
 * low-priority notification; it offers no binding. The companion's iniciar starts it through the
 * application context and detener stops it, and both ignore any exception. onCreate registers the
 * notification channel if needed, builds a notification whose tap returns to MainActivity, and
 * calls startForeground.
 */
package com.talriria.gestionlegal

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import androidx.core.app.NotificationCompat

/**
 * Servicio en primer plano (foreground service) con una notificacion
 * permanente, que mantiene vivo el proceso de la app mientras la
 * sesion sigue abierta.
 */
class KeepAliveService : Service() {

    override fun onCreate() {
        super.onCreate()
        val nm = getSystemService(NotificationManager::class.java)
        // The check keeps the channel from being recreated on every start. A channel that already
        // exists keeps the importance it was first given.
        if (nm.getNotificationChannel(CHANNEL) == null) {
            nm.createNotificationChannel(
                NotificationChannel(CHANNEL, "Gestion Legal activo",
                    NotificationManager.IMPORTANCE_LOW).apply {
                    setShowBadge(false)
                }
            )
        }
        // FLAG_IMMUTABLE is required for PendingIntents on recent Android versions. SINGLE_TOP
        // reuses MainActivity when it is already on top instead of stacking a new copy.
        val pi = PendingIntent.getActivity(
            this, 1,
            Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val n: Notification = NotificationCompat.Builder(this, CHANNEL)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle("Gestion Legal")
            .setContentText("La sesion sigue abierta. " +
                    "Los avisos se mostraran aunque cambie de app.")
            .setOngoing(true)
            .setContentIntent(pi)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build()
        // A service launched with startForegroundService must call startForeground soon after.
        // Doing it in onCreate meets that limit before onStartCommand runs.
        startForeground(ID, n)
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // START_STICKY: si el sistema mata el servicio, lo recrea
        // sin necesidad de una nueva peticion explicita.
        return START_STICKY
    }

    companion object {
        private const val CHANNEL = "gestionlegal_sesion"
        private const val ID = 71

        fun iniciar(ctx: Context) {
            val app = ctx.applicationContext
            // startForegroundService can throw when the app may not start a foreground service at
            // that moment. The exception is swallowed, so the caller gets no signal that the start
            // failed.
            try { app.startForegroundService(Intent(app, KeepAliveService::class.java)) } catch (_: Exception) {}
        }

        fun detener(ctx: Context) {
            try { ctx.applicationContext.stopService(Intent(ctx.applicationContext, KeepAliveService::class.java)) } catch (_: Exception) {}
        }
    }
}
