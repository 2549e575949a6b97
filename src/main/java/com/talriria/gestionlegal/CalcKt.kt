@file:JvmName("CalcKt")

package com.talriria.gestionlegal

/**
 * Compile-time constant, so its text is inlined into callers.
 */
const val COPYRIGHT = "© 2026 Nombre Ejemplo. Diseño y Codificación. Todos los derechos reservados"
