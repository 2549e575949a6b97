package com.talriria.gestionlegal

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Environment
import java.io.File

/**
 * Respaldo JSON de la cuenta: el archivo local (en Descargas, que no se borra al reinstalar), el archivo
 * que el usuario eligio, y la sincronizacion con Google Drive.
 */
object DriveBackup {
    private const val PREFS = "gestionlegal-respaldo"

    /** Recuerda el archivo elegido y toma el permiso duradero que el selector ofrezca. */
    fun rememberUri(ctx: Context, uri: Uri) {
        for (flag in intArrayOf(Intent.FLAG_GRANT_READ_URI_PERMISSION, Intent.FLAG_GRANT_WRITE_URI_PERMISSION))
            try { ctx.contentResolver.takePersistableUriPermission(uri, flag) } catch (_: SecurityException) { }
        prefs(ctx).edit().putString("uri", uri.toString()).apply()
    }

    /** El respaldo del archivo elegido o, si no se puede leer, el de Descargas; null si no hay. */
    fun readJson(ctx: Context): String? {
        elegido(ctx)?.let { uri ->
            try {
                ctx.contentResolver.openInputStream(uri)?.use { return it.readBytes().toString(Charsets.UTF_8) }
            } catch (e: Exception) {
                android.util.Log.w("GestionLegal", "leer respaldo elegido", e)
            }
        }
        // Tras reinstalar, Android puede negar la lectura del archivo de Descargas: entonces se pide elegirlo.
        return try {
            archivoLocal().takeIf { it.isFile }?.readText(Charsets.UTF_8)
        } catch (e: Exception) {
            android.util.Log.w("GestionLegal", "leer respaldo local", e)
            null
        }
    }

    /** Escribe el respaldo en Descargas y en el archivo elegido, si hay uno. */
    fun writeJson(ctx: Context, json: String) {
        try {
            val f = archivoLocal()
            f.parentFile?.mkdirs()
            f.writeText(json, Charsets.UTF_8)
        } catch (e: Exception) {
            android.util.Log.w("GestionLegal", "escribir respaldo local", e)
        }
        elegido(ctx)?.let { uri ->
            try {
                ctx.contentResolver.openOutputStream(uri, "wt")?.use { it.write(json.toByteArray(Charsets.UTF_8)) }
            } catch (e: Exception) {
                android.util.Log.w("GestionLegal", "escribir respaldo elegido", e)
            }
        }
    }

    /** true si el respaldo es de ese usuario y ese Gmail (un respaldo sin Gmail vale por el usuario). */
    fun cuentaCoincide(json: String, user: String, gmail: String): Boolean {
        val (u, g) = LocalEngine.peekCuenta(json) ?: return false
        return u.equals(user.trim(), true) &&
            (g.isBlank() || LicenseLocal.normalizarEmail(g) == LicenseLocal.normalizarEmail(gmail))
    }

    /** Trae de Drive los cambios del otro dispositivo, sube el respaldo de este telefono y dice lo hecho. */
    fun actualizarConDrive(ctx: Context, user: String, gmail: String): String {
        val remoto = DriveCloud.descargar(ctx, gmail, true)
        val trajo = remoto != null && cambioDelOtro(ctx, remoto, user, gmail)
        if (trajo) LocalEngine.importJson(remoto!!, crearCuentaSiFalta = false)
        DriveCloud.subir(ctx, gmail, LocalEngine.exportJson())
        prefs(ctx).edit().putString(claveHuella(user), LocalEngine.huellaLocal()).apply()
        return if (trajo) "Se trajeron los cambios del otro dispositivo y se actualizo Google Drive."
        else "Respaldo actualizado en Google Drive."
    }

    /** Sin pedir autorizacion: titulo y texto de la pregunta si Drive tiene cambios del otro dispositivo. */
    fun hayCambioDelOtroDispositivo(ctx: Context, user: String, gmail: String): Pair<String, String>? {
        val remoto = DriveCloud.descargar(ctx, gmail, false) ?: return null
        if (!cambioDelOtro(ctx, remoto, user, gmail)) return null
        return "Cambios en otro dispositivo" to
            "Google Drive tiene cambios de esta cuenta hechos en otro dispositivo. Desea actualizar ahora?"
    }

    // Drive tiene cambios del otro dispositivo si su huella no es la de este telefono ni la de la ultima
    // actualizacion hecha desde aqui (entonces los cambios pendientes son de este telefono).
    private fun cambioDelOtro(ctx: Context, remoto: String, user: String, gmail: String): Boolean {
        if (!cuentaCoincide(remoto, user, gmail)) error("El respaldo de Google Drive es de otra cuenta.")
        val huella = LocalEngine.huellaDeTablas(LocalEngine.parseRespaldo(remoto).optJSONObject("tablas"))
        return huella != LocalEngine.huellaLocal() && huella != prefs(ctx).getString(claveHuella(user), "")
    }

    private fun archivoLocal(): File =
        File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), DriveCloud.FILE_NAME)

    private fun elegido(ctx: Context): Uri? = prefs(ctx).getString("uri", null)?.let(Uri::parse)

    private fun claveHuella(user: String) = "huella:" + user.trim().lowercase()

    private fun prefs(ctx: Context) = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
