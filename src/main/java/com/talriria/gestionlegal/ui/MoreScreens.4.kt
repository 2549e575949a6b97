package com.talriria.gestionlegal.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talriria.gestionlegal.Calc
import com.talriria.gestionlegal.GestionApp
import com.talriria.gestionlegal.TareaRow
import java.time.LocalDate

@Composable
fun TareasScreen(refreshKey: Int, refresh: () -> Unit, warn: (String) -> Unit) {
    val store = GestionApp.instance.store
    // Zero means no task is selected; "Guardar cambios" refuses to save while it is zero.
    var selId by remember { mutableIntStateOf(0) }
    var cliente by remember { mutableStateOf("") }
    var numero by remember { mutableStateOf("") }
    var filtro by remember { mutableStateOf("") }
    var txt by remember { mutableStateOf("") }
    var obs by remember { mutableStateOf("") }
    var fecha by remember { mutableStateOf(LocalDate.now()) }
    var lista by remember { mutableStateOf("") }

    // Both lists stay cached until refreshKey or their search text changes, so a store write shows
    // up only after refresh().
    val matches = remember(refreshKey, filtro) { store.buscarClientes(filtro) }
    val matcheados = remember(refreshKey, lista) { store.tareas(lista) }

    PageTitle("Tareas pendiente")
    ClientPicker(
        numero = numero, onNumero = { numero = it },
        cliente = cliente, onCliente = { cliente = it },
        matches = matches, filtro = filtro, onFiltro = { filtro = it },
        onRefresh = { refresh() },
        onPick = { m -> cliente = m.nombre; numero = m.numero },
    )
    Field(txt, { txt = it }, "Tarea pendiente")
    Field(obs, { obs = it }, "Observaciones")
    DateField(fecha, { fecha = it }, "Fecha limite")
    RowBtns(
        { PrimaryBtn("Agregar") {
            // Adding always sends id 0 and clears the selection, so a later "Guardar cambios"
            // cannot overwrite the previously edited task.
            store.saveTarea(TareaRow(0, numero.trim(), cliente.trim(), txt.trim(), obs.trim(), Calc.toIso(fecha), 0))
            selId = 0; refresh() } },
        { SecondaryBtn("Guardar cambios") {
            if (selId == 0) warn("Seleccione una tarea de la lista para editarla.")
            else { store.saveTarea(TareaRow(selId, numero.trim(), cliente.trim(), txt.trim(), obs.trim(), Calc.toIso(fecha), 0)); refresh() }
        } },
    )

    Field(lista, { lista = it }, "Buscar cliente en la lista de tareas")
    // The list already reloads as the search text changes; these buttons only call refresh() to
    // re-read the store.
    RowBtns(
        { PrimaryBtn("Buscar en lista") { refresh() } },
        { SecondaryBtn("Ver todas") { lista = ""; refresh() } },
    )
    for (row in matcheados) {
        // Rows one or two days out and rows at zero days or below are tinted; anything further out
        // stays transparent.
        val bg = when {
            row.dias == 1 -> Color(0xFFFFBABA)
            row.dias == 2 -> Color(0xFFFFD696)
            row.dias <= 0 -> Color(0xFFFFA0A0)
            else -> Color.Transparent
        }
        Row(
            // Tapping a row loads the task into the form for editing
            Modifier.fillMaxWidth().background(bg).clickable {
                selId = row.id; cliente = row.cliente; numero = row.numeroAsunto
                txt = row.tarea; obs = row.observaciones
                fecha = isoOrToday(row.fechaLimite)
            }.padding(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            Column(Modifier.weight(1f)) {
                Text("${row.cliente} | ${row.numeroAsunto}", color = navy)
                Text("${row.tarea}  ${row.observaciones}  ${row.fechaLimite}  (${row.dias} d)", fontSize = 12.sp)
            }
            // The selection is cleared when its own row is deleted, so "Guardar cambios" never
            // sends a removed id.
            Text("Eliminar", color = danger, modifier = Modifier.clickable { store.deleteTarea(row.id); if (selId == row.id) selId = 0; refresh() })
        }
    }
}
