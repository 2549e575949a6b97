package com.talriria.gestionlegal

import java.time.LocalDate
import java.time.format.DateTimeFormatter

/**
 * Intercambio de protocolos notariales por Excel.
 *
 * Se **exporta** con `XlsxWorkbook` y se **importa desde `.xlsx`, `.xls`**
 * binario, un XML de hoja de cálculo o CSV. La primera fila de cada
 * importación se toma como encabezado y se descarta.
 */
object NotariadoExcel {

    private val encabezados = listOf(
        "Año", "Protocolo", "Quinquenio Expira",
        "N° Escritura", "Comparecientes", "Objetos", "Folios",
        "Fecha", "Hora", "Observaciones"
    )

    fun toXls(p: ProtocoloRow, rows: List<EscrituraNotRow>): ByteArray =
        XlsxWorkbook.build(
            encabezados.toTypedArray(),
            rows.map {
                arrayOf(
                    p.anio, p.protocolo, fechaVista(p.quinquenio),
                    it.numero, it.comparecientes, it.objetos,
                    it.folios, fechaVista(it.fecha), Calc.to12(it.hora),
                    it.observaciones
                )
            }
        )

    /**
     * Reconoce `.xlsx`, `.xls` binario (BIFF8), el XML de hoja de cálculo
     * y, en último caso, CSV.
     */
    fun parse(bytes: ByteArray): List<ExcelEscrituraLine> {
        // .xlsx = ZIP (firma PK)
        if (bytes.size >= 4 && bytes[0] == 0x50.toByte() && bytes[1] == 0x4B.toByte())
            return XlsxWorkbook.readRows(bytes)?.drop(1)?.mapNotNull { toLine(it.toList()) }
                ?: emptyList()

        // .xls binario = OLE (cabecera D0 CF ...)
        if (bytes.size >= 8 && bytes[0] == 0xD0.toByte() && bytes[1] == 0xCF.toByte())
            return Biff8Workbook.readRows(bytes)?.drop(1)?.mapNotNull { toLine(it.toList()) }
                ?: emptyList()

        // XML de hoja de cálculo / CSV
        var text = String(bytes, Charsets.UTF_8)
        if (text.startsWith('\uFEFF')) text = text.substring(1)
        return if (text.contains("<Workbook", ignoreCase = true)) parseXml(text)
        else parseCsv(text)
    }

    private fun parseXml(text: String): List<ExcelEscrituraLine> {
        val filas = mutableListOf<List<String>>()
        val rowRe = Regex("<Row>(.*?)</Row>", setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL))
        val celdaRe = Regex("<Data[^>]*>(.*?)</Data>", setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL))
        rowRe.findAll(text).forEach { r ->
            val celdas = celdaRe.findAll(r.groupValues[1]).map { unescape(it.groupValues[1]) }.toList()
            if (celdas.isNotEmpty()) filas += celdas
        }
        return filas.drop(1).mapNotNull { toLine(it) }
    }

    private fun parseCsv(text: String): List<ExcelEscrituraLine> {
        val lineas = text.replace("\r\n", "\n").replace('\r', '\n')
            .split('\n').filter { it.isNotBlank() }
        if (lineas.size < 2) return emptyList()
        return lineas.drop(1).mapNotNull { linea ->
            val sep = when {
                linea.contains(';') && !linea.contains(',') -> ';'
                linea.contains('\t') -> '\t'
                else -> ','
            }
            val c = linea.split(sep).map { it.trim().trim('"') }
            toLine(c)
        }
    }

    private fun toLine(c: List<String>): ExcelEscrituraLine? {
        if (c.size < 4) return null
        return ExcelEscrituraLine(
            anio = cell(c, 0),
            protocolo = cell(c, 1),
            quinquenio = fechaIso(cell(c, 2)),
            numero = cell(c, 3),
            comparecientes = cell(c, 4),
            objetos = cell(c, 5),
            folios = cell(c, 6),
            fecha = fechaIso(cell(c, 7)),
            hora = horaIso(cell(c, 8)),
            observaciones = cell(c, 9)
        )
    }

    private fun cell(c: List<String>, i: Int): String = c.getOrNull(i)?.trim() ?: ""

    /** ISO a `dd/MM/yyyy`; si no es ISO se devuelve tal cual. */
    fun fechaVista(iso: String): String =
        Calc.parseIso(iso)?.format(DateTimeFormatter.ofPattern("dd/MM/yyyy")) ?: iso

    /** A ISO desde ISO / dd/MM/yyyy / número de serie de Excel. */
    fun fechaIso(bruto: String): String {
        if (bruto.isBlank()) return ""
        Calc.parseIso(bruto)?.let { return Calc.toIso(it) }
        for (p in listOf("dd/MM/yyyy", "d/M/yyyy")) {
            try {
                return Calc.toIso(
                    LocalDate.parse(bruto.trim(), DateTimeFormatter.ofPattern(p))
                )
            } catch (_: Exception) {
            }
        }
        Calc.parseExcelFecha(bruto)?.let { return Calc.toIso(it) }
        return bruto.trim()
    }

    fun horaIso(bruto: String): String {
        if (bruto.isBlank()) return ""
        val h = Calc.parseHora(bruto) ?: return bruto.trim()
        return "%02d:%02d".format(h.hour, h.minute)
    }

    private fun unescape(s: String) = s.replace("&quot;", "\"")
        .replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&").trim()
}
