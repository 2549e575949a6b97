/*
 * Plain JUnit checks of Calc: deed fees, the execution fee bands, due dates that skip weekends,
 * holidays and vacation ranges, and the parsing of money, Excel serial dates and times the import
 * depends on. Each expected value is fixed, so the examples double as a record of the fee tables
 * and counting rules.
 */
package com.talriria.gestionlegal

import java.time.LocalDate
import java.time.LocalTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** The calculators of jobs 16-18 and the date/money parsing the Excel import rests on. */
class CalcTest {
    /**
     * Short form for ISO dates in the expectations.
     */
    private fun d(s: String) = LocalDate.parse(s)

    @Test
    fun honorariosDeEscrituraYTasa() {
        // The third figure is the sum of the first two: 1250 + 400 = 1650, and 50 + 25 = 75.
        assertEquals(EscrituraFees(1250.0, 400.0, 1650.0), Calc.honorariosEscritura(150000.0))
        assertEquals(EscrituraFees(50.0, 25.0, 75.0), Calc.honorariosEscritura(5000.0))
        // A negative amount gives all zeros.
        assertEquals(EscrituraFees(0.0, 0.0, 0.0), Calc.honorariosEscritura(-10.0))

        // 20,000 falls in the 10,001–25,000 band at 5 percent: 20,000 × 0.05 = 1,000.
        assertEquals(TasaResult("De C$ 10,001.00 a C$ 25,000.00", 5.0, 1000.0), Calc.tasaEjecucion(20000.0))
        // 5,000 pays nothing, while 10,000 pays 600.
        assertEquals(0.0, Calc.tasaEjecucion(5000.0).aPagar, 0.0)
        assertEquals(600.0, Calc.tasaEjecucion(10000.0).aPagar, 0.0)
        // The top band: 1,000,000 at 2 percent is 20,000.
        assertEquals(TasaResult("Mas de C$ 500,001.00", 2.0, 20000.0), Calc.tasaEjecucion(1000000.0))
    }

    @Test
    fun vencimientosConFinDeSemanaCivilFeriadosYVacaciones() {
        fun vence(notif: String, dias: Int, tipo: String, desde: String? = null, hasta: String? = null) =
            Calc.calcularVencimiento(d(notif), dias, tipo, desde?.let(::d), hasta?.let(::d))
        // Thursday 6 March 2025: the civil type counts Saturday+Sunday as one day.
        assertEquals(d("2025-03-10"), vence("2025-03-06", 3, "Civil o Familia"))
        // Penal skips the weekend: Friday 7 is day 1, Monday 10 day 2, Tuesday 11 day 3.
        assertEquals(d("2025-03-11"), vence("2025-03-06", 3, "Penal"))
        // A civil term ending on the weekend moves to Monday.
        assertEquals(d("2025-03-10"), vence("2025-03-06", 2, "Civil o Familia"))
        // Holiday 15 September; 8 December 2024 is a Sunday, so Monday 9 is off too.
        assertEquals(d("2025-09-17"), vence("2025-09-11", 3, "Penal"))
        assertEquals(d("2024-12-10"), vence("2024-12-06", 1, "Penal"))
        // Vacations given in either order.
        assertEquals(d("2025-03-18"), vence("2025-03-06", 3, "Penal", "2025-03-14", "2025-03-10"))
    }

    @Test
    fun dineroYFechasDeExcel() {
        assertEquals(1234.56, Calc.parseMoney("C$ 1,234.56"), 0.0)
        // Dot grouping with a comma decimal gives the same amount as the first form.
        assertEquals(1234.56, Calc.parseMoney("1.234,56"), 0.0)
        // A comma with three digits after it reads as grouping (10000), while with two digits
        // after it, it is a decimal (12.5).
        assertEquals(10000.0, Calc.parseMoney("10,000"), 0.0)
        assertEquals(12.5, Calc.parseMoney("12,50"), 0.0)
        // Unreadable text counts as zero.
        assertEquals(0.0, Calc.parseMoney("abc"), 0.0)
        // Serial 45658 is 1 January 2025; a small number such as 100 isn't taken as a date.
        assertEquals(d("2025-01-01"), Calc.parseIso("45658"))
        assertNull(Calc.parseIso("100"))
        // A fraction is the share of a day: 0.5 is noon, and the .75 in 45658.75 is 18:00.
        assertEquals(LocalTime.of(12, 0), Calc.parseHora("0.5"))
        assertEquals(LocalTime.of(18, 0), Calc.parseHora("45658.75"))
        // A whole serial with no fraction gives no time.
        assertNull(Calc.parseHora("45658"))
        assertEquals(LocalTime.of(14, 30), Calc.parseHora("2:30 PM"))
        // 24-hour text turns into 12-hour form with AM/PM.
        assertEquals("2:05 PM", Calc.to12("14:05"))
    }
}
