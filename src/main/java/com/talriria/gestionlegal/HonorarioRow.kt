/*
 * One honorario row: client, asunto number, Double total and saldo in moneda, and fecha as text.
 */
package com.talriria.gestionlegal

data class HonorarioRow(
    val id: Int,
    val nombreCliente: String,
    val numeroAsunto: String,
    val objeto: String,
    val total: Double,
    val saldo: Double,
    val moneda: String,
    val fecha: String
)
