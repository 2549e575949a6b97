package com.talriria.gestionlegal.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.talriria.gestionlegal.AppStore

/**
 * Holds warn, store, refresh and twelve screen states. state6 is the only MutableIntState, and the
 * others are MutableState<*>.
 */
internal class NotariadoScreenLambda15(
    private val warn: (Any) -> Unit,
    private val store: AppStore,
    private val refresh: () -> Unit,
    private val state3: MutableState<*>,
    private val state4: MutableState<*>,
    private val state5: MutableState<*>,
    private val state6: MutableIntState,
    private val state7: MutableState<*>,
    private val state8: MutableState<*>,
    private val state9: MutableState<*>,
    private val state10: MutableState<*>,
    private val state11: MutableState<*>,
    private val state12: MutableState<*>,
    private val state13: MutableState<*>,
    private val state14: MutableState<*>
) : () -> Unit {
  /**
   * The order must match onNotariadoAction. Swapping two MutableState<*> arguments would still
   * compile.
   */
  override fun invoke(): Unit = onNotariadoAction(warn, store, refresh, state3, state4, state5,
      state6, state7, state8, state9, state10, state11, state12, state13, state14)
}
