package com.talriria.gestionlegal

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeRight
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.time.LocalDate
import org.json.JSONObject

/**
 * Robolectric keeps Kotlin objects between tests while each test gets new files: the engine starts
 * empty here, as on a fresh install. Call it in @Before.
 */
fun motorNuevo() {
    LocalEngine::class.java.getDeclaredField("root").apply { isAccessible = true }.set(LocalEngine, JSONObject())
    LocalEngine.setUser(0)
}

/** Moves the end of the first account's licence (its trial) to [hasta], as the calendar would. */
fun moverPrueba(hasta: LocalDate) {
    val f = File(ApplicationProvider.getApplicationContext<GestionApp>().filesDir, "base-local.json")
    val root = JSONObject(f.readText())
    root.getJSONArray("usuarios").getJSONObject(0).put("LicenciaHasta", Calc.toIso(hasta))
    f.writeText(root.toString())
}

/** Registers an account through the login screen, as a user does; ends on the home screen. */
fun ComposeTestRule.registrar(usuario: String = "ana", gmail: String = "ana@gmail.com", clave: String = "clave1") {
    onNodeWithText("Crear cuenta").performScrollTo().performClick()
    onNodeWithText("Usuario").performTextInput(usuario)
    onNodeWithText("Cuenta Gmail").performTextInput(gmail)
    onNodeWithText("Contrasena").performTextInput(clave)
    onNodeWithText("Confirmar contrasena").performTextInput(clave)
    onNodeWithText("Registrar e ingresar").performScrollTo().performClick()
    waitForIdle()
}

/**
 * On the home screen: opens the drawer with a swipe from the left edge, as a user does, and picks a
 * screen by its label: Agenda, Casos, Archivo Fenecido, Tareas, Gestion documental, Honorarios,
 * Notariado, Honorarios de escrituras, Tasa de ejecucion, Plazos, Caja, Datos. The closed drawer stays
 * in the semantics tree: a page title equal to its label (Notariado...) is found twice.
 */
fun ComposeTestRule.abrir(item: String) {
    onRoot().performTouchInput { swipeRight(startX = left + 2f, endX = right) }
    waitForIdle()
    onNode(hasText(item) and hasClickAction()).performScrollTo().performClick()
    waitForIdle()
}
