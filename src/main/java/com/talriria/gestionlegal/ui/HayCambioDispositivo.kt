package com.talriria.gestionlegal.ui

import android.content.Context
import com.talriria.gestionlegal.DriveBackup
import com.talriria.gestionlegal.UserSession

/** Consulta si hay cambios hechos desde el otro dispositivo; null si la consulta falla. */
fun hayCambioDispositivo(ctx: Context, s: UserSession): Pair<String, String>? =
    try { DriveBackup.hayCambioDelOtroDispositivo(ctx, s.username, s.email) } catch (e: Exception) { null }
