/*
 * Shows a screen built entirely in code that appears over the lock screen for one pending alert,
 * taking its fields from the intent extras and sounding an alarm tone every 8 s until the user
 * answers. Each button calls Alertas.confirmar and then siguiente. siguiente reschedules the
 * alarms, cancels the alert's notification, and then either closes the screen or loads the next
 * pending alert into the same intent and recreates the activity. Back is ignored, and onDestroy
 * stops the repeating tone.
 */
package com.talriria.gestionlegal

import android.app.Activity
import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.core.app.NotificationManagerCompat

/**
 * Aviso con sonido persistente que aparece sobre la pantalla de bloqueo.
 * El sonido se repite cada 8 s hasta que se confirma el aviso.
 */
class AlertPopupActivity : Activity() {

    /**
     * Stays null if the ToneGenerator cannot be created; beep's safe call then plays nothing but
     * keeps rescheduling itself.
     */
    private var tone: ToneGenerator? = null
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Self-reposting loop on the main looper that plays a 400 ms tone and queues itself again 8000
     * ms later; only onDestroy's removeCallbacks ends it.
     */
    private val beep = object : Runnable {
        override fun run() {
            try {
                tone?.startTone(ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD, 400)
            } catch (_: Exception) {}
            handler.postDelayed(this, 8000)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // On API 27 and above the activity methods replace the window flags that older versions
        // need.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true)
            setTurnScreenOn(true)
        } else {
            @Suppress("DEPRECATION")
            window.addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                    or WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                    or WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
            )
        }
        // Added outside the branch so newer versions also keep the screen on.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        Alertas.asegurarUsuario(this)

        // Missing extras fall back to defaults: id 0, empty strings, and a generic title.
        val titulo = intent.getStringExtra("titulo") ?: "Aviso pendiente"
        val detalle = intent.getStringExtra("detalle") ?: ""
        val tipo = intent.getStringExtra("tipo") ?: ""
        val id = intent.getIntExtra("id", 0)
        val momento = intent.getStringExtra("momento") ?: ""
        // Decides whether the layout gets Yes/No buttons or a single confirm button.
        val preguntaCumplio = Alertas.esPreguntaCumplio(momento)

        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            // The hex literal exceeds Int range, so it is a Long; toInt yields the signed ARGB Int
            // that Android expects.
            setBackgroundColor(0xFFECF1F7.toInt())
            setPadding(36, 48, 36, 36)
        }
        root.addView(TextView(this).apply {
            text = titulo
            textSize = 20f
            setTextColor(0xFF0D2B4A.toInt())
            setPadding(0, 0, 0, 16)
        })
        // Height 0 with weight 1 lets the detail text take the leftover space and scroll, so the
        // buttons below stay on screen.
        root.addView(ScrollView(this).apply {
            addView(TextView(this@AlertPopupActivity).apply {
                // The Yes/No explanation is appended only in the question case.
                text = detalle + if (preguntaCumplio)
                    "\n\nSi: pasa a Ultima diligencia y deja en blanco Proxima diligencia.\nNo: se mantienen Ultima y Proxima para editarlas."
                else ""
                textSize = 16f
                setTextColor(0xFF222222.toInt())
            })
        }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))

        if (preguntaCumplio) {
            root.addView(Button(this).apply {
                text = "Si, se ejecuto"
                textSize = 18f
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                ).apply { topMargin = 24 }
                // Only this path calls marcarDiligenciaHecha, and it runs before confirmar; the No
                // path skips it.
                setOnClickListener {
                    val a = AvisoPendiente(tipo, id, momento, titulo, detalle)
                    Alertas.marcarDiligenciaHecha(id)
                    Alertas.confirmar(a)
                    siguiente(this@AlertPopupActivity, tipo, id, momento)
                }
            })
            root.addView(Button(this).apply {
                text = "No"
                textSize = 18f
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                ).apply { topMargin = 12 }
                setOnClickListener {
                    val a = AvisoPendiente(tipo, id, momento, titulo, detalle)
                    Alertas.confirmar(a)
                    siguiente(this@AlertPopupActivity, tipo, id, momento)
                }
            })
        } else {
            root.addView(Button(this).apply {
                text = "Confirmar aviso"
                textSize = 18f
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                ).apply { topMargin = 24 }
                setOnClickListener {
                    val a = AvisoPendiente(tipo, id, momento, titulo, detalle)
                    Alertas.confirmar(a)
                    siguiente(this@AlertPopupActivity, tipo, id, momento)
                }
            })
        }

        // Outer centered wrapper that fills the screen with root.
        setContentView(LinearLayout(this).run {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            addView(root, LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
            this
        })

        // Sonido persistente.
        try {
            // Uses the alarm stream at volume 90 on ToneGenerator's 0–100 scale; on failure tone
            // stays null.
            tone = ToneGenerator(AudioManager.STREAM_ALARM, 90)
        } catch (_: Exception) {}
        // Posted rather than run directly, so the first beep plays as soon as the main looper is
        // free.
        handler.post(beep)
    }

    companion object {
        /**
         * Tras confirmar una alerta: reprograma, retira su notificacion y, si quedan
         * mas avisos pendientes, vuelve a sonar la alerta con el siguiente; si no, cierra.
         */
        private fun siguiente(activity: AlertPopupActivity, tipo: String, registroId: Int, momento: String) {
            // Rescheduling runs before the notification is cancelled and the pending list is read.
            AlertScheduler.programar(activity)
            try {
                // The notification id combines tipo, registroId and momento and is masked to a
                // non-negative Int.
                NotificationManagerCompat.from(activity)
                    .cancel(((tipo.hashCode() * 31 + registroId) * 31 + momento.hashCode()) and 0x7FFFFFFF)
            } catch (_: Exception) {}
            // If reading pending alerts fails, the result is treated as empty and the screen
            // closes.
            val pendientes = try { Alertas.pendientes() } catch (_: Exception) { emptyList() }
            if (pendientes.isEmpty()) {
                activity.finish()
            } else {
                val a = pendientes.first()
                // Overwriting extras on the activity's own intent makes the onCreate run by
                // recreate read the next alert.
                activity.intent.putExtra("tipo", a.tipo)
                activity.intent.putExtra("id", a.registroId)
                activity.intent.putExtra("momento", a.momento)
                activity.intent.putExtra("titulo", a.titulo)
                activity.intent.putExtra("detalle", a.detalle)
                activity.recreate()
            }
        }
    }

    /**
     * Callbacks are removed before release so no beep runs on a released generator.
     */
    override fun onDestroy() {
        handler.removeCallbacks(beep)
        try { tone?.release() } catch (_: Exception) {}
        super.onDestroy()
    }

    /**
     * super is not called, so the only way out is one of the confirmation buttons.
     */
    @Suppress("DEPRECATION")
    override fun onBackPressed() {
        // No se cierra con el boton atras: hay que confirmar el aviso.
    }
}
