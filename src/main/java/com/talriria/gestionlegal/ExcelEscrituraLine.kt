/*
 * Carries one escritura line with every field as a String, naming anio, protocolo and quinquenio
 * as text instead of holding a numeric protocoloId.
 */
package com.talriria.gestionlegal

data class ExcelEscrituraLine(
    val anio: String,
    val protocolo: String,
    val quinquenio: String,
    val numero: String,
    val comparecientes: String,
    val objetos: String,
    val folios: String,
    val fecha: String,
    val hora: String,
    val observaciones: String
)
