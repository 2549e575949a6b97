package com.talriria.gestionlegal

import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

/**
 * Agenda, muestra y maneja los avisos del sistema de alarmas.
 *
 * - [programar]      alarmas exactas (full-screen) + 1 repaso a los 15 min.
 * - [mostrarPendientes] notifica el primer aviso pendiente y lanza la pantalla
 *   de aviso si el usuario no está mirando la app.
 * - [confirmarYSeguir] confirma el vencido y, tras una pausa, vuelve a mostrar
 *   el siguiente pendiente.
 */
object AlertScheduler {

    const val CHANNEL = "gestionlegal_avisos"
    const val ACTION_AVISO = "com.talriria.gestionlegal.AVISO"
    const val ACTION_REPASO = "com.talriria.gestionlegal.REPASO"

    private const val PREFS = "gl_alerts"
    private const val CODES = "alarm_codes"
    private const val CODE_REPASO = 77

    /**
     * 0 = el usuario no está mirando la app. Con un valor mayor que 0 no se
     * lanza la pantalla completa encima de lo que esté haciendo.
     */
    @Volatile var pantallaActiva: Int = 0

    /** (Re)programa todas las alarmas + el repaso. Seguro llamarlo varias veces. */
    fun programar(ctx: Context) {
        val app = ctx.applicationContext
        crearCanal(app)
        if (!Alertas.asegurarUsuario(app)) return
        val am = app.getSystemService(AlarmManager::class.java) ?: return

        // Cancels first, so avisos no longer returned by proximas() stop firing.
        cancelarPrevias(app, am)

        val codes = ArrayList<Int>()
        val proximas = Alertas.proximas()
        for (a in proximas) {
            val code = a.code()
            codes.add(code)
            val pi = pendingAviso(app, a, code)
            programarExacta(am, a.triggerMillis, pi)
        }

        // Repaso a los 15 min.
        val repaso = PendingIntent.getBroadcast(
            app,
            CODE_REPASO,
            Intent(app, AlertReceiver::class.java).setAction(ACTION_REPASO),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        // 15 * 60_000 ms = 900000 ms, counted from now on every call, so each call pushes the
        // repaso back.
        programarExacta(
            am,
            System.currentTimeMillis() + 15 * 60_000L,
            repaso
        )

        // Codes are saved only after scheduling; the next call reads them in cancelarPrevias. An
        // empty list is saved as "" and skipped there.
        app.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString(CODES, codes.joinToString(","))
            .apply()
    }

    /**
     * Notifica el primer aviso pendiente y, si el usuario no está mirando la
     * app, lanza la pantalla completa. Sin pendientes, vuelve a programar.
     */
    fun mostrarPendientes(ctx: Context) {
        val app = ctx.applicationContext
        crearCanal(app)
        if (!Alertas.asegurarUsuario(app)) return
        val pend = Alertas.pendientes()
        if (pend.isEmpty()) {
            // With nothing pending this also re-arms the 15-minute repaso.
            programar(app) // vacío → vuelve a armar las alarmas del futuro
            return
        }
        // Se notifica el primero de la lista.
        val pri = pend.first()
        notificar(app, pri)
        // Si el usuario ya está mirando la app, NO lanzar la pantalla completa
        // encima: alcanza la notificación (sonido + "en curso").
        if (pantallaActiva > 0) return
        val open = Intent(app, AlertPopupActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            .putExtra("tipo", pri.tipo)
            .putExtra("id", pri.registroId)
            .putExtra("momento", pri.momento)
            .putExtra("titulo", pri.titulo)
            .putExtra("detalle", pri.detalle)
        // Starting an activity can fail from the background; the notification already shown stays.
        try { app.startActivity(open) } catch (_: Exception) {}
    }

    /** Confirma el vencido y, tras una pausa, sigue con el siguiente si hay. */
    fun confirmarYSeguir(ctx: Context, a: AvisoPendiente) {
        Alertas.confirmar(a)
        try {
            NotificationManagerCompat.from(ctx).cancel(codeLike(a))
        } catch (_: Exception) {}
        // Pausa breve antes de volver a mostrar el siguiente.
        Handler(Looper.getMainLooper()).postDelayed({ mostrarPendientes(ctx) }, 400)
    }

    // ---------- internos ----------

    private fun programarExacta(am: AlarmManager, whenMs: Long, pi: PendingIntent) {
        try {
            // From Android 12 exact alarms need a granted permission; without it an inexact alarm
            // is used.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !am.canScheduleExactAlarms()) {
                am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, whenMs, pi)
            } else {
                am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, whenMs, pi)
            }
        } catch (_: Exception) {
            // If the exact call throws, one inexact attempt is made; a second failure leaves no
            // alarm.
            try { am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, whenMs, pi) } catch (_: Exception) {}
        }
    }

    /**
     * FLAG_UPDATE_CURRENT makes a later call with the same code replace the extras instead of
     * keeping the old ones.
     */
    private fun pendingAviso(ctx: Context, a: AlarmaProg, code: Int): PendingIntent {
        val i = Intent(ctx, AlertReceiver::class.java)
            .setAction(ACTION_AVISO)
            .putExtra("tipo", a.tipo)
            .putExtra("id", a.registroId)
            .putExtra("momento", a.momento)
            .putExtra("titulo", a.titulo)
            .putExtra("detalle", a.detalle)
        return PendingIntent.getBroadcast(
            ctx, code, i, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    /**
     * Previous intents are matched by component, action and request code; extras are not part of
     * the match, so an intent without them still finds each scheduled aviso.
     */
    private fun cancelarPrevias(ctx: Context, am: AlarmManager) {
        val prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val codes = prefs.getString(CODES, "") ?: ""
        if (codes.isNotBlank()) {
            for (c in codes.split(",")) {
                val code = c.toIntOrNull() ?: continue
                val pi = PendingIntent.getBroadcast(
                    ctx, code,
                    Intent(ctx, AlertReceiver::class.java).setAction(ACTION_AVISO),
                    PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE
                ) ?: continue
                am.cancel(pi)
            }
        }
        PendingIntent.getBroadcast(
            ctx, CODE_REPASO,
            Intent(ctx, AlertReceiver::class.java).setAction(ACTION_REPASO),
            PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE
        )?.let { am.cancel(it) }
    }

    fun crearCanal(ctx: Context) {
        val nm = ctx.getSystemService(NotificationManager::class.java) ?: return
        // A channel's sound and importance cannot change once created, so edits below only reach
        // new installs.
        if (nm.getNotificationChannel(CHANNEL) != null) return
        val ch = NotificationChannel(
            CHANNEL,
            "Avisos de Gestion Legal",
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "Audiencias, tareas y agenda aunque la app este cerrada"
            enableVibration(true)
            setSound(
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM),
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build()
            )
            setBypassDnd(true)
        }
        nm.createNotificationChannel(ch)
    }

    private fun notificar(ctx: Context, a: AvisoPendiente) {
        val open = Intent(ctx, AlertPopupActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            .putExtra("tipo", a.tipo)
            .putExtra("id", a.registroId)
            .putExtra("momento", a.momento)
            .putExtra("titulo", a.titulo)
            .putExtra("detalle", a.detalle)
        val pi = PendingIntent.getActivity(
            ctx, codeLike(a), open,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val notif = NotificationCompat.Builder(ctx, CHANNEL)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(a.titulo)
            .setContentText(a.detalle)
            .setStyle(NotificationCompat.BigTextStyle().bigText(a.detalle))
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setCategory(NotificationCompat.CATEGORY_ALARM)
            .setAutoCancel(false)
            .setOngoing(true)
            .setContentIntent(pi)
            .setFullScreenIntent(pi, true)
            .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM))
            .setVibrate(longArrayOf(0, 400, 250, 400))
            .build()
        try {
            NotificationManagerCompat.from(ctx).notify(codeLike(a), notif)
        } catch (_: Exception) {}
    }

    /**
     * Same tipo, registroId and momento always give the same code, so one aviso reuses one
     * notification and one PendingIntent.
     */
    private fun codeLike(aviso: AvisoPendiente): Int {
        val h = (aviso.tipo.hashCode() * 31 + aviso.registroId) * 31 + aviso.momento.hashCode()
        // Clears the sign bit so the value is never negative.
        val code = h and 0x7FFFFFFF
        // Codes 0..99 move to 200..299 (42 becomes 242), so they never equal CODE_REPASO (77).
        return if (code < 100) code + 200 else code
    }
}
