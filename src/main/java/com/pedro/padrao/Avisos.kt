/*
 * Sets up the single notification channel, asks for notification permission on Android 13 and
 * later, and sends the device's Firebase messaging token to the server. iniciar creates the
 * channel, requests the permission, then asks Firebase for the token, whose success callback hands
 * it to registrar. The messaging service also calls registrar when the token changes. Every step
 * swallows its own failures, so the app keeps running without notifications.
 */
package com.pedro.padrao

import android.Manifest
import android.app.Activity
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import com.google.firebase.messaging.FirebaseMessaging
import java.net.HttpURLConnection
import java.net.URL

/**
 * Avisos (notificações) pelo Firebase. Só existe o canal "Avisos" — promoções,
 * vagas, compras, alertas do sistema, tudo num lugar só.
 *
 * Se o Google não estiver disponível, cai fora silencioso: o app segue normal
 * sem avisos.
 */
object Avisos {
    /**
     * Channel id that the messaging service also uses to build every notification, so both sides
     * always agree.
     */
    const val CANAL = "avisos"
    private const val SERVIDOR = "https://central.padrao-app.example"

    fun criarCanal(ctx: Context) {
        val nm = ctx.getSystemService(NotificationManager::class.java) ?: return
        // Returns early once the channel exists, so calls on every start and every received
        // message do nothing after the first.
        if (nm.getNotificationChannel(CANAL) != null) return
        val ch = NotificationChannel(CANAL, "Avisos", NotificationManager.IMPORTANCE_HIGH)
        ch.description = "Promocoes, vagas, compras e alertas do sistema"
        ch.lightColor = 0xFFEBA3C0.toInt()
        nm.createNotificationChannel(ch)
    }

    /** Inicia canal + token. Pede permissão de aviso (Android 13+). */
    fun iniciar(a: Activity) {
        criarCanal(a)
        // The permission request is asynchronous; the token fetch below runs whatever the user
        // answers.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            a.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED) {
            a.requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 11)
        }
        try {
            // Only success registers the token; the try catches errors thrown at once, such as
            // Firebase being unavailable.
            FirebaseMessaging.getInstance().getToken().addOnSuccessListener { registrar(it) }
        } catch (e: Exception) { /* sem Google: segue sem avisos, app não quebra */ }
    }

    /** Manda o token do aparelho pro servidor. */
    fun registrar(token: String) {
        // Runs on a new thread because Android forbids network calls on the main thread.
        Thread {
            try {
                // The system property "padrao.servidor" overrides the default base address.
                val conn = URL(System.getProperty("padrao.servidor", SERVIDOR) + "/api/app/register_token").openConnection() as HttpURLConnection
                conn.requestMethod = "POST"
                conn.setRequestProperty("Content-Type", "application/json")
                conn.doOutput = true; conn.connectTimeout = 10000; conn.readTimeout = 10000
                conn.outputStream.use { it.write("{\"token\":\"$token\"}".toByteArray()) }
                // Reading responseCode makes the request complete; the status itself is ignored.
                conn.responseCode; conn.disconnect()
            } catch (e: Exception) { /* falhou: tenta de novo na próxima abertura */ }
        }.start()
    }

}
