/*
 * Keeps the user accounts of one device, and each user's tables, in a single JSON file. It also
 * runs a small SQL subset over those tables: SELECT, INSERT, UPDATE and DELETE with positional `?`
 * arguments. Most public methods reload the file into `root` first, and the ones that change data
 * then rewrite the whole file, so the in-memory tree follows the file between calls. Accounts sit
 * in the root "usuarios" array, and each user's tables sit under "datos" keyed by that user's Id,
 * next to a "nextId" object that counts row ids per table. `userId` is the active session; query,
 * exec, wipe, exportJson and huellaLocal refuse to run while it is not positive. exportJson and
 * importJson move one account and its tables as a version 2 backup that carries a SHA-256
 * fingerprint of the tables.
 */
package com.talriria.gestionlegal

import android.content.Context
import java.io.File
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * Motor SQL local sobre JSON: un paquete de tablas por usuario y respaldo en JSON.
 */
object LocalEngine {
    /**
     * Set only by init. Any method that reads or writes the file before init has run throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var file: File
    /**
     * Whole database tree: "nextUserId", "usuarios" (account rows) and "datos" (one table pack per
     * user Id). load replaces it on each call.
     */
    private var root = JSONObject()
    /**
     * 0 means no session. needUser rejects any value that is not positive.
     */
    private var userId: Int = 0

    /**
     * Fixed set of table names that are created, wiped, exported, imported and fingerprinted.
     * Their order is the order of sections in the fingerprint text, so reordering them changes
     * every fingerprint.
     */
    private val tablas = arrayOf(
        "Casos", "ArchivoFenecido", "Documental", "Tareas", "Honorarios",
        "Abonos", "Caja", "Agenda", "AvisosConfirmados", "Protocolos", "Escrituras",
    )

    // Select [distinct] <cols> from <tabla> [where ...] [order by ...] (sin JOIN).
    private val reSelect = Regex(
        """^select\s+(distinct\s+)?(.+?)\s+from\s+([A-Za-z_]+)\s*(?:where\s+(.+?))?\s*(?:order\s+by\s+(.+))?\s*$""",
        RegexOption.IGNORE_CASE,
    )

    /**
     * Must run before any other member, because it binds the backing file under the app's private
     * files directory and loads it.
     */
    fun init(ctx: Context) {
        file = File(ctx.filesDir, "base-local.json")
        load()
    }

    fun setUser(id: Int) { userId = id }

    fun currentUserId(): Int = userId

    fun hasUsers(): Boolean = usuarios().length() > 0

    /**
     * Validates the input, rejects a username already on the device (ignoring case), then adds an
     * account in trial state with empty tables. It saves the file and opens a session for the new
     * Id. Failed checks throw IllegalStateException through check and error.
     */
    fun createUser(user: String, password: String, email: String): Int {
        val u = user.trim()
        val e = LicenseLocal.normalizarEmail(email)
        check(u.length >= 3 && password.length >= 4) { "Usuario (min. 3) y contrasena (min. 4) son obligatorios." }
        check(LicenseLocal.esGmail(e)) {
            "Registre una cuenta Gmail (@gmail.com). Esa misma cuenta se usa en Windows y Android y en Google Drive."
        }
        // Reloads only after validation, so the duplicate check runs against the file as it is
        // now.
        load()
        for (i in 0 until usuarios().length())
            if (usuarios().getJSONObject(i).optString("Username").equals(u, true))
                error("Ese usuario ya existe en este dispositivo. Ingrese o restaure el respaldo.")
        // Ids come from a counter that only grows, so the Id of a deleted account is not handed
        // out again.
        val id = nextRoot("nextUserId")
        usuarios().put(JSONObject()
            .put("Id", id).put("Username", u).put("Email", e)
            .put("Password", LicenseLocal.hashPassword(password))
            .put("LicenciaHuella", "")
            .put("LicenciaHasta", LicenseLocal.vigenciaPruebaDesdeHoy())
            .put("EnPrueba", true)
            .put("MustChange", false))
        // Gives the new account an empty array and a next id of 1 for every table before the first
        // save.
        ensureUserData(id)
        save()
        // The new account becomes the active session without a separate login.
        userId = id
        return id
    }

    /** Valida usuario + contrasena. Establece la sesion activa si es correcto. */
    fun tryLogin(user: String, password: String): Triple<Int, String, Boolean>? {
        load()
        // An unknown user and a wrong password both return null, so callers cannot tell the two
        // apart. On success the Triple holds the Id, the Gmail address and the must-change flag.
        val u = findUser(user.trim()) ?: return null
        if (!LicenseLocal.verificarPassword(u.optString("Password"), password)) return null
        val id = u.optInt("Id")
        // The session changes only after the password has been verified.
        userId = id
        return Triple(id, u.optString("Email"), u.optBoolean("MustChange"))
    }

    fun hasUser(username: String): Boolean {
        load(); return findUser(username.trim()) != null
    }

    /**
     * Throws if the Id has no account. The flag decides whether the next login must ask for a new
     * password.
     */
    fun setPassword(id: Int, newPassword: String, mustChangeNext: Boolean) {
        load()
        val u = findUserById(id) ?: error("No se encontro la cuenta.")
        u.put("Password", LicenseLocal.hashPassword(newPassword))
        u.put("MustChange", mustChangeNext)
        save()
    }

    /**
     * Also clears MustChange, so an account that was given a temporary password stops asking for a
     * change.
     */
    fun setPasswordForUsername(username: String, newPassword: String) {
        load()
        val u = findUser(username.trim()) ?: error("No se encontro la cuenta.")
        u.put("Password", LicenseLocal.hashPassword(newPassword))
        u.put("MustChange", false)
        save()
    }

    /**
     * Returns an empty string when the account does not exist.
     */
    fun licenciaHasta(id: Int): String {
        load()
        return findUserById(id)?.optString("LicenciaHasta") ?: ""
    }

    fun enPrueba(id: Int): Boolean {
        // A missing account counts as being on trial, because enPruebaDe(null) returns true.
        load(); return enPruebaDe(findUserById(id))
    }

    fun avisoLicenciaDe(id: Int): LicenseLocal.AvisoLicencia {
        load()
        val row = findUserById(id)
        return LicenseLocal.avisoDe(row?.optString("LicenciaHasta"), enPruebaDe(row))
    }

    /**
     * Both LicenseLocal calls run before the first put, so if either one throws, the account row
     * is left untouched and nothing is saved. The value kept in LicenciaHuella is whatever
     * verificarLicencia returns, and the account leaves trial state.
     */
    fun renovarLicencia(id: Int, licencia: String, hasta: String) {
        load()
        val u = findUserById(id) ?: error("No se encontro la cuenta.")
        val nueva = LicenseLocal.normalizarHasta(hasta)
        val username = u.optString("Username")
        val email = u.optString("Email")
        u.put("LicenciaHuella", LicenseLocal.verificarLicencia(licencia, username, email))
        u.put("LicenciaHasta", nueva)
        u.put("EnPrueba", false)
        save()
    }

    /**
     * Matches the Gmail address ignoring case, stores a fresh temporary password with MustChange
     * set, and saves. It returns the email paired with (username, temporary password).
     */
    fun resetPasswordByEmail(email: String): Pair<String, Pair<String, String>> {
        load()
        val e = LicenseLocal.normalizarEmail(email)
        var u: JSONObject? = null
        for (i in 0 until usuarios().length()) {
            val x = usuarios().getJSONObject(i)
            // No break, so if several accounts share an address the last one in the array is
            // reset.
            if (x.optString("Email").equals(e, true)) u = x
        }
        if (u == null) error("No hay una cuenta con ese Gmail en este dispositivo.")
        val temporal = nuevoTemporal()
        u.put("Password", LicenseLocal.hashPassword(temporal))
        u.put("MustChange", true)
        save()
        return u.optString("Email") to (u.optString("Username") to temporal)
    }

    fun deleteAccount(username: String, password: String) {
        load()
        // The username is looked up as given, without the trim that tryLogin applies.
        val u = findUser(username)
        if (u == null || !LicenseLocal.verificarPassword(u.optString("Password"), password))
            error("Usuario o contrasena incorrectos.")
        val id = u.optInt("Id")
        // Rebuilds the account array without the matching Id. The user's table pack is then
        // removed from "datos".
        val keep = JSONArray()
        for (i in 0 until usuarios().length()) {
            val x = usuarios().getJSONObject(i)
            if (x.optInt("Id") != id) keep.put(x)
        }
        root.put("usuarios", keep)
        datos().remove(id.toString())
        // Logs out only when the deleted account was the active one.
        if (userId == id) userId = 0
        save()
    }

    /**
     * Empties every table of the active user and resets each of its id counters to 1. Other
     * accounts are not touched.
     */
    fun wipe() {
        needUser(); load()
        val pack = userPack(userId)
        for (t in tablas) {
            pack.put(t, JSONArray())
            nextIds(pack).put(t, 1)
        }
        save()
    }

    /** Consulta SELECT; devuelve filas como JSONArray de JSONObject con las columnas pedidas. */
    fun query(sql: String, args: List<Any?> = emptyList()): JSONArray {
        needUser(); load()
        // Trailing semicolons are stripped, so "select * from Casos;" matches the SELECT pattern.
        return runSelect(sql.trim().trimEnd(';'), args)
    }

    /** Ejecuta INSERT/UPDATE/DELETE y guarda; devuelve el id insertado, las filas actualizadas o 0. */
    fun exec(sql: String, args: List<Any?> = emptyList()): Int {
        needUser(); load()
        // The file is saved after every call, even when nothing matched.
        val n = runChange(sql.trim().trimEnd(';'), args)
        save()
        return n
    }

    /** Respaldo JSON (version 2) con la cuenta y las tablas del usuario activo. */
    fun exportJson(origen: String = "android"): String {
        needUser(); load()
        // The exported password is the stored value from the account row, copied as is, so
        // restoring it on another device keeps the same login.
        val u = findUserById(userId) ?: error("No hay sesion.")
        val cuenta = JSONObject()
            .put("username", u.optString("Username"))
            .put("email", u.optString("Email"))
            .put("password", u.optString("Password"))
            .put("licenciaHuella", u.optString("LicenciaHuella"))
            .put("licenciaHasta", u.optString("LicenciaHasta"))
            .put("enPrueba", enPruebaDe(u))
            .put("mustChange", u.optBoolean("MustChange"))
        val tablasObj = JSONObject()
        val pack = userPack(userId)
        // A missing table is exported as an empty array, so the backup always lists every name in
        // `tablas`.
        for (t in tablas) tablasObj.put(t, pack.optJSONArray(t) ?: JSONArray())
        return JSONObject()
            .put("version", 2)
            .put("app", "gestion-legal")
            .put("fecha", Instant.now().toString())
            .put("origen", origen)
            .put("huella", huellaDeTablas(tablasObj))
            .put("cuenta", cuenta)
            .put("tablas", tablasObj)
            .toString(2)
    }

    // --- Huella de integridad ---

    fun huellaLocal(): String {
        // Uses the same input shape as exportJson. Comparing the result with a backup's "huella"
        // shows whether the local tables match it.
        needUser(); load()
        val tablasObj = JSONObject()
        val pack = userPack(userId)
        for (t in tablas) tablasObj.put(t, pack.optJSONArray(t) ?: JSONArray())
        return huellaDeTablas(tablasObj)
    }

    /**
     * Builds canonical text and hashes it. The text has one line per table name in `tablas` order,
     * then one "key=value" line per column of each row, with rows sorted by Id ("id" as fallback),
     * keys sorted ignoring case and written in lowercase. For example,
     * {"Id":3,"Monto":10.50,"Pagado":true} gives "id=3", "monto=10.5", "pagado=1". A null input
     * hashes just the table names. The result is 64 lowercase hex characters.
     */
    fun huellaDeTablas(tablasObj: JSONObject?): String {
        val sb = StringBuilder()
        val src = tablasObj ?: JSONObject()
        for (t in tablas) {
            sb.append(t).append('\n')
            val arr = src.optJSONArray(t) ?: JSONArray()
            val rows = mutableListOf<JSONObject>()
            for (i in 0 until arr.length()) rows.add(arr.getJSONObject(i))
            // sortBy is stable, so rows with the same Id, or with none (read as 0), keep their
            // array order.
            if (rows.size > 1) rows.sortBy { it.optInt("Id", it.optInt("id")) }
            for (row in rows) {
                val keys = row.keys().asSequence().toMutableList()
                keys.sortWith(String.CASE_INSENSITIVE_ORDER)
                for (k in keys)
                    // User id columns are left out, so the same data stored under different
                    // account Ids gives the same fingerprint.
                    if (!k.equals("usuario_id", true) && !k.equals("UsuarioId", true))
                        sb.append(k.lowercase()).append('=').append(canon(row.opt(k))).append('\n')
            }
        }
        val md = MessageDigest.getInstance("SHA-256").digest(sb.toString().toByteArray(Charsets.UTF_8))
        // Each byte becomes two hex digits; "%02x" on a Byte gives its unsigned two-digit form.
        return md.joinToString("") { "%02x".format(it) }
    }

    /**
     * Makes values equal across types. Null and JSONObject.NULL become "", booleans become 1 or 0,
     * and whole numbers lose their decimals, so 2, 2.0 and the string "2" all print as "2". Other
     * numbers keep six decimals with trailing zeros removed: 10.5 becomes "10.500000" and then
     * "10.5", while 0.1234567 becomes "0.123457". Locale.US keeps the decimal point a dot.
     */
    private fun canon(v: Any?): String {
        if (v == null || v == JSONObject.NULL) return ""
        return when (v) {
            is Boolean -> if (v) "1" else "0"
            is Number -> {
                val d = v.toDouble()
                if (kotlin.math.abs(d - Math.rint(d)) < 1e-9) Math.rint(d).toLong().toString()
                else "%.6f".format(Locale.US, d).trimEnd('0').trimEnd('.')
            }
            else -> v.toString()
        }
    }

    fun parseRespaldo(text: String): JSONObject {
        // Removes byte-order marks before trimming, so files saved with a BOM still start with
        // "{".
        var t = text.replace("\uFEFF", "").trim()
        val brace = t.indexOf('{')
        // Text in front of the first brace is dropped. When there is no brace, indexOf returns -1,
        // the text is kept, and the next check rejects it.
        if (brace > 0) t = t.substring(brace)
        if (t.isEmpty() || !t.startsWith("{"))
            throw IllegalStateException(
                "El archivo no es un JSON de Gestion Legal. Elija GestionLegal-respaldo.json " +
                    "(no una carpeta ni un acceso directo de Drive).",
            )
        // The markup test runs on the text that remains after the cut, so a page with a brace
        // somewhere is still recognised as HTML.
        if (t.contains("<html", ignoreCase = true) || t.contains("<!DOCTYPE", ignoreCase = true) ||
            t.contains("<HTML", ignoreCase = true)
        ) {
            throw IllegalStateException(
                "Google Drive no envio el JSON. En Drive: tres puntos del archivo > Descargar. " +
                    "Luego en la app elija el archivo desde Descargas.",
            )
        }
        val r = try {
            JSONObject(t)
        } catch (e: Exception) {
            throw IllegalStateException("No se pudo leer el respaldo: ${e.message}")
        }
        // A file with "cuenta" or "tablas" is taken as a backup. A whole base-local file (usuarios
        // plus datos) is converted into one. Anything else is rejected; every failure here is an
        // IllegalStateException whose message is meant for the user.
        return when {
            r.has("cuenta") || r.has("tablas") -> r
            r.has("usuarios") && r.has("datos") -> packDesdeBaseLocal(r)
            else -> throw IllegalStateException(
                "Ese JSON no es un respaldo de Gestion Legal (faltan cuenta y tablas).",
            )
        }
    }

    /** Usuario y Gmail del respaldo, sin aplicarlo. */
    fun peekCuenta(text: String): Pair<String, String>? = try {
        // Every parse failure becomes null instead of an exception. Both camelCase and PascalCase
        // keys are accepted, and a blank username gives null. For a converted base-local file this
        // is its first account.
        val r = parseRespaldo(text)
        val cuenta = r.optJSONObject("cuenta") ?: return null
        val u = cuenta.optString("username").ifBlank { cuenta.optString("Username") }
        val e = cuenta.optString("email").ifBlank { cuenta.optString("Email") }
        if (u.isBlank()) null else u to e
    } catch (_: Exception) {
        null
    }

    /**
     * Converts a full device file into the backup shape using only the first account and its table
     * pack. The pack's own "nextId" object comes along, but importJson ignores it because it reads
     * only the names in `tablas`.
     */
    private fun packDesdeBaseLocal(r: JSONObject): JSONObject {
        val usuarios = r.optJSONArray("usuarios") ?: error("El archivo no tiene usuarios.")
        if (usuarios.length() == 0) error("El archivo no tiene cuentas.")
        val u = usuarios.getJSONObject(0)
        val uid = u.optInt("Id")
        val datos = r.optJSONObject("datos") ?: JSONObject()
        val pack = datos.optJSONObject(uid.toString()) ?: datos.optJSONObject("$uid") ?: JSONObject()
        val cuenta = JSONObject()
            .put("username", u.optString("Username"))
            .put("email", u.optString("Email"))
            .put("password", u.optString("Password"))
            .put("licenciaHuella", u.optString("LicenciaHuella"))
            .put("licenciaHasta", u.optString("LicenciaHasta"))
            .put("enPrueba", enPruebaDe(u))
            .put("mustChange", u.optBoolean("MustChange"))
        return JSONObject()
            .put("version", 2)
            .put("app", "gestion-legal")
            .put("cuenta", cuenta)
            .put("tablas", pack)
    }

    /**
     * Parses the backup and then finds its account by username. An existing account is updated; a
     * missing one is created when that is allowed. Every table of the target user is then replaced
     * by the backup's rows, with normalized keys, and each id counter is set past the highest
     * imported Id. The whole file is saved once at the end.
     */
    fun importJson(text: String, crearCuentaSiFalta: Boolean) {
        val r = parseRespaldo(text)
        val cuenta = r.optJSONObject("cuenta")
        // Without a "tablas" object, table arrays are looked up directly at the top level of the
        // file.
        val tablasSrc = r.optJSONObject("tablas") ?: r
        load()
        var uid = userId
        // A backup without account data restores into the active session.
        if (cuenta != null && cuenta.length() > 0) {
            val uname = cuenta.optString("username").ifBlank { cuenta.optString("Username") }
            val u = findUser(uname)
            if (u == null) {
                // A new account may be created only when the caller allows it or a session is
                // already open.
                if (!crearCuentaSiFalta && uid == 0)
                    error("Inicie sesion o restaure este archivo en la pantalla de ingreso para crear la cuenta.")
                // The restored account gets a fresh local Id; the Id in the backup is not used.
                uid = nextRoot("nextUserId")
                usuarios().put(JSONObject()
                    .put("Id", uid).put("Username", uname)
                    .put("Email", first(cuenta, "email", "Email"))
                    .put("Password", first(cuenta, "password", "Password"))
                    .put("LicenciaHuella", first(cuenta, "licenciaHuella", "LicenciaHuella"))
                    .put("LicenciaHasta", first(cuenta, "licenciaHasta", "LicenciaHasta"))
                    .put("EnPrueba", enPruebaDesdeCuenta(cuenta, first(cuenta, "licenciaHuella", "LicenciaHuella")))
                    .put("MustChange", cuenta.optBoolean("mustChange") || cuenta.optBoolean("MustChange")))
                // The created account becomes the active session.
                userId = uid
            } else {
                uid = u.optInt("Id")
                u.put("Email", first(cuenta, "email", "Email"))
                // La contrasena del archivo solo vale para la cuenta de la sesion abierta.
                val p = first(cuenta, "password", "Password")
                if (p.isNotEmpty() && uid == userId) u.put("Password", p)
                val h = first(cuenta, "licenciaHuella", "LicenciaHuella")
                // The license value from the file always overwrites the stored one, even when it
                // is empty. An empty expiry date, by contrast, keeps the existing date.
                u.put("LicenciaHuella", h)
                val hasta = first(cuenta, "licenciaHasta", "LicenciaHasta")
                if (hasta.isNotEmpty()) u.put("LicenciaHasta", hasta)
                u.put("EnPrueba", enPruebaDesdeCuenta(cuenta, h))
            }
        }
        if (uid == 0)
            // Reached only when the backup has no account and no session is open.
            error("Inicie sesion antes de restaurar, o use un respaldo que incluya la cuenta.")
        ensureUserData(uid)
        // The tables of this pack are replaced completely, not merged with the existing rows.
        val pack = userPack(uid)
        // Los Abonos se reasignan a los Honorarios ya importados, emparejados por posicion.
        val honSrc = rowsOf(tablasSrc, "Honorarios")
        for (t in tablas) {
            val src = rowsOf(tablasSrc, t)
            val arr = JSONArray()
            var maxId = 0
            if (t == "Abonos") {
                val honDst = pack.optJSONArray("Honorarios") ?: JSONArray()
                val remap = HashMap<Int, Int>()
                // Only as many pairs as the shorter of the two arrays are mapped.
                val n = Math.min(honSrc.length(), honDst.length())
                for (i in 0 until n)
                    remap[honSrc.getJSONObject(i).optInt("Id", honSrc.getJSONObject(i).optInt("id"))] =
                        honDst.getJSONObject(i).optInt("Id")
                for (i in 0 until src.length()) {
                    val row = src.getJSONObject(i)
                    // A payment with neither key reads 0, and it is kept only if some source
                    // honorarium had Id 0.
                    val oldHon = row.optInt("HonorarioId", row.optInt("honorario_id"))
                    val newHon = remap[oldHon]
                    if (newHon != null) {
                        val fixed = normalizeRow(row).put("HonorarioId", newHon)
                        maxId = Math.max(maxId, fixed.optInt("Id"))
                        arr.put(fixed)
                    }
                }
            } else {
                for (i in 0 until src.length()) {
                    val row = normalizeRow(src.getJSONObject(i))
                    maxId = Math.max(maxId, row.optInt("Id"))
                    arr.put(row)
                }
            }
            pack.put(t, arr)
            // The next id is one past the highest Id imported. Ids 3 and 8 give 9, and an empty
            // table gives 1.
            nextIds(pack).put(t, maxId + 1)
        }
        save()
    }

    /**
     * Throws IllegalStateException when no session is open.
     */
    private fun needUser() { if (userId <= 0) error("No hay sesion local.") }

    /**
     * Parses the file into `root`. If parsing fails while nothing has been loaded yet, the file is
     * renamed with a timestamp, so the next save cannot overwrite it. If `root` already holds data
     * from an earlier load, the unreadable file stays in place and the in-memory tree is kept.
     */
    private fun load() {
        if (file.exists()) try {
            // A successful read replaces the whole tree, so in-memory changes not yet saved are
            // lost.
            root = JSONObject(file.readText(Charsets.UTF_8)); return
        } catch (_: Exception) {
            // Sin nada cargado, el archivo que no se puede leer se aparta para que el siguiente
            // guardado no lo sobrescriba.
            if (root.optJSONArray("usuarios") == null)
                file.renameTo(File(file.parentFile, "base-local-danado-${System.currentTimeMillis()}.json"))
        }
        if (root.optJSONArray("usuarios") == null)
            // Applies when there is no file, or it could not be read and nothing was loaded
            // before. It starts an empty store whose first user Id will be 1.
            root = JSONObject().put("nextUserId", 1).put("usuarios", JSONArray()).put("datos", JSONObject())
    }

    private fun save() {
        // Rewrites the whole tree on every save.
        file.writeText(root.toString(), Charsets.UTF_8)
    }

    private fun usuarios(): JSONArray {
        // Adds the array if it is missing, so callers always get a live array they can change in
        // place.
        if (!root.has("usuarios")) root.put("usuarios", JSONArray())
        return root.getJSONArray("usuarios")
    }

    private fun datos(): JSONObject {
        // Same on-demand creation for the per-user packs.
        if (!root.has("datos")) root.put("datos", JSONObject())
        return root.getJSONObject("datos")
    }

    /**
     * Creates a full empty pack for a new Id. For an existing pack it only adds missing tables and
     * counters, so rows already stored are never touched.
     */
    private fun ensureUserData(id: Int) {
        val key = id.toString()
        if (!datos().has(key)) {
            val p = JSONObject()
            val ni = JSONObject()
            for (t in tablas) { p.put(t, JSONArray()); ni.put(t, 1) }
            p.put("nextId", ni)
            datos().put(key, p)
        } else {
            val p = datos().getJSONObject(key)
            val ni = nextIds(p)
            for (t in tablas) {
                if (!p.has(t)) p.put(t, JSONArray())
                if (!ni.has(t)) ni.put(t, 1)
            }
        }
    }

    private fun userPack(id: Int): JSONObject {
        ensureUserData(id)
        // Goes through ensureUserData, so every name in `tablas` is present in the pack it
        // returns.
        return datos().getJSONObject(id.toString())
    }

    private fun nextIds(pack: JSONObject): JSONObject {
        // Creates the counter object on demand, for packs that lack one.
        if (!pack.has("nextId")) pack.put("nextId", JSONObject())
        return pack.getJSONObject("nextId")
    }

    private fun nextRoot(key: String): Int {
        // Returns the stored counter (1 when missing) and stores the next value. For example,
        // nextUserId 4 returns 4 and leaves 5.
        val v = root.optInt(key, 1)
        root.put(key, v + 1)
        return v
    }

    private fun nextRowId(pack: JSONObject, table: String): Int {
        val ni = nextIds(pack)
        // Same counter pattern for each table within one user's pack.
        val v = ni.optInt(table, 1)
        ni.put(table, v + 1)
        return v
    }

    private fun findUser(username: String): JSONObject? {
        for (i in 0 until usuarios().length()) {
            val u = usuarios().getJSONObject(i)
            // Names are compared ignoring case, and the first match is returned.
            if (u.optString("Username").equals(username, true)) return u
        }
        return null
    }

    private fun findUserById(id: Int): JSONObject? {
        for (i in 0 until usuarios().length()) {
            val u = usuarios().getJSONObject(i)
            if (u.optInt("Id") == id) return u
        }
        return null
    }

    private fun list(table: String): JSONArray {
        // Always uses the active user's pack. An unknown table name gets an empty array added in
        // memory, which is written to the file only if a later save happens.
        val p = userPack(userId)
        if (!p.has(table)) p.put(table, JSONArray())
        return p.getJSONArray(table)
    }

    // --- SELECT ------------------------------------------------------------

    private fun runSelect(sql: String, args: List<Any?>): JSONArray {
        // The pattern captures DISTINCT, the column list, one table, an optional WHERE and an
        // optional ORDER BY. Anything else, such as a JOIN, fails to match and throws. WHERE
        // arguments start at index 0.
        val m = reSelect.matchEntire(sql) ?: error("Consulta no soportada.")
        val distinct = m.groupValues[1].isNotBlank()
        val selectRaw = m.groupValues[2].trim()
        val table = m.groupValues[3].trim()
        val where = m.groupValues[4].trim()
        val orderBy = m.groupValues[5].trim()
        val src = list(table)
        val rows = mutableListOf<JSONObject>()
        for (i in 0 until src.length()) {
            val r = src.getJSONObject(i)
            if (where.isEmpty() || matchWhere(r, where, args, 0)) rows.add(r)
        }
        // Sorting happens before projection, so ORDER BY may use columns that are not selected.
        if (orderBy.isNotEmpty()) rows.sortWith { a, b -> compareOrder(a, b, orderBy) }

        // null = todas las columnas ("*").
        val cols = if (selectRaw == "*") null else selectRaw.split(",").map { it.trim() }

        val seen = HashSet<String>()
        val out = JSONArray()
        for (r in rows) {
            // DISTINCT takes effect only with exactly one named column, compared by its string
            // value. With "*" or several columns every row passes.
            if (distinct && cols != null && cols.size == 1 && !seen.add(r.optString(cols[0]))) continue
            if (cols == null) {
                // Round-trips through a string, so changes to returned rows cannot reach the
                // stored ones.
                out.put(JSONObject(r.toString()))
                continue
            }
            val outRow = JSONObject()
            // A missing column comes back as null from opt, and org.json's put with null removes
            // the key, so the output row simply lacks that column.
            for (c in cols) outRow.put(c, r.opt(c))
            out.put(outRow)
        }
        return out
    }

    // --- INSERT / UPDATE / DELETE -----------------------------------------

    private fun runChange(sql: String, args: List<Any?>): Int {
        // Picks the handler from the first keyword, ignoring case. Anything other than insert,
        // update or delete throws.
        val s = sql.lowercase(Locale.US)
        return when {
            s.startsWith("insert") -> runInsert(sql, args)
            s.startsWith("update") -> runUpdate(sql, args)
            s.startsWith("delete") -> runDelete(sql, args)
            else -> error("Cambio no soportado.")
        }
    }

    /**
     * Supports two forms. The first is "insert into T (cols) select exprs from S where ...", which
     * copies the first matching row of S. A bare column name in exprs copies that value, and "?"
     * takes the next argument. "?" arguments in the select list come first; the WHERE arguments
     * start after them. Example: "insert into Abonos (HonorarioId, Monto) select Id, ? from
     * Honorarios where Id = ?" with [500, 7] matches on args[1]=7, sets Monto 500 and copies Id
     * into HonorarioId. It returns 0 when no row matches.
     */
    private fun runInsert(sql: String, args: List<Any?>): Int {
        val qs = Regex(
            """^insert\s+into\s+([A-Za-z_]+)\s*\(([^)]+)\)\s*select\s+(.+?)\s+from\s+([A-Za-z_]+)\s+where\s+(.+)\s*$""",
            RegexOption.IGNORE_CASE,
        ).matchEntire(sql)
        if (qs != null) {
            val destino = qs.groupValues[1].trim()
            val cols = qs.groupValues[2].split(",").map { it.trim() }
            val selExprs = qs.groupValues[3].split(",").map { it.trim() }
            val table = qs.groupValues[4].trim()
            val where = qs.groupValues[5].trim()
            val paramCols = selExprs.count { it == "?" }
            val src = list(table)
            var found: JSONObject? = null
            for (i in 0 until src.length()) {
                val r = src.getJSONObject(i)
                if (matchWhere(r, where, args, paramCols)) { found = r; break }
            }
            val original = found ?: return 0
            val row = JSONObject()
            var ai = 0
            for (j in cols.indices) {
                // A column with no matching select expression is filled from the next argument.
                val expr = selExprs.getOrNull(j) ?: "?"
                if (expr == "?") { row.put(cols[j], jsonVal(args.getOrNull(ai))); ai++ }
                else row.put(cols[j], original.opt(expr))
            }
            return addRow(destino, row)
        }
        // The second form is "insert into T (cols) values (...)". The values list itself is never
        // read: argument j goes to column j, so "(Nombre, Monto) values (?, ?)" with ["A", 5]
        // stores Nombre "A" and Monto 5.
        val mins = Regex(
            """^insert\s+into\s+([A-Za-z_]+)\s*\(([^)]+)\)\s*values\s*\(([^)]+)\)\s*$""",
            RegexOption.IGNORE_CASE,
        ).matchEntire(sql) ?: error("INSERT no soportado.")
        val table = mins.groupValues[1].trim()
        val cols = mins.groupValues[2].split(",").map { it.trim() }
        val row = JSONObject()
        for (j in cols.indices) row.put(cols[j], jsonVal(args.getOrNull(j)))
        return addRow(table, row)
    }

    /**
     * A non-zero "Id" in the row is kept; otherwise one is taken from the table counter. The
     * counter is then raised past the Id used, so with a counter of 5 an explicit Id 9 leaves 10.
     * It returns the Id.
     */
    private fun addRow(table: String, row: JSONObject): Int {
        val p = userPack(userId)
        val id = if (row.has("Id") && row.optInt("Id") != 0) row.optInt("Id")
        else nextRowId(p, table)
        row.put("Id", id)
        val ni = nextIds(p)
        if (ni.optInt(table, 1) <= id) ni.put(table, id + 1)
        list(table).put(row)
        return id
    }

    /**
     * Arguments 0 to k-1 go, in order, to the k SET columns, and whatever follows "=" in each
     * clause is ignored. WHERE arguments start at index k. Example: "update Tareas set Estado = ?,
     * Nota = ? where Id = ?" with [x, y, 7] changes rows whose Id is 7 and returns how many
     * changed.
     */
    private fun runUpdate(sql: String, args: List<Any?>): Int {
        val mn = Regex(
            """^update\s+([A-Za-z_]+)\s+set\s+(.+?)\s+where\s+(.+)\s*$""",
            RegexOption.IGNORE_CASE,
        ).matchEntire(sql) ?: error("UPDATE no soportado.")
        val table = mn.groupValues[1].trim()
        // Clauses are split on every comma, so SET values must come only from arguments, not from
        // literals containing commas.
        val sets = mn.groupValues[2].split(",").map { it.trim() }
        val where = mn.groupValues[3].trim()
        val whereStart = sets.size
        val src = list(table)
        var count = 0
        for (i in 0 until src.length()) {
            val r = src.getJSONObject(i)
            if (matchWhere(r, where, args, whereStart)) {
                for (j in sets.indices) {
                    val col = sets[j].split("=")[0].trim()
                    r.put(col, jsonVal(args.getOrNull(j)))
                }
                count++
            }
        }
        return count
    }

    /**
     * Without WHERE every row of the table is removed. Kept rows are written back as a new array,
     * and the return value is 0 whatever was deleted.
     */
    private fun runDelete(sql: String, args: List<Any?>): Int {
        val md = Regex(
            """^delete\s+from\s+([A-Za-z_]+)\s*(?:where\s+(.+))?\s*$""",
            RegexOption.IGNORE_CASE,
        ).matchEntire(sql) ?: error("DELETE no soportado.")
        val table = md.groupValues[1].trim()
        val where = md.groupValues[2].trim()
        val src = list(table)
        val keep = JSONArray()
        for (i in 0 until src.length()) {
            val r = src.getJSONObject(i)
            val del = where.isEmpty() || matchWhere(r, where, args, 0)
            if (!del) keep.put(r)
        }
        userPack(userId).put(table, keep)
        return 0
    }

    // --- WHERE -------------------------------------------------------------

    // Basta con que se cumpla uno de los predicados.
    private fun matchWhere(row: JSONObject, where: String, args: List<Any?>, argStart: Int): Boolean {
        // Only OR is recognised as a connective. Predicate i is checked against argument
        // argStart+i, and the row matches when any predicate holds. A predicate containing AND
        // fits neither pattern in matchPred and counts as false.
        val preds = where.split(Regex("""\s+OR\s+""", RegexOption.IGNORE_CASE))
        var any = false
        preds.forEachIndexed { i, raw ->
            if (matchPred(row, raw.trim(), args.getOrNull(argStart + i))) any = true
        }
        return any
    }

    /**
     * Accepts only "col LIKE ?" and "col = ?"; any other shape is false. Equality holds on exact
     * text, on text ignoring case, or on numeric value, so a stored 7 matches the argument "7.0"
     * through the numeric check. A null argument compares as "", and so does a missing column.
     */
    private fun matchPred(row: JSONObject, pred: String, arg: Any?): Boolean {
        val likeRe = Regex("""^([A-Za-z_]+)\s+LIKE\s+\?$""", RegexOption.IGNORE_CASE)
        val str = arg?.toString() ?: ""
        likeRe.matchEntire(pred)?.let {
            val v = row.optString(it.groupValues[1])
            return likeMatch(v, str)
        }
        val eqRe = Regex("""^([A-Za-z_]+)\s*=\s*\?$""", RegexOption.IGNORE_CASE)
        val eq = eqRe.matchEntire(pred) ?: return false
        val rv = row.opt(eq.groupValues[1])
        if ((rv?.toString() ?: "") == str || (rv?.toString() ?: "").equals(str, true)) return true
        val a = sortNumber(rv); val b = sortNumber(arg)
        return a != null && b != null && a == b
    }

    private fun likeMatch(value: String, pattern: String): Boolean {
        // Every "%" is removed wherever it appears and the rest is searched as a substring,
        // ignoring case. "ab%cd" therefore looks for "abcd", and "_" has no special meaning. A
        // pattern that is empty or all "%" matches every row.
        val core = pattern.replace("%", "")
        if (core.isEmpty()) return true
        return value.contains(core, ignoreCase = true)
    }

    // --- ORDER BY ----------------------------------------------------------

    private fun compareOrder(a: JSONObject, b: JSONObject, order: String): Int {
        // Walks the comma-separated keys, each with an optional ASC or DESC suffix, and returns
        // the first comparison that is not zero. Two values that both parse as numbers are
        // compared numerically, so "10" sorts after "9". Otherwise they are compared as text
        // ignoring case, with missing values read as "". For "Fecha DESC, Id", ties on Fecha fall
        // back to Id ascending.
        for (part in order.split(",")) {
            val seg = part.trim()
            val desc = seg.endsWith(" DESC", true)
            val col = if (desc) seg.dropLast(5).trim()
            else if (seg.endsWith(" ASC", true)) seg.dropLast(4).trim()
            else seg
            val av = a.opt(col)
            val bv = b.opt(col)
            val cmp = if (sortNumber(av) != null && sortNumber(bv) != null)
                sortNumber(av)!!.compareTo(sortNumber(bv)!!)
            else
                (av?.toString() ?: "").compareTo(bv?.toString() ?: "", ignoreCase = true)
            if (cmp != 0) return if (desc) -cmp else cmp
        }
        return 0
    }

    // --- Importacion ------------------------------------------------------

    private fun rowsOf(src: JSONObject, name: String): JSONArray {
        // Tries the exact table name first, then its snake_case form. "ArchivoFenecido" becomes
        // "archivo_fenecido" and "Casos" becomes "casos". If neither key is present the result is
        // an empty array.
        if (src.has(name)) return src.optJSONArray(name) ?: JSONArray()
        val snake = name.replace(Regex("([a-z])([A-Z])"), "$1_$2").lowercase()
        return if (src.has(snake)) src.optJSONArray(snake) ?: JSONArray() else JSONArray()
    }

    /**
     * Copies a row without its user id columns and with keys converted to PascalCase.
     * "honorario_id" becomes "HonorarioId" and "id" becomes "Id".
     */
    private fun normalizeRow(src: JSONObject): JSONObject {
        val dst = JSONObject()
        for (k in src.keys()) {
            if (k.equals("usuario_id", true) || k.equals("UsuarioId", true)) continue
            dst.put(toPascal(k), src.opt(k))
        }
        // Runs after conversion, so Id is set to 0 only when no key turned into "Id".
        if (!dst.has("Id")) dst.put("Id", src.optInt("Id"))
        return dst
    }

    /**
     * Only first letters are uppercased and the rest of each part is kept, so "fecha_limite"
     * becomes "FechaLimite". Empty segments from doubled underscores are dropped.
     */
    private fun toPascal(ident: String): String =
        if (ident.contains('_'))
            ident.split('_').filter { it.isNotEmpty() }
                .joinToString("") { p -> if (p.isEmpty()) "" else p[0].uppercase() + p.substring(1) }
        else if (ident.isEmpty()) "" else ident[0].uppercase() + ident.substring(1)

    /**
     * A missing row counts as trial. Otherwise the PascalCase flag wins over the camelCase one,
     * and with neither present an empty license value means trial.
     */
    private fun enPruebaDe(row: JSONObject?): Boolean {
        if (row == null) return true
        if (row.has("EnPrueba")) return row.optBoolean("EnPrueba")
        if (row.has("enPrueba")) return row.optBoolean("enPrueba")
        return row.optString("LicenciaHuella").isEmpty()
    }

    /**
     * Checks the camelCase key before the PascalCase one; with neither present, an empty license
     * value means trial.
     */
    private fun enPruebaDesdeCuenta(cuenta: JSONObject, huella: String): Boolean {
        if (cuenta.has("enPrueba")) return cuenta.optBoolean("enPrueba")
        if (cuenta.has("EnPrueba")) return cuenta.optBoolean("EnPrueba")
        return huella.isEmpty()
    }

    /**
     * An empty string counts as missing, so the second key is tried. If both are absent the result
     * is "".
     */
    private fun first(d: JSONObject, a: String, b: String): String {
        val s = d.optString(a)
        if (s.isNotEmpty()) return s
        return d.optString(b)
    }

    /**
     * Turns null into "" so that JSONObject.put keeps the column instead of removing it.
     */
    private fun jsonVal(v: Any?): Any = v ?: ""
    /**
     * Numbers and numeric strings give a Double. Everything else, including booleans, gives null,
     * which sends comparisons to the text path.
     */
    private fun sortNumber(v: Any?): Double? = when (v) {
        is Number -> v.toDouble()
        is String -> v.toDoubleOrNull()
        else -> null
    }

    /**
     * Builds 8 characters, each taken from one SecureRandom byte modulo the 32-letter alphabet.
     */
    private fun nuevoTemporal(): String {
        val raw = ByteArray(8)
        SecureRandom().nextBytes(raw)
        val alfabeto = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
        return CharArray(8) { alfabeto[(raw[it].toInt() and 0xFF) % alfabeto.length] }.concatToString()
    }
}
