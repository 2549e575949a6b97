package com.talriria.gestionlegal.ui

import android.content.Context
import com.talriria.gestionlegal.DriveBackup
import com.talriria.gestionlegal.UserSession

/** Actualiza el respaldo con Google Drive y devuelve el mensaje resultante. */
fun actualizarDriveTexto(ctx: Context, s: UserSession): String =
    DriveBackup.actualizarConDrive(ctx, s.username, s.email)
