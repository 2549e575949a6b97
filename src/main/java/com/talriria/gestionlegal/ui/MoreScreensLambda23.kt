package com.talriria.gestionlegal.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.talriria.gestionlegal.HonorarioRow

/**
 * Binds one specific HonorarioRow together with refresh and the screen states. Invoking it passes
 * that row to onHonorarioRowAction.
 */
internal class MoreScreensLambda23(
    private val row: HonorarioRow,
    private val refresh: () -> Unit,
    private val state2: MutableIntState,
    private val state3: MutableState<*>,
    private val state4: MutableState<*>,
    private val state5: MutableState<*>,
    private val state6: MutableState<*>,
    private val state7: MutableState<*>
) : () -> Unit {
  override fun invoke(): Unit = onHonorarioRowAction(row, refresh, state2, state3, state4, state5,
      state6, state7)
}
