/*
 * Drives the sign-in screen: signing in, registering, restoring an account from a JSON backup,
 * sending a temporary password by Gmail and deleting an account, with all screen state kept as
 * remembered Compose state inside LoginScreen. Button handlers check the input, then call
 * AppStore, LocalEngine and DriveBackup, and hand successful credentials to entrar. entrar retries
 * login after a restore, then either opens the forced password-change dialog or passes to
 * terminarIngreso. terminarIngreso opens the session directly, or fills the license state and
 * shows the renewal dialog. The two helpers are top-level functions, so they receive setter
 * lambdas for that state, and every failure ends up in msg, which shows one message dialog.
 */
package com.talriria.gestionlegal.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties

import com.talriria.gestionlegal.AndroidIntents
import com.talriria.gestionlegal.AppStore
import com.talriria.gestionlegal.DriveBackup
import com.talriria.gestionlegal.GestionApp
import com.talriria.gestionlegal.LicenseLocal
import com.talriria.gestionlegal.LocalEngine
import com.talriria.gestionlegal.R

/** Ingreso / registro / contraseña temporal / eliminar cuenta. */
@Composable
fun LoginScreen(onLoggedIn: () -> Unit) {
    // The store comes from the application singleton, so every handler below works on the same
    // AppStore.
    val store = GestionApp.instance.store
    val ctx = LocalContext.current
    var registering by remember { mutableStateOf(false) }
    var usuario by remember { mutableStateOf("") }
    var gmail by remember { mutableStateOf("") }
    var contrasena by remember { mutableStateOf("") }
    var confirmar by remember { mutableStateOf("") }
    var msg by remember { mutableStateOf<String?>(null) }

    // State for the forced password-change dialog: changeId is the account to update, and tempPass
    // keeps the temporary password so the new one can be checked against it.
    var mustChange by remember { mutableStateOf(false) }
    var changeId by remember { mutableStateOf(0) }
    var tempPass by remember { mutableStateOf("") }
    var n1 by remember { mutableStateOf("") }
    var n2 by remember { mutableStateOf("") }

    // State for the license renewal dialog. Only terminarIngreso fills it, and the dialog's
    // buttons read it back to open the session for the right account.
    var showLic by remember { mutableStateOf(false) }
    var licId by remember { mutableStateOf(0) }
    var licUser by remember { mutableStateOf("") }
    var licEmail by remember { mutableStateOf("") }
    var licAviso by remember { mutableStateOf(LicenseLocal.AvisoLicencia.Ninguno) }
    var licHasta by remember { mutableStateOf("") }
    var licNueva by remember { mutableStateOf("") }
    // The default validity date comes from LicenseLocal.vigenciaUnAnioDesdeHoy, and
    // terminarIngreso resets it to that value each time the dialog is prepared.
    var licVig by remember { mutableStateOf(LicenseLocal.vigenciaUnAnioDesdeHoy()) }

    /** Usuario, contraseña y Gmail pedidos antes de elegir el archivo de respaldo. */
    var pendingRestore by remember { mutableStateOf<Triple<String, String, String>?>(null) }

    // Callback for the file picker, which is reached by two paths: with pendingRestore set, the
    // Ingresar button could not find the account, so the file must belong to those credentials;
    // with it null, the restore link was used and any account in the file is accepted.
    val pickJson = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri == null) {
            // A null uri means the user cancelled. Clearing the pending request keeps a later pick
            // from the restore link from being treated as the continuation of an old login
            // attempt.
            pendingRestore = null
            return@rememberLauncherForActivityResult
        }
        try {
            // The chosen uri is passed to DriveBackup.rememberUri before the file is read.
            DriveBackup.rememberUri(ctx, uri)
            // The whole file is read as UTF-8. If no stream can be opened, the exception raised
            // here goes to the catch below, and its message becomes the dialog text.
            val text = ctx.contentResolver.openInputStream(uri)?.use { s -> s.readBytes().toString(Charsets.UTF_8) }
                ?: throw IllegalStateException(
                    "No se pudo leer el archivo. Si esta en Drive, descarguelo y elijalo en Descargas.",
                )
            // The pending credentials are taken and cleared before any return, so each pick uses a
            // login request at most once.
            val pending = pendingRestore
            pendingRestore = null
            // peekCuenta yields the account's user name and Gmail from the backup text, and they
            // only fill fields the user left blank.
            LocalEngine.peekCuenta(text)?.let { (u, g) ->
                if (usuario.isBlank()) usuario = u
                if (gmail.isBlank() && g.isNotBlank()) gmail = g
            }
            if (pending != null) {
                // When the file's account does not match the typed user and Gmail, nothing is
                // imported and the message names the account actually found in the file.
                if (!DriveBackup.cuentaCoincide(text, pending.first, pending.third)) {
                    val encontrado = LocalEngine.peekCuenta(text)?.first ?: "otra cuenta"
                    msg = "Ese archivo es de \"$encontrado\", no de \"${pending.first}\". " +
                        "Elija el respaldo JSON de esta cuenta."
                    return@rememberLauncherForActivityResult
                }
                // Checked before the import: viaRestore is true only when the import itself
                // creates the account, and only then may entrar set the typed password on it.
                val pendienteExistia = LocalEngine.hasUser(pending.first)
                LocalEngine.importJson(text, crearCuentaSiFalta = true)
                entrar(
                    store, { msg = it }, { changeId = it }, { tempPass = it }, { mustChange = it },
                    onLoggedIn, { licId = it }, { licUser = it }, { licEmail = it },
                    { licAviso = it }, { licHasta = it }, { licNueva = it }, { licVig = it },
                    { showLic = it }, pending.first, pending.second, viaRestore = !pendienteExistia,
                )
                return@rememberLauncherForActivityResult
            }
            // The same check for the direct path. If the file has no readable account, the result
            // is false, so entrar is allowed to set the password.
            val cuentaExistia = LocalEngine.peekCuenta(text)?.first?.let { LocalEngine.hasUser(it) } ?: false
            LocalEngine.importJson(text, crearCuentaSiFalta = true)
            // Unlike the earlier fill, this overwrites the user name with the one from the file,
            // so the login attempt below uses the restored account's name.
            LocalEngine.peekCuenta(text)?.let { (u, g) ->
                usuario = u
                if (g.isNotBlank()) gmail = g
            }
            // The same minimums as the Ingresar button apply. For example, user "ana" with
            // password "1234" logs in at once, while an empty password stops with the
            // restored-account message.
            if (contrasena.length >= 4 && usuario.trim().length >= 3) {
                entrar(
                    store, { msg = it }, { changeId = it }, { tempPass = it }, { mustChange = it },
                    onLoggedIn, { licId = it }, { licUser = it }, { licEmail = it },
                    { licAviso = it }, { licHasta = it }, { licNueva = it }, { licVig = it },
                    { showLic = it }, usuario.trim(), contrasena, viaRestore = !cuentaExistia,
                )
            } else {
                // The screen goes back to login mode so the user only needs to type the password.
                registering = false
                msg = "Cuenta restaurada. Escriba la contrasena y pulse Ingresar."
            }
        } catch (e: Exception) {
            // On any failure the pending request is dropped and the error is logged, so the next
            // pick starts clean.
            pendingRestore = null
            android.util.Log.e("GestionLegal", "restaurar", e)
            msg = e.message ?: "No se pudo restaurar el archivo."
        }
    }

    // The page scrolls, so the register fields and links stay reachable on small screens.
    Column(
        modifier = Modifier.fillMaxSize().background(page).verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        androidx.compose.foundation.Image(
            painter = painterResource(R.drawable.logo),
            contentDescription = "GestionLegal",
            modifier = Modifier.height(120.dp),
            contentScale = androidx.compose.ui.layout.ContentScale.Fit,
        )
        Heading(if (registering) "Registrar usuario" else "Ingreso")
        Caption(
            "© 2026 Marta Ruiz Delgado. Diseño y Codificación. " +
                "Todos los derechos reservados",
        )
        Spacer(Modifier.height(8.dp))
        Field(usuario, { usuario = it }, "Usuario")
        Field(
            gmail,
            { gmail = it },
            if (registering) "Cuenta Gmail" else "Gmail con el que se registro",
        )
        Field(contrasena, { contrasena = it }, "Contrasena", password = true)
        if (registering) {
            Field(confirmar, { confirmar = it }, "Confirmar contrasena", password = true)
        }
        if (registering) {
            Caption(
                "El registro incluye 30 dias de uso completo. La licencia se " +
                    "activa cuando usted lo decida, o cuando se cumplan esos dias.",
            )
        }
        Spacer(Modifier.height(12.dp))
        // Distintivo de la marca, sobre los botones de ingreso y creación de usuario.
        androidx.compose.foundation.Image(
            painter = painterResource(R.drawable.iacgtech),
            contentDescription = "ORBELTECH",
            modifier = Modifier.fillMaxWidth().height(56.dp),
            contentScale = androidx.compose.ui.layout.ContentScale.Fit,
        )
        Spacer(Modifier.height(12.dp))
        // The Ingresar handler either registers an account or tries a local login, and if that
        // fails it looks for the account in a Drive backup and, lacking one, in a file the user
        // picks.
        PrimaryBtn(
            if (registering) "Registrar e ingresar" else "Ingresar",
            onClick = {
                val user = usuario.trim()
                val pass = contrasena
                val em = gmail.trim()
                if (user.length < 3 || pass.length < 4) {
                    // The user name is checked after trimming, but the password is not trimmed, so
                    // spaces count toward its four characters.
                    msg = "Usuario (min. 3) y contrasena (min. 4) son obligatorios."
                    return@PrimaryBtn
                }
                try {
                    if (registering) {
                        // Registration requires an address that LicenseLocal.esGmail accepts,
                        // since the same account also names the Drive backup.
                        if (!LicenseLocal.esGmail(em)) {
                            msg = "Registre una cuenta Gmail (@gmail.com). " +
                                "Esa misma cuenta se usa en Windows y Android y en Google Drive."
                            return@PrimaryBtn
                        }
                        if (pass != confirmar) {
                            msg = "Las contrasenas no coinciden."
                            return@PrimaryBtn
                        }
                        // createUser returns the new id, which opens the session right away.
                        // Errors such as a duplicate user reach the catch and are shown as the
                        // message.
                        val newId = store.createUser(user, pass, em)
                        store.openUser(newId, user, em)
                        // A fresh export is written to the Drive backup right after registration,
                        // so the new account can be restored on another device.
                        DriveBackup.writeJson(ctx, LocalEngine.exportJson())
                        onLoggedIn()
                    } else {
                        // tryLogin returns null on failure; otherwise it gives the account id, its
                        // email and whether a password change is required.
                        val r = store.tryLogin(user, pass)
                        if (r != null) {
                            if (r.mustChange) {
                                changeId = r.id
                                // The typed password is the temporary one here; it is kept so the
                                // change dialog can refuse to reuse it.
                                tempPass = pass
                                mustChange = true
                            } else {
                                terminarIngreso(
                                    store, onLoggedIn,
                                    { licId = it }, { licUser = it }, { licEmail = it },
                                    { licAviso = it }, { licHasta = it }, { licNueva = it },
                                    { licVig = it }, { showLic = it }, r.id, user, r.email,
                                )
                            }
                        } else {
                            // An existing local user with a wrong password stops here, so a backup
                            // never replaces an account that is already on the phone.
                            if (LocalEngine.hasUser(user)) {
                                msg = "Contrasena incorrecta. Si acaba de restaurar, " +
                                    "use la contrasena que escribio al restaurar, o pulse Olvide mi contrasena."
                                return@PrimaryBtn
                            }
                            // Without a Gmail address there is no way to match a backup, so the
                            // lookup is not attempted.
                            if (!LicenseLocal.esGmail(em)) {
                                msg = "Usuario o contrasena no estan en este telefono. " +
                                    "Escriba el mismo Gmail y, si pide archivo, elija GestionLegal-respaldo.json en Drive."
                                return@PrimaryBtn
                            }
                            // First the backup DriveBackup.readJson gives is tried; it is imported
                            // only when its account matches the typed user and Gmail.
                            val jsonTemp = DriveBackup.readJson(ctx)
                            if (jsonTemp != null && DriveBackup.cuentaCoincide(jsonTemp, user, em)) {
                                LocalEngine.importJson(jsonTemp, crearCuentaSiFalta = true)
                                entrar(
                                    store, { msg = it }, { changeId = it }, { tempPass = it }, { mustChange = it },
                                    onLoggedIn, { licId = it }, { licUser = it }, { licEmail = it },
                                    { licAviso = it }, { licHasta = it }, { licNueva = it }, { licVig = it },
                                    { showLic = it }, user, pass, viaRestore = true,
                                )
                            } else {
                                // Otherwise the credentials wait in pendingRestore and the picker
                                // opens for any file type; the pickJson callback checks the
                                // content and finishes the login.
                                pendingRestore = Triple(user, pass, em)
                                pickJson.launch(arrayOf("*/*"))
                            }
                        }
                    }
                } catch (e: Exception) {
                    msg = e.message
                }
            },
            modifier = Modifier.fillMaxWidth(),
        )
        // Switching modes keeps whatever was already typed in the shared fields.
        SecondaryBtn(
            if (registering) "Ya tengo cuenta (ingresar)" else "Crear cuenta",
            onClick = { registering = !registering },
            modifier = Modifier.fillMaxWidth(),
        )

        // This link launches the picker with no pending request, so the callback restores whatever
        // account the file holds.
        Text(
            "Restaurar cuenta desde archivo o Google Drive",
            color = blue,
            modifier = Modifier.padding(top = 12.dp).clickable { pickJson.launch(arrayOf("*/*")) },
        )

        if (!registering) {
            // Recuperación de contraseña: se genera una temporal y se envía desde Gmail.
            Text(
                "Olvide mi contrasena",
                color = blue,
                modifier = Modifier.padding(top = 12.dp).clickable {
                    // Recovery is keyed on the Gmail field, not on the user name.
                    val email = gmail.trim()
                    // Requires at least one character before the first '@'. For example, "@x"
                    // gives 0 and is rejected, while "a@b" gives 1 and passes; an empty field
                    // gives -1.
                    if (email.indexOf('@') < 1) {
                        msg = "Escriba el mismo correo electronico con el que se registro. " +
                            "Ahi se enviara y recibira la contrasena temporal."
                    } else {
                        try {
                            // resetPasswordByEmail returns the account's user name and the new
                            // temporary password; any exception it throws becomes the message.
                            val (userName, temp) = store.resetPasswordByEmail(email)
                            // The name shown in the mail prefers what the user typed, and falls
                            // back to the account's stored name.
                            val shown = usuario.trim().ifBlank { userName }
                            // Abre Gmail para enviar la contraseña temporal.
                            AndroidIntents.sendTempPassword(ctx, userName, shown, temp)
                            msg = "Se abrio Gmail con la cuenta $userName. El mensaje va de " +
                                "ese Gmail hacia su propia bandeja. Pulse Enviar y revise la " +
                                "bandeja. Luego ingrese con la contrasena temporal."
                        } catch (e: Exception) {
                            msg = e.message
                        }
                    }
                },
            )
            // Eliminar cuenta permanentemente, protegido por la contraseña actual.
            Text(
                "Eliminar cuenta",
                color = danger,
                modifier = Modifier.padding(top = 8.dp).clickable {
                    // Deletion uses the same minimums as login and passes both values to
                    // deleteAccount, so the current password is required.
                    val user = usuario.trim()
                    val pass = contrasena
                    if (user.length < 3 || pass.length < 4) {
                        msg = "Escriba usuario y contrasena de la cuenta que desea eliminar."
                    } else {
                        try {
                            store.deleteAccount(user, pass)
                            // The fields are cleared only after deleteAccount returns; when it
                            // throws, they stay as typed.
                            msg = "La cuenta y sus datos fueron eliminados."
                            usuario = ""
                            contrasena = ""
                            gmail = ""
                        } catch (e: Exception) {
                            msg = e.message
                        }
                    }
                },
            )
        }
    }

    // Shown when a login reported mustChange. changeId and tempPass were set by the same handler.
    if (mustChange) {
        AlertDialog(
            onDismissRequest = { mustChange = false },
            title = { Text("Crear nueva contraseña") },
            text = {
                Column {
                    Caption("Ingreso con una contrasena temporal. Cree una nueva para continuar.")
                    Field(n1, { n1 = it }, "Nueva contrasena", password = true)
                    Field(n2, { n2 = it }, "Confirmar nueva contrasena", password = true)
                }
            },
            confirmButton = {
                TextButton(onClick = {
                    if (n1.length < 4) {
                        // Errors go to msg and the dialog stays open, so the user can correct the
                        // entries.
                        msg = "La nueva contrasena debe tener al menos 4 caracteres."
                        return@TextButton
                    }
                    if (n1 != n2) {
                        msg = "Las contrasenas no coinciden."
                        return@TextButton
                    }
                    if (n1 == tempPass) {
                        // Compared with the temporary password kept at login, so the temporary one
                        // cannot become permanent.
                        msg = "La nueva contrasena no puede ser igual a la temporal."
                        return@TextButton
                    }
                    store.setPassword(changeId, n1, false)
                    val r = store.tryLogin(usuario.trim(), n1)
                    if (r == null) {
                        // After saving, login is retried with the typed user name. If that fails,
                        // the password is still stored and the user is asked to press Ingresar
                        // again.
                        msg = "La contrasena se guardo. Vuelva a pulsar Ingresar."
                        mustChange = false
                        return@TextButton
                    }
                    mustChange = false
                    terminarIngreso(
                        store, onLoggedIn,
                        { licId = it }, { licUser = it }, { licEmail = it },
                        { licAviso = it }, { licHasta = it }, { licNueva = it },
                        { licVig = it }, { showLic = it }, r.id, usuario.trim(), r.email,
                    )
                }) { Text("Guardar") }
            },
            dismissButton = { TextButton(onClick = { mustChange = false }) { Text("Cancelar") } },
        )
    }

    // Diálogo de renovación de licencia: bloqueante cuando está vencida.
    if (showLic) {
        // An expired license makes the dialog blocking: back, outside taps and onDismissRequest
        // are ignored, and the Más tarde button is not offered.
        val bloqueada = licAviso == LicenseLocal.AvisoLicencia.Vencida
        AlertDialog(
            onDismissRequest = { if (!bloqueada) showLic = false },
            properties = DialogProperties(
                dismissOnBackPress = !bloqueada,
                dismissOnClickOutside = !bloqueada,
            ),
            title = { Text("Renovar licencia") },
            text = {
                Column {
                    // The notice text depends on the kind of notice, the current end date and
                    // whether the account is still in its trial.
                    Caption(LicenseLocal.textoAviso(licAviso, licHasta, LocalEngine.enPrueba(licId)))
                    Field(licNueva, { licNueva = it }, "Nueva licencia (25 digitos)")
                    Field(licVig, { licVig = it }, "Vigente hasta (AAAA-MM-DD)")
                }
            },
            confirmButton = {
                TextButton(onClick = {
                    try {
                        // The session opens only after renovarLicencia returns. When it throws,
                        // the dialog stays open and the error goes to msg.
                        LocalEngine.renovarLicencia(licId, licNueva.trim(), licVig.trim())
                        store.openUser(licId, licUser, licEmail)
                        showLic = false
                        onLoggedIn()
                    } catch (e: Exception) {
                        msg = e.message
                    }
                }) { Text("Renovar") }
            },
            dismissButton = if (!bloqueada) {
                {
                    // Postponing still opens the session for the account saved by terminarIngreso,
                    // so a license that is not expired does not block login.
                    TextButton(onClick = {
                        store.openUser(licId, licUser, licEmail)
                        showLic = false
                        onLoggedIn()
                    }) { Text("Más tarde") }
                }
            } else null,
        )
    }

    // Every handler reports through this one value, and both Aceptar and dismissing set it back to
    // null.
    msg?.let {
        AlertDialog(
            onDismissRequest = { msg = null },
            confirmButton = { TextButton(onClick = { msg = null }) { Text("Aceptar") } },
            title = { Text("Mensaje") },
            text = { Text(it) },
        )
    }

}

/**
 * Al entrar: si hay un aviso de licencia, abre el diálogo de renovación;
 * si no, entra directo.
 */
private fun terminarIngreso(
    store: AppStore,
    onLoggedIn: () -> Unit,
    setLicId: (Int) -> Unit,
    setLicUser: (String) -> Unit,
    setLicEmail: (String) -> Unit,
    setLicAviso: (LicenseLocal.AvisoLicencia) -> Unit,
    setLicHasta: (String) -> Unit,
    setLicNueva: (String) -> Unit,
    setLicVig: (String) -> Unit,
    setShowLic: (Boolean) -> Unit,
    id: Int,
    user: String,
    email: String,
) {
    // Any notice other than Ninguno sends the user through the renewal dialog before the session
    // opens.
    val aviso = LocalEngine.avisoLicenciaDe(id)
    if (aviso == LicenseLocal.AvisoLicencia.Ninguno) {
        // With no notice, the session opens and the screen hands control to onLoggedIn at once.
        store.openUser(id, user, email)
        onLoggedIn()
        return
    }
    // All license fields are filled before showLic becomes true, so the dialog never shows data
    // left from a previous account.
    setLicId(id)
    setLicUser(user)
    setLicEmail(email)
    setLicAviso(aviso)
    setLicHasta(LocalEngine.licenciaHasta(id))
    // The license entry field is emptied and the date is reset to one year from today each time.
    setLicNueva("")
    setLicVig(LicenseLocal.vigenciaUnAnioDesdeHoy())
    setShowLic(true)
}

/**
 * Shared end of the restore and Drive paths: it tries to log in and sends the result to the
 * password-change dialog or to terminarIngreso.
 */
private fun entrar(
    store: AppStore,
    setMsg: (String?) -> Unit,
    setChangeId: (Int) -> Unit,
    setTemp: (String) -> Unit,
    setMustChange: (Boolean) -> Unit,
    onLoggedIn: () -> Unit,
    setLicId: (Int) -> Unit,
    setLicUser: (String) -> Unit,
    setLicEmail: (String) -> Unit,
    setLicAviso: (LicenseLocal.AvisoLicencia) -> Unit,
    setLicHasta: (String) -> Unit,
    setLicNueva: (String) -> Unit,
    setLicVig: (String) -> Unit,
    setShowLic: (Boolean) -> Unit,
    user: String,
    pass: String,
    viaRestore: Boolean = false,
) {
    // When the login fails and the account came from this restore, the typed password is set on
    // the restored user and login is tried once more.
    var r = store.tryLogin(user, pass)
    if (r == null && viaRestore) {
        try {
            LocalEngine.setPasswordForUsername(user, pass)
            r = store.tryLogin(user, pass)
        } catch (e: Exception) {
            // A failure to set the password is only logged; r stays null and the no-login message
            // below is shown.
            android.util.Log.e("GestionLegal", "clave post-restore", e)
        }
    }
    when {
        // The message tells a wrong password apart from a user who is not on this phone, using
        // LocalEngine.hasUser.
        r == null ->
            setMsg(
                if (LocalEngine.hasUser(user)) {
                    "Contrasena incorrecta para $user. Vuelva a escribirla, o pulse Olvide mi contrasena."
                } else {
                    "No se pudo ingresar. Cree una cuenta o restaure el respaldo JSON desde Descargas."
                },
            )
        // The password just used is stored as the temporary one, so the change dialog will refuse
        // to reuse it.
        r.mustChange -> {
            setChangeId(r.id)
            setTemp(pass)
            setMustChange(true)
        }
        else -> terminarIngreso(
            store, onLoggedIn, setLicId, setLicUser, setLicEmail, setLicAviso,
            setLicHasta, setLicNueva, setLicVig, setShowLic, r.id, user, r.email,
        )
    }
}
