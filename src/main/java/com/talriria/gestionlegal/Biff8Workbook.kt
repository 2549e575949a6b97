package com.talriria.gestionlegal

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.charset.Charset
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone
import kotlin.math.floor
import kotlin.math.roundToInt

/**
 * Generador y lector MÍNIMO de archivos .xls (Excel 97-2003, formato BIFF8 dentro de un
 * contenedor CFB/OLE2) en Kotlin puro. No requiere librerías externas.
 *
 * Escribe una sola hoja de hasta 10 columnas.
 *
 *  - [build] escribe un workbook desde una tabla (encabezados + filas), agrupando las
 *    etiquetas iguales en una Tabla de Cadenas Compartida (SST).
 *  - [readRows] lee de vuelta una tabla desde un .xls; devuelve null si el archivo no es
 *    un contenedor OLE con un flujo Workbook.
 */
object Biff8Workbook {

    // Ancho (en puntos) de las 10 columnas
    private val colPts = doubleArrayOf(40.2, 60.6, 87.6, 60.0, 196.2, 160.8, 56.4, 69.0, 54.6, 151.8)
    // Cadenas BIFF8 comprimidas (Latin-1) y sin comprimir (UTF-16LE)
    private val latin = Charset.forName("ISO-8859-1")
    private val utf16 = Charsets.UTF_16LE

    // ===========================================================================================
    // Escritor
    // ===========================================================================================

    /** Construye un workbook BIFF8 con una sola hoja cuya fila 0 son [headers]. */
    fun build(headers: Array<String>, rows: List<Array<String>>): ByteArray {
        val sst = ArrayList<String>()
        val sstIndex = HashMap<String, Int>()
        fun add(s: String?): Int {
            val key = s ?: ""
            return sstIndex.getOrPut(key) {
                val i = sst.size
                sst.add(key); i
            }
        }
        // Toda etiqueta de todas las filas (encabezados incluidos) se agrupa en la SST
        val cells = Array(rows.size + 1) { r ->
            IntArray(headers.size) { c ->
                if (r == 0) add(headers[c]) else add(rows[r - 1].getOrElse(c) { "" })
            }
        }

        val wb = ByteArrayOutputStream()

        writeBof(wb, 5) // globals
        wb.writeU16(0x00E1, 1200) // InterfaceHdr (UTF-16)
        wb.writeRec(0x00C1, byteArrayOf(0, 0)) // MMS
        wb.writeRec(0x00E2, ByteArray(0)) // InterfaceEnd
        wb.writeU16(0x0042, 1200) // CodePage = texto en UTF-16
        wb.writeU16(0x00D3, 0) // ObProj
        wb.writeU16(0x00C0, 1) // Excel9File
        wb.writeU16(0x00E5, 0x000F)
        wb.writeU16(0x005D, 0)
        wb.writeU16(0x0012, 0) // Protect
        wb.writeU16(0x0013, 0) // Password
        wb.writeU16(0x019C, 0)
        wb.writeU16(0x01BC, 0)
        writeWindow1(wb) // ventana de Excel
        wb.writeU16(0x0040, 0) // BACKUP (no pedir backup)
        wb.writeU16(0x008D, 0) // HideObj
        wb.writeU16(0x0022, 0) // 1904 = fechas en el sistema 1900
        wb.writeU16(0x000E, 1) // Precision = exacta
        wb.writeU16(0x01B7, 0) // RefreshAll
        wb.writeU16(0x00DA, 0) // BookBool
        repeat(5) { writeFont(wb, false) } // fuentes 0-4
        writeFont(wb, true) // fuente 5 = encabezado
        repeat(15) { writeXf(wb, true, 0, 0, 0, false, false) } // estilos de celda 0-14
        writeXf(wb, false, 0, 0, 0, false, false) // 15: celda por defecto
        writeXf(wb, false, 5, 0x2, 0x2, true, true) // 16: encabezado en negrita, centrado, ajuste de texto, borde
        writeXf(wb, false, 0, 0x2, 0x2, false, true) // 17: centrado con borde
        writeXf(wb, false, 0, 0x1, 0x2, true, true) // 18: izquierda, ajuste de texto, borde
        writeXf(wb, false, 0, 0x1, 0x2, true, true) // 19: igual que 18, columnas de texto largo
        wb.writeRec(0x0293, byteArrayOf(0x00, 0x80.toByte(), 0x00, 0xFF.toByte())) // Style
        val bsPos = wb.size()
        writeBoundsheet(wb)
        writeSst(wb, sst)
        wb.writeRec(0x000A, ByteArray(0)) // EOF globals
        val sheetOff = wb.size()
        writeSheet(wb, headers.size, rows, cells)
        val out = wb.toByteArray()
        // posición de la hoja dentro del flujo, en el BOUNDSHEET
        out.patchI32(bsPos + 4, sheetOff)
        return wrapOle(out)
    }

    private fun writeSheet(ms: ByteArrayOutputStream, cols: Int, rows: List<Array<String>>, idx: Array<IntArray>) {
        writeBof(ms, 16) // sheet
        ms.writeU16(0x000C, 100) // CALCCOUNT = 100
        ms.writeU16(0x000D, 1) // CALCMODE = automático
        ms.writeU16(0x000F, 1) // REFMODE A1
        ms.writeU16(0x0011, 0) // ITERATION
        ms.writeRec(0x0010, ByteArray(8).also {
            ByteBuffer.wrap(it).order(ByteOrder.LITTLE_ENDIAN).putDouble(0.001) // DELTA iteration
        })
        ms.writeU16(0x005F, 1) // SAVERECALC = recalcular fórmulas al abrir
        ms.writeU16(0x002A, 0) // PRINTHEADERS
        ms.writeU16(0x002B, 0) // PRINTGRIDLINES
        ms.writeU16(0x0082, 1) // GRIDSET
        ms.writeRec(0x0080, ByteArray(8)) // GUTS
        ms.writeRec(0x0225, u16b(291) + u16b(0)) // DEFAULTROWHEIGHT
        ms.writeU16(0x0081, 1217) // WSBOOL
        ms.writeRec(0x0014, byteArrayOf()) // HEADER
        ms.writeRec(0x0015, byteArrayOf()) // FOOTER
        ms.writeU16(0x0083, 0) // HCENTER: desactivado
        ms.writeU16(0x0084, 0) // VCENTER: desactivado
        writeSetup(ms)
        ms.writeU16(0x0055, 8) // DEFCOLWIDTH
        repeat(cols) { c -> writeColinfo(ms, c, colPts[c], if (c == 4 || c == 5 || c == 9) 19 else 18) }
        writeDimensions(ms, rows.size + 1, cols)
        val headH = 420               // 21 pt
        writeRow(ms, 0, cols, headH, 16)
        for (c in 0 until cols) writeLabelSst(ms, 0, c, 16, idx[0][c])
        for (r in rows.indices) {
            val h = rowHeight(rows[r])
            writeRow(ms, r + 1, cols, h, 18)
            for (c in 0 until cols) writeLabelSst(ms, r + 1, c, if (c == 4 || c == 5 || c == 9) 19 else 18, idx[r + 1][c])
        }
        ms.writeRec(0x023E, ByteArray(18).apply { w16(0, 0x06B6) }) // WINDOW2
        ms.writeRec(0x001D, ByteArray(15).apply { this[5] = 1 }) // SELECTION
        ms.writeRec(0x000A, ByteArray(0)) // EOF hoja
    }

    // Altura de fila = líneas reales de la celda más alta x 14.55 pt, mínimo 20.4 pt para filas de
    // 1 línea.
    private fun rowHeight(row: Array<String>): Int {
        var lines = 1
        lines = maxOf(lines, countLines(row.getOrNull(4) ?: "", 26))
        lines = maxOf(lines, countLines(row.getOrNull(5) ?: "", 21))
        lines = maxOf(lines, countLines(row.getOrNull(9) ?: "", 20))
        return minOf(4095, (maxOf(20.4, 14.55 * lines) * 20).roundToInt())
    }

    private fun countLines(text: String, perLine: Int): Int =
        if (text.isEmpty()) 1 else text.replace("\r\n", "\n").replace('\r', '\n').split('\n')
            .sumOf { maxOf(1, (it.length + perLine - 1) / perLine) }.coerceAtLeast(1)

    private fun writeBof(out: ByteArrayOutputStream, type: Int) {
        out.writeRec(0x0809, ByteArray(16).apply {
            w16(0, 0x0600); w16(2, type); w16(4, 3515); w16(6, 1996) // BIFF8
        })
    }

    private fun writeWindow1(out: ByteArrayOutputStream) {
        out.writeRec(0x003D, ByteArray(18).apply {
            w16(4, 480); w16(8, 90); w16(14, 1); w16(16, 600) // ancho, opciones, hojas seleccionadas, proporción de pestañas
        })
    }

    private fun writeFont(out: ByteArrayOutputStream, bold: Boolean) {
        val name = "Calibri"
        val data = ByteArrayOutputStream().apply {
            write(u16b(220)) // 11 pt
            write(u16b(if (bold) 1 else 0)) // opciones (negrita)
            write(u16b(0x7FFF))
            write(u16b(if (bold) 700 else 400))
            write(u16b(0))
            write(byteArrayOf(0, 2, 0, 0, name.length.toByte(), 1)) // subrayado, familia (2), juego de caracteres, reservado, longitud del nombre, UTF-16
            write(name.toByteArray(utf16))
        }.toByteArray()
        out.writeRec(0x0031, data)
    }

    private fun writeXf(out: ByteArrayOutputStream, style: Boolean, font: Int, halign: Int, valign: Int, wrap: Boolean, border: Boolean) {
        out.writeRec(0x00E0, ByteArray(20).apply {
            w16(0, font)
            w16(4, if (style) 0xFFF5 else 0x0001)
            // alineación horizontal en los bits 0-2, vertical en los bits 4-6, 0x08 = ajustar texto
            val align = (halign and 7) or ((valign and 7) shl 4)
            w16(6, if (wrap) align or 0x08 else align)
            this[8] = (if (!style) 0xF4 else 0).toByte()
            if (border) { this[9] = 17; this[10] = 17 }
        })
    }

    private fun writeBoundsheet(out: ByteArrayOutputStream) {
        val name = "Escrituras".toByteArray(latin)
        // los 4 primeros bytes (posición de la hoja dentro del flujo) se parchean en build
        out.writeRec(0x0085, ByteArray(8 + name.size).apply {
            this[6] = name.size.toByte()
            System.arraycopy(name, 0, this, 8, name.size)
        })
    }

    private fun writeSst(out: ByteArrayOutputStream, sst: List<String>) {
        // lo que no cabe en un record va en records CONTINUE (0x003C); el encabezado de una cadena
        // no se corta, y una cadena cortada sigue en el CONTINUE tras su byte de opciones
        var op = 0x00FC
        var data = ByteArrayOutputStream().apply { write(i32b(sst.size)); write(i32b(sst.size)) }
        fun cerrar() { out.writeRec(op, data.toByteArray()); op = 0x003C; data = ByteArrayOutputStream() }
        for (s in sst) {
            if (data.size() + 3 > 8200) cerrar()
            data.write(u16b(s.length)); data.write(0x01) // cadena en UTF-16
            var chars = s.toByteArray(utf16)
            while (data.size() + chars.size > 8200) {
                val n = (8200 - data.size()) / 2 * 2
                data.write(chars, 0, n); chars = chars.copyOfRange(n, chars.size)
                cerrar(); data.write(0x01)
            }
            data.write(chars)
        }
        cerrar()
    }

    private fun writeSetup(out: ByteArrayOutputStream) {
        out.writeRec(0x00A1, ByteArray(34).apply {
            w16(0, 5)          // tamaño de papel: 5 = Legal
            w16(2, 90)         // escala 90%
            w16(4, 1)          // página inicial
            w16(6, 1)          // ajustar a 1 página de ancho
            w16(8, 1)          // ajustar a 1 página de alto
            w16(10, 2)         // opciones
            w16(12, 600)       // resolución horizontal
            w16(14, 600)       // resolución vertical
            ByteBuffer.wrap(this, 16, 8).order(ByteOrder.LITTLE_ENDIAN).putDouble(0.5) // margen del encabezado
            ByteBuffer.wrap(this, 24, 8).order(ByteOrder.LITTLE_ENDIAN).putDouble(0.5) // margen del pie
            w16(32, 1)         // copias
        })
    }

    private fun writeColinfo(out: ByteArrayOutputStream, col: Int, pts: Double, xf: Int) {
        out.writeRec(0x007D, ByteArray(12).apply {
            w16(0, col); w16(2, col)
            w16(4, (pts / 7.4 * 256.0).roundToInt()) // width in chars of 1/256
            w16(6, xf); w16(8, 0x0002)
        })
    }

    private fun writeDimensions(out: ByteArrayOutputStream, rows: Int, cols: Int) {
        out.writeRec(0x0200, ByteArray(14).apply { w32(0, 0); w32(4, rows); w16(8, 0); w16(10, cols) })
    }

    private fun writeRow(out: ByteArrayOutputStream, row: Int, cols: Int, height: Int, xf: Int) {
        out.writeRec(0x0208, ByteArray(16).apply {
            w16(0, row); w16(4, cols); w16(6, height); w16(12, 0x0140); w16(14, xf)
        })
    }

    // LABELSST: celda de texto que apunta a una entrada de la SST
    private fun writeLabelSst(out: ByteArrayOutputStream, row: Int, col: Int, xf: Int, sst: Int) {
        out.writeRec(0x00FD, ByteArray(10).apply { w16(0, row); w16(2, col); w16(4, xf); w32(6, sst) })
    }

    private fun ByteArrayOutputStream.writeU16(op: Int, v: Int) = writeRec(op, u16b(v))

    private fun ByteArrayOutputStream.writeRec(op: Int, data: ByteArray) {
        write(u16b(op)); write(u16b(data.size)); write(data)
    }

    // ===========================================================================================
    // Contenedor OLE/CFB (un flujo, sectores de 512 bytes, los sectores FAT que el flujo pida)
    // ===========================================================================================

    private const val SEC = 512
    private const val FAT_FREE = -1
    private const val FAT_END = -2
    private const val FAT_SAT = -3

    private fun wrapOle(xls: ByteArray): ByteArray {
        val streamSecs = maxOf(1, (xls.size + SEC - 1) / SEC)
        // cada sector FAT anota 128 sectores, los suyos incluidos
        var fatSecs = 1
        while (fatSecs * (SEC / 4) < fatSecs + streamSecs + 1) fatSecs++
        // sectores 0..fatSecs-1 = FAT, después el Workbook y al final el directorio
        val dirSector = fatSecs + streamSecs

        val fat = ByteArray(fatSecs * SEC)
        for (i in 0 until fat.size / 4) fat.w32(i * 4, FAT_FREE)
        for (s in 0 until fatSecs) fat.w32(s * 4, FAT_SAT)
        for (s in fatSecs until dirSector - 1) fat.w32(s * 4, s + 1)
        fat.w32((dirSector - 1) * 4, FAT_END)
        fat.w32(dirSector * 4, FAT_END)

        val dir = ByteArray(SEC)
        writeDir(dir, 0, "Root Entry", 5, 1, FAT_END, 0)
        writeDir(dir, 1, "Workbook", 2, -1, fatSecs, xls.size)

        val header = ByteArray(SEC).apply {
            System.arraycopy(byteArrayOf(0xD0.toByte(), 0xCF.toByte(), 0x11, 0xE0.toByte(), 0xA1.toByte(), 0xB1.toByte(), 0x1A, 0xE1.toByte()), 0, this, 0, 8)
            w16(0x18, 0x3E); w16(0x1A, 3); w16(0x1C, 0xFFFE); w16(0x1E, 9); w16(0x20, 6)
            w32(0x2C, fatSecs); w32(0x30, dirSector); w32(0x38, 0); w32(0x3C, FAT_END)
            w32(0x40, 0); w32(0x44, FAT_END); w32(0x48, 0)
            for (i in 0 until 109) w32(0x4C + i * 4, if (i < fatSecs) i else FAT_FREE)
        }

        val out = ByteArrayOutputStream()
        out.write(header)
        out.write(fat)
        val padded = ByteArray(streamSecs * SEC)
        xls.copyInto(padded, 0)
        out.write(padded)
        out.write(dir)
        return out.toByteArray()
    }

    private fun writeDir(dir: ByteArray, idx: Int, name: String, type: Int, child: Int, start: Int, size: Int) {
        val base = idx * 128
        val n = (name + "\u0000").toByteArray(utf16)
        System.arraycopy(n, 0, dir, base, minOf(64, n.size))
        dir.apply { w16(base + 64, n.size); this[base + 66] = type.toByte(); this[base + 67] = if (idx == 0) 1 else 0 }
        dir.apply { w32(base + 68, FAT_FREE); w32(base + 72, FAT_FREE); w32(base + 76, child); w32(base + 116, start); w32(base + 120, size) }
    }

    // ===========================================================================================
    // Lector
    // ===========================================================================================

    /** Devuelve las filas de la hoja (fila 0 = encabezados), o null si [file] no es un contenedor OLE con un flujo Workbook. */
    fun readRows(file: ByteArray): List<Array<String>>? {
        val wb = unwrapOle(file) ?: return null
        val sst = ArrayList<String>()
        val rows = ArrayList<Array<String>>()

        // Recorre los records uniendo los CONTINUE (0x003C) al primario SST (0x00FC)
        var p = 0
        while (p + 4 <= wb.size) {
            val op = wb.u16(p); val len = wb.u16(p + 2); val end = p + 4 + len
            if (end > wb.size) break
            val data = wb.copyOfRange(p + 4, end); p = end
            when (op) {
                0x00FC -> {
                    val cortes = ArrayList<Int>() // dónde empieza cada CONTINUE dentro de all
                    val all = ByteArrayOutputStream().apply {
                        write(data)
                        while (p + 4 <= wb.size && wb.u16(p) == 0x003C) {
                            val n = wb.u16(p + 2)
                            cortes.add(size())
                            write(wb, p + 4, n)
                            p += 4 + n
                        }
                    }.toByteArray()
                    parseSst(all, cortes, sst)
                }
                0x00FD -> if (data.size >= 10) { // labelsst
                    put(rows, data.u16(0), data.u16(2), sst.getOrNull(data.i32(6)) ?: "")
                }
                0x0203 -> if (data.size >= 14) { // number
                    val n = Double.fromBits(data.i64(6)); put(rows, data.u16(0), data.u16(2), formatNum(n, data.u16(2)))
                }
                0x0204 -> if (data.size >= 8) { // label
                    var n = data.u16(6)
                    var s = ""
                    if (data.size >= 9) {
                        val wide = data[8].toInt() == 1
                        if (wide) n *= 2
                        if (n + 9 <= data.size) s = if (wide) String(data, 9, n, utf16) else String(data, 9, n, latin)
                    }
                    put(rows, data.u16(0), data.u16(2), s)
                }
            }
        }
        return rows
    }

    private fun put(rows: MutableList<Array<String>>, row: Int, col: Int, v: String) {
        while (rows.size <= row) rows.add(Array(10) { "" })
        if (col in 0..9) rows[row][col] = v
    }

    private fun formatNum(n: Double, col: Int): String {
        // columna 8 = hora del día, columna 7 = fecha (serial de Excel)
        if (col == 8) {
            val frac = n - floor(n); val f = if (frac < 0) frac + 1 else frac
            val sec = (f * 86400 + 0.5).toInt().coerceIn(0, 86399)
            return LocalTime.ofSecondOfDay(sec.toLong()).format(DateTimeFormatter.ofPattern("h:mm a", Locale.US))
        }
        if (col == 7) {
            // el serial 25569 es 1970-01-01; días x 86400000 milisegundos
            val cal = Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply { timeInMillis = ((n - 25569.0) * 86400000.0).toLong() }
            return String.format("%02d/%02d/%04d", cal.get(Calendar.DAY_OF_MONTH), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.YEAR))
        }
        if (n == floor(n) && n >= 0 && n < 1.0e8) return n.toLong().toString()
        return n.toString()
    }

    private fun parseSst(buf: ByteArray, cortes: List<Int>, sst: MutableList<String>) {
        if (buf.size < 8) return
        var p = 8
        val count = buf.i32(4)
        repeat(count) {
            if (p + 3 > buf.size) return
            val cch = buf.u16(p); p += 2
            var compressed = (buf[p].toInt() and 0x01) == 0; p += 1
            val s = StringBuilder()
            while (s.length < cch) {
                // una cadena cortada sigue en el CONTINUE siguiente, tras su byte de opciones
                val fin = cortes.firstOrNull { it >= p } ?: buf.size
                val k = minOf(cch - s.length, (fin - p) / if (compressed) 1 else 2)
                val nbytes = if (compressed) k else k * 2
                s.append(if (compressed) String(buf, p, nbytes, latin) else String(buf, p, nbytes, utf16))
                p += nbytes
                if (s.length < cch) {
                    if (fin >= buf.size) return
                    p = fin; compressed = (buf[p].toInt() and 0x01) == 0; p += 1
                }
            }
            sst.add(s.toString())
        }
    }

    private fun unwrapOle(file: ByteArray): ByteArray? {
        if (file.size < SEC || file[0] != 0xD0.toByte() || file[1] != 0xCF.toByte()) return null
        val secSize = 1 shl file.u16(0x1E)
        fun secOff(s: Int) = SEC + s * secSize

        val fat = ArrayList<Int>()
        val nFatSec = file.i32(0x2C)
        for (i in 0 until 109) {
            if (i >= nFatSec) break
            val s = file.i32(0x4C + i * 4); if (s < 0) break
            val off = secOff(s); if (off + secSize > file.size) break
            for (j in 0 until secSize / 4) fat.add(file.i32(off + j * 4))
        }

        val dirStart = file.i32(0x30)
        val dir = readChain(file, secSize, fat, dirStart) ?: return null
        var e = 0
        while (e + 128 <= dir.size) {
            val nameLen = dir.u16(e + 64)
            val name = if (nameLen >= 2) String(dir, e, minOf(64, nameLen - 2), utf16) else ""
            if (dir[e + 66].toInt() == 2 && (name.contains("Workbook", true) || name.equals("Book", true))) {
                val start = dir.i32(e + 116); val size = dir.i32(e + 120)
                val data = readChain(file, secSize, fat, start) ?: return null
                return if (size in 1..data.size) data.copyOf(size) else data
            }
            e += 128
        }
        return null
    }

    private fun readChain(file: ByteArray, secSize: Int, fat: List<Int>, start: Int): ByteArray? {
        val out = ByteArrayOutputStream(); var s = start; var hop = 0
        while (s >= 0 && s < fat.size && hop++ < 100000) {
            val off = SEC + s * secSize; if (off + secSize > file.size) break
            out.write(file, off, secSize); s = fat[s]; if (s == FAT_END) break
        }
        return out.toByteArray()
    }

    // ===========================================================================================
    // Pequeñas utilidades de enteros en little-endian
    // ===========================================================================================

    private fun ByteArray.u16(o: Int) = (this[o].toInt() and 0xFF) or ((this[o + 1].toInt() and 0xFF) shl 8)
    private fun ByteArray.i32(o: Int) = u16(o) or (u16(o + 2) shl 16)
    private fun ByteArray.i64(o: Int) = (0 until 8).fold(0L) { acc, i -> acc or ((this[o + i].toLong() and 0xFFL) shl (8 * i)) }
    private fun ByteArray.w16(o: Int, v: Int) { this[o] = (v and 0xFF).toByte(); this[o + 1] = ((v ushr 8) and 0xFF).toByte() }
    private fun ByteArray.w32(o: Int, v: Int) { w16(o, v); w16(o + 2, v ushr 16) }
    private fun u16b(v: Int) = byteArrayOf((v and 0xFF).toByte(), ((v ushr 8) and 0xFF).toByte())
    private fun i32b(v: Int) = u16b(v) + u16b(v ushr 16)
    private fun ByteArray.patchI32(o: Int, v: Int) = w32(o, v)
}
