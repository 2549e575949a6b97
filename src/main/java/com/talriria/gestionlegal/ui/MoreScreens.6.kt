@Composable
fun CasosScreen(value: String, refresh: () -> Unit, warn: (String) -> Unit) {
    val store = GestionApp.instance.store
    var clientId by remember { mutableStateOf(0) }
    var clientName by remember { mutableStateOf("") }
    var number by remember { mutableStateOf("") }
    var clientQuery by remember { mutableStateOf("") }
    var materia by remember { mutableStateOf("") }
    var other by remember { mutableStateOf("") }
    var search by remember { mutableStateOf("") }
    // Matches and rows are re-queried only when their own query text changes. value is not a key
    // here.
    val matches = remember(clientQuery) { store.buscarClientes(clientQuery) }
    val rows = remember(search) { store.casos(search) }
    PageTitle("Formulario del abogado")
    NameFields(clientName, { clientName = it }, number, { number = it })
    Field(materia, { materia = it }, "Materia")
    Field(other, { other = it }, "Otro")
    PrimaryBtn("Guardar caso") {
        val c = Calc.n(clientName)
        // The id returned by guardarCaso is kept, so the "Cancelar edición" button stays visible
        // after saving.
        if (c.isBlank() || number.isBlank() || materia.isBlank()) warn("Complete cliente, número y materia.") else { clientId = store.guardarCaso(c, number, materia, other); refresh() }
    }
    // The normalized name is written back into the field even when the check fails.
    PrimaryBtn("Copiar para honorarios") { clientName = Calc.n(clientName); if (clientName.isBlank() || number.isBlank()) warn("Complete nombre y apellidos y número del caso.") }
    // Typing a name resets clientId to 0, so a hand-edited name is no longer tied to the client
    // picked earlier.
    ClientPicker(clientName, { clientName = it; clientId = 0 }, number, { number = it }, matches, clientQuery, { clientQuery = it }, refresh) { clientId = it.id; clientName = it.nombre; number = it.numero }
    Field(search, { search = it }, "Buscar por nombre o expediente")
    PrimaryBtn("Filtrar Por numero de caso") { refresh() }
    PrimaryBtn("Mostrar todos") { search = ""; refresh() }
    // A non-zero clientId means a case is loaded for editing.
    if (clientId != 0) TextButton({ clientId = 0; clientName = ""; number = ""; materia = ""; other = "" }) { Text("Cancelar edición") }
    for (row in rows) Card(Modifier.fillMaxWidth().clickable { clientId = row.cliente_id; clientName = row.nombre_completo; number = row.numero_caso; materia = row.materia; other = row.otro }.testTag("drawer:${row.numero_caso}:${row.nombre_completo}")) { Text("${row.nombre_completo} | No. ${row.numero_caso} | ${row.materia}${if (row.otro.isBlank()) "" else " | ${row.otro}"}", Modifier.padding(10.dp)) }
}

@Composable
fun EscrituraScreen(value: String, refresh: () -> Unit, warn: (String) -> Unit) = DocBill("Escritura Pública", value, refresh, warn)

@Composable
fun Honorarios(value: Int, refresh: () -> Unit, warn: (String) -> Unit) = DocBill("Honorarios por cliente", value, refresh, warn)

@Composable
fun HonorariosScreen(value: Int, refresh: () -> Unit, warn: (String) -> Unit) {
    val store = GestionApp.instance.store
    var selectedId by remember { mutableIntStateOf(0) }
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
    val matches = remember(value, clientQuery) { store.buscarClientes(clientQuery) }
    // The list is re-queried only when value, search or filter changes. The flag is true only for
    // the exact label "Por saldo pendiente"; every other label passes false.
    val rows = remember(value, search, filter) { store.honorarios(search, filter == "Por saldo pendiente") }
    // An id of 0 means no honorario is selected, so the store is not queried.
    val abonos = remember(value, selectedId) { if (selectedId == 0) emptyList() else store.abonos(selectedId) }
    PageTitle("Honorarios por cliente")
    ClientPicker(clientName, { clientName = it }, number, { number = it }, matches, clientQuery, { clientQuery = it }, { refresh() }) { clientName = it.nombre; number = it.numero }
    Field(objeto, { objeto = it }, "Objeto")
    Field(total, { total = it }, "Total honorarios")
    Combo(currency, listOf("C$", "USD"), { currency = it }, "Moneda")
    PrimaryBtn("Registrar") {
        val amount = Calc.parseMoney(total)
        // The total must parse to a positive amount. clientName is checked, but the store call
        // receives only number, objeto, currency and amount.
        if (Calc.n(clientName).isNotBlank() && number.isNotBlank() && objeto.isNotBlank() && amount > 0.0) {
            store.saveHonorario(number, objeto, currency, amount); refresh()
        }
    }
    DateField(date, { date = it }, "Fecha del abono")
    Field(amount, { amount = it }, "Monto")
    Combo(payment, listOf("Efectivo", "Cheque", "Transferencia"), { payment = it }, "Forma de pago")
    Field(detail, { detail = it }, "Detalle del abono")
    RowBtns(
        { PrimaryBtn("Registrar abono") { if (selectedId == 0) warn("Seleccione un honorario.") else { val m = Calc.parseMoney(amount); if (m <= 0.0) warn("Ingrese el monto del abono.") else { store.registrarAbono(selectedId, m, Calc.toIso(date), payment, detail.trim()); refresh() } } } },
        { PrimaryBtn("Ver honorarios") { refresh() } }
    )
    Combo(filter, listOf("Por fecha", "Por saldo pendiente"), { filter = it }, "Lista de honorarios")
    Field(search, { search = it }, "Buscar")
    PrimaryBtn("Buscar Cliente Pendiente") { refresh() }
    // Tapping a row loads it into the form and selects it for abonos. The total is written back
    // with Double.toString, so 1500.0 shows as "1500.0".
    for (row in rows) Column(Modifier.fillMaxWidth().clickable { selectedId = row.id; clientName = row.nombreCliente; number = row.numeroAsunto; objeto = row.objeto; total = row.total.toString(); currency = row.moneda; refresh() }.padding(8.dp)) {
        Text("${row.nombreCliente} | ${row.numeroAsunto} | ${row.objeto} | ${row.moneda} total ${Calc.money(row.total)} saldo ${Calc.money(row.saldo)}")
        // Besides selecting the row, setting detailId opens the detail dialog below.
        Text("Ver detalle", color = blue, modifier = Modifier.clickable { selectedId = row.id; detailId = row.id })
    }
    Text("Abonos del registro: fecha, monto, forma de pago y detalle", color = muted)
    abonos.forEach { Text("${it.fecha}  ${Calc.money(it.monto)}  ${it.tipoPago}  ${it.detalle}", Modifier.padding(4.dp)) }
    if (detailId != 0) {
        val h = store.honorario(detailId)
        // If the store finds no honorario for detailId, no dialog is shown.
        if (h != null) AlertDialog(onDismissRequest = { detailId = 0 }, confirmButton = { TextButton({ detailId = 0 }) { Text("OK") } },
            title = { Text("Detalle del honorario") },
            text = { Column { Text("Cliente: ${h.nombreCliente}"); Text("No. asunto: ${h.numeroAsunto}"); Text("Objeto: ${h.objeto}"); Text("Fecha: ${h.fecha}    Moneda: ${h.moneda}"); Text("Total: ${Calc.money(h.total)}    Saldo pendiente: ${Calc.money(h.saldo)}"); Heading("Abonos"); store.abonos(h.id).forEach { a -> Text("${a.fecha}  ${Calc.money(a.monto)}  ${a.tipoPago}  ${a.detalle}") } } }
        )
    }
}

@Composable
fun CuotasScreen(refresh: () -> Unit, warn: (String) -> Unit) {
    PageTitle("Control de cuotas")
    Text("No hay cuotas registradas. Podrá registrar cuotas únicas, abonos y contratos por uno o dos años desde esta pantalla.", color = muted)
    CuotasForm(refresh, warn)
}
