package com.talriria.gestionlegal.ui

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
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talriria.gestionlegal.Calc
import com.talriria.gestionlegal.CasoRow
import com.talriria.gestionlegal.Catalog
import com.talriria.gestionlegal.GestionApp
import java.time.LocalDate

/** Casos enviados a Archivo Fenecido: buscar, editar y eliminar. */
@Composable
fun FenecidoScreen(key: Int, refresh: () -> Unit, warn: (String) -> Unit) {
    val store = GestionApp.instance.store
    // Zero means no case is selected, and the edit form is hidden.
    var selId by remember { mutableIntStateOf(0) }
    var archivado by remember { mutableStateOf("") }
    var cliente by remember { mutableStateOf("") }
    var numero by remember { mutableStateOf("") }
    var materia by remember { mutableStateOf("") }
    var calidad by remember { mutableStateOf("") }
    var parte by remember { mutableStateOf("") }
    var objeto by remember { mutableStateOf("") }
    var estado by remember { mutableStateOf("") }
    var ultima by remember { mutableStateOf("") }
    var fechaUltima by remember { mutableStateOf(LocalDate.now()) }
    var proxima by remember { mutableStateOf("") }
    var fechaProxima by remember { mutableStateOf(LocalDate.now()) }
    var buscar by remember { mutableStateOf("") }
    val rows = remember(key, buscar) { store.fenecidos(buscar) }

    PageTitle("Archivo de casos fenecidos")
    Field(buscar, { buscar = it }, "Buscar por nombre, expediente o parte contraria")
    RowBtns({ PrimaryBtn("Buscar en archivo") { refresh() } }, { SecondaryBtn("Ver todos") { buscar = ""; refresh() } })

    if (selId != 0) {
        Heading("Editar caso archivado el $archivado")
        Field(cliente, { cliente = it }, "Nombre del cliente")
        Field(numero, { numero = it }, "Numero de asunto")
        Combo(materia, Catalog.materias, { materia = it }, "Materia")
        Field(calidad, { calidad = it }, "Calidad")
        Field(parte, { parte = it }, "Parte contraria")
        Field(objeto, { objeto = it }, "Objeto del asunto")
        Combo(estado, Catalog.estados, { estado = it }, "Estado")
        Field(ultima, { ultima = it }, "Ultima diligencia")
        DateField(fechaUltima, { fechaUltima = it }, "Fecha de ultima diligencia")
        Field(proxima, { proxima = it }, "Proxima diligencia")
        DateField(fechaProxima, { fechaProxima = it }, "Fecha de proxima diligencia")
        RowBtns(
            { PrimaryBtn("Guardar cambios") {
                store.saveFenecido(CasoRow(selId, Calc.normalizarNombre(cliente), numero.trim(), materia, calidad, parte, objeto, estado,
                    ultima, Calc.fechaSiHayDiligencia(ultima, fechaUltima), proxima, Calc.fechaSiHayDiligencia(proxima, fechaProxima)))
                refresh()
            } },
            { SecondaryBtn("Cancelar") { selId = 0 } },
        )
    }

    if (rows.isEmpty()) Caption("No hay casos en el archivo fenecido.")
    for (row in rows) {
        Row(
            // Tapping a case loads it for editing.
            Modifier.fillMaxWidth().clickable {
                selId = row.id; archivado = row.fechaArchivado; cliente = row.nombreCliente; numero = row.numeroAsunto
                materia = row.materia; calidad = row.calidad; parte = row.parteContraria; objeto = row.objetoAsunto
                estado = row.estado; ultima = row.ultimaDiligencia; proxima = row.proximaDiligencia
                fechaUltima = isoOrToday(row.fechaUltima); fechaProxima = isoOrToday(row.fechaProxima)
            }.padding(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            Column(Modifier.weight(1f)) {
                Text("${row.nombreCliente} | No. ${row.numeroAsunto} | ${row.materia}", color = navy)
                Text("${row.estado} | Parte contraria: ${row.parteContraria} | Archivado: ${row.fechaArchivado}", color = muted, fontSize = 12.sp)
            }
            // Deleting the loaded case also closes its form.
            Text("Eliminar", color = danger, modifier = Modifier.clickable { store.deleteFenecido(row.id); if (selId == row.id) selId = 0; refresh() })
        }
    }
}
