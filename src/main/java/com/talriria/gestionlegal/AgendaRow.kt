/*
 * Immutable data holder with an Int id and seven text fields, compared by value.
 */
package com.talriria.gestionlegal

data class AgendaRow(
    val id: Int,
    val tipo: String,
    val cliente: String,
    val numeroAsunto: String,
    val fecha: String,
    val hora: String,
    val lugar: String,
    val descripcion: String,
)
