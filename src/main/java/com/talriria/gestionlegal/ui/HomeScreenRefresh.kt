/*
 * Wraps a tick in a plain () -> Unit, so code that takes an ordinary callback, such as
 * actualizarDrive or the notice dialog's buttons, can call refreshHomeScreen on it.
 */
package com.talriria.gestionlegal.ui

import androidx.compose.runtime.MutableState

/**
 * Zero-argument callback that passes its held tick to refreshHomeScreen.
 */
class HomeScreenRefresh(private val tick: MutableState<Int>) : () -> Unit {
    override fun invoke() {
        refreshHomeScreen(tick)
    }
}
