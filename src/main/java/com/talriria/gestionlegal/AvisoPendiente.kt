package com.talriria.gestionlegal

/**
 * A notice that is due: tipo, the row it comes from, and which moment ("hora_antes", "dia_antes"...).
 */
data class AvisoPendiente(
    val tipo: String,
    val registroId: Int,
    val momento: String,
    val titulo: String,
    val detalle: String
)
