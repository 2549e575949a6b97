/*
 * Robolectric and Compose tests of the Google Drive update, run against a local HTTP server that
 * GoogleStub starts; its base URL reaches the app through the gestionlegal.google system property.
 * The tests drive the real MainActivity through its UI, while navegador plays the browser for each
 * sign-in the app starts and autorizaciones counts them, showing when a saved token is reused and
 * when a new sign-in is needed. Edits on another device are made by downloading the saved backup,
 * changing its JSON and uploading it again.
 */
package com.talriria.gestionlegal

import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import com.sun.net.httpserver.HttpServer
import com.talriria.gestionlegal.ui.hayCambioDispositivo
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Jobs 22 and 24: the Google Drive update, through the stand-in of stubs/GoogleStub.java. */
@RunWith(RobolectricTestRunner::class)
class DriveTest {
    /**
     * An empty rule, because each test launches MainActivity itself through ActivityScenario.
     */
    @get:Rule
    val rule = createEmptyComposeRule()

    /**
     * Started fresh before each test and stopped after it.
     */
    private lateinit var google: HttpServer
    /**
     * Uses the port the server really bound.
     */
    private val base get() = "http://127.0.0.1:${google.address.port}"
    /**
     * Number of browser sign-ins navegador has completed in this test.
     */
    private var autorizaciones = 0

    @Before
    fun antes() {
        motorNuevo()
        // Loaded by name through reflection and started on port 0, so a free port is chosen.
        google = Class.forName("GoogleStub").getMethod("start", Int::class.javaPrimitiveType).invoke(null, 0) as HttpServer
        // Set before any activity starts.
        System.setProperty("gestionlegal.google", base)
    }

    @After
    fun despues() {
        // Cleared and stopped after each test, so the next test starts with a new server and no
        // leftover setting.
        System.clearProperty("gestionlegal.google")
        google.stop(0)
    }

    @Test
    fun subeTraeLosCambiosDelOtroDispositivoYPregunta() {
        ActivityScenario.launch(MainActivity::class.java).use { sc ->
            rule.registrar()
            // Written straight into the Casos table, without going through the screens.
            caso("Ana Perez")
            rule.abrir("Datos")
            actualizarEnDatos("Respaldo actualizado en Google Drive.")
            // The first upload needed one sign-in.
            assertEquals(1, autorizaciones)

            // En el otro dispositivo se agrega un caso y se sube su respaldo a Drive.
            sc.onActivity { act ->
                val drive = JSONObject(DriveCloud.descargar(act, "ana@gmail.com", false)!!)
                assertEquals("Ana Perez", drive.getJSONObject("tablas").getJSONArray("Casos").getJSONObject(0).getString("NombreCliente"))
                drive.getJSONObject("tablas").getJSONArray("Casos").put(JSONObject().put("Id", 2).put("NombreCliente", "Luis Diaz"))
                DriveCloud.subir(act, "ana@gmail.com", drive.toString())
            }
        }
        // Al abrir, el inicio ofrece traer esos cambios.
        ActivityScenario.launch(MainActivity::class.java).use { sc ->
            val pregunta = "Google Drive tiene cambios de esta cuenta hechos en otro dispositivo. Desea actualizar ahora?"
            // The question comes from the home screen's start-up check, so the test waits up to
            // ten seconds for it.
            rule.waitUntil(10_000) { rule.onAllNodesWithText(pregunta).fetchSemanticsNodes().isNotEmpty() }
            rule.onNodeWithText("Si").performClick()
            esperar("Se trajeron los cambios del otro dispositivo y se actualizo Google Drive.")
            // Sorted, because the row order isn't fixed.
            assertEquals(listOf("Ana Perez", "Luis Diaz"), GestionApp.instance.store.casos("").map { it.nombreCliente }.sorted())
            // After the update nothing is left to bring in.
            sc.onActivity { assertNull(hayCambioDispositivo(it, sesion())) }
            // Un cambio hecho solo en este telefono no es del otro dispositivo.
            caso("Despues")
            sc.onActivity { assertNull(hayCambioDispositivo(it, sesion())) }
            // Still one sign-in: the saved access was reused.
            assertEquals(1, autorizaciones)
        }
    }

    @Test
    fun tokenRechazadoPideAutorizarDeNuevo() {
        ActivityScenario.launch(MainActivity::class.java).use { sc ->
            rule.registrar()
            rule.abrir("Datos")
            actualizarEnDatos("Respaldo actualizado en Google Drive.")
            // After revoking, the next update needs a new sign-in.
            revocar()
            actualizarEnDatos("Respaldo actualizado en Google Drive.")
            // One sign-in for each of the two updates.
            assertEquals(2, autorizaciones)
            // La consulta del inicio no pide autorizar: sin acceso valido no hay pregunta.
            revocar()
            // The start-up check gives null rather than starting a sign-in.
            sc.onActivity { assertNull(hayCambioDispositivo(it, sesion())) }
            // The count is unchanged, so no sign-in was started.
            assertEquals(2, autorizaciones)
        }
    }

    /** Google revokes the access (the user removed it from the account): Drive rejects the saved token. */
    private fun revocar() {
        // The saved refresh token for this account's email.
        val refresh = GestionApp.instance.getSharedPreferences("gestionlegal-drive", 0).getString("refresh:ana@gmail.com", "")
        val c = URL("$base/revoke").openConnection() as HttpURLConnection
        c.requestMethod = "POST"
        c.doOutput = true
        // Posts the token to the server's revoke endpoint.
        c.outputStream.write("token=$refresh".toByteArray())
        assertEquals(200, c.responseCode)
    }

    private fun sesion() = GestionApp.instance.store.session!!

    private fun caso(cliente: String) = LocalEngine.exec("INSERT INTO Casos (NombreCliente) VALUES (?)", listOf(cliente))

    /** Datos > Actualizar Google Drive, as the user does, playing the browser when the app asks for it. */
    private fun actualizarEnDatos(mensaje: String) {
        rule.onNodeWithText("Actualizar Google Drive").performScrollTo().performClick()
        esperar(mensaje)
    }

    private fun esperar(mensaje: String) {
        // Each poll first completes any sign-in the app has started, then looks for the message;
        // the message is then closed with Aceptar.
        rule.waitUntil(20_000) { navegador(); rule.onAllNodesWithText(mensaje).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("Aceptar").performClick()
    }

    /**
     * The browser's part of DriveCloud.autorizar: opens the sign-in page the app started and follows its
     * redirect back to the app's loopback address, where the app waits for the code.
     */
    private fun navegador() {
        // Takes the next started activity, if any; when none is waiting there is nothing to do.
        val intent = shadowOf(GestionApp.instance).nextStartedActivity ?: return
        // Only a view intent is a sign-in page; other started activities are skipped.
        if (intent.action != Intent.ACTION_VIEW) return
        // Counts the sign-in, then loads the page, whose redirect leads back to the app.
        autorizaciones++
        assertEquals(200, (URL(intent.dataString).openConnection() as HttpURLConnection).responseCode)
    }
}
