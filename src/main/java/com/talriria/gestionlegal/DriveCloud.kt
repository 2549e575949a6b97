/*
 * Backs up and restores one JSON document in the user's Google Drive, and signs the user in with a
 * browser-based OAuth flow. `descargar` and `subir` both go through `conToken`, which gets an
 * access token from `tokenAcceso`. That token is the cached one while it is valid; otherwise it is
 * refreshed or obtained through the interactive `autorizar` flow. Tokens are stored per normalized
 * Gmail address in one private SharedPreferences file. All HTTP goes through one lazily built
 * OkHttp client. Its DNS prefers system IPv4 answers and falls back to DNS over HTTPS. Every call
 * here is blocking and must run off the main thread.
 */
package com.talriria.gestionlegal

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.util.Base64
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.Inet4Address
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URLDecoder
import java.net.UnknownHostException
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.concurrent.TimeUnit
import okhttp3.Dns
import okhttp3.FormBody
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.dnsoverhttps.DnsOverHttps
import org.json.JSONObject

object DriveCloud {
    /**
     * The exact name that `buscarId` searches for and `crear` gives the backup; renaming it makes
     * any existing backup invisible to this code.
     */
    const val FILE_NAME = "GestionLegal-respaldo.json"
    private const val PREFS = "gestionlegal-drive"
    private val jsonType = "application/json; charset=utf-8".toMediaType()

    /**
     * Built on first use, so the DNS-over-HTTPS setup in `crearHttp` costs nothing until the first
     * Drive or OAuth request.
     */
    private val http: OkHttpClient by lazy { crearHttp() }
    /**
     * The email scope is needed because `emailDeToken` reads userinfo to check which account
     * granted access.
     */
    private const val SCOPE =
        "https://www.googleapis.com/auth/drive.file " +
        "https://www.googleapis.com/auth/userinfo.email"

    private fun crearHttp(): OkHttpClient {
        // This short-timeout client is used only by the DNS-over-HTTPS resolver to send its own
        // queries.
        val bootstrap = OkHttpClient.Builder()
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .build()
        // The bootstrap hosts are fixed addresses, so reaching the DoH endpoint does not itself
        // depend on system DNS; `includeIPv6(false)` makes it return only IPv4 answers.
        val doh = DnsOverHttps.Builder().client(bootstrap)
            .url("https://dns.google/dns-query".toHttpUrl())
            .includeIPv6(false)
            .bootstrapDnsHosts(
                InetAddress.getByAddress(byteArrayOf(8, 8, 8, 8)),
                InetAddress.getByAddress(byteArrayOf(8, 8, 4, 4)),
                InetAddress.getByAddress(byteArrayOf(0x20, 0x01, 0x48, 0x60, 0x48, 0x60, 0, 0, 0, 0, 0, 0, 0, 0, 0x88.toByte(), 0x88.toByte()))
            )
            .build()
        // Prefiere las IPv4 del DNS del sistema; si el sistema no resuelve el host, consulta DNS sobre HTTPS.
        val dns = object : Dns {
            override fun lookup(hostname: String): List<InetAddress> = try {
                val todas = Dns.SYSTEM.lookup(hostname)
                val ipv4 = todas.filterIsInstance<Inet4Address>()
                // If the system returns only IPv6 addresses, they are kept rather than returning
                // an empty list.
                if (ipv4.isNotEmpty()) ipv4 else todas
            } catch (ex: UnknownHostException) {
                // Only `UnknownHostException` triggers the fallback; any other lookup failure
                // propagates unchanged.
                doh.lookup(hostname)
            }
        }
        return OkHttpClient.Builder()
            .dns(dns)
            .retryOnConnectionFailure(true)
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(120, TimeUnit.SECONDS)
            .writeTimeout(120, TimeUnit.SECONDS)
            .build()
    }

    // Traduce los fallos de resolucion de nombres a un mensaje entendible para el usuario.
    private fun redGoogle(ex: Exception): Exception {
        val msg = ex.message.orEmpty()
        // Any exception that is not a name-resolution failure is returned as is, so HTTP error
        // messages keep their response body for `tokenMuerto` to inspect.
        if (ex !is UnknownHostException &&
            !msg.contains("Unable to resolve host", true) &&
            !msg.contains("No address associated", true)
        ) return ex
        return IllegalStateException("El telefono no resolvio Google (DNS). Active Wi\u2011Fi o datos, desactive DNS privado si lo usa, y pulse Actualizar otra vez.")
    }

    /**
     * Returns null when no token can be obtained or no backup file exists; otherwise returns the
     * raw file content.
     */
    fun descargar(ctx: Context, gmail: String, autorizar: Boolean): String? = conToken(ctx, gmail, autorizar) { token ->
        buscarId(token)?.let { get("https://www.googleapis.com/drive/v3/files/${Uri.encode(it)}?alt=media", token) }
    }

    fun subir(ctx: Context, gmail: String, contenido: String) {
        // The lambda returns the token only so the result is non-null on success; null from
        // `conToken` therefore means authorization did not happen.
        val ok = conToken(ctx, gmail, true) { token ->
            val id = buscarId(token)
            // When no file with the backup name is found, a new one is created; otherwise the
            // content of the first match is replaced.
            if (id.isNullOrBlank()) crear(token, contenido) else actualizar(token, id, contenido)
            token
        }
        if (ok == null) throw IllegalStateException("No se autorizo Google Drive.")
    }

    /**
     * Runs `trabajo` at most twice. If it fails with an auth-looking error, the stored tokens are
     * erased and a fresh token is fetched once. When `autorizar` is false, that fresh fetch can
     * only return null, because no refresh token is left.
     */
    private fun conToken(ctx: Context, gmail: String, autorizar: Boolean, trabajo: (String) -> String?): String? {
        val token = tokenAcceso(ctx, gmail, autorizar) ?: return null
        return try {
            trabajo(token)
        } catch (ex: Exception) {
            if (tokenMuerto(ex)) {
                borrarTokens(gmail)
                val nuevo = tokenAcceso(ctx, gmail, autorizar) ?: return null
                trabajo(nuevo)
            } else throw ex
        }
    }

    fun hayToken(gmail: String): Boolean {
        // Only checks that a refresh token is stored, not that Google still accepts it.
        return !prefs().getString(key("refresh", gmail), "").orEmpty().isBlank()
    }

    /**
     * Tries three sources in order: a cached access token whose expiry is still ahead, then a
     * refresh, then the interactive flow. The interactive flow runs only when `autorizar` is true
     * and a hosting Activity can be found in `ctx`.
     */
    private fun tokenAcceso(ctx: Context, gmail: String, autorizar: Boolean): String? {
        val email = LicenseLocal.normalizarEmail(gmail)
        if (email.isBlank()) return null
        val access = prefs().getString(key("access", email), "").orEmpty()
        val refresh = prefs().getString(key("refresh", email), "").orEmpty()
        val exp = prefs().getLong(key("exp", email), 0)

        if (access.isNotBlank() && exp > System.currentTimeMillis()) return access

        if (refresh.isNotBlank()) {
            try {
                return refrescar(email, refresh)
            } catch (ex: Exception) {
                // A network or other non-auth failure keeps the stored tokens. It is rethrown for
                // interactive callers and turned into null for silent ones.
                if (!tokenMuerto(ex)) {
                    if (autorizar) throw ex
                    return null
                }
                // El refresh token ya no sirve: hay que autorizar de nuevo.
                borrarTokens(email)
                if (!autorizar) return null
            }
        }

        if (!autorizar) return null
        val activity = activityOf(ctx) ?: throw IllegalStateException("Abra Gestion Legal para autorizar Google Drive.")
        return autorizar(activity, email)
    }

    private fun autorizar(activity: Activity, gmail: String): String {
        val (clientId, clientSecret) = leerCliente()
        // Port 0 lets the OS pick a free port; the loopback redirect URI must carry that exact
        // port, and the token exchange later repeats it.
        val server = ServerSocket(0)
        server.reuseAddress = true
        val redirectUri = "http://127.0.0.1:${server.localPort}/"
        // PKCE: 32 random bytes give a 43-character verifier. Its SHA-256 hash, also 32 bytes,
        // gives a 43-character challenge. Only the challenge goes to the browser; the verifier is
        // sent later with the code.
        val verifier = b64url(aleatorio(32))
        val challenge = b64url(sha256(verifier.toByteArray(Charsets.US_ASCII)))
        val url = google("https://accounts.google.com/o/oauth2/v2/auth?client_id=${Uri.encode(clientId)}" +
            "&redirect_uri=${Uri.encode(redirectUri)}&response_type=code&scope=${Uri.encode(SCOPE)}" +
            "&access_type=offline&code_challenge=${Uri.encode(challenge)}&code_challenge_method=S256" +
            "&login_hint=${Uri.encode(gmail)}&prompt=consent")
        var code: String? = null
        var error: String? = null
        // Accepts exactly one connection, waiting up to 180 seconds, and reads only the HTTP
        // request line. It answers with a fixed page so the browser shows something, then closes
        // both sockets in every case.
        val thread = Thread {
            var socket: Socket? = null
            try {
                server.soTimeout = 180000
                socket = server.accept()
                socket.soTimeout = 15000
                val line = BufferedReader(InputStreamReader(socket.getInputStream(), Charsets.UTF_8)).readLine().orEmpty()
                val body = "<!doctype html><html><body style='font-family:sans-serif;padding:24px'>Ya puede volver a Gestion Legal.</body></html>"
                val response = "HTTP/1.1 200 OK\r\nContent-Type: text/html; charset=utf-8\r\nConnection: close\r\nContent-Length: ${body.toByteArray().size}\r\n\r\n$body"
                socket.getOutputStream().write(response.toByteArray())
                socket.close()
                // For a request line such as `GET /?code=4%2Fabc&scope=x HTTP/1.1`, this keeps
                // `code=4%2Fabc&scope=x`, from which `param` decodes the code `4/abc`.
                val query = line.substringAfter(' ', "").substringBefore(' ').substringAfter('?', "")
                code = param(query, "code")
                error = param(query, "error")
            } catch (ex: Exception) {
                // A timeout or socket failure is reported as an error; it only matters if no code
                // was received.
                error = ex.message ?: "tiempo agotado"
            } finally {
                try { socket?.close() } catch (_: Exception) {}
                try { server.close() } catch (_: Exception) {}
            }
        }
        thread.start()
        activity.runOnUiThread { activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
        // Blocks the caller until the redirect arrives or the accept timeout ends, so the caller
        // must not be the UI thread that opens the browser.
        thread.join()
        if (!error.isNullOrBlank() && code.isNullOrBlank()) throw IllegalStateException("No se autorizo Google Drive. $error")
        if (code.isNullOrBlank()) throw IllegalStateException("No se autorizo Google Drive. Use el Gmail $gmail.")

        val form = FormBody.Builder()
            .add("client_id", clientId)
            .add("client_secret", clientSecret)
            .add("code", code!!)
            .add("code_verifier", verifier)
            .add("grant_type", "authorization_code")
            .add("redirect_uri", redirectUri)
            .build()
        val json = postForm("https://oauth2.googleapis.com/token", form)
        val access = json.optString("access_token")
        // If Google returns no new refresh token, any one already stored for this Gmail is reused;
        // without either, authorization fails.
        val refresh = json.optString("refresh_token").ifBlank { prefs().getString(key("refresh", gmail), "").orEmpty() }
        if (access.isBlank() || refresh.isBlank()) throw IllegalStateException("Google no devolvio tokens de Drive.")
        val tokenEmail = emailDeToken(access)
        // `tokenAcceso` has already normalized `gmail`, and `emailDeToken` normalizes its result,
        // so the comparison is between normalized addresses. Tokens from a different account are
        // rejected before anything is saved.
        if (!tokenEmail.equals(gmail, true)) throw IllegalStateException("Debe autorizar con el Gmail de la cuenta (${gmail}), no con $tokenEmail.")
        guardar(gmail, access, refresh, json.optInt("expires_in"))
        return access
    }

    private fun refrescar(gmail: String, refresh: String): String {
        val oauth = leerCliente()
        val form = FormBody.Builder()
            .add("client_id", oauth.first)
            .add("client_secret", oauth.second)
            .add("refresh_token", refresh)
            .add("grant_type", "refresh_token")
            .build()
        val json = postForm("https://oauth2.googleapis.com/token", form)
        val access = json.optString("access_token")
        if (access.isBlank()) throw IllegalStateException("No se pudo renovar el acceso a Google Drive.")
        // Si la respuesta no trae un refresh_token nuevo, se conserva el vigente.
        val refreshNew = json.optString("refresh_token").ifBlank { refresh }
        guardar(gmail, access, refreshNew, json.optInt("expires_in"))
        return access
    }

    /**
     * Treats an error as a lost or insufficient grant only by matching text in its message. That
     * text is the response body that `get` and `postForm` put into their exceptions, such as an
     * `invalid_grant` from the token endpoint or a JSON `code` of 401 from Drive.
     */
    private fun tokenMuerto(ex: Exception): Boolean {
        val msg = ex.message.orEmpty()
        return msg.contains("invalid_grant", true) || msg.contains("invalid_token", true) ||
            msg.contains("unauthorized", true) || msg.contains("invalid_client", true) ||
            msg.contains("invalid credentials", true) || msg.contains("unauthenticated", true) ||
            msg.contains("insufficient", true) || msg.contains("ACCESS_TOKEN_SCOPE_INSUFFICIENT", true) ||
            msg.contains("\"code\": 401") || msg.contains("\"code\":401")
    }

    private fun borrarTokens(gmail: String) {
        val email = LicenseLocal.normalizarEmail(gmail)
        prefs().edit().remove(key("access", email)).remove(key("refresh", email)).remove(key("exp", email)).apply()
    }

    private fun emailDeToken(access: String): String {
        val json = JSONObject(get("https://www.googleapis.com/oauth2/v2/userinfo", access))
        return LicenseLocal.normalizarEmail(json.optString("email"))
    }

    /**
     * The query matches files with the backup name that are not in the trash. At most 10 are
     * listed and only the first id is used.
     */
    private fun buscarId(token: String): String? {
        val q = Uri.encode("name = '${FILE_NAME}' and trashed = false")
        val url = "https://www.googleapis.com/drive/v3/files?spaces=drive&pageSize=10&fields=files(id,name)&q=$q"
        val json = JSONObject(get(url, token))
        val files = json.optJSONArray("files") ?: return null
        if (files.length() == 0) return null
        return files.getJSONObject(0).optString("id").ifBlank { null }
    }

    private fun crear(token: String, contenido: String) {
        val metadata = JSONObject().put("name", FILE_NAME).put("mimeType", "application/json").toString()
        // The multipart upload sends the metadata part first and the content second; Drive reads
        // the name and type from the first part.
        val body = MultipartBody.Builder().setType("multipart/related".toMediaType())
            .addPart(metadata.toRequestBody(jsonType))
            .addPart(contenido.toRequestBody(jsonType)).build()
        val request = Request.Builder()
            .url(google("https://www.googleapis.com/upload/drive/v3/files?uploadType=multipart"))
            .header("Authorization", "Bearer $token")
            .post(body)
            .build()
        try {
            http.newCall(request).execute().use { response ->
                val raw = response.body?.string().orEmpty()
                if (!response.isSuccessful) throw IllegalStateException("No se pudo crear el respaldo en Drive. $raw")
            }
        } catch (ex: Exception) { throw redGoogle(ex) }
    }

    private fun actualizar(token: String, id: String, contenido: String) {
        // A media-only PATCH replaces the file's content and leaves its name and metadata
        // unchanged.
        val request = Request.Builder()
            .url(google("https://www.googleapis.com/upload/drive/v3/files/${Uri.encode(id)}?uploadType=media"))
            .header("Authorization", "Bearer $token")
            .patch(contenido.toRequestBody(jsonType))
            .build()
        try {
            http.newCall(request).execute().use { response ->
                val raw = response.body?.string().orEmpty()
                if (!response.isSuccessful) throw IllegalStateException("No se pudo actualizar el respaldo en Drive. $raw")
            }
        } catch (ex: Exception) { throw redGoogle(ex) }
    }

    private fun get(url: String, token: String): String {
        val request = Request.Builder().url(google(url)).header("Authorization", "Bearer $token").get().build()
        return try {
            // Non-success responses throw with the body text included. The outer catch passes that
            // exception through `redGoogle`, which leaves it unchanged unless it looks like a DNS
            // failure.
            http.newCall(request).execute().use { response ->
                val raw = response.body?.string().orEmpty()
                if (!response.isSuccessful) throw IllegalStateException("Error al leer Google Drive. $raw")
                raw
            }
        } catch (ex: Exception) { throw redGoogle(ex) }
    }

    private fun postForm(url: String, body: FormBody): JSONObject {
        val request = Request.Builder().url(google(url)).post(body).build()
        return try {
            http.newCall(request).execute().use { response ->
                val raw = response.body?.string().orEmpty()
                // The body of a token endpoint error carries codes such as `invalid_grant`, which
                // `tokenMuerto` relies on.
                if (!response.isSuccessful) throw IllegalStateException("Error de autorizacion de Google. $raw")
                JSONObject(raw)
            }
        } catch (ex: Exception) { throw redGoogle(ex) }
    }

    private fun leerCliente(): Pair<String, String> {
        val raw = GestionApp.instance.assets.open("google-oauth.json").use { it.readBytes().toString(Charsets.UTF_8) }
        val root = JSONObject(raw)
        // Accepts client files whose credentials are wrapped in `installed` or `web`, or placed at
        // the top level.
        val json = if (root.has("installed")) root.getJSONObject("installed") else if (root.has("web")) root.getJSONObject("web") else root
        val id = json.optString("client_id")
        val secret = json.optString("client_secret")
        if (id.isBlank() || secret.isBlank()) throw IllegalStateException("Falta el cliente de Google Drive.")
        return id to secret
    }

    private fun guardar(gmail: String, access: String, refresh: String, expiresIn: Int = 3500) {
        // One minute is taken off the stated lifetime, so `expires_in` of 3599 is stored as 3539
        // seconds from now. A missing value reads as 0 and falls back to 3500 seconds.
        val segundos = if (expiresIn > 60) expiresIn - 60 else 3500
        prefs().edit()
            .putString(key("access", gmail), access)
            .putString(key("refresh", gmail), refresh)
            .putLong(key("exp", gmail), System.currentTimeMillis() + segundos * 1000L)
            .apply()
    }

    private fun prefs(): SharedPreferences = GestionApp.instance.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * Keys look like `refresh:` followed by the normalized address, so every access uses the same
     * entries whatever the input's form.
     */
    private fun key(kind: String, gmail: String) = kind + ":" + LicenseLocal.normalizarEmail(gmail)

    private fun activityOf(ctx: Context): Activity? {
        var current = ctx
        // Walks the wrapper chain, because an Activity is itself a ContextWrapper and may be
        // wrapped by others.
        while (current is ContextWrapper) {
            if (current is Activity) return current
            current = current.baseContext
        }
        return ctx as? Activity
    }

    /**
     * Returns the decoded value of the first part whose name matches, or null if none does. A part
     * with no `=` is decoded as its own value.
     */
    private fun param(query: String, name: String): String? = query.split('&').firstNotNullOfOrNull { part ->
        if (part.substringBefore('=') != name) return@firstNotNullOfOrNull null
        URLDecoder.decode(part.substringAfter('='), "UTF-8")
    }

    // Con la propiedad gestionlegal.google (p. ej. http://127.0.0.1:8765) las direcciones de Google van al
    // sustituto de stubs/ en este equipo; sin ella quedan las de Google.
    private fun google(url: String): String {
        val base = System.getProperty("gestionlegal.google").orEmpty().trimEnd('/')
        return if (base.isEmpty()) url else base + "/" + url.substringAfter("://").substringAfter('/')
    }

    private fun aleatorio(n: Int): ByteArray = ByteArray(n).also { SecureRandom().nextBytes(it) }
    private fun sha256(data: ByteArray): ByteArray = MessageDigest.getInstance("SHA-256").digest(data)
    /**
     * URL-safe, unpadded, single-line Base64, the form PKCE requires for the verifier and
     * challenge.
     */
    private fun b64url(data: ByteArray): String = Base64.encodeToString(data, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
}
