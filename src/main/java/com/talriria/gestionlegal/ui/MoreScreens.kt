/*
 * Compose screens for a legal practice app: three calculators (deed fees, execution fee and
 * deadlines), a cash counter, and four record screens for documents, tasks, cases and fees. Each
 * screen keeps its form in remembered state, so values survive recomposition but not leaving the
 * composition. The record screens read and write through GestionApp.instance.store and take a key,
 * a refresh callback and a warn callback from the caller. Their list queries are remembered
 * against that key and their own filter text, and each write is followed by refresh(). Tapping a
 * list row copies it into the form and remembers its id, which the save buttons use to choose
 * between a new row sent with id 0 and an edit of the loaded one.
 */
package com.talriria.gestionlegal.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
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
import com.talriria.gestionlegal.AppStore
import com.talriria.gestionlegal.Calc
import com.talriria.gestionlegal.CasoRow
import com.talriria.gestionlegal.Catalog
import com.talriria.gestionlegal.DocRow
import com.talriria.gestionlegal.GestionApp
import com.talriria.gestionlegal.HonorarioRow
import com.talriria.gestionlegal.TareaRow
import java.time.LocalDate

/**
 * Results are kept as finished label strings rather than numbers, so the labels start at zero
 * amounts and each press of Calcular rewrites all three of them.
 */
@Composable
fun EscriturasScreen() {
    var valor by remember { mutableStateOf("") }
    var matriz by remember { mutableStateOf("Honorario matriz: C$ 0.00") }
    var testimonio by remember { mutableStateOf("Honorario testimonio: C$ 0.00") }
    var total by remember { mutableStateOf("Total: C$ 0.00") }

    PageTitle("Honorarios de escrituras")
    Caption("Venta de inmueble: matriz, testimonio y total segun valor en cordobas.")
    Field(valor, { valor = it }, "Valor del inmueble (C$)")
    PrimaryBtn("Calcular", {
        // parseMoney turns the typed text into a number, and honorariosEscritura returns matriz,
        // testimonio and total, each formatted by Calc.money for its label.
        val result = Calc.honorariosEscritura(Calc.parseMoney(valor))
        matriz = "Honorario matriz: C$ ${Calc.money(result.matriz)}"
        testimonio = "Honorario testimonio: C$ ${Calc.money(result.testimonio)}"
        total = "Total: C$ ${Calc.money(result.total)}"
    })
    Heading(matriz)
    Heading(testimonio)
    Text(total, color = blue)
}

@Composable
fun TasaScreen() {
    var valor by remember { mutableStateOf("") }
    var rango by remember { mutableStateOf("") }
    var pct by remember { mutableStateOf("") }
    var aPagar by remember { mutableStateOf("") }

    PageTitle("Tasa de ejecucion y embargos")
    Field(valor, { valor = it }, "Valor (C$)")
    PrimaryBtn("Calcular", {
        // The result carries the bracket text, the percentage as shown and the amount to pay. Only
        // aPagar goes through Calc.money.
        val result = Calc.tasaEjecucion(Calc.parseMoney(valor))
        rango = result.rango
        pct = "Porcentaje: ${result.porcentaje} %"
        aPagar = "A pagar: C$ ${Calc.money(result.aPagar)}"
    })
    // Results are shown only after a calculation has filled in the range
    if (rango.isNotEmpty()) {
        Heading(rango)
        Text(pct)
        Heading(aPagar)
    }
}

// Deadline calculator: computes the due date of a legal term from the notification date,
// the number of days, the kind of term and an optional vacation range.
@Composable
fun PlazosScreen() {
    // The notification date and both ends of the vacation range all start at today.
    var notif by remember { mutableStateOf(LocalDate.now()) }
    var diasStr by remember { mutableStateOf("3") }
    var tipo by remember { mutableStateOf("Civil o Familia") }
    var vac by remember { mutableStateOf(false) }
    var vDesde by remember { mutableStateOf(LocalDate.now()) }
    var vHasta by remember { mutableStateOf(LocalDate.now()) }
    var resultado by remember { mutableStateOf("Fecha de vencimiento: —") }
    var nota by remember { mutableStateOf("") }
    PageTitle("Calculo de plazos")
    Caption("El plazo corre desde el dia siguiente a la notificacion. El vencimiento expira a medianoche.")
    DateField(notif, { notif = it }, "Fecha de notificacion")
    // Non-digit characters are dropped as they are typed, so the field holds only digits or is
    // empty.
    Field(diasStr, { diasStr = it.filter(Char::isDigit) }, "Numero de dias del plazo")
    Combo(tipo, listOf("Civil o Familia", "Laboral", "Penal", "Administrativo"), { tipo = it }, "Tipo de plazo")
    Row(verticalAlignment = Alignment.CenterVertically) {
        Checkbox(checked = vac, onCheckedChange = { vac = it }); Text("Hay vacaciones / asueto MITRAB entre estas fechas (no se computan)")
    }
    // The range fields appear only while the box is checked, but their dates are kept when it is
    // unchecked.
    if (vac) { DateField(vDesde, { vDesde = it }, "Desde"); DateField(vHasta, { vHasta = it }, "Hasta") }
    PrimaryBtn("Calcular vencimiento") {
        // Any exception from Calc is caught. Its message, or a fixed text when it has none,
        // replaces the result, and the note is cleared so no old explanation stays under an error.
        try {
            // Laboral and Penal are both sent as the combined label "Laboral o Penal". Civil o
            // Familia and Administrativo are sent unchanged.
            val t = if (tipo == "Laboral" || tipo == "Penal") "Laboral o Penal" else tipo
            // An empty field, or a digit string too long for an Int, makes toIntOrNull return
            // null, and the term falls back to 3 days. For example, 99999999999 counts as 3. With
            // the box unchecked, null is sent for both ends even if dates were picked earlier.
            val venc = Calc.calcularVencimiento(notif, diasStr.toIntOrNull() ?: 3, t, if (vac) vDesde else null, if (vac) vHasta else null)
            resultado = "Fecha de vencimiento: ${Calc.longDate(venc)}"
            // The note is chosen from the original tipo, not from t, so Administrativo also gets
            // the business-days text. The note is built only after a successful calculation.
            nota = "Feriados no computados: 18 ene, 2 feb, 21 feb, 1 may, 30 may, 19 jul, 14 y 15 sep, 8 nov, 8 dic. " +
                "Si el vencimiento cae en sabado, domingo, feriado o vacaciones, pasa al siguiente dia habil. " +
                if (tipo == "Civil o Familia") "Civil/Familia: sabado y domingo cuentan como un solo dia, salvo que esten en vacaciones." else "Laboral, penal y administrativo: solo dias habiles de despacho (no sabado ni domingo)."
        } catch (e: Exception) { resultado = e.message ?: "No se pudo calcular el vencimiento."; nota = "" }
    }
    Heading(resultado)
    Caption(nota)
}

/**
 * key is read only as a remember key. A selectedId of 0 means no row is loaded.
 */
@Composable
fun DocScreen(key: Int, refresh: () -> Unit, warn: (String) -> Unit) {
    val store = GestionApp.instance.store
    var cliente by remember { mutableStateOf("") }
    var numero by remember { mutableStateOf("") }
    var buscar by remember { mutableStateOf("") }
    var dil by remember { mutableStateOf("Presentacion") }
    var detalle by remember { mutableStateOf("") }
    var fecha by remember { mutableStateOf(LocalDate.now()) }
    var selectedId by remember { mutableIntStateOf(0) }
    // A change of key re-runs the store queries
    val results = remember(buscar, key) { store.buscarClientes(buscar) }

    PageTitle("Gestion documental")
    ClientPicker(cliente, { cliente = it }, numero, { numero = it }, results, buscar, { buscar = it }, refresh, {
        cliente = it.nombre; numero = it.numero
    })
    Combo(dil, listOf("Presentacion", "Retiro"), { dil = it }, "Diligencia")
    Field(detalle, { detalle = it }, "Detalle")
    DateField(fecha, { fecha = it }, "Fecha de tramite")

    RowBtns(
        { PrimaryBtn("Nueva gestion") {
            // A new gestion is sent with id 0 and selectedId is reset, so a later Guardar cambios
            // warns instead of writing over the row loaded before. Text fields are trimmed and the
            // date is stored as ISO text.
            store.saveDocumental(DocRow(0, numero.trim(), cliente.trim(), dil, detalle.trim(), Calc.toIso(fecha), 0))
            selectedId = 0
            refresh()
        } },
        { SecondaryBtn("Guardar cambios") {
            // Editing needs a row picked from the list. The same DocRow is built, but with the
            // loaded id.
            if (selectedId == 0) warn("Seleccione una gestion de la lista para editarla.")
            else {
                store.saveDocumental(DocRow(selectedId, numero.trim(), cliente.trim(), dil, detalle.trim(), Calc.toIso(fecha), 0))
                refresh()
            }
        } }
    )

    var buscarLista by remember { mutableStateOf("") }
    // Re-queries when the filter text or key changes. The buttons below call refresh() so the
    // list reloads after store changes.
    val rows = remember(buscarLista, key) { store.documental(buscarLista) }
    Field(buscarLista, { buscarLista = it }, "Buscar cliente en la lista de gestiones")
    // Both buttons call refresh(). Ver todas also clears the filter, which by itself changes the
    // remember key of rows.
    RowBtns({ PrimaryBtn("Buscar en lista") { refresh() } }, { SecondaryBtn("Ver todas") { buscarLista = ""; refresh() } })
    for (row in rows) {
        Row(
            Modifier.fillMaxWidth().clickable {
                // Tapping copies every form field from the row, so saving straight away rewrites
                // the row with the values it already holds.
                selectedId = row.id; cliente = row.cliente; numero = row.numeroAsunto; detalle = row.detalle; dil = row.diligencia
                fecha = isoOrToday(row.fechaTramite)
            }.padding(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            Column(Modifier.weight(1f)) {
                Text("${row.cliente} | ${row.numeroAsunto} | ${row.diligencia}", color = navy)
                Text("${row.detalle}  ${row.fechaTramite}  (${row.dias} d)", color = muted, fontSize = 12.sp)
            }
            // Deleting the loaded row drops the selection, so the warn check stops Guardar cambios
            // from using the removed id.
            Text("Eliminar", color = danger, modifier = Modifier.clickable { store.deleteDocumental(row.id); if (selectedId == row.id) selectedId = 0; refresh() })
        }
    }
}

/**
 * Follows the document screen's pattern: selId 0 means nothing is loaded. The client search is
 * remembered against refreshKey and filtro, and the task list against refreshKey and lista.
 */
@Composable
fun TareasScreen(refreshKey: Int, refresh: () -> Unit, warn: (String) -> Unit) {
    val store = GestionApp.instance.store
    var selId by remember { mutableIntStateOf(0) }
    var cliente by remember { mutableStateOf("") }
    var numero by remember { mutableStateOf("") }
    var filtro by remember { mutableStateOf("") }
    var txt by remember { mutableStateOf("") }
    var obs by remember { mutableStateOf("") }
    var fecha by remember { mutableStateOf(LocalDate.now()) }
    var lista by remember { mutableStateOf("") }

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
            // Agregar always sends id 0 and drops any selection. fecha is the deadline, stored as
            // ISO text.
            store.saveTarea(TareaRow(0, numero.trim(), cliente.trim(), txt.trim(), obs.trim(), Calc.toIso(fecha), 0))
            selId = 0; refresh() } },
        { SecondaryBtn("Guardar cambios") {
            if (selId == 0) warn("Seleccione una tarea de la lista para editarla.")
            else { store.saveTarea(TareaRow(selId, numero.trim(), cliente.trim(), txt.trim(), obs.trim(), Calc.toIso(fecha), 0)); refresh() }
        } },
    )

    Field(lista, { lista = it }, "Buscar cliente en la lista de tareas")
    RowBtns(
        { PrimaryBtn("Buscar en lista") { refresh() } },
        { SecondaryBtn("Ver todas") { lista = ""; refresh() } },
    )
    for (row in matcheados) {
        // Background by days: exactly 1 and exactly 2 each get their own tint, 0 or fewer get a
        // third, and 3 or more stay transparent. Checking 1 and 2 first keeps them apart from the
        // <= 0 case.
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
            // Deleting the loaded task also clears selId, so Guardar cambios warns afterwards
            // instead of saving to the removed id.
            Text("Eliminar", color = danger, modifier = Modifier.clickable { store.deleteTarea(row.id); if (selId == row.id) selId = 0; refresh() })
        }
    }
}

/**
 * Denomination and count lists are paired by index: counts1 has 7 slots for the 7 C$ notes and
 * counts2 has 6 for the 6 USD notes. Adding a denomination therefore means changing the List sizes
 * here, in Limpiar conteo and in the st offsets below.
 */
@Composable
fun CajaScreen() {
    val denoms1 = listOf(10.0, 20.0, 50.0, 100.0, 200.0, 500.0, 1000.0)
    val denoms2 = listOf(1.0, 5.0, 10.0, 20.0, 50.0, 100.0)
    var tasaCompra by remember { mutableStateOf("36.50") }
    var tasaVenta by remember { mutableStateOf("37.00") }
    var counts1 by remember { mutableStateOf(List(7) { 0 }) }
    var counts2 by remember { mutableStateOf(List(6) { 0 }) }

    // The four totals come first, then the C$ subtotals, then the USD subtotals.
    fun rec(): List<String> {
        val sub1 = denoms1.mapIndexed { i, d -> d * counts1[i] }
        val sub2 = denoms2.mapIndexed { i, d -> d * counts2[i] }
        val totCord = sub1.sum()
        val totUsd = sub2.sum()
        // A rate that parses to zero or less is replaced by 1.0, which keeps the division in enUsd
        // away from zero.
        val tc = Calc.parseMoney(tasaCompra).let { if (it <= 0) 1.0 else it }
        val tv = Calc.parseMoney(tasaVenta).let { if (it <= 0) 1.0 else it }
        // Worked example: 3 notes of C$100 and 2 of USD 20, with compra 36.50 and venta 37.00,
        // give totCord 300 and totUsd 40. Then enC = 300 + 40 x 36.50 = 1760, and enUsd = 40 + 300
        // / 37, about 48.11.
        val enC = totCord + totUsd * tc
        val enUsd = totUsd + totCord / tv
        return listOf(
            Calc.money(totCord),
            Calc.money(totUsd),
            Calc.money(enC),
            Calc.money(enUsd)
        ) + sub1.map { Calc.money(it) } + sub2.map { Calc.money(it) }
    }

    // rec() runs on every recomposition, so any change to a count or a rate recomputes all totals.
    // Indexes 0 to 3 hold the totals, 4 to 10 the C$ subtotals and 11 to 16 the USD subtotals,
    // matching the offsets used below.
    val st = rec()
    PageTitle("Contador de dinero")
    Caption("Indique cuantos billetes hay de cada denominacion.")
    Field(tasaCompra, { tasaCompra = it }, "Cambio de compra (C$ por 1 USD)")
    Field(tasaVenta, { tasaVenta = it }, "Cambio de venta (C$ por 1 USD)")

    Text("Billetes en cordobas (C$)", color = navy)
    denoms1.forEachIndexed { i, d ->
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The list is replaced by a changed copy rather than edited in place, so the state
            // sees a new value and the screen recomposes.
            QtyField(counts1[i], { v -> counts1 = counts1.toMutableList().also { it[i] = v } }, "Cant.")
            Text("billetes de C$ ${d.toInt()}   ${st[4 + i]}", modifier = Modifier.padding(start = 8.dp))
        }
    }

    Text("Billetes en dolares (USD)", color = navy)
    denoms2.forEachIndexed { i, d ->
        Row(verticalAlignment = Alignment.CenterVertically) {
            QtyField(counts2[i], { v -> counts2 = counts2.toMutableList().also { it[i] = v } }, "Cant.")
            Text("billetes de USD ${d.toInt()}   ${st[11 + i]}", modifier = Modifier.padding(start = 8.dp))
        }
    }

    // Clearing resets only the counts; the exchange rates keep their values.
    SecondaryBtn("Limpiar conteo", { counts1 = List(7) { 0 }; counts2 = List(6) { 0 } })
    Heading("Totales")
    Text("Total C$ ingresado: ${st[0]}")
    Text("Total USD ingresado: ${st[1]}")
    Text("Total en C$  (C$ + USD x compra): ${st[2]}")
    Text("Total en USD  (USD + C$ / venta): ${st[3]}")
}

/**
 * casoId 0 means a new case. Once a card is tapped it holds that case's id, and every save goes to
 * that case until Cancelar edición or sending it to Archivo Fenecido resets it.
 */
@Composable
fun CasosScreen(key: Int, refresh: () -> Unit, warn: (String) -> Unit) {
    val store = GestionApp.instance.store
    var casoId by remember { mutableStateOf(0) }
    var clientName by remember { mutableStateOf("") }
    var number by remember { mutableStateOf("") }
    var clientQuery by remember { mutableStateOf("") }
    var materia by remember { mutableStateOf("") }
    var objeto by remember { mutableStateOf("") }
    var calidad by remember { mutableStateOf("") }
    var parte by remember { mutableStateOf("") }
    var estado by remember { mutableStateOf("") }
    var ultima by remember { mutableStateOf("") }
    var fechaUltima by remember { mutableStateOf(LocalDate.now()) }
    var proxima by remember { mutableStateOf("") }
    var fechaProxima by remember { mutableStateOf(LocalDate.now()) }
    var search by remember { mutableStateOf("") }
    // Rows are re-queried when key or their query text changes, so a saved case shows after
    // refresh(). Matches are re-queried only when their own query text changes.
    val matches = remember(clientQuery) { store.buscarClientes(clientQuery) }
    val rows = remember(key, search) { store.casos(search) }
    PageTitle("Formulario del abogado")
    ClientPicker(clientName, { clientName = it }, number, { number = it }, matches, clientQuery, { clientQuery = it }, refresh) { clientName = it.nombre; number = it.numero }
    Combo(materia, Catalog.materias, { materia = it }, "Materia")
    Field(calidad, { calidad = it }, "Calidad")
    Field(parte, { parte = it }, "Parte contraria")
    Field(objeto, { objeto = it }, "Objeto del asunto")
    Combo(estado, Catalog.estados, { estado = it }, "Estado")
    Field(ultima, { ultima = it }, "Ultima diligencia")
    DateField(fechaUltima, { fechaUltima = it }, "Fecha de ultima diligencia")
    Field(proxima, { proxima = it }, "Proxima diligencia")
    DateField(fechaProxima, { fechaProxima = it }, "Fecha de proxima diligencia")
    PrimaryBtn("Guardar caso") {
        // The name is normalized before the check and saved in that form, while the field itself
        // keeps the text as typed.
        val c = Calc.normalizarNombre(clientName)
        // casoId is kept, so a loaded case stays loaded (and "Cancelar edición" visible) after saving.
        if (c.isBlank() || number.isBlank() || materia.isBlank()) warn("Complete cliente, número y materia.") else {
            // A diligencia left blank is saved without a date.
            store.saveCaso(CasoRow(casoId, c, number, materia, calidad, parte, objeto, estado, ultima, Calc.fechaSiHayDiligencia(ultima, fechaUltima), proxima, Calc.fechaSiHayDiligencia(proxima, fechaProxima)))
            refresh()
        }
    }
    PrimaryBtn("Copiar para honorarios") { clientName = Calc.normalizarNombre(clientName); if (clientName.isBlank() || number.isBlank()) warn("Complete nombre y apellidos y número del caso.") }
    Field(search, { search = it }, "Buscar por nombre o expediente")
    PrimaryBtn("Filtrar Por numero de caso") { refresh() }
    PrimaryBtn("Mostrar todos") { search = ""; refresh() }
    // A non-zero casoId means a case is loaded for editing.
    if (casoId != 0) TextButton({ casoId = 0; clientName = ""; number = ""; materia = ""; objeto = ""; calidad = ""; parte = ""; estado = ""; ultima = ""; proxima = "" }) { Text("Cancelar edición") }
    // Tapping a case loads it for editing. The colour follows the days left to the next diligencia.
    for (row in rows) Card(
        Modifier.fillMaxWidth().padding(vertical = 4.dp).clickable {
            // Every form field is overwritten from the row, so nothing typed before the tap
            // survives.
            casoId = row.id; clientName = row.nombreCliente; number = row.numeroAsunto; materia = row.materia; objeto = row.objetoAsunto
            calidad = row.calidad; parte = row.parteContraria; estado = row.estado; ultima = row.ultimaDiligencia; proxima = row.proximaDiligencia
            fechaUltima = isoOrToday(row.fechaUltima); fechaProxima = isoOrToday(row.fechaProxima)
        },
        colors = CardDefaults.cardColors(containerColor = Calc.alertColor(row.diasProxima, row.proximaDiligencia.isNotBlank() && row.fechaProxima.isNotBlank())),
    ) {
        Column(Modifier.padding(10.dp)) {
            // The objeto part and its separator are left out when objeto is blank.
            Text("${row.nombreCliente} | No. ${row.numeroAsunto} | ${row.materia}${if (row.objetoAsunto.isBlank()) "" else " | ${row.objetoAsunto}"}", color = navy)
            Text("${row.calidad} | Parte contraria: ${row.parteContraria} | ${row.estado}", color = muted, fontSize = 12.sp)
            if (row.ultimaDiligencia.isNotBlank()) Text("Ultima: ${row.ultimaDiligencia}  ${row.fechaUltima}  (hace ${row.diasUltima} d)", fontSize = 12.sp)
            // Each diligencia line appears only when its text is set. The day counts come
            // precomputed on the row.
            if (row.proximaDiligencia.isNotBlank()) Text("Proxima: ${row.proximaDiligencia}  ${row.fechaProxima}  (faltan ${row.diasProxima} d)", fontSize = 12.sp)
            // The case is copied to Archivo Fenecido and leaves this list; a loaded copy is let go.
            Text("Enviar a Archivo Fenecido", color = danger, modifier = Modifier.clickable { store.sendCasoToFenecido(row.id); if (casoId == row.id) casoId = 0; refresh() })
        }
    }
}

/**
 * selected is kept as a MutableIntState object, not only delegated, so the same holder can be
 * handed to the delete button while selectedId reads and writes it here.
 */
@Composable
fun HonorariosScreen(key: Int, refresh: () -> Unit, warn: (String) -> Unit) {
    val store = GestionApp.instance.store
    val selected = remember { mutableIntStateOf(0) }
    var selectedId by selected
    var clientName by remember { mutableStateOf("") }
    var number by remember { mutableStateOf("") }
    var clientQuery by remember { mutableStateOf("") }
    var objeto by remember { mutableStateOf("") }
    var total by remember { mutableStateOf("") }
    var currency by remember { mutableStateOf("C$") }
    var search by remember { mutableStateOf("") }
    var filter by remember { mutableStateOf("Por fecha") }
    var amount by remember { mutableStateOf("") }
    var payment by remember { mutableStateOf("Efectivo") }
    var detail by remember { mutableStateOf("") }
    var date by remember { mutableStateOf(LocalDate.now()) }
    var detailId by remember { mutableIntStateOf(0) }
    val matches = remember(key, clientQuery) { store.buscarClientes(clientQuery) }
    // The list is re-queried only when key, search or filter changes. The flag is true only for
    // the exact label "Por saldo pendiente"; every other label passes false.
    val rows = remember(key, search, filter) { store.honorarios(search, filter == "Por saldo pendiente") }
    // Abonos of the selected honorario. With nothing selected the list is empty and the store is
    // not queried.
    val abonos = remember(key, selectedId) { if (selectedId == 0) emptyList() else store.abonos(selectedId) }
    PageTitle("Honorarios por cliente")
    ClientPicker(clientName, { clientName = it }, number, { number = it }, matches, clientQuery, { clientQuery = it }, { refresh() }) { clientName = it.nombre; number = it.numero }
    Field(objeto, { objeto = it }, "Objeto")
    Field(total, { total = it }, "Total honorarios")
    Combo(currency, listOf("C$", "USD"), { currency = it }, "Moneda")
    PrimaryBtn("Registrar") {
        // Inside this lambda, amount is the parsed total and shadows the abono amount field.
        val amount = Calc.parseMoney(total)
        // The total must parse to a positive amount. clientName is checked and kept with the row;
        // saveHonorario refreshes after storing it.
        if (Calc.normalizarNombre(clientName).isNotBlank() && number.isNotBlank() && objeto.isNotBlank() && amount > 0.0) {
            // The current values are wrapped in fresh state holders, so saveHonorario reads the
            // same text that was just validated.
            saveHonorario(store, refresh, mutableStateOf(total), mutableStateOf(clientName), mutableStateOf(number), mutableStateOf(objeto), mutableStateOf(currency))
        }
    }
    DateField(date, { date = it }, "Fecha del abono")
    Field(amount, { amount = it }, "Monto")
    Combo(payment, listOf("Efectivo", "Cheque", "Transferencia"), { payment = it }, "Forma de pago")
    Field(detail, { detail = it }, "Detalle del abono")
    // Registrar abono needs a selected honorario and a positive parsed amount. It stores the date
    // as ISO text and the trimmed detail, then calls refresh().
    RowBtns(
        { PrimaryBtn("Registrar abono") { if (selectedId == 0) warn("Seleccione un honorario.") else { val m = Calc.parseMoney(amount); if (m <= 0.0) warn("Ingrese el monto del abono.") else { store.registrarAbono(selectedId, m, Calc.toIso(date), payment, detail.trim()); refresh() } } } },
        { PrimaryBtn("Ver honorarios") { refresh() } }
    )
    // Only a honorario whose balance is 0 can be deleted.
    HonorariosScreenDeleteButton(warn, store, refresh, selected)()
    // Only the exact label Por saldo pendiente switches the store query to the pending-balance
    // list. Changing the combo re-queries rows at once, because filter is one of its keys.
    Combo(filter, listOf("Por fecha", "Por saldo pendiente"), { filter = it }, "Lista de honorarios")
    Field(search, { search = it }, "Buscar")
    PrimaryBtn("Buscar Cliente Pendiente") { refresh() }
    // Tapping loads the honorario into the top form and makes its abonos the ones listed below.
    // total is shown as Double text, so 1500 appears as 1500.0.
    for (row in rows) Column(Modifier.fillMaxWidth().clickable { selectedId = row.id; clientName = row.nombreCliente; number = row.numeroAsunto; objeto = row.objeto; total = row.total.toString(); currency = row.moneda; refresh() }.padding(8.dp)) {
        Text("${row.nombreCliente} | ${row.numeroAsunto} | ${row.objeto} | ${row.moneda} total ${Calc.money(row.total)} saldo ${Calc.money(row.saldo)}")
        // Ver detalle also selects the row and sets detailId, which opens the dialog below.
        Text("Ver detalle", color = blue, modifier = Modifier.clickable { selectedId = row.id; detailId = row.id })
    }
    Text("Abonos del registro: fecha, monto, forma de pago y detalle", color = muted)
    abonos.forEach { Text("${it.fecha}  ${Calc.money(it.monto)}  ${it.tipoPago}  ${it.detalle}", Modifier.padding(4.dp)) }
    if (detailId != 0) {
        // While detailId is set, the honorario is read from the store on each recomposition. If it
        // is not found, no dialog is shown, yet detailId keeps its value.
        val h = store.honorario(detailId)
        if (h != null) AlertDialog(onDismissRequest = { detailId = 0 }, confirmButton = { TextButton({ detailId = 0 }) { Text("OK") } },
            title = { Text("Detalle del honorario") },
            text = { Column { Text("Cliente: ${h.nombreCliente}"); Text("No. asunto: ${h.numeroAsunto}"); Text("Objeto: ${h.objeto}"); Text("Fecha: ${h.fecha}    Moneda: ${h.moneda}"); Text("Total: ${Calc.money(h.total)}    Saldo pendiente: ${Calc.money(h.saldo)}"); Heading("Abonos"); store.abonos(h.id).forEach { a -> Text("${a.fecha}  ${Calc.money(a.monto)}  ${a.tipoPago}  ${a.detalle}") } } }
        )
    }
}

/**
 * Builds a new HonorarioRow with id 0 and today's date as ISO text, trims client, number and
 * objeto, sends it to insertHonorario, and then calls refresh().
 */
private fun saveHonorario(store: AppStore, refresh: () -> Unit, amount: MutableState<String>, client: MutableState<String>, number: MutableState<String>, objeto: MutableState<String>, currency: MutableState<String>) {
    // The parsed amount fills both money fields of the new row.
    val total = Calc.parseMoney(amount.value)
    // total and saldo get the same value, so a new honorario starts with its whole amount as
    // saldo; for example, 5000 gives saldo 5000.
    store.insertHonorario(HonorarioRow(0, client.value.trim(), number.value.trim(), objeto.value.trim(), total, total, currency.value, Calc.toIso(LocalDate.now())))
    refresh()
}
private fun fillHonorarioFields(row: HonorarioRow, refresh: () -> Unit, id: MutableIntState, client: MutableState<String>, number: MutableState<String>, objeto: MutableState<String>, amount: MutableState<String>, currency: MutableState<String>) { id.intValue = row.id; client.value = row.nombreCliente; number.value = row.numeroAsunto; objeto.value = row.objeto; amount.value = row.total.toString(); currency.value = row.moneda; refresh() }
