package com.talriria.gestionlegal

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Muestra los avisos pendientes y, en el repaso, vuelve a programar las alarmas.
 */
class AlertReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        val app = context.applicationContext
        AlertScheduler.mostrarPendientes(app)
        // Every broadcast shows pending avisos; only the REPASO action also reschedules the
        // alarms.
        if (intent?.action == AlertScheduler.ACTION_REPASO) {
            AlertScheduler.programar(app)
        }
    }
}
