/*
 * Shows the notary screen, where a `vista` string picks the panel drawn below two fixed rows of
 * buttons: the protocol form, the deed form, the saved-protocols list, or the start panel with
 * search, Excel transfer and the open protocol's deeds. All data comes from
 * `GestionApp.instance.store`, and the cached lists are read again only when `key` changes. Each
 * successful write calls `refresh()` afterwards. Excel export and import go through system
 * document pickers, whose callbacks read the current selection and the store.
 */
package com.talriria.gestionlegal.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talriria.gestionlegal.Calc
import com.talriria.gestionlegal.EscrituraBusqueda
import com.talriria.gestionlegal.EscrituraNotRow
import com.talriria.gestionlegal.GestionApp
import com.talriria.gestionlegal.NotariadoExcel
import java.time.LocalDate
import java.time.LocalTime
import java.time.format.DateTimeFormatter

/**
 * Callers pass a `key` that the store-backed lists are remembered on, a `refresh` callback run
 * after writes, and `warn` to show messages. Errors from the store are shown through `warn`,
 * either as their message or as a fallback text.
 */
@Composable
fun NotariadoScreen(key: Int, refresh: () -> Unit, warn: (String) -> Unit) {
    val store = GestionApp.instance.store
    val ctx = LocalContext.current

    // Holds "inicio", "protocolo", "escritura" or "cargar". Any other value falls into the `else`
    // branch and draws the start panel.
    var vista by remember { mutableStateOf("inicio") }

    // Forma A (vista "protocolo")
    var anio by remember { mutableStateOf(LocalDate.now().year.toString()) }
    // Filled in by the "Abrir Protocolo" button from the open protocol, or reset to defaults,
    // before the form is shown.
    var protocolo by remember { mutableStateOf("") }
    var quinquenio by remember { mutableStateOf(LocalDate.now()) }

    // Forma B (vista "escritura")
    var escrituraId by remember { mutableIntStateOf(0) }
    var numero by remember { mutableStateOf("") }
    var compar by remember { mutableStateOf("") }
    var objetos by remember { mutableStateOf("") }
    var folios by remember { mutableStateOf("") }
    var fecha by remember { mutableStateOf(LocalDate.now()) }
    // 9:00 is the default time, used on reset and whenever a stored time cannot be parsed.
    var hora by remember { mutableStateOf(LocalTime.of(9, 0)) }
    var obs by remember { mutableStateOf("") }

    // Búsqueda de escrituras registradas (cualquier año/protocolo)
    var busNro by remember { mutableStateOf("") }
    var busCompar by remember { mutableStateOf("") }
    var busFecha by remember { mutableStateOf(LocalDate.now()) }
    // When false, the search sends a null date, so `busFecha` is ignored even if the user changed
    // it.
    var busUsarFecha by remember { mutableStateOf(false) }

    // Protocolo guardado seleccionado (vista "cargar")
    var selProtocoloId by remember { mutableIntStateOf(0) }

    // key → vuelve a leer del store para reflejar inserciones/actualizaciones
    val abierto = remember(key) { store.protocoloAbierto() }
    val guardados = remember(key) { store.protocolosCerrados() }           // cargar
    val todosProtocolos = remember(key) { store.protocolos() }             // excel
    // Keyed on both the open protocol's id and `key`. With no open protocol, the list is empty and
    // the store is not queried.
    val escrituras = remember(abierto?.id, key) {
        abierto?.let { store.escriturasDe(it.id, false) } ?: emptyList()
    }
    // Queries the store with `true` as the second argument, where the open-protocol list above
    // passes `false`.
    val escriturasGuardada = remember(selProtocoloId, key) {
        if (selProtocoloId == 0) emptyList() else store.escriturasDe(selProtocoloId, true)
    }
    // Not keyed on `key`, so it keeps the last results across refreshes and view changes until
    // "Buscar" is pressed again.
    var resultados by remember { mutableStateOf<List<EscrituraBusqueda>>(emptyList()) }
    // Opciones del selector "Año / Protocolo".
    val protoOpciones = remember(key) {
        todosProtocolos.map { p ->
            val tag = if (p.estado.equals("abierto", true)) "abierto" else "guardado"
            "${p.anio} | ${p.protocolo} ($tag)"
        }
    }
    // Stores the label text, not an id. It is mapped back to a protocol by its position in
    // `protoOpciones`.
    var selProtocoloNombre by remember { mutableStateOf("") }

    // Resets only the deed form fields and leaves `vista` unchanged, so callers switch the view
    // themselves.
    fun limpiarEscritura() {
        escrituraId = 0; numero = ""; compar = ""; objetos = ""; folios = ""
        obs = ""; fecha = LocalDate.now(); hora = LocalTime.of(9, 0)
    }

    // Descargar Excel del protocolo seleccionado
    val descargarLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument(
            "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"
        )
    ) { uri ->
        if (uri != null) {
            try {
                // The label's index selects the protocol. A missing match makes `error` throw, and
                // the catch below turns that into a warning.
                val selId = todosProtocolos
                    .getOrNull(protoOpciones.indexOf(selProtocoloNombre))?.id
                    ?: error("Seleccione un año / protocolo.")
                val bytes = store.excelDeProtocolo(selId)
                // `use` closes the stream after the bytes are written.
                ctx.contentResolver.openOutputStream(uri)?.use { it.write(bytes) }
                warn("Archivo guardado.")
            } catch (e: Exception) {
                warn(e.message ?: "No se pudo descargar.")
            }
        }
    }

    // Subir Excel
    val subirLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocument()
    ) { uri ->
        if (uri != null) {
            try {
                // A null stream becomes an exception through `error`, which the catch below shows
                // as a warning.
                val bytes = ctx.contentResolver.openInputStream(uri)?.use {
                    it.readBytes()
                } ?: error("No se pudo leer el archivo.")
                // The store returns the message to display. `refresh()` runs before `warn` so the
                // lists are re-read after the import.
                val msg = store.importarExcel(bytes)
                refresh()
                warn(msg)
            } catch (e: Exception) {
                warn(e.message ?: "No se pudo subir.")
            }
        }
    }

    PageTitle("Notariado")

    // Fila principal
    RowBtns(
        {
            // Prefills the form from the open protocol. Without one, it uses the current year, an
            // empty protocol and today as the expiry date.
            PrimaryBtn("Abrir Protocolo", onClick = {
                if (abierto != null) {
                    anio = abierto.anio
                    protocolo = abierto.protocolo
                    quinquenio = isoOrToday(abierto.quinquenio)
                } else {
                    anio = LocalDate.now().year.toString()
                    protocolo = ""
                    quinquenio = LocalDate.now()
                }
                vista = "protocolo"
            })
        },
        {
            // The view returns to "inicio" and a refresh happens only if closing succeeds. A
            // failure leaves the view as it is and shows the error.
            PrimaryBtn("Cerrar Protocolo", onClick = {
                try {
                    store.cerrarProtocoloAbierto()
                    vista = "inicio"
                    refresh()
                } catch (e: Exception) {
                    warn(e.message ?: "No se pudo cerrar.")
                }
            })
        }
    )

    RowBtns(
        {
            // Clears any earlier selection so the list opens with no deeds shown.
            PrimaryBtn("Carga de Ceros", onClick = {
                vista = "cargar"
                selProtocoloId = 0
            })
        },
        {
            // Volver a Inicio: resetea y vuelve al menú de inicio de notariado
            if (vista != "inicio") {
                // Shown in every view except "inicio".
                SecondaryBtn("Volver a Inicio", onClick = {
                    vista = "inicio"
                    selProtocoloId = 0
                })
            }
        }
    )
    // ─── Contenido según vista ──────────────────────────────────────────
    when (vista) {

        // ── Protocolo ────────────────────────────────────────────────────
        "protocolo" -> {
            Field(anio, { anio = it }, "Año")
            Field(protocolo, { protocolo = it }, "Protocolo")
            DateField(quinquenio, { quinquenio = it }, "Quinquenio Expira")
            PrimaryBtn("Guardar", modifier = Modifier.fillMaxWidth(), onClick = {
                if (anio.trim().isEmpty() || protocolo.trim().isEmpty()) {
                    warn("Año y Protocolo son obligatorios.")
                } else {
                    try {
                        // Saves trimmed values with the expiry date in ISO form. On success, it
                        // opens a cleared deed form directly.
                        store.guardarProtocoloAbierto(
                            anio.trim(), protocolo.trim(), Calc.toIso(quinquenio)
                        )
                        limpiarEscritura()
                        vista = "escritura"
                        refresh()
                    } catch (e: Exception) {
                        warn(e.message ?: "No se pudo guardar.")
                    }
                }
            })
        }

        // ── Agregar escritura ────────────────────────────────────────────
        "escritura" -> {
            Field(numero, { numero = it }, "N° Escritura")
            Field(compar, { compar = it }, "Comparecientes")
            Field(objetos, { objetos = it }, "Objetos")
            Field(folios, { folios = it }, "Folios")
            DateField(fecha, { fecha = it }, "Fecha")
            TimeField(hora, { hora = it }, "Hora (1-12, minutos y AM/PM)")
            Field(obs, { obs = it }, "Observaciones", singleLine = false)
            PrimaryBtn("Guardar", modifier = Modifier.fillMaxWidth(), onClick = {
                val ab = store.protocoloAbierto()
                if (ab == null) {
                    warn("Abra un protocolo primero.")
                } else if (numero.trim().isEmpty()) {
                    warn("El N° de escritura es obligatorio.")
                } else {
                    // The time is stored in 24-hour form, so 3:05 PM becomes "15:05". The list
                    // later renders it with `Calc.to12`.
                    store.guardarEscritura(
                        EscrituraNotRow(
                            escrituraId, ab.id, numero.trim(), compar.trim(),
                            objetos.trim(), folios.trim(), Calc.toIso(fecha),
                            hora.format(DateTimeFormatter.ofPattern("HH:mm")),
                            obs.trim(), 0
                        )
                    )
                    limpiarEscritura()
                    vista = "inicio"
                    refresh()
                }
            })
        }

        // ── Cargar protocolos finalizados (banner por protocolo guardado) ─
        "cargar" -> {
            Caption("Protocolos guardados. Pulse uno para ver sus escrituras.")
            // Each banner line is clickable and sets `selProtocoloId`, which re-keys
            // `escriturasGuardada` to that protocol's deeds.
            guardados.forEach { p ->
                Text(
                    "${p.anio}  |  ${p.protocolo}  |  Quinquenio Expira " +
                            NotariadoExcel.fechaVista(p.quinquenio),
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { selProtocoloId = p.id }
                        .padding(8.dp),
                    color = navy
                )
            }
            if (selProtocoloId != 0) {
                // If the selected id is no longer among `guardados`, the header caption is
                // skipped, but the deeds keyed on that id still render.
                guardados.find { it.id == selProtocoloId }?.let {
                    Caption(
                        "Año ${it.anio}  |  Protocolo ${it.protocolo}  |" +
                                "  Quinquenio Expira ${NotariadoExcel.fechaVista(it.quinquenio)}"
                    )
                }
                escriturasGuardada.forEach { e -> EscrituraLinea(e) }
            }
        }

        // ── Inicio: búsqueda, Excel, protocolo abierto y sus escrituras ──
        else -> {
            Caption("Buscar escrituras (cualquier año)")
            Field(busNro, { busNro = it }, "N° Escritura")
            Field(busCompar, { busCompar = it }, "Comparecientes")
            DateField(busFecha, { busFecha = it }, "Fecha")
            SecondaryBtn(
                if (busUsarFecha) "Buscar con fecha: si" else "Buscar con fecha: no",
                onClick = { busUsarFecha = !busUsarFecha },
                modifier = Modifier.fillMaxWidth()
            )
            // `busNro` and `busCompar` are passed untrimmed, unlike the save forms.
            PrimaryBtn("Buscar", modifier = Modifier.fillMaxWidth(), onClick = {
                resultados = store.buscarEscrituras(
                    busNro, busCompar, if (busUsarFecha) Calc.toIso(busFecha) else null
                )
            })
            resultados.forEach { r ->
                Text(
                    "${r.anio} | ${r.protocolo} | ${r.numero} | ${r.comparecientes} | " +
                            "${NotariadoExcel.fechaVista(r.fecha)} ${Calc.to12(r.hora)}",
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 4.dp),
                    fontSize = 13.sp
                )
            }

            Caption("Excel: descargar o subir. Si el año ya existe (abierto o cerrado), actualiza esos datos.")
            if (protoOpciones.isNotEmpty()) {
                // Keeps the selection valid. If it is empty or no longer among the labels after a
                // refresh, it resets to the first label. Assigning during composition schedules
                // another recomposition.
                if (selProtocoloNombre.isEmpty() ||
                    selProtocoloNombre !in protoOpciones
                ) {
                    selProtocoloNombre = protoOpciones.first()
                }
                Combo(
                    selProtocoloNombre,
                    protoOpciones,
                    { selProtocoloNombre = it },
                    "Año / Protocolo"
                )
            }
            // Uses the same index lookup as the export callback. The suggested file name follows
            // the pattern "protocolo-<anio>-<protocolo>.xlsx", for example
            // "protocolo-2024-A.xlsx".
            PrimaryBtn("Descargar Excel", modifier = Modifier.fillMaxWidth(), onClick = {
                val proto = todosProtocolos
                    .getOrNull(protoOpciones.indexOf(selProtocoloNombre))
                if (proto == null) {
                    warn("Seleccione un año / protocolo.")
                } else {
                    descargarLauncher.launch("protocolo-${proto.anio}-${proto.protocolo}.xlsx")
                }
            })
            SecondaryBtn("Subir Excel", onClick = {
                subirLauncher.launch(
                    arrayOf(
                        "application/vnd.ms-excel",
                        "text/xml",
                        "text/csv",
                        "*/*"
                    )
                )
            }, modifier = Modifier.fillMaxWidth())

            if (abierto == null) {
                Caption("No hay protocolo abierto.")
            } else {
                Caption(
                    "Protocolo abierto: Año ${abierto.anio}  |  ${abierto.protocolo}" +
                            "  |  Quinquenio Expira ${NotariadoExcel.fechaVista(abierto.quinquenio)}"
                )
                PrimaryBtn("Escritura Nueva", modifier = Modifier.fillMaxWidth(), onClick = {
                    limpiarEscritura()
                    vista = "escritura"
                })
                // Tapping a deed copies all its fields into the form, including its id, and opens
                // the deed view. An unparseable time falls back to 9:00.
                escrituras.forEach { e ->
                    EscrituraLineaPulsable(e) {
                        escrituraId = e.id; numero = e.numero
                        compar = e.comparecientes; objetos = e.objetos
                        folios = e.folios; fecha = isoOrToday(e.fecha)
                        hora = Calc.parseHora(e.hora) ?: LocalTime.of(9, 0)
                        obs = e.observaciones
                        vista = "escritura"
                    }
                }
            }
        }
    }
}

/**
 * Read-only line for saved protocols. Blank folios show as a dash, and the time is shown in
 * 12-hour form.
 */
@Composable
private fun EscrituraLinea(e: EscrituraNotRow) = Text(
    "${e.numero} | ${e.comparecientes} | ${e.objetos} | folios " +
            "${e.folios.ifBlank { "—" }} | ${NotariadoExcel.fechaVista(e.fecha)} ${Calc.to12(e.hora)}",
    modifier = Modifier
        .fillMaxWidth()
        .padding(vertical = 4.dp),
    color = navy,
    fontSize = 13.sp
)

// Línea de escritura pulsable
@Composable
private fun EscrituraLineaPulsable(e: EscrituraNotRow, onClick: () -> Unit) = Text(
    "${e.numero} | ${e.comparecientes} | ${e.objetos} | folios " +
            "${e.folios.ifBlank { "—" }} | ${NotariadoExcel.fechaVista(e.fecha)} ${Calc.to12(e.hora)}",
    modifier = Modifier
        .fillMaxWidth()
        .clickable { onClick() }
        .padding(vertical = 6.dp),
    color = navy,
    fontSize = 13.sp
)
