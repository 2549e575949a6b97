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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talriria.gestionlegal.AgendaRow
import com.talriria.gestionlegal.AndroidIntents
import com.talriria.gestionlegal.Calc
import com.talriria.gestionlegal.GestionApp
import java.time.LocalDate
import java.time.LocalTime
import java.time.format.DateTimeFormatter

/** Agenda de audiencias y diligencias; cada evento puede abrirse en Google Calendar. */
@Composable
fun AgendaScreen(key: Int, refresh: () -> Unit, warn: (String) -> Unit) {
    val store = GestionApp.instance.store
    val ctx = LocalContext.current
    // Zero means no event is selected; "Guardar cambios" refuses to save while it is zero.
    var selId by remember { mutableIntStateOf(0) }
    var tipo by remember { mutableStateOf("Audiencia") }
    var cliente by remember { mutableStateOf("") }
    var numero by remember { mutableStateOf("") }
    var filtro by remember { mutableStateOf("") }
    var fecha by remember { mutableStateOf(LocalDate.now()) }
    var hora by remember { mutableStateOf(LocalTime.of(9, 0)) }
    var lugar by remember { mutableStateOf("") }
    var desc by remember { mutableStateOf("") }

    val matches = remember(key, filtro) { store.buscarClientes(filtro) }
    val eventos = remember(key) { store.agendaAll().sortedWith(compareBy({ it.fecha }, { it.hora })) }

    // The time is stored as 24-hour "HH:mm", as Notariado does.
    fun fila(id: Int) = AgendaRow(id, tipo, cliente.trim(), numero.trim(), Calc.toIso(fecha),
        hora.format(DateTimeFormatter.ofPattern("HH:mm")), lugar.trim(), desc.trim())

    PageTitle("Agenda de audiencias y diligencias")
    Combo(tipo, listOf("Audiencia", "Diligencia"), { tipo = it }, "Tipo")
    ClientPicker(
        cliente = cliente, onCliente = { cliente = it },
        numero = numero, onNumero = { numero = it },
        matches = matches, filtro = filtro, onFiltro = { filtro = it },
        onRefresh = refresh,
        onPick = { m -> cliente = m.nombre; numero = m.numero },
    )
    DateField(fecha, { fecha = it }, "Fecha")
    TimeField(hora, { hora = it }, "Hora (1-12, minutos y AM/PM)")
    Field(lugar, { lugar = it }, "Lugar")
    Field(desc, { desc = it }, "Descripcion", singleLine = false)
    RowBtns(
        { PrimaryBtn("Agregar evento") { store.insertAgenda(fila(0)); selId = 0; refresh() } },
        { SecondaryBtn("Guardar cambios") {
            if (selId == 0) warn("Seleccione un evento de la lista para editarlo.")
            else { store.updateAgenda(fila(selId)); refresh() }
        } },
    )
    // Opens the event in the form in Google Calendar, with the Gmail of the session.
    SecondaryBtn("Abrir en Google Calendar", Modifier.fillMaxWidth()) {
        AndroidIntents.openGoogleCalendar(ctx, store.session?.email ?: "", tipo, cliente.trim(), numero.trim(),
            Calc.combine(fecha, hora), lugar.trim(), desc.trim())
    }

    for (row in eventos) {
        Row(
            // Tapping an event loads it into the form for editing.
            Modifier.fillMaxWidth().clickable {
                selId = row.id; tipo = row.tipo; cliente = row.cliente; numero = row.numeroAsunto
                fecha = isoOrToday(row.fecha); hora = Calc.parseHora(row.hora) ?: LocalTime.of(9, 0)
                lugar = row.lugar; desc = row.descripcion
            }.padding(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            Column(Modifier.weight(1f)) {
                Text("${row.tipo} | ${row.cliente} | ${row.numeroAsunto}", color = navy)
                Text("${row.fecha} ${Calc.to12(row.hora)}  ${row.lugar}  ${row.descripcion}", color = muted, fontSize = 12.sp)
            }
            Text("Eliminar", color = danger, modifier = Modifier.clickable { store.deleteAgenda(row.id); if (selId == row.id) selId = 0; refresh() })
        }
    }
}
