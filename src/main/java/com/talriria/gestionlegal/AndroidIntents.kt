/*
 * Opens external Android screens for the app: a browser URL, a Gmail compose page, a Google
 * Calendar event template and the device calendar insert screen. Every web action ends in openUrl,
 * and every value placed in a query string passes through enc. When an address is available, the
 * Gmail and Calendar URLs are wrapped as the continue parameter of a Google account chooser page.
 */
package com.talriria.gestionlegal

import android.content.Context
import android.content.Intent
import android.net.Uri
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/** Acciones nativas de Android (Calendar Provider, Gmail, navegador). */
object AndroidIntents {

    /** Abre una URL en el navegador. */
    fun openUrl(ctx: Context, url: String) {
        // FLAG_ACTIVITY_NEW_TASK lets this start from a Context that is not an Activity.
        // Exceptions from startActivity are not caught here, so callers such as sendTempPassword
        // handle them.
        ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    /** Redacta el correo de contraseña temporal en Gmail (con selector de cuenta). */
    fun sendTempPassword(ctx: Context, email: String, username: String, temp: String) {
        val subject = "GestionLegal - su contrasena temporal"
        // The address appears as both sender and recipient, so the user mails the temporary
        // password to themselves.
        val body = "De: $email\nPara: $email\n\nUsuario: $username\nContrasena temporal: $temp\n\nPulse Enviar. Este mensaje llega a la bandeja de entrada de $email."

        val gmail =
            "https://mail.google.com/mail/?view=cm&fs=1&tf=1" +
                "&authuser=${enc(email)}" +
                "&to=${enc(email)}" +
                "&su=${enc(subject)}" +
                "&body=${enc(body)}"

        // The whole Gmail URL is encoded again as one parameter, so its own '&' separators survive
        // inside continue.
        val accountChooser =
            "https://accounts.google.com/AccountChooser?Email=${enc(email)}&continue=${enc(gmail)}"

        try {
            openUrl(ctx, accountChooser)
        } catch (_: Exception) {
            // If launching the chooser throws, for example when no activity handles the intent,
            // the direct compose URL is tried once without a catch.
            openUrl(ctx, gmail)
        }
    }

    /**
     * Abre Google Calendar vía navegador para que el usuario elija cuenta y
     * guarde el evento (con recordatorios), en hora de Managua.
     */
    fun openGoogleCalendar(
        ctx: Context,
        email: String,
        tipo: String,
        cliente: String,
        asunto: String,
        start: LocalDateTime,
        lugar: String,
        descripcion: String
    ) {
        val zone = ZoneId.of("America/Managua")
        val zdt = start.atZone(zone)
        val end = zdt.plusHours(1)
        val fmt = DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss")
        // Times are formatted as local Managua wall time with no offset, and ctz tells Calendar
        // which zone to use. A 09:30 start gives "T093000" and an end of "T103000".
        val dates = zdt.format(fmt) + "/" + end.format(fmt)

        val title = "$tipo - $cliente / $asunto"
        // Recordatorios 24 horas y 1 hora antes.
        var url =
            "https://calendar.google.com/calendar/render?action=TEMPLATE" +
                "&text=${enc(title)}" +
                "&dates=$dates" +
                "&ctz=${enc("America/Managua")}" +
                "&details=${enc(descripcion)}" +
                "&location=${enc(lugar)}" +
                "&erem=3:86400:0" +
                "&erem=3:3600:0" +
                "&sf=true&output=xml"

        // The chooser is used only when the text contains '@'. Otherwise the template URL opens as
        // is.
        if (email.contains("@")) {
            val cont = url + "&authuser=${enc(email)}"
            url = "https://accounts.google.com/AccountChooser?Email=${enc(email)}&continue=${enc(cont)}"
        }
        openUrl(ctx, url)
    }

    /** Alternativa vía Calendar Provider. */
    fun addToDeviceCalendar(ctx: Context, title: String, start: LocalDateTime, lugar: String, desc: String) {
        val zone = ZoneId.of("America/Managua")
        // The start is read as Managua time whatever the device zone is. The end is exactly one
        // hour later in milliseconds.
        val startMs = start.atZone(zone).toInstant().toEpochMilli()
        val endMs = startMs + 60 * 60 * 1000L
        val intent = Intent(Intent.ACTION_INSERT).apply {
            data = Uri.parse("content://com.android.calendar/events")
            putExtra("title", title)
            putExtra("eventLocation", lugar)
            putExtra("description", desc)
            putExtra("beginTime", startMs)
            putExtra("endTime", endMs)
        }
        ctx.startActivity(intent)
    }

    /**
     * Form encoding turns spaces into '+', which these Google query parameters accept.
     */
    private fun enc(s: String) = URLEncoder.encode(s, StandardCharsets.UTF_8.toString())
}
