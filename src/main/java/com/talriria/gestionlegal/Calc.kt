/*
 * Holds the app's legal calculations and format helpers in one object: tiered notarial fees and
 * execution rates, deadline counting over business days with holidays and an optional vacation
 * range, parsing of ISO dates, Excel serials, times and money strings, display formatting, salted
 * password hashing, and alert colors. Deadline computation runs a counting loop and then a
 * roll-forward loop, and both share the private day predicates. The date and time parsers chain
 * into one another and fall back to Excel serial parsing when text formats fail. Apart from the
 * fixed formatter and locale, no state is kept between calls.
 */
package com.talriria.gestionlegal

import androidx.compose.ui.graphics.Color
import java.security.SecureRandom
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import java.time.format.TextStyle
import java.time.temporal.ChronoUnit
import java.util.Locale
import kotlin.math.max

/* Calculadora legal.
   Formato estándar de pantalla/BD (ISO YYYY-MM-DD) para evitar confusión de meses/días.
   También se aceptan seriales de Excel. */
object Calc {
    private val iso = DateTimeFormatter.ISO_LOCAL_DATE
    /**
     * Used for the grouping and decimal symbols in money and for the Spanish day and month names
     * in longDate.
     */
    private val ni = Locale("es", "NI")

    /**
     * Negative values are treated as zero. Each tier charges only the slice of the value inside
     * it. For 150000: the first 10000 gives h=100 and r=50, the next 90000 adds 900 and 225, and
     * the last 50000 adds 250 and 125, giving 1250, 400 and a total of 1650.
     */
    fun honorariosEscritura(valorIn: Double): EscrituraFees {
        val valor = if (valorIn < 0) 0.0 else valorIn
        var h = 0.0; var r = 0.0
        val a = if (valor >= 10000) 10000.0 else valor
        h += a * 0.01; r += a * 0.005
        if (valor > 10000) { val b = (if (valor >= 100000) 100000.0 else valor) - 10000; h += b * 0.01; r += b * 0.0025 }
        if (valor > 100000) { val c = valor - 100000; h += c * 0.005; r += c * 0.0025 }
        h = round2(h); r = round2(r)
        return EscrituraFees(h, r, round2(h + r))
    }

    /**
     * The first bound that the value fits picks the label and the percent, and bounds are
     * inclusive. For 30000 the rate is 4%, giving 1200.00. Values up to 5000 give 0.
     */
    fun tasaEjecucion(valor: Double): TasaResult {
        val (nombre, porc) = when {
            valor <= 5000 -> "Hasta C$ 5,000.00" to 0.0
            valor <= 10000 -> "De C$ 5,001.00 a C$ 10,000.00" to 6.0
            valor <= 25000 -> "De C$ 10,001.00 a C$ 25,000.00" to 5.0
            valor <= 50000 -> "De C$ 25,001.00 a C$ 50,000.00" to 4.0
            valor <= 200000 -> "De C$ 50,001.00 a C$ 200,000.00" to 3.0
            valor <= 500000 -> "De C$ 200,001.00 a C$ 500,000.00" to 2.5
            else -> "Mas de C$ 500,001.00" to 2.0
        }
        return TasaResult(nombre, porc, round2(valor * (porc / 100.0)))
    }

    /**
     * Counting starts the day after notification, and a term below 1 counts as 1. The first loop
     * stops on the day that completes the count. The second loop then moves that day forward past
     * weekends, vacation days and holidays. For a civil case notified on a Thursday with 2 days
     * and no holidays, Friday is 1 and Saturday is 2, then the due date rolls to Monday.
     */
    fun calcularVencimiento(notificacion: LocalDate, diasPlazoIn: Int, tipo: String, vacDesde: LocalDate?, vacHasta: LocalDate?): LocalDate {
        val diasPlazo = if (diasPlazoIn < 1) 1 else diasPlazoIn
        val civilFamilia = tipo.equals("Civil o Familia", ignoreCase = true)
        var contador = 0
        var vence = notificacion
        var finSemLaboral = Int.MIN_VALUE
        var guard = 0
        // For a 10-day term this is 4800 iterations. Exceeding it, or reaching the year 2100,
        // raises an error instead of looping without end.
        val maxGuard = 4000 + max(diasPlazo * 20, 800)
        vence = vence.plusDays(1)
        while (contador < diasPlazo) {
            if (++guard > maxGuard || vence.year >= 2100)
                throw IllegalStateException("No se pudo calcular el vencimiento. Revise las fechas de vacaciones: el periodo no puede cubrir todos los dias habiles.")
            // Only the civil path threads finSemLaboral, so that Saturday and Sunday of one
            // weekend add one day between them.
            val esHabil: Boolean = if (civilFamilia) {
                val r = countsCivil(vence, vacDesde, vacHasta, finSemLaboral)
                finSemLaboral = r.second
                r.first
            } else {
                countsHabil(vence, vacDesde, vacHasta)
            }
            if (esHabil) { contador++; if (contador == diasPlazo) break }
            vence = vence.plusDays(1)
        }
        var sg = 0
        while (isNonBusinessDue(vence, vacDesde, vacHasta)) {
            if (++sg > maxGuard || vence.year >= 2100)
                throw IllegalStateException("No se pudo calcular el vencimiento. Revise las fechas de vacaciones.")
            vence = vence.plusDays(1)
        }
        return vence
    }

    /**
     * Weekdays count unless they are in vacation, a holiday, or a Monday after a Sunday holiday.
     * Holidays falling on a weekend do not stop that weekend from counting.
     */
    private fun countsCivil(d: LocalDate, vacDesde: LocalDate?, vacHasta: LocalDate?, finSemLaboral: Int): Pair<Boolean, Int> {
        if (inVacation(d, vacDesde, vacHasta)) return false to finSemLaboral
        if (isMondayAfterSundayHoliday(d)) return false to finSemLaboral
        if (d.dayOfWeek != DayOfWeek.SATURDAY && d.dayOfWeek != DayOfWeek.SUNDAY) {
            if (isNationalHoliday(d)) return false to finSemLaboral
            return true to finSemLaboral
        }
        // Cada fin de semana cuenta una sola vez, salvo que caiga entero en vacaciones
        val viernesRef = if (d.dayOfWeek == DayOfWeek.SATURDAY) d else d.minusDays(1)
        // Saturday and Sunday both map to the Saturday, so they share the key year*1000+dayOfYear.
        // The key returned with true marks that weekend as already counted.
        val semanaKey = viernesRef.year * 1000 + viernesRef.dayOfYear
        // If only Saturday is in vacation, Saturday fails the check above, but Sunday still counts
        // once for the weekend.
        if (inVacation(viernesRef, vacDesde, vacHasta) && inVacation(viernesRef.plusDays(1), vacDesde, vacHasta))
            return false to finSemLaboral
        if (finSemLaboral == semanaKey) return false to finSemLaboral
        return true to semanaKey
    }

    private fun countsHabil(d: LocalDate, vacDesde: LocalDate?, vacHasta: LocalDate?): Boolean {
        if (d.dayOfWeek == DayOfWeek.SATURDAY || d.dayOfWeek == DayOfWeek.SUNDAY) return false
        if (inVacation(d, vacDesde, vacHasta)) return false
        if (isNationalHoliday(d)) return false
        if (isMondayAfterSundayHoliday(d)) return false
        return true
    }

    /**
     * This is also used by the roll-forward loop in both modes, so a civil deadline counted on a
     * weekend is always moved to a weekday.
     */
    private fun isNonBusinessDue(d: LocalDate, vacDesde: LocalDate?, vacHasta: LocalDate?): Boolean = !countsHabil(d, vacDesde, vacHasta)

    fun isNationalHoliday(d: LocalDate): Boolean {
        val m = d.monthValue; val day = d.dayOfMonth
        return (m == 1 && day == 18) || (m == 2 && day == 2) || (m == 2 && day == 21) || (m == 5 && day == 1) || (m == 5 && day == 30) ||
                (m == 7 && day == 19) || (m == 9 && day == 14) || (m == 9 && day == 15) || (m == 11 && day == 8) || (m == 12 && day == 8)
    }

    private fun isMondayAfterSundayHoliday(d: LocalDate): Boolean = d.dayOfWeek == DayOfWeek.MONDAY && isNationalHoliday(d.minusDays(1))

    /**
     * If either bound is null there is no vacation. Reversed bounds are swapped, and both ends are
     * inclusive.
     */
    private fun inVacation(d: LocalDate, desde: LocalDate?, hasta: LocalDate?): Boolean {
        if (desde == null || hasta == null) return false
        val ini = if (desde <= hasta) desde else hasta
        val fin = if (desde <= hasta) hasta else desde
        return !d.isBefore(ini) && !d.isAfter(fin)
    }

    /**
     * daysFrom is positive for past dates and daysUntil is positive for future ones. An unparsable
     * input gives 0, the same as today.
     */
    fun daysFrom(isoDate: String?): Int = parseIso(isoDate)?.let { ChronoUnit.DAYS.between(it, LocalDate.now()).toInt() } ?: 0
    fun daysUntil(isoDate: String?): Int = parseIso(isoDate)?.let { ChronoUnit.DAYS.between(LocalDate.now(), it).toInt() } ?: 0

    /** Acepta YYYY-MM-DD (BD/UI) y serial Excel numérico. */
    fun parseIso(isoDate: String?): LocalDate? {
        if (isoDate.isNullOrBlank()) return null
        val s = isoDate.trim()
        // Text that is not YYYY-MM-DD is retried as an Excel serial, so "45000" gives a date while
        // "2024/01/05" gives null.
        return try { LocalDate.parse(s, iso) } catch (_: Exception) {
            parseExcelFecha(s)
        }
    }
    fun toIso(d: LocalDate): String = d.format(iso)
    fun fechaSiHayDiligencia(texto: String, d: LocalDate): String = if (texto.trim().isEmpty()) "" else toIso(d)

    fun money(n: Double): String {
        val symbols = DecimalFormatSymbols(ni)
        return DecimalFormat("#,##0.00", symbols).format(n)
    }

    fun parseMoney(raw: String?): Double {
        if (raw.isNullOrBlank()) return 0.0
        // Removes "C$" in any case, any "$" and all spaces. A plain number like "1234.5" then
        // returns at once, before the separator rules below.
        var cleaned = raw.trim().replace("C\$", "", ignoreCase = true).replace("$", "").replace(" ", "")
        cleaned.toDoubleOrNull()?.let { return it }
        // If a comma comes after the last dot, and a dot comes before it or it is not followed by
        // exactly 3 digits, the comma is the decimal mark: "1.234,56" gives 1234.56 and "12,50"
        // gives 12.5. Otherwise commas are thousands separators: "10,000" gives 10000. Input that
        // cannot be parsed gives 0.0.
        val coma = cleaned.lastIndexOf(',')
        cleaned = if (coma > cleaned.lastIndexOf('.') && (cleaned.contains('.') || cleaned.length - coma != 4))
            cleaned.replace(".", "").replace(",", ".") else cleaned.replace(",", "")
        return cleaned.toDoubleOrNull() ?: 0.0
    }

    /**
     * Rounds half up to cents through Math.round: 12.3456 becomes 1234.56, then 1235, then 12.35.
     */
    fun round2(n: Double): Double = Math.round(n * 100.0) / 100.0

    /** Nombre sin espacios de sobra: recortado y con un solo espacio entre palabras. */
    fun normalizarNombre(nombre: String): String = nombre.trim().replace(Regex("\\s+"), " ")

    /**
     * Gives the Spanish full weekday, the day, the month name and the year, as "dia, 5 de mes de
     * año".
     */
    fun longDate(d: LocalDate): String {
        val dia = d.dayOfWeek.getDisplayName(TextStyle.FULL, ni)
        val mes = d.month.getDisplayName(TextStyle.FULL, ni)
        return "$dia, ${d.dayOfMonth} de $mes de ${d.year}"
    }

    /** Fecha "YYYY-MM-DD" + hora "HH:mm" o "h:mm AM/PM". ISO evita errores mes/día. */
    fun eventWhen(fecha: String?, hora: String?): LocalDateTime = tryEventWhen(fecha, hora) ?: LocalDate.now().atTime(9, 0)

    /**
     * Returns null only when the date fails. A missing or unparsable time falls back to 9:00.
     */
    fun tryEventWhen(fecha: String?, hora: String?): LocalDateTime? {
        val fd = parseIso(fecha) ?: return null
        val h = parseHora(hora) ?: LocalTime.of(9, 0)
        return LocalDateTime.of(fd, h)
    }

    fun parseHora(s: String?): LocalTime? {
        if (s.isNullOrBlank()) return null
        val t = s.trim()
        val loc = Locale.US
        // Strings with 'T' or starting with "1899-" are tried as a local datetime, then as an
        // offset datetime, then with the fractional seconds cut off.
        if (t.contains('T') || t.startsWith("1899-")) {
            try { return LocalDateTime.parse(t, DateTimeFormatter.ISO_LOCAL_DATE_TIME).toLocalTime() } catch (_: Exception) {}
            try { return java.time.OffsetDateTime.parse(t).toLocalTime() } catch (_: Exception) {}
            try { return LocalDateTime.parse(t.substringBefore('.'), DateTimeFormatter.ISO_LOCAL_DATE_TIME).toLocalTime() } catch (_: Exception) {}
        }
        val pats = listOf("HH:mm", "H:mm", "HH:mm:ss", "H:mm:ss", "h:mm a", "hh:mm a", "h:mm:ss a", "hh:mm:ss a", "h:mma", "hh:mma")
        // The patterns are tried in order with US locale, so AM/PM must be in English. The first
        // one that parses wins, and an Excel day fraction is the last resort.
        for (p in pats) try { return LocalTime.parse(t, DateTimeFormatter.ofPattern(p, loc)) } catch (_: Exception) {}
        return parseExcelHora(t)
    }

    /** Serial Excel datetime/días → LocalDate (sistema de fechas 1900). */
    fun parseExcelFecha(s: String?): LocalDate? {
        val v = excelNumero(s) ?: return null
        // Only serials from 20000 to 80000 count as dates. Subtracting 25569 gives epoch days, and
        // the time fraction is floored away: 45000.75 becomes epoch day 19431.
        if (v < 20000 || v > 80000) return null
        return try {
            val dias = kotlin.math.floor(v - 25569.0).toLong()
            LocalDate.ofEpochDay(dias)
        } catch (_: Exception) { null }
    }

    /** Hora Excel (0-1) o serial datetime → LocalTime. v >= 1 con fracción nula = medianoche basura. */
    fun parseExcelHora(s: String?): LocalTime? {
        val v = excelNumero(s) ?: return null
        if (v < 0) return null
        // Serials from 1 up to 20000 and whole serials from 1 up give null. Only the fractional
        // part is read as a time.
        if (v >= 1 && v < 20000) return null
        val frac = v - kotlin.math.floor(v)
        if (v >= 1 && frac < 1e-7) return null
        // 0.5 gives 43200 seconds, which is 12:00:00. A fraction that rounds up to 86400 is
        // clamped to 86399 so ofSecondOfDay accepts it.
        val secs = (frac * 86400.0 + 0.5).toInt().coerceIn(0, 86399)
        return LocalTime.ofSecondOfDay(secs.toLong())
    }

    private fun excelNumero(s: String?): Double? {
        if (s.isNullOrBlank()) return null
        var t = s.trim()
        // A decimal comma is accepted, so "0,5" reads as 0.5.
        t = t.replace(',', '.')
        return t.toDoubleOrNull()
    }

    /**
     * Text that cannot be parsed as a time is returned unchanged, and null becomes "".
     */
    fun to12(hhmm: String?): String = parseHora(hhmm)?.format(DateTimeFormatter.ofPattern("h:mm a", Locale.US)) ?: (hhmm ?: "")

    /** Busqueda de fecha: DD/MM/YYYY, D/M/YYYY, ISO o serial Excel. */
    fun parseFechaBusqueda(q: String): LocalDate? {
        if (q.isBlank()) return null
        // Day-first patterns are tried before ISO, so "03/04/2024" reads as day 3 of month 4.
        for (p in listOf("dd/MM/yyyy", "d/M/yyyy")) {
            try { return LocalDate.parse(q.trim(), DateTimeFormatter.ofPattern(p)) } catch (_: Exception) {}
        }
        return parseIso(q)
    }

    fun combine(day: LocalDate, time: LocalTime): LocalDateTime = LocalDateTime.of(day, time)

    fun newSalt(): String {
        // 16 random bytes give a 32-character lowercase hex salt, which hash turns back into
        // bytes.
        val b = ByteArray(16); SecureRandom().nextBytes(b); return toHex(b)
    }
    fun newTempPassword(): String {
        val u = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"; val n = 8
        val b = ByteArray(n); SecureRandom().nextBytes(b)
        // Each random byte is masked to 0..127 and taken modulo the 32-character alphabet, giving
        // an 8-character password.
        return CharArray(n) { u[(b[it].toInt() and 0x7F) % u.length] }.concatToString()
    }
    fun hash(password: String, saltHex: String): String {
        val salt = fromHex(saltHex)
        // PBKDF2 with 8000 iterations and a 256-bit key, so the hex result has 64 characters.
        val spec = javax.crypto.spec.PBEKeySpec(password.toCharArray(), salt, 8000, 256)
        val f = javax.crypto.SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1")
        return toHex(f.generateSecret(spec).encoded)
    }
    /**
     * A Byte formats at its own width, so negative bytes still give exactly two characters, as -1
     * gives "ff".
     */
    fun toHex(data: ByteArray): String = data.joinToString("") { "%02x".format(it) }
    /**
     * Reads pairs of characters. An odd last character is dropped, and a non-hex pair throws
     * NumberFormatException.
     */
    fun fromHex(hex: String): ByteArray = ByteArray(hex.length / 2) { hex.substring(it * 2, it * 2 + 2).toInt(16).toByte() }

    /**
     * With no upcoming item the color is white. Otherwise the bands are overdue, 0 to 2 days, 3 to
     * 7 days, and later.
     */
    fun alertColor(daysLeft: Int, hayProxima: Boolean = true): Color = when {
        !hayProxima -> Color.White
        daysLeft < 0 -> Color(0xFFFFD6D6)
        daysLeft <= 2 -> Color(0xFFFFE2BA)
        daysLeft <= 7 -> Color(0xFFFFF8C4)
        else -> Color(0xFFD6F0E0)
    }
}

const val COPYRIGHT = "© 2026 Nombre Ejemplo. Diseño y Codificación. Todos los derechos reservados"
