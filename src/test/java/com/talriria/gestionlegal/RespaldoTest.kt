package com.talriria.gestionlegal

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Jobs 2, 3 and 6: the local backup written at registration, and restoring an account at login. */
@RunWith(RobolectricTestRunner::class)
class RespaldoTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    @Before
    fun antes() = motorNuevo()

    @Test
    fun registrarEscribeElRespaldoYUnaInstalacionNuevaRestauraLaCuenta() {
        ActivityScenario.launch(MainActivity::class.java).use { rule.registrar() }
        assertEquals("ana" to "ana@gmail.com", LocalEngine.peekCuenta(DriveBackup.readJson(GestionApp.instance)!!))

        instalarDeNuevo()
        ActivityScenario.launch(MainActivity::class.java).use {
            ingresar("ana", "ana@gmail.com", "clave1")
            rule.onNodeWithText("Usuario: ana").assertExists()
        }
    }

    @Test
    fun cuentaQueNoEstaEnElTelefonoSeRestauraDelArchivoElegido() {
        // Respaldos hechos en otro telefono: el de luis, con un caso, y el de otra cuenta.
        val luis = respaldoDe("luis", "luis@gmail.com", "Pedro Lopez")
        val otra = respaldoDe("marta", "marta@gmail.com", "Otro")
        instalarDeNuevo()
        ActivityScenario.launch(MainActivity::class.java).use { sc ->
            ingresar("luis", "luis@gmail.com", "clave2")
            elegir(sc, otra)
            rule.onNodeWithText("Ese archivo es de \"marta\", no de \"luis\". Elija el respaldo JSON de esta cuenta.").assertExists()
            rule.onNodeWithText("Aceptar").performClick()

            rule.onNodeWithText("Ingresar").performScrollTo().performClick()
            elegir(sc, luis)
            rule.onNodeWithText("Usuario: luis").assertExists()
            assertEquals(listOf("Pedro Lopez"), GestionApp.instance.store.casos("").map { it.nombreCliente })
            // El archivo elegido queda recordado como respaldo local.
            assertEquals(luis.readText(), DriveBackup.readJson(GestionApp.instance))
        }
    }

    @Test
    fun elRespaldoDeUnaCuentaDelTelefonoNoCambiaSuContrasena() {
        // Backup made with the old password; on this phone the account now has another one.
        val viejo = respaldoDe("luis", "luis@gmail.com", "Pedro Lopez")
        LocalEngine.setPasswordForUsername("luis", "clave1")
        LocalEngine.setUser(0)
        ActivityScenario.launch(MainActivity::class.java).use { sc ->
            rule.onNodeWithText("Usuario").performTextInput("luis")
            rule.onNodeWithText("Contrasena").performTextInput("clave2")
            rule.onNodeWithText("Restaurar cuenta desde archivo o Google Drive").performScrollTo().performClick()
            elegir(sc, viejo)
            rule.onNodeWithText("Contrasena incorrecta para luis. Vuelva a escribirla, o pulse Olvide mi contrasena.").assertExists()
        }
        assertEquals(null, GestionApp.instance.store.session)
        assertTrue(GestionApp.instance.store.tryLogin("luis", "clave1") != null)
    }

    private fun ingresar(usuario: String, gmail: String, clave: String) {
        rule.onNodeWithText("Usuario").performTextInput(usuario)
        rule.onNodeWithText("Gmail con el que se registro").performTextInput(gmail)
        rule.onNodeWithText("Contrasena").performTextInput(clave)
        rule.onNodeWithText("Ingresar").performScrollTo().performClick()
        rule.waitForIdle()
    }

    /** The document picker's part: answers the OpenDocument the login started with the file. */
    private fun elegir(sc: ActivityScenario<MainActivity>, file: File) {
        sc.onActivity { act ->
            val pedido = shadowOf(act).nextStartedActivityForResult
            assertEquals(Intent.ACTION_OPEN_DOCUMENT, pedido.intent.action)
            shadowOf(act).receiveResult(pedido.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        }
        rule.waitForIdle()
    }

    private fun respaldoDe(usuario: String, gmail: String, cliente: String): File {
        LocalEngine.setUser(LocalEngine.createUser(usuario, "clave2", gmail))
        LocalEngine.exec("INSERT INTO Casos (NombreCliente) VALUES (?)", listOf(cliente))
        return File(GestionApp.instance.cacheDir, "$usuario.json").apply { writeText(LocalEngine.exportJson()) }
    }
}

/** A new install on the same phone: the app's files and settings are gone, Downloads stays. */
private fun instalarDeNuevo() {
    val app = GestionApp.instance
    motorNuevo()
    File(app.filesDir, "base-local.json").delete()
    for (p in listOf("gl_alerts", "gestionlegal-respaldo", "gestionlegal-drive"))
        app.getSharedPreferences(p, 0).edit().clear().commit()
    app.onCreate()
}
