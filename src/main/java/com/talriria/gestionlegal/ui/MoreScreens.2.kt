package com.talriria.gestionlegal.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import com.talriria.gestionlegal.Calc
import java.time.LocalDate

// Deadline calculator: computes the due date of a legal term from the notification date,
// the number of days, the kind of term and an optional vacation range.
@Composable
fun PlazosScreen() {
    var notif by remember { mutableStateOf(LocalDate.now()) }
    var diasStr by remember { mutableStateOf("3") }
    var tipo by remember { mutableStateOf("Civil o Familia") }
    var vac by remember { mutableStateOf(false) }
    // Vacation dates persist when the checkbox is unticked but are ignored then.
    var vDesde by remember { mutableStateOf(LocalDate.now()) }
    var vHasta by remember { mutableStateOf(LocalDate.now()) }
    var resultado by remember { mutableStateOf("Fecha de vencimiento: —") }
    var nota by remember { mutableStateOf("") }
    PageTitle("Calculo de plazos")
    Caption("El plazo corre desde el dia siguiente a la notificacion. El vencimiento expira a medianoche.")
    DateField(notif, { notif = it }, "Fecha de notificacion")
    // Only digits survive the filter, so signs and negative day counts cannot be typed.
    Field(diasStr, { diasStr = it.filter(Char::isDigit) }, "Numero de dias del plazo")
    Combo(tipo, listOf("Civil o Familia", "Laboral", "Penal", "Administrativo"), { tipo = it }, "Tipo de plazo")
    Row(verticalAlignment = Alignment.CenterVertically) {
        Checkbox(checked = vac, onCheckedChange = { vac = it }); Text("Hay vacaciones / asueto MITRAB entre estas fechas (no se computan)")
    }
    if (vac) { DateField(vDesde, { vDesde = it }, "Desde"); DateField(vHasta, { vHasta = it }, "Hasta") }
    PrimaryBtn("Calcular vencimiento") {
        // Any exception from Calc becomes the shown result, and the note is cleared so stale text
        // does not remain.
        try {
            // Laboral and Penal are passed to Calc under one shared key, while the note below
            // still checks the unmapped tipo.
            val t = if (tipo == "Laboral" || tipo == "Penal") "Laboral o Penal" else tipo
            // An empty or overflowing digit string gives a null toIntOrNull, so the term falls
            // back to 3 days. Vacation bounds are sent as null unless the checkbox is ticked.
            val venc = Calc.calcularVencimiento(notif, diasStr.toIntOrNull() ?: 3, t, if (vac) vDesde else null, if (vac) vHasta else null)
            resultado = "Fecha de vencimiento: ${Calc.longDate(venc)}"
            nota = "Feriados no computados: 18 ene, 2 feb, 21 feb, 1 may, 30 may, 19 jul, 14 y 15 sep, 8 nov, 8 dic. " +
                "Si el vencimiento cae en sabado, domingo, feriado o vacaciones, pasa al siguiente dia habil. " +
                if (tipo == "Civil o Familia") "Civil/Familia: sabado y domingo cuentan como un solo dia, salvo que esten en vacaciones." else "Laboral, penal y administrativo: solo dias habiles de despacho (no sabado ni domingo)."
        } catch (e: Exception) { resultado = e.message ?: "No se pudo calcular el vencimiento."; nota = "" }
    }
    Heading(resultado)
    Caption(nota)
}
