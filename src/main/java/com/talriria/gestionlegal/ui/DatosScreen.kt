package com.talriria.gestionlegal.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.talriria.gestionlegal.GestionApp
import com.talriria.gestionlegal.LicenseLocal
import com.talriria.gestionlegal.LocalEngine
import kotlinx.coroutines.launch

/** Datos de la cuenta: borrar datos, eliminar la cuenta, Google Drive, licencia y cerrar sesion. */
@Composable
fun DatosScreen(
    onWipe: () -> Unit,
    onDelete: (String) -> Unit,
    onLogout: () -> Unit,
    onRefresh: () -> Unit,
    onMsg: (String) -> Unit,
) {
    val store = GestionApp.instance.store
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val s = store.session
    var clave by remember { mutableStateOf("") }
    var licNueva by remember { mutableStateOf("") }
    var licVig by remember { mutableStateOf(LicenseLocal.vigenciaUnAnioDesdeHoy()) }
    // Read on every composition, so onRefresh after a renewal shows the new state.
    val id = s?.id ?: 0
    val aviso = LocalEngine.avisoLicenciaDe(id)
    val enPrueba = LocalEngine.enPrueba(id)

    PageTitle("Datos de la cuenta")

    Heading("Borrar datos")
    Caption("Borra expedientes, gestiones y honorarios de este usuario. La cuenta se conserva.")
    DangerBtn("Borrar datos de este usuario", Modifier.fillMaxWidth(), onWipe)

    Heading("Eliminar la cuenta")
    Field(clave, { clave = it }, "Contrasena de la cuenta", password = true)
    DangerBtn("Eliminar cuenta", Modifier.fillMaxWidth()) { onDelete(clave) }

    Heading("Google Drive")
    Caption("Trae los cambios del otro dispositivo y sube el respaldo de este telefono.")
    PrimaryBtn("Actualizar Google Drive", Modifier.fillMaxWidth()) {
        if (s != null) scope.launch { actualizarDrive(ctx, s, onRefresh, onMsg) }
    }

    Heading("Licencia")
    Caption(LicenseLocal.textoAviso(aviso, LocalEngine.licenciaHasta(id), enPrueba))
    Field(licNueva, { licNueva = it }, "Nueva licencia (25 digitos)")
    Field(licVig, { licVig = it }, "Vigente hasta (AAAA-MM-DD)")
    Button(
        onClick = {
            try {
                LocalEngine.renovarLicencia(id, licNueva.trim(), licVig.trim())
                licNueva = ""
                onRefresh()
                onMsg("Licencia guardada.")
            } catch (e: Exception) {
                onMsg(e.message ?: "No se pudo guardar la licencia.")
            }
        },
        colors = ButtonDefaults.buttonColors(containerColor = blue),
        modifier = Modifier.fillMaxWidth().padding(vertical = 2.dp),
    ) { LicenseButtonText(enPrueba, aviso == LicenseLocal.AvisoLicencia.Vencida) }

    SecondaryBtn("Cerrar sesion", Modifier.fillMaxWidth(), onLogout)
}
