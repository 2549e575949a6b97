/*
 * Drives the Notariado screen, opened from the home drawer. One test opens a protocol, adds deeds,
 * closes it and loads it back through Carga de Ceros. Another searches deeds by number, by parties
 * and by date. The compose rule launches MainActivity before each test. The helpers scroll to a
 * field or button by its visible text before acting, so controls below the fold are reachable.
 */
package com.talriria.gestionlegal

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.time.LocalDate
import java.time.format.DateTimeFormatter

/** Job 20: the Notariado screen, opened from the home drawer. */
@RunWith(RobolectricTestRunner::class)
class NotariadoTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Before
    fun antes() = motorNuevo()

    private val hoy = LocalDate.now()
    private val anio = hoy.year.toString()
    /**
     * The format the screen uses for dates, such as the quinquenio and deed dates.
     */
    private fun vista(d: LocalDate) = d.format(DateTimeFormatter.ofPattern("dd/MM/yyyy"))

    private fun pulsar(texto: String) {
        // waitForIdle lets recomposition finish, so the next lookup sees the updated screen.
        rule.onNodeWithText(texto).performScrollTo().performClick()
        rule.waitForIdle()
    }

    private fun escribir(campo: String, valor: String) {
        val nodo = rule.onNodeWithText(campo).performScrollTo()
        // Clears the field first because performTextInput appends to whatever it holds; an empty
        // value just leaves the field cleared.
        nodo.performTextClearance()
        if (valor.isNotEmpty()) nodo.performTextInput(valor)
    }

    private fun escritura(numero: String, comparecientes: String, objetos: String) {
        escribir("N° Escritura", numero); escribir("Comparecientes", comparecientes)
        // Folios are always 1-3, which is why every expected line shows folios 1-3.
        escribir("Objetos", objetos); escribir("Folios", "1-3")
        pulsar("Guardar")
    }

    @Test
    fun abrirAgregarCerrarYCargarElProtocolo() {
        rule.registrar()
        rule.abrir("Notariado")
        rule.onNodeWithText("No hay protocolo abierto.").assertExists()

        pulsar("Abrir Protocolo")
        escribir("Protocolo", "P-7")
        // Only Protocolo is typed; the next assertion shows the screen fills Año with this year
        // and the quinquenio with today.
        pulsar("Guardar")
        escritura("1", "Perez", "Compraventa")
        rule.onNodeWithText("Protocolo abierto: Año $anio  |  P-7  |  Quinquenio Expira ${vista(hoy)}").assertExists()
        pulsar("Escritura Nueva")
        escritura("2", "Lopez", "Poder")
        // A deed saved without a date or time is listed with today's date and 9:00 AM.
        val linea2 = "2 | Lopez | Poder | folios 1-3 | ${vista(hoy)} 9:00 AM"
        rule.onNodeWithText(linea2).assertExists()

        pulsar("Cerrar Protocolo")
        rule.onNodeWithText("No hay protocolo abierto.").assertExists()
        // Closing the protocol also removes its deed list from view.
        rule.onNodeWithText(linea2).assertDoesNotExist()

        pulsar("Carga de Ceros")
        // The closed protocol is listed by year, name and quinquenio, and clicking it loads its
        // deeds back.
        pulsar("$anio  |  P-7  |  Quinquenio Expira ${vista(hoy)}")
        rule.onNodeWithText("1 | Perez | Compraventa | folios 1-3 | ${vista(hoy)} 9:00 AM").assertExists()
        rule.onNodeWithText(linea2).assertExists()

        // Closing with nothing open leaves the view and says why
        pulsar("Cerrar Protocolo")
        rule.onNodeWithText("No hay un protocolo abierto.").assertExists()
    }

    @Test
    fun buscarPorNumeroComparecientesYFecha() {
        rule.registrar()
        val store = GestionApp.instance.store
        val pid = store.guardarProtocoloAbierto("2023", "P-2", "2027-12-31")
        val escrituras = listOf(Triple("11", "Ana Perez", hoy), Triple("12", "Luis Lopez", hoy), Triple("13", "Ana Ruiz", hoy.minusDays(1)))
        for ((n, c, f) in escrituras)
            // Saved straight to the store at 14:30, which the results show as 2:30 PM.
            store.guardarEscritura(EscrituraNotRow(0, pid, n, c, "Poder", "1", Calc.toIso(f), "14:30", "", 0))
        rule.abrir("Notariado")

        fun resultado(n: String, c: String, f: LocalDate) = "2023 | P-2 | $n | $c | ${vista(f)} 2:30 PM"
        fun buscar(numero: String, comparecientes: String, vistos: Set<String>) {
            escribir("N° Escritura", numero); escribir("Comparecientes", comparecientes)
            pulsar("Buscar")
            for ((n, c, f) in escrituras) {
                val nodo = rule.onNodeWithText(resultado(n, c, f))
                if (n in vistos) nodo.assertExists() else nodo.assertDoesNotExist()
            }
        }
        buscar("12", "", setOf("12"))
        buscar("", "ana", setOf("11", "13"))
        // Turns on the date filter, which limits results to today, so the deed dated yesterday
        // drops out of the next search.
        pulsar("Buscar con fecha: no")
        buscar("", "ana", setOf("11"))
        // With both text filters empty and the date filter on, exactly today's deeds match.
        buscar("", "", setOf("11", "12"))
    }
}
