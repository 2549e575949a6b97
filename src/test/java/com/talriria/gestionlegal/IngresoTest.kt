/*
 * Drives the login screen with Compose test actions on a launched MainActivity. It covers
 * registration with its validation messages, login with a wrong and a right password, an unknown
 * account that opens the document picker, password recovery through a Gmail link, account deletion
 * and the trial licence notices. The helpers type into fields found by their label, click buttons
 * and dismiss message dialogs with Aceptar. conCuenta creates the account in the store before
 * launching and can move its trial end, so the screen sees both from its first frame.
 */
package com.talriria.gestionlegal

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Jobs 2-5 and 7, run on the login screen as a user runs them. */
@RunWith(RobolectricTestRunner::class)
class IngresoTest {
    @get:Rule
    val rule = createEmptyComposeRule()
    /**
     * The same application the activity runs in, so store changes made here are visible to the
     * screen.
     */
    private val app = ApplicationProvider.getApplicationContext<GestionApp>()

    @Before
    fun antes() = motorNuevo()

    private fun escribir(campo: String, texto: String) = rule.onNodeWithText(campo).performTextReplacement(texto)
    // The login screen scrolls; a dialog's buttons don't.
    private fun pulsar(texto: String) = rule.onNodeWithText(texto).apply { runCatching { performScrollTo() } }.performClick()
    /**
     * Asserts the dialog text is shown, then dismisses it so the next step can reach the form.
     */
    private fun mensaje(texto: String) { rule.onNodeWithText(texto).assertExists(); pulsar("Aceptar") }
    private fun enInicio() = rule.onNodeWithText("Usuario: ana").assertExists()

    /** An account on the phone; [hasta] moves its trial's end as the calendar would. */
    private fun conCuenta(hasta: LocalDate? = null, prueba: () -> Unit) {
        app.store.createUser("ana", "clave1", "ana@gmail.com")
        // The trial end must be moved before launch, so the login check reads the changed date.
        if (hasta != null) moverPrueba(hasta)
        ActivityScenario.launch(MainActivity::class.java).use { prueba() }
    }

    @Test
    fun registrarRevisaLosDatosYEntra() {
        ActivityScenario.launch(MainActivity::class.java).use {
            pulsar("Crear cuenta")
            // A two-letter password breaks the minimum length, the first rule checked.
            escribir("Usuario", "ana"); escribir("Contrasena", "cl")
            pulsar("Registrar e ingresar")
            mensaje("Usuario (min. 3) y contrasena (min. 4) son obligatorios.")
            // Each attempt corrects one field and breaks the next rule, which shows the checks run
            // in this order: lengths, Gmail domain, then matching confirmation.
            escribir("Contrasena", "clave1"); escribir("Cuenta Gmail", "ana@hotmail.com")
            pulsar("Registrar e ingresar")
            mensaje("Registre una cuenta Gmail (@gmail.com). Esa misma cuenta se usa en Windows y Android y en Google Drive.")
            escribir("Cuenta Gmail", "ana@gmail.com"); escribir("Confirmar contrasena", "clave2")
            pulsar("Registrar e ingresar")
            mensaje("Las contrasenas no coinciden.")
            escribir("Confirmar contrasena", "clave1")
            pulsar("Registrar e ingresar")
            enInicio()
            // A new account gets a trial that ends 30 days from today, stored as ISO.
            assertEquals(Calc.toIso(LocalDate.now().plusDays(30)), LocalEngine.licenciaHasta(app.store.session!!.id))
        }
    }

    @Test
    fun ingresarConClaveMalaYBuenaYCuentaAjena() = conCuenta {
        escribir("Usuario", "ana"); escribir("Contrasena", "otra1")
        pulsar("Ingresar")
        mensaje("Contrasena incorrecta. Si acaba de restaurar, use la contrasena que escribio al restaurar, o pulse Olvide mi contrasena.")
        // An account that isn't on the phone, with no backup here: the file picker opens.
        escribir("Usuario", "luis"); escribir("Gmail con el que se registro", "luis@gmail.com")
        pulsar("Ingresar")
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, shadowOf(app).nextStartedActivity.action)
        escribir("Usuario", "ana"); escribir("Contrasena", "clave1")
        pulsar("Ingresar")
        enInicio()
    }

    @Test
    fun claveOlvidadaAbreGmailYPideUnaNuevaAlIngresar() = conCuenta {
        escribir("Gmail con el que se registro", "ana@gmail.com")
        pulsar("Olvide mi contrasena")
        rule.onNodeWithText("Pulse Enviar", substring = true).assertExists()
        pulsar("Aceptar")
        val abierto = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, abierto.action)
        // The started intent's data carries a continue parameter holding the mail compose link,
        // whose body holds the temporary password on its own line.
        val gmail = Uri.parse(abierto.data!!.getQueryParameter("continue"))
        assertEquals("mail.google.com", gmail.host)
        // Takes the text after the label up to the line end, which is the temporary password.
        val temporal = gmail.getQueryParameter("body")!!.substringAfter("Contrasena temporal: ").substringBefore('\n')
        escribir("Usuario", "ana"); escribir("Contrasena", temporal)
        pulsar("Ingresar")
        // A login with the temporary password must create a new password before it reaches home.
        rule.onNodeWithText("Crear nueva contraseña").assertExists()
        escribir("Nueva contrasena", "nueva1"); escribir("Confirmar nueva contrasena", "nueva1")
        pulsar("Guardar")
        enInicio()
        // Once the new password is saved, the temporary one no longer logs in.
        assertEquals(null, app.store.tryLogin("ana", temporal))
    }

    @Test
    fun eliminarCuentaPideSuContrasena() = conCuenta {
        escribir("Usuario", "ana"); escribir("Contrasena", "otra1")
        // Deletion checks the password first, and a wrong one leaves the account in place.
        pulsar("Eliminar cuenta")
        mensaje("Usuario o contrasena incorrectos.")
        escribir("Contrasena", "clave1")
        pulsar("Eliminar cuenta")
        mensaje("La cuenta y sus datos fueron eliminados.")
        assertFalse(LocalEngine.hasUser("ana"))
    }

    @Test
    fun licenciaPorVencerAvisaYDejaEntrar() = conCuenta(LocalDate.now().plusDays(3)) {
        escribir("Usuario", "ana"); escribir("Contrasena", "clave1")
        pulsar("Ingresar")
        rule.onNodeWithText("El periodo de prueba termina", substring = true).assertExists()
        pulsar("Más tarde")
        enInicio()
    }

    @Test
    fun licenciaVencidaBloqueaYRechazaLaInvalida() = conCuenta(LocalDate.now().minusDays(1)) {
        escribir("Usuario", "ana"); escribir("Contrasena", "clave1")
        pulsar("Ingresar")
        rule.onNodeWithText("El periodo de prueba termino", substring = true).assertExists()
        // An expired trial offers no way to postpone.
        rule.onNodeWithText("Más tarde").assertDoesNotExist()
        escribir("Nueva licencia (25 digitos)", "12345")
        pulsar("Renovar")
        mensaje("La licencia debe tener 25 digitos.")
        // Twenty-five digits pass the length check but fail the check against this user and Gmail,
        // and the session stays null.
        escribir("Nueva licencia (25 digitos)", "1".repeat(25))
        pulsar("Renovar")
        mensaje("La licencia no es valida para este usuario y Gmail.")
        rule.onNodeWithText("Renovar licencia").assertExists()
        assertEquals(null, app.store.session)
    }
}
