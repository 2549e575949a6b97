/*
 * Immutable user value; as a data class, equality compares id, username and email.
 */
package com.talriria.gestionlegal

data class UserSession(val id: Int, val username: String, val email: String)
