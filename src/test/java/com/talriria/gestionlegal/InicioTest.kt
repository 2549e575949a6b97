/*
 * Launches MainActivity the way Android does and checks what appears on screen. Without a session
 * it shows the login fields. A session survives a process restart until logout, and a remembered
 * session is closed at start once its trial has ended. Between launches, reiniciar resets the
 * engine and reruns the Application's onCreate, so each launch reads only what was saved.
 */
package com.talriria.gestionlegal

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import java.time.LocalDate
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Job 1 and the session (job 8): the app started as Android starts it, with GestionApp and MainActivity. */
@RunWith(RobolectricTestRunner::class)
class InicioTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    @Before
    fun antes() = motorNuevo()

    /**
     * Collects the plain and editable text of every node in the unmerged tree, where each Text has
     * its own node, and drops blank strings.
     */
    private fun textos(): List<String> =
        rule.onAllNodes(SemanticsMatcher("con texto") { true }, useUnmergedTree = true).fetchSemanticsNodes()
            .flatMap { (it.config.getOrNull(SemanticsProperties.Text) ?: emptyList()) + listOfNotNull(it.config.getOrNull(SemanticsProperties.EditableText)) }
            .map { it.text }.filter { it.isNotBlank() }

    /** The README's start command runs this one: it prints what the first screen shows. */
    @Test
    fun sinSesionMuestraElIngreso() {
        ActivityScenario.launch(MainActivity::class.java).use {
            val t = textos()
            println("Primera pantalla:\n  " + t.joinToString("\n  "))
            // The message passed to assertTrue names the missing label when the check fails.
            for (s in listOf("Usuario", "Gmail con el que se registro", "Contrasena", "Ingresar", "Crear cuenta"))
                assertTrue(s, s in t)
        }
    }

    @Test
    fun laSesionSeRecuerdaAlReiniciarYSeOlvidaAlSalir() {
        ActivityScenario.launch(MainActivity::class.java).use { rule.registrar() }
        reiniciar()
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.onNodeWithText("Usuario: ana").assertExists()
            // Logout happens while the activity is still open, so the next restart must show the
            // login screen.
            GestionApp.instance.store.logout()
        }
        reiniciar()
        ActivityScenario.launch(MainActivity::class.java).use { rule.onNodeWithText("Crear cuenta").assertExists() }
    }

    /** Job 7 at the start: a remembered session whose trial ended yesterday is closed. */
    @Test
    fun unaSesionConLaLicenciaVencidaVuelveAlIngreso() {
        ActivityScenario.launch(MainActivity::class.java).use { rule.registrar() }
        // Moved after registration, so the remembered session now holds an expired trial.
        moverPrueba(LocalDate.now().minusDays(1))
        reiniciar()
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.onNodeWithText("Crear cuenta").assertExists()
            rule.onNodeWithText("Usuario: ana").assertDoesNotExist()
        }
        // The store's session is cleared, not just hidden from view.
        assertNull(GestionApp.instance.store.session)
    }

    /** A new process: the engine's memory is gone and the Application starts again. */
    private fun reiniciar() {
        motorNuevo()
        GestionApp.instance.onCreate()
    }
}
