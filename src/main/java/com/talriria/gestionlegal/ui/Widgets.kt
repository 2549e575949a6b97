/*
 * Shared look and inputs for the screens: colors, three text styles, text fields, dropdown, date,
 * time and quantity inputs, three button styles and a client search block. Field is the base
 * input; DateField and TimeField keep the raw text the user types in local state and forward a
 * value only when Calc can parse it, so half-typed input never reaches the caller. Every button
 * pads its caller's modifier by 2dp vertically, and the overloads without a modifier only pass
 * Modifier on. ClientPicker holds no state: filter, results and form values all come from the
 * caller.
 */
package com.talriria.gestionlegal.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.MenuAnchorType
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talriria.gestionlegal.Calc
import com.talriria.gestionlegal.ClienteHit
import java.time.LocalDate
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import java.util.Locale

// ── Colores ────────────────────────────────────────────────
val page = Color(0xFFECF1F7)
/**
 * Fill color of PrimaryBtn.
 */
val blue = Color(0xFF1E5AA8)
/**
 * Used by titles, headings, the top bar title and SecondaryBtn text.
 */
val navy = Color(0xFF0D2B4A)
/**
 * Used by Caption.
 */
val muted = Color(0xFF5F6B7A)
/**
 * Fill color of DangerBtn.
 */
val danger = Color(0xFFC62828)

// ── Textos ─────────────────────────────────────────────────
@Composable
fun PageTitle(text: String) =
    Text(text, color = navy, fontSize = 22.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(vertical = 8.dp))

/**
 * Section heading: smaller than PageTitle and semibold.
 */
@Composable
fun Heading(text: String) =
    Text(text, color = navy, fontSize = 17.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(vertical = 4.dp))

/**
 * Small secondary text in muted color.
 */
@Composable
fun Caption(text: String) = Text(text, color = muted, fontSize = 12.sp, modifier = Modifier.padding(vertical = 2.dp))

// ── Campos ─────────────────────────────────────────────────
@Composable
fun Field(value: String, onChange: (String) -> Unit, label: String, password: Boolean = false, singleLine: Boolean = true) =
    OutlinedTextField(
        value = value,
        onValueChange = onChange,
        label = { Text(label) },
        singleLine = singleLine,
        visualTransformation = if (password) PasswordVisualTransformation() else VisualTransformation.None,
        keyboardOptions = if (password) KeyboardOptions(keyboardType = KeyboardType.Password) else KeyboardOptions.Default,
        modifier = Modifier.fillMaxWidth().padding(vertical = 2.dp),
    )

/** Lista cerrada de opciones: solo se elige una de ellas. */
@Composable
fun Combo(value: String, options: List<String>, onChange: (String) -> Unit, label: String) {
    // open belongs to each Combo call, so two combos on a screen open and close on their own.
    var open by remember { mutableStateOf(false) }
    // The box toggles open when the anchor field is tapped.
    ExposedDropdownMenuBox(expanded = open, onExpandedChange = { open = it }, modifier = Modifier.padding(vertical = 2.dp)) {
        // readOnly with an onValueChange that does nothing: the only way value changes is picking
        // a menu item. PrimaryNotEditable makes a tap on the field open the menu instead of
        // starting text entry.
        OutlinedTextField(
            value = value,
            onValueChange = {},
            readOnly = true,
            label = { Text(label) },
            trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = open) },
            modifier = Modifier.fillMaxWidth().menuAnchor(MenuAnchorType.PrimaryNotEditable),
        )
        // Tapping outside closes the menu and leaves the value unchanged.
        ExposedDropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            // onChange receives the exact option string, then the menu closes.
            options.forEach { o ->
                DropdownMenuItem(text = { Text(o) }, onClick = { onChange(o); open = false })
            }
        }
    }
}

/** Fecha escrita como AAAA-MM-DD; solo una fecha valida llega a onChange. */
@Composable
fun DateField(value: LocalDate, onChange: (LocalDate) -> Unit, label: String) {
    // text is keyed on value, so when the parent stores a new date the field is rewritten in ISO
    // form. For example, typing 45658 parses to 2025-01-01 (as CalcTest shows), and if the parent
    // stores that date the field then reads 2025-01-01. While typing gives text parseIso can't
    // read, the value stays the same and the raw text is kept.
    var text by remember(value) { mutableStateOf(Calc.toIso(value)) }
    // Every keystroke updates the shown text; onChange runs only when parseIso gives a date.
    Field(text, { t -> text = t; Calc.parseIso(t)?.let(onChange) }, label)
}

/** Hora escrita como h:mm AM/PM (o HH:mm); solo una hora valida llega a onChange. */
@Composable
fun TimeField(value: LocalTime, onChange: (LocalTime) -> Unit, label: String) {
    // Shown in 12-hour form with US AM/PM markers, a form parseHora reads back (2:30 PM gives
    // 14:30). The same value-keyed reset applies as in DateField.
    var text by remember(value) { mutableStateOf(value.format(DateTimeFormatter.ofPattern("h:mm a", Locale.US))) }
    // Only a time parseHora accepts reaches onChange; other text just stays on screen.
    Field(text, { t -> text = t; Calc.parseHora(t)?.let(onChange) }, label)
}

/** Cantidad entera (solo digitos); vacio cuenta 0. */
@Composable
fun QtyField(value: Int, onChange: (Int) -> Unit, label: String) =
    OutlinedTextField(
        value = value.toString(),
        onValueChange = { t -> onChange(t.filter(Char::isDigit).take(6).toIntOrNull() ?: 0) },
        label = { Text(label) },
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
        modifier = Modifier.width(96.dp).padding(vertical = 2.dp),
    )

/** Fecha guardada (ISO o serial Excel); si no se entiende, hoy. */
fun isoOrToday(s: String?): LocalDate = Calc.parseIso(s) ?: LocalDate.now()

// ── Botones ────────────────────────────────────────────────
@Composable
fun PrimaryBtn(text: String, onClick: () -> Unit) = PrimaryBtn(text, Modifier, onClick)

/**
 * The 2dp padding is chained after the caller's modifier.
 */
@Composable
fun PrimaryBtn(text: String, modifier: Modifier = Modifier, onClick: () -> Unit) =
    Button(onClick = onClick, colors = ButtonDefaults.buttonColors(containerColor = blue), modifier = modifier.padding(vertical = 2.dp)) {
        // Label text keeps the button's default content color.
        Text(text)
    }

/**
 * Same as SecondaryBtn with a plain Modifier.
 */
@Composable
fun SecondaryBtn(text: String, onClick: () -> Unit) = SecondaryBtn(text, Modifier, onClick)

/**
 * Outlined, with no fill; the text is drawn in navy.
 */
@Composable
fun SecondaryBtn(text: String, modifier: Modifier = Modifier, onClick: () -> Unit) =
    OutlinedButton(onClick = onClick, modifier = modifier.padding(vertical = 2.dp)) { Text(text, color = navy) }

/**
 * Same as DangerBtn with a plain Modifier.
 */
@Composable
fun DangerBtn(text: String, onClick: () -> Unit) = DangerBtn(text, Modifier, onClick)

/**
 * Same shape as PrimaryBtn; only the fill color differs.
 */
@Composable
fun DangerBtn(text: String, modifier: Modifier = Modifier, onClick: () -> Unit) =
    Button(onClick = onClick, colors = ButtonDefaults.buttonColors(containerColor = danger), modifier = modifier.padding(vertical = 2.dp)) {
        // Label text keeps the button's default content color.
        Text(text)
    }

/** Dos botones lado a lado, cada uno con la mitad del ancho. */
@Composable
fun RowBtns(first: @Composable () -> Unit, second: @Composable () -> Unit) =
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // With weight 1 on each box, both split the width left after the 8dp gap into equal
        // halves.
        Box(Modifier.weight(1f)) { first() }
        Box(Modifier.weight(1f)) { second() }
    }

// ── Cliente / asunto ───────────────────────────────────────
/**
 * Busca en Casos por cliente o numero y, al pulsar una coincidencia, la entrega a onPick. Debajo, el
 * cliente y el numero de asunto del formulario.
 */
@Composable
fun ClientPicker(
    cliente: String,
    onCliente: (String) -> Unit,
    numero: String,
    onNumero: (String) -> Unit,
    matches: List<ClienteHit>,
    filtro: String,
    onFiltro: (String) -> Unit,
    onRefresh: () -> Unit,
    onPick: (ClienteHit) -> Unit,
) {
    // Typing only reports the filter to the caller; the list below changes only when the caller
    // passes new matches, such as after onRefresh.
    Field(filtro, onFiltro, "Buscar caso por cliente o numero")
    // The search is run by the caller's onRefresh.
    SecondaryBtn("Buscar caso", onRefresh)
    // Each hit is one tappable line showing name, number and object, separated by bars; an empty
    // list shows nothing.
    for (m in matches) {
        Text(
            "${m.nombre} | ${m.numero} | ${m.objeto}",
            color = blue,
            modifier = Modifier.fillMaxWidth().clickable { onPick(m) }.padding(6.dp),
        )
    }
    // The form's own client and matter number sit apart from the filter; picking a hit changes
    // them only if the caller's onPick does.
    Field(cliente, onCliente, "Nombre del cliente")
    Field(numero, onNumero, "Numero de asunto")
}
