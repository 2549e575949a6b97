package com.talriria.gestionlegal.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talriria.gestionlegal.Calc
import com.talriria.gestionlegal.DocRow
import com.talriria.gestionlegal.GestionApp
import java.time.LocalDate

@Composable
fun DocScreen(page: Int, refresh: () -> Unit, warn: (String) -> Unit) {
    val store = GestionApp.instance.store
    var cliente by remember { mutableStateOf("") }
    var numero by remember { mutableStateOf("") }
    var buscar by remember { mutableStateOf("") }
    var dil by remember { mutableStateOf("Presentacion") }
    var detalle by remember { mutableStateOf("") }
    var fecha by remember { mutableStateOf(LocalDate.now()) }
    var selectedId by remember { mutableIntStateOf(0) }
    // A change of page re-runs the store queries
    val results = remember(buscar, page) { store.buscarClientes(buscar) }

    PageTitle("Gestion documental")
    ClientPicker(cliente, { cliente = it }, numero, { numero = it }, results, buscar, { buscar = it }, refresh, {
        cliente = it.nombre; numero = it.numero
    })
    Combo(dil, listOf("Presentacion", "Retiro"), { dil = it }, "Diligencia")
    Field(detalle, { detalle = it }, "Detalle")
    DateField(fecha, { fecha = it }, "Fecha de tramite")

    RowBtns(
        { PrimaryBtn("Nueva gestion") {
            store.saveDocumental(DocRow(0, numero.trim(), cliente.trim(), dil, detalle.trim(), Calc.toIso(fecha), 0))
            // Drops any earlier selection so a later "Guardar cambios" cannot overwrite the
            // previously selected row with these fields.
            selectedId = 0
            refresh()
        } },
        { SecondaryBtn("Guardar cambios") {
            // A selectedId of 0 means no row is selected, and this branch never saves with it.
            if (selectedId == 0) warn("Seleccione una gestion de la lista para editarla.")
            else {
                store.saveDocumental(DocRow(selectedId, numero.trim(), cliente.trim(), dil, detalle.trim(), Calc.toIso(fecha), 0))
                refresh()
            }
        } }
    )

    var buscarLista by remember { mutableStateOf("") }
    // Re-queries when the filter text or page changes. The buttons below call refresh() so the
    // list reloads after store changes.
    val rows = remember(buscarLista, page) { store.documental(buscarLista) }
    Field(buscarLista, { buscarLista = it }, "Buscar cliente en la lista de gestiones")
    RowBtns({ PrimaryBtn("Buscar en lista") { refresh() } }, { SecondaryBtn("Ver todas") { buscarLista = ""; refresh() } })
    for (row in rows) {
        Row(
            Modifier.fillMaxWidth().clickable {
                selectedId = row.id; cliente = row.cliente; numero = row.numeroAsunto; detalle = row.detalle; dil = row.diligencia
                fecha = isoOrToday(row.fechaTramite)
            }.padding(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            // The weight keeps "Eliminar" at the right edge and lets the text wrap beside it.
            Column(Modifier.weight(1f)) {
                Text("${row.cliente} | ${row.numeroAsunto} | ${row.diligencia}", color = navy)
                Text("${row.detalle}  ${row.fechaTramite}  (${row.dias} d)", color = muted, fontSize = 12.sp)
            }
            // The inner clickable handles the tap itself, so deleting does not also select the
            // row. Clearing selectedId stops a later Guardar from writing to the deleted id.
            Text("Eliminar", color = danger, modifier = Modifier.clickable { store.deleteDocumental(row.id); if (selectedId == row.id) selectedId = 0; refresh() })
        }
    }
}
