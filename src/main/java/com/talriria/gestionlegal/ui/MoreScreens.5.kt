package com.talriria.gestionlegal.ui

import androidx.compose.foundation.layout.Row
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
import com.talriria.gestionlegal.AppStore
import com.talriria.gestionlegal.Calc
import com.talriria.gestionlegal.TareaRow
import java.time.LocalDate

@Composable
fun CajaScreen() {
    val denoms1 = listOf(10.0, 20.0, 50.0, 100.0, 200.0, 500.0, 1000.0)
    val denoms2 = listOf(1.0, 5.0, 10.0, 20.0, 50.0, 100.0)
    var tasaCompra by remember { mutableStateOf("36.50") }
    var tasaVenta by remember { mutableStateOf("37.00") }
    // Sizes must match denoms1 (7) and denoms2 (6) because rec() indexes by position; the reset
    // button must keep them.
    var counts1 by remember { mutableStateOf(List(7) { 0 }) }
    var counts2 by remember { mutableStateOf(List(6) { 0 }) }

    // The four totals come first, then the C$ subtotals, then the USD subtotals.
    fun rec(): List<String> {
        val sub1 = denoms1.mapIndexed { i, d -> d * counts1[i] }
        val sub2 = denoms2.mapIndexed { i, d -> d * counts2[i] }
        val totCord = sub1.sum()
        val totUsd = sub2.sum()
        // A rate of zero, negative or unparseable falls back to 1.0, so the division below never
        // divides by zero.
        val tc = Calc.parseMoney(tasaCompra).let { if (it <= 0) 1.0 else it }
        val tv = Calc.parseMoney(tasaVenta).let { if (it <= 0) 1.0 else it }
        // With 100 C$ and 10 USD at a purchase rate of 36.50, this gives 100 + 10 × 36.50 = 465.00
        // C$.
        val enC = totCord + totUsd * tc
        // With the same counts at a sale rate of 37.00, this gives 10 + 100 / 37 ≈ 12.70 USD.
        val enUsd = totUsd + totCord / tv
        val texts = listOf(
            Calc.money(totCord),
            Calc.money(totUsd),
            Calc.money(enC),
            Calc.money(enUsd)
        ) + sub1.map { Calc.money(it) } + sub2.map { Calc.money(it) }
        return texts
    }

    val st = rec()
    PageTitle("Contador de dinero")
    Caption("Indique cuantos billetes hay de cada denominacion.")
    Field(tasaCompra, { tasaCompra = it }, "Cambio de compra (C$ por 1 USD)")
    Field(tasaVenta, { tasaVenta = it }, "Cambio de venta (C$ por 1 USD)")

    Text("Billetes en cordobas (C$)", color = Navy)
    denoms1.forEachIndexed { i, d ->
        val idx = i
        Row(verticalAlignment = Alignment.CenterVertically) {
            // A fresh list is assigned instead of changing the old one in place, so the state
            // change triggers recomposition.
            QtyField(counts1[idx], { v -> counts1 = counts1.toMutableList().also { it[idx] = v } }, "Cant.")
            // C$ subtotals sit at indexes 4..10, after the four totals.
            Text("billetes de C$ ${d.toInt()}   ${st[4 + i]}", modifier = Modifier.padding(start = 8.dp))
        }
    }

    Text("Billetes en dolares (USD)", color = Navy)
    denoms2.forEachIndexed { i, d ->
        val idx = i
        Row(verticalAlignment = Alignment.CenterVertically) {
            QtyField(counts2[idx], { v -> counts2 = counts2.toMutableList().also { it[idx] = v } }, "Cant.")
            // USD subtotals start at 11, after the seven C$ subtotals at 4..10.
            Text("billetes de USD ${d.toInt()}   ${st[11 + i]}", modifier = Modifier.padding(start = 8.dp))
        }
    }

    SecondaryBtn("Limpiar conteo", { counts1 = List(7) { 0 }; counts2 = List(6) { 0 } })
    Heading("Totales")
    Text("Total C$ ingresado: ${st[0]}")
    Text("Total USD ingresado: ${st[1]}")
    Text("Total en C$  (C$ + USD x compra): ${st[2]}")
    Text("Total en USD  (USD + C$ / venta): ${st[3]}")
}

@Composable
fun TareasScreen(store: AppStore, goBack: () -> Unit) {
    // The list is reloaded only when store.tick changes, so store.bump() after a delete refreshes
    // it.
    val tareas = remember(store.tick) { store.listTareas() }
    var editing by remember { mutableStateOf(false) }
    var selected by remember { mutableIntStateOf(0) }
    var titulo by remember { mutableStateOf("") }
    var detalle by remember { mutableStateOf("") }
    var recordatorio by remember { mutableStateOf("") }
    var categoria by remember { mutableStateOf("") }
    var estado by remember { mutableStateOf("Pendiente") }
    var vence by remember { mutableStateOf(LocalDate.now()) }
    var notas by remember { mutableStateOf("") }
    var msg by remember { mutableStateOf("") }
    var conf by remember { mutableStateOf<TareaRow?>(null) }

    // selected = 0 marks a new task; any other value is the id being edited.
    fun startNew() {
        selected = 0; titulo = ""; detalle = ""; recordatorio = ""; categoria = ""
        estado = "Pendiente"; vence = LocalDate.now(); notas = ""; editing = true; msg = ""
    }
    fun loadEdit(t: TareaRow) {
        selected = t.id; titulo = t.titulo; detalle = t.detalle
        recordatorio = t.recordatorio; categoria = t.categoria; estado = t.estado
        vence = t.fechaVence; notas = t.notas; editing = true; msg = ""
    }

    if (editing) {
        PageTitle(if (selected == 0) "Nueva tarea" else "Editar tarea")
        Field(titulo, { titulo = it }, "Titulo")
        Field(detalle, { detalle = it }, "Detalle", singleLine = false)
        Field(recordatorio, { recordatorio = it }, "Me recordaria")
        Field(categoria, { categoria = it }, "Categoria")
        LabeledRow("Estado") { Combo(estado, TAREA_ESTADOS) { estado = it } }
        DateRow("Fecha compromiso", vence) { vence = it }
        Field(notas, { notas = it }, "Observaciones cortas", singleLine = false)
        Error(msg)
        PrimaryBtn("Cancelar", { editing = false })
        if (selected != 0) DangerBtn("Eliminar tarea", { conf = tareas.find { it.id == selected } })
        PrimaryBtn("Guardar", {
            // saveTarea returns null on success, which closes the editor and clears the message;
            // otherwise the returned text is shown as the error.
            msg = store.saveTarea(
                TareaRow(selected, titulo, detalle, recordatorio, categoria, estado, vence, notas)
            ) ?: run { editing = false; "" }
        })
        // The list is not drawn while the editor is open.
        return
    }

    PageTitle("Tareas")
    PrimaryBtn("Nueva tarea", { startNew() })
    if (tareas.isEmpty()) Caption("No hay tareas registradas todavia.")
    tareas.forEach { t ->
        val linea = "${t.titulo} | ${t.recordatorio}"
        BoxLine(linea, "${t.estado}  |  Vence: ${t.fechaVence}", { loadEdit(t) }, { conf = t })
    }
    PrimaryBtn("Volver al inicio", goBack)
    ConfirmDialog(conf, "Eliminar la tarea seleccionada?", { conf = null }) {
        conf?.let {
            store.deleteTarea(it.id)
            // Clears the selection so it never points at a deleted task.
            if (selected == it.id) selected = 0
            conf = null; store.bump()
        }
    }
}
