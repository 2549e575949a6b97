/*
 * Plain task record; only id and dias hold integers, the rest strings.
 */
package com.talriria.gestionlegal

data class TareaRow(
    val id: Int,
    val numeroAsunto: String,
    val cliente: String,
    val tarea: String,
    val observaciones: String,
    val fechaLimite: String,
    val dias: Int
)
