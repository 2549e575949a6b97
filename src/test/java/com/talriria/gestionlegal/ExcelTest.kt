/*
 * Checks that a notarial protocol and its deeds come through spreadsheet import unchanged. One
 * test exports a protocol to .xlsx and reads it back in a second account. Another builds the same
 * two deeds as legacy .xls, as an XML spreadsheet and as CSV. Every import goes through importar,
 * which first opens a new account, so each file lands in an empty store and yields exactly one
 * protocol. The expected rows are in stored form, so every format must turn sheet dates into ISO
 * and 12-hour times into 24-hour HH:mm.
 */
package com.talriria.gestionlegal

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Job 21: a protocol to .xlsx and back, and the same deeds from .xls, the XML spreadsheet and CSV. */
@RunWith(RobolectricTestRunner::class)
class ExcelTest {
    private val store get() = GestionApp.instance.store
    /**
     * Counter that gives each cuentaNueva call its own user name, so several imports in one test
     * never share an account.
     */
    private var cuentas = 0

    @Before
    fun antes() = motorNuevo()

    private fun cuentaNueva() {
        // The pre-increment makes the first name end in 1, and every later call gets a new name
        // with a matching Gmail address.
        val u = "usuario${++cuentas}"
        store.openUser(store.createUser(u, "clave1", "$u@gmail.com"), u, "$u@gmail.com")
    }

    /**
     * Splitting on commas gives ten column names, in the same column order that every row below
     * follows.
     */
    private val cabecera = "Año,Protocolo,Quinquenio Expira,N° Escritura,Comparecientes,Objetos,Folios,Fecha,Hora,Observaciones".split(",")

    // As a user types them in a sheet: dates dd/MM/yyyy, hours with AM/PM
    private val filas = listOf(
        listOf("2024", "P-7", "31/12/2028", "1", "Perez & <Hijos>", "Compraventa", "1-3", "05/03/2024", "2:30 PM", "Sin notas"),
        listOf("2024", "P-7", "31/12/2028", "2", "Bea", "Poder", "4", "01/01/2024", "9:05 AM", "")
    )

    // As the app stores them: ISO dates, 24-hour HH:mm
    private val esperadas = listOf(
        listOf("1", "Perez & <Hijos>", "Compraventa", "1-3", "2024-03-05", "14:30", "Sin notas"),
        listOf("2", "Bea", "Poder", "4", "2024-01-01", "09:05", "")
    )

    /** Imports [bytes] into a fresh account and returns its deeds in the order of the file. */
    private fun importar(bytes: ByteArray): List<List<String>> {
        cuentaNueva()
        // Zero updated and two new proves the account started empty, and the message reports the
        // imported protocol as closed.
        assertEquals("Protocolo 2024 / P-7 (cerrado): 0 actualizadas, 2 nuevas.", store.importarExcel(bytes))
        val p = store.protocolos().single()
        // The quinquenio arrives as dd/MM/yyyy in the sheets and must be stored as ISO.
        assertEquals(listOf("2024", "P-7", "2028-12-31", "cerrado"), listOf(p.anio, p.protocolo, p.quinquenio, p.estado))
        // Maps each deed to the same seven fields as esperadas, so one list comparison checks
        // every value and their order.
        return store.escriturasDe(p.id, true).map { listOf(it.numero, it.comparecientes, it.objetos, it.folios, it.fecha, it.hora, it.observaciones) }
    }

    @Test
    fun unProtocoloExportadoSeImportaIgualEnOtraCuenta() {
        cuentaNueva()
        // The source protocol is saved through guardarProtocoloAbierto with an ISO quinquenio, yet
        // the import in the other account reports it as closed.
        val pid = store.guardarProtocoloAbierto("2024", "P-7", "2028-12-31")
        for (e in esperadas)
            // The rows are saved already in stored form, so the round trip must return them
            // exactly.
            store.guardarEscritura(EscrituraNotRow(0, pid, e[0], e[1], e[2], e[3], e[4], e[5], e[6], 0))
        val xlsx = store.excelDeProtocolo(pid)
        // An .xlsx file is a ZIP archive, and ZIP bytes begin with PK.
        assertEquals("PK", String(xlsx, 0, 2))
        assertEquals(esperadas, importar(xlsx))
    }

    @Test
    fun lasMismasEscriturasDesdeXlsXmlYCsv() {
        val xls = Biff8Workbook.build(cabecera.toTypedArray(), filas.map { it.toTypedArray() })

        // Escapes the three markup characters, so the ampersand and angle brackets in the first
        // party's text survive as cell data in the XML.
        fun esc(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
        val xml = "<?xml version=\"1.0\"?>\n<Workbook xmlns=\"urn:schemas-microsoft-com:office:spreadsheet\" " +
                "xmlns:ss=\"urn:schemas-microsoft-com:office:spreadsheet\"><Worksheet ss:Name=\"Escrituras\"><Table>" +
                (listOf(cabecera) + filas).joinToString("") { f ->
                    "<Row>" + f.joinToString("") { "<Cell><Data ss:Type=\"String\">${esc(it)}</Data></Cell>" } + "</Row>"
                } + "</Table></Worksheet></Workbook>"

        // Quoted cells, Windows line ends, 24-hour hours and an Excel serial date (45292 = 01/01/2024)
        val csv = cabecera.joinToString(",") + "\r\n" +
                "\"2024\",\"P-7\",\"31/12/2028\",\"1\",\"Perez & <Hijos>\",\"Compraventa\",\"1-3\",\"05/03/2024\",\"14:30\",\"Sin notas\"\r\n" +
                "2024,P-7,31/12/2028,2,Bea,Poder,4,45292,09:05,\r\n"

        // All three formats must give the same stored deeds, and each import runs in its own new
        // account.
        for (bytes in listOf(xls, xml.toByteArray(), csv.toByteArray()))
            assertEquals(esperadas, importar(bytes))
    }

    @Test
    fun unXlsGrandeConservaCadaTexto() {
        // 300 deeds with their own texts: the sheet passes 63 KB and its shared strings 8200 bytes.
        val comparecientes = (1..300).map { "Compareciente número $it, señora Peña" }
        val xls = Biff8Workbook.build(cabecera.toTypedArray(), comparecientes.mapIndexed { i, c ->
            arrayOf("2024", "P-7", "31/12/2028", "${i + 1}", c, "Poder $i", "4", "01/01/2024", "9:05 AM", "Nota $i")
        })
        cuentaNueva()
        assertEquals("Protocolo 2024 / P-7 (cerrado): 0 actualizadas, 300 nuevas.", store.importarExcel(xls))
        assertEquals(comparecientes, store.escriturasDe(store.protocolos().single().id, true).map { it.comparecientes })
    }

    @Test
    fun sinAnioNiProtocoloSeRechaza() {
        cuentaNueva()
        // The only data row leaves Año and Protocolo empty.
        val csv = cabecera.joinToString(",") + "\n,,31/12/2028,1,Bea,Poder,4,01/01/2024,09:05,\n"
        val e = assertThrows(IllegalStateException::class.java) { store.importarExcel(csv.toByteArray()) }
        assertEquals("El archivo debe traer Año y Protocolo.", e.message)
        // A rejected import must leave no protocol behind.
        assertEquals(emptyList<ProtocoloRow>(), store.protocolos())
    }
}
