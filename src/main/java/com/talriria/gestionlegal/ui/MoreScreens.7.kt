package com.talriria.gestionlegal.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.talriria.gestionlegal.AppStore
import com.talriria.gestionlegal.Calc
import com.talriria.gestionlegal.HonorarioRow
import java.time.LocalDate

/**
 * These getters only return the current value. When they are read during composition, that read is
 * what makes the caller recompose on later changes.
 */
private fun honorariosId(state: MutableIntState) = state.intValue
private fun honorariosClient(state: MutableState<String>) = state.value
private fun honorariosCase(state: MutableState<String>) = state.value
private fun honorariosText1(state: MutableState<String>) = state.value
private fun honorariosObject(state: MutableState<String>) = state.value
private fun honorariosAmount(state: MutableState<String>) = state.value
private fun honorariosCurrency(state: MutableState<String>) = state.value
private fun honorariosText2(state: MutableState<String>) = state.value
private fun honorariosText3(state: MutableState<String>) = state.value
private fun honorariosText4(state: MutableState<String>) = state.value
private fun honorariosText5(state: MutableState<String>) = state.value
private fun honorariosText6(state: MutableState<String>) = state.value
private fun honorariosDate(state: MutableState<LocalDate>) = state.value
private fun honorariosTab(state: MutableIntState) = state.intValue
/**
 * Builds a new row from the form states, stores it and then refreshes. The form states are left as
 * they are, so the same input can be saved again.
 */
private fun saveHonorario(store: AppStore, refresh: () -> Unit, amount: MutableState<String>, client: MutableState<String>, number: MutableState<String>, objeto: MutableState<String>, currency: MutableState<String>) {
    // The parsed amount fills both money fields of the new row.
    val total = Calc.parseMoney(amount.value)
    // Client, case number and objeto are trimmed, but currency is stored as typed. The date is
    // always today's date, passed through Calc.toIso.
    store.insertHonorario(HonorarioRow(0, client.value.trim(), number.value.trim(), objeto.value.trim(), total, total, currency.value, Calc.toIso(LocalDate.now())))
    // Runs only after insertHonorario returns, so a reload here can include the new row.
    refresh()
}
/**
 * Loads a stored row into the edit states, including its id. Only total reaches the amount field,
 * as its toString() form. The second money field of the row is not shown. refresh runs last, after
 * every field is set.
 */
private fun fillHonorarioFields(row: HonorarioRow, refresh: () -> Unit, id: MutableIntState, client: MutableState<String>, number: MutableState<String>, objeto: MutableState<String>, amount: MutableState<String>, currency: MutableState<String>) { id.intValue = row.id; client.value = row.nombreCliente; number.value = row.numeroAsunto; objeto.value = row.objeto; amount.value = row.total.toString(); currency.value = row.moneda; refresh() }
/**
 * Each setter replaces the whole value, and every reader of that state sees the change. Field
 * changes go through these setters, so the form states hold what was last typed.
 */
private fun setEscriturasText1(state: MutableState<String>, value: String) { state.value = value }
private fun setEscriturasText2(state: MutableState<String>, value: String) { state.value = value }
private fun setEscriturasText3(state: MutableState<String>, value: String) { state.value = value }
private fun setEscriturasText4(state: MutableState<String>, value: String) { state.value = value }
private fun setTasaText1(state: MutableState<String>, value: String) { state.value = value }
private fun setTasaText2(state: MutableState<String>, value: String) { state.value = value }
private fun setTasaText3(state: MutableState<String>, value: String) { state.value = value }
private fun setTasaText4(state: MutableState<String>, value: String) { state.value = value }
private fun setPlazosDate1(state: MutableState<LocalDate>, value: LocalDate) { state.value = value }
private fun setPlazosText1(state: MutableState<String>, value: String) { state.value = value }
private fun setPlazosText2(state: MutableState<String>, value: String) { state.value = value }
private fun setPlazosDate2(state: MutableState<LocalDate>, value: LocalDate) { state.value = value }
private fun setPlazosDate3(state: MutableState<LocalDate>, value: LocalDate) { state.value = value }
private fun setPlazosText3(state: MutableState<String>, value: String) { state.value = value }
private fun setPlazosText4(state: MutableState<String>, value: String) { state.value = value }
/**
 * The tab is a plain Int index. Nothing here checks it against the number of tabs.
 */
private fun setDocTab(state: MutableIntState, value: Int) { state.intValue = value }
private fun setDocText1(state: MutableState<String>, value: String) { state.value = value }
private fun setDocText2(state: MutableState<String>, value: String) { state.value = value }
private fun setDocText3(state: MutableState<String>, value: String) { state.value = value }
private fun setDocText4(state: MutableState<String>, value: String) { state.value = value }
private fun setDocText5(state: MutableState<String>, value: String) { state.value = value }
private fun setDocDate(state: MutableState<LocalDate>, value: LocalDate) { state.value = value }
private fun setDocText6(state: MutableState<String>, value: String) { state.value = value }
private fun setTareasTab(state: MutableIntState, value: Int) { state.intValue = value }
private fun setTareasText1(state: MutableState<String>, value: String) { state.value = value }
private fun setTareasText2(state: MutableState<String>, value: String) { state.value = value }
private fun setTareasText3(state: MutableState<String>, value: String) { state.value = value }
private fun setTareasText4(state: MutableState<String>, value: String) { state.value = value }
private fun setTareasText5(state: MutableState<String>, value: String) { state.value = value }
private fun setTareasDate(state: MutableState<LocalDate>, value: LocalDate) { state.value = value }
private fun setTareasText6(state: MutableState<String>, value: String) { state.value = value }
private fun setCajaText1(state: MutableState<String>, value: String) { state.value = value }
private fun setCajaText2(state: MutableState<String>, value: String) { state.value = value }
/**
 * Only assigning a new list counts as a change to the state. Changing the passed list in place is
 * not a write to it.
 */
private fun setCajaList1(state: MutableState<List<Int>>, value: List<Int>) { state.value = value }
private fun setCajaList2(state: MutableState<List<Int>>, value: List<Int>) { state.value = value }
private fun setHonorariosId(state: MutableIntState, value: Int) { state.intValue = value }
private fun setHonorariosClient(state: MutableState<String>, value: String) { state.value = value }
private fun setHonorariosCase(state: MutableState<String>, value: String) { state.value = value }
private fun setHonorariosText1(state: MutableState<String>, value: String) { state.value = value }
private fun setHonorariosObject(state: MutableState<String>, value: String) { state.value = value }
private fun setHonorariosAmount(state: MutableState<String>, value: String) { state.value = value }
private fun setHonorariosCurrency(state: MutableState<String>, value: String) { state.value = value }
private fun setHonorariosText2(state: MutableState<String>, value: String) { state.value = value }
private fun setHonorariosText3(state: MutableState<String>, value: String) { state.value = value }
private fun setHonorariosText4(state: MutableState<String>, value: String) { state.value = value }
private fun setHonorariosText5(state: MutableState<String>, value: String) { state.value = value }
private fun setHonorariosText6(state: MutableState<String>, value: String) { state.value = value }
private fun setHonorariosDate(state: MutableState<LocalDate>, value: LocalDate) { state.value = value }
private fun setHonorariosTab(state: MutableIntState, value: Int) { state.intValue = value }
