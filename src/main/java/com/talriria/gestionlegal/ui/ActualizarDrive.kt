/*
 * Runs the Drive backup update on the IO dispatcher, then reports through the caller's callbacks:
 * a refresh and the returned message on success, or only an error message if anything throws.
 */
package com.talriria.gestionlegal.ui

import android.content.Context
import com.talriria.gestionlegal.DriveBackup
import com.talriria.gestionlegal.UserSession
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Actualiza el respaldo con Google Drive en segundo plano y notifica el resultado. */
suspend fun actualizarDrive(
    ctx: Context,
    s: UserSession,
    onRefresh: () -> Unit,
    onMsg: (String) -> Unit
) {
    try {
        val m = withContext(Dispatchers.IO) {
            DriveBackup.actualizarConDrive(ctx, s.username, s.email)
        }
        // Only reached when the update returns; if onRefresh throws, the catch below reports that
        // exception's message instead.
        onRefresh()
        onMsg(m)
    } catch (e: Exception) {
        onMsg(e.message ?: "No se pudo actualizar Google Drive.")
    }
}
