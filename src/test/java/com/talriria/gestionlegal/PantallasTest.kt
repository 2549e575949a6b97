/*
 * Drives the home screen and the screens behind its drawer from MainActivity, as a user would. It
 * covers cases and the archive, the agenda with its calendar link, tasks, document tracking, fees
 * with partial payments, the calculators, the data screen and the banner of pending notices. The
 * helpers find fields and buttons by their visible text, and hay matches by substring so part of a
 * line can be checked. Each test then reads the store directly to prove that the screen's action
 * reached the data.
 */
package com.talriria.gestionlegal

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.LocalDate

/** Home and the screens behind its drawer (jobs 9-19 and 22), used as a user does from MainActivity. */
@RunWith(RobolectricTestRunner::class)
class PantallasTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private val store get() = GestionApp.instance.store
    private val hoy = LocalDate.now()
    /**
     * ISO date a number of days away from today, the form the date fields take and the lists show.
     */
    private fun iso(dias: Long) = Calc.toIso(hoy.plusDays(dias))

    @Before
    fun antes() = motorNuevo()

    private fun escribir(campo: String, texto: String) = rule.onNodeWithText(campo).performTextReplacement(texto)
    private fun pulsar(texto: String) = rule.onNodeWithText(texto).performScrollTo().performClick()
    /**
     * Opens a dropdown by its label, then clicks the option in the open menu.
     */
    private fun elegir(combo: String, opcion: String) { pulsar(combo); rule.onNodeWithText(opcion).performClick() }
    /**
     * Checks that a message dialog shows this text, then closes it.
     */
    private fun aceptar(mensaje: String) { rule.onNodeWithText(mensaje).assertExists(); rule.onNodeWithText("Aceptar").performClick() }
    /**
     * Substring search over all nodes that returns false instead of failing, so a test can assert
     * that a line is gone.
     */
    private fun hay(texto: String) = rule.onAllNodesWithText(texto, substring = true).fetchSemanticsNodes().isNotEmpty()
    private fun cliente(nombre: String, numero: String) { escribir("Nombre del cliente", nombre); escribir("Numero de asunto", numero) }

    @Test
    fun casosSeGuardanBuscanYPasanAlArchivoFenecidoDondeSeEditan() {
        rule.registrar()
        rule.abrir("Casos")
        // The extra spaces in the name are collapsed on save, as the expected row shows.
        cliente("  Ana   Perez ", "12-2024")
        pulsar("Guardar caso")
        // Without a materia the save is refused.
        aceptar("Complete cliente, número y materia.")
        elegir("Materia", "Civil")
        escribir("Proxima diligencia", "Audiencia inicial")
        escribir("Fecha de proxima diligencia", iso(1))
        pulsar("Guardar caso")
        val fila = "Ana Perez | No. 12-2024 | Civil"
        rule.onNodeWithText(fila).assertExists()
        // One day left shows as faltan 1 d next to the date.
        rule.onNodeWithText("Proxima: Audiencia inicial  ${iso(1)}  (faltan 1 d)").assertExists()

        // The list filters as the search text is typed.
        escribir("Buscar por nombre o expediente", "lopez")
        assertFalse(hay(fila))
        escribir("Buscar por nombre o expediente", "12-2024")
        assertTrue(hay(fila))

        pulsar("Enviar a Archivo Fenecido")
        assertFalse(hay(fila))
        // Moving to the archive removes the case from the store's list, not only from view.
        assertTrue(store.casos("").isEmpty())

        rule.abrir("Archivo Fenecido")
        pulsar(fila)
        // The archive's edit title shows the archive date, which is today.
        rule.onNodeWithText("Editar caso archivado el ${iso(0)}").assertExists()
        escribir("Parte contraria", "Luis Lopez")
        pulsar("Guardar cambios")
        rule.onNodeWithText("Parte contraria: Luis Lopez | Archivado: ${iso(0)}", substring = true).assertExists()
        // Editing the opposing party keeps the diligencia carried over from the case.
        assertEquals("Audiencia inicial", store.fenecidos("lopez").single().proximaDiligencia)
        escribir("Buscar por nombre, expediente o parte contraria", "zzz")
        // A search with no match shows the empty-archive text.
        rule.onNodeWithText("No hay casos en el archivo fenecido.").assertExists()
        // Clearing the search brings the single row back so Eliminar can reach it.
        escribir("Buscar por nombre, expediente o parte contraria", "")
        pulsar("Eliminar")
        rule.onNodeWithText("No hay casos en el archivo fenecido.").assertExists()
        assertTrue(store.fenecidos("").isEmpty())
    }

    @Test
    fun agendaAgregaEditaAbreGoogleCalendarYBorra() {
        rule.registrar()
        rule.abrir("Agenda")
        cliente("Ana", "7")
        escribir("Fecha", iso(2))
        // The hour is typed in 12-hour form and stored in 24-hour form, as the store check below
        // shows.
        escribir("Hora (1-12, minutos y AM/PM)", "2:30 PM")
        escribir("Lugar", "Juzgado 3")
        pulsar("Agregar evento")
        rule.onNodeWithText("Audiencia | Ana | 7").assertExists()
        rule.onNodeWithText("${iso(2)} 2:30 PM  Juzgado 3  ").assertExists()

        // Clicking a row loads it into the form for editing.
        pulsar("Audiencia | Ana | 7")
        escribir("Lugar", "Juzgado 4")
        pulsar("Guardar cambios")
        assertEquals("Juzgado 4", store.agendaAll().single().lugar)
        assertEquals("14:30", store.agendaAll().single().hora)

        val app = shadowOf(RuntimeEnvironment.getApplication())
        // Drains activities started earlier, so the next one read is the calendar intent.
        while (app.nextStartedActivity != null) Unit
        pulsar("Abrir en Google Calendar")
        // The started link carries the user's address in Email and the encoded event link in
        // continue.
        val url = app.nextStartedActivity.data!!
        assertEquals("ana@gmail.com", url.getQueryParameter("Email"))
        val evento = url.getQueryParameter("continue")!!
        // In the encoded title, spaces become plus signs and the slash becomes %2F.
        assertTrue(evento, evento.startsWith("https://calendar.google.com/calendar/render?action=TEMPLATE&text=Audiencia+-+Ana+%2F+7"))
        assertTrue(evento, evento.contains("&location=Juzgado+4") && evento.contains("&authuser=ana%40gmail.com"))

        pulsar("Eliminar")
        assertFalse(hay("Audiencia | Ana | 7"))
        assertTrue(store.agendaAll().isEmpty())
    }

    @Test
    fun tareasAgregaEditaBuscaYBorra() {
        rule.registrar()
        rule.abrir("Tareas")
        cliente("Ana", "5")
        escribir("Tarea pendiente", "Presentar escrito")
        escribir("Fecha limite", iso(2))
        pulsar("Agregar")
        rule.onNodeWithText("Ana | 5").assertExists()
        // The row shows the task, its due date and the days left.
        assertTrue(hay("Presentar escrito    ${iso(2)}  (2 d)"))

        pulsar("Guardar cambios")
        // With no row selected, Guardar cambios refuses with a message.
        aceptar("Seleccione una tarea de la lista para editarla.")
        pulsar("Ana | 5")
        escribir("Tarea pendiente", "Contestar demanda")
        pulsar("Guardar cambios")
        assertEquals("Contestar demanda", store.tareas("").single().tarea)

        escribir("Buscar cliente en la lista de tareas", "luis")
        // A client search with no match hides the row, and Ver todas brings it back.
        assertFalse(hay("Ana | 5"))
        pulsar("Ver todas")
        pulsar("Eliminar")
        assertFalse(hay("Ana | 5"))
        assertTrue(store.tareas("").isEmpty())
    }

    @Test
    fun gestionDocumentalAgregaEditaBuscaYBorra() {
        rule.registrar()
        rule.abrir("Gestion documental")
        cliente("Ana", "5")
        elegir("Diligencia", "Retiro")
        escribir("Detalle", "Oficio")
        escribir("Fecha de tramite", iso(3))
        pulsar("Nueva gestion")
        rule.onNodeWithText("Ana | 5 | Retiro").assertExists()
        assertTrue(hay("Oficio  ${iso(3)}  (3 d)"))

        pulsar("Ana | 5 | Retiro")
        escribir("Detalle", "Oficio sellado")
        pulsar("Guardar cambios")
        assertTrue(hay("Oficio sellado  ${iso(3)}"))

        escribir("Buscar cliente en la lista de gestiones", "luis")
        assertFalse(hay("Ana | 5 | Retiro"))
        pulsar("Ver todas")
        pulsar("Eliminar")
        assertTrue(store.documental("").isEmpty())
    }

    @Test
    fun honorariosConAbonosYBorradoSoloConSaldoCero() {
        rule.registrar()
        rule.abrir("Honorarios")
        cliente("Ana", "9")
        escribir("Objeto", "Divorcio")
        escribir("Total honorarios", "1000")
        pulsar("Registrar")
        // Amounts are shown with thousands separators and two decimals.
        val fila = "Ana | 9 | Divorcio | C$ total 1,000.00 saldo"
        rule.onNodeWithText("$fila 1,000.00").assertExists()

        pulsar("$fila 1,000.00")
        escribir("Monto", "333.33")
        pulsar("Registrar abono")
        // 1000 minus 333.33 leaves 666.67.
        rule.onNodeWithText("$fila 666.67").assertExists()
        rule.onNodeWithText("${iso(0)}  333.33  Efectivo  ").assertExists()
        pulsar("Eliminar")
        // Deletion is refused while the balance is above zero.
        aceptar("Solo se puede eliminar cuando el saldo pendiente es 0.")

        pulsar("Ver detalle")
        rule.onNodeWithText("Total: 1,000.00    Saldo pendiente: 666.67").assertExists()
        // The detail dialog closes with OK, not Aceptar.
        rule.onNodeWithText("OK").performClick()

        // Decimal payments that add up to the balance leave it at exactly 0.
        escribir("Monto", "666.67")
        pulsar("Registrar abono")
        // 333.33 plus 666.67 brings the balance to exactly 0.00, and only then does Eliminar
        // remove the row.
        rule.onNodeWithText("$fila 0.00").assertExists()
        pulsar("Eliminar")
        assertFalse(hay(fila))
        assertTrue(store.honorarios("", false).isEmpty())
    }

    @Test
    fun calculadorasConLosEjemplosDeSusComentarios() {
        rule.registrar()
        rule.abrir("Honorarios de escrituras")
        escribir("Valor del inmueble (C$)", "150000")
        pulsar("Calcular")
        // A value of 150000 gives 1,250.00 for the matrix and 400.00 for the testimony, 1,650.00
        // in total.
        for (t in listOf("Honorario matriz: C$ 1,250.00", "Honorario testimonio: C$ 400.00", "Total: C$ 1,650.00"))
            rule.onNodeWithText(t).assertExists()

        rule.abrir("Tasa de ejecucion")
        escribir("Valor (C$)", "20000")
        pulsar("Calcular")
        // 20000 falls in the bracket from 10,001 to 25,000 at 5 percent, so 1,000.00 is due.
        for (t in listOf("De C$ 10,001.00 a C$ 25,000.00", "Porcentaje: 5.0 %", "A pagar: C$ 1,000.00"))
            rule.onNodeWithText(t).assertExists()

        rule.abrir("Caja")
        val cantidades = rule.onAllNodesWithText("Cant.")
        // The quantity fields are picked by their position in screen order.
        cantidades[3].performTextReplacement("1")   // un billete de C$ 100
        cantidades[9].performTextReplacement("1")   // un billete de USD 10
        // 100 córdobas plus 10 dollars make 465.00, so each dollar counts as 36.50 at the buying
        // rate.
        rule.onNodeWithText("Total en C$  (C$ + USD x compra): 465.00").assertExists()

        // Notified on Friday 2025-03-07, 3 days: civil counts the weekend as one day, laboral skips it.
        rule.abrir("Plazos")
        escribir("Fecha de notificacion", "2025-03-07")
        pulsar("Calcular vencimiento")
        // Civil counting treats the weekend as one day, so the third day lands on Tuesday; laboral
        // skips it, which moves the due day to Wednesday.
        rule.onNodeWithText("Fecha de vencimiento: martes, 11 de marzo de 2025").assertExists()
        elegir("Tipo de plazo", "Laboral")
        pulsar("Calcular vencimiento")
        rule.onNodeWithText("Fecha de vencimiento: miércoles, 12 de marzo de 2025").assertExists()
    }

    @Test
    fun datosBorraLosDatosRechazaUnaLicenciaInvalidaYCierraSesion() {
        rule.registrar()
        store.saveCaso(CasoRow(0, "Ana", "1", "Civil", "", "", "", "", "", "", "", ""))
        rule.abrir("Datos")
        pulsar("Borrar datos de este usuario")
        // Deletion asks for confirmation, given with Si.
        rule.onNodeWithText("Si").performClick()
        aceptar("Datos de este usuario borrados.")
        assertTrue(store.casos("").isEmpty())

        escribir("Nueva licencia (25 digitos)", "123")
        pulsar("Activar licencia")
        aceptar("La licencia debe tener 25 digitos.")
        // The rejected licence leaves the trial active.
        assertTrue(LocalEngine.enPrueba(store.session!!.id))

        pulsar("Cerrar sesion")
        rule.onNodeWithText("Crear cuenta").assertExists()
        // Logging out clears the store's session and returns to the login screen.
        assertNull(store.session)
    }

    @Test
    fun datosEliminaLaCuentaSoloConSuContrasena() {
        rule.registrar()
        rule.abrir("Datos")
        escribir("Contrasena de la cuenta", "otra1")
        // A wrong password refuses deletion with the same message the login screen uses.
        pulsar("Eliminar cuenta")
        aceptar("Usuario o contrasena incorrectos.")
        escribir("Contrasena de la cuenta", "clave1")
        pulsar("Eliminar cuenta")
        rule.onNodeWithText("Crear cuenta").assertExists()
        assertFalse(LocalEngine.hasUser("ana"))
    }

    @Test
    fun elBannerAbreCadaAvisoYLaPreguntaDeLaDiligenciaAceptaSiONo() {
        rule.registrar()
        val ayer = iso(-1)
        for ((nombre, dil) in listOf("Ana" to "Audiencia A", "Luis" to "Audiencia B"))
            // Both cases had their next diligencia yesterday, so all their notices are due at
            // once.
            store.saveCaso(CasoRow(0, nombre, "1", "Civil", "", "", "", "", "", "", dil, ayer))
        // Recreating the activity makes home read the new cases and rebuild the banner.
        rule.activityRule.scenario.recreate()

        // Due for each case: 1 hour before, the question at 18:00 and 1 day before, in that order.
        fun banner(n: Int) = rule.onNodeWithText("Hay $n aviso${if (n == 1) "" else "s"} pendiente${if (n == 1) "" else "s"} de confirmar.").performClick()
        // Each banner click opens the first pending notice; confirming the two one-hour notices
        // brings six down to four.
        banner(6); rule.onNodeWithText("Confirmar").performClick()
        banner(5); rule.onNodeWithText("Confirmar").performClick()
        banner(4)
        rule.onNodeWithText("Ana | 1 | Audiencia A", substring = true).assertExists()
        // Si records the diligencia as done: it moves to the last diligencia with its date, and
        // the next one is cleared.
        rule.onNodeWithText("Si").performClick()
        // Si moved Ana's diligencia to the last one, so her day-before notice is gone too.
        banner(2)
        rule.onNodeWithText("Luis | 1 | Audiencia B", substring = true).assertExists()
        // No leaves the second case's diligencia as its next one, and its day-before notice
        // remains.
        rule.onNodeWithText("No").performClick()
        banner(1); rule.onNodeWithText("Confirmar").performClick()
        assertFalse(hay("de confirmar."))

        val (ana, luis) = store.casos("").partition { it.nombreCliente == "Ana" }
        assertEquals(listOf("Audiencia A", ayer, ""), ana.single().let { listOf(it.ultimaDiligencia, it.fechaUltima, it.proximaDiligencia) })
        assertEquals(listOf("", "Audiencia B"), luis.single().let { listOf(it.ultimaDiligencia, it.proximaDiligencia) })
        // No notice is left pending in the store.
        assertTrue(store.pendingAvisos().isEmpty())
    }
}
