/*
 * One escritura row tied to a protocolo through protocoloId, with fecha and hora kept as plain
 * strings.
 */
package com.talriria.gestionlegal

data class EscrituraNotRow(
    val id: Int,
    val protocoloId: Int,
    val numero: String,
    val comparecientes: String,
    val objetos: String,
    val folios: String,
    val fecha: String,
    val hora: String,
    val observaciones: String,
    val seq: Int
)
