package com.talriria.gestionlegal

/**
 * One deed found by the search, with the year and protocol it belongs to (empty when none matches).
 */
data class EscrituraBusqueda(
    val anio: String,
    val protocolo: String,
    val numero: String,
    val comparecientes: String,
    val objetos: String,
    val folios: String,
    val fecha: String,
    val hora: String,
    val observaciones: String
)
