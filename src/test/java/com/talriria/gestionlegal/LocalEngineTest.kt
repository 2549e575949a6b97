/*
 * Tests the JSON-backed SQL engine through AppStore's methods. It covers case ordering, updating a
 * case and moving it to the archive, LIKE searches and sort direction. It also checks that a
 * backup restores a deleted account with its payments and fingerprint, that a damaged base file is
 * kept aside, and that a backup using snake_case names restores. Each test starts with a new
 * engine and an open account.
 */
package com.talriria.gestionlegal

import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.time.LocalDate
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The JSON SQL engine as AppStore drives it (jobs 6, 10, 11, 14, 15) and the backup round trip. */
@RunWith(RobolectricTestRunner::class)
class LocalEngineTest {
    private val store get() = ApplicationProvider.getApplicationContext<GestionApp>().store
    private val hoy = LocalDate.now()

    @Before
    fun antes() {
        motorNuevo()
        // Every test runs inside this open account.
        store.openUser(store.createUser("ana", "clave1", "ana@gmail.com"), "ana", "ana@gmail.com")
    }

    /**
     * Builds a case whose next diligencia is a given number of days from today; every other field
     * is fixed.
     */
    private fun caso(nombre: String, numero: String, dias: Long) = CasoRow(0, nombre, numero, "Civil", "Actora",
        "Juan Lopez", "Cobro", "Admitido", "", "", "Audiencia", Calc.toIso(hoy.plusDays(dias)))

    @Test
    fun casosPorIdOrdenYArchivoFenecido() {
        store.saveCaso(caso("Ana Perez", "12/2026", 20))
        store.saveCaso(caso("Luis Mora", "7/2025", 10))
        // The destructuring relies on casos returning the sooner case first: 10 days before 20.
        val (luis, ana) = store.casos("")
        assertEquals(listOf("Luis Mora", "Ana Perez"), listOf(luis.nombreCliente, ana.nombreCliente))
        // diasProxima counts the days from today to the next date, 20 here.
        assertEquals(20, ana.diasProxima)
        store.saveCaso(ana.copy(materia = "Familia"))
        // Saving a copy with the same id updates the row in place instead of adding one, and the
        // order stays the same.
        assertEquals(listOf("Civil", "Familia"), store.casos("").map { it.materia })

        // Moving a case removes it from casos and carries its fields into the archive, stamped
        // with today's date.
        store.sendCasoToFenecido(ana.id)
        assertEquals(listOf("Luis Mora"), store.casos("").map { it.nombreCliente })
        // The lowercase search finds the capitalised name, so archive search ignores case.
        val f = store.fenecidos("perez").single()
        assertEquals(listOf("Familia", "Audiencia", Calc.toIso(hoy)), listOf(f.materia, f.proximaDiligencia, f.fechaArchivado))
        store.saveFenecido(f.copy(estado = "Sentencia"))
        assertEquals("Sentencia", store.fenecidos("").single().estado)
        store.deleteFenecido(f.id)
        assertTrue(store.fenecidos("").isEmpty())
    }

    @Test
    fun likeConOrYOrdenAscDesc() {
        store.saveDocumental(DocRow(0, "12/2026", "Ana Perez", "Escrito", "", Calc.toIso(hoy), 0))
        store.saveDocumental(DocRow(0, "7/2025", "Luis Mora", "Oficio", "", Calc.toIso(hoy.plusDays(1)), 0))
        // The search ignores case and matches part of either the number or the client, so both
        // columns are searched with OR.
        assertEquals(listOf("Ana Perez"), store.documental("PEREZ").map { it.cliente })
        // This text matches only the number column of the second row.
        assertEquals(listOf("Luis Mora"), store.documental("7/20").map { it.cliente })
        store.deleteDocumental(store.documental("ana").single().id)
        assertEquals(listOf("Luis Mora"), store.documental("").map { it.cliente })

        for ((saldo, fecha) in listOf(100.0 to 3L, 900.0 to 2L, 300.0 to 1L))
            store.insertHonorario(HonorarioRow(0, "Eva Ruiz", "1/2026", "Cobro", 900.0, saldo, "C$", Calc.toIso(hoy.minusDays(fecha))))
        // With true the rows come by saldo, highest first: 900, 300, 100; with false they come by
        // date, newest first, which gives 300, 900, 100.
        assertEquals(listOf(900.0, 300.0, 100.0), store.honorarios("", true).map { it.saldo })
        assertEquals(listOf(300.0, 900.0, 100.0), store.honorarios("eva", false).map { it.saldo })
        // The raw ASC query returns 100, 300, 900, so saldo values sort as numbers.
        val asc = LocalEngine.query("SELECT Saldo FROM Honorarios ORDER BY Saldo ASC;")
        assertEquals(listOf(100, 300, 900), (0 until asc.length()).map { asc.getJSONObject(it).getInt("Saldo") })
    }

    @Test
    fun respaldoReimportaAbonosYConservaLaHuella() {
        store.insertHonorario(HonorarioRow(0, "Ana Perez", "12/2026", "Cobro", 1000.0, 1000.0, "C$", Calc.toIso(hoy)))
        val id = store.honorarios("", false).single().id
        store.registrarAbono(id, 250.5, Calc.toIso(hoy), "Efectivo", "primero")
        val respaldo = LocalEngine.exportJson()
        val huella = JSONObject(respaldo).getString("huella")
        // The fingerprint is a 64-character string.
        assertEquals(64, huella.length)

        // Restored after deleting the account: the account comes back with its password.
        store.deleteAccount("ana", "clave1")
        // The leading byte-order mark must be accepted, and crearCuentaSiFalta brings back the
        // deleted account.
        LocalEngine.importJson("\uFEFF" + respaldo, crearCuentaSiFalta = true)
        assertTrue(store.tryLogin("ana", "clave1") != null)
        val h = store.honorarios("", false).single()
        // 1000 minus the 250.5 payment is 749.5, so the restored balance keeps the payment
        // applied.
        assertEquals(749.5, h.saldo, 0.0)
        assertEquals(listOf(AbonoRow(Calc.toIso(hoy), 250.5, "Efectivo", "primero")), store.abonos(h.id))
        // After the restore, the local fingerprint equals the exported one.
        assertEquals(huella, LocalEngine.huellaLocal())
    }

    @Test
    fun unArchivoDanadoNoSeSobrescribe() {
        val dir = ApplicationProvider.getApplicationContext<GestionApp>().filesDir
        // Dropping the last 20 characters leaves the saved JSON unreadable.
        val danado = File(dir, "base-local.json").readText().dropLast(20)
        File(dir, "base-local.json").writeText(danado)
        motorNuevo()
        store.createUser("luis", "clave1", "luis@gmail.com")
        // Some file in the directory still holds the damaged text, so the next save did not
        // overwrite it.
        assertTrue(dir.listFiles()!!.any { it.isFile && it.readText() == danado })
    }

    @Test
    fun respaldoConNombresSnakeCase() {
        // snake_case keys and lowercase table names must map onto the engine's tables and columns.
        LocalEngine.importJson("""{"cuenta":{"username":"ana","email":"ana@gmail.com"},"tablas":{
            "honorarios":[{"id":7,"nombre_cliente":"Luis Mora","saldo":80}],
            "abonos":[{"id":1,"honorario_id":7,"monto":20},{"id":2,"honorario_id":99,"monto":5}],
            "archivo_fenecido":[{"id":3,"nombre_cliente":"Eva Ruiz"}]}}""", crearCuentaSiFalta = false)
        val h = store.honorarios("", false).single()
        assertEquals(7 to "Luis Mora", h.id to h.nombreCliente)
        // Only the payment whose honorario_id matches an existing fee is kept; the one pointing at
        // 99 is dropped.
        assertEquals(listOf(20.0), store.abonos(7).map { it.monto })
        assertEquals(1, LocalEngine.query("SELECT Id FROM Abonos").length())
        assertEquals("Eva Ruiz", store.fenecidos("").single().nombreCliente)
    }
}
