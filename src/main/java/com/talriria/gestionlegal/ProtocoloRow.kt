/*
 * Protocol record whose anio, protocolo and quinquenio fill every row NotariadoExcel.toXls
 * exports.
 */
package com.talriria.gestionlegal

data class ProtocoloRow(
    val id: Int,
    val anio: String,
    val protocolo: String,
    val quinquenio: String,
    val estado: String
)
