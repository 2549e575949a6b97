package com.talriria.gestionlegal

import java.math.BigInteger
import java.security.MessageDigest
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.format.ResolverStyle
import java.time.temporal.ChronoUnit

/**
 * Reglas locales de la cuenta: Gmail, contrasena con sal (PBKDF2), vigencia de prueba y licencia.
 */
object LicenseLocal {
    enum class AvisoLicencia { Ninguno, PorVencer, Vencida }

    // Dias antes del vencimiento en que ya se avisa.
    private const val DIAS_AVISO = 7

    fun normalizarEmail(email: String): String = email.trim().lowercase()

    fun esGmail(email: String): Boolean {
        val e = normalizarEmail(email)
        return e.endsWith("@gmail.com") && e.length > "@gmail.com".length
    }

    /** Sal y hash juntos en un solo texto: "sal:hash" (hex). */
    fun hashPassword(password: String): String {
        val salt = Calc.newSalt()
        return salt + ":" + Calc.hash(password, salt)
    }

    fun verificarPassword(guardado: String, password: String): Boolean {
        val partes = guardado.split(':')
        if (partes.size != 2) return false
        return Calc.hash(password, partes[0]) == partes[1]
    }

    /** El registro trae 30 dias de uso completo. */
    fun vigenciaPruebaDesdeHoy(): String = Calc.toIso(LocalDate.now().plusDays(30))

    fun vigenciaUnAnioDesdeHoy(): String = Calc.toIso(LocalDate.now().plusYears(1))

    /** Fecha escrita como AAAA-MM-DD o DD/MM/AAAA -> AAAA-MM-DD. */
    fun normalizarHasta(hasta: String): String =
        Calc.toIso(fecha(hasta) ?: error("Fecha de vigencia no valida. Use AAAA-MM-DD o DD/MM/AAAA."))

    // enPrueba no cambia el aviso: prueba y licencia vencen igual; textoAviso las distingue.
    fun avisoDe(hasta: String?, enPrueba: Boolean): AvisoLicencia {
        val d = fecha(hasta) ?: return AvisoLicencia.Vencida
        val dias = ChronoUnit.DAYS.between(LocalDate.now(), d)
        return when {
            dias < 0 -> AvisoLicencia.Vencida
            dias <= DIAS_AVISO -> AvisoLicencia.PorVencer
            else -> AvisoLicencia.Ninguno
        }
    }

    fun textoAviso(aviso: AvisoLicencia, hasta: String, enPrueba: Boolean): String {
        val d = fecha(hasta)
        val cuando = if (d == null) "sin fecha" else Calc.toIso(d)
        return when (aviso) {
            AvisoLicencia.Vencida ->
                if (enPrueba) "El periodo de prueba termino ($cuando). Active la licencia para seguir usando la aplicacion."
                else "La licencia vencio ($cuando). Ingrese la nueva licencia para seguir usando la aplicacion."
            AvisoLicencia.PorVencer -> {
                val dias = if (d == null) 0 else ChronoUnit.DAYS.between(LocalDate.now(), d)
                if (enPrueba) "El periodo de prueba termina el $cuando (faltan $dias dias). Puede activar la licencia ahora."
                else "La licencia vence el $cuando (faltan $dias dias). Renuevela antes de esa fecha."
            }
            AvisoLicencia.Ninguno ->
                if (enPrueba) "Periodo de prueba vigente hasta el $cuando."
                else "Licencia vigente hasta el $cuando."
        }
    }

    /**
     * Licencia de 25 digitos ligada al usuario y su Gmail: 15 de serie y 10 de control.
     * Devuelve la huella que se guarda en la cuenta; si no vale para ellos, error.
     */
    fun verificarLicencia(licencia: String, username: String, email: String): String {
        val lic = licencia.trim()
        if (lic.length != 25 || !lic.all { it in '0'..'9' }) error("La licencia debe tener 25 digitos.")
        val u = username.trim().lowercase()
        val e = normalizarEmail(email)
        val control = BigInteger(1, sha256("gestion-legal|${lic.substring(0, 15)}|$u|$e").copyOf(8))
            .mod(BigInteger.TEN.pow(10)).toString().padStart(10, '0')
        if (control != lic.substring(15)) error("La licencia no es valida para este usuario y Gmail.")
        return Calc.toHex(sha256("huella|$lic|$u|$e"))
    }

    private fun sha256(s: String): ByteArray =
        MessageDigest.getInstance("SHA-256").digest(s.toByteArray(Charsets.UTF_8))

    private fun fecha(s: String?): LocalDate? {
        val t = s?.trim().orEmpty()
        if (t.isEmpty()) return null
        return try { LocalDate.parse(t) } catch (_: Exception) {
            try { LocalDate.parse(t, DateTimeFormatter.ofPattern("dd/MM/uuuu").withResolverStyle(ResolverStyle.STRICT)) } catch (_: Exception) { null }
        }
    }
}
