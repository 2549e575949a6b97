package com.talriria.gestionlegal.ui

import androidx.compose.runtime.MutableState
import com.talriria.gestionlegal.AppStore

internal class MoreScreensLambda35(
    private val store: AppStore,
    private val refresh: () -> Unit,
    private val state2: MutableState<*>,
    private val state3: MutableState<*>,
    private val state4: MutableState<*>,
    private val state5: MutableState<*>,
    private val state6: MutableState<*>
) : () -> Unit {
  /**
   * Passes store, refresh and five states on in constructor order. A swapped MutableState<*> pair
   * still type-checks.
   */
  override fun invoke(): Unit = onMoreScreensAction(store, refresh, state2, state3, state4, state5,
      state6)
}
