/*
 * Supplies the "Eliminar" button of the fee screen. With no selection (id 0) it warns; otherwise
 * it asks the store to delete the selected fee, clears the selection and refreshes.
 */
package com.talriria.gestionlegal.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.remember
import com.talriria.gestionlegal.AppStore

internal class HonorariosScreenDeleteButton(
    private val warn: (String) -> Unit,
    private val store: AppStore,
    private val refresh: () -> Unit,
    private val id: MutableIntState
) : @Composable () -> Unit {
  @Composable
  override fun invoke() {
    val onClick = remember(warn, store, refresh) {
          {
            if (id.intValue == 0) {
              warn("Seleccione un honorario.")
            } else {
              // If the store throws, selection and list stay unchanged and warn shows the message,
              // or an empty string.
              try {
                store.deleteHonorarioIfZero(id.intValue)
                id.intValue = 0
                refresh()
              } catch (e: Exception) {
                warn(e.message ?: "")
              }
            }
          }
        }
    DangerBtn("Eliminar", onClick)
  }
}
