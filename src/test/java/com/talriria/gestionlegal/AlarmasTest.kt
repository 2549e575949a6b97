/*
 * Robolectric tests for notices and alarms: saving a case, task or agenda entry schedules exact
 * alarms in the shadow AlarmManager, the receiver posts notifications and opens
 * AlertPopupActivity, the popup confirms pending notices one after another, answering yes to the
 * question moves the diligence, and the keep-alive service follows login and logout. Every test
 * first runs motorNuevo, then creates a user and opens it, so a session exists. Due times are
 * built from LocalDate.now() or LocalDateTime.now(), so the expected alarm times always lie in the
 * future or past as each test needs.
 */
package com.talriria.gestionlegal

import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Intent
import android.widget.Button
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Job 23 (alarms and notices) and the keep-alive service of job 8. */
@RunWith(RobolectricTestRunner::class)
class AlarmasTest {
    /**
     * The real application object; its store and system services are the ones under test.
     */
    private val app = ApplicationProvider.getApplicationContext<GestionApp>()
    /**
     * Getters, so every use reads the current store and shadow rather than a value captured when
     * the test object was built.
     */
    private val store get() = app.store
    private val alarmas get() = shadowOf(app.getSystemService(AlarmManager::class.java))

    @Before
    fun antes() {
        // Runs motorNuevo before a user is created and opened.
        motorNuevo()
        store.openUser(store.createUser("ana", "clave1", "ana@gmail.com"), "ana", "ana@gmail.com")
    }

    /**
     * Turns a local time, in the system zone, into epoch milliseconds, the unit of the alarms'
     * trigger times.
     */
    private fun millis(t: LocalDateTime) = t.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()

    /**
     * The last field is the next diligence date, stored in ISO form.
     */
    private fun caso(proxima: LocalDate) = CasoRow(0, "Ana Perez", "12/2026", "Civil", "Actora", "Juan Lopez",
        "Cobro", "Admitido / Radicado", "", "", "Audiencia", Calc.toIso(proxima))

    @Test
    fun guardarProgramaAlarmasExactasYElRepaso() {
        // Five days ahead, so every alarm tied to the date is still in the future.
        val dia = LocalDate.now().plusDays(5)
        // Taken before the save, so the review alarm can be checked against a window: between
        // start plus 15 minutes and now plus 15 minutes.
        val antes = System.currentTimeMillis()
        store.saveCaso(caso(dia))
        val disparos = alarmas.scheduledAlarms.map { it.triggerAtMs }
        // 09:00 the day before, 08:00 the same day, the 18:00 question, and the review in 15 minutes.
        assertTrue(disparos.containsAll(listOf(millis(dia.minusDays(1).atTime(9, 0)), millis(dia.atTime(8, 0)), millis(dia.atTime(18, 0)))))
        assertTrue(disparos.any { it in antes + 15 * 60_000L..System.currentTimeMillis() + 15 * 60_000L })
        // Exactly four, so the save schedules nothing beyond the three date alarms and the review.
        assertEquals(4, disparos.size)

        store.saveTarea(TareaRow(0, "12/2026", "Ana Perez", "Escrito", "", Calc.toIso(dia), 0))
        store.insertAgenda(AgendaRow(0, "Audiencia", "Ana Perez", "12/2026", Calc.toIso(dia), "10:30", "Juzgado", ""))
        val ahora = alarmas.scheduledAlarms.map { it.triggerAtMs }
        // A task and an agenda entry on the same day add four more alarms.
        assertEquals(8, ahora.size)
        // The 10:30 entry brings 09:30, an hour before, and 10:30 the day before; containsAll
        // doesn't count repeats, so 08:00 here could be the case's own alarm.
        assertTrue(ahora.containsAll(listOf(millis(dia.atTime(8, 0)), millis(dia.atTime(9, 30)), millis(dia.minusDays(1).atTime(10, 30)))))
    }

    @Test
    fun elReceptorNotificaYAbreElAvisoQueSeConfirmaUnoTrasOtro() {
        // Leaves a posted notification and a started activity for the checks below.
        audienciaEnMediaHoraYElReceptor()
        val notas = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        // The title must match exactly, em dash included.
        assertTrue(notas.any { it.extras.getString("android.title") == "Falta 1 hora — Diligencia / Audiencia" })
        // The receiver must have opened the popup activity to show the notice.
        val abierta = shadowOf(app).nextStartedActivity
        assertEquals(AlertPopupActivity::class.java.name, abierta.component?.className)

        // The same activity instance handles both notices: after the first confirm it shows the
        // day-before notice, and the second confirm finishes it.
        ActivityScenario.launch<AlertPopupActivity>(abierta).use { popup ->
            popup.onActivity { boton(it, "Confirmar aviso").performClick() }
            // The day-before notice is next: the screen is made again for it.
            popup.onActivity {
                assertEquals("dia_antes", it.intent.getStringExtra("momento"))
                boton(it, "Confirmar aviso").performClick()
                assertTrue(it.isFinishing)
            }
        }
        // With both confirmed, nothing is left pending.
        assertTrue(store.pendingAvisos().isEmpty())
    }

    @Test
    fun confirmarYSeguirRetiraLaNotificacionDelAviso() {
        audienciaEnMediaHoraYElReceptor()
        // The notice just notified; its title identifies the notification.
        val aviso = store.pendingAvisos().first()
        val avisos = shadowOf(app.getSystemService(NotificationManager::class.java))
        fun notificado() = avisos.allNotifications.any { it.extras.getString("android.title") == aviso.titulo }
        assertTrue(notificado())
        // Confirming must also remove its notification from the shadow NotificationManager.
        AlertScheduler.confirmarYSeguir(app, aviso)
        assertFalse(notificado())
    }

    @Test
    fun siEnLaPreguntaPasaLaDiligenciaAUltima() {
        // A diligence due yesterday has its 18:00 question already due, so it shows among the
        // pending notices.
        val ayer = LocalDate.now().minusDays(1)
        store.saveCaso(caso(ayer))
        val pregunta = store.pendingAvisos().first { Alertas.esPreguntaCumplio(it.momento) }
        // The intent carries the notice's fields as extras, so the popup opens straight on that
        // question.
        val intent = Intent(app, AlertPopupActivity::class.java).putExtra("tipo", pregunta.tipo)
            .putExtra("id", pregunta.registroId).putExtra("momento", pregunta.momento)
            .putExtra("titulo", pregunta.titulo).putExtra("detalle", pregunta.detalle)
        val popup = Robolectric.buildActivity(AlertPopupActivity::class.java, intent).setup().get()
        boton(popup, "Si, se ejecuto").performClick()
        val c = store.casos("").single()
        // Si moves the next diligence and its date into the last one.
        assertEquals("Audiencia" to Calc.toIso(ayer), c.ultimaDiligencia to c.fechaUltima)
        // The next diligence is left empty.
        assertEquals("", c.proximaDiligencia)
    }

    @Test
    fun abrirUnUsuarioEnciendeElServicioYSalirLoApaga() {
        // openUser in antes has already started the service.
        assertEquals(KeepAliveService::class.java.name, shadowOf(app).nextStartedService.component?.className)
        // Built by hand to read the notification it shows once created.
        val servicio = Robolectric.buildService(KeepAliveService::class.java).create().get()
        // The service runs in the foreground with a titled notification.
        assertEquals("Gestion Legal", shadowOf(servicio).lastForegroundNotification.extras.getString("android.title"))
        // Logging out must stop the same service.
        store.logout()
        assertEquals(KeepAliveService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
    }

    /** An agenda entry in 30 minutes, and the alarm's broadcast: its notices are due. */
    private fun audienciaEnMediaHoraYElReceptor() {
        // Thirty minutes out, so the one-hour notice is already due, and so is the day-before
        // notice, whose day has passed.
        val en = LocalDateTime.now().plusMinutes(30)
        store.insertAgenda(AgendaRow(0, "Audiencia", "Ana Perez", "12/2026", Calc.toIso(en.toLocalDate()),
            en.format(DateTimeFormatter.ofPattern("HH:mm")), "Juzgado", ""))
        // Calling onReceive with the scheduler's action acts as the alarm going off.
        AlertReceiver().onReceive(app, Intent(AlertScheduler.ACTION_AVISO))
    }

    private fun boton(a: AlertPopupActivity, texto: String): Button {
        // Breadth-first walk of the view tree from the decor view; the first Button with the exact
        // text wins, and none found fails the test.
        val pila = ArrayDeque(listOf(a.window.decorView))
        while (pila.isNotEmpty()) {
            val v = pila.removeFirst()
            if (v is Button && v.text == texto) return v
            if (v is android.view.ViewGroup) for (i in 0 until v.childCount) pila.add(v.getChildAt(i))
        }
        error("No hay boton $texto")
    }
}
