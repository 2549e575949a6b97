/*
 * Robolectric tests of account rules run against the application's store: creating and logging in,
 * rejected duplicates and invalid input, salted password hashes, temporary passwords that force a
 * change, and deleting an account only with its own password. Each test starts from motorNuevo.
 * Errors are read through falla, which expects IllegalStateException and returns its message, so
 * the exact user-facing text is part of what is checked.
 */
package com.talriria.gestionlegal

import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Account rules behind jobs 2-5: register, login, temporary password, delete. */
@RunWith(RobolectricTestRunner::class)
class CuentasTest {
    /**
     * A getter, so each use reads the application's current store.
     */
    private val store get() = ApplicationProvider.getApplicationContext<GestionApp>().store

    @Before
    fun antes() = motorNuevo()

    /**
     * Fails the test unless f throws IllegalStateException; returns its message for comparison.
     */
    private fun falla(f: () -> Unit): String? = assertThrows(IllegalStateException::class.java) { f() }.message

    @Test
    fun crearIngresarYDuplicado() {
        // Spaces are trimmed and the email lowercased on creation.
        val id = store.createUser(" ana ", "clave1", " Ana@Gmail.com ")
        // Login ignores case in the user name; false means no forced password change.
        assertEquals(AppStore.LoginResult(id, "ana@gmail.com", false), store.tryLogin("ANA", "clave1"))
        // A wrong password and an unknown user both give null.
        assertNull(store.tryLogin("ana", "clave2"))
        assertNull(store.tryLogin("eva", "clave1"))
        // A name differing only in case counts as a duplicate.
        assertEquals("Ese usuario ya existe en este dispositivo. Ingrese o restaure el respaldo.",
            falla { store.createUser("Ana", "clave2", "otra@gmail.com") })
        // An address outside gmail.com is refused.
        assertTrue(falla { store.createUser("eva", "clave1", "eva@hotmail.com") }!!.startsWith("Registre una cuenta Gmail"))
        assertTrue(falla { store.createUser("ev", "clave1", "eva@gmail.com") }!!.startsWith("Usuario (min. 3)"))
        // A short password gets the same message as a short user name.
        assertTrue(falla { store.createUser("eva", "abc", "eva@gmail.com") }!!.startsWith("Usuario (min. 3)"))

        // Salted: the same password never hashes the same way twice.
        val a = LicenseLocal.hashPassword("clave1")
        assertNotEquals(a, LicenseLocal.hashPassword("clave1"))
        assertTrue(LicenseLocal.verificarPassword(a, "clave1"))
        assertFalse(LicenseLocal.verificarPassword(a, "clave2"))
    }

    @Test
    fun claveTemporalObligaACambiarla() {
        val id = store.createUser("ana", "clave1", "ana@gmail.com")
        // Returns the normalized email and the new temporary password; the email lookup also trims
        // and lowercases.
        val (gmail, temporal) = store.resetPasswordByEmail(" ANA@gmail.com ")
        assertEquals("ana@gmail.com", gmail)
        // The old password stops working at once.
        assertNull(store.tryLogin("ana", "clave1"))
        assertTrue(store.tryLogin("ana", temporal)!!.mustChange)
        // false clears the forced change.
        store.setPassword(id, "nueva1", false)
        assertFalse(store.tryLogin("ana", "nueva1")!!.mustChange)
        // An unknown email fails with a message instead of returning.
        assertEquals("No hay una cuenta con ese Gmail en este dispositivo.", falla { store.resetPasswordByEmail("eva@gmail.com") })
    }

    @Test
    fun borrarCuentaPideLaClave() {
        store.createUser("ana", "clave1", "ana@gmail.com")
        store.createUser("eva", "clave2", "eva@gmail.com")
        // Another account's password doesn't delete this one, and the account remains.
        assertEquals("Usuario o contrasena incorrectos.", falla { store.deleteAccount("ana", "clave2") })
        assertTrue(LocalEngine.hasUser("ana"))
        store.deleteAccount("ana", "clave1")
        assertFalse(LocalEngine.hasUser("ana"))
        // Deleting one account leaves the other's login working.
        assertTrue(store.tryLogin("eva", "clave2") != null)
    }
}
