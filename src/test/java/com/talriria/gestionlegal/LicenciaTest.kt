/*
 * Tests licence dates and notices directly through LocalEngine and LicenseLocal, with no screen
 * involved. It covers a new user's 30-day trial and which dates give no notice, a soon-to-expire
 * notice or an expired state. It also checks the notice texts, and that malformed or foreign
 * licences are rejected without touching the trial.
 */
package com.talriria.gestionlegal

import androidx.test.core.app.ApplicationProvider
import com.talriria.gestionlegal.LicenseLocal.AvisoLicencia
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Licence rules behind job 7, with the trial and invalid licences only. */
@RunWith(RobolectricTestRunner::class)
class LicenciaTest {
    private val store get() = ApplicationProvider.getApplicationContext<GestionApp>().store
    private val hoy = LocalDate.now()
    /**
     * ISO date a number of days away from today.
     */
    private fun en(dias: Long) = Calc.toIso(hoy.plusDays(dias))

    @Before
    fun antes() = motorNuevo()

    @Test
    fun pruebaDe30DiasYAvisos() {
        val id = store.createUser("ana", "clave1", "ana@gmail.com")
        assertEquals(en(30), LocalEngine.licenciaHasta(id))
        assertTrue(LocalEngine.enPrueba(id))
        assertEquals(AvisoLicencia.Ninguno, LocalEngine.avisoLicenciaDe(id))

        // Eight days ahead gives no notice while seven days and today do, so the warning window
        // covers seven days including today.
        assertEquals(AvisoLicencia.Ninguno, LicenseLocal.avisoDe(en(8), false))
        // The third date is today rewritten as dd/MM/yyyy, which must be read the same as the ISO
        // form.
        for (d in listOf(en(7), en(0), Calc.toIso(hoy).split('-').reversed().joinToString("/")))
            assertEquals(d, AvisoLicencia.PorVencer, LicenseLocal.avisoDe(d, true))
        // Yesterday, an empty string and null all count as expired.
        for (d in listOf(en(-1), "", null)) assertEquals(AvisoLicencia.Vencida, LicenseLocal.avisoDe(d, false))

        assertTrue(LicenseLocal.textoAviso(AvisoLicencia.Vencida, en(-1), true).startsWith("El periodo de prueba termino"))
        // The boolean chooses between trial wording and licence wording.
        assertTrue(LicenseLocal.textoAviso(AvisoLicencia.Vencida, en(-1), false).startsWith("La licencia vencio"))
        assertTrue(LicenseLocal.textoAviso(AvisoLicencia.PorVencer, en(3), false).contains("faltan 3 dias"))
    }

    @Test
    fun licenciaMalFormadaOAjenaSeRechaza() {
        val id = store.createUser("ana", "clave1", "ana@gmail.com")
        fun renovar(lic: String, hasta: String = "15/03/2031") =
            assertThrows(IllegalStateException::class.java) { LocalEngine.renovarLicencia(id, lic, hasta) }.message
        // Empty, too short, 26 digits and a trailing letter all fail the same length-and-digits
        // rule.
        for (mala in listOf("", "123", "12345678901234567890123456", "123456789012345678901234a"))
            assertEquals("La licencia debe tener 25 digitos.", renovar(mala))
        assertEquals("La licencia no es valida para este usuario y Gmail.", renovar("1234567890123456789012345"))
        // A licence that fails the user check still gets the date message when the date doesn't
        // exist, so the date is checked before the licence match.
        assertEquals("Fecha de vigencia no valida. Use AAAA-MM-DD o DD/MM/AAAA.", renovar("1234567890123456789012345", "31/02/2031"))
        assertEquals("2031-03-15", LicenseLocal.normalizarHasta("15/03/2031"))
        // Failed renewals leave the trial end and the trial state unchanged.
        assertEquals(en(30), LocalEngine.licenciaHasta(id))
        assertTrue(LocalEngine.enPrueba(id))
    }
}
