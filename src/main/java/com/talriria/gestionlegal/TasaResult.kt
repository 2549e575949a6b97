/*
 * Immutable value pairing a rango label with its porcentaje and aPagar Doubles.
 */
package com.talriria.gestionlegal

data class TasaResult(val rango: String, val porcentaje: Double, val aPagar: Double)
