package com.talriria.gestionlegal

/**
 * Una alarma programada.
 */
data class AlarmaProg(
    val tipo: String,
    val registroId: Int,
    val momento: String,
    val titulo: String,
    val detalle: String,
    val triggerMillis: Long,
) {
    /** Codigo estable derivado de tipo, registro y momento; nunca menor que 100. */
    fun code(): Int {
        // Masking the sign bit keeps the code non-negative after Int multiplication overflows.
        val h = ((tipo.hashCode() * 31 + registroId) * 31 + momento.hashCode()) and 0x7FFFFFFF
        return if (h < 100) h + 200 else h
    }
}
