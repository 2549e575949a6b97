/*
 * Builds reminder notices from the Casos, Tareas and Agenda rows that LocalEngine returns, and
 * stores a small login memory in private shared preferences so the engine user can be restored
 * later. Both pendientes and proximas walk the same rows through recorrerEventos and
 * recorrerCumplio. Both skip anything already recorded in AvisosConfirmados, matching on the key
 * "tipo|id|momento". pendientes lists notices whose moment has already arrived, for display.
 * proximas turns the same notices into alarm times. confirmar writes that key, so a confirmed
 * notice drops out of both lists.
 */
package com.talriria.gestionlegal

import android.content.Context
import java.time.Duration
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/** Config de usuario en aparte y cola de confirmaciones. */
object Alertas {

    private const val PREFS = "gl_alerts"

    // ---------- Recordar sesión ----------

    fun guardarSesion(ctx: Context, id: Int, username: String, email: String = "") {
        // apply() writes asynchronously, so a read made right after this call in the same process
        // sees the values in memory, but the disk write may still be pending.
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putInt("lastUserId", id)
            .putString("lastUsername", username)
            .putString("lastEmail", email)
            .apply()
    }

    fun borrarSesion(ctx: Context) {
        // Only the three session keys are removed. Other data in the same preferences file is
        // kept.
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .remove("lastUserId").remove("lastUsername").remove("lastEmail")
            .apply()
    }

    /** Rehidrata el usuario activo del motor desde las preferencias si hizo falta. */
    fun asegurarUsuario(ctx: Context): Boolean {
        // An engine that already has a user wins over the stored id. Preferences are read only
        // when the engine reports no user above zero.
        if (LocalEngine.currentUserId() > 0) return true
        val id = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getInt("lastUserId", 0)
        // The default of 0 and any negative id both mean there is no remembered session.
        if (id < 1) return false
        LocalEngine.setUser(id)
        return true
    }

    /** Avisos cuyo momento ya llegó (excluye confirmados). */
    fun pendientes(): List<AvisoPendiente> {
        // Confirmation keys use the same "tipo|id|momento" shape built below. Any change to that
        // format must be made in both places. If the query fails, the set stays empty and every
        // due notice shows.
        val confirmados = HashSet<String>()
        try {
            val arr = LocalEngine.query("SELECT Tipo, RegistroId, Momento FROM AvisosConfirmados")
            for (i in 0 until arr.length()) {
                val o = arr.getJSONObject(i)
                confirmados.add(o.optString("Tipo") + "|" + o.optInt("RegistroId") + "|" + o.optString("Momento"))
            }
        } catch (_: Exception) {}

        val ahora = LocalDateTime.now()
        val lista = ArrayList<AvisoPendiente>()

        fun addIfDue(tipo: String, id: Int, titulo: String, detalle: String, dt: LocalDateTime) {
            fun addIfDueMaybe(momento: String, etiqueta: String, antes: Duration) {
                val disparo = dt.minus(antes)
                // A notice is due once now is on or after event time minus the lead. For an event
                // tomorrow at 10:00 checked today at 11:00, "dia_antes" fired at today 10:00 and
                // is listed, while "hora_antes" (tomorrow 09:00) is not.
                if (ahora.isBefore(disparo)) return
                val clave = "$tipo|$id|$momento"
                if (confirmados.contains(clave)) return
                val cuando = dt.format(DateTimeFormatter.ofPattern("dd/MM/yyyy h:mm a", Locale.US))
                lista.add(AvisoPendiente(tipo, id, momento, "$etiqueta — $titulo", "$detalle\nProgramado: $cuando"))
            }
            addIfDueMaybe("hora_antes", "Falta 1 hora", Duration.ofHours(1))
            addIfDueMaybe("dia_antes", "Falta 1 dia", Duration.ofDays(1))
        }

        // Every dated case, task and agenda row can yield up to two notices, one per lead time,
        // and each is confirmed on its own.
        recorrerEventos { tipo, id, titulo, detalle, dt -> addIfDue(tipo, id, titulo, detalle, dt) }
        recorrerCumplio { tipo, id, momento, titulo, detalle, dt ->
            if (ahora.isBefore(dt)) return@recorrerCumplio
            val clave = "$tipo|$id|$momento"
            if (confirmados.contains(clave)) return@recorrerCumplio
            val cuando = dt.format(DateTimeFormatter.ofPattern("dd/MM/yyyy h:mm a", Locale.US))
            lista.add(AvisoPendiente(tipo, id, momento, "$titulo — Diligencia", "$detalle\nProgramado: $cuando"))
        }

        // "hora_antes" sorts first, then completion questions, then "dia_antes" and anything else.
        // Ties are broken alphabetically by title.
        lista.sortWith(compareBy({ prioridad(it.momento) }, { it.titulo }))
        return lista
    }

    /** Próximas alarmas (máximo 40); las ya pasadas se programan a 2,5 s de ahora. */
    fun proximas(): List<AlarmaProg> {
        val confirmados = HashSet<String>()
        try {
            val arr = LocalEngine.query("SELECT Tipo, RegistroId, Momento FROM AvisosConfirmados")
            for (i in 0 until arr.length()) {
                val o = arr.getJSONObject(i)
                confirmados.add(o.optString("Tipo") + "|" + o.optInt("RegistroId") + "|" + o.optString("Momento"))
            }
        } catch (_: Exception) {}

        val ahora = System.currentTimeMillis()
        val zona = ZoneId.systemDefault()
        val lista = ArrayList<AlarmaProg>()

        fun addProxima(tipo: String, id: Int, titulo: String, detalle: String, dt: LocalDateTime, momento: String, etiqueta: String, antes: Duration) {
            val clave = "$tipo|$id|$momento"
            if (confirmados.contains(clave)) return
            // Event time minus the lead is read in the device zone, while AndroidIntents uses a
            // fixed zone instead.
            val trigger = dt.minus(antes).atZone(zona).toInstant().toEpochMilli()
            // Triggers already in the past are not dropped. For an event at 10:00 with
            // "hora_antes", a run at 09:15 gives a trigger of 09:00, which is moved to now plus
            // 2.5 s. Unconfirmed overdue notices therefore all fire almost at once.
            val t = if (trigger <= ahora) ahora + 2500 else trigger
            val cuando = dt.format(DateTimeFormatter.ofPattern("dd/MM/yyyy h:mm a", Locale.US))
            lista.add(AlarmaProg(tipo, id, momento, "$etiqueta — $titulo", "$detalle\nProgramado: $cuando", t))
        }

        recorrerEventos { tipo, id, titulo, detalle, dt ->
            addProxima(tipo, id, titulo, detalle, dt, "hora_antes", "Falta 1 hora", Duration.ofHours(1))
            addProxima(tipo, id, titulo, detalle, dt, "dia_antes", "Falta 1 dia", Duration.ofDays(1))
        }
        recorrerCumplio { tipo, id, momento, titulo, detalle, dt ->
            addProxima(tipo, id, "Diligencia", detalle, dt, momento, titulo, Duration.ZERO)
        }

        lista.sortBy { it.triggerMillis }
        // The sort runs before the cut, so the 40 kept are the earliest triggers.
        return lista.take(40)
    }

    /** Clave del aviso que pregunta si se cumplió la diligencia de esa fecha. */
    fun momentoCumplio(fechaIso: String): String = "cumplio_18|" + fechaIso.trim()
    fun esPreguntaCumplio(momento: String): Boolean = momento.startsWith("cumplio_18")

    /** Marca como confirmada la pregunta de cumplimiento de una diligencia. */
    fun confirmarCumplio(id: Int, fechaProxima: String) {
        // Only the key fields matter to confirmar. The empty title and detail are never stored.
        confirmar(AvisoPendiente("diligencia", id, momentoCumplio(fechaProxima), "", ""))
    }

    /**
     * La próxima diligencia pasa a última
     * y se limpia el campo de próxima diligencia (Casos).
     */
    fun marcarDiligenciaHecha(id: Int) {
        try {
            val arr = LocalEngine.query(
                "SELECT ProximaDiligencia, FechaProximaDiligencia FROM Casos WHERE Id=?", listOf(id))
            // A missing case or a blank next diligence makes this a no-op. Any engine error is
            // swallowed too.
            if (arr.length() == 0) return
            val o = arr.getJSONObject(0)
            val diligencia = o.optString("ProximaDiligencia")
            val fecha = o.optString("FechaProximaDiligencia")
            if (diligencia.isBlank()) return
            LocalEngine.exec(
                "UPDATE Casos SET UltimaDiligencia=?,FechaUltimaDiligencia=?,ProximaDiligencia=?,FechaProximaDiligencia=? WHERE Id=?",
                listOf(diligencia, fecha, "", "", id))
        } catch (_: Exception) {}
    }

    fun confirmar(a: AvisoPendiente) {
        // The timestamp is local wall time with no zone.
        val ahora = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))
        try {
            // If the insert throws, the error is swallowed and the notice stays unconfirmed. It
            // will appear in the next pendientes and proximas.
            LocalEngine.exec(
                "INSERT INTO AvisosConfirmados (Tipo, RegistroId, Momento, ConfirmadoEn) VALUES (?,?,?,?)",
                listOf(a.tipo, a.registroId, a.momento, ahora))
        } catch (_: Exception) {}
    }

    // ---------- recorridos comunes de eventos ----------

    /** dt = fecha + hora como LocalDateTime. */
    private fun recorrerEventos(fn: (tipo: String, id: Int, titulo: String, detalle: String, dt: LocalDateTime) -> Unit) {

        // Diligencias registradas junto con el asunto.
        try {
            // Each table has its own try block, so a failing query or a bad row stops only the
            // rest of that table.
            val arr = LocalEngine.query(
                "SELECT Id, NombreCliente, NumeroAsunto, ProximaDiligencia, FechaProximaDiligencia FROM Casos")
            for (i in 0 until arr.length()) {
                val o = arr.getJSONObject(i)
                val fecha = o.optString("FechaProximaDiligencia")
                val diligencia = o.optString("ProximaDiligencia")
                if (diligencia.isBlank()) continue
                // Rows whose date Calc.tryEventWhen cannot turn into a time (null) are skipped
                // without a notice.
                val dt = Calc.tryEventWhen(fecha, "09:00") ?: continue
                fn("diligencia", o.optInt("Id"), "Diligencia",
                   "${o.optString("NombreCliente")} | ${o.optString("NumeroAsunto")} | $diligencia", dt)
            }
        } catch (_: Exception) {}

        // Tareas: fecha límite, hora por defecto 09:00.
        try {
            val arr = LocalEngine.query("SELECT Id, Cliente, NumeroAsunto, TareaPendiente, FechaLimite FROM Tareas")
            for (i in 0 until arr.length()) {
                val o = arr.getJSONObject(i)
                val dt = Calc.tryEventWhen(o.optString("FechaLimite"), "09:00") ?: continue
                fn("tarea", o.optInt("Id"), "Tarea pendiente",
                   "${o.optString("Cliente")} | ${o.optString("NumeroAsunto")} | ${o.optString("TareaPendiente")}", dt)
            }
        } catch (_: Exception) {}

        // Agenda: fecha + hora reales.
        try {
            val arr = LocalEngine.query("SELECT Id, Tipo, Cliente, NumeroAsunto, Fecha, Hora, Lugar FROM Agenda")
            for (i in 0 until arr.length()) {
                val o = arr.getJSONObject(i)
                // Only agenda rows carry their own time. Cases and tasks are fixed at 09:00.
                val dt = Calc.tryEventWhen(o.optString("Fecha"), o.optString("Hora")) ?: continue
                fn("agenda", o.optInt("Id"), "Diligencia / Audiencia",
                   "${o.optString("Tipo")} | ${o.optString("Cliente")} | ${o.optString("NumeroAsunto")} | ${o.optString("Hora")} | ${o.optString("Lugar")}", dt)
            }
        } catch (_: Exception) {}
    }

    /**
     * Diligencias con próxima diligencia registrada: en su misma fecha,
     * a las 18:00, pregunta si ya se ejecutó.
     */
    private fun recorrerCumplio(fn: (tipo: String, id: Int, momento: String, titulo: String, detalle: String, dt: LocalDateTime) -> Unit) {
        try {
            val arr = LocalEngine.query(
                "SELECT Id, NombreCliente, NumeroAsunto, ProximaDiligencia, FechaProximaDiligencia FROM Casos")
            for (i in 0 until arr.length()) {
                val o = arr.getJSONObject(i)
                val fechaProx = o.optString("FechaProximaDiligencia")
                val diligencia = o.optString("ProximaDiligencia")
                if (diligencia.isBlank()) continue
                // The same Casos rows as in recorrerEventos, but timed at 18:00 on the diligence
                // date.
                val dt = Calc.tryEventWhen(fechaProx, "18:00") ?: continue
                val id = o.optInt("Id")
                fn("diligencia", id, momentoCumplio(fechaProx), "Se ejecuto la diligencia?",
                    "${o.optString("NombreCliente")} | ${o.optString("NumeroAsunto")} | $diligencia", dt)
            }
        } catch (_: Exception) {}
    }

    /**
     * Feeds the sort in pendientes. Lower values come first.
     */
    private fun prioridad(momento: String): Int =
        if (momento == "hora_antes") 0 else if (momento.startsWith("cumplio_18")) 1 else 2
}
