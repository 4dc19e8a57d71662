/*
 * Receives Firebase messages: a refreshed token goes to Avisos.registrar, and each message
 * carrying a notification payload becomes a system notification on the shared channel that opens
 * MainActivity when tapped. Data-only messages produce nothing.
 */
package com.pedro.padrao

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

/**
 * Recebe os avisos do Firebase e mostra sempre no canal "avisos".
 */
class AvisosFirebase : FirebaseMessagingService() {

    override fun onNewToken(token: String) { Avisos.registrar(token) }

    override fun onMessageReceived(m: RemoteMessage) {
        val n = m.notification ?: return            // mensagem só de dados: ignora
        try {
            Avisos.criarCanal(this)                  // garante o canal mesmo com app fechado
            // NEW_TASK is needed to start an activity from a service; CLEAR_TOP brings back an
            // existing MainActivity instead of stacking another.
            val abrir = Intent(this, MainActivity::class.java).addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            // With request code 0 every notification shares one PendingIntent; FLAG_IMMUTABLE is
            // required on Android 12 and later.
            val pi = PendingIntent.getActivity(this, 0, abrir,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
            val notif = Notification.Builder(this, Avisos.CANAL)
                .setSmallIcon(R.drawable.ic_stat_aviso)
                .setColor(0xFFEBA3C0.toInt())            // cor do acento
                .setContentTitle(n.title)
                .setContentText(n.body)
                .setStyle(Notification.BigTextStyle().bigText(n.body))
                .setContentIntent(pi)
                .setAutoCancel(true)
                .build()
            // The id comes from the message id hash, so a redelivered message replaces its earlier
            // notification; without an id, the current time truncated to Int is used.
            getSystemService(NotificationManager::class.java)
                .notify(m.messageId?.hashCode() ?: System.currentTimeMillis().toInt(), notif)
        } catch (e: Exception) { /* nunca derruba o serviço */ }
    }
}
