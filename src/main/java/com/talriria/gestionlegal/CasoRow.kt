/*
 * Immutable record of one case row: client, matter number and subject, status, and the last and
 * next procedural steps with their dates.
 */
package com.talriria.gestionlegal

/**
 * Dates are plain strings; archive date defaults to empty and both day counts to zero, so callers
 * may omit them.
 */
data class CasoRow(
    val id: Int,
    val nombreCliente: String,
    val numeroAsunto: String,
    val materia: String,
    val calidad: String,
    val parteContraria: String,
    val objetoAsunto: String,
    val estado: String,
    val ultimaDiligencia: String,
    val fechaUltima: String,
    val proximaDiligencia: String,
    val fechaProxima: String,
    val fechaArchivado: String = "",
    val diasUltima: Int = 0,
    val diasProxima: Int = 0
)
