/*
 * Immutable data holder pairing a Double amount with three text fields.
 */
package com.talriria.gestionlegal

data class AbonoRow(
    val fecha: String,
    val monto: Double,
    val tipoPago: String,
    val detalle: String,
)
