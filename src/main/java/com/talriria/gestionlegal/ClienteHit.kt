/*
 * Immutable value pairing a client name with a matter number and subject.
 */
package com.talriria.gestionlegal

data class ClienteHit(val nombre: String, val numero: String, val objeto: String)
