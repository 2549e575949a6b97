/*
 * Fixed option lists of case subject areas and procedural statuses, held in a singleton so every
 * caller shares the same lists.
 */
package com.talriria.gestionlegal

object Catalog {
    /**
     * Thirteen subject areas, kept in declaration order.
     */
    val materias = listOf("Civil","Familia","Penal","Laboral","Violencia","Mercantil","Registral","Catastral","DGI","Alcaldia","Policia Nacional","Institucion del Estado","Consultoria")
    /**
     * Twenty status labels, several with slash-joined synonyms.
     */
    val estados = listOf("Presentado - Ingresado","Con Prevención / A Subsanar","Admitido / Radicado","Rechazado / Inadmitido","Recurso Reposición","Incidente","Pendiente de Notificación","Emplazado / Notificado","Contestado / Con Oposición","Suspendido / Paralizado","Audiencia Señalada","Pendiente de Audiencia","De Sentencia","De Resolución / Autos para Fallo","Resuelto / Con Sentencia","Apelación","Casación","Caducado / Perención de la Instancia","Archivado / Concluido","Recurso Administrativo")
}
