// Stand-in for Firebase Cloud Messaging (com.google.firebase:firebase-messaging), whose real SDK needs
// Google Play services and Google's servers: only the members the app calls. The host hands messages in.
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.IBinder
import com.google.android.gms.tasks.Task
import java.util.UUID

class FirebaseMessaging private constructor() {
    /** This install's token: a random id, made once. */
    fun getToken(): Task<String> = Task(token)

    companion object {
        // The token is a random UUID fixed for the process, whereas the real SDK gets it from
        // Firebase's servers.
        private val token = UUID.randomUUID().toString()
        private val instance = FirebaseMessaging()
        @JvmStatic fun getInstance() = instance
    }
}

abstract class FirebaseMessagingService : Service() {
    open fun onNewToken(token: String) {}
    open fun onMessageReceived(message: RemoteMessage) {}
    override fun onBind(intent: Intent?): IBinder? = null
}

class RemoteMessage(val messageId: String?, val notification: Notification?) {
    class Notification(val title: String?, val body: String?)
}
