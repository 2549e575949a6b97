package com.talriria.gestionlegal

/**
 * Fees for one deed, already rounded to two decimals; total is matriz + testimonio.
 */
data class EscrituraFees(
    val matriz: Double,
    val testimonio: Double,
    val total: Double
)
