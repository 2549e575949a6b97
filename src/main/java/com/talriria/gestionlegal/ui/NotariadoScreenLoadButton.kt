/*
 * Supplies the "Cargar Protocolo" button, which sets the view state to "cargar" and resets verId
 * to 0 without calling the store.
 */
package com.talriria.gestionlegal.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class NotariadoScreenLoadButton(
    private val vista: MutableState<String>,
    private val verId: MutableIntState
) : @Composable () -> Unit {
  @Composable
  override fun invoke() {
    // With no keys, the lambda is kept for as long as this composable stays in the composition.
    val onClick = remember {
          {
            vista.value = "cargar"
            verId.intValue = 0
          }
        }
    SecondaryBtn("Cargar Protocolo", onClick)
  }
}
