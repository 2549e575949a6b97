package com.talriria.gestionlegal.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Etiqueta del botón de licencia: "Activar licencia" en prueba vigente, "Guardar licencia" en otro caso.
@Composable
fun RowScope.LicenseButtonText(enPrueba: Boolean, vencida: Boolean) {
    // An expired trial shows "Guardar licencia", the same as having no trial.
    Text(if (enPrueba && !vencida) "Activar licencia" else "Guardar licencia")
}
