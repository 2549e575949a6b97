/*
 * Renders the home screen body inside the given padding: an optional banner counting pending
 * avisos, then a scrolling column that shows the section chosen by key. All state lives in
 * MutableState objects owned by the caller. The class reads key and tick and writes aviso, msg,
 * confirm and confirmAction, so the caller's UI reacts to those writes. Because the class
 * implements a composable function of PaddingValues, an instance can be passed wherever such a
 * content lambda is expected.
 */
package com.talriria.gestionlegal.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.talriria.gestionlegal.AppStore
import com.talriria.gestionlegal.AvisoPendiente

/**
 * The pending list is used only for the banner's count. The click handler fetches the avisos from
 * the store again.
 */
class HomeScreenPaddedContent(
    private val pending: List<AvisoPendiente>,
    private val store: AppStore,
    private val aviso: MutableState<AvisoPendiente?>,
    private val onLogout: () -> Unit,
    private val key: MutableState<String>,
    private val tick: MutableState<Int>,
    private val msg: MutableState<String?>,
    private val confirm: MutableState<String?>,
    private val confirmAction: MutableState<(() -> Unit)?>,
) : @Composable (PaddingValues) -> Unit {

    @Composable
    override fun invoke(pad: PaddingValues) {
        // The padding argument is applied first, so the banner and the section stay clear of the
        // surrounding bars.
        Column(
            modifier = Modifier.fillMaxSize().padding(pad),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Banner
            if (pending.isNotEmpty()) {
                // Singular and plural forms follow the count. For 1 the label is "Hay 1 aviso
                // pendiente de confirmar."; for 3 it is "Hay 3 avisos pendientes de confirmar."
                val label =
                    "Hay ${pending.size} aviso${if (pending.size == 1) "" else "s"} " +
                        "pendiente${if (pending.size == 1) "" else "s"} de confirmar."
                Text(
                    text = label,
                    color = Color(0xFF281C08),
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(Color(0xFFFFBABA))
                        .clickable {
                            // A failure while reading the store becomes an empty list, so the
                            // click then does nothing instead of throwing inside the click
                            // handler.
                            val avisos = try {
                                store.pendingAvisos()
                            } catch (e: Exception) {
                                emptyList()
                            }
                            // Only the first fetched aviso is published; setting aviso is what
                            // lets the caller show it.
                            if (avisos.isNotEmpty()) aviso.value = avisos.first()
                        }
                        .padding(12.dp),
                )
            }

            // The scroll state is remembered here, so the scroll position survives recompositions.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(12.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // An unrecognised key matches no branch, leaving only the caption. Screens given
                // tick.value recompose whenever tick changes.
                when (key.value) {
                    "agenda" -> AgendaScreen(tick.value, HomeScreenRefresh(tick)) { msg.value = it }
                    "casos" -> CasosScreen(tick.value, HomeScreenRefresh(tick)) { msg.value = it }
                    "esc" -> EscriturasScreen()
                    "nota" -> NotariadoScreen(tick.value, HomeScreenRefresh(tick)) { msg.value = it }
                    "fene" -> FenecidoScreen(tick.value, HomeScreenRefresh(tick)) { msg.value = it }
                    "doc" -> DocScreen(tick.value, HomeScreenRefresh(tick)) { msg.value = it }
                    "hon" -> HonorariosScreen(tick.value, HomeScreenRefresh(tick)) { msg.value = it }
                    "tasa" -> TasaScreen()
                    "caja" -> CajaScreen()
                    "tarea" -> TareasScreen(tick.value, HomeScreenRefresh(tick)) { msg.value = it }
                    "plazo" -> PlazosScreen()
                    "datos" -> DatosScreen(
                        onWipe = {
                            confirm.value =
                                "Se borraran todos los expedientes, gestiones y honorarios " +
                                    "de este usuario. La cuenta se conserva. Continuar?"
                            confirmAction.value = {
                                store.wipeCurrentUserData()
                                refreshHomeScreen(tick)
                                msg.value = "Datos de este usuario borrados."
                            }
                        },
                        onDelete = {
                            try {
                                // If session is null, the !! throws. The catch below handles that
                                // exactly like a deleteAccount failure, so logout is skipped.
                                val s = store.session
                                store.deleteAccount(s!!.username, it)
                                // Logout runs only after deleteAccount returns without throwing.
                                onLogout()
                            } catch (e: Exception) {
                                // The exception's message, which may be null, is written to msg.
                                msg.value = e.message
                            }
                        },
                        onLogout = onLogout,
                        onRefresh = HomeScreenRefresh(tick),
                        onMsg = { msg.value = it },
                    )
                }

                // The caption sits inside the scrolling column after the section, so it scrolls
                // with the content.
                Caption("© 2026 Mario Pérez Ruiz. Diseño y Codificación. Todos los derechos reservados")
            }
        }
    }
}
