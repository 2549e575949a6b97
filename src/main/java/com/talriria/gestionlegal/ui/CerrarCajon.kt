package com.talriria.gestionlegal.ui

import androidx.compose.material3.DrawerState

/** Cierra el cajón lateral. */
suspend fun cerrarCajon(drawer: DrawerState) {
    // Suspends until the close animation ends, so later steps run after it.
    drawer.close()
}
