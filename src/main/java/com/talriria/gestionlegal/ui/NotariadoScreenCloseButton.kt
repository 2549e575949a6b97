/*
 * Supplies the "Cerrar Protocolo" button, which asks the store to close the open protocol, then
 * switches the view to "inicio" and refreshes.
 */
package com.talriria.gestionlegal.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.talriria.gestionlegal.AppStore

internal class NotariadoScreenCloseButton(
    private val store: AppStore,
    private val refresh: () -> Unit,
    private val warn: (String) -> Unit,
    private val vista: MutableState<String>
) : @Composable () -> Unit {
  @Composable
  override fun invoke() {
    val onClick = remember(store, refresh, warn) {
          {
            try {
              // A throw skips the view change and refresh, and a message-less exception falls back
              // to the no-open-protocol text.
              store.cerrarProtocoloAbierto()
              vista.value = "inicio"
              refresh()
            } catch (e: Exception) {
              warn(e.message ?: "No hay un protocolo abierto.")
            }
          }
        }
    SecondaryBtn("Cerrar Protocolo", onClick)
  }
}
