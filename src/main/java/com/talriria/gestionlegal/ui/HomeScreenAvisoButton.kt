/*
 * Shows a "Confirmar" text button for one pending notice. Clicking it confirms that notice through
 * the store and then clears the notice state shared with the caller.
 */
package com.talriria.gestionlegal.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.talriria.gestionlegal.AppStore
import com.talriria.gestionlegal.AvisoPendiente

class HomeScreenAvisoButton(
    private val store: AppStore,
    private val pendiente: AvisoPendiente,
    private val aviso: MutableState<AvisoPendiente?>
) : @Composable() () -> Unit {
    @Composable
    override fun invoke() {
        // The store is told first, then null is written into the caller's MutableState, so
        // anything reading that state recomposes without the confirmed notice.
        TextButton(onClick = { store.confirmarAviso(pendiente); aviso.value = null }) {
            Text("Confirmar")
        }
    }
}
