/*
 * Draws the signed-in home: a side drawer listing every screen, the scaffold with the top bar and
 * the pending-notice banner, and three dialogs (open notice, yes/no confirmation, message). All
 * shared state lives in remembered MutableStates created in HomeScreen and passed down to
 * HomeScreenScaffoldLambda: the drawer writes key, a notice picked from the banner goes into
 * aviso, and any code can ask a question through confirm plus confirmAction or show text through
 * msg. Each dialog shows while its state is non-null and closes by setting it back to null.
 * Bumping tick reloads the screens and the banner. On first composition a background check against
 * Google Drive may fill confirm with an offer to bring in another device's changes.
 */
package com.talriria.gestionlegal.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.NavigationDrawerItem
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talriria.gestionlegal.Alertas
import com.talriria.gestionlegal.AvisoPendiente
import com.talriria.gestionlegal.GestionApp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Pantallas del cajon: clave que lee HomeScreenPaddedContent y su etiqueta. */
private val pantallas = listOf(
    "agenda" to "Agenda",
    "casos" to "Casos",
    "fene" to "Archivo Fenecido",
    "tarea" to "Tareas",
    "doc" to "Gestion documental",
    "hon" to "Honorarios",
    "nota" to "Notariado",
    "esc" to "Honorarios de escrituras",
    "tasa" to "Tasa de ejecucion",
    "plazo" to "Plazos",
    "caja" to "Caja",
    "datos" to "Datos",
)

// Bumps the tick so the screens and the banner reload their data.
fun refreshHomeScreen(tick: MutableState<Int>) {
    // A plain increment always gives a new value, so every reader of tick recomposes and the
    // remember(tick.value, ...) blocks keyed on it compute again.
    tick.value++
}

/**
 * One line only, so a long title can't push the bar's other content.
 */
@Composable
fun TopBarTitle(title: String) = Text(title, color = navy, fontSize = 18.sp, fontWeight = FontWeight.Bold, maxLines = 1)

/** Inicio: cajon con todas las pantallas, barra superior, avisos pendientes y dialogos. */
@Composable
fun HomeScreen(onLogout: () -> Unit) {
    // Read from the application singleton on each recomposition rather than held in remembered
    // state.
    val store = GestionApp.instance.store
    val ctx = LocalContext.current
    val drawer = rememberDrawerState(DrawerValue.Closed)
    val scope = rememberCoroutineScope()
    // No drawer entry has an empty key, so at start no item shows as selected.
    val key = remember { mutableStateOf("") }
    val tick = remember { mutableStateOf(0) }
    val msg = remember { mutableStateOf<String?>(null) }
    // confirm and confirmAction are always set and cleared as a pair; the dialog below shows while
    // confirm is non-null.
    val confirm = remember { mutableStateOf<String?>(null) }
    val confirmAction = remember { mutableStateOf<(() -> Unit)?>(null) }
    // aviso is also a key of pending, so closing the notice dialog re-reads the notices even when
    // the tick isn't bumped.
    val aviso = remember { mutableStateOf<AvisoPendiente?>(null) }
    // Re-read on every tick and whenever the notice dialog closes, so a confirmed notice leaves the
    // banner. A failed read counts as no notices.
    val pending = remember(tick.value, aviso.value) {
        try { store.pendingAvisos() } catch (e: Exception) { emptyList() }
    }

    // Al abrir: si Google Drive tiene cambios del otro dispositivo, se ofrece actualizar.
    LaunchedEffect(Unit) {
        // With no session there is nothing to compare, so no question is asked.
        val s = store.session ?: return@LaunchedEffect
        // The check runs on the IO dispatcher to keep it off the main thread; a null result ends
        // the effect quietly, and the second element of a result is the question text.
        val cambio = withContext(Dispatchers.IO) { hayCambioDispositivo(ctx, s) } ?: return@LaunchedEffect
        confirm.value = cambio.second
        // The action is only stored here and runs when the user answers Si. It launches on the
        // composition's scope so it outlives the dialog, gets a HomeScreenRefresh to bump tick and
        // routes its result text into msg.
        confirmAction.value = { scope.launch { actualizarDrive(ctx, s, HomeScreenRefresh(tick)) { msg.value = it } } }
    }

    ModalNavigationDrawer(
        drawerState = drawer,
        drawerContent = {
            ModalDrawerSheet {
                // Scrolling lets all twelve entries fit on short screens.
                Column(Modifier.verticalScroll(rememberScrollState()).padding(vertical = 12.dp)) {
                    Text("GestionLegal", color = navy, fontSize = 20.sp, modifier = Modifier.padding(16.dp))
                    for ((k, label) in pantallas) {
                        // A tap sets key, which picks the screen, then closes the drawer in a
                        // coroutine on scope, because the close runs inside a coroutine and
                        // onClick isn't one.
                        NavigationDrawerItem(
                            label = { Text(label) },
                            selected = key.value == k,
                            onClick = {
                                key.value = k
                                scope.launch { cerrarCajon(drawer) }
                            },
                            modifier = Modifier.padding(horizontal = 12.dp),
                        )
                    }
                }
            }
        },
    ) {
        // HomeScreenScaffoldLambda returns a function object, invoked at once by the trailing ().
        // Without a session the username passed is an empty string.
        HomeScreenScaffoldLambda(
            "GestionLegal", scope, drawer, store.session?.username ?: "", pending, store, aviso, onLogout,
            key, tick, msg, confirm, confirmAction,
        )()
    }

    // Aviso pendiente abierto desde el banner.
    aviso.value?.let { a ->
        if (Alertas.esPreguntaCumplio(a.momento)) {
            // "Se ejecuto la diligencia?": Si pasa la proxima diligencia a ultima; No la deja como
            // esta. The date the question is about is the part of momento after "|".
            AlertDialog(
                onDismissRequest = { aviso.value = null },
                title = { Text(a.titulo) },
                text = { Text(a.detalle) },
                confirmButton = {
                    TextButton(onClick = {
                        store.marcarDiligenciaHecha(a.registroId)
                        store.confirmarAviso(a)
                        aviso.value = null
                        HomeScreenRefresh(tick)()
                    }) { Text("Si") }
                },
                dismissButton = {
                    TextButton(onClick = {
                        // marcarDiligenciaNoHecha confirms the question itself.
                        store.marcarDiligenciaNoHecha(a.registroId, a.momento.substringAfter("|"))
                        aviso.value = null
                        HomeScreenRefresh(tick)()
                    }) { Text("No") }
                },
            )
        } else {
            // A plain notice: the only button comes from HomeScreenAvisoButton. Dismissing just
            // clears aviso without confirming anything, so the notice stays in pending.
            AlertDialog(
                onDismissRequest = { aviso.value = null },
                title = { Text(a.titulo) },
                text = { Text(a.detalle) },
                // Called directly: these function objects can't stand for a composable lambda.
                confirmButton = { HomeScreenAvisoButton(store, a, aviso)() },
            )
        }
    }

    // Yes/no dialog for whatever question set confirm.
    confirm.value?.let { pregunta ->
        AlertDialog(
            onDismissRequest = { confirm.value = null; confirmAction.value = null },
            title = { Text("Confirmar") },
            text = { Text(pregunta) },
            confirmButton = {
                TextButton(onClick = {
                    val accion = confirmAction.value
                    confirm.value = null
                    confirmAction.value = null
                    accion?.invoke()
                }) { Text("Si") }
            },
            dismissButton = {
                TextButton(onClick = { confirm.value = null; confirmAction.value = null }) { Text("No") }
            },
        )
    }

    // One message at a time: a new text put into msg replaces the one shown.
    msg.value?.let {
        AlertDialog(
            onDismissRequest = { msg.value = null },
            confirmButton = { TextButton(onClick = { msg.value = null }) { Text("Aceptar") } },
            title = { Text("Mensaje") },
            text = { Text(it) },
        )
    }
}
