/*
 * Turns the app's screens into reads and writes against LocalEngine, which holds case files,
 * archived cases, document records, tasks, agenda entries, fees with their payments, and notarial
 * protocols with their deeds. Each read runs SQL through LocalEngine.query, walks the JSON array
 * it returns, and maps each object to a row class; text search happens either in SQL with LIKE or
 * afterwards in memory through coincide. Inserts and updates go through LocalEngine.exec, and
 * writes to cases, tasks, agenda and notices then call AlertScheduler.programar. The session is
 * opened by openUser or tryRestoreSession, which pass the user id to LocalEngine.setUser; logout
 * passes 0.
 */
package com.talriria.gestionlegal

import android.content.Context
import java.math.BigDecimal
import java.time.LocalDate

/**
 * Reglas de negocio de la aplicación, operando sobre el motor offline (LocalEngine).
 */
class AppStore(private val ctx: Context) {

    /**
     * Only openUser, tryRestoreSession, logout and deleteAccount assign this, and null means no
     * user is selected.
     */
    var session: UserSession? = null
        private set

    /**
     * Built in tryLogin from the engine's triple: first is the id, second the email, third the
     * must-change flag.
     */
    data class LoginResult(val id: Int, val email: String, val mustChange: Boolean)

    // ======================= Usuarios / sesión (sin sesión activa) =======================

    fun hasUsers(): Boolean = try { LocalEngine.hasUsers() } catch (e: Exception) { false }

    /**
     * The Int from LocalEngine.createUser is returned unchanged.
     */
    fun createUser(user: String, password: String, email: String): Int =
        LocalEngine.createUser(user, password, email)

    /**
     * A null from the engine, meaning the login failed, stays null; any other triple is unpacked
     * in order into LoginResult.
     */
    fun tryLogin(user: String, password: String): LoginResult? =
        LocalEngine.tryLogin(user, password)?.let { LoginResult(it.first, it.second, it.third) }

    /**
     * With mustChangeNext true, the next login reports mustChange for this user.
     */
    fun setPassword(userId: Int, newPassword: String, mustChangeNext: Boolean) {
        LocalEngine.setPassword(userId, newPassword, mustChangeNext)
    }

    /**
     * The email is trimmed before lookup. Of the engine's nested result this keeps the first
     * element and the inner second element, and r.second.first is dropped.
     */
    fun resetPasswordByEmail(email: String): Pair<String, String> {
        val r = LocalEngine.resetPasswordByEmail(email.trim())
        return r.first to r.second.second
    }

    // ======================= Sesión del usuario seleccionado =======================

    fun openUser(id: Int, username: String, email: String) {
        // The in-memory session and the engine user are set before the session is persisted and
        // the services start, so everything after this line runs with the new user selected.
        session = UserSession(id, username, email)
        LocalEngine.setUser(id)
        // persiste la cuenta y deja el servicio de memoria encendido
        Alertas.guardarSesion(ctx, id, username, email)
        KeepAliveService.iniciar(ctx)
        // Alerts are scheduled first, and only then are pending ones shown.
        AlertScheduler.programar(ctx)
        AlertScheduler.mostrarPendientes(ctx)
    }

    /** Restaura la sesión guardada (autoinicio). true si quedó una sesión activa válida. */
    fun tryRestoreSession(): Boolean {
        // A session that is already open counts as restored, and the preferences are not read
        // again.
        if (session != null) return true
        val p = ctx.getSharedPreferences("gl_alerts", Context.MODE_PRIVATE)
        // Defaults of 0 and "" stand for nothing saved, so the check below rejects them.
        val id = p.getInt("lastUserId", 0)
        val name = p.getString("lastUsername", "") ?: ""
        val email = p.getString("lastEmail", "") ?: ""
        if (id < 1 || name.isBlank()) return false
        if (!LocalEngine.hasUser(name)) return false             // la cuenta guardada ya no existe
        // Unlike openUser, this path does not persist the session again and does not call
        // AlertScheduler.mostrarPendientes.
        session = UserSession(id, name, email)
        LocalEngine.setUser(id)
        KeepAliveService.iniciar(ctx)
        AlertScheduler.programar(ctx)
        return true
    }

    fun logout() {
        // Passing 0 to setUser leaves the engine with no user id above zero selected.
        session = null
        LocalEngine.setUser(0)
        // se sale de verdad (no solo desbloqueo): olvida la cuenta y apaga el servicio
        Alertas.borrarSesion(ctx)
        // The stored account is cleared before the service stops, so tryRestoreSession will find
        // nothing on the next start.
        KeepAliveService.detener(ctx)
    }

    fun deleteAccount(username: String, password: String) {
        LocalEngine.deleteAccount(username, password)
        // The session is dropped only when the deleted username matches the current one, ignoring
        // case. With no session the left side is null, and null.equals with a non-null name is
        // false, so nothing changes.
        if (session?.username.equals(username, ignoreCase = true)) session = null
    }

    /**
     * Only LocalEngine.wipe is called here; the session stays set and alerts are not rescheduled.
     */
    fun wipeCurrentUserData() {
        LocalEngine.wipe()
    }

    // ======================= Búsqueda multi-palabra (sin distinguir mayúsculas) =======================

    private fun coincide(q: String, vararg fields: String): Boolean {
        // Example: q " Ana  López " gives tokens ["ana","lópez"]. A q made only of spaces gives no
        // tokens.
        val tokens = q.trim().lowercase().split(Regex("\\s+")).filter { it.isNotEmpty() }
        // An empty query matches every row, so the list screens show everything when the search
        // box is empty.
        if (tokens.isEmpty()) return true
        // The fields are joined with a space and tokens contain no spaces, so no token can match
        // across two fields. Every token must appear somewhere, in any order: "lópez ana" also
        // matches "Ana López".
        val hay = fields.joinToString(" ").lowercase()
        return tokens.all { hay.contains(it) }
    }

    // ======================= Casos =======================

    fun casos(q: String): List<CasoRow> {
        // Every case is loaded, and the search filter is applied in memory after mapping. The SQL
        // orders by next-step date as text.
        val arr = LocalEngine.query("SELECT * FROM Casos ORDER BY FechaProximaDiligencia")
        return (0 until arr.length()).map { i ->
            val r = arr.getJSONObject(i)
            val fu = r.optString("FechaUltimaDiligencia"); val fp = r.optString("FechaProximaDiligencia")
            val ut = r.optString("UltimaDiligencia"); val pr = r.optString("ProximaDiligencia")
            // The day counters are computed only when both the description and its date are filled
            // in; otherwise they are 0, so Calc is never given a blank date from here.
            val hasLast = ut.isNotBlank() && fu.isNotBlank()
            val hasNext = pr.isNotBlank() && fp.isNotBlank()
            // The 13th argument, the archive date, is "" because live cases have none.
            CasoRow(
                r.optInt("Id"), r.optString("NombreCliente"), r.optString("NumeroAsunto"),
                r.optString("Materia"), r.optString("Calidad"), r.optString("ParteContraria"),
                r.optString("ObjetoAsunto"), r.optString("Estado"),
                ut, fu, pr, fp, "",
                if (hasLast) Calc.daysFrom(fu) else 0,
                if (hasNext) Calc.daysUntil(fp) else 0
            )
        }.filter { coincide(q, it.nombreCliente, it.numeroAsunto, it.parteContraria) }
    }

    /**
     * An id of 0 means a new case. Any other id updates that row, and an id that does not exist
     * updates nothing.
     */
    fun saveCaso(row: CasoRow) {
        if (row.id == 0) LocalEngine.exec(
            "INSERT INTO Casos (NombreCliente,NumeroAsunto,Materia,Calidad,ParteContraria,Estado,ObjetoAsunto,UltimaDiligencia,FechaUltimaDiligencia,ProximaDiligencia,FechaProximaDiligencia) VALUES (?,?,?,?,?,?,?,?,?,?,?)",
            listOf(row.nombreCliente, row.numeroAsunto, row.materia, row.calidad, row.parteContraria, row.estado, row.objetoAsunto, row.ultimaDiligencia, row.fechaUltima, row.proximaDiligencia, row.fechaProxima))
        else LocalEngine.exec(
            "UPDATE Casos SET NombreCliente=?,NumeroAsunto=?,Materia=?,Calidad=?,ParteContraria=?,Estado=?,ObjetoAsunto=?,UltimaDiligencia=?,FechaUltimaDiligencia=?,ProximaDiligencia=?,FechaProximaDiligencia=? WHERE Id=?",
            listOf(row.nombreCliente, row.numeroAsunto, row.materia, row.calidad, row.parteContraria, row.estado, row.objetoAsunto, row.ultimaDiligencia, row.fechaUltima, row.proximaDiligencia, row.fechaProxima, row.id))
        // Rescheduled after every save, because next-step dates may have changed.
        AlertScheduler.programar(ctx)
    }

    // Enviar a archivo fenecido: copia el caso a ArchivoFenecido y lo elimina de Casos
    fun sendCasoToFenecido(id: Int) {
        // Today's date, converted with Calc.toIso, becomes FechaArchivado on the copied row.
        val hoy = LocalDate.now()
        // INSERT ... SELECT copies the row inside the engine. If the id does not exist, nothing is
        // copied, and the delete below also removes nothing.
        LocalEngine.exec(
            "INSERT INTO ArchivoFenecido (NombreCliente,NumeroAsunto,Materia,Calidad,ParteContraria,Estado,ObjetoAsunto,UltimaDiligencia,FechaUltimaDiligencia,ProximaDiligencia,FechaProximaDiligencia,FechaArchivado) " +
            "SELECT NombreCliente,NumeroAsunto,Materia,Calidad,ParteContraria,Estado,ObjetoAsunto,UltimaDiligencia,FechaUltimaDiligencia,ProximaDiligencia,FechaProximaDiligencia,? FROM Casos WHERE Id=?",
            listOf(Calc.toIso(hoy), id)
        )
        // The delete runs after the copy; in the reverse order the SELECT would find no row and
        // the case would be lost.
        LocalEngine.exec("DELETE FROM Casos WHERE Id=?", listOf(id))
        AlertScheduler.programar(ctx)
    }

    // ======================= Archivo Fenecido =======================

    fun fenecidos(q: String): List<CasoRow> {
        // Most recently archived first. The filter is applied in memory, as in casos.
        val arr = LocalEngine.query("SELECT * FROM ArchivoFenecido ORDER BY FechaArchivado DESC")
        return (0 until arr.length()).map { i ->
            val r = arr.getJSONObject(i)
            // The day counters are not passed here, unlike casos, and the 13th argument carries
            // FechaArchivado.
            CasoRow(
                r.optInt("Id"), r.optString("NombreCliente"), r.optString("NumeroAsunto"),
                r.optString("Materia"), r.optString("Calidad"), r.optString("ParteContraria"),
                r.optString("ObjetoAsunto"), r.optString("Estado"),
                r.optString("UltimaDiligencia"), r.optString("FechaUltimaDiligencia"),
                r.optString("ProximaDiligencia"), r.optString("FechaProximaDiligencia"),
                r.optString("FechaArchivado")
            )
        }.filter { coincide(q, it.nombreCliente, it.numeroAsunto, it.parteContraria) }
    }

    /**
     * There is only an update path, because rows get into this table only through
     * sendCasoToFenecido. FechaArchivado is not among the columns updated.
     */
    fun saveFenecido(row: CasoRow) {
        LocalEngine.exec(
            "UPDATE ArchivoFenecido SET NombreCliente=?,NumeroAsunto=?,Materia=?,Calidad=?,ParteContraria=?,Estado=?,ObjetoAsunto=?,UltimaDiligencia=?,FechaUltimaDiligencia=?,ProximaDiligencia=?,FechaProximaDiligencia=? WHERE Id=?",
            listOf(row.nombreCliente, row.numeroAsunto, row.materia, row.calidad, row.parteContraria, row.estado, row.objetoAsunto, row.ultimaDiligencia, row.fechaUltima, row.proximaDiligencia, row.fechaProxima, row.id)
        )
    }

    /**
     * Alerts are not rescheduled after this delete.
     */
    fun deleteFenecido(id: Int) { LocalEngine.exec("DELETE FROM ArchivoFenecido WHERE Id=?", listOf(id)) }

    // ======================= Búsqueda de clientes =======================

    fun buscarClientes(q: String): List<ClienteHit> {
        // A blank query returns nothing, whereas coincide would let every row through.
        if (q.isBlank()) return emptyList()
        val arr = LocalEngine.query("SELECT NombreCliente, NumeroAsunto, ObjetoAsunto, ParteContraria FROM Casos ORDER BY NumeroAsunto")
        // The three fields searched include ParteContraria, but the hit carries ObjetoAsunto in
        // its place.
        return (0 until arr.length()).map { i -> arr.getJSONObject(i) }
            .filter { coincide(q, it.optString("NombreCliente"), it.optString("NumeroAsunto"), it.optString("ParteContraria")) }
            .map { ClienteHit(it.optString("NombreCliente"), it.optString("NumeroAsunto"), it.optString("ObjetoAsunto")) }
    }

    // ======================= Documental =======================

    fun documental(q: String): List<DocRow> {
        // Search uses SQL LIKE on the whole trimmed-or-not query as one substring, not coincide's
        // per-word matching, and only on Cliente and NumeroAsunto.
        val arr = if (q.isBlank()) LocalEngine.query("SELECT * FROM Documental")
                  else LocalEngine.query("SELECT * FROM Documental WHERE Cliente LIKE ? OR NumeroAsunto LIKE ?", listOf("%$q%", "%$q%"))
        return (0 until arr.length()).map { i ->
            val r = arr.getJSONObject(i)
            val fecha = r.optString("FechaTramite")
            // Calc.daysUntil runs on every row, including rows whose FechaTramite is empty.
            DocRow(r.optInt("Id"), r.optString("NumeroAsunto"), r.optString("Cliente"), r.optString("Diligencia"), r.optString("Detalle"), fecha, Calc.daysUntil(fecha))
        }.sortedBy { it.fechaTramite }
    }

    /**
     * Same rule as saveCaso: an id of 0 inserts, any other id updates. Alerts are not rescheduled
     * here.
     */
    fun saveDocumental(row: DocRow) {
        if (row.id == 0) LocalEngine.exec("INSERT INTO Documental (NumeroAsunto,Cliente,Diligencia,Detalle,FechaTramite) VALUES (?,?,?,?,?)",
            listOf(row.numeroAsunto, row.cliente, row.diligencia, row.detalle, row.fechaTramite))
        else LocalEngine.exec("UPDATE Documental SET NumeroAsunto=?,Cliente=?,Diligencia=?,Detalle=?,FechaTramite=? WHERE Id=?",
            listOf(row.numeroAsunto, row.cliente, row.diligencia, row.detalle, row.fechaTramite, row.id))
    }

    fun deleteDocumental(id: Int) { LocalEngine.exec("DELETE FROM Documental WHERE Id=?", listOf(id)) }

    // ======================= Tareas =======================

    fun tareas(q: String): List<TareaRow> {
        // Same LIKE search as documental, on Cliente and NumeroAsunto.
        val arr = if (q.isBlank()) LocalEngine.query("SELECT * FROM Tareas")
                  else LocalEngine.query("SELECT * FROM Tareas WHERE Cliente LIKE ? OR NumeroAsunto LIKE ?", listOf("%$q%", "%$q%"))
        return (0 until arr.length()).map { i ->
            val r = arr.getJSONObject(i)
            val fecha = r.optString("FechaLimite")
            // The remaining-days value goes into dias, which tareasEnDias filters on.
            TareaRow(r.optInt("Id"), r.optString("NumeroAsunto"), r.optString("Cliente"), r.optString("TareaPendiente"), r.optString("Observaciones"), fecha, Calc.daysUntil(fecha))
        }.sortedBy { it.fechaLimite }
    }

    /**
     * An id of 0 inserts and any other id updates; alerts are rescheduled afterwards either way.
     */
    fun saveTarea(row: TareaRow) {
        if (row.id == 0) LocalEngine.exec("INSERT INTO Tareas (NumeroAsunto,Cliente,TareaPendiente,Observaciones,FechaLimite) VALUES (?,?,?,?,?)",
            listOf(row.numeroAsunto, row.cliente, row.tarea, row.observaciones, row.fechaLimite))
        else LocalEngine.exec("UPDATE Tareas SET NumeroAsunto=?,Cliente=?,TareaPendiente=?,Observaciones=?,FechaLimite=? WHERE Id=?",
            listOf(row.numeroAsunto, row.cliente, row.tarea, row.observaciones, row.fechaLimite, row.id))
        AlertScheduler.programar(ctx)
    }

    /**
     * Rescheduled after deletion, so alerts for the removed task are rebuilt from the remaining
     * data.
     */
    fun deleteTarea(id: Int) { LocalEngine.exec("DELETE FROM Tareas WHERE Id=?", listOf(id)); AlertScheduler.programar(ctx) }

    /**
     * Loads all tasks unfiltered and keeps those whose dias equals days exactly; for example, days
     * = 3 keeps only rows where daysUntil gave 3.
     */
    fun tareasEnDias(days: Int): List<TareaRow> = tareas("").filter { it.dias == days }

    // ======================= Agenda =======================

    fun agendaAll(): List<AgendaRow> {
        // Unsorted and unfiltered; ordering is left to the caller.
        val arr = LocalEngine.query("SELECT * FROM Agenda")
        return (0 until arr.length()).map { i ->
            val r = arr.getJSONObject(i)
            AgendaRow(r.optInt("Id"), r.optString("Tipo"), r.optString("Cliente"), r.optString("NumeroAsunto"),
                r.optString("Fecha"), r.optString("Hora"), r.optString("Lugar"), r.optString("Descripcion"))
        }
    }

    /**
     * The value returned by LocalEngine.exec is passed on as the new entry's id, the same way
     * guardarProtocoloAbierto and importarExcel use it.
     */
    fun insertAgenda(row: AgendaRow): Int {
        val id = LocalEngine.exec("INSERT INTO Agenda (Tipo,Cliente,NumeroAsunto,Fecha,Hora,Lugar,Descripcion) VALUES (?,?,?,?,?,?,?)",
            listOf(row.tipo, row.cliente, row.numeroAsunto, row.fecha, row.hora, row.lugar, row.descripcion))
        // Rescheduled before returning, so the alerts already include the new entry.
        AlertScheduler.programar(ctx); return id
    }

    fun updateAgenda(row: AgendaRow) {
        // The row is matched on row.id, and every other column is overwritten.
        LocalEngine.exec("UPDATE Agenda SET Tipo=?,Cliente=?,NumeroAsunto=?,Fecha=?,Hora=?,Lugar=?,Descripcion=? WHERE Id=?",
            listOf(row.tipo, row.cliente, row.numeroAsunto, row.fecha, row.hora, row.lugar, row.descripcion, row.id))
        AlertScheduler.programar(ctx)
    }

    fun deleteAgenda(id: Int) { LocalEngine.exec("DELETE FROM Agenda WHERE Id=?", listOf(id)); AlertScheduler.programar(ctx) }

    // ======================= Honorarios =======================

    fun honorarios(q: String, porSaldo: Boolean): List<HonorarioRow> {
        // Only one of two fixed strings can reach the ORDER BY; the search text is always bound as
        // a parameter. Date ties fall back to the newest Id.
        val orden = if (porSaldo) "Saldo DESC" else "Fecha DESC, Id DESC"
        // The search covers client, object and matter number with LIKE.
        val arr = if (q.isBlank()) LocalEngine.query("SELECT * FROM Honorarios ORDER BY $orden")
                  else LocalEngine.query("SELECT * FROM Honorarios WHERE NombreCliente LIKE ? OR Objeto LIKE ? OR NumeroAsunto LIKE ? ORDER BY $orden",
                        listOf("%$q%", "%$q%", "%$q%"))
        return (0 until arr.length()).map { i ->
            val r = arr.getJSONObject(i)
            HonorarioRow(r.optInt("Id"), r.optString("NombreCliente"), r.optString("NumeroAsunto"), r.optString("Objeto"),
                r.optDouble("Total"), r.optDouble("Saldo"), r.optString("Moneda"), r.optString("Fecha"))
        }
    }

    /**
     * Saldo is written as given; registrarAbono is what lowers it later.
     */
    fun insertHonorario(row: HonorarioRow) {
        LocalEngine.exec("INSERT INTO Honorarios (NombreCliente,NumeroAsunto,Objeto,Total,Saldo,Moneda,Fecha) VALUES (?,?,?,?,?,?,?)",
            listOf(row.nombreCliente, row.numeroAsunto, row.objeto, row.total, row.saldo, row.moneda, row.fecha))
    }

    /**
     * Loads every fee and scans in memory for the id; returns null when none matches.
     */
    fun honorario(id: Int): HonorarioRow? = honorarios("", false).firstOrNull { it.id == id }

    /**
     * Payments are listed oldest first, with Id breaking ties on the same date.
     */
    fun abonos(honorarioId: Int): List<AbonoRow> {
        val arr = LocalEngine.query("SELECT Fecha, Monto, TipoPago, DetalleAbono FROM Abonos WHERE HonorarioId=? ORDER BY Fecha, Id", listOf(honorarioId))
        return (0 until arr.length()).map { i ->
            val r = arr.getJSONObject(i); AbonoRow(r.optString("Fecha"), r.optDouble("Monto"), r.optString("TipoPago"), r.optString("DetalleAbono"))
        }
    }

    fun registrarAbono(id: Int, monto: Double, fecha: String, tipo: String, detalle: String) {
        val saldoActual = LocalEngine.query("SELECT Saldo FROM Honorarios WHERE Id=?", listOf(id))
        // An unknown id returns silently, with no error and no payment recorded.
        if (saldoActual.length() == 0) return
        // The balance is clamped at 0, but the full amount is still recorded in Abonos. Example:
        // Saldo 100 and monto 150 gives Saldo 0.0 and an abono of 150. The subtraction is decimal,
        // so payments that add up to the balance leave exactly 0.0.
        val nuevo = BigDecimal.valueOf(saldoActual.getJSONObject(0).optDouble("Saldo"))
            .subtract(BigDecimal.valueOf(monto)).toDouble().let { if (it < 0) 0.0 else it }
        // The balance is updated before the payment row is inserted.
        LocalEngine.exec("UPDATE Honorarios SET Saldo=? WHERE Id=?", listOf(nuevo, id))
        // tipo is written into both Nota and TipoPago.
        LocalEngine.exec("INSERT INTO Abonos (HonorarioId,Monto,Fecha,Nota,TipoPago,DetalleAbono) VALUES (?,?,?,?,?,?)",
            listOf(id, monto, fecha, tipo, tipo, detalle))
    }

    // Eliminar honorario: solo si el saldo pendiente es exactamente 0 (ya pagado)
    fun deleteHonorarioIfZero(id: Int) {
        val saldo = LocalEngine.query("SELECT Saldo FROM Honorarios WHERE Id=?", listOf(id))
        // error() throws IllegalStateException, and its message is the text the caller receives.
        if (saldo.length() == 0) error("Seleccione un honorario.")
        // Compared exactly against 0.0. registrarAbono's decimal subtraction and clamp are what
        // yield exactly 0.0 when the payments meet or exceed the balance.
        if (saldo.getJSONObject(0).optDouble("Saldo") != 0.0)
            error("Solo se puede eliminar cuando el saldo pendiente es 0.")
        // The payments are deleted before their parent fee, so no Abonos row is left pointing at a
        // removed HonorarioId.
        LocalEngine.exec("DELETE FROM Abonos WHERE HonorarioId=?", listOf(id))
        LocalEngine.exec("DELETE FROM Honorarios WHERE Id=?", listOf(id))
    }

    // ======================= Avisos =======================

    fun pendingAvisos(): List<AvisoPendiente> = Alertas.pendientes()

    /**
     * Each notice action below delegates to Alertas and then reschedules alerts from the updated
     * state.
     */
    fun confirmarAviso(a: AvisoPendiente) { Alertas.confirmar(a); AlertScheduler.programar(ctx) }

    fun marcarDiligenciaHecha(id: Int) { Alertas.marcarDiligenciaHecha(id); AlertScheduler.programar(ctx) }

    /**
     * The new next-step date is passed together with the id.
     */
    fun marcarDiligenciaNoHecha(id: Int, fechaProxima: String) { Alertas.confirmarCumplio(id, fechaProxima); AlertScheduler.programar(ctx) }

    // ======================= Protocolos / Escrituras =======================

    fun protocolos(): List<ProtocoloRow> {
        // Unsorted; both helpers below filter this full list.
        val arr = LocalEngine.query("SELECT * FROM Protocolos")
        return (0 until arr.length()).map { i ->
            val r = arr.getJSONObject(i)
            ProtocoloRow(r.optInt("Id"), r.optString("Anio"), r.optString("Protocolo"), r.optString("QuinquenioExpira"), r.optString("Estado"))
        }
    }

    /**
     * Estado is compared ignoring case; if several rows are open, the first one returned wins.
     */
    fun protocoloAbierto(): ProtocoloRow? = protocolos().firstOrNull { it.estado.equals("abierto", true) }

    /**
     * Rows whose estado is neither "abierto" nor "cerrado" appear in neither list.
     */
    fun protocolosCerrados(): List<ProtocoloRow> = protocolos().filter { it.estado.equals("cerrado", true) }

    // Guarda el protocolo abierto. Si ya hay uno abierto se actualiza; si no, se crea (año+protocolo repetidos → error).
    fun guardarProtocoloAbierto(anio: String, protocolo: String, quinquenio: String): Int {
        // While a protocol is open, saving overwrites its year and number without the duplicate
        // check below.
        val abierto = protocoloAbierto()
        if (abierto != null) {
            LocalEngine.exec("UPDATE Protocolos SET Anio=?,Protocolo=?,QuinquenioExpira=? WHERE Id=?",
                listOf(anio, protocolo, quinquenio, abierto.id))
            return abierto.id
        }
        // nuevo: evitar duplicado de año+protocolo
        if (protocolos().any { it.anio.equals(anio, true) && it.protocolo.equals(protocolo, true) })
            error("Ese año y protocolo ya estan guardados. Use Cargar Protocolo.")
        // The new protocol is created as "abierto" and its id is returned.
        return LocalEngine.exec("INSERT INTO Protocolos (Anio,Protocolo,QuinquenioExpira,Estado) VALUES (?,?,?,?)",
            listOf(anio, protocolo, quinquenio, "abierto"))
    }

    fun cerrarProtocoloAbierto() {
        // Closing changes only Estado; after this, guardarProtocoloAbierto creates a new protocol
        // instead of updating this one.
        val p = protocoloAbierto() ?: error("No hay un protocolo abierto.")
        LocalEngine.exec("UPDATE Protocolos SET Estado=? WHERE Id=?", listOf("cerrado", p.id))
    }

    // Escrituras de un protocolo. primeraAUltima=true → por Seq ascendente (orden en que se crearon).
    fun escriturasDe(protocoloId: Int, primeraAUltima: Boolean): List<EscrituraNotRow> {
        // Loads every deed and filters by protocol in memory.
        val arr = LocalEngine.query("SELECT * FROM Escrituras")
        val list = (0 until arr.length()).map { i ->
            val r = arr.getJSONObject(i)
            EscrituraNotRow(r.optInt("Id"), r.optInt("ProtocoloId"), r.optString("Numero"), r.optString("Comparecientes"),
                r.optString("Objetos"), r.optString("Folios"), r.optString("Fecha"), r.optString("Hora"),
                r.optString("Observaciones"), r.optInt("Seq"))
        }.filter { it.protocoloId == protocoloId }
        // With false the order is reversed, so the latest deed added comes first.
        return if (primeraAUltima) list.sortedBy { it.seq } else list.sortedByDescending { it.seq }
    }

    // Inserta (id==0) o actualiza una escritura. El orden (Seq) lo asigna el sistema en el alta.
    fun guardarEscritura(row: EscrituraNotRow) {
        if (row.id == 0) {
            // The new Seq is one above the protocol's highest: Seqs 1, 2, 5 give 6; a protocol
            // with no deeds gives 1.
            val max = escriturasDe(row.protocoloId, true).maxOfOrNull { it.seq } ?: 0
            LocalEngine.exec("INSERT INTO Escrituras (ProtocoloId,Numero,Comparecientes,Objetos,Folios,Fecha,Hora,Observaciones,Seq) VALUES (?,?,?,?,?,?,?,?,?)",
                listOf(row.protocoloId, row.numero, row.comparecientes, row.objetos, row.folios, row.fecha, row.hora, row.observaciones, max + 1))
        } else {
            // An update does not change ProtocoloId or Seq, so a deed keeps its protocol and its
            // position.
            LocalEngine.exec("UPDATE Escrituras SET Numero=?,Comparecientes=?,Objetos=?,Folios=?,Fecha=?,Hora=?,Observaciones=? WHERE Id=?",
                listOf(row.numero, row.comparecientes, row.objetos, row.folios, row.fecha, row.hora, row.observaciones, row.id))
        }
    }

    // Busca escrituras por número y/o comparecientes y/o fecha exacta (AND). Sin criterios → vacío.
    fun buscarEscrituras(numero: String, comparecientes: String, fechaIso: String?): List<EscrituraBusqueda> {
        // A null date is treated like an empty one.
        val nq = numero.trim(); val cq = comparecientes.trim(); val fq = fechaIso?.trim().orEmpty()
        // Three empty criteria return nothing instead of every deed.
        if (nq.isEmpty() && cq.isEmpty() && fq.isEmpty()) return emptyList()
        // Protocols are indexed by id once, so each deed's protocol is found without another
        // query.
        val prot = protocolos().associateBy { it.id }
        val out = ArrayList<EscrituraBusqueda>()
        val arr = LocalEngine.query("SELECT * FROM Escrituras")
        for (i in 0 until arr.length()) {
            val r = arr.getJSONObject(i)
            val num = r.optString("Numero"); val comp = r.optString("Comparecientes"); val fecha = r.optString("Fecha")
            // Number and appearing parties match as case-insensitive substrings; the date must
            // equal fechaIso exactly.
            if (nq.isNotEmpty() && !num.contains(nq, ignoreCase = true)) continue
            if (cq.isNotEmpty() && !comp.contains(cq, ignoreCase = true)) continue
            if (fq.isNotEmpty() && fecha != fq) continue
            // A deed whose protocol is missing is still returned, with an empty year and protocol
            // number.
            val p = prot[r.optInt("ProtocoloId")]
            out.add(EscrituraBusqueda(p?.anio.orEmpty(), p?.protocolo.orEmpty(), num, comp,
                r.optString("Objetos"), r.optString("Folios"), fecha, r.optString("Hora"), r.optString("Observaciones")))
        }
        return out
    }

    // Exporta un protocolo (con sus escrituras) a Excel .xls.
    fun excelDeProtocolo(pid: Int): ByteArray {
        // An unknown id throws with the message shown to the user.
        val p = protocolos().firstOrNull { it.id == pid } ?: error("Seleccione un protocolo.")
        // The deeds are passed in ascending Seq order.
        return NotariadoExcel.toXls(p, escriturasDe(pid, true))
    }

    // Importa un protocolo desde Excel. Crea el protocolo (año+protocolo) si no existe; las escrituras
    // existentes (mismo número) se ACTUALIZAN y las nuevas se AGREGAN.
    fun importarExcel(bytes: ByteArray): String {
        val hojas = NotariadoExcel.parse(bytes)
        // Parsing zero rows is an error rather than an empty import.
        if (hojas.isEmpty()) error("No se encontraron escrituras en el archivo.")
        var upd = 0; var ins = 0
        // Only the first row's year, protocol and five-year expiry are used; every row is imported
        // into that one protocol.
        val anio = hojas[0].anio.trim(); val proto = hojas[0].protocolo.trim()
        if (anio.isEmpty() || proto.isEmpty()) error("El archivo debe traer Año y Protocolo.")

        val protRow = protocolos().firstOrNull { it.anio.equals(anio, true) && it.protocolo.equals(proto, true) }
        val id: Int; val estado: String
        // An existing protocol keeps its estado, and its expiry changes only if the file gives one
        // that is not blank.
        if (protRow != null) {
            id = protRow.id; estado = protRow.estado
            if (hojas[0].quinquenio.isNotBlank())
                LocalEngine.exec("UPDATE Protocolos SET QuinquenioExpira=? WHERE Id=?", listOf(hojas[0].quinquenio, id))
        } else {
            // The returned exec value is used as the new protocol's id.
            id = LocalEngine.exec("INSERT INTO Protocolos (Anio,Protocolo,QuinquenioExpira,Estado) VALUES (?,?,?,?)",
                listOf(anio, proto, hojas[0].quinquenio, "cerrado"))          // protocolo nuevo → histórico
            estado = "cerrado"
        }
        // New deeds continue after the highest existing Seq: if Seq 4 is the highest, the first
        // new deed gets 5.
        var nextSeq = (escriturasDe(id, true).maxOfOrNull { it.seq } ?: 0) + 1
        // Captured once before the loop, so numbers inserted during this import are not in this
        // list.
        val existentes = escriturasDe(id, true)
        for (hoja in hojas) {
            // Rows with a blank number are skipped and counted in neither total.
            val num = hoja.numero.trim(); if (num.isEmpty()) continue
            // Deeds are matched by number ignoring case; the number itself is not rewritten.
            val ex = existentes.firstOrNull { it.numero.equals(num, true) }
            if (ex != null) {
                LocalEngine.exec("UPDATE Escrituras SET Comparecientes=?,Objetos=?,Folios=?,Fecha=?,Hora=?,Observaciones=? WHERE Id=?",
                    listOf(hoja.comparecientes, hoja.objetos, hoja.folios, hoja.fecha, hoja.hora, hoja.observaciones, ex.id))
                upd++
            } else {
                LocalEngine.exec("INSERT INTO Escrituras (ProtocoloId,Numero,Comparecientes,Objetos,Folios,Fecha,Hora,Observaciones,Seq) VALUES (?,?,?,?,?,?,?,?,?)",
                    listOf(id, num, hoja.comparecientes, hoja.objetos, hoja.folios, hoja.fecha, hoja.hora, hoja.observaciones, nextSeq++))
                ins++
            }
        }
        // Example: deeds 1 and 2 exist, and the file holds 2 and 3. Deed 2 is updated and 3 is
        // inserted, giving "1 actualizadas, 1 nuevas".
        return "Protocolo $anio / $proto (${if (estado.equals("abierto", true)) "abierto" else "cerrado"}): $upd actualizadas, $ins nuevas."
    }
}
