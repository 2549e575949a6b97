/*
 * Supplies the "Agregar" button of the document screen as a composable function object. On click
 * it reads the current form states and trims number, client and detail. It converts the date with
 * Calc.toIso, saves a new DocRow through the store, clears the selected id and then calls refresh.
 */
package com.talriria.gestionlegal.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.talriria.gestionlegal.AppStore
import com.talriria.gestionlegal.Calc
import com.talriria.gestionlegal.DocRow
import java.time.LocalDate

internal class DocScreenAddButton(
    private val store: AppStore,
    private val refresh: () -> Unit,
    private val numero: MutableState<String>,
    private val cliente: MutableState<String>,
    private val dil: MutableState<String>,
    private val det: MutableState<String>,
    private val fecha: MutableState<LocalDate>,
    private val id: MutableIntState
) : @Composable () -> Unit {
  @Composable
  override fun invoke() {
    // Only store and refresh are keys. The form states are read when the lambda runs, so the
    // remembered lambda still sees the latest typed values.
    val onClick = remember(store, refresh) {
          {
            val numeroText = numero.value.trim()
            val clienteText = cliente.value.trim()
            val dilText = dil.value
            val detText = det.value.trim()
            val fechaIso = Calc.toIso(fecha.value)
            store.saveDocumental(
                DocRow(0, numeroText, clienteText, dilText, detText, fechaIso, 0)
            )
            // Clear the selection after saving
            id.intValue = 0
            refresh()
          }
        }
    PrimaryBtn("Agregar", onClick)
  }
}
